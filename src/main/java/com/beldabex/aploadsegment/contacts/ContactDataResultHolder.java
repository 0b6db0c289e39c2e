/*
 * Keeps one Contacts object in a static field for the life of the process. init replaces it, and
 * getData returns the latest value, which is null until init is called.
 */
package com.beldabex.aploadsegment.contacts;

import com.beldabex.aploadsegment.model.contact.Contacts;

/**
 * class to save parsed object during lifetime of application
 *
 */
public final class ContactDataResultHolder 
{
	private static Contacts contactRss;

	private ContactDataResultHolder() {
		contactRss = new Contacts();
	}

	public static void init(Contacts cData) {
		contactRss = cData;
	}

	public static Contacts getData() {
		return contactRss;

	}
}
