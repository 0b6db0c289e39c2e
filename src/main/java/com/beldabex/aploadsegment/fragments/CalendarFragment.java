/*
 * Lists calendar events from an RSS feed and opens an event activity for the tapped row. The
 * factory stores the config, config item and event activity class as arguments, and onCreate
 * restores them. Every onResume runs a new CalendarLoader, empties the list and shows progress.
 * onCalendarAvailable then binds the items or shows a toast when there are none. The refresh menu
 * item stores a force-refresh preference and starts another loader. The blog list layout and its
 * view ids are reused here.
 */
package com.beldabex.aploadsegment.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.activity.HomeAbstract;
import com.beldabex.aploadsegment.calendar.CalendarAdapter;
import com.beldabex.aploadsegment.calendar.CalendarListener;
import com.beldabex.aploadsegment.calendar.CalendarLoader;
import com.beldabex.aploadsegment.model.calendar.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;

public class CalendarFragment extends SherlockFragment implements CalendarListener, AdapterView.OnItemClickListener {
	
	/**
	 * These keys are private, but their values equal the ones used by the other list fragments.
	 */
	private static final String EXTRA_CONFIG_ITEM = "extra_config_item";
	private static final String EXTRA_EVENT_CLASS = "extra_event_class";
	public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
	
	private CalendarLoader loader;
	private CalendarAdapter adapter = null;
	private ProgressBar progressBar;
	private ListView listview; 
	private Config config;
	private ConfigItem configItem;
	private Class<?> eventClass;
	private boolean isRefreshing = false;
	
	public static Fragment newInstance(Config config, ConfigItem item, Class<?> eventClass) {		
		
		CalendarFragment fragment = new CalendarFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_CONFIG, config);
		args.putSerializable(EXTRA_CONFIG_ITEM, item);
		args.putSerializable(EXTRA_EVENT_CLASS, eventClass);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			config = (Config) getArguments().getSerializable(EXTRA_CONFIG);
			configItem = (ConfigItem) getArguments().getSerializable(EXTRA_CONFIG_ITEM);
			eventClass = (Class<?>) getArguments().getSerializable(EXTRA_EVENT_CLASS);
		}
    	
    	setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh loader runs on each resume, so the calendar is loaded again whenever the
		// fragment comes back to the front.
		loader = new CalendarLoader(getSherlockActivity().getBaseContext(), this, config, configItem);
		loader.executeTask();
		
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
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
	    		// The flag is committed synchronously, before the new loader is started.
	    		PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).edit().putBoolean("SETTINGS_FORCE_CALENDAR_DATA_REFRESH", true).commit();	    		
	    		new CalendarLoader(getSherlockActivity().getBaseContext(), this, config, configItem).executeTask();
	    		
	    		progressBar.setVisibility(View.VISIBLE);
	    		setProgressBarItem(true);
	    		break;
    	
    		default:
    			isSelected = super.onOptionsItemSelected(item);
    	}
    	
    	return isSelected;
    }
	
	@Override
	public void onCalendarAvailable(Rss data) {		
		
		SherlockFragmentActivity activity = getSherlockActivity();
		
		// A null activity means the fragment has been detached by the time the load finishes. The
		// list is then left alone, but the progress state below is still reset.
		if (activity != null) {		
		
	        // When the feed has no items, a short toast reports it and the list stays empty after
	        // being cleared on resume or refresh.
	        if (data.channel.items == null) {
	        	Toast.makeText(activity, R.string.calendar_no_items, Toast.LENGTH_SHORT).show();
	        } else {
	        	
		        adapter = new CalendarAdapter(activity, data.channel.items);
				listview.setAdapter(adapter);
	        }
		}
		
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		
		setProgressBarItem(false);
	}
	
	/**
	 * Unlike the blog fragment, nothing checks the row here. The event activity receives only the
	 * row position and the config item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		
		Intent intent = new Intent(getActivity(), eventClass);		
		intent.putExtra("extra_position", position);
		intent.putExtra(EXTRA_CONFIG_ITEM, configItem);
		startActivity(intent);
	}
	
	private void setProgressBarItem(boolean refresh) {
		// This only calls DeviceScreenHelper when the state changes. Repeated calls with the same
		// value, such as a refresh tapped while a load is running, do nothing.
		if (isRefreshing != refresh) {
			isRefreshing = refresh;
			DeviceScreenHelper.setProgressBarVisibility(getSherlockActivity(), refresh);
		}
	}
}
