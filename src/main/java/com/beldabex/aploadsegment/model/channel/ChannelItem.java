/*
 * Holds one item entry read from XML by the Simple framework and exposes each optional element
 * through plain getters and setters.
 */
package com.beldabex.aploadsegment.model.channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "item")
public class ChannelItem implements Serializable {
	private static final long serialVersionUID = -6618461141127325812L;
	
	/**
	 * Every field starts as an empty string or an empty list, so an item with missing elements
	 * still returns non-null values unless a setter stores null.
	 */
	@Element(required = false)
	public String guid = new String();
	
	/**
	 * The XML element is named public, which is a Java keyword, so it is bound to publicStr.
	 */
	@Element(name = "public", required = false)
	public String publicStr = new String();
	
	@Element(required = false)
	public String pubDate = new String();
	
	@Element(required = false)
	public String title = new String();
	
	@Element(required = false)
	public String subtitle = new String();
	
	@Element(required = false)
	public String upload = new String();
	
	/**
	 * Inline means the enclosure elements sit directly inside item with no wrapper element, and
	 * each one becomes a list entry.
	 */
	@ElementList(inline = true, required = false)
	public List<ChannelItemEnclosure> enclosure = new ArrayList<ChannelItemEnclosure>();
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getPublicStr() {
		return publicStr;
	}

	public void setPublicStr(String publicStr) {
		this.publicStr = publicStr;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getUpload() {
		return upload;
	}

	public void setUpload(String upload) {
		this.upload = upload;
	}

	public void setEnclosure(List<ChannelItemEnclosure> enclosure) {
		this.enclosure = enclosure;
	}

	public List<ChannelItemEnclosure> getEnclosure() {
		return enclosure;
	}
}
