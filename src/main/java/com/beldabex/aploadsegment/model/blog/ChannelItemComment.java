/*
 * Simple XML model of one comment on a blog post. Author, text and publication date are optional
 * child elements, kept as plain strings.
 */
package com.beldabex.aploadsegment.model.blog;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "comment")
public class ChannelItemComment implements Serializable {
	private static final long serialVersionUID = -6618461141127325815L;

	@Element(required = false)
	public String author = new String();

	@Element(required = false)
	public String text = new String();

	@Element(required = false)
	public String pubdate = new String();

	/**
	 * A no-argument constructor for the XML reader sits next to the three-argument one used to
	 * build a comment in code.
	 */
	public ChannelItemComment() {
	}

	public ChannelItemComment(String author, String text, String pubdate) {
		this.author = author;
		this.text = text;
		this.pubdate = pubdate;
	}

	public String getAuthor() {
		return author;
	}

	public String getText() {
		return text;
	}

	public String getPubdate() {
		return pubdate;
	}
}
