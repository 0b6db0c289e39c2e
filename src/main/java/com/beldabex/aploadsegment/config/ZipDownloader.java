/*
 * Downloads the archive at the constructor's URL into zip.zip in the app's files directory on a
 * background thread. It then extracts the archive into the unzipped folder with Decompress and
 * notifies the listener. Parameters passed to execute are ignored. Any exception is only logged,
 * and onPostExecute still calls the listener.
 */
package com.beldabex.aploadsegment.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.beldabex.aploadsegment.util.Decompress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("NewApi")
public class ZipDownloader extends AsyncTask<String, String, String> {
	private static final String TAG = "ZipDownloader";
	private Context context;
	private String mUrl;
	private ZipDownloadListener listener;

	public ZipDownloader(final Context context, final String url, final ZipDownloadListener listener) {
		this.context = context;
		this.mUrl = url;
		this.listener = listener;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void executeTask() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
		else
			execute((String[]) null);
	}

	@Override
	protected String doInBackground(String... aurl) {
		int count;
		try {
			URL url = new URL(mUrl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			// The header length is used only for the progress percentage. For example, after 512
			// of 2048 bytes the progress is 512*100/2048 = 25. The body itself is read through
			// url.openStream().
			int lenghtOfFile = conexion.getContentLength();
			// download the file
			InputStream input = new BufferedInputStream(url.openStream());
			File f = new File(this.context.getFilesDir(), "zip.zip");
			OutputStream output = new FileOutputStream(f);
			// The body is read in chunks of 1 KiB; read returns -1 at the end of the stream.
			byte data[] = new byte[1024];

			long total = 0;

			while ((count = input.read(data)) != -1) {
				total += count;
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();

			// unzipping
			String zipFile = this.context.getFilesDir() + "/zip.zip";
			String unzipLocation = this.context.getFilesDir() + "/unzipped/";
			Decompress d = new Decompress(zipFile, unzipLocation);
			d.unzip();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Called whether or not the download or unzip threw.
	 */
	protected void onPostExecute(String unused) {
		if (listener != null)
			listener.onDownloadedZipAvailable();
	}
}
