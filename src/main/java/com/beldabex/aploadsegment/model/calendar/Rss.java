/*
 * Maps an XML root element whose single required channel child is read into a Channel.
 */
package com.beldabex.aploadsegment.model.calendar;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Rss implements Serializable {
	private static final long serialVersionUID = 8054487705966435958L;
	@Element
	public Channel channel;
	
}
