/*
 * Root of the generic RSS document, whose required channel element holds the gallery items.
 * Parsing fails when channel is missing.
 */
package com.beldabex.aploadsegment.model.channel;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Top-level document of a channel feed (the gallery).
 */
@Root(name = "rss")
public class Rss implements Serializable {
	private static final long serialVersionUID = 8054487705966435959L;

	@Element
	public Channel channel;

	public Channel getChannel() {
		return channel;
	}
}
