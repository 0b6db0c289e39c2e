/*
 * Stand-in for the Android device's part in running the app under Robolectric: it starts the
 * activities that the app asks for, the way Android would, and lets the main looper and the
 * app's background tasks run until something shows.
 */
package com.beldabex.mio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public final class Host {
	private static final long TIMEOUT_MILLIS = 20000;

	private Host() {
	}

	/**
	 * Runs the main looper, with short sleeps for the background threads, until the condition
	 * holds; throws when it does not within the timeout.
	 */
	public static void runUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("timed out waiting for the app");
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the app starts an activity and returns that intent.
	 */
	public static Intent nextStartedActivity() throws Exception {
		final Intent[] next = new Intent[1];
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Creates, starts and resumes the activity that the intent names.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The activity's options menu, built as the window builds it when the menu is opened.
	 */
	public static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/**
	 * Opens the options menu and chooses the item with this id, as a tap on it would.
	 */
	public static boolean choose(Activity activity, int id) {
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(id));
	}

	/**
	 * Opens the options menu and chooses the item with this title; false when there is none.
	 */
	public static boolean choose(Activity activity, String title) {
		Menu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
		return false;
	}

	/**
	 * Launches the app from its launcher activity, with the extras a notification may add, and
	 * returns the activity that the splash screen hands on to.
	 */
	public static <T extends Activity> T launch(Intent extras) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		start(intent);
		// Unlike Android, nothing here pauses or stops the splash activity when the next one
		// starts.
		return start(nextStartedActivity());
	}
}
