/*
 * Extends the generic channel item with a post's description, link and nested comment list. All
 * three are optional in the XML, so a missing element keeps its empty default instead of null.
 */
package com.beldabex.aploadsegment.model.blog;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A blog post: a channel item with its text, link and comments.
 */
@Root(name = "item")
public class ChannelItem extends com.beldabex.aploadsegment.model.channel.ChannelItem {
	private static final long serialVersionUID = -6618461141127325814L;

	/**
	 * data = true maps the description to a CDATA section, so HTML markup inside it is kept as
	 * text.
	 */
	@Element(required = false, data = true)
	public String description = new String();

	@Element(required = false)
	public String link = new String();

	@ElementList(entry = "comment", required = false)
	public List<ChannelItemComment> comments = new ArrayList<ChannelItemComment>();

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public List<ChannelItemComment> getComments() {
		return comments;
	}
}
