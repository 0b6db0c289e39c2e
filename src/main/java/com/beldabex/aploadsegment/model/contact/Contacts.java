/*
 * Root "contacts" XML element whose contact children sit directly inside it, with no wrapping list
 * element, since the list is inline.
 */
package com.beldabex.aploadsegment.model.contact;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "contacts")
public class Contacts implements Serializable {
	private static final long serialVersionUID = 1387119721042584487L;
	@ElementList(inline = true)
	public List<Contact> contactList;

	public Contacts() {
	}

}
