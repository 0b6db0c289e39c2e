package com.beldabex.aploadsegment.util;

import java.util.ArrayList;

/**
 * Callback for the result of the login request
 */
public interface PostLoginDataListener {
	/**
	 * Receives accessToken and userFullName in that order, or an empty list when login failed.
	 */
	public void onPostDataSubmitted(ArrayList<String> result);
}
