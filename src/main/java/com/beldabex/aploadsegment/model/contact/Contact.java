/*
 * Maps one contact to XML with Simple XML, every element optional and the id held as an attribute.
 * Extra key/value properties are looked up by key, and contacts sort by full name with the last
 * name capitalized.
 */
package com.beldabex.aploadsegment.model.contact;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "contact")
public class Contact implements Serializable,
		Comparable<Contact> {
	private static final long serialVersionUID = -808555147699312044L;
	@Element(name = "last_name", required = false)
	public String lastName;
	@Element(required = false)
	public String name;
	@Attribute(required = false)
	public int id;
	@Element(name = "phone_mobile", required = false)
	public String phoneMobile;
	@Element(name = "phone_private", required = false)
	public String phonePrivate;
	@Element(required = false)
	public String email;
	@Element(required = false)
	public String photo;
	@ElementList(required = false)
	public List<ContactProperty> additional;

	public Contact() {

	}

	/**
	 * Capitalizes only the first letter of lastName and appends name, e.g. lastName "smith" and
	 * name "anna" give "Smith anna"; lastName must be non-null and non-empty or substring throws.
	 */
	public String getFullNameUppercase() {
		String result = "";
		String firstLetter = lastName.substring(0, 1).toUpperCase();
		result = firstLetter + lastName.substring(1, lastName.length()) + " "
				+ name;
		return result;
	}

	public String getFullName() {
		return lastName + " " + name;
	}

	public String getAdditionalPropertyByKey(String key) {
		if (this.additional != null) {
			// Returns the value of the first property whose key matches, or null when none does or
			// the list is absent.
			for (ContactProperty property : this.additional) {
				if (key.equals(property.key)) {
					return property.value;
				}
			}
		}
		return null;
	}

	@Override
	public int compareTo(Contact another) {
		return this.getFullNameUppercase().compareTo(
				another.getFullNameUppercase());
	}

}
