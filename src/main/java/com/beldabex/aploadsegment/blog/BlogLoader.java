/*
 * Loads the RSS blog feed for one config item on a background thread and hands the parsed result
 * to a BlogListener on the main thread. When the device is connected and the
 * SETTINGS_FORCE_BLOG_DATA_REFRESH preference is set, saveToCache first downloads the feed into a
 * per-item file and an offline copy, logging in first if the user is marked as logged in.
 * getFromCache then parses that file with the Simple XML Persister. Otherwise only the offline
 * copy is read. Parsed results go into BlogDataResultHolder under the item's id, and unless a
 * refresh is forced, an entry already there is used without touching disk.
 */
package com.beldabex.aploadsegment.blog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldabex.android.Utils;
import com.beldabex.aploadsegment.model.blog.Rss;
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

@SuppressLint("NewApi")
public class BlogLoader extends AsyncTask<Void, Void, Rss> {
	private static final String TAG = "BlogLoader";
	/**
	 * Replaced in the constructor by "<id>_blog.xml", so each config item gets its own cache file;
	 * the temp_ and offline_ names are built from it.
	 */
	public String FILENAME = "blog.xml";
	/**
	 * Prefix of the copy read when no forced refresh runs; saveToCache writes it only after the
	 * response body has been copied.
	 */
	private static final String OFFLINE_PREFIX = "offline_";
	/**
	 * Result of the last getFromCache call, null after any read or parse failure; doInBackground
	 * returns it.
	 */
	private Rss data;
	/** The Context. */
	private Context context;

	/** The blog listener. */
	private BlogListener listener;

	/** The config. */
	private Config config;

	/** The config item. */
	private ConfigItem configItem;

	/**
	 * Read from preferences in doInBackground and checked again in getFromCache to decide whether
	 * the stored holder entry may be reused.
	 */
	private boolean forceDataRefresh;
	/** The shared preferences. */
	private SharedPreferences sharedPreferences;

	/**
	 * Instantiates a new blog loader.
	 * 
	 * @param context
	 *            the context
	 * @param listener
	 *            the listener
	 * @param config
	 *            the config
	 * @param configItem
	 *            the config item
	 */
	public BlogLoader(Context context, BlogListener listener, Config config,
			ConfigItem configItem) {
		this.context = context;
		this.listener = listener;
		this.config = config;
		this.configItem = configItem;

		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// For example, id "news" gives news_blog.xml, with temp_news_blog.xml during download and
		// offline_news_blog.xml as the offline copy.
		FILENAME = configItem.id + "_blog.xml";

	}

