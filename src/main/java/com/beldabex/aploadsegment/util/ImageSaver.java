/*
 * Saves a bitmap as a JPEG in app-private storage on a background thread and hands the resulting
 * File to a listener on the UI thread, or null when saving failed. The file name comes from a
 * string resource, so each save replaces the previous image.
 */
package com.beldabex.aploadsegment.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.beldabex.aploadsegment.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to save downloaded image in internal memory
 * 
 * 
 */
public class ImageSaver extends AsyncTask<Void, Void, File> {
	private static final String TAG = "ImageSaver";
	private Bitmap bitmap = null;
	private File result = null;
	private ImageSaveListener listener;
	private Context context;

	/**
	 * 
	 * @param bitmap
	 *            - downloaded image
	 */
	public ImageSaver(Context c, Bitmap bitmap, ImageSaveListener listener) {
		this.context = c;
		this.bitmap = bitmap;
		this.listener = listener;
	}

	@Override
	protected File doInBackground(Void... params) { // saves the bitmap on a background thread
		String imageName = context.getResources().getString(
				R.string.temp_share_image);
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(imageName,
					Context.MODE_WORLD_READABLE);

			// use the compression format of your
			// choice
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 100 keeps full detail; the whole JPEG is buffered in memory before writing.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] bitmapdata;
			bitmapdata = stream.toByteArray();
			fos.write(bitmapdata);
			// Set only after the write succeeded, so a failure leaves result null.
			result = context.getFileStreamPath(imageName);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Closing sits in its own try so the stream is closed even after a failed write.
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return result;
	}

	@Override
	protected void onPostExecute(File res) {
		if (listener != null && res != null) {
			result = res;
			listener.onImageSaved(res);
		} else if (listener != null) {
			listener.onImageSaved(null);
		}
	}
}
