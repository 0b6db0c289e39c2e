package com.beldabex.aploadsegment.util;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Interface definition for a callback to be invoked when image is downloaded
 * 
 * 
 */
public interface ImageDownloadedListener {
	/**
	 * Receives the downloaded bitmap together with a list of feed info strings.
	 */
	public void onImageDownload(Bitmap bitmap, List<String> feedInfo);
}
