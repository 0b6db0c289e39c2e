/*
 * Shows a calendar or contact fragment in the activity's content area, chosen by the type of the
 * ConfigItem in the launching intent. onCreate reads the domain, Config, ConfigItem and header
 * extras, styles the action bar from images under the unzipped files directory, and calls
 * setFragment on first creation; the refresh item calls it again. setFragment sets a per-type
 * force-refresh flag in the default shared preferences. For contacts it also builds the feed and
 * login URLs from the domain, and subclasses supply the detail activity classes.
 */
package com.beldabex.aploadsegment.activity.overflow;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.fragments.CalendarFragment;
import com.beldabex.aploadsegment.fragments.ContactFragment;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;

import java.io.File;

public abstract class ListOverflowAbstract extends SherlockFragmentActivity {

	public static final String EXTRA_CONFIG_HEADER = "EXTRA_CONFIG_HEADER";
	/**
	 * Its value differs from the EXTRA_CONFIG of FragmentOverflowAbstract, so callers must take
	 * the key from this class.
	 */
	public static final String EXTRA_CONFIG = "extra_config";
	public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
	/**
	 * Base prefix joined with "/" to the contact feed and to the login module's feed.
	 */
	public static final String EXTRA_DOMAIN = "extra_domain";

	public static final int MENU_ITEM_REFRESH_ID = 1;

	private static final String FRAGMENT_LIST_OVERFLOW = "FRAGMENT_LIST_OVERFLOW";

	private Config config;
	private ConfigItem configItem;
	private String header;
	private String domain;

	private static final String TYPE_CALENDAR = "calendar";
	private static final String TYPE_CONTACT = "contact";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		domain = bundle.getString(EXTRA_DOMAIN);
		config = (Config) bundle.getSerializable(EXTRA_CONFIG);
		configItem = (ConfigItem) bundle.getSerializable(EXTRA_CONFIG_ITEM);
		header = bundle.getString(EXTRA_CONFIG_HEADER);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			// enable up-navigation links
			actionBar.setDisplayHomeAsUpEnabled(true);

			File f = new File(getFilesDir() + "/unzipped/", configItem.getIcon());
			if (f.exists()) {
				final Drawable dr = Drawable.createFromPath(f.getAbsolutePath());
				actionBar.setIcon(dr);
			}

			File fileBackground = new File(getFilesDir() + "/unzipped/", getResources().getString(R.string.header2_image_name));
			if (fileBackground.exists()) {
				actionBar.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
			}

			actionBar.setTitle(configItem.getTitle());
		}

		// set our fragment to match config selection
		if (savedInstanceState == null) {
			// Only on first creation; after recreation the fragment manager restores the tagged
			// fragment, and calling setFragment would replace it with a new one.
			setFragment();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		int counter = 1;
		String refreshStr = getResources().getString(R.string.refresh);

		menu.add(Menu.NONE, 
				MENU_ITEM_REFRESH_ID, 
				counter++, 
				refreshStr)
				.setIcon(R.drawable.ic_navigation_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean itemSelected = true;
		int itemId = item.getItemId();

		switch (itemId) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;

			case MENU_ITEM_REFRESH_ID:
				// recreate the fragment to cause a refresh
				setFragment();
				break;

			default:
				itemSelected = super.onOptionsItemSelected(item);
				break;
		}

		return itemSelected;
	}
	
	private void setFragment() {

		Fragment fragment = null;
		SharedPreferences pref = null;

		String type = configItem.getType();

		if (TYPE_CALENDAR.equalsIgnoreCase(type)) {
			// force a refresh on the incoming activity
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			// commit stores the flag synchronously before the fragment is created; the type
			// comparison ignores case.
			pref.edit().putBoolean("SETTINGS_FORCE_CALENDAR_DATA_REFRESH", true).commit();

			fragment = CalendarFragment.newInstance(config, configItem, getEventClass());
		} else if (TYPE_CONTACT.equalsIgnoreCase(type)) {
			// force a refresh on the incoming activity
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean("SETTINGS_FORCE_CONTACT_DATA_REFRESH", true).commit();

			// if login is required, append the access token to the feed and build the login url;
			// the loader posts the stored user name and password to it
			String feedUrl = domain + "/" + configItem.getFeed();
			// Stays empty when no login is needed, so the fragment receives an empty string rather
			// than a URL.
			String loginUrl = "";

			// Only the text "True", in any case, turns login on; loginrequired must be non-null
			// here, and any other value keeps the plain feed URL.
			if (configItem.loginrequired.equalsIgnoreCase("True")) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// With domain D, feed F and stored token T the feed becomes "D/F?hast=T"; with no
				// stored token it ends in "?hast=" with nothing after it.
				String token = prefs.getString("EXTRA_ACCESS_TOKEN", "");

				feedUrl = feedUrl + "?hast=" + token;
				// Config must contain a module with id "login"; its feed is joined to the same
				// domain.
				loginUrl = domain + "/" + config.getModuleById("login").feed;
			}

			// create our fragment
			fragment = ContactFragment.newInstance(feedUrl, loginUrl, configItem, getContactDetailsClass());
		}

		// replace drops whatever fragment holds the content area, so a refresh discards the old
		// fragment and its state; the tag is the same each time.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, fragment, FRAGMENT_LIST_OVERFLOW)
				.commit();

	}
	
	protected abstract Class<? extends SherlockFragmentActivity> getEventClass();
	protected abstract Class<? extends SherlockFragmentActivity> getContactDetailsClass();

}
