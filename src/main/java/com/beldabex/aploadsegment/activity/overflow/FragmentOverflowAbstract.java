/*
 * Shows a blog or gallery fragment in the activity's content area, chosen by the type of the
 * ConfigItem that arrives in the launching intent. onCreate reads the Config, ConfigItem and
 * header extras, styles the action bar from images under the app's unzipped files directory, and
 * calls setFragment on first creation. The refresh menu item calls setFragment again. Before
 * building the fragment, setFragment stores a force-refresh flag in the default shared
 * preferences, and concrete subclasses choose the activity classes handed to the fragments.
 */
package com.beldabex.aploadsegment.activity.overflow;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.fragments.BlogFragment;
import com.beldabex.aploadsegment.fragments.GalleryFragment;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;

import java.io.File;

public abstract class FragmentOverflowAbstract extends SherlockFragmentActivity {
	
	public static final String EXTRA_CONFIG_HEADER = "EXTRA_CONFIG_HEADER";
	/**
	 * Launchers must use this class's constants, because the EXTRA_CONFIG of ListOverflowAbstract
	 * has a different value and a key built for one is not found by the other.
	 */
	public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
	public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
	
	public static final int MENU_ITEM_REFRESH_ID = 1;
	
	private static final String FRAGMENT_OVERFLOW = "FRAGMENT_OVERFLOW";
	
	private Config config;
	private ConfigItem configItem;
	private String header;
	
	private static final String TYPE_BLOG = "blog";
	private static final String TYPE_GALLERY = "gallery";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras; the fields are reread from it on every onCreate, so after
		// recreation they still hold what setFragment needs for a refresh.
		config = (Config) bundle.getSerializable(EXTRA_CONFIG);
		configItem = (ConfigItem) bundle.getSerializable(EXTRA_CONFIG_ITEM);
		header = bundle.getString(EXTRA_CONFIG_HEADER);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			// enable up-navigation links
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Both images are looked up by name in the unzipped folder; a missing file leaves the
			// action bar's default icon or background in place.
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
			// Skipped on recreation because the fragment manager restores the tagged fragment
			// itself; calling it again would throw away the restored instance.
			setFragment();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		int counter = 1;
		String refreshStr = getResources().getString(R.string.refresh);
		
		// counter++ passes 1 as the order, so the refresh item comes first and is always shown in
		// the action bar.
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

		if (TYPE_BLOG.equalsIgnoreCase(type)) {
			// force a refresh on the incoming activity
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the flag is stored before the fragment is built; the
			// type match ignores case, so "Blog" also selects this branch.
			pref.edit().putBoolean("SETTINGS_FORCE_BLOG_DATA_REFRESH", true).commit();

			fragment = BlogFragment.newInstance(config, configItem, getBlogClass());
		} else if (TYPE_GALLERY.equalsIgnoreCase(type)) {
			// force a refresh on the incoming activity
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean("SETTINGS_FORCE_GALLERY_DATA_REFRESH", true).commit();

			fragment = GalleryFragment.newInstance(config, configItem, getGalleryGridClass());
		}

		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, fragment, FRAGMENT_OVERFLOW)
				.commit();

	}
	
	public abstract Class<? extends SherlockFragmentActivity> getBlogClass();
	public abstract Class<? extends SherlockActivity> getGalleryGridClass();	
	
}
