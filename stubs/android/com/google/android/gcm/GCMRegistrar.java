// Stand-in for Google's GCM client library class com.google.android.gcm.GCMRegistrar.
// Google's servers cannot be reached, so registration makes a local id and hands it to the
// app's own GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		// Unlike the real registrar, which clears the stored id when the app version changes, this
		// keeps it across updates.
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Makes a registration id, stores it and delivers it to the app's GCMIntentService as a
	 * REGISTRATION intent, like the real service would.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String regId = "stub-" + UUID.randomUUID();
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();

		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
