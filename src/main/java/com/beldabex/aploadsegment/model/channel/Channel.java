/*
 * Channel element of the generic feed, mapping inline item elements to ChannelItem. items is null
 * when the feed lists none.
 */
package com.beldabex.aploadsegment.model.channel;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channel")
public class Channel implements Serializable {
	private static final long serialVersionUID = 8054487705966435960L;

	@ElementList(inline = true, required = false, entry = "item")
	public List<ChannelItem> items;

	public List<ChannelItem> getItems() {
		return items;
	}
}
