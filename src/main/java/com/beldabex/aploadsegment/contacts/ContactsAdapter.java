/*
 * Backs a contact list view. The constructor keeps the full list, and filterData swaps in a
 * filtered copy, or the full list again, and then notifies observers. Every BaseAdapter method
 * reads the shown list, so positions always refer to the filtered rows. getView reuses recycled
 * rows and either loads each photo by URL through AQuery or clears it.
 */
package com.beldabex.aploadsegment.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.contact.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists contacts by name; filterData narrows the rows to the names containing a text.
 */
public class ContactsAdapter extends BaseAdapter {
	/**
	 * Both lists start as the same object passed in. allContacts is never replaced, so each filter
	 * starts from every contact rather than from the previous result.
	 */
	private List<Contact> allContacts;
	private List<Contact> shownContacts;
	private LayoutInflater inflater;

	public ContactsAdapter(Context context, List<Contact> contacts) {
		inflater = LayoutInflater.from(context);
		allContacts = contacts;
		shownContacts = contacts;
	}

	/**
	 * Shows only the contacts whose full name contains the text, ignoring case; null or an empty
	 * text shows all of them.
	 */
	public void filterData(String text) {
		if (TextUtils.isEmpty(text)) {
			shownContacts = allContacts;
		} else {
			// The text is lowercased once and each full name is lowercased per contact, so the
			// match ignores case: "AN" matches a name containing "an" or "An".
			String lower = text.toLowerCase();
			shownContacts = new ArrayList<Contact>();
			for (Contact contact : allContacts) {
				if (contact.getFullName().toLowerCase().contains(lower))
					shownContacts.add(contact);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shownContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return shownContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the contact's own id field, not the position, so it stays the same when
		// filtering moves a row.
		return shownContacts.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView == null ? inflater.inflate(R.layout.contacts_list_item, parent, false) : convertView;
		Contact contact = shownContacts.get(position);
		((TextView) row.findViewById(R.id.contacts_list_item_name)).setText(contact.getFullName());
		ImageView photo = (ImageView) row.findViewById(R.id.contacts_list_item_photo);
		// A recycled row may still show another contact's photo, so an empty photo has to clear
		// the image.
		if (TextUtils.isEmpty(contact.photo)) {
			photo.setImageDrawable(null);
		} else {
			// With AQuery's two true flags the image is kept in both the memory cache and the file
			// cache.
			new AQuery(photo).id(photo).image(contact.photo, true, true);
		}
		return row;
	}
}
