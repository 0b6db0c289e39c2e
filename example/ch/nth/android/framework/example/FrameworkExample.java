/*
 * Example of the ch.nth framework controls, run under Robolectric as the Android host.
 * It puts on one screen a Spinner whose adapter is a MergeSpinnerAdapter of two ArrayAdapters
 * (fruit, then vegetables) and a TouchTapImageView with a tap listener, then prints what the
 * spinner shows (its items, the selected row, the rows of its drop-down) and what the listener
 * reports after a simulated single tap and a double tap (with the image scale before and after).
 *
 * Run (from the project root; not part of the normal test run, its name does not end in Test):
 *   flock /tmp/mvn.lock mvn -B -q test -Dtest=FrameworkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package ch.nth.android.framework.example;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import ch.nth.android.framework.adapters.mergeadapter.MergeSpinnerAdapter;
import ch.nth.android.framework.imagegallery.TouchTapImageView;

@RunWith(RobolectricTestRunner.class)
public class FrameworkExample {

	@Test
	public void showSpinnerAndImage() {
		// Builds and starts a plain activity under Robolectric, so views have a context and can be
		// attached to a window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);

		// Pieces are shown in the order added: the two fruit first, then the three vegetables,
		// five items in all.
		MergeSpinnerAdapter adapter = new MergeSpinnerAdapter();
		adapter.addAdapter(strings(activity, "Apple", "Pear"));
		adapter.addAdapter(strings(activity, "Carrot", "Leek", "Onion"));
		// Dialog mode makes performClick open an AlertDialog, which ShadowDialog can fetch later.
		Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
		spinner.setAdapter(adapter);
		screen.addView(spinner);

		TouchTapImageView image = new TouchTapImageView(activity);
		image.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		// A one-element array, because the lambda may only capture effectively final locals but
		// still has to count reports.
		int[] reports = new int[1];
		image.setTapListener(confirmed -> {
			reports[0]++;
			System.out.println("  listener: onTouchImageViewTap(" + confirmed + ")");
		});
		// The view is fixed at 200 by 200 pixels while the bitmap is 400 by 200, so the image has
		// to be scaled to fit.
		screen.addView(image, new LinearLayout.LayoutParams(200, 200));
		activity.setContentView(screen);
		// Index 3 counts across both pieces: past Apple and Pear (2 items) it is index 1 of the
		// vegetables, Leek.
		spinner.setSelection(3);
		// Runs the work already due on the main looper, such as layout, without moving the clock,
		// before anything is read.
		idle(0);

		System.out.println("Spinner (MergeSpinnerAdapter of 2 ArrayAdapters, " + adapter.getPieces().size()
				+ " pieces, " + spinner.getCount() + " items):");
		for (int i = 0; i < spinner.getCount(); i++) {
			System.out.println("  item " + i + ": " + spinner.getItemAtPosition(i));
		}
		System.out.println("  shows selected: " + ((TextView) spinner.getSelectedView()).getText());
		// Opening the drop-down posts work to the looper, so the looper is idled again before the
		// dialog is looked up.
		spinner.performClick();
		idle(0);
		// The rows come from the dialog's own list adapter, since the spinner hands its items to
		// the dialog.
		ListAdapter rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// No convertView is passed, so every row is built afresh; its class is printed to show
			// which view the drop-down makes.
			View row = rows.getView(i, null, spinner);
			System.out.println("  drop-down row " + i + ": " + ((TextView) row).getText() + " ("
					+ row.getClass().getSimpleName() + ")");
		}
		// Closed so the dialog does not stay open while the image is tested.
		ShadowDialog.getLatestDialog().dismiss();

		System.out.println("TouchTapImageView (400x200 image in " + image.getWidth() + "x" + image.getHeight()
				+ "), scale " + scale(image));
		System.out.println("single tap:");
		// The report count is printed straight after the tap and again after the double-tap
		// timeout, so an immediate report can be told apart from a delayed one.
		tap(image);
		System.out.println("  right after the tap: " + reports[0] + " report(s); waiting the double-tap timeout");
		idle(ViewConfiguration.getDoubleTapTimeout());
		System.out.println("  reports " + reports[0] + ", scale " + scale(image));
		System.out.println("double tap:");
		// The second tap comes 100 ms after the first, inside the double-tap timeout, so the two
		// form a double tap.
		tap(image);
		idle(100);
		tap(image);
		// Waiting past the timeout gives any delayed report time to arrive before the count and
		// scale are printed.
		idle(ViewConfiguration.getDoubleTapTimeout() + 100);
		System.out.println("  reports still " + reports[0] + ", scale " + scale(image));
	}

	/**
	 * Down and up share one timestamp and the point (100, 100) in the view's own coordinates, and
	 * they go straight to the view rather than through the window.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/**
	 * MSCALE_X of the image matrix is the horizontal scale the image is drawn at; for example, 0.5
	 * means the 400-pixel-wide bitmap is drawn 200 pixels wide.
	 */
	private static float scale(TouchTapImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Advances the Robolectric main looper clock by the given time and runs every task that falls
	 * due, so delayed posts fire.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The closed spinner uses simple_spinner_item and the drop-down uses
	 * simple_spinner_dropdown_item; both are platform layouts whose root is a TextView, which the
	 * casts to TextView rely on.
	 */
	private static ArrayAdapter<String> strings(Activity activity, String... items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, Arrays.asList(items));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
