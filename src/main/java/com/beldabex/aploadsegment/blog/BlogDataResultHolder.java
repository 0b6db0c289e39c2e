/*
 * Keeps Rss feeds in a process-wide static map keyed by id and created lazily; init stores or
 * replaces a feed, and getData returns it, or null when none was stored.
 */
package com.beldabex.aploadsegment.blog;

import com.beldabex.aploadsegment.model.blog.Rss;

import java.util.HashMap;
import java.util.Map;

public final class BlogDataResultHolder {
	
	private static Map<String, Rss> blogRss;
	
	private BlogDataResultHolder() { }
	
	public static void init(final String id, final Rss data) {
		if(blogRss == null){
			blogRss = new HashMap<String, Rss>();
		}
		
		blogRss.put(id, data);		
	}
	
	public static Rss getData(final String id) {
		if(blogRss == null){
			blogRss = new HashMap<String, Rss>();
		}
		
		return blogRss.get(id);
	}
}
