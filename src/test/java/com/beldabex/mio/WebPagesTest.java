/*
 * Tests web pages shown in WebViews, both the About tab on Home and pages opened from Home's
 * overflow menu in WebviewOverflow. Robolectric's WebView shadow loads nothing, so tests read back
 * the last loaded URL or data. Where a real page would raise events, they call the WebViewClient's
 * callbacks by hand. PostingWebView adds recording of postUrl for the login test, and the pages
 * come from the HostRunner server under BASE.
 */
package com.beldabex.mio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.fragments.WebviewFragment;
import com.beldabex.mio.activity.Home;
import com.beldabex.mio.activity.overflow.WebviewOverflow;
import com.beldabex.mio.host.Host;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class WebPagesTest {
	/**
	 * The root of the test server; page URLs are BASE plus a path.
	 */
	private static final String BASE = "http://localhost:" + HostRunner.PORT + "/";

	/** A WebView that also keeps what was last posted to it, as Robolectric's keeps what it loads. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so a test must reset it to null before relying on it.
		 */
		static String lastPost;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// Records the URL and body joined by one space, with the body decoded in the platform
			// default charset.
			lastPost = url + " " + new String(postData);
		}
	}

	@Before
	public void setUp() {
		HostRunner.server();
	}

	/** The page's WebView once it has loaded a URL or data. */
	private static WebView webview(Activity a) throws Exception {
		// Waits for the view to exist and to have loaded either a URL or inline data, since the
		// offline page arrives through loadDataWithBaseURL.
		Host.runUntil(() -> {
			WebView w = (WebView) a.findViewById(R.id.webview_webview);
			return w != null && (shadowOf(w).getLastLoadedUrl() != null || shadowOf(w).getLastLoadDataWithBaseURL() != null);
		});
		return (WebView) a.findViewById(R.id.webview_webview);
	}

	private static WebView aboutTab() throws Exception {
		Home home = Host.launch(null);
		ActionBar bar = home.getSupportActionBar();
		// Selects the tab titled About wherever the tab order puts it.
		for (int i = 0; i < bar.getTabCount(); i++)
			if ("About".equals(bar.getTabAt(i).getText().toString()))
				bar.setSelectedNavigationItem(i);
		return webview(home);
	}

	/** Chooses the page in Home's overflow menu and starts the screen Home asks for. */
	private static Activity overflowPage(Home home, String title) throws Exception {
		Host.choose(home, title);
		Intent intent = Host.nextStartedActivity();
		// Every overflow page used here must open in WebviewOverflow.
		assertEquals(WebviewOverflow.class.getName(), intent.getComponent().getClassName());
		return Host.start(intent);
	}

	@Test
	public void staticTabLoadsItsPageAndRefreshLoadsItAgain() throws Exception {
		WebView w = aboutTab();
		assertEquals(BASE + "pages/about.html", shadowOf(w).getLastLoadedUrl());
		// After the WebView has moved to another page, Refresh must go back to the tab's own page
		// rather than reload the current one.
		w.loadUrl(BASE + "pages/imprint.html"); // a link followed in the page
		Host.choose((Activity) w.getContext(), "Refresh");
		assertEquals(BASE + "pages/about.html", shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void overflowPageLoadsAndRefreshLoadsItAgain() throws Exception {
		Activity overflow = overflowPage(Host.launch(null), "Imprint");
		WebView w = webview(overflow);
		assertEquals(BASE + "pages/imprint.html", shadowOf(w).getLastLoadedUrl());
		Host.choose(overflow, "Refresh");
		// Refresh on the overflow page replaces the WebView, so the test waits for a different
		// instance before reading its URL.
		Host.runUntil(() -> overflow.findViewById(R.id.webview_webview) != w);
		assertEquals(BASE + "pages/imprint.html", shadowOf(webview(overflow)).getLastLoadedUrl());
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void loginRequiredPageFirstPostsTheLogin() throws Exception {
		// Stored logged-in credentials make the Members page post a login before it loads.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SETTINGS_USERNAME", "anna").putString("SETTINGS_PASSWORD", "secret")
				.putBoolean("SETTINGS_IS_LOGGED_IN", true).commit();
		PostingWebView.lastPost = null;
		Activity overflow = overflowPage(Host.launch(null), "Members");
		Host.runUntil(() -> PostingWebView.lastPost != null);
		WebView w = (WebView) overflow.findViewById(R.id.webview_webview);
		String login = BASE + "login";
		// The login is posted as a form body with user and pass, and no URL has been loaded yet.
		assertEquals(login + " user=anna&pass=secret", PostingWebView.lastPost);
		assertNull(shadowOf(w).getLastLoadedUrl());
		// Finishing the login page makes the client load the members page, with the stored access
		// token in the hast query parameter.
		shadowOf(w).getWebViewClient().onPageFinished(w, login);
		String token = PreferenceManager.getDefaultSharedPreferences(w.getContext()).getString("EXTRA_ACCESS_TOKEN", "");
		String page = BASE + "pages/members.html?hast=" + token;
		assertEquals(page, shadowOf(w).getLastLoadedUrl());
		w.loadUrl(BASE + "pages/imprint.html");
		shadowOf(w).getWebViewClient().onPageFinished(w, page); // the page's own finish loads nothing more
		assertEquals(BASE + "pages/imprint.html", shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void withoutNetworkTheBundledPageShows() throws Exception {
		Home home = Host.launch(null);
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network info that exists but is DISCONNECTED counts as offline, unlike the null
		// network used in the other test classes.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		WebView w = webview(overflowPage(home, "Imprint"));
		assertNull(shadowOf(w).getLastLoadedUrl());
		// Offline, the bundled HTML is loaded as data, and it must hold the message with no
		// #CONTENT# marker left in it.
		String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("This page needs an internet connection.") && !html.contains("#CONTENT#"));
	}

	@Test
	public void externalLinksLeaveThePageOthersStay() throws Exception {
		WebView w = aboutTab();
		WebViewClient client = shadowOf(w).getWebViewClient();
		Activity home = (Activity) w.getContext();
		// Mail, phone, PDF, external video and audio links must each be reported as handled and
		// passed on as an ACTION_VIEW intent with the same data.
		for (String link : new String[] { "mailto:office@example.com", "tel:+41441234567", BASE + "docs/programme.pdf",
				"https://www.youtube.com/watch?v=mio-club-video", BASE + "audio/welcome.mp3" }) {
			assertTrue(link, client.shouldOverrideUrlLoading(w, link));
			Intent view = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}
		// A server HTML page returns false, so the WebView loads it itself and no activity is
		// started.
		assertFalse(client.shouldOverrideUrlLoading(w, BASE + "pages/imprint.html"));
		assertNull(shadowOf(home).getNextStartedActivity());

		// on a device with no app for the link, the page stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checks on, no activity resolves for the link, yet the client still returns
		// true and the screen stays open.
		assertTrue(client.shouldOverrideUrlLoading(w, "mailto:office@example.com"));
		assertFalse(home.isFinishing());
	}

	@Test
	public void followedLinksStayInTheHistoryForBackAndHome() throws Exception {
		SherlockFragmentActivity overflow = (SherlockFragmentActivity) overflowPage(Host.launch(null), "Imprint");
		WebView w = webview(overflow);
		// Finds the page fragment by the tag the overflow screen gives it.
		WebviewFragment page = (WebviewFragment) overflow.getSupportFragmentManager().findFragmentByTag("FRAGMENT_WEBVIEW_OVERFLOW");
		String start = BASE + "pages/imprint.html", link = BASE + "pages/about.html";
		// Seeds the history with the start page so that there is something to go back to.
		shadowOf(w).pushEntryToHistory(start);
		// the user follows a link; the WebView records the page between its start and finish
		shadowOf(w).getWebViewClient().onPageStarted(w, link, null);
		shadowOf(w).pushEntryToHistory(link);
		shadowOf(w).getWebViewClient().onPageFinished(w, link);
		// homePressed reports true and loads the start page again.
		assertTrue(page.homePressed());
		assertEquals(start, shadowOf(w).getLastLoadedUrl());
		// The first back is handled by the page, while the second finds nothing left and returns
		// false.
		assertTrue(page.backPressed());
		assertFalse(page.backPressed());
	}
}
