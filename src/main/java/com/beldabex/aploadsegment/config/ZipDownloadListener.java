/*
 * Callback run on the UI thread after a ZipDownloader run ends, whether or not it succeeded.
 */
package com.beldabex.aploadsegment.config;

public interface ZipDownloadListener {
	public void onDownloadedZipAvailable();
}
