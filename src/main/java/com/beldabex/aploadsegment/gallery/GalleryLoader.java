/*
 * Loads a gallery feed for one config item on a background thread and hands the parsed Rss to a
 * GalleryListener. When the device is online and the force-refresh preference is set, the feed is
 * first downloaded into the app's files directory and then read from there. Otherwise only the
 * stored offline copy is read. Parsed results are kept in GalleryDataResultHolder under the item's
 * id, so later loads reuse them unless a refresh is forced. The listener is called on the UI
 * thread, and only when a non-null result exists.
 */
package com.beldabex.aploadsegment.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldabex.android.Utils;
import com.beldabex.aploadsegment.model.channel.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GalleryLoader extends AsyncTask<Void, Void, Rss> {

	/**
	 * Replaced in the constructor by the config item's id followed by _gallery.xml, so each item
	 * has its own cache file.
	 */
	public String FILENAME = "gallery.xml";

	private static final String OFFLINE_PREFIX = "offline_";

	private static final String TAG = "GalleryLoader";

	private GalleryListener listener;

	private Context context;

	private Rss data;

	private boolean forceDataRefresh = false;

	private ConfigItem configItem;

	private Config config;

	private String url;

	private SharedPreferences sharedPreferences;

	private DefaultHttpClient client = new DefaultHttpClient();

	public GalleryLoader(Context context, GalleryListener listener, ConfigItem configItem, Config config) {
		super();
		this.context = context;
		this.listener = listener;
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		data = null;
		this.config = config;
		this.configItem = configItem;
		FILENAME = configItem.getId() + "_gallery.xml";
		url = config.getDomain() + "/" + configItem.getFeed();
	}

	@SuppressLint("NewApi")
	public void executeTask() {
		// On Honeycomb and later, the thread pool executor lets several loaders run in parallel
		// instead of one after another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			execute((Void[]) null);
		}
	}

	@Override
	protected void onPreExecute() {
		if (listener != null && data != null) {
			listener.onGalleryAvailable(data);
		}
	}

	@Override
	protected Rss doInBackground(Void... params) {

		forceDataRefresh = sharedPreferences.getBoolean("SETTINGS_FORCE_GALLERY_DATA_REFRESH", false);

		// A successful download writes both FILENAME and its offline_ copy. If the download fails,
		// the read of FILENAME falls back to whatever was stored earlier.
		if (Utils.isDeviceConnected(context) && forceDataRefresh) {
			saveToCache();
			getFromCache(FILENAME);
		} else {
			getFromCache(OFFLINE_PREFIX + FILENAME);
		}

		return data;
	}

	@Override
	protected void onPostExecute(Rss result) {
		if (listener != null && result != null) {
			listener.onGalleryAvailable(result);
		}
	}

	private void getFromCache(String filename) {
		FileInputStream fis = null;
		try {
			// With refresh forced, the file is always parsed again. Otherwise the file is parsed
			// only if no Rss is cached yet for this id.
			if (forceDataRefresh || GalleryDataResultHolder.getData(configItem.getId()) == null) {
				fis = new FileInputStream(new File(context.getFilesDir(), filename));
				Serializer serializer = new Persister();
				// A non-strict read lets the XML contain elements that the Rss class does not map.
				data = serializer.read(Rss.class, fis, false);
				GalleryDataResultHolder.init(configItem.getId(), data);
			} else {
				data = GalleryDataResultHolder.getData(configItem.getId());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Any read or parse failure yields null, so onPostExecute does not notify the
			// listener.
			data = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	private void saveToCache() {
		File destination, destinationOffline;
		InputStream is = null;
		FileOutputStream fos = null;
		String username, password, hast;
		Boolean isLoggedIn;
		try {
			// The body is written to a temp_ file first and renamed only after the copy completes.
			// A download that fails partway therefore leaves the previous FILENAME in place.
			destination = new File(context.getFilesDir(), "temp_" + FILENAME);
			destinationOffline = new File(context.getFilesDir(), FILENAME);
			username = sharedPreferences.getString("SETTINGS_USERNAME", "");
			password = sharedPreferences.getString("SETTINGS_PASSWORD", "");
			hast = sharedPreferences.getString("EXTRA_ACCESS_TOKEN", "");
			String loginUrl = sharedPreferences.getString("SETTINGS_LOGIN_URL", "");
			isLoggedIn = sharedPreferences.getBoolean("SETTINGS_IS_LOGGED_IN", false);
			String urlFinal = url;
			 HttpClient httpclient = new DefaultHttpClient();
			// When logged in, the credentials are posted to the stored login URL with the hast
			// token as a query parameter. The same client then requests the feed with ?hast= and
			// the token appended. Reusing that client keeps any session cookies the login set.
			if (isLoggedIn) {
				HttpPost httppost = new HttpPost(loginUrl + "?hast=" +hast);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("User", username));
				nameValuePairs.add(new BasicNameValuePair("Pass", password));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				EntityUtils.consume(httpclient.execute(httppost).getEntity());
				urlFinal= url + "?hast=" +hast;
			}
			 HttpGet httpget = new HttpGet(urlFinal);
			 Log.i(TAG, url);
			HttpResponse response = httpclient.execute(httpget);
			// On any status other than 200, the cached files stay as they were.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return;
			}
			is = response.getEntity().getContent();
			fos = new FileOutputStream(destination);
			IOUtils.copy(is, fos);
			is.close();
			fos.close();
			destination.renameTo(destinationOffline);
			// The offline_ copy is the file read when no refresh is forced or the device is
			// offline.
			FileUtils.copyFile(destinationOffline, new File(context.getFilesDir(), OFFLINE_PREFIX + FILENAME));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			try {
				is.close();
				fos.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

}
