/*
 * Callback through which a loaded Rss feed reaches whoever requested it.
 */
package com.beldabex.aploadsegment.blog;

import com.beldabex.aploadsegment.model.blog.Rss;

public interface BlogListener {
	void onBlogAvailable(Rss rss);
}
