/*
 * Tests the start of the app from Splash to Home, and Home's tabs and overflow menu, against the
 * content server from HostRunner. Most tests launch through Host and compare the tab titles read
 * by tabTitles. Others build Home directly with a hand-made Config and a stored
 * SETTINGS_TAB_ORDER_LIST, whose entries take the form index:moduleId:title; as in the test
 * values. The overflow checks choose a menu title, then read the intent Home starts, matching its
 * screen class and the ConfigItem it carries.
 */
package com.beldabex.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ListView;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.ActionBar;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.mio.activity.Home;
import com.beldabex.mio.activity.Splash;
import com.beldabex.mio.activity.TabReorder;
import com.beldabex.mio.activity.overflow.FragmentOverflow;
import com.beldabex.mio.activity.overflow.ListOverflow;
import com.beldabex.mio.activity.overflow.WebviewOverflow;
import com.beldabex.mio.host.Host;
import com.beldabex.mio.host.ProcessEnd;

import contentserver.HostRunner;

/**
 * The start (Splash to Home) and Home's tabs and overflow menu.
 */
@RunWith(HostRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// The returned server is discarded, so the call is made only for its side effect.
		HostRunner.server();
	}

	@After
	public void tearDown() {
		// Repeats the setUp call after each test, again only for its side effect.
		HostRunner.server();
	}

	@Test
	public void splashLoadsConfigAndArchiveThenOpensHome() throws Exception {
		Home home = Host.launch(null);
		// A first online start leaves an offline copy of the config and the unzipped archive in
		// the app's files directory.
		assertTrue(new File(home.getFilesDir(), "offline_config.xml").exists());
		assertTrue(new File(home.getFilesDir(), "unzipped/header2.png").exists());
		assertEquals(List.of("Blog", "Calendar", "Gallery", "About"), tabTitles(home));

		// Offline, the next start of the app's process reads the offline copy.
		ProcessEnd.end();
		// With config.xml deleted and the network gone, offline_config.xml is the only source
		// left, so seeing the same tabs proves it is read.
		new File(home.getFilesDir(), "config.xml").delete();
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		home = Host.launch(null);
		assertEquals(List.of("Blog", "Calendar", "Gallery", "About"), tabTitles(home));
	}

	@Test
	public void withoutServerAndCacheTheSplashOpensNothingAndHomeWithoutConfigCloses() throws Exception {
		// With no server and, in a fresh test, no cached files, Splash has nothing to load.
		HostRunner.stopServer();
		Robolectric.buildActivity(Splash.class).setup();
		// Splash works in the background, so the main looper is idled for 1.5 s of wall time in 20
		// ms steps, giving any start request time to appear before asserting that none did.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Home started directly, with no config extra, shows the connection error and finishes.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(home.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
	}

	@Test
	public void launchWithOtherExtrasThanAPushOpensHome() throws Exception {
		// Extras that are not push data must leave routing unchanged, so Home opens with the usual
		// tabs.
		Home home = Host.launch(new Intent().putExtra("profile", 1));
		assertEquals(List.of("Blog", "Calendar", "Gallery", "About"), tabTitles(home));
	}

	/** Home as Splash starts it, with this config and no stored tab order unless one is set. */
	private static Home home(Config config) {
		return Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)
				.putExtra("extra_tabs", config)).setup().get();
	}

	@Test
	public void withoutAStoredTabOrderHomeAndTabReorderShowNoTabs() throws Exception {
		// An empty Config with no stored order gives zero tabs, yet Home stays open, unlike when
		// the config is missing altogether.
		Home home = home(new Config());
		assertEquals(0, home.getSupportActionBar().getTabCount());
		assertFalse(home.isFinishing());
		TabReorder reorder = Robolectric.buildActivity(TabReorder.class).setup().get();
		// TabReorder lists what the stored order holds, so it is empty as well.
		assertEquals(0, ((ListView) reorder.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void aLoginModuleShownAsTabShowsItsPage() throws Exception {
		ConfigItem signIn = new ConfigItem();
		signIn.id = "signin";
		signIn.type = "login";
		signIn.title = "Sign in";
		signIn.feed = "login";
		signIn.tab = "True";
		signIn.loginrequired = "False";
		Config config = new Config();
		// The domain points at the test server, and the page loaded is the domain plus "/" plus
		// the feed.
		config.setDomain("http://localhost:" + HostRunner.PORT);
		config.getModules().add(signIn);
		// The stored order names the module by index, id and title; without it Home shows no tabs,
		// as the previous test shows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SETTINGS_TAB_ORDER_LIST", "0:signin:Sign in;").commit();
		Home home = home(config);
		assertEquals(List.of("Sign in"), tabTitles(home));
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		WebView page = (WebView) pager.findViewById(R.id.webview_webview);
		assertEquals(config.getDomain() + "/login", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void homeFollowsTheStoredTabOrderWithLoginTabsForATokenHolder() throws Exception {
		// The stored access token makes Home treat the user as logged in, so the login-only
		// contact module may appear; the stored order, not the config order, sets the sequence.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SETTINGS_TAB_ORDER_LIST", "0:about:About;1:contact:Contacts;2:blog:Blog;")
				.putString("EXTRA_ACCESS_TOKEN", "token").commit();
		Home home = Host.launch(null);
		assertEquals(List.of("About", "Contacts", "Blog"), tabTitles(home));
	}

	@Test
	public void overflowMenuOpensEachModuleInItsScreen() throws Exception {
		Home home = Host.launch(null);
		Menu menu = Host.optionsMenu(home);
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		// A set comparison ignores the order of menu items.
		assertEquals(Set.of("Refresh", "News", "Events", "Photos", "Imprint", "Settings"), titles);

		assertOpens(home, "News", FragmentOverflow.class, "news");
		assertOpens(home, "Events", ListOverflow.class, "events");
		assertOpens(home, "Photos", FragmentOverflow.class, "photos");
		assertOpens(home, "Imprint", WebviewOverflow.class, "imprint");
	}

	/**
	 * Reads the intent straight from Home's shadow and checks both the target class and the id of
	 * the ConfigItem passed as extra_config_item.
	 */
	private static void assertOpens(Home home, String title, Class<?> screen, String moduleId) {
		Host.choose(home, title);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(moduleId, ((ConfigItem) next.getSerializableExtra("extra_config_item")).getId());
	}

	/**
	 * Titles are returned in tab order, so list equality checks the order as well as the names.
	 */
	private static List<String> tabTitles(Home home) {
		ActionBar actionBar = home.getSupportActionBar();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < actionBar.getTabCount(); i++)
			titles.add(actionBar.getTabAt(i).getText().toString());
		return titles;
	}
}
