/*
 * Drives the Settings screen and push handling end to end against the content server that
 * HostRunner provides. Tests launch Home through Host and often run the push registration service
 * by hand through registerDevice. They then act on Settings views and check the effects in three
 * places: default SharedPreferences, Home's action bar tabs, and the server's stored registration
 * for the device token. Settings does its work in the background, so later effects are awaited
 * with Host.runUntil rather than asserted at once. openPush covers the other direction: a
 * simulated incoming push becomes a notification whose intent passes through Splash to the target
 * screen.
 */
package com.beldabex.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import com.beldabex.aploadsegment.R;
import com.beldabex.mio.activity.BlogDetails;
import com.beldabex.mio.activity.Events;
import com.beldabex.mio.activity.GalleryGrid;
import com.beldabex.mio.activity.Home;
import com.beldabex.mio.activity.Settings;
import com.beldabex.mio.activity.Splash;
import com.beldabex.mio.host.Host;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// The returned server is discarded, so the call is made before each test only for its side
		// effect.
		HostRunner.server();
	}

	/**
	 * Every assertion reads the app's default preferences, the same store that Settings and Splash
	 * write, so the keys used here must match the app's keys exactly.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Chooses Settings in Home's overflow menu and starts the activity Home asks for. */
	private static Settings openSettings(Home home) throws Exception {
		Host.choose(home, text(R.string.settings));
		return Host.start(Host.nextStartedActivity());
	}

	/** Runs the GCMIntentService that GCMRegistrar started, as the host would; returns the token. */
	private static String registerDevice() throws Exception {
		// A single-element array lets the lambda below store the started service intent, since a
		// lambda may only capture effectively final locals.
		final Intent[] service = new Intent[1];
		// Robolectric records started services but does not run them, so this polls until the app
		// has asked for one and the test then runs it itself.
		Host.runUntil(() -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		// startCommand with flags 0 and start id 1 makes the service handle the captured intent as
		// the platform would.
		Robolectric.buildService(GCMIntentService.class, service[0]).create().startCommand(0, 1);
		// The token is read from the same intent the service was started with, so that intent must
		// carry a registration_id extra.
		String token = service[0].getStringExtra("registration_id");
		// Registration reaches the server asynchronously, and waiting here lets callers look the
		// token up straight away.
		Host.runUntil(() -> HostRunner.server().getRegistration(token) != null);
		return token;
	}

	/**
	 * Only fills in the fields and clicks, without waiting, so each caller decides whether to
	 * expect an immediate toast or a later finish.
	 */
	private static void login(Settings settings, String user, String pass) throws Exception {
		((EditText) settings.findViewById(R.id.settings_username_text)).setText(user);
		((EditText) settings.findViewById(R.id.settings_password_text)).setText(pass);
		settings.findViewById(R.id.settings_register).performClick();
	}

	@Test
	public void loginStoresTokenAndHomeAddsLoginTabs() throws Exception {
		Home home = Host.launch(null);
		String token = registerDevice();
		// Before login Home has four tabs; a successful login adds a fifth, with Contacts at index
		// 3.
		assertEquals(4, home.getSupportActionBar().getTabCount());
		Settings settings = openSettings(home);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_login_form).getVisibility());
		login(settings, "anna", "secret");
		// Settings finishes itself once the login round trip succeeds, so the preferences checked
		// next must already be written.
		Host.runUntil(() -> settings.isFinishing());
		assertFalse(prefs().getString("EXTRA_ACCESS_TOKEN", "").isEmpty());
		assertEquals("Anna Muster", prefs().getString("SETTINGS_FULL_NAME", ""));
		assertTrue(prefs().getBoolean("SETTINGS_IS_LOGGED_IN", false));
		Host.runUntil(() -> home.getSupportActionBar().getTabCount() == 5);
		assertEquals("Contacts", home.getSupportActionBar().getTabAt(3).getText().toString());
		// Login also registers the device again under the user name, which the server keeps in the
		// registration's user field.
		Host.runUntil(() -> "anna".equals(HostRunner.server().getRegistration(token).get("user")));
	}

	@Test
	public void missingOrWrongCredentialsShowWrongData() throws Exception {
		Settings settings = openSettings(Host.launch(null));
		View submit = settings.findViewById(R.id.settings_register);
		// An empty password is rejected locally: the toast appears at once and the button stays
		// enabled.
		login(settings, "anna", "");
		assertEquals(text(R.string.login_wrong_data), ShadowToast.getTextOfLatestToast());
		assertTrue(submit.isEnabled());
		login(settings, "anna", "wrong");
		// A non-empty wrong password goes to the server, so the button is disabled while the
		// request runs and enabled again after it fails.
		assertFalse(submit.isEnabled());
		Host.runUntil(() -> submit.isEnabled());
		assertEquals(text(R.string.login_wrong_data), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("SETTINGS_IS_LOGGED_IN", false));
	}

	@Test
	public void splashLogsStoredUserInThenLogoutClearsTokenAndHomeDropsLoginTabs() throws Exception {
		// Stored credentials together with a stale token stand for an earlier session, and
		// launching must log in again and replace the token.
		prefs().edit().putString("SETTINGS_USERNAME", "anna").putString("SETTINGS_PASSWORD", "secret")
				.putBoolean("SETTINGS_IS_LOGGED_IN", true).putString("EXTRA_ACCESS_TOKEN", "stale").commit();
		Home home = Host.launch(null);
		// Using "stale" as the default means the check fails both when the key is missing and when
		// it was left unchanged, so a fresh token must have been written.
		assertNotEquals("stale", prefs().getString("EXTRA_ACCESS_TOKEN", "stale"));
		assertEquals(5, home.getSupportActionBar().getTabCount());
		String token = registerDevice();
		assertEquals("anna", HostRunner.server().getRegistration(token).get("user"));
		Settings settings = openSettings(home);
		Button submit = (Button) settings.findViewById(R.id.settings_register);
		// When logged in, the same button acts as log-off and carries the log-off title.
		assertEquals(text(R.string.logoff_title), submit.getText().toString());
		submit.performClick();
		// Log-off asks for confirmation, and the positive button of the latest dialog confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runUntil(() -> settings.isFinishing());
		// Each default is the opposite of the expected value ("x", true, false), so every check
		// proves the key was actually written and not merely absent.
		assertEquals("", prefs().getString("EXTRA_ACCESS_TOKEN", "x"));
		assertFalse(prefs().getBoolean("SETTINGS_IS_LOGGED_IN", true));
		assertFalse(prefs().contains("SETTINGS_PASSWORD"));
		assertTrue(prefs().getBoolean("SETTINGS_FORCE_CONTACT_DATA_REFRESH", false));
		Host.runUntil(() -> home.getSupportActionBar().getTabCount() == 4);
		// After log-off the device is registered again under the server's default user marker.
		Host.runUntil(() -> "$default".equals(HostRunner.server().getRegistration(token).get("user")));
	}

	@Test
	public void notificationSwitchFlipsAndRegistersAgain() throws Exception {
		Home home = Host.launch(null);
		String token = registerDevice();
		Settings settings = openSettings(home);
		LinearLayout rows = (LinearLayout) settings.findViewById(R.id.settings_push_checkboxes_layout);
		assertEquals(6, rows.getChildCount()); // blog, calendar, gallery, news, events, photos
		// Index 3 is News in the order listed on the line above.
		CheckedTextView news = (CheckedTextView) rows.getChildAt(3);
		assertEquals("News", news.getText().toString());
		assertTrue(news.isChecked());
		news.performClick();
		assertFalse(news.isChecked());
		// A default of true makes this prove the switch wrote false, rather than that the key is
		// missing.
		assertFalse(prefs().getBoolean("SETTINGS_NOTIFICATIONS_news", true));
		// The server keeps each switch as the string "1" or "0".
		Host.runUntil(() -> "0".equals(HostRunner.server().getRegistration(token).get("notification_news")));
	}

	@Test
	public void notificationSwitchWithoutNetworkShowsErrorAndCloses() throws Exception {
		Settings settings = openSettings(Host.launch(null));
		// A null active network makes the app see no connection at all.
		shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CheckedTextView blog = (CheckedTextView) ((LinearLayout) settings
				.findViewById(R.id.settings_push_checkboxes_layout)).getChildAt(0);
		blog.performClick();
		assertEquals(text(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
		// The screen closes on the network error, and the blog switch is not flipped: read with
		// default false, it still reads true.
		assertTrue(settings.isFinishing());
		assertTrue(prefs().getBoolean("SETTINGS_NOTIFICATIONS_blog", false));
	}

	@Test
	public void startRegistersDeviceWithDefaultUserAndSwitches() throws Exception {
		Host.launch(null);
		Map<String, String> reg = HostRunner.server().getRegistration(registerDevice());
		assertEquals("$default", reg.get("user"));
		// The language sent is the app's chosen_language string resource.
		assertEquals(text(R.string.chosen_language), reg.get("language"));
		// Every switch starts on and is sent as "1"; the module id is the assertion message, so a
		// failure names the module.
		for (String id : new String[] { "blog", "calendar", "gallery", "news", "events", "photos" })
			assertEquals(id, "1", reg.get("notification_" + id));
	}

	/** Delivers a push message as the push service would, opens its notification, returns what Home starts. */
	private static Intent openPush(String module, String guid, Class<?> opens) throws Exception {
		// The message extra becomes the notification text, and gcm_data carries guid and module as
		// JSON built by concatenation, so neither value may contain a quote.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("message", "New in " + module);
		message.putExtra("gcm_data", "{\"guid\":\"" + guid + "\",\"module\":\"" + module + "\"}");
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
		ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// An array holder lets the polling lambda hand out the notification it matched.
		Notification[] n = new Notification[1];
		// All three calls in one test expect exactly one notification, so each new push must
		// replace the earlier one, and matching the text tells the new one from the old.
		Host.runUntil(() -> nm.size() == 1 && ("New in " + module).equals(
				shadowOf(n[0] = nm.getAllNotifications().get(0)).getContentText().toString()));
		Intent splash = shadowOf(n[0].contentIntent).getSavedIntent();
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		Host.launch(splash);
		// Splash, launched with the push intent, starts the module's target screen instead of
		// Home.
		Intent next = Host.nextStartedActivity();
		assertEquals(opens.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void pushMessageNotificationOpensItsItemAfterStart() throws Exception {
		// Blog and gallery pass the guid on as a string extra, while calendar passes it as an int
		// under EXTRA_GUID, so "12" arrives as 12.
		assertEquals("1", openPush("blog", "1", BlogDetails.class).getStringExtra("EXTRA_CONTAINS_GCM_GUID"));
		assertEquals("21", openPush("gallery", "21", GalleryGrid.class).getStringExtra("EXTRA_CONTAINS_GCM_GUID"));
		assertEquals(12, openPush("calendar", "12", Events.class).getIntExtra("EXTRA_GUID", 0));
	}
}
