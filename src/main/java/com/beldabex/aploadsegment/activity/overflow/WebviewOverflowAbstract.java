/*
 * Shows a WebviewFragment for a URL and an optional login URL passed straight in the intent,
 * without the Config lookups of the other overflow activities. onCreate reads the extras and
 * styles the action bar like its siblings, then adds the fragment only on first creation. The
 * refresh item builds the same fragment again inline, so the two construction sites must stay in
 * step.
 */
package com.beldabex.aploadsegment.activity.overflow;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.fragments.WebviewFragment;
import com.beldabex.aploadsegment.model.config.ConfigItem;

import java.io.File;

public abstract class WebviewOverflowAbstract extends SherlockFragmentActivity {

	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_LOGIN_URL = "EXTRA_LOGIN_URL";
	public static final String EXTRA_CONFIG_HEADER = "EXTRA_CONFIG_HEADER";
	public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
	
	public static final int MENU_ITEM_REFRESH_ID = 1;
	
	private String url;
	private String loginUrl;
	private String header;
	
	private ConfigItem configItem;
	
	private static final String FRAGMENT_WEBVIEW_OVERFLOW = "FRAGMENT_WEBVIEW_OVERFLOW";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras; url and loginUrl are kept in fields because the refresh
		// handler rebuilds the fragment from them.
		url = bundle.getString(EXTRA_URL);
		loginUrl = bundle.getString(EXTRA_LOGIN_URL);
		configItem = (ConfigItem) bundle.getSerializable(EXTRA_CONFIG_ITEM);
		header = bundle.getString(EXTRA_CONFIG_HEADER);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			// enable up-navigation links
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Icon and background come from the unzipped files folder and are set only when those
			// files exist.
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
		
		
		// Skipped on recreation, when the fragment manager restores the tagged fragment itself.
		if (savedInstanceState == null) {
			
			// The ConfigItem's title serves both as the action bar title and as the fragment's
			// title argument.
			Fragment fragment = WebviewFragment.newInstance(url, loginUrl, configItem.getTitle());
			
			getSupportFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content, fragment, FRAGMENT_WEBVIEW_OVERFLOW)
					.commit();
			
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
				// A new instance replaces the current one under the same tag, discarding the old
				// fragment and its state.
				Fragment fragment = WebviewFragment.newInstance(url, loginUrl, configItem.getTitle());
				
				getSupportFragmentManager()
						.beginTransaction()
						.replace(android.R.id.content, fragment, FRAGMENT_WEBVIEW_OVERFLOW)
						.commit();
				break;

			default:
				// Unhandled ids are passed to the superclass and its result is returned.
				itemSelected = super.onOptionsItemSelected(item);
				break;
		}

		return itemSelected;
	}

}
