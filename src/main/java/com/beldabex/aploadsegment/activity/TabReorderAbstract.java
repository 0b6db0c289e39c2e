/*
 * Lets the user reorder and remove tabs with drag and drop, keeping the order in the
 * SETTINGS_TAB_ORDER_LIST preference as "position:id:title;" entries. onCreate parses that string
 * into tabElements, which the adapter edits in place, and into origTabElements, which keeps the
 * load order for the reset menu item. The drop and remove listeners change the adapter and then
 * call saveData, so each change is saved at once. The configuration, taken from ConfigLoader's
 * cache or fetched again, only styles the action bar, and DownloadDrawableImage fetches the action
 * bar icon in the background.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.android.ui.listview.TouchListView;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.config.TabElement;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity lists the current order of the tabs of the tabbed styled views.
 * List that allows drag and drop sorting is displayed.
 * <p>
 * User can change the order of the tabs
 */
@SuppressLint("ParserError")
public abstract class TabReorderAbstract extends SherlockActivity implements ConfigurationListener {

	/** Tag of the log */
	private static final String TAG = "TabReorder";
	
	/** Adapter for the Tabs */
	private ModulesAdapter adapter = null;
	
	/** Configuration file that holds all the data */
	private Config config;
	
	/** Contains a list of tab elements */
	private ArrayList<TabElement> tabElements;
	
	/** Contains the list of tab elements as originally loaded */
	private ArrayList<TabElement> origTabElements;
	
	/** Actionbar for the settings screen */
	private ActionBar actionBar;
	
	/** Async task to show the icon in the actionbar */
	private DownloadDrawableImage drawableTask;
	
	/** List to hold the elements */
	private TouchListView list;	
	
