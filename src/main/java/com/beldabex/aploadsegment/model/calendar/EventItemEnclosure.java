/*
 * Gives an event's enclosure its own type while reusing the url, type and property mapping of
 * ChannelItemEnclosure unchanged.
 */
package com.beldabex.aploadsegment.model.calendar;

import com.beldabex.aploadsegment.model.channel.ChannelItemEnclosure;

import org.simpleframework.xml.Root;

/**
 * The enclosure of an event; same form as a channel item's.
 */
@Root(name = "enclosure")
public class EventItemEnclosure extends ChannelItemEnclosure {
	private static final long serialVersionUID = 4274032331288187595L;
}
