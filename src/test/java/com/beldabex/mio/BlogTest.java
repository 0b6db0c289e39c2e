/*
 * End-to-end tests of the blog module, run with HostRunner against a test content server. Each
 * test starts the app through Host and waits with Host.runUntil for asynchronous loads. The tests
 * check list rows, the details pager, comment posting, refresh failures, offline use and screens
 * opened by push data. The private helpers chain the usual path from launch to list, row tap,
 * details page and comment screen. setUp calls HostRunner.server() before each test, since some
 * tests stop the server or set it failing.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.androidquery.util.Constants;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.blog.ChannelItem;
import com.beldabex.aploadsegment.model.blog.ChannelItemComment;
import com.beldabex.mio.activity.*;
import com.beldabex.mio.host.Host;
import com.beldabex.mio.host.ProcessEnd;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class BlogTest {
	private static final String FILL = "Please fill in all mandatory fields.";

	@Before
	public void setUp() {
		HostRunner.server();
	}

	private static ListView list(Activity a) throws Exception {
		// The list is filled asynchronously, so this waits until the view exists and has an
		// adapter before returning it.
		Host.runUntil(() -> {
			ListView lv = (ListView) a.findViewById(R.id.blog_list_listview);
			return lv != null && lv.getAdapter() != null;
		});
		return (ListView) a.findViewById(R.id.blog_list_listview);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String imageUrl(View v, int id) {
		// AQuery records the requested URL as a view tag under Constants.TAG_URL, so tests can
		// check which image was asked for without loading it.
		return String.valueOf(v.findViewById(id).getTag(Constants.TAG_URL));
	}

	/** Taps a row of the list and starts the details screen the app asks for. */
	private static Blog openRow(ListView lv, int position) throws Exception {
		// A row view is built so the click carries a real view. The app answers by requesting an
		// activity, which Host.start then launches.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		return Host.start(Host.nextStartedActivity());
	}

	private static View page(Blog blog) throws Exception {
		ViewPager pager = (ViewPager) blog.findViewById(R.id.pager);
		// The pager is filled only after the details load. instantiateItem yields the fragment for
		// the current page, whose view holds the details.
		Host.runUntil(() -> pager.getAdapter().getCount() > 0);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static Intent newCommentRequest(View page) throws Exception {
		page.findViewById(R.id.blog_details_btn_new_comment).performClick();
		return Host.nextStartedActivity();
	}

	private static void submit(NewComment nc, String name, String message) {
		((EditText) nc.findViewById(R.id.new_comment_name)).setText(name);
		((EditText) nc.findViewById(R.id.new_comment_content)).setText(message);
		nc.findViewById(R.id.new_comment_submit).performClick();
	}

	private static BlogDetails push(String guid) throws Exception {
		// The gcm_data extra carries push data naming a guid and the blog module, and the app
		// answers by starting the details screen.
		Host.launch(new Intent().putExtra("gcm_data", "{\"guid\":\"" + guid + "\",\"module\":\"blog\"}"));
		return Host.start(Host.nextStartedActivity());
	}

	@Test
	public void homeTabListsTheFeed() throws Exception {
		ListView lv = list(Host.launch(null));
		// The test feed has three items. Row 0 is checked field by field, with its date formatted
		// as day.month.year.
		assertEquals(3, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Welcome to Mio", text(row, R.id.blog_list_item_title));
		assertEquals("Our new app is here", text(row, R.id.blog_list_item_subtitle));
		assertEquals("07.12.2026", text(row, R.id.blog_list_item_date));
		assertTrue(imageUrl(row, R.id.blog_list_item_image).endsWith("/images/blog1_thumb.png"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.blog_list_item_comments_img).getVisibility());
		// The check is at least two, not exactly two, because another test posts comments on this
		// item to the same server.
		assertTrue(Integer.parseInt(text(row, R.id.blog_list_item_comments_count)) >= 2);
		View closed = lv.getAdapter().getView(2, null, lv); // upload False
		assertEquals(View.GONE, closed.findViewById(R.id.blog_list_item_comments_img).getVisibility());
		assertEquals(View.GONE, closed.findViewById(R.id.blog_list_item_comments_count).getVisibility());
		// the first row scrolled away and reused for the item without an image shows none
		View reused = lv.getAdapter().getView(2, row, lv);
		assertEquals(View.GONE, reused.findViewById(R.id.blog_list_item_image).getVisibility());
	}

	@Test
	public void serverErrorOnRefreshKeepsTheFeed() throws Exception {
		Home home = Host.launch(null);
		ListView lv = list(home);
		Object before = lv.getAdapter();
		// With the server failing, refresh still replaces the adapter. The new adapter must keep
		// all three items, so a failed load must not empty the list.
		HostRunner.server().setFailing(true);
		try {
			Host.choose(home, "Refresh");
			Host.runUntil(() -> lv.getAdapter() != null && lv.getAdapter() != before);
		} finally {
			HostRunner.server().setFailing(false);
		}
		assertEquals(3, lv.getAdapter().getCount());
	}

	@Test
	public void overflowBlogListsItsFeedAndRefreshReloads() throws Exception {
		Home home = Host.launch(null);
		// The News menu entry opens an overflow blog screen with its own two-item feed. Refresh
		// must work there and reload the same two items into a new adapter.
		Host.choose(home, "News");
		Activity overflow = Host.start(Host.nextStartedActivity());
		Object before = list(overflow).getAdapter();
		assertEquals(2, ((ListAdapter) before).getCount());
		assertTrue(Host.choose(overflow, "Refresh"));
		Host.runUntil(() -> list(overflow).getAdapter() != before);
		assertEquals(2, list(overflow).getAdapter().getCount());
	}

	@Test
	public void withoutNetworkTheListShowsTheOfflineCopy() throws Exception {
		Home home = Host.launch(null);
		ListView lv = list(home);
		Object before = lv.getAdapter();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a disconnected Wi-Fi network to the app, so refresh must still show all three
		// items without a connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Host.choose(home, "Refresh");
		Host.runUntil(() -> lv.getAdapter() != null && lv.getAdapter() != before);
		assertEquals(3, lv.getAdapter().getCount());
	}

	@Test
	public void tappedRowOpensDetailsWithCommentsShareAndImage() throws Exception {
		Blog blog = openRow(list(Host.launch(null)), 0);
		View page = page(blog);
		assertEquals("Welcome to Mio", text(page, R.id.blog_details_title));
		assertTrue(text(page, R.id.blog_details_date).matches("07\\.12\\.2026 \\d\\d:00"));
		// The content WebView is loaded with an HTML document built around the item's description,
		// read back from the shadow's last loadDataWithBaseURL call.
		String html = shadowOf((WebView) page.findViewById(R.id.blog_details_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<html>") && html.contains("Welcome to the <b>Mio</b> app"));
		assertTrue(imageUrl(page, R.id.blog_details_image).endsWith("/images/blog1.png"));
		ViewGroup comments = (ViewGroup) page.findViewById(R.id.blog_details_comments_placeholder);
		// The header count must equal the number of comment views actually added, whatever
		// comments other tests stored.
		assertEquals("Comments (" + comments.getChildCount() + ")", text(page, R.id.blog_details_comments_number));
		View last = comments.getChildAt(comments.getChildCount() - 1);
		assertEquals("Carla Rossi", text(last, R.id.comment_list_item_title));
		assertEquals("Looks good on my phone.", text(last, R.id.comment_list_item_content));
		assertTrue(text(last, R.id.comment_list_item_date).matches("07\\.12\\.2026 \\d\\d:15"));

		// Host.choose reports whether the menu entry existed. Sharing sends the title followed by
		// the item's link as plain text.
		assertTrue(Host.choose(blog, "Share"));
		Intent share = shadowOf(blog).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Welcome to Mio http://.*/pages/about.html"));
		// Tapping the image starts OneImageDisplay with the full-size image URL, not the thumbnail
		// shown in the list.
		page.findViewById(R.id.blog_details_image).performClick();
		Intent image = shadowOf(blog).getNextStartedActivity();
		assertEquals(OneImageDisplay.class.getName(), image.getComponent().getClassName());
		assertTrue(image.getStringExtra("EXTRA_IMAGE_URL").endsWith("/images/blog1.png"));
	}

	@Test
	public void privateItemOpensAtItsRowWithoutShare() throws Exception {
		Blog blog = openRow(list(Host.launch(null)), 1);
		assertEquals("Members' evening", text(page(blog), R.id.blog_details_title));
		// Row 1 is the private item, and its details menu must offer no Share entry.
		assertFalse(Host.choose(blog, "Share"));
	}

	@Test
	public void newCommentIsPostedShownFirstAndStoredOnTheServer() throws Exception {
		Home home = Host.launch(null);
		ListView lv = list(home);
		Blog blog = openRow(lv, 0);
		View page = page(blog);
		Intent request = newCommentRequest(page);
		NewComment nc = Host.start(request);
		// nanoTime makes the message unique, so the copy found on the server after refresh is this
		// run's comment and not an older one.
		String message = "Hello " + System.nanoTime();
		submit(nc, "Dora", message);
		Host.runUntil(nc::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(nc).getResultCode());
		// Robolectric does not deliver activity results by itself, so the comment screen's result
		// is handed to the details activity here. The page must then show the new comment at the
		// top.
		shadowOf(blog).receiveResult(request, Activity.RESULT_OK, shadowOf(nc).getResultIntent());
		View first = ((ViewGroup) page.findViewById(R.id.blog_details_comments_placeholder)).getChildAt(0);
		assertEquals("Dora", text(first, R.id.comment_list_item_title));
		assertEquals(message, text(first, R.id.comment_list_item_content));

		Object before = lv.getAdapter();
		// After a refresh from the home screen, the server's feed must list the posted comment
		// first for item 0.
		Host.choose(home, "Refresh");
		Host.runUntil(() -> lv.getAdapter() != null && lv.getAdapter() != before);
		ChannelItemComment stored = ((ChannelItem) lv.getAdapter().getItem(0)).getComments().get(0);
		assertEquals("Dora: " + message, stored.getAuthor() + ": " + stored.getText());
	}

	@Test
	public void emptyMandatoryFieldShowsHintAndPostsNothing() throws Exception {
		NewComment nc = Host.start(newCommentRequest(page(openRow(list(Host.launch(null)), 0))));
		submit(nc, "", "No name");
		assertEquals(FILL, ShadowToast.getTextOfLatestToast());
		// Resetting clears the first toast, so the next assertion proves that the empty message
		// raised its own hint.
		ShadowToast.reset();
		submit(nc, "Dora", "");
		assertEquals(FILL, ShadowToast.getTextOfLatestToast());
		assertTrue(nc.findViewById(R.id.new_comment_submit).isEnabled());
		assertFalse(nc.isFinishing());
	}

	@Test
	public void loggedInUserLoadsTheBlogAndCommentsUnderTheStoredName() throws Exception {
		// The stored preferences mark a user as logged in before launch. The name field is then
		// hidden, an empty name is accepted, and the result carries the account's display name
		// instead of a typed one.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("SETTINGS_USERNAME", "anna").putString("SETTINGS_PASSWORD", "secret")
				.putBoolean("SETTINGS_IS_LOGGED_IN", true).commit();
		NewComment nc = Host.start(newCommentRequest(page(openRow(list(Host.launch(null)), 0))));
		assertEquals(View.GONE, nc.findViewById(R.id.new_comment_name).getVisibility());
		submit(nc, "", "Logged in " + System.nanoTime());
		Host.runUntil(nc::isFinishing);
		assertEquals("Anna Muster", shadowOf(nc).getResultIntent().getStringArrayListExtra("array_list_result").get(0));
	}

	@Test
	public void failedPostShowsTheErrorAndEnablesSubmitAgain() throws Exception {
		Intent request = newCommentRequest(page(openRow(list(Host.launch(null)), 0)));
		NewComment nc = Host.start(request);
		// Stopping the server after the screen opened makes the post fail. Submit stays disabled
		// while the request runs, and the error toast must come with submit enabled again and the
		// screen still open.
		HostRunner.stopServer();
		submit(nc, "Dora", "Lost");
		assertFalse(nc.findViewById(R.id.new_comment_submit).isEnabled());
		Host.runUntil(() -> "No connection to the server.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(nc.findViewById(R.id.new_comment_submit).isEnabled());
		assertFalse(nc.isFinishing());
	}

	@Test
	public void pushOpensBlogDetailsAtTheItem() throws Exception {
		BlogDetails details = push("2");
		View root = details.getWindow().getDecorView();
		// Guid 2 is the private item, so the push path must load it by guid and show its comment
		// count.
		Host.runUntil(() -> "Members' evening".equals(text(root, R.id.blog_details_title)));
		assertTrue(text(root, R.id.blog_details_comments_number).matches("Comments \\(\\d+\\)"));
		assertFalse(details.isFinishing());
	}

	@Test
	public void pushedDetailsRestoredWithoutServerOpenTheImage() throws Exception {
		Home home = Host.launch(new Intent().putExtra("gcm_data", "{\"guid\":\"1\",\"module\":\"blog\"}"));
		// Waiting for the feed makes sure the push has been handled and the details request has
		// been started.
		list(home);
		Intent request = Host.nextStartedActivity();
		// the app's process ended; the screen comes back from its intent while the server is down
		ProcessEnd.end();
		// With config.xml deleted and the server stopped, the restored details screen has only its
		// intent and files already on the device. The image then comes from the unzipped local
		// copy, passed as EXTRA_ICON_PATH instead of a URL.
		new File(home.getFilesDir(), "config.xml").delete();
		HostRunner.stopServer();
		BlogDetails details = Host.start(request);
		View root = details.getWindow().getDecorView();
		Host.runUntil(() -> "Welcome to Mio".equals(text(root, R.id.blog_details_title)));
		root.findViewById(R.id.blog_details_image).performClick();
		Intent image = shadowOf(details).getNextStartedActivity();
		assertEquals(OneImageDisplay.class.getName(), image.getComponent().getClassName());
		assertTrue(image.getStringExtra("EXTRA_ICON_PATH").endsWith("/unzipped/blog.png"));
	}

	@Test
	public void pushWithUnknownGuidShowsNoDataAndCloses() throws Exception {
		BlogDetails details = push("999");
		// No item has guid 999, so the details screen shows a toast and finishes itself instead of
		// staying empty.
		Host.runUntil(details::isFinishing);
		assertEquals("No data available.", ShadowToast.getTextOfLatestToast());
	}
}
