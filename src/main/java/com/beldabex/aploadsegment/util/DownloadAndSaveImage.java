/*
 * Downloads one image URL into the download folder on external storage while a progress dialog is
 * shown, then registers the file in the MediaStore and toasts success or failure. The dialog is
 * built in the constructor, shown in onPreExecute on the UI thread, and dismissed in
 * onPostExecute, which also sets the activity back to sensor orientation. The background result is
 * true only when the whole copy finished.
 */
package com.beldabex.aploadsegment.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.beldabex.aploadsegment.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("ParserError")
public class DownloadAndSaveImage extends AsyncTask<Void, Void, Boolean> {
	private Activity context;
	private ProgressDialog dialog;
	private String imageUrl;
	private final static String TAG = "DownloadAndSaveImage";

	public DownloadAndSaveImage(Activity context, String url) {
		this.context = context;
		this.imageUrl = url;
		// Built here so onPreExecute and onPostExecute share the same dialog; context must be a
		// live Activity.
		this.dialog = new ProgressDialog(context);
	}

	protected void onPreExecute() {
		dialog.setMessage(context.getResources().getString(
				R.string.download_downloading));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false if storage is unavailable or any step throws before the copy loop ends.
		boolean isFinished = false;
		try {
			URL url = new URL(imageUrl);

			Log.i("UI", " UI " + url.toString());

			URLConnection conn = url.openConnection();
			// getting file length
			int lengthOfFile = conn.getContentLength();
			// When storage is not mounted nothing is written and the task reports failure.
			if (isSdReadable() == true) {

				String PATH = Environment.getExternalStorageDirectory()
						+ "/download/";

				Log.v("", "PATH: " + PATH);
				File file = new File(PATH);
				// Creates the folder if missing; an existing folder is fine.
				file.mkdirs();
				// The file takes the text after the last slash, e.g. a URL ending in /img/pic.jpg
				// gives pic.jpg; a file with that name is overwritten.
				String nameOfImg = imageUrl.substring(
						imageUrl.lastIndexOf("/") + 1, imageUrl.length());

				File outputFile = new File(file, nameOfImg);

				FileOutputStream fos = new FileOutputStream(outputFile);

				InputStream is = conn.getInputStream();

				byte[] buffer = new byte[1024];
				int len1 = 0;

				// Copies up to 1024 bytes per read until read returns -1 at end of stream.
				while ((len1 = is.read(buffer)) != -1) {

					int x = len1 / lengthOfFile * 100;
					x += x;

					Log.i("lengthOfFile", Integer.toString(lengthOfFile));
					dialog.setProgress(x);

					fos.write(buffer, 0, len1);
				}

				isFinished = true;
				fos.close();
				is.close();
				// register the saved image in the media store
				ContentValues imageValues = new ContentValues(7);
				imageValues.put(MediaStore.Images.Media.TITLE, nameOfImg);
				imageValues.put(MediaStore.Images.Media.DISPLAY_NAME, nameOfImg);
				imageValues.put(MediaStore.Images.Media.DATE_TAKEN,
						System.currentTimeMillis());
				// The MIME type is always image/jpeg, whatever the URL names.
				imageValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				imageValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				imageValues.put(MediaStore.Images.ImageColumns.DATA,
						outputFile.getPath());
				// Read after the stream is closed, so the size is the final file length.
				imageValues.put(MediaStore.Images.ImageColumns.SIZE,
						outputFile.length());

				context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						imageValues);

			}

		} catch (Exception e) {
			Log.e(TAG, "msg" + " : " + e.getMessage(), e);

		}

		return isFinished;
	}

	@Override
	protected void onPostExecute(Boolean isFinished) {
		if (dialog != null) {
			// Frees the orientation so the activity follows the device sensor again.
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			dialog.dismiss();
			if (isFinished == true) {
				Toast.makeText(context,
						context.getResources().getString(
								R.string.download_completed), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(context,
						context.getResources()
								.getString(R.string.download_error),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * True for mounted and for read-only mounted storage, false for any other state.
	 */
	public boolean isSdReadable() {

		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
			Log.i("isSdReadable", "External storage card is readable.");
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			Log.i("isSdReadable", "External storage card is readable.");
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
			Log.i("isSdReadable", "External storage card is NOT readable.");
		}

		return mExternalStorageAvailable;
	}

}
