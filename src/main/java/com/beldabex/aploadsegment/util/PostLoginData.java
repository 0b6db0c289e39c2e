/*
 * Posts a username and password as a form to a login URL on a background thread and reads the
 * reply as a property list. When the reply holds a non-empty accessToken and userFullName, both
 * are returned in that order and preference flags are set so gallery, calendar, contact and blog
 * data reload. The listener gets the list on the UI thread; an empty list means no login data came
 * back. Start it with executeTask.
 */
package com.beldabex.aploadsegment.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint({ "ParserError", "NewApi" })
public class PostLoginData extends AsyncTask<Void, Void, ArrayList<String>> {
	private static final String TAG = "PostLoginData";
	private InputStream is;
	private String url;
	private String username;
	private String password;
	private ArrayList<String> result;
	private PostLoginDataListener listener;
	private Context c;

	public PostLoginData(Context c, String url, String username,
			String password, PostLoginDataListener listener) {
		this.c = c;
		this.url = url;
		this.username = username;
		this.password = password;
		this.listener = listener;
		// Created here so doInBackground always returns a list, empty unless login succeeds.
		this.result = new ArrayList<String>();
	}

	/**
	 * Runs the AsyncTask logic on threads pool
	 */
	public void executeTask() {
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool lets this login
		// run beside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			execute((Void[]) null);
		}
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();

		// Creating HTTP Post
		HttpPost httppost = new HttpPost(url);

		Log.i("msg", " login url " + url);

		// Building post parameters, Sending username and password to server
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("User", username));
			nameValuePairs.add(new BasicNameValuePair("Pass", password));
			// Sends the form URL-encoded with keys User and Pass.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Making HTTP Request
			HttpResponse response = httpclient.execute(httppost);

			if (response.getEntity() != null) {
				is = response.getEntity().getContent();

				PListParser data = new PListParser(is);
				data.parse(is);
				// A missing key yields an empty string, which the check below treats as failure.
				String accessToken = data.getConfigurationWithDefault(
						"accessToken", "");
				String userFullName = data.getConfigurationWithDefault(
						"userFullName", "");
				if (!accessToken.equals("") && !userFullName.equals("")) {
					// Index 0 holds the token and index 1 the full name.
					result.add(accessToken); // add the info received from the server
					result.add(userFullName);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
				SharedPreferences.Editor editor = pref.edit();
				// Set only after a successful login so those modules fetch fresh data.
				editor.putBoolean("SETTINGS_FORCE_GALLERY_DATA_REFRESH", true);
				editor.putBoolean("SETTINGS_FORCE_GALLERY_DATA_REFRESH", true);
				editor.putBoolean("SETTINGS_FORCE_CALENDAR_DATA_REFRESH", true);
				editor.putBoolean("SETTINGS_FORCE_CONTACT_DATA_REFRESH", true);
				editor.putBoolean("SETTINGS_FORCE_BLOG_DATA_REFRESH", true);
				editor.commit();
				
				}
				is.close();
			}
		} catch (ClientProtocolException e) {
			// Request failures are logged and the list returned as it stands.
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<String> res) {
		if (listener != null && res != null) {
			result = res;
			listener.onPostDataSubmitted(res);
		} else if (listener != null) {
			listener.onPostDataSubmitted(null);
		}
	}
}
