/*
 * Shows a list of gallery channels fetched by a GalleryLoader and opens the tapped channel in the
 * activity class passed to newInstance. newInstance packs the config, config item and target
 * activity class into the fragment arguments, and onCreate unpacks them. Each onResume starts a
 * new loader, empties the list and shows progress. The loader calls back onGalleryAvailable, which
 * sets the adapter and hides progress. The refresh menu item sets a shared-preference flag and
 * then reloads the same way, and isRefreshing keeps the activity-level progress indicator from
 * being set twice to the same state.
 */
package com.beldabex.aploadsegment.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.activity.HomeAbstract;
import com.beldabex.aploadsegment.gallery.GalleryChannelAdapter;
import com.beldabex.aploadsegment.gallery.GalleryListener;
import com.beldabex.aploadsegment.gallery.GalleryLoader;
import com.beldabex.aploadsegment.model.channel.ChannelItem;
import com.beldabex.aploadsegment.model.channel.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;

@SuppressLint("ParserError")
public class GalleryFragment extends SherlockFragment
															implements GalleryListener, AdapterView.OnItemClickListener {

	public static final String TAG = GalleryFragment.class.getSimpleName();

	/**
	 * Only newInstance and onCreate use this key; a Class object can go into the Bundle because
	 * Class implements Serializable.
	 */
	private static final String EXTRA_GALLERY_GRID_CLASS = "extra_gallery_grid_class";

	/**
	 * EXTRA_CONFIG_ITEM and EXTRA_DOMAIN are also used as intent extra keys for the activity
	 * opened in onItemClick.
	 */
	public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
	public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
	public static final String EXTRA_DOMAIN = "extra_domain";

	private GalleryChannelAdapter adapter;
	private GalleryLoader galleryLoader;
	private ListView listview;
	private ProgressBar progressBar;
	private Config config;
	private ConfigItem configItem;

	/**
	 * Holds the last state sent to DeviceScreenHelper, so setProgressBarItem can skip calls that
	 * would not change it.
	 */
	private boolean isRefreshing = false;
	private Class<?> galleryGridClass;
	private String domain;
	
	
	/**
	 * Values go into the arguments rather than fields so that they come back in onCreate when the
	 * system re-creates the fragment.
	 */
	public static Fragment newInstance(Config config, ConfigItem configItem, Class<?> galleryClass) {
		final GalleryFragment fragment = new GalleryFragment();
		final Bundle args = new Bundle();
		args.putSerializable(EXTRA_CONFIG, config);
		args.putSerializable(EXTRA_CONFIG_ITEM, configItem);
		args.putSerializable(EXTRA_GALLERY_GRID_CLASS, galleryClass);
		fragment.setArguments(args);
		return fragment;

	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			config = (Config) getArguments().getSerializable(EXTRA_CONFIG);
			configItem = (ConfigItem) getArguments().getSerializable(EXTRA_CONFIG_ITEM);
			galleryGridClass = (Class<?>) getArguments().getSerializable(EXTRA_GALLERY_GRID_CLASS);
			// Whenever arguments are present, config must be non-null, because getDomain is called
			// on it without a check.
			domain = config.getDomain();
		}
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// A new loader is made on every resume, so coming back to this fragment always reloads the
		// channel list.
		galleryLoader = new GalleryLoader(getSherlockActivity().getBaseContext(), this, configItem, config);
		galleryLoader.executeTask();
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		// The old adapter is removed, so the list stays empty until onGalleryAvailable sets a new
		// one.
		if (listview != null)
			listview.setAdapter(null);
		this.setProgressBarItem(true);
	}
	
	@SuppressLint("ParserError")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.gallery_channel_list, container, false);
		progressBar = (ProgressBar) v.findViewById(R.id.gallery_channel_list_progressbar);
		listview = (ListView) v.findViewById(R.id.gallery_channel_list_listview);
		listview.setOnItemClickListener(this);
		return v;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case HomeAbstract.MENU_ITEM_REFRESH_ID:
				listview.setAdapter(null);
				// commit writes the flag synchronously, so it is stored before the loader below
				// starts.
				PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).edit()
					.putBoolean("SETTINGS_FORCE_GALLERY_DATA_REFRESH", true).commit();
				new GalleryLoader(getSherlockActivity().getBaseContext(), this, configItem, config).executeTask();
				progressBar.setVisibility(View.VISIBLE);
				this.setProgressBarItem(true);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	


	@Override
	public void onGalleryAvailable(Rss rss) {
		// The adapter is replaced only when items exist and the fragment still has an activity;
		// otherwise the list keeps whatever it had, which is no adapter after onResume. In both
		// cases progress is hidden below.
		if (rss.getChannel().getItems() != null && getSherlockActivity() != null) {
			adapter = new GalleryChannelAdapter(getSherlockActivity(), rss.getChannel().getItems());
			listview.setAdapter(adapter);
		} else {
			Log.i("msg", "msg, no galley list data");
		}
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
		this.setProgressBarItem(false);
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row position indexes the adapter set in onGalleryAvailable; the intent passes the
		// item, the config item and the domain, with the GCM flag set to false.
		ChannelItem channelItem = (ChannelItem) adapter.getItem(position);
		if (channelItem != null) {
			final Intent intent = new Intent(getSherlockActivity(), galleryGridClass);
			intent.putExtra("EXTRA_CONTAINS_GCM_DATA", false);
			intent.putExtra("extra_channel_item", channelItem);
			intent.putExtra(EXTRA_CONFIG_ITEM, configItem);
			intent.putExtra(EXTRA_DOMAIN, domain);
			startActivity(intent);
		}
	}
	


	/**
	 * For example, onResume passes true and onGalleryAvailable passes false, which makes two
	 * helper calls; a second true in a row changes nothing and makes no call.
	 */
	private void setProgressBarItem(boolean isRefreshing) {
		if (this.isRefreshing != isRefreshing) {
			this.isRefreshing = isRefreshing;
			DeviceScreenHelper.setProgressBarVisibility(getSherlockActivity(), isRefreshing);
			
		}
	}

	



}
