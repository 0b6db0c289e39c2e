/*
 * Shows blog RSS items in a list and opens a detail activity for the tapped item. newInstance puts
 * the config, config item and detail activity class into the arguments, and onCreate reads them
 * back. Each onResume starts a fresh BlogLoader, clears the list and shows both progress
 * indicators. onBlogAvailable then fills the list and hides them. The refresh menu item stores a
 * force-refresh preference before starting a loader.
 */
package com.beldabex.aploadsegment.fragments;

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
import com.beldabex.aploadsegment.blog.BlogAdapter;
import com.beldabex.aploadsegment.blog.BlogListener;
import com.beldabex.aploadsegment.blog.BlogLoader;
import com.beldabex.aploadsegment.model.blog.ChannelItem;
import com.beldabex.aploadsegment.model.blog.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;

public class BlogFragment extends SherlockFragment implements BlogListener, AdapterView.OnItemClickListener {

	public static final String TAG = BlogFragment.class.getSimpleName();
	
	public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
    public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
    public static final String EXTRA_CLASS = "extra_class";
    public static final String EXTRA_TOKEN = "extra_token";
    
    private Config config;
	private ConfigItem configItem;
	private BlogLoader blogLoader;
	private ListView listview;
    /**
     * The activity class started on item click. It comes from the arguments, so it is null if the
     * fragment was created without them.
     */
    private Class<?> blogClass;
    private BlogAdapter adapter = null;
    private ProgressBar progressBar;    
    private boolean isRefreshing = false;
    
    public static Fragment newInstance(Config config, ConfigItem configItem, Class<?> cls) {
    	
    	BlogFragment fragment = new BlogFragment();
    	Bundle args = new Bundle();
    	args.putSerializable(EXTRA_CONFIG, config);
		args.putSerializable(EXTRA_CONFIG_ITEM, configItem);
		args.putSerializable(EXTRA_CLASS, cls);
    	fragment.setArguments(args);
    	
    	return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (getArguments() != null) {
    		config = (Config) getArguments().getSerializable(EXTRA_CONFIG);
        	configItem = (ConfigItem) getArguments().getSerializable(EXTRA_CONFIG_ITEM);
        	blogClass = (Class<?>) getArguments().getSerializable(EXTRA_CLASS);
    	}
    	
    	setHasOptionsMenu(true);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	    	
    	// A new loader is created on every resume, so coming back to the fragment always reloads
    	// the blog. The base context is passed, not the activity.
    	blogLoader = new BlogLoader(getSherlockActivity().getBaseContext(), this, config, configItem);
		blogLoader.executeTask();
		
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		// The list is emptied while loading, so stale rows are not shown or clicked during a
		// reload.
		if (listview != null) {
			listview.setAdapter(null);
		}
		
		setProgressBarItem(true);
    } 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.blog_list, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.blog_list_progressbar);
		listview = (ListView) view.findViewById(R.id.blog_list_listview);
		listview.setOnItemClickListener(this);
    
		return view;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean isSelected = true;
    	
    	switch (item.getItemId()) {
	    	case HomeAbstract.MENU_ITEM_REFRESH_ID:
	    		listview.setAdapter(null);
	    		// commit writes the flag at once, before the loader below is started.
	    		PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).edit().putBoolean("SETTINGS_FORCE_BLOG_DATA_REFRESH", true).commit();	    		
	    		new BlogLoader(getSherlockActivity().getBaseContext(), this, config, configItem).executeTask();
	    		
	    		progressBar.setVisibility(View.VISIBLE);
	    		setProgressBarItem(true);
	    		break;
    	
    		default:
    			isSelected = super.onOptionsItemSelected(item);
    	}
    	
    	return isSelected;
    }
    
	@Override
	public void onBlogAvailable(Rss data) {
		// getChannel is assumed to be non-null. When it has no items the list stays empty, because
		// onResume or refresh cleared it, and the progress indicators are still hidden.
		if (data.getChannel().getItems() != null) {
			adapter = new BlogAdapter(getSherlockActivity(), data.getChannel().getItems());
			listview.setAdapter(adapter);
			
		} else {
			Log.i(TAG, "no blog data");
		}	
			
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		
		setProgressBarItem(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// adapter is only set after data has arrived. Clicks come from the list, which has rows
		// only when that adapter is attached.
		ChannelItem item = (ChannelItem) adapter.getItem(position);
		
		if (item != null) {
			Intent intent = new Intent(getSherlockActivity(), blogClass);
			// Only the position and the config item are passed, not the item itself.
			intent.putExtra("extra_position", position);
			intent.putExtra(EXTRA_CONFIG_ITEM, configItem);
			startActivity(intent);
		} 
	}
	
	private void setProgressBarItem(boolean refresh) {
		// isRefreshing starts false. Example: two calls with true in a row reach
		// DeviceScreenHelper once, and the next false call hides the indicator again.
		if (isRefreshing != refresh) {
			isRefreshing = refresh;
			DeviceScreenHelper.setProgressBarVisibility(getSherlockActivity(), refresh);
		}
	}
}
