/*
 * Simple XML model of one module entry in the configuration: id, type, title, feed, icon, the tab
 * and login flags, and an upload block. All are optional and default to empty values. The flags
 * stay raw strings, so callers compare the text themselves. setType is the only setter, letting
 * code change a module's type after parsing.
 */
package com.beldabex.aploadsegment.model.config;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One module of the configuration, shown as a tab or in the overflow menu.
 */
@Root(name = "module")
public class ConfigItem implements Serializable {
	private static final long serialVersionUID = -6618469841127325813L;

	@Element(required = false)
	public String id = new String();

	@Element(required = false)
	public String type = new String();

	@Element(required = false)
	public String title = new String();

	@Element(required = false)
	public String feed = new String();

	@Element(required = false)
	public String icon = new String();

	/**
	 * "True" shows the module as a tab, "False" in the overflow menu.
	 */
	@Element(required = false)
	public String tab = new String();

	@Element(required = false)
	public String loginrequired = new String();

	/**
	 * Defaults to an empty Upload rather than null, so getUpload().getUrl() also works on modules
	 * without an upload element.
	 */
	@Element(required = false)
	public Upload upload = new Upload();

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getFeed() {
		return feed;
	}

	public String getIcon() {
		return icon;
	}

	public String getTab() {
		return tab;
	}

	public String getLoginrequired() {
		return loginrequired;
	}

	public Upload getUpload() {
		return upload;
	}
}
