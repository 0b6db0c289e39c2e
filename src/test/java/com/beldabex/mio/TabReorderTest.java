/*
 * Tests TabReorder, the list that edits the stored tab order, by feeding synthetic touch events
 * into its ListView. open goes from Home through Settings to TabReorder via Host and waits for the
 * four rows. touch, rowY and drag build gestures from row positions, while rows and saved read
 * back what the list shows and what SETTINGS_TAB_ORDER_LIST holds. homeShows then waits for Home,
 * kept in a field by open, to rebuild its tabs. A press near the left edge released on another row
 * moves the row there, and one released far right in the same row removes it.
 */
package com.beldabex.mio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.beldabex.aploadsegment.R;
import com.beldabex.mio.activity.Home;
import com.beldabex.mio.activity.Settings;
import com.beldabex.mio.activity.TabReorder;
import com.beldabex.mio.host.Host;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class TabReorderTest {
	/**
	 * Set by open, so every helper below needs open to have run first.
	 */
	private Home home;
	private TabReorder reorder;
	private ListView list;

	@Before
	public void setUp() {
		HostRunner.server();
	}

	/** Launches the app and opens TabReorder from Settings' tab-sequence title or subtitle. */
	private void open(int viewInSettings) throws Exception {
		home = Host.launch(null);
		Host.choose(home, home.getString(R.string.settings));
		Settings settings = Host.start(Host.nextStartedActivity());
		settings.findViewById(viewInSettings).performClick();
		reorder = Host.start(Host.nextStartedActivity());
		list = (ListView) reorder.findViewById(android.R.id.list);
		// Rows are laid out asynchronously, so this waits for all four before any helper reads
		// child views.
		Host.runUntil(() -> list.getChildCount() == 4);
	}

	private void touch(int action, int x, int y) {
		// One timestamp serves as both down time and event time, with meta state 0.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		// Idling the main looper runs anything the event posted before the next event is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int rowY(int row) {
		View v = list.getChildAt(row);
		// The vertical middle of the row in list coordinates: a top of 100 and a height of 60 give
		// 130.
		return v.getTop() + v.getHeight() / 2;
	}

	/** Presses at x on row from, moves to (toX, row to) and lets go. */
	private void drag(int x, int from, int toX, int to) {
		// Only one MOVE is sent, so the list must react to a single jump rather than a series of
		// small moves.
		touch(MotionEvent.ACTION_DOWN, x, rowY(from));
		touch(MotionEvent.ACTION_MOVE, toX, rowY(to));
		touch(MotionEvent.ACTION_UP, toX, rowY(to));
	}

	private static String saved() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("SETTINGS_TAB_ORDER_LIST", "");
	}

	private String rows() {
		String shown = "";
		// Joins the visible labels with spaces so the result matches the space-separated strings
		// in the tests.
		for (int i = 0; i < list.getChildCount(); i++)
			shown += " " + ((TextView) list.getChildAt(i).findViewById(R.id.label)).getText();
		return shown.trim();
	}

	private void homeShows(String titles) throws Exception {
		// Home rebuilds its tabs asynchronously after the order changes, so this polls until the
		// titles match.
		Host.runUntil(() -> {
			String shown = "";
			for (int i = 0; i < home.getSupportActionBar().getTabCount(); i++)
				shown += " " + home.getSupportActionBar().getTabAt(i).getText();
			return shown.trim().equals(titles);
		});
	}

	@Test
	public void dragByGrabberMovesRowSavesAndHomeFollows() throws Exception {
		open(R.id.settings_tab_sequence);
		assertEquals("Blog Calendar Gallery About", rows());
		// x=24 lies on the grabber; moving row 0 to row 2 puts Blog after Gallery, and every saved
		// entry is renumbered from 0.
		drag(24, 0, 24, 2);
		assertEquals("0:calendar:Calendar;1:gallery:Gallery;2:blog:Blog;3:about:About;", saved());
		homeShows("Calendar Gallery Blog About");
	}

	@Test
	public void slidingRowRightRemovesItAndHomeDropsTab() throws Exception {
		open(R.id.settings_tab_sequence_subtitle);
		// Releasing 10 px from the right edge of the same row slides Calendar out, and the
		// remaining entries are renumbered 0 to 2.
		drag(24, 1, list.getWidth() - 10, 1);
		assertEquals("0:blog:Blog;1:gallery:Gallery;2:about:About;", saved());
		homeShows("Blog Gallery About");
	}

	@Test
	public void removingTheTabHomeShowsLastLeavesHomeOnTheRest() throws Exception {
		open(R.id.settings_tab_sequence);
		// Selecting About first checks that removing the selected last tab still leaves Home
		// showing the other three.
		home.getSupportActionBar().setSelectedNavigationItem(3);
		drag(24, 3, list.getWidth() - 10, 3);
		assertEquals("0:blog:Blog;1:calendar:Calendar;2:gallery:Gallery;", saved());
		homeShows("Blog Calendar Gallery");
	}

	@Test
	public void touchesOffGrabberOrShortSlideChangeNothing() throws Exception {
		open(R.id.settings_tab_sequence);
		String before = saved();
		drag(200, 0, 200, 2); // on the label, not the grabber
		drag(24, 1, list.getWidth() / 2, 1); // released short of the right quarter, in place
		// Neither gesture changes the rows or the saved string.
		assertEquals("Blog Calendar Gallery About", rows());
		assertEquals(before, saved());
	}

	@Test
	public void restorePutsOriginalOrderBackAndLaterDragsAreSaved() throws Exception {
		open(R.id.settings_tab_sequence);
		drag(24, 3, 24, 0);
		drag(24, 1, list.getWidth() - 10, 1);
		assertEquals("About Calendar Gallery", rows());
		// The restore menu item puts the config order back and saves it.
		Host.choose(reorder, R.id.menu_settings_tab_reorder_item);
		Host.runUntil(() -> list.getChildCount() == 4);
		assertEquals("Blog Calendar Gallery About", rows());
		assertEquals("0:blog:Blog;1:calendar:Calendar;2:gallery:Gallery;3:about:About;", saved());
		// A drag after restore is saved again, so restoring leaves the list editable.
		drag(24, 0, 24, 1);
		assertEquals("0:calendar:Calendar;1:blog:Blog;2:gallery:Gallery;3:about:About;", saved());
		homeShows("Calendar Blog Gallery About");
	}
}
