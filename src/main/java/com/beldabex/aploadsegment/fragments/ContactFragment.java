/*
 * Shows a sorted, searchable contact list and opens a detail activity with the tapped Contact. The
 * factory stores the contacts URL, login URL, config item and detail class, and onCreate restores
 * them. Each onResume starts a ContactsLoader; the list stays hidden until onContactsAvailable
 * binds a ContactsAdapter. The contacts menu supplies its own refresh item, which sets
 * SETTINGS_FORCE_CONTACT_DATA_REFRESH so the loader downloads again. Its search item toggles a
 * text box whose edits filter the adapter through the TextWatcher callbacks.
 */
package com.beldabex.aploadsegment.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.activity.HomeAbstract;
import com.beldabex.aploadsegment.contacts.ContactsAdapter;
import com.beldabex.aploadsegment.contacts.ContactsListener;
import com.beldabex.aploadsegment.contacts.ContactsLoader;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.model.contact.Contact;
import com.beldabex.aploadsegment.model.contact.Contacts;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;

import java.util.Collections;

public class ContactFragment extends SherlockFragment implements ContactsListener, AdapterView.OnItemClickListener, TextWatcher {

	/**
	 * The key's value differs from the constant's name. Both newInstance and onCreate use this
	 * constant, so they stay in step.
	 */
	private static final String EXTRA_URL = "extra_domain";
	private static final String EXTRA_CONFIG_ITEM = "extra_config_item";	
	private static final String EXTRA_CONTACT_DETAIL_CLASS = "extra_contact_detail_class";
	private static final String EXTRA_LOGIN_URL = "EXTRA_LOGIN_URL";
	
	private ContactsLoader loader;
	private ConfigItem configItem;
	private Class<?> contactDetailsClass;
	private String url;
	private String loginUrl;
	private ListView listview;
	private ProgressBar progressbar;
	private ContactsAdapter adapter;
	private EditText searchEdittext;
	private boolean isRefreshing = false;
	
	public static Fragment newInstance(String url, String loginUrl, ConfigItem configItem, Class<?> contactDetailsClass) {
		ContactFragment fragment = new ContactFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_URL, url);
		args.putString(EXTRA_LOGIN_URL, loginUrl);
		args.putSerializable(EXTRA_CONFIG_ITEM, configItem);
		args.putSerializable(EXTRA_CONTACT_DETAIL_CLASS, contactDetailsClass);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			url = getArguments().getString(EXTRA_URL);
			loginUrl = getArguments().getString(EXTRA_LOGIN_URL);
			configItem = (ConfigItem) getArguments().getSerializable(EXTRA_CONFIG_ITEM);
			contactDetailsClass = (Class<?>) getArguments().getSerializable(EXTRA_CONTACT_DETAIL_CLASS);
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a new loader. Unless a refresh is forced, that loader can return the
		// contacts already held in memory without reading a file.
		loader = new ContactsLoader(getSherlockActivity().getBaseContext(), url, loginUrl, this);
		loader.executeTask();

		if (progressbar != null) {
			progressbar.setVisibility(View.VISIBLE);
		}
		if (listview != null) {
			listview.setAdapter(null);
		}

		setProgressBarItem(true);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts, container, false);

		listview = (ListView) view.findViewById(R.id.contacts_listview);
		// The list and the search box start hidden. The list is shown once data arrives, and the
		// search box when the search menu item is tapped.
		listview.setVisibility(View.GONE);
		listview.setOnItemClickListener(this);
		listview.setFastScrollEnabled(true);

		progressbar = (ProgressBar) view.findViewById(R.id.contacts_progressBar);
		searchEdittext = (EditText) view.findViewById(R.id.contacts_search_edittext);
		searchEdittext.setVisibility(View.GONE);
		searchEdittext.addTextChangedListener(this);

		return view;
	}
	
	@Override
	public void onDestroy() {
		// searchEdittext is set in onCreateView, so this assumes the view was created before the
		// fragment is destroyed.
		searchEdittext.removeTextChangedListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.contacts, menu);
		// The host activity's refresh item is hidden here; the contacts menu has its own.
		MenuItem refreshItem = menu.findItem(HomeAbstract.MENU_ITEM_REFRESH_ID);
		
		if (refreshItem != null) {
			refreshItem.setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
		
		if (item.getItemId() == R.id.menu_contacts_refresh) {
			
			listview.setAdapter(null);
			// The flag is committed before the loader starts, so the loader's background read sees
			// it. If the device is connected, the loader then downloads the list again.
			PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).edit().putBoolean("SETTINGS_FORCE_CONTACT_DATA_REFRESH", true).commit();
			new ContactsLoader(getSherlockActivity().getBaseContext(), url, loginUrl, this).executeTask();
			
			progressbar.setVisibility(View.VISIBLE);
			setProgressBarItem(true);
			
		} else if (item.getItemId() == R.id.menu_contacts_search) {
			
			// The search toggle does nothing until contacts have arrived and an adapter exists.
			if (adapter != null) {
				if (searchEdittext.getVisibility() == View.GONE) {
					
					searchEdittext.setVisibility(View.VISIBLE);
					// Clearing the text fires onTextChanged, which filters by an empty string when
					// the box is shown.
					searchEdittext.setText(null);
					searchEdittext.requestFocus();
					
				} else {
					
					searchEdittext.setVisibility(View.GONE);
					// Hiding the box calls filterData with null, while the typed text stays in the
					// box.
					adapter.filterData(null);
				}
			}
		} else {
			
			isSelected = super.onOptionsItemSelected(item);
		}
		
		return isSelected;
	}
	
	@Override
	public void onContactsAvailable(Contacts contacts) {
		SherlockFragmentActivity activity = getSherlockActivity();
		
		if (activity != null && contacts.contactList != null) {
        	
        	// The list is sorted in place, so Contact must be Comparable, and the Contacts object
        	// the loader delivered is itself reordered.
        	Collections.sort(contacts.contactList);
        	adapter = new ContactsAdapter(activity, contacts.contactList);
			listview.setAdapter(adapter);
			listview.setVisibility(View.VISIBLE);
		}

		if (progressbar != null) {
			// INVISIBLE hides the bar but keeps its layout space, unlike GONE.
			progressbar.setVisibility(View.INVISIBLE);
		}
		
		setProgressBarItem(false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), contactDetailsClass);
		// The cast selects the putExtra overload, so Contact must be Serializable or Parcelable.
		// The detail activity reads it under "extra_contact".
		intent.putExtra("extra_contact", (Contact) adapter.getItem(position));
		startActivity(intent);
	}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit re-filters the current adapter with the full text of the box. Edits made
		// before any data has loaded are ignored.
		if (adapter != null) {
			adapter.filterData(s.toString());
		}
	}
	
	private void setProgressBarItem(boolean refresh) {
		// The activity progress indicator is only touched when the state changes, which keeps
		// repeated starts from calling DeviceScreenHelper again.
		if (isRefreshing != refresh) {
			isRefreshing = refresh;
			DeviceScreenHelper.setProgressBarVisibility(getSherlockActivity(), refresh);
		}
	}
}
