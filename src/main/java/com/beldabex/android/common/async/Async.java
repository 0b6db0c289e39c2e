/*
 * Runs a callable on a new thread of its own and hands the result or exception back through a
 * Notifier, which chooses the thread where the Outcome callbacks run. The key passed in is given
 * back unchanged, so one Outcome can tell its calls apart.
 */
package com.beldabex.android.common.async;

import com.beldabex.android.common.async.listener.Outcome;
import com.beldabex.android.common.async.notif.Notifier;

import java.util.concurrent.Callable;

/**
 * Runs work off the calling thread and reports the outcome through a notifier.
 */
public class Async {

	private Async() {
	}

	/**
	 * Calls the callable on a new background thread. Its result goes to outcome.succeeded, or any
	 * exception it throws to outcome.failed, both posted through the notifier together with the
	 * key.
	 */
	public static <K, R> void doAsync(final K key, final Callable<R> callable, final Outcome<K, R> outcome,
			final Notifier notifier) {
		// A fresh thread named Async is started on every call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both branches post rather than calling the outcome directly, so succeeded
					// and failed run on the notifier's thread, not on this one.
					final R result = callable.call();
					notifier.post(new Runnable() {
						@Override
						public void run() {
							outcome.notifySucceeded(key, result);
						}
					});
				} catch (final Exception e) {
					notifier.post(new Runnable() {
						@Override
						public void run() {
							outcome.notifyFailed(key, e);
						}
					});
				}
			}
		}, "Async").start();
	}
}
