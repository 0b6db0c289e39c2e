/*
 * Simple XML model of a blog feed's channel element, whose inline item elements become blog
 * ChannelItem objects. items stays null when the feed has none, and getPositionForGuid treats that
 * as no match.
 */
package com.beldabex.aploadsegment.model.blog;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channel")
public class Channel implements Serializable {
	private static final long serialVersionUID = 8054487705966435963L;

	@ElementList(inline = true, required = false, entry = "item")
	public List<ChannelItem> items;

	public List<ChannelItem> getItems() {
		return items;
	}

	/**
	 * Position of the item with this guid, or -1 when there is none.
	 */
	public int getPositionForGuid(String guid) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getGuid().equals(guid))
					return i;
			}
		}
		return -1;
	}
}