	/**
	 * Creates the <code>TabReorder</code> <code>Activity</code>
	 * 
	 * @param savedInstanceState Instance state
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modules_list);		
		
		// DeviceScreenHelper is asked for an unspecified orientation on this screen.
		DeviceScreenHelper.forceUnspecifiedDeviceOrientation(this);
		// Set up the List
		list = (TouchListView) findViewById(android.R.id.list);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String tabOrder = settings.getString("SETTINGS_TAB_ORDER_LIST", "");
		String mainIconUrl = settings.getString("SETTINGS_MAIN_ICON_URL", "");
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The icon URL comes from preferences; an empty value makes new URL throw, which is
			// logged, and the icon stays unchanged.
			drawableTask = new DownloadDrawableImage(TabReorderAbstract.this, mainIconUrl);
			drawableTask.execute();
			actionBar.setTitle(getResources().getString(R.string.main_menu));
		}
		
		// A cached config is applied at once; otherwise the loader fetches it and calls
		// onConfigurationAvailable later. Either way it only touches the action bar, not the list.
		config = ConfigLoader.getConfig();
		if(config == null) {
			new ConfigLoader(this, getString(R.string.config_url), this).executeTask();
		} else {
			onConfigurationAvailable(config);
		}
		
		tabElements = new ArrayList<TabElement>();
		origTabElements = new ArrayList<TabElement>();
		// An empty preference gives an empty list. Each entry must split into three parts on ':'.
		// For example, "0:gallery:Photos;1:calendar:Events" gives two elements, so ids and titles
		// must not contain ':' or ';'.
		String[] elements = TextUtils.isEmpty(tabOrder) ? new String[0] : tabOrder.split(";");
		for(int i = 0; i < elements.length; i++) {			
			String[] subElements = elements[i].split(":");
			TabElement element = new TabElement();
			element.setPosition(Integer.valueOf(subElements[0]));
			element.setId(subElements[1]);
			element.setTitle(subElements[2]);
			tabElements.add(element);
			// Both lists hold the same element objects, but they are separate lists, so reordering
			// tabElements leaves origTabElements in load order.
			origTabElements.add(element);
	    }		
				
		// Create an array adapter...
		adapter = new ModulesAdapter(this, tabElements);
		// With notifyOnChange on, each remove, insert or clear refreshes the list view.
		adapter.setNotifyOnChange(true);
		list.setAdapter(adapter);
		list.setDropListener(onDrop);
		list.setRemoveListener(onRemove);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Creates the <code>OptionMenu</code> for the current <code>Activity</code>
	 * 
	 * @param menu Menu to create 
	 * @return boolean True if the menu has been created. False if it's not.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_settings_tab_reorder, menu);
		return(true);
	}
	/**
	 * Handles the clicks on the <code>MenuItem</code> items. Invokes the methods
	 * if home button is clicked and if menu item is clicked.
	 * 
	 * @param item MenuItem
	 * @return boolean True if the event is consumed. False if it's not.
	 */	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if(item.getItemId() == R.id.menu_settings_tab_reorder_item) {
			// The reset item puts back the order loaded when the screen opened, including any tabs
			// removed since.
			setTabData(getBaseContext(), origTabElements);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * This private method deletes and re-inserts the TabElements in the listview
	 * and saves this data in the shared preferences prefs file.
	 * 
	 * @param c Context of the calling activity
	 * @param tabElements Tab elements to show in the list, order for the list
	 */
	private void setTabData(Context c, ArrayList<TabElement> tabElements) {
		// adapter.clear empties tabElements, which is then refilled in the given order and saved.
		// A null list leaves the adapter empty and saves nothing.
		list.removeAllViewsInLayout();
		list = (TouchListView) findViewById(android.R.id.list);
		adapter.clear();
		if (tabElements != null) {
			for(int i = 0; i < tabElements.size(); i++) {
				adapter.insert(tabElements.get(i), i);
			}
			list.setAdapter(adapter);
			saveData(getBaseContext());
		}
	}
	/**
	 * Saves the current data in the listview to the shared preferences prefs file. 
	 * The key for this data is SETTINGS_TAB_ORDER_LIST.
	 * Each entry is the position in the list, the id and the title, separated by a colon (:).
	 * The data looks like this: 0:gallery:gallery;1:calendar:calendar;etc. 
	 * A semicolon terminates each module entry.
	 * 
	 * @param c Context in which the save operation is executed
	 */
	private void saveData(Context c) {
		StringBuilder tabOrderList = new StringBuilder();
		for(int i = 0; i < tabElements.size(); i++) {
			TabElement el = tabElements.get(i);
			// Positions are renumbered from 0 in the current order. For example, dropping c from 2
			// to 0 in a,b,c saves "0:c:…;1:a:…;2:b:…;".
			el.setPosition(i);			
			String strFormat = el.getPosition() + ":" +  el.getId() + ":" + el.getTitle() + ";";			
			tabOrderList.append(strFormat);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SETTINGS_TAB_ORDER_LIST", tabOrderList.toString());
		editor.commit();
	}
	
	/**
	 * Sets the icon for the apload segment to the actionbar
	 */
	@SuppressLint("ParserError")
	public class DownloadDrawableImage extends AsyncTask<Void, Void, Void> {
	        private String imageUrl = "";
	        private Drawable dr;
	        private Context context = null;

	        public DownloadDrawableImage(Context context, String imageUrl) {
	        		this.imageUrl = imageUrl;
	        		this.context = context;
	        		dr = null;
	        }

	        @Override
	        protected Void doInBackground(Void... arg0) {
	        	Bitmap bmp = null;
			try {
				// This runs off the UI thread. Any failure, or a stream that cannot be decoded,
				// leaves dr null, and the icon is left as it was.
				URL url = new URL(imageUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.connect();
				InputStream is = con.getInputStream();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			} catch (MalformedURLException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
	        if (bmp != null) {
	        	dr = new BitmapDrawable(bmp);
	        }
	        return null;
	        }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// onPostExecute runs on the UI thread, so the action bar can be changed here.
	    	if ( dr != null) {
	    		TabReorderAbstract.this.getSupportActionBar().setIcon(dr);
	    	}
	    }
	}

	/**
	 * TabElement Adapter for the list of modules.
	 */
	public class ModulesAdapter extends ArrayAdapter<TabElement> {
		/** ArrayList with all the tab elements */
		private List<TabElement> tabs = null;
	
		public ModulesAdapter(Context context, ArrayList<TabElement> tabs) {
			super(context, R.layout.modules_list_item_row, tabs);
			// The new list is replaced at once; tabs ends up as the caller's list, the same one
			// the base ArrayAdapter edits.
			this.tabs = new ArrayList<TabElement>();
			this.tabs = tabs;
			this.notifyDataSetChanged();
		}
	
		@Override
		public int getCount() {
			return tabs.size();
		}
	
		@Override
		public TabElement getItem(int position) {
			return tabs.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused as is; only its label text is set for the new position.
			TabElement item = tabs.get(position);
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.modules_list_item_row, parent, false);
			}
			TextView label = (TextView)row.findViewById(R.id.label);
			label.setText(item.getTitle());
			return row;	
		}
	}

	/**
	 * onDrop listener for the ListView
	 * Moves the dropped element to its new position and saves the order
	 */
	private TouchListView.DropListener onDrop =
		new TouchListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// With a,b,c, moving from 0 to 2 removes a to give b,c and then inserts it at
				// index 2 to give b,c,a.
				TabElement item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				saveData(getBaseContext());
			}
		};

	/**
	 * onRemove listener for the ListView
	 * Removes the element and saves the order
	 */
	private TouchListView.RemoveListener onRemove = 
		new TouchListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// The removal is saved at once; origTabElements still holds the element, so reset
				// brings it back.
				adapter.remove(adapter.getItem(which));
				saveData(getBaseContext());
			}
		};
	@Override
	public void onConfigurationAvailable(Config config) {
		if (config != null) {
			this.config = config;
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				// The header image is looked for in the unzipped folder under the app's files
				// directory; if it is missing, the default background stays.
				File file = new File(getFilesDir() + "/unzipped/", getResources().getString(R.string.header2_image_name));
		    	if(file.exists()) {				
					Drawable logo = Drawable.createFromPath(file.getAbsolutePath());
					actionBar.setBackgroundDrawable(logo);
		    	}
			}						
		} else {
			// A null config means loading failed, so only a connection-error toast is shown.
			Toast.makeText(this,
			getResources().getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
		}
	}
}
