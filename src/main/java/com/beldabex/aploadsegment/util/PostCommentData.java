/*
 * Sends a blog comment as a URL-encoded UTF-8 form POST when run as a Callable. The constructor
 * fixes the target url and the guid, name, email, web and message fields, in that order. call
 * performs the request on the calling thread with a new DefaultHttpClient, so it belongs on a
 * background executor.
 */
package com.beldabex.aploadsegment.util;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts a comment on a blog item and returns the server's reply; a failed post throws.
 */
public class PostCommentData implements Callable<String> {
	private String url;
	private List<NameValuePair> fields = new ArrayList<NameValuePair>();

	public PostCommentData(Context context, String url, String guid, String name, String email,
			String web, String message) {
		this.url = url;
		fields.add(new BasicNameValuePair("guid", guid));
		fields.add(new BasicNameValuePair("name", name));
		fields.add(new BasicNameValuePair("email", email));
		fields.add(new BasicNameValuePair("web", web));
		fields.add(new BasicNameValuePair("message", message));
	}

	@Override
	public String call() throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		HttpResponse response = new DefaultHttpClient().execute(post);
		// The body is read before the status is checked. A non-200 status becomes an IOException
		// carrying the status line, so callers see a failure as an exception and a success as the
		// reply text.
		String reply = EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("Comment not posted: " + response.getStatusLine());
		return reply;
	}
}
