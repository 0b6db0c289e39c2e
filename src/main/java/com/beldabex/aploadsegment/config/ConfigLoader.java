/*
 * Fetches an XML configuration on a background thread, caches it in the app's files directory and
 * parses it into a Config. The Config is kept in a static field that all loaders share. When the
 * device is connected, the download goes to a temporary file, which is renamed to the main cache
 * file, copied to an offline backup, and then parsed. When offline, only the backup is parsed.
 * onPreExecute hands any earlier Config to the listener straight away, and onPostExecute delivers
 * the new one if parsing succeeded.
 */
package com.beldabex.aploadsegment.config;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldabex.android.Utils;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.util.ConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Downloads and parses the XML configuration.
 * 
 */
public class ConfigLoader extends AsyncTask<Void, Void, Config> {
	private static final String TAG="ConfigLoader";

	// Filenames
	private static final String OFFLINE_PREFIX = "offline_";
	/**
	 * One base name gives three files in the files directory: temp_config.xml while downloading,
	 * config.xml as the main cache and offline_config.xml as the backup.
	 */
	public static final String FILENAME = "config.xml";

	// Context objects
	private DefaultHttpClient client = new DefaultHttpClient();
	private Context context;

	// UI objects
	private ConfigurationListener listener;
	/**
	 * getFromCache writes this on the background thread. It is set to null when parsing fails, so
	 * getConfig can return null after a failed run even if an earlier run succeeded.
	 */
	private static Config data;

	// url to the XML config
	private String url;

	public static Config getConfig() {
		return data;
	}

	public ConfigLoader(Context context, String url,
			ConfigurationListener listener) {
		this.context = context;
		this.url = url;
		this.listener = listener;
	}

	/**
	 * From API 11 on, the task runs on the thread-pool executor so it does not wait behind other
	 * AsyncTasks in the serial default queue. Older versions use plain execute.
	 */
	public void executeTask() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
			execute((Void[]) null);
	}

	/**
	 * Runs on the UI thread before the fetch, so a listener can be called twice in one run: first
	 * with the old Config, then with the fresh one.
	 */
	protected void onPreExecute() {
		if (data != null && listener != null)
			configurationAvailable(data);
	}

	@Override
	protected Config doInBackground(Void... v) {
		// If the download fails, saveToCache only logs the error, and the parse below still reads
		// whatever config.xml an earlier run left behind.
		if (Utils.isDeviceConnected(context)) {
			saveToCache(url);
			getFromCache(FILENAME);
		} else
			getFromCache(OFFLINE_PREFIX + FILENAME);

		return data;
	}

	/**
	 * A null result means parsing failed, and in that case the listener is not called for this
	 * run.
	 */
	protected void onPostExecute(final Config result) {
		if (result != null && listener != null) {
			data = result;
			configurationAvailable(data);
		}
	}

	private void configurationAvailable(Config config) {
		if (listener != null && config != null)
			listener.onConfigurationAvailable(config);
	}

	/**
	 * Loads an XML configuration pointed by <code>url</code> and stores it in a
	 * cache file in the device storage.
	 */
	@SuppressWarnings("resource")
	private void saveToCache(String url) {
		// The download is written to a separate file and renamed only after the copy finishes. An
		// exception partway through therefore leaves the existing config.xml as it was.
		File temp = new File(context.getFilesDir(), "temp_" + FILENAME);
		File file = new File(context.getFilesDir(), FILENAME);
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			// get the XML from the url and store it in a temporary file
			URLConnection ucon = new URL(url).openConnection();
			// Wait up to 60 seconds to connect and 30 seconds between reads before an exception
			// ends the download.
			ucon.setConnectTimeout(60 * 1000);
			ucon.setReadTimeout(30 * 1000);
			is = ucon.getInputStream();
			fos = new FileOutputStream(temp);

			IOUtils.copy(is, fos);

			// The streams are closed before the rename so the written bytes are complete. The
			// finally block closes them again, which covers the path where an exception was
			// thrown.
			is.close();
			fos.close();

			// rename the file
			temp.renameTo(file);

			// create a backup
			File offline = new File(context.getFilesDir(), OFFLINE_PREFIX
					+ FILENAME);
			// This backup is the only file the offline branch of doInBackground reads.
			FileUtils.copyFile(file, offline);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			try {
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Restore the cache file for XML configuration and parses it as a
	 * <code>Config</code> object. Also saves the data in settings.
	 * 
	 */
	private void getFromCache(String filename) {
		FileInputStream config = null;
		try {
			config = new FileInputStream(new File(context.getFilesDir(),
					filename));
			Serializer serializer = new Persister();
			// Passing false turns off strict mode, so XML elements or attributes that Config does
			// not map are ignored instead of failing the parse.
			Config result = serializer.read(Config.class, config, false);
			// we add this check to make sure we first time persist configuration whenever data
			// is removed from shared preferences.

			String str  = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
			"SETTINGS_TAB_ORDER_LIST", "");

	 
			// The default "" covers both an empty value and an absent key. In either case the
			// parsed Config is written into preferences; otherwise the stored settings are left
			// untouched.
			if("".equals(str)) {
	 
			ConfigHelper.saveDataInSharedPreferences(result, this.context);
			}

			data = result;

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// A missing file or a parse error clears the shared Config.
			data = null;
		} finally {
			if (config != null)
				try {
					config.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}
	}
}
