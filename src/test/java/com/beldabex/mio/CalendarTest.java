/*
 * Robolectric tests that drive the calendar feature against the local content server that
 * HostRunner provides: the list tab, refresh with and without server errors, the empty overflow
 * feed, event pages, push opening, add to calendar and registration. calendarList launches Home
 * and polls until the tab's adapter is set. openEvent builds on it: it clicks a row, turns the
 * recorded intent into an Events activity and waits until page() finds the shown fragment. A
 * stored login only takes effect if storeUser runs before any launch, because the app reads those
 * preferences as it starts.
 */
package com.beldabex.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.beldabex.aploadsegment.R;
import com.beldabex.mio.activity.Events;
import com.beldabex.mio.activity.OneImageDisplay;
import com.beldabex.mio.activity.overflow.ListOverflow;
import com.beldabex.mio.host.Host;
import com.beldabex.mio.host.ProcessEnd;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class CalendarTest {

	@Before
	public void setUp() {
		// Runs before every test and ahead of any launch; the returned server is not needed here,
		// and tests that change it reach it through the same call.
		HostRunner.server();
	}

	/** Stores a user as Settings leaves it; Splash logs it in again at start. */
	private static void storeUser(String user, String pass, String token) {
		// commit() writes synchronously, so the values are in place before the launch that follows
		// reads them; apply() could leave them pending.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("SETTINGS_IS_LOGGED_IN", true).putString("SETTINGS_USERNAME", user)
				.putString("SETTINGS_PASSWORD", pass).putString("EXTRA_ACCESS_TOKEN", token).commit();
	}

	/** Launches the app, selects the calendar tab and waits for its rows. */
	private static ListView calendarList() throws Exception {
		Activity home = Host.launch(null);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// Page 1 of Home's pager is the calendar tab.
		pager.setCurrentItem(1);
		// For a position that is already added, FragmentPagerAdapter's instantiateItem hands back
		// the existing fragment rather than making a second one, so this is the fragment on
		// screen.
		View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
		final ListView list = (ListView) page.findViewById(R.id.blog_list_listview);
		// The adapter is only set once the feed has loaded, so a non-null adapter marks the rows
		// as ready.
		Host.runUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** Taps a row of the calendar list and starts the Events screen it asks for. */
	private static Events openEvent(int position) throws Exception {
		// No row view is passed; the position doubles as the id.
		calendarList().performItemClick(null, position, position);
		// The click only records the intent; Host.start is what creates the Events activity from
		// it.
		final Events events = Host.start(Host.nextStartedActivity());
		Host.runUntil(() -> page(events) != null);
		return events;
	}

	/** The view of the event page shown (FragmentPagerAdapter tags its pages so). */
	private static View page(Events events) {
		int item = ((ViewPager) events.findViewById(R.id.pager)).getCurrentItem();
		// For item 1 the tag reads "android:switcher:" + R.id.pager + ":1". Until that fragment
		// and its view exist this yields null, which is why callers poll it with runUntil.
		Fragment f = events.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + item);
		return f == null ? null : f.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsEventsAndRefreshReloads() throws Exception {
		final ListView list = calendarList();
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("New Year's reception", text(row, R.id.calendar_list_item_title));
		assertEquals("Town hall", text(row, R.id.calendar_list_item_subtitle));
		assertEquals("14.12.2026", text(row, R.id.calendar_list_item_date));
		// Constants.TAG_URL holds the URL that AQuery was asked to load; only the suffix is
		// checked because the host and port come from the server.
		assertTrue(row.findViewById(R.id.calendar_list_item_image).getTag(Constants.TAG_URL).toString()
				.endsWith("/images/event11_thumb.png"));
		// The third row's event has no image, so its image view is hidden rather than left empty.
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list)
				.findViewById(R.id.calendar_list_item_image).getVisibility());

		// Refresh puts in a new adapter, so comparing identity with the old one tells a finished
		// reload from the list as it was.
		final Object before = list.getAdapter();
		// Position 1 of the options menu is the refresh item, as the gallery tests note too.
		Host.choose((Activity) list.getContext(), 1);
		Host.runUntil(() -> list.getAdapter() != null && list.getAdapter() != before);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void serverErrorOnRefreshKeepsTheEvents() throws Exception {
		final ListView list = calendarList();
		final Object before = list.getAdapter();
		ProcessEnd.end(); // nothing held in memory: the refresh shows what it stored
		// The flag is cleared in finally because the server is shared by every later test.
		HostRunner.server().setFailing(true);
		try {
			Host.choose((Activity) list.getContext(), 1);
			Host.runUntil(() -> list.getAdapter() != null && list.getAdapter() != before);
		} finally {
			HostRunner.server().setFailing(false);
		}
		// Still three rows with the server failing: the events come from what the earlier load
		// stored.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void overflowCalendarWithEmptyFeedShowsNoItemsAgainOnRefresh() throws Exception {
		Activity home = Host.launch(null);
		// Chosen by title because the module sits in the overflow menu, which starts ListOverflow
		// instead of switching tabs.
		Host.choose(home, "Events");
		Intent intent = Host.nextStartedActivity();
		assertEquals(ListOverflow.class.getName(), intent.getComponent().getClassName());
		ListOverflow overflow = Host.start(intent);
		Host.runUntil(() -> "No events.".equals(ShadowToast.getTextOfLatestToast()));

		// Without the reset, the toast from the first load would satisfy the second wait at once.
		ShadowToast.reset();
		Host.choose(overflow, 1);
		Host.runUntil(() -> "No events.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rowOpensEventPageWithDetailsAndImage() throws Exception {
		Events events = openEvent(1);
		View page = page(events);
		assertEquals("General assembly", text(page, R.id.event_name));
		assertEquals("Saturday, 06.03.2027 14:00 - 17:30", text(page, R.id.event_date));
		assertEquals("Members only", text(page, R.id.event_summary));
		// The description goes into a WebView through loadDataWithBaseURL, whose last call the
		// shadow records.
		assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.event_desc))
				.getLastLoadDataWithBaseURL().data.contains("The yearly general assembly"));
		// logged out: neither add to calendar nor register
		assertFalse(Host.optionsMenu(events).findItem(R.id.menu_event_add_to_calendar).isVisible());
		assertFalse(Host.optionsMenu(events).findItem(R.id.menu_event_register).isVisible());

		// The tap hands over the full-size image URL, not the thumbnail that the list row used.
		page.findViewById(R.id.event_details_image).performClick();
		Intent image = Host.nextStartedActivity();
		assertEquals(OneImageDisplay.class.getName(), image.getComponent().getClassName());
		assertTrue(image.getStringExtra("EXTRA_IMAGE_URL").endsWith("/images/event12.png"));
	}

	@Test
	public void pushGuidOpensThatEvent() throws Exception {
		// The gcm_data extra is a JSON payload whose guid and module tell Home which screen to
		// open.
		Host.launch(new Intent().putExtra("gcm_data", "{\"guid\":\"13\",\"module\":\"calendar\"}"));
		final Events events = Host.start(Host.nextStartedActivity());
		Host.runUntil(() -> page(events) != null);
		assertEquals("Summer party", text(page(events), R.id.event_name));
	}

	@Test
	public void addToCalendarStartsEditIntentUnlessNotPublic() throws Exception {
		// An empty token: the user is logged in but the app must fetch a token at start.
		storeUser("anna", "secret", "");
		final Events events = openEvent(0);
		Host.choose(events, R.id.menu_event_add_to_calendar);
		Intent intent = Host.nextStartedActivity();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		// The MIME type of a single calendar event, which the calendar app's edit screen accepts.
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertEquals(f.parse("2027-01-15 18:00:00").getTime(), intent.getLongExtra("beginTime", 0));
		assertEquals(f.parse("2027-01-15 21:00:00").getTime(), intent.getLongExtra("endTime", 0));
		assertEquals("New Year's reception", intent.getStringExtra("title"));
		assertTrue(intent.getStringExtra("description").contains("drinks"));

		// the next event is not public
		((ViewPager) events.findViewById(R.id.pager)).setCurrentItem(1);
		// Polled because the menu is rebuilt only after the page change settles.
		Host.runUntil(() -> !Host.optionsMenu(events).findItem(R.id.menu_event_add_to_calendar).isVisible());
		// The register item stays visible on a non-public event as long as the user is logged in.
		assertTrue(Host.optionsMenu(events).findItem(R.id.menu_event_register).isVisible());
	}

	@Test
	public void recreatedEventScreenStillAddsToCalendar() throws Exception {
		storeUser("anna", "secret", "");
		calendarList().performItemClick(null, 0, 0);
		// Built with a controller instead of Host.start so the test can recreate the activity;
		// setup() runs it through create, start and resume.
		ActivityController<Events> controller = Robolectric.buildActivity(Events.class, Host.nextStartedActivity()).setup();
		Host.runUntil(() -> page(controller.get()) != null);
		controller.recreate(); // a rotation: the pager's pages come back from the saved state
		// recreate() replaces the activity, so the new instance has to be fetched again.
		Events events = controller.get();
		Host.runUntil(() -> page(events) != null);
		Host.choose(events, R.id.menu_event_add_to_calendar);
		assertEquals(Intent.ACTION_EDIT, Host.nextStartedActivity().getAction());
	}

	@Test
	public void registerTogglesAndServerReportsIt() throws Exception {
		storeUser("ben", "letmein", "");
		final Events events = openEvent(2);
		// Holds the title before the toggle so that both starting states can be handled.
		final String before = Host.optionsMenu(events).findItem(R.id.menu_event_register).getTitle().toString();
		Host.choose(events, R.id.menu_event_register);
		// The title only changes once the server has answered the registration request.
		Host.runUntil(() -> !Host.optionsMenu(events).findItem(R.id.menu_event_register).getTitle().toString().equals(before));

		// The token the app stored during its login at start.
		String token = PreferenceManager.getDefaultSharedPreferences(events).getString("EXTRA_ACCESS_TOKEN", "");
		try (InputStream in = new URL("http://localhost:" + HostRunner.PORT + "/calendar.xml?hast=" + token).openStream()) {
			// The \A delimiter reads the whole stream as one token; stripping whitespace keeps the
			// regex independent of how the feed is laid out.
			String feed = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("\\s", "");
			// If the title was "Register", the feed must now report subscribed as true; from any
			// other title it must report false.
			assertTrue(feed.matches(".*<guid>13</guid>.*<nthrss:eventSubscribed>" + before.equals("Register") + "<.*"));
		}
	}

	@Test
	public void unknownStatusAsksAndFailedRegisterKeepsIt() throws Exception {
		// a stale token and a changed password: the feed carries no status and registering fails
		storeUser("carla", "changed", "stale");
		Events events = openEvent(0);
		Host.choose(events, R.id.menu_event_register);
		// The feed gives no status for this event, so the register item asks which way to go
		// rather than toggling.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Register / unregister", shadowOf(dialog).getTitle().toString());
		assertEquals("Unregister", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the progress dialog closes when the task is done
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
				&& !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The failed request leaves the title as it was.
		assertEquals("Register", Host.optionsMenu(events).findItem(R.id.menu_event_register).getTitle().toString());
		Host.choose(events, R.id.menu_event_register);
		// The status is still unknown, so a second tap asks again.
		assertEquals("Register / unregister", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
