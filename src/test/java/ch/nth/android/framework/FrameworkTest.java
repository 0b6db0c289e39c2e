/*
 * Robolectric tests of two framework parts. MergeAdapter and MergeSpinnerAdapter join several
 * adapters and single views into one list. TouchImageView and TouchTapImageView zoom images and
 * report taps and clicks. The helpers at the end build string adapters and a test image view, send
 * synthetic taps, read the image scale and advance the main looper. Advancing the looper is what
 * lets delayed tap handling run.
 */
package ch.nth.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import ch.nth.android.framework.adapters.mergeadapter.MergeAdapter;
import ch.nth.android.framework.adapters.mergeadapter.MergeSpinnerAdapter;
import ch.nth.android.framework.imagegallery.TouchImageView;
import ch.nth.android.framework.imagegallery.TouchTapImageView;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	@Test
	public void spinnerShowsTwoArrayAdaptersAsOneList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
		MergeSpinnerAdapter adapter = new MergeSpinnerAdapter();
		adapter.addAdapter(strings("A1", "A2"));
		adapter.addAdapter(strings("B1", "B2", "B3"));
		spinner.setAdapter(adapter);
		activity.setContentView(spinner);
		// Position 3 is the second row of the second adapter. The first adapter holds rows 0 and
		// 1, so 3 - 2 = 1 selects B2.
		spinner.setSelection(3);
		idle(Duration.ZERO);

		assertEquals(5, spinner.getCount());
		assertEquals("B2", spinner.getSelectedItem());
		assertEquals("B2", ((TextView) spinner.getSelectedView()).getText().toString());
		// In dialog mode a click opens an AlertDialog whose list is built from the spinner
		// adapter, so its rows come from the drop-down layout.
		spinner.performClick();
		idle(Duration.ZERO);
		ListAdapter rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		View row = rows.getView(3, null, spinner);
		assertTrue(row instanceof CheckedTextView); // the drop-down layout, not the item layout
		assertEquals("B2", ((TextView) row).getText().toString());
		assertEquals("A2", ((TextView) rows.getView(1, null, spinner)).getText().toString());
	}

	@Test
	public void mergeSpinnerAdapterRejectsPlainViews() {
		MergeSpinnerAdapter adapter = new MergeSpinnerAdapter();
		View view = new View(RuntimeEnvironment.getApplication());
		// Each of the four view-adding overloads must throw, and the final count shows that no
		// failed call left a piece behind.
		assertThrows(RuntimeException.class, () -> adapter.addView(view));
		assertThrows(RuntimeException.class, () -> adapter.addView(view, true));
		assertThrows(RuntimeException.class, () -> adapter.addViews(Arrays.asList(view)));
		assertThrows(RuntimeException.class, () -> adapter.addViews(Arrays.asList(view), true));
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void viewPiecesKeepTheirEnabledFlagAndViewTypesAreShifted() {
		MergeAdapter adapter = new MergeAdapter();
		View header = new View(RuntimeEnvironment.getApplication());
		View footer = new View(RuntimeEnvironment.getApplication());
		adapter.addAdapter(strings("A1", "A2"));
		adapter.addView(header, true);
		adapter.addViews(Arrays.asList(footer));
		adapter.addAdapter(strings("B1"));

		// Four pieces (adapter, header, footer, adapter) give five rows: two strings, the header,
		// the footer, and one string at position 4.
		assertEquals(4, adapter.getPieces().size());
		assertEquals(5, adapter.getCount());
		assertSame(header, adapter.getItem(2));
		assertSame(header, adapter.getView(2, null, null));
		assertSame(footer, adapter.getView(3, null, null));
		assertEquals("B1", adapter.getItem(4));
		// addView with true keeps the header enabled, while addViews without a flag leaves the
		// footer disabled.
		assertTrue(adapter.isEnabled(2));
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));
		// B1 at type 3 shows that a later piece's view types are offset by the types used before
		// it. The footer reports ITEM_VIEW_TYPE_IGNORE, so AdapterView never recycles it.
		assertEquals(4, adapter.getViewTypeCount());
		assertEquals(0, adapter.getItemViewType(1));
		assertEquals(AdapterView.ITEM_VIEW_TYPE_IGNORE, adapter.getItemViewType(3));
		assertEquals(3, adapter.getItemViewType(4));
	}

	@Test
	public void aChangeInAPieceReachesTheSpinner() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Spinner spinner = new Spinner(activity);
		MergeSpinnerAdapter adapter = new MergeSpinnerAdapter();
		ArrayAdapter<String> first = strings("A1");
		adapter.addAdapter(first);
		adapter.addAdapter(strings("B1"));
		spinner.setAdapter(adapter);
		// Adding to the first ArrayAdapter after it joined the merge must reach the spinner with
		// no call on the merge adapter. B1 moves from position 1 to 2.
		first.add("A2");
		assertEquals(3, spinner.getCount());
		assertEquals("B1", spinner.getItemAtPosition(2));
	}

	@Test
	public void singleTapIsReportedOnceNoDoubleTapCanFollow() {
		List<Boolean> taps = new ArrayList<Boolean>();
		TouchTapImageView view = imageView(taps);
		// Right after one tap nothing is reported, because the view waits out the double-tap
		// timeout to rule out a second tap.
		tap(view);
		assertTrue(taps.isEmpty());
		idle(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		assertEquals(Arrays.asList(true), taps);
	}

	@Test
	public void doubleTapZoomsInThenBackWithoutReportingATap() {
		List<Boolean> taps = new ArrayList<Boolean>();
		TouchTapImageView view = imageView(taps);
		// The 400-pixel width must fit in 200 pixels, so the start scale is 200 / 400 = 0.5. One
		// double tap zooms to 1, and the next returns to 0.5.
		assertEquals(0.5f, scale(view), 0.001f);
		doubleTap(view);
		assertEquals(1f, scale(view), 0.001f);
		doubleTap(view);
		assertEquals(0.5f, scale(view), 0.001f);
		assertTrue(taps.isEmpty());
	}

	@Test
	public void aDragEndingInASmallStepIsNoClickButATapIs() {
		for (ImageView view : new ImageView[] { new TouchImageView(RuntimeEnvironment.getApplication()),
				new TouchTapImageView(RuntimeEnvironment.getApplication()) }) {
			List<View> clicks = new ArrayList<View>();
			view.setOnClickListener(clicks::add);
			view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
			view.layout(0, 0, 200, 200);
			long now = SystemClock.uptimeMillis();
			// The finger drags from x 20 to 150, then 2 more pixels. The bitmap is wider than the
			// view, so it can pan. The gesture is a drag as a whole and must raise no click, even
			// though its last step is tiny.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 152, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 152, 100, 0));
			assertTrue(clicks.isEmpty());
			tap(view);
			assertEquals(1, clicks.size());
		}
	}

	/** A 400x200 image in a 200x200 view: it fits at scale 0.5. */
	private static TouchTapImageView imageView(List<Boolean> taps) {
		TouchTapImageView view = new TouchTapImageView(RuntimeEnvironment.getApplication());
		view.setTapListener(confirmed -> taps.add(confirmed));
		view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 200, 200);
		return view;
	}

	private static void doubleTap(View view) {
		tap(view);
		// The 100 ms gap keeps the second tap inside the double-tap timeout. The final idle past
		// the timeout lets any pending single-tap report fire, so the tests can check that none
		// came.
		idle(Duration.ofMillis(100));
		tap(view);
		idle(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private static float scale(View view) {
		float[] values = new float[9];
		((TouchTapImageView) view).getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static void idle(Duration duration) {
		// Advances the main looper by the given time and runs every task that falls due; ZERO runs
		// only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * The list is copied into an ArrayList because Arrays.asList is fixed-size and
	 * ArrayAdapter.add on it would throw. The drop-down resource makes drop-down rows
	 * CheckedTextViews.
	 */
	private static ArrayAdapter<String> strings(String... items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(items)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
