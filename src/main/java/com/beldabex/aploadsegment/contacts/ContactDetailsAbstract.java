/*
 * Fills the contact_details layout from a Contact passed in the starting intent. The name goes to
 * the action bar title and to a text view, and AQuery loads the photo when there is one. The phone
 * numbers and the e-mail address become tappable links through showLink, and each additional
 * property adds a key and value row. The Up button on the action bar finishes the activity.
 */
package com.beldabex.aploadsegment.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.contact.Contact;
import com.beldabex.aploadsegment.model.contact.ContactProperty;

/**
 * Shows one contact, handed in as the extra "extra_contact". Tapping a phone number dials it and
 * tapping the e-mail address writes to it.
 */
public abstract class ContactDetailsAbstract extends SherlockFragmentActivity {
	public static final String EXTRA_CONTACT = "extra_contact";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The extra must be present and hold a Contact; it is used without a null check.
		Contact contact = (Contact) getIntent().getSerializableExtra(EXTRA_CONTACT);
		getSupportActionBar().setTitle(contact.getFullName());
		((TextView) findViewById(R.id.contact_details_name)).setText(contact.getFullName());

		ImageView photo = (ImageView) findViewById(R.id.contact_details_photo);
		// Without a photo URL the image view keeps what the layout gives it.
		if (!TextUtils.isEmpty(contact.photo)) {
			new AQuery(photo).id(photo).image(contact.photo, true, true);
		}

		showLink(R.id.contact_details_phone_mobile, contact.phoneMobile, Intent.ACTION_DIAL, "tel:");
		showLink(R.id.contact_details_phone_private, contact.phonePrivate, Intent.ACTION_DIAL, "tel:");
		showLink(R.id.contact_details_email, contact.email, Intent.ACTION_SENDTO, "mailto:");

		// A null property list adds no rows.
		if (contact.additional != null) {
			LinearLayout properties = (LinearLayout) findViewById(R.id.contact_details_additional);
			LayoutInflater inflater = getLayoutInflater();
			for (ContactProperty property : contact.additional) {
				// Inflated against the container so its layout params fit a LinearLayout, then
				// attached by addView afterwards.
				View row = inflater.inflate(R.layout.contact_details_property, properties, false);
				((TextView) row.findViewById(R.id.contact_details_property_key)).setText(property.key);
				((TextView) row.findViewById(R.id.contact_details_property_value)).setText(property.value);
				properties.addView(row);
			}
		}
	}

	/**
	 * Shows the value, which starts the action on the scheme's URI when tapped; an empty value
	 * hides the view.
	 */
	private void showLink(int viewId, final String value, final String action, final String scheme) {
		TextView view = (TextView) findViewById(viewId);
		// A null or empty value hides the view with GONE, so it takes no space.
		if (TextUtils.isEmpty(value)) {
			view.setVisibility(View.GONE);
			return;
		}
		view.setText(value);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scheme is put before the raw value, so tel: plus the number gives the dialer
				// URI and mailto: plus the address gives the mail URI.
				startActivity(new Intent(action, Uri.parse(scheme + value)));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the screen rather than starting a parent activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
