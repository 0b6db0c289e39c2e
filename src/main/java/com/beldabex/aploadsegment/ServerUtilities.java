/*
 * Builds a form POST from the shared preferences and the push token, and sends it on the calling
 * thread, so it must not be called on the main thread. The form holds the token, the user name,
 * the chosen language and one notification_ field per stored switch. The url comes from a
 * preference, with a string resource as fallback. Errors are only logged; the method returns
 * nothing either way.
 */
package com.beldabex.aploadsegment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.beldabex.aploadsegment.activity.SettingsAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Registers the device's push token with the content server.
 */
public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";

	/**
	 * Posts the token, the user name, the language and every notification switch to the register
	 * url. Runs the request on the calling thread; an empty token is not sent.
	 */
	public static void sendGCMTokenToSeCT(Context context, String token, boolean sendDefaultUserName) {
		// A null or empty token returns before anything is read or sent.
		if (TextUtils.isEmpty(token))
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// sendDefaultUserName replaces the stored name with the default one from SettingsAbstract.
		String user = sendDefaultUserName ? SettingsAbstract.SETTINGS_USERNAME_DEF_VALUE
				: prefs.getString("SETTINGS_USERNAME", "");
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("token", token));
		fields.add(new BasicNameValuePair("user", user));
		fields.add(new BasicNameValuePair("language", prefs.getString("SETTINGS_CHOSEN_LANGUAGE",
				context.getString(R.string.chosen_language))));
		// Each preference key with the notifications prefix yields one field named after its
		// suffix. For a suffix news holding true this sends notification_news=1; false or any
		// non-Boolean value sends 0.
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().startsWith(SettingsAbstract.SETTINGS_NOTIFICATIONS_PREFIX)) {
				String moduleId = entry.getKey().substring(SettingsAbstract.SETTINGS_NOTIFICATIONS_PREFIX.length());
				fields.add(new BasicNameValuePair("notification_" + moduleId,
						Boolean.TRUE.equals(entry.getValue()) ? "1" : "0"));
			}
		}
		try {
			// A stored register url overrides the one from resources.
			HttpPost post = new HttpPost(prefs.getString("SETTINGS_URL_REGISTER",
					context.getString(R.string.url_register)));
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			// The response body is read to the end so the connection is released; its content is
			// not used.
			EntityUtils.consume(new DefaultHttpClient().execute(post).getEntity());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
