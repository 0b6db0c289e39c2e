/*
 * Simple XML model of an enclosure element. url and type come from attributes. Each inline
 * property child becomes a map entry, keyed by its key attribute, with the element text as its
 * value. Missing parts keep their empty defaults, so the getters never return null for parsed
 * objects.
 */
package com.beldabex.aploadsegment.model.channel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * A media file of an item, with free properties such as "thumburl" or "useAsItemPreview":
 * &lt;enclosure url="..." type="image/jpg"&gt;&lt;property key="thumburl"&gt;...&lt;/property&gt;&lt;/enclosure&gt;
 */
@Root(name = "enclosure")
public class ChannelItemEnclosure implements Serializable {
	private static final long serialVersionUID = -6618461141127325813L;

	@Attribute(required = false)
	public String url = new String();

	@Attribute(required = false)
	public String type = new String();

	@ElementMap(entry = "property", key = "key", attribute = true, inline = true, required = false)
	public Map<String, String> properties = new HashMap<String, String>();

	public ChannelItemEnclosure() {
	}

	/**
	 * The arguments come as type then url, the reverse of the field order. The map is stored as
	 * given.
	 */
	public ChannelItemEnclosure(String type, String url, Map<String, String> properties) {
		this.type = type;
		this.url = url;
		this.properties = properties;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
