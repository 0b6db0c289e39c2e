/*
 * One extra contact field as key, value and type, all optional XML elements; the type is kept as a
 * plain string.
 */
package com.beldabex.aploadsegment.model.contact;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name = "property")
public class ContactProperty implements Serializable {
	public enum Type {
		TEXT, ADDRESS, COMPANY
	};

	private static final long serialVersionUID = -2605929186483675289L;
	@Element(required = false)
	public String key;
	@Element(required = false)
	public String value;
	@Element(required = false)
	public String type;

}
