/*
 * Robolectric tests of the gallery: albums in Home's tab and in an overflow module, refresh with a
 * failing server, the thumbnail grid, push links, empty and private albums, uploads from picker
 * and camera, the image pager's gestures, and share and download from the pager and from
 * OneImageDisplay. Helpers chain in order: galleryTab, albums, openAlbum, grid, openImage, and
 * each new screen comes from Host.nextStartedActivity passed to Host.start. Media and MediaImport
 * answer the app's media store calls so that uploads and shares can resolve files. The server is
 * shared, so uploads made by one test show up in later grids.
 */
package com.beldabex.mio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.androidquery.util.Constants;
import com.beldabex.android.ui.imagegallery.ImageGallery;
import com.beldabex.aploadsegment.R;
import com.beldabex.mio.activity.*;
import com.beldabex.mio.host.Host;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class GalleryTest {
	/**
	 * URLs checked against this must share host and port with the links the content server hands
	 * out.
	 */
	private static final String BASE = "http://localhost:18765/";

	/**
	 * The media provider as a device shows it to an app targeting SDK 17 (Robolectric's own
	 * refuses _data): inserts get id 7, queries answer the picked file's path.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every insert answers id 7 whatever the values, which is why shareAndDownload expects a
		 * stream URI ending in /7.
		 */
		public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, 7); }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// One row whose DATA column is the path of picked(), so resolving any picked content
			// URI leads to that file.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picked().getPath() });
			return c;
		}
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public String getType(Uri uri) { return null; }
	}

	private static File picked() {
		// The upload test writes its image here before it delivers the pick result.
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
	}

	@Before
	public void setUp() {
		HostRunner.server();
		// Registered under the media store's authority, so the app's resolver calls for media
		// reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Mounted external storage is needed for the camera file and for downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static ListView albums(Activity a) throws Exception {
		// Both the view and a non-zero count are checked because refresh empties the list before
		// it fills again.
		Host.runUntil(() -> {
			ListView lv = (ListView) a.findViewById(R.id.gallery_channel_list_listview);
			return lv != null && lv.getCount() > 0;
		});
		// Looked up again rather than captured, returning whatever list is on screen once the wait
		// ends.
		return (ListView) a.findViewById(R.id.gallery_channel_list_listview);
	}

	private static GridView grid(Activity a) throws Exception {
		GridView g = (GridView) a.findViewById(R.id.gallery_grid_gridview);
		Host.runUntil(() -> g.getAdapter() != null);
		return g;
	}

	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The URL that AQuery was asked to load into the image view. */
	private static String imageUrl(View root, int id) {
		return String.valueOf(root.findViewById(id).getTag(Constants.TAG_URL));
	}

	private static void waitForToast(int id) throws Exception {
		// showedToast compares text, so the resource id is resolved to its string first.
		String text = RuntimeEnvironment.getApplication().getString(id);
		Host.runUntil(() -> ShadowToast.showedToast(text));
	}

	private static Home galleryTab() throws Exception {
		Home home = Host.launch(null);
		// Navigation item 2 is the gallery tab.
		home.getSupportActionBar().setSelectedNavigationItem(2);
		return home;
	}

	/** From the start: Home's gallery tab, then a tap on the album's row. */
	private static GalleryGrid openAlbum(int position) throws Exception {
		ListView lv = albums(galleryTab());
		lv.performItemClick(row(lv, position), position, position);
		return Host.start(Host.nextStartedActivity());
	}

	private static GalleryImageList openImage(GalleryGrid grid, int position) throws Exception {
		GridView g = grid(grid);
		g.performItemClick(row(g, position), position, position);
		return Host.start(Host.nextStartedActivity());
	}

	@Test
	public void albumsInHomeTabAndOverflowAndRefresh() throws Exception {
		Home home = galleryTab();
		ListView lv = albums(home);
		assertEquals(3, lv.getCount());
		View row = row(lv, 0);
		assertEquals("Summer party 2026", text(row, R.id.gallery_channel_list_item_title));
		assertEquals("Photos from the park", text(row, R.id.gallery_channel_list_item_subtitle));
		assertEquals("28.06.2026", text(row, R.id.gallery_channel_list_item_date));
		// the useAsItemPreview enclosure, not the first
		assertTrue(imageUrl(row, R.id.gallery_channel_list_item_image).endsWith("album21_2_thumb.png"));
		Host.choose(home, 1); // refresh
		// Refresh drops the adapter at once; the albums() call below waits for the reload.
		assertNull(lv.getAdapter());
		assertEquals(3, albums(home).getCount());

		Host.choose(home, "Photos"); // an overflow module
		lv = albums(Host.start(Host.nextStartedActivity()));
		assertEquals("Our office", text(row(lv, 0), R.id.gallery_channel_list_item_title));
		assertTrue(imageUrl(row(lv, 0), R.id.gallery_channel_list_item_image).endsWith("photo31_1_thumb.png"));
	}

	@Test
	public void serverErrorOnRefreshKeepsTheAlbums() throws Exception {
		Home home = galleryTab();
		albums(home);
		HostRunner.server().setFailing(true);
		try {
			Host.choose(home, 1); // refresh
			// Three albums even though the server fails, because the earlier load's data is kept.
			assertEquals(3, albums(home).getCount());
		} finally {
			HostRunner.server().setFailing(false);
		}
	}

	@Test
	public void albumOpensGridOfThumbnails() throws Exception {
		GalleryGrid grid = openAlbum(0);
		GridView g = grid(grid);
		assertTrue(g.getCount() >= 3); // uploads of other tests come after these
		// Row 1 of the grid shows the album's second thumbnail.
		assertTrue(imageUrl(row(g, 1), R.id.gallery_details_item_image).endsWith("album21_2_thumb.png"));
		View top = grid.getWindow().getDecorView();
		assertEquals("Summer party 2026", text(top, R.id.gallery_grid_title));
		assertEquals("Photos from the park", text(top, R.id.gallery_grid_subtitle));
		assertEquals("28.06.2026", text(top, R.id.gallery_grid_date));
	}

	@Test
	public void pushOpensAlbumOrClosesWhenMissing() throws Exception {
		Intent push = new Intent().putExtra("gcm_data", "{\"guid\":\"21\",\"module\":\"gallery\"}");
		Host.launch(push);
		GalleryGrid grid = Host.start(Host.nextStartedActivity());
		assertTrue(grid(grid).getCount() >= 3);
		assertEquals("Summer party 2026", text(grid.getWindow().getDecorView(), R.id.gallery_grid_title));

		// putExtra replaces the gcm_data on the same intent; guid 99 is not in the feed, so the
		// grid shows a toast and closes itself.
		Host.launch(push.putExtra("gcm_data", "{\"guid\":\"99\",\"module\":\"gallery\"}"));
		GalleryGrid missing = Host.start(Host.nextStartedActivity());
		waitForToast(R.string.message_no_data);
		assertTrue(missing.isFinishing());
	}

	@Test
	public void emptyAlbumAndPrivateClosedAlbum() throws Exception {
		// Album 2 has no images: a toast and an empty grid.
		GalleryGrid empty = openAlbum(2);
		assertTrue(ShadowToast.showedToast(empty.getString(R.string.gallery_no_images)));
		assertEquals(0, grid(empty).getCount());

		// Album 1 is private and closed: no upload item, and in its pager share is hidden while
		// download stays.
		GalleryGrid closed = openAlbum(1);
		assertFalse(Host.optionsMenu(closed).findItem(R.id.menu_gallery_upload).isVisible());
		GalleryImageList list = openImage(closed, 0);
		assertFalse(Host.optionsMenu(list).findItem(R.id.menu_gallery_share).isVisible());
		assertTrue(Host.optionsMenu(list).findItem(R.id.menu_gallery_download).isVisible());
	}

	/** Upload item, then the dialog's option (0 camera, 1 gallery): the intent started for a result. */
	private static Intent startUpload(GalleryGrid grid, int option) {
		Host.choose(grid, R.id.menu_gallery_upload);
		// The upload dialog lists its options in the order camera, gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		// The shadow records intents started for a result; only the intent is needed here.
		return shadowOf(grid).getNextStartedActivityForResult().intent;
	}

	@Test
	public void uploadAddsPickedImageToGrid() throws Exception {
		GalleryGrid grid = openAlbum(0);
		GridView g = grid(grid);
		int before = g.getCount();
		Intent pick = startUpload(grid, 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// An 8 by 8 JPEG at the path that Media's query answers, so the upload has a real file to
		// read.
		try (FileOutputStream out = new FileOutputStream(picked())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The data URI uses the media authority, so the app's query on it goes to Media.
		shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/x/7")));
		Host.runUntil(() -> g.getCount() == before + 1);
		// The new thumbnail sits at index before, the end of the old list, with a numeric upload
		// name.
		assertTrue(imageUrl(row(g, before), R.id.gallery_details_item_image).matches(BASE + "uploads/\\d+_thumb.jpg"));
	}

	@Test
	public void cameraOptionStartsCaptureAndCancelChangesNothing() throws Exception {
		GalleryGrid grid = openAlbum(0);
		int before = grid(grid).getCount();
		Intent capture = startUpload(grid, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A cancelled capture comes back with no data.
		shadowOf(grid).receiveResult(capture, Activity.RESULT_CANCELED, null);
		// Lets posted work run, so an upload started by mistake would have had time to change the
		// count.
		idleFor(100);
		assertEquals(before, grid(grid).getCount());
	}

	/** The device's import of a file into the media store: a new row, whose URI it answers. */
	@Implements(MediaStore.Images.Media.class)
	public static class MediaImport {
		@Implementation
		protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
			// Only inserts an empty row through the resolver and returns its URI, which ends in /7
			// from Media.
			return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()).toString();
		}
	}

	@Test
	@Config(shadows = MediaImport.class)
	public void cameraPhotoIsUploadedAtAQuarterOfItsSize() throws Exception {
		GalleryGrid grid = openAlbum(0);
		GridView g = grid(grid);
		int before = g.getCount();
		Intent capture = startUpload(grid, 0);
		// the camera writes the photo where the app asked (the device hands the app's file on)
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "apload_temp_picture.jpg"))) {
			// 400 by 200 pixels, so a quarter of the width is 100.
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(grid).receiveResult(capture, Activity.RESULT_OK, null);
		Host.runUntil(() -> g.getCount() == before + 1);
		String thumb = imageUrl(row(g, before), R.id.gallery_details_item_image);
		// Dropping "_thumb" from the thumbnail URL gives the uploaded image itself; its width of
		// 400 / 4 = 100 shows the scale.
		try (InputStream in = new URL(thumb.replace("_thumb", "")).openStream()) {
			assertEquals(100, ImageIO.read(in).getWidth());
		}
	}

	private static void tap(View v, long t) {
		// Down and up at the same point 50 ms apart form a single tap; the first two arguments are
		// down time and event time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void idleFor(int millis) {
		// Advances the main looper's clock by the given time and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void thumbnailOpensPagerWhereSingleTapTogglesChrome() throws Exception {
		GalleryImageList list = openImage(openAlbum(0), 1);
		ImageGallery pager = (ImageGallery) list.findViewById(R.id.gallery_images_imagegallery);
		View toolbar = list.findViewById(R.id.gallery_images_toolbar);
		// The pager opens on the position tapped in the grid.
		assertEquals(1, pager.getCurrentItem());
		// The first tap hides the action bar and toolbar, the second shows them again.
		for (boolean showing : new boolean[] { false, true }) {
			// Pager pages are tagged with their position.
			tap(pager.findViewWithTag(1), SystemClock.uptimeMillis());
			idleFor(500); // past the double-tap timeout
			assertEquals(showing, list.getSupportActionBar().isShowing());
			// The toolbar is hidden as INVISIBLE, not GONE, so it keeps its space.
			assertEquals(showing ? View.VISIBLE : View.INVISIBLE, toolbar.getVisibility());
		}
	}

	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// Starts 10 px from the right edge at half the height.
		float y = v.getHeight() / 2f, x = v.getWidth() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, y, 0));
		// Long enough for the pager to settle on a page.
		idleFor(1000);
	}

	private static float scale(ImageView image) {
		float[] v = new float[9];
		image.getImageMatrix().getValues(v);
		// MSCALE_X is the horizontal scale of the image matrix, which the zoom changes.
		return v[Matrix.MSCALE_X];
	}

	@Test
	public void doubleTapZoomsAndZoomedImagePansInsteadOfTurningPage() throws Exception {
		ImageGallery pager = (ImageGallery) openImage(openAlbum(0), 0).findViewById(R.id.gallery_images_imagegallery);
		ImageView image = (ImageView) pager.findViewWithTag(0);
		// The fit scale is only meaningful once the image is loaded.
		Host.runUntil(() -> image.getDrawable() != null);
		float fit = scale(image);
		long t = SystemClock.uptimeMillis();
		tap(image, t);
		// A second tap 150 ms after the first counts as a double tap and doubles the scale.
		tap(image, t + 150);
		assertEquals(2 * fit, scale(image), 0.01);
		swipeLeft(pager);
		// While zoomed, the swipe pans the image and the page stays at 0.
		assertEquals(0, pager.getCurrentItem());
		tap(image, t + 1000);
		// A later double tap goes back to the fit scale.
		tap(image, t + 1150);
		assertEquals(fit, scale(image), 0.01);
		swipeLeft(pager);
		// Unzoomed, the same swipe turns to page 1.
		assertEquals(1, pager.getCurrentItem());
	}

	/** Share starts the chooser with the title and the image put in MediaStore; download saves the file. */
	private static void shareAndDownload(Activity a, String title, String file) throws Exception {
		Host.choose(a, R.id.menu_gallery_share);
		// Share starts a chooser, which carries the actual send intent in EXTRA_INTENT.
		Intent send = Host.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(title, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("/7"));
		Host.choose(a, R.id.menu_gallery_download);
		waitForToast(R.string.download_completed);
		// The file is saved under download/ with the name taken from the image URL.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download/" + file).isFile());
	}

	@Test
	public void pagerSharesAndDownloadsImage() throws Exception {
		// Pager position 2 shows the album's third image, which is the file checked for.
		shareAndDownload(openImage(openAlbum(0), 2), "Summer party 2026", "album21_3.png");
	}

	/** OneImageDisplay with the extras that a blog or event image tap puts in. */
	private static OneImageDisplay oneImage(String url, String isPublic) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// EXTRA_IS_PUBLIC is a string, "True" or "False", not a boolean.
		return Host.start(new Intent(app, OneImageDisplay.class).putExtra("EXTRA_IMAGE_URL", url)
				.putExtra("EXTRA_TITLE", "Welcome to Mio").putExtra("EXTRA_IS_PUBLIC", isPublic)
				.putExtra("EXTRA_ICON_PATH", app.getFilesDir() + "/unzipped/blog.png"));
	}

	@Test
	public void oneImageSharesAndDownloads() throws Exception {
		OneImageDisplay one = oneImage(BASE + "images/blog1.png", "True");
		ImageView image = (ImageView) one.findViewById(R.id.gallery_images_item_image);
		Host.runUntil(() -> image.getDrawable() != null);
		shareAndDownload(one, "Welcome to Mio", "blog1.png");
	}

	@Test
	public void rotatedImageIsScaledFromTheDownloadAgain() throws Exception {
		OneImageDisplay one = oneImage(BASE + "resources/header2.png", "True"); // a wide image
		ImageView image = (ImageView) one.findViewById(R.id.gallery_images_item_image);
		Host.runUntil(() -> image.getDrawable() != null);
		// getCreatedFromBitmap gives the bitmap the shown one was scaled from, in effect the
		// downloaded image.
		Bitmap download = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromBitmap();
		RuntimeEnvironment.setQualifiers("+land");
		// Called directly, so the activity rescales in place instead of being recreated.
		one.onConfigurationChanged(one.getResources().getConfiguration());
		// Same source bitmap: the rotation rescales what was downloaded without loading the image
		// again.
		assertSame(download, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromBitmap());
	}

	@Test
	public void oneImagePrivateFailedDownloadAndMissingUrl() throws Exception {
		OneImageDisplay priv = oneImage(BASE + "images/missing.png", "False");
		// Not public, so share is hidden; the missing file then makes download fail.
		assertFalse(Host.optionsMenu(priv).findItem(R.id.menu_gallery_share).isVisible());
		Host.choose(priv, R.id.menu_gallery_download);
		waitForToast(R.string.download_error);

		OneImageDisplay none = oneImage(null, null);
		// With no URL there is nothing to show: an error toast, and the activity finishes.
		assertTrue(ShadowToast.showedToast(none.getString(R.string.internet_connection_error)));
		assertTrue(none.isFinishing());
	}
}
