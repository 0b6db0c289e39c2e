/*
 * Full-screen viewer for one remote image, with share and download actions. onCreate loads the
 * image through AQuery, and the callback keeps the downloaded bitmap and scales it to fit the
 * display; orientation changes scale it again from that bitmap. Share hands the shown bitmap to
 * ImageSaver, which calls onImageSaved. That method inserts the file into MediaStore, records the
 * new row id and opens a share chooser. onDestroy deletes each recorded row.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.Toast;

import ch.nth.android.framework.imagegallery.TouchImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.util.DownloadAndSaveImage;
import com.beldabex.aploadsegment.util.ImageSaveListener;
import com.beldabex.aploadsegment.util.ImageSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class OneImageDisplayAbstract extends SherlockActivity implements ImageSaveListener {
	public static final String	EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
	public static final String	EXTRA_TITLE = "EXTRA_TITLE";
	/**
	 * Kept as a string; the share item is hidden only when it equals "False", ignoring case.
	 */
	public static final String	EXTRA_IS_PUBLIC = "EXTRA_IS_PUBLIC";
	public static final String	EXTRA_ICON_PATH = "EXTRA_ICON_PATH";
	public static final String TAG = "OneImageDisplay";

	private String imageUrl;
	private String title;
	private String isPublic;
	private String iconPath;
	private TouchImageView image;
	/** The bitmap as downloaded, from which each screen size scales its own copy. */
	private Bitmap loadedBitmap;
	/**
	 * MediaStore row ids added for sharing; onDestroy deletes these rows.
	 */
	private List<Integer> sharedImagesList = new ArrayList<Integer>();
	
	@Override
	@SuppressLint("NewApi") 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.MyBlackTheme);
		setContentView(R.layout.gallery_images_item);
		ActionBar ab = getSupportActionBar();
		Bundle bundle = this.getIntent().getExtras();
		imageUrl = (String) bundle.get(EXTRA_IMAGE_URL);
		title = (String) bundle.get(EXTRA_TITLE);
		isPublic = (String) bundle.get(EXTRA_IS_PUBLIC);
		iconPath = bundle.getString(EXTRA_ICON_PATH);
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(title);
			ab.setDisplayUseLogoEnabled(false);
		}
		// With no image URL, a toast is shown and the activity finishes before the image view is
		// looked up, so image stays null.
		if (TextUtils.isEmpty(imageUrl)) {
			Toast.makeText(this, 
					getResources().getString(R.string.internet_connection_error), 
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			File fileIcon = new File(iconPath);
			if (fileIcon.exists()) {
				getSupportActionBar().setIcon (Drawable.createFromPath (
						fileIcon.getAbsolutePath()));
			}
			image = (TouchImageView) findViewById(R.id.gallery_images_item_image);
			AQuery aq = new AQuery(image);
			// Memory and file caching are off, so each open downloads the image. The callback
			// shows the raw bitmap, keeps it as loadedBitmap, then replaces it with a scaled copy.
			aq.id(image).image(imageUrl, false, false, 0, 0,
					new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							iv.setImageBitmap(bm);
							loadedBitmap = bm;
							scaleImageToDeviceResolution(iv);
							
						}
					});
			// Asks for the options menu to be rebuilt.
			invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only landscape and portrait trigger rescaling; other orientation values leave the image
		// as is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.scaleImageToDeviceResolution(this.image);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.scaleImageToDeviceResolution(this.image);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The menu is inflated only when a URL exists, so a finishing activity shows no share or
		// download items.
		if (imageUrl != null) {
			inflater.inflate(R.menu.menu_gallery_list, menu);
			MenuItem shareItem = menu.findItem(R.id.menu_gallery_share);
			if (isPublic.equalsIgnoreCase("False")) {
				shareItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			super.finish();
		} else if(item.getItemId() == R.id.menu_gallery_share) {
			share();
		} else if (item.getItemId() == R.id.menu_gallery_download) {
			download(imageUrl);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	private void share() {
		try {
			// Sharing needs a drawable on the view, so it does nothing until the download callback
			// has set one. The drawable is cast to BitmapDrawable, and any exception is only
			// logged.
			if (title != null && imageUrl != null && image != null && image.getDrawable() != null) {
					Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
					ImageSaver saver = new ImageSaver (getBaseContext(), bitmap, this);
					saver.execute();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onImageSaved(File savedFile) {
		if (savedFile != null) {
			try {
				// The initial capacity of 7 matches the seven values put below.
				ContentValues values = new ContentValues(7);
				values.put(Images.Media.TITLE, savedFile.getName());
				values.put(Images.Media.DISPLAY_NAME, savedFile.getName());
				values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
				values.put(Images.Media.MIME_TYPE, "image/jpeg");
				values.put(Images.ImageColumns.ORIENTATION, 0);
				values.put(Images.ImageColumns.DATA, savedFile.getPath());
				values.put(Images.ImageColumns.SIZE, savedFile.length());
				Uri mediaUri = getContentResolver().insert(
						Images.Media.EXTERNAL_CONTENT_URI, values);
				// Rebuilds a content URI from the inserted row's path; for example, path
				// "/external/images/media/42" gives ".../media/42", and 42 is recorded as the id.
				String photoUri = "content://media" + mediaUri.getPath();
				Intent shareIntent = ShareCompat.IntentBuilder
						.from(this).setText(title).setStream(Uri.parse(photoUri))
						.setType("image/jpeg").getIntent();
				// The last path segment must be numeric; otherwise Integer.valueOf throws, and the
				// exception is logged before the chooser starts.
				String id = photoUri.substring(photoUri.lastIndexOf("/")+1, photoUri.length());
				int idImage = Integer.valueOf(id);
				this.sharedImagesList.add(idImage);
				startActivity (Intent.createChooser (shareIntent, getString (R.string.share)));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Deletes each shared row by _id; the first exception stops the rest of the deletions
			// and is logged.
			for (Integer i :  this.sharedImagesList) {
				ContentResolver resolver = getContentResolver();
				resolver.delete(
				   Images.Media.EXTERNAL_CONTENT_URI,
				   "_id=" + i,
				   null
				);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}
	
	private void download(String imgUrl) {
		try {
			// Pins the requested orientation to whichever the screen currently has before the
			// download task starts; nothing in this class releases it.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    } else {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
			DownloadAndSaveImage task = new DownloadAndSaveImage (this, imgUrl);
			task.execute();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Fits the image inside the display with one uniform factor, the smaller of the two ratios.
	 * For example, a 1000x500 image on a 720x1280 display gives ratios of 0.72 and 2.56, so 0.72
	 * is used and the result is 720x360.
	 */
	private void scaleImageToDeviceResolution(ImageView imageview){
		if (imageview != null){
			Drawable drawableBase = imageview.getDrawable();
			if(drawableBase instanceof BitmapDrawable)
			{
				// The view's drawable only gates the work; scaling always starts from
				// loadedBitmap.
				Bitmap bmp = loadedBitmap;
				int iWidth = bmp.getWidth();       
				int iHeight = bmp.getHeight();
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				int dWidth = dm.widthPixels;
				int dHeight = dm.heightPixels;
				float sWidth = (float) dWidth / iWidth;
				float sHeight = (float) dHeight / iHeight;
				if (sWidth > sHeight) {
					sWidth = sHeight;
				} else {
					sHeight = sWidth;
				}
				Matrix matrix = new Matrix();
				matrix.postScale(sWidth, sHeight);

				// The source is the downloaded bitmap, so a rotation does not rescale the previously
				// scaled copy.
				Bitmap newImage = Bitmap.createBitmap(bmp, 0, 0, iWidth, iHeight, matrix, true);

				imageview.setImageBitmap(newImage);
			}
		}
	}

}
