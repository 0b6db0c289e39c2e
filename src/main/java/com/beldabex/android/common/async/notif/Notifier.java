package com.beldabex.android.common.async.notif;

/**
 * Decides on which thread the outcome of an asynchronous call is delivered.
 */
public interface Notifier {

	/**
	 * Runs the notification, now or later, on the notifier's thread.
	 */
	void post(Runnable notification);
}
