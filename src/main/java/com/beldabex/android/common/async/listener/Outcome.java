/*
 * Base for callers of Async. A subclass implements succeeded and failed, and Async reaches them
 * only through the final notify methods, which pass the key and value straight on.
 */
package com.beldabex.android.common.async.listener;

/**
 * Receives the result of an asynchronous call started with the given key.
 *
 * @param <K> type of the key identifying the call
 * @param <R> type of the result
 */
public abstract class Outcome<K, R> {

	protected abstract void succeeded(K key, R result);

	/**
	 * Gets the exception thrown by the callable, with the key that was given to Async.doAsync.
	 */
	protected abstract void failed(K key, Throwable t);

	/**
	 * Delivers a result. Called by Async on the notifier's thread.
	 */
	public final void notifySucceeded(K key, R result) {
		succeeded(key, result);
	}

	/**
	 * Delivers a failure. Called by Async on the notifier's thread.
	 */
	public final void notifyFailed(K key, Throwable t) {
		failed(key, t);
	}
}
