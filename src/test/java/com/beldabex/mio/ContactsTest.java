/*
 * Robolectric tests of the contacts module against HostRunner's content server, run as a user that
 * setUp stores before each launch. openContacts must run first: it fills the home, list and
 * fragment fields that names() and the tests read. They cover the sorted list, refresh and the
 * force-refresh preference, the list opened from the overflow intent, search filtering and the
 * details screen with its dial and mail intents. assertNoPasswordInUrls checks every request the
 * server recorded, so it covers the whole test up to that point.
 */
package com.beldabex.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.mio.activity.ContactDetails;
import com.beldabex.mio.activity.Home;
import com.beldabex.mio.activity.overflow.ListOverflow;
import com.beldabex.mio.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class ContactsTest {
	/**
	 * Read with a default of true, so a key that was never written fails the checks that expect
	 * false.
	 */
	private static final String FORCE = "SETTINGS_FORCE_CONTACT_DATA_REFRESH";

	private Home home;
	private ListView list;
	private Fragment fragment;

	@Before
	public void setUp() throws Exception {
		HostRunner.server();
		// a stored user, as Settings leaves it; Splash logs it in again at start
		prefs().edit().putBoolean("SETTINGS_IS_LOGGED_IN", true).putString("SETTINGS_USERNAME", "anna")
				.putString("SETTINGS_PASSWORD", "secret").commit();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Launches the app, selects the contacts tab and waits for its rows. */
	private void openContacts() throws Exception {
		home = Host.launch(null);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The tab is looked up by its title, so a change in module order does not break the test.
		int tab = 0;
		while (!"Contacts".equals(pager.getAdapter().getPageTitle(tab)))
			tab++;
		// Selecting through the action bar's navigation is what moves the pager to the tab.
		home.getSupportActionBar().setSelectedNavigationItem(tab);
		fragment = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
		list = (ListView) fragment.getView().findViewById(R.id.contacts_listview);
		// The list must be both filled and shown before its rows are read.
		Host.runUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
	}

	/** The password went to the server in request bodies only, never in a URL. */
	private static void assertNoPasswordInUrls() {
		// Each recorded request is also the assertion message, so a failure shows the request that
		// carried the password.
		for (String request : HostRunner.server().getRequests())
			assertFalse(request, request.contains("secret"));
	}

	/** The names the rows show. */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(list.getAdapter().getView(i, null, list), R.id.contacts_list_item_name));
		return names;
	}

	/** The URL that AQuery was asked to load into the image view. */
	private static String photoUrl(View root, int id) {
		// String.valueOf turns a missing tag into "null", so a caller's endsWith fails cleanly
		// instead of throwing.
		return String.valueOf(root.findViewById(id).getTag(Constants.TAG_URL));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsContactsSortedAndRefreshReloads() throws Exception {
		openContacts();
		// The order ignores case: the lowercase name falls between B and M, where a plain String
		// compare would put it last.
		assertEquals("[Baker Ben, davis Dan, Muster Anna, Rossi Carla, Zimmermann Eva]", names().toString());
		// Position 2 in the sorted order shown above.
		View anna = list.getAdapter().getView(2, null, list);
		assertTrue(photoUrl(anna, R.id.contacts_list_item_photo).endsWith("/images/contact_anna.png"));
		// After a load the app has written the force-refresh flag as false.
		assertFalse(prefs().getBoolean(FORCE, true));

		final ListAdapter before = list.getAdapter();
		Host.choose(home, R.id.menu_contacts_refresh);
		Host.runUntil(() -> list.getAdapter() != null && list.getAdapter() != before);
		assertEquals(5, list.getAdapter().getCount());
		// A manual refresh also leaves the flag false.
		assertFalse(prefs().getBoolean(FORCE, true));
		assertNoPasswordInUrls();
	}

	@Test
	public void overflowListLoadsContactsWithLogin() throws Exception {
		// the intent Home builds for a contact module shown in the overflow menu
		Home home = Host.launch(null);
		Config config = ConfigLoader.getConfig();
		// Started directly with the extras Home would add, so this covers ListOverflow without
		// going through the menu.
		ListOverflow overflow = Host.start(new Intent(home, ListOverflow.class)
				.putExtra("extra_domain", config.getDomain()).putExtra("extra_config", config)
				.putExtra("extra_config_item", config.getModuleById("contact")));
		final ListView l = (ListView) overflow.findViewById(R.id.contacts_listview);
		Host.runUntil(() -> l.getAdapter() != null);
		assertEquals(5, l.getAdapter().getCount());
		assertNoPasswordInUrls();
	}

	@Test
	public void searchFiltersByNameAndSearchAgainShowsAll() throws Exception {
		openContacts();
		EditText search = (EditText) fragment.getView().findViewById(R.id.contacts_search_edittext);
		// Search is hidden until the menu item toggles it on.
		assertEquals(View.GONE, search.getVisibility());
		Host.choose(home, R.id.menu_contacts_search);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Upper-case input still matches, so the filter compares without regard to case.
		search.setText("MU");
		assertEquals("[Muster Anna]", names().toString());
		search.setText("xyz");
		assertEquals(0, list.getAdapter().getCount());
		// Hiding the search again restores the full list, not just the field's visibility.
		Host.choose(home, R.id.menu_contacts_search);
		assertEquals(View.GONE, search.getVisibility());
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void tappedRowOpensDetailsThatDialAndWrite() throws Exception {
		openContacts();
		Host.choose(home, R.id.menu_contacts_search);
		((EditText) fragment.getView().findViewById(R.id.contacts_search_edittext)).setText("ross");
		list.performItemClick(null, 0, 0);
		ContactDetails details = Host.start(Host.nextStartedActivity());
		View d = details.getWindow().getDecorView();
		assertEquals("Rossi Carla", text(d, R.id.contact_details_name));
		assertTrue(photoUrl(d, R.id.contact_details_photo).endsWith("/images/contact_carla.png"));
		assertEquals("+41 44 333 33 30", text(d, R.id.contact_details_phone_private));
		ViewGroup props = (ViewGroup) d.findViewById(R.id.contact_details_additional);
		// Two additional property rows; the one at index 1 carries the address.
		assertEquals(2, props.getChildCount());
		assertEquals("Address", text(props.getChildAt(1), R.id.contact_details_property_key));
		assertEquals("Seestrasse 3, 8002 Zurich", text(props.getChildAt(1), R.id.contact_details_property_value));

		details.findViewById(R.id.contact_details_phone_mobile).performClick();
		Intent dial = Host.nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number goes into the tel: URI as shown, spaces included.
		assertEquals("tel:+41 79 333 33 33", dial.getData().toString());
		details.findViewById(R.id.contact_details_email).performClick();
		Intent mail = Host.nextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:carla.rossi@example.com", mail.getData().toString());
	}
}
