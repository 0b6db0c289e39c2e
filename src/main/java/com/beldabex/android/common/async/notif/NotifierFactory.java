/*
 * Makes Notifier instances; the one here forwards every post to an Android Handler, so Async
 * outcomes run on the looper thread that handler belongs to.
 */
package com.beldabex.android.common.async.notif;

import android.os.Handler;

/**
 * Creates the notifiers passed to Async.
 */
public class NotifierFactory {

	private NotifierFactory() {
	}

	/**
	 * Returns a notifier that posts every notification to the given handler, so it runs on the
	 * handler's thread.
	 */
	public static Notifier newThreadSpecificNotifier(final Handler handler) {
		return new Notifier() {
			@Override
			public void post(Runnable notification) {
				handler.post(notification);
			}
		};
	}
}
