/*
 * Holds the application configuration read from a config XML element: branding strings and a list
 * of modules. Lookups walk that list to find a module by id, with shortcuts for four fixed ids, or
 * by type.
 */
package com.beldabex.aploadsegment.model.config;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "config")
@SuppressLint("ParserError")
public class Config implements Serializable {
	private static final long serialVersionUID = -6618469841127325812L;
	
	@Element(required = false)
	public String customer = new String();

	/**
	 * Elements without required=false, namely domain, resource_archive, header, title, label_color
	 * and modules, must be present or the Simple parser rejects the document.
	 */
	@Element
	public String domain = new String();

	@Element
	public String resource_archive = new String();

	@Element(required = false)
	public String icon = new String();

	@Element(required = false)
	public String splash = new String();

	@Element
	public String header = new String();

	@Element
	public String title = new String();

	@Element
	public String label_color = new String();

	@ElementList
	public List<ConfigItem> modules = new ArrayList<ConfigItem>();

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getResource_archive() {
		return resource_archive;
	}

	public void setResource_archive(String resource_archive) {
		this.resource_archive = resource_archive;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSplash() {
		return splash;
	}

	public void setSplash(String splash) {
		this.splash = splash;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLabel_color() {
		return label_color;
	}

	public void setLabel_color(String label_color) {
		this.label_color = label_color;
	}

	public List<ConfigItem> getModules() {
		return modules;
	}

	public void setModules(List<ConfigItem> modules) {
		this.modules = modules;
	}
	
	/**
	 * Scans the list in order and returns the first module whose id equals the argument ignoring
	 * case, so an id of "Gallery" also satisfies getGalleryModule. Returns null when modules is
	 * null or nothing matches, and a module with a null id throws NullPointerException.
	 */
	public ConfigItem getModuleById(String id) {
		if (modules != null) {
			for (ConfigItem module : modules) {
				if (module.getId().equalsIgnoreCase(id))
					return module;
			}
		}
		return null;
	}
	
	public ConfigItem getCalendarModule() {
		return getModuleById("calendar");
	}
	
	public ConfigItem getGalleryModule() {
		return getModuleById("gallery");
	}
	
	public ConfigItem getBlogModule() {
		return getModuleById("blog");
	}
	
	public ConfigItem getContactsModule() {
		return getModuleById("contact");
	}
	
	/**
	 * Uses the same first-match, case-insensitive scan as getModuleById but on the type field, so
	 * when several modules share a type only the earliest in the list is returned.
	 */
	public ConfigItem getModuleByType(String type) {
		if (modules != null) {
			for (ConfigItem module : modules) {
				if (module.getType().equalsIgnoreCase(type))
					return module;
			}
		}
		return null;
	}
}
