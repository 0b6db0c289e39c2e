/*
 * Calendar version of the channel element, whose inline items are EventItem objects, with a lookup
 * of an event's position by its integer guid.
 */
package com.beldabex.aploadsegment.model.calendar;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The events of a calendar feed; items stays null when the feed has none.
 */
@Root(name = "channel")
public class Channel implements Serializable {
	private static final long serialVersionUID = 8054487705966435961L;

	@ElementList(inline = true, required = false, entry = "item")
	public List<EventItem> items;

	/**
	 * Position of the event with this guid, or -1 when there is none.
	 */
	public int getPositionForGuid(int guid) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				// Guids are ints here, so == compares values. When guids repeat, the first
				// matching event wins.
				if (items.get(i).guid == guid)
					return i;
			}
		}
		return -1;
	}
}
