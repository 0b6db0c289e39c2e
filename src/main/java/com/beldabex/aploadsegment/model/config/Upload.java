/*
 * Simple XML model of a module's upload element: the url to post to and a Post block. Both default
 * to empty objects, so a missing element never yields null.
 */
package com.beldabex.aploadsegment.model.config;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Where a module posts to (comments, images, event registrations) and which fields it takes.
 */
@Root(name = "upload")
public class Upload implements Serializable {
	private static final long serialVersionUID = -2678469841127325813L;

	@Element(required = false)
	public String url = new String();

	@Element(required = false)
	public Post post = new Post();

	public String getUrl() {
		return url;
	}

	public Post getPost() {
		return post;
	}
}