	/**
	 * Executes the task, on the thread pool executor where available.
	 */
	public void executeTask() {
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool
		// executor lets this load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			execute((Void[]) null);
		}
	}

	/**
	 * Method used to get blog data from blog data result holder (best if
	 * caching has been already being created).
	 * 
	 * @param id
	 *            the id
	 * @return the blog
	 */
	public static Rss getBlog(String id) {
		// Returns only what an earlier load stored for this id; it loads nothing itself and may
		// return null.
		return BlogDataResultHolder.getData(id);
	}

	/**
	 * OnPreExecute.
	 */
	@Override
	protected void onPreExecute() {
		// Runs on the main thread before doInBackground and notifies only if this instance already
		// holds data.
		if (listener != null && data != null) {
			listener.onBlogAvailable(data);
		}
	}

	/**
	 * DoInBackground.
	 * 
	 * @param args
	 *            the params
	 * @return the rss
	 */
	@Override
	protected Rss doInBackground(Void... args) {

		// Reread on every run, so a change to the setting applies from the next load.
		forceDataRefresh = sharedPreferences.getBoolean(
				"SETTINGS_FORCE_BLOG_DATA_REFRESH", false);
		// The fresh path parses FILENAME right after writing it; if the download fails, whatever
		// an earlier download left there is read, or data ends up null.
		if (Utils.isDeviceConnected(context) && forceDataRefresh) {
			saveToCache();
			getFromCache(FILENAME);
		} else {
			// Offline or without a forced refresh, the holder entry is returned if present;
			// otherwise offline_<FILENAME> is parsed.
			getFromCache(OFFLINE_PREFIX + FILENAME);
		}

		return data;
	}

	/**
	 * OnPostExecute.
	 * 
	 * @param result
	 *            the result
	 */
	@Override
	protected void onPostExecute(Rss result) {
		// A null result, from a missing or unparsable file, leaves the listener uncalled.
		if (listener != null && result != null) {
			listener.onBlogAvailable(result);
		}
	}

	/**
	 * Save to cache.
	 */
	private void saveToCache() {
		// Writing to a temp file and renaming it afterwards keeps a partly written response out of
		// FILENAME.
		File tempFile = new File(context.getFilesDir(), "temp_" + FILENAME);
		File file = new File(context.getFilesDir(), FILENAME);

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			SharedPreferences userDetails = PreferenceManager
					.getDefaultSharedPreferences(context);
			String usernameStr = userDetails.getString(
					"SETTINGS_USERNAME", "");
			String passwordStr = userDetails.getString(
					"SETTINGS_PASSWORD", "");
			String hash = userDetails.getString(
					"EXTRA_ACCESS_TOKEN", "");
			boolean isLoggedInUser = userDetails.getBoolean(
					"SETTINGS_IS_LOGGED_IN", false);
			// Feed URL is the config domain, a slash, then the item's feed path.
			String mainBlogUrl = config.getDomain() + "/" + configItem.getFeed();
			HttpClient httpclient = new DefaultHttpClient();
			// A logged-in user first posts the stored User and Pass form fields to the login
			// module's feed URL; that body is consumed and discarded, so only cookies kept by the
			// same HttpClient carry over to the GET.
			if (isLoggedInUser) {
				String url = config.domain
						+ "/"
						+ config.getModuleById("login").feed;
				HttpPost httppost = new HttpPost(url);

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs
						.add(new BasicNameValuePair("User", usernameStr));
				nameValuePairs.add(new BasicNameValuePair("Pass", passwordStr));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				EntityUtils.consume(httpclient.execute(httppost).getEntity());
				// The stored access token is appended as the hast query parameter.
				mainBlogUrl = mainBlogUrl + "?hast=" + hash;
			}
			HttpGet httpget = new HttpGet(mainBlogUrl);

			// Execute the request
			HttpResponse response = httpclient.execute(httpget);
			// On any status other than 200, the cached files stay as they were.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return;
			}

			
			is = response.getEntity().getContent();

			fos = new FileOutputStream(tempFile);

			IOUtils.copy(is, fos);

			is.close();
			fos.close();
			// The offline copy is refreshed only after the body has been fully copied and the temp
			// file renamed.
			tempFile.renameTo(file);

			FileUtils.copyFile(file, new File(context.getFilesDir(),
					OFFLINE_PREFIX + FILENAME));

		} catch (Exception e) {
			// Any network, I/O or login failure is logged and not rethrown; the caller then reads
			// whatever cache file exists.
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

	/**
	 * Loads the data from the result holder or from the cached file.
	 * 
	 * @param path
	 *            the path
	 */
	private void getFromCache(String path) {
		FileInputStream fis = null;
		try {
			// Without a forced refresh, the stored result wins over disk; with one, the file is
			// always reparsed and the holder entry replaced.
			if (!forceDataRefresh
					&& (BlogDataResultHolder.getData(configItem.id) != null)) {
				data = BlogDataResultHolder.getData(configItem.id);
				return;
			}

			fis = new FileInputStream(new File(context.getFilesDir(), path));
			Serializer serializer = new Persister();
			// The false argument turns off strict parsing, so XML elements the Rss model does not
			// declare are ignored.
			data = serializer.read(Rss.class, fis, false);
			BlogDataResultHolder.init(configItem.id, data);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Clears any earlier result, so a failed read makes doInBackground return null.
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

}
