/*
 * Handles push service callbacks. On registration it reports the token to the server through
 * ServerUtilities. On each message it posts a notification whose tap opens the subclass's splash
 * activity, passing on the message's gcm_data extra. The message text becomes the notification
 * text and the app name its title.
 */
package com.beldabex.aploadsegment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the push registration and push messages. A message shows a notification that opens
 * the splash screen with the message's "gcm_data" ({"guid":..,"module":..}).
 */
public abstract class GCMIntentServiceAbstract extends GCMBaseIntentService {
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_GCM_DATA = "gcm_data";

	public abstract Class<? extends SherlockActivity> getSplashClass();

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// When the user is not logged in, the token is sent with the default user name instead of
		// the stored one.
		boolean isLoggedIn = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("SETTINGS_IS_LOGGED_IN", false);
		ServerUtilities.sendGCMTokenToSeCT(context, registrationId, !isLoggedIn);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String gcmData = intent.getStringExtra(EXTRA_GCM_DATA);
		Intent splash = new Intent(context, getSplashClass());
		splash.putExtra(EXTRA_GCM_DATA, gcmData);
		// NEW_TASK lets the activity start from a service context; CLEAR_TOP brings an open splash
		// activity to the front and removes the activities above it.
		splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so a tap delivers the latest message's data.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, splash,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new message replace the previous notification.
		manager.notify(0, notification);
	}
}
