/*
 * Callback that receives a Contacts result once it is available.
 */
package com.beldabex.aploadsegment.contacts;

import com.beldabex.aploadsegment.model.contact.Contacts;

public interface ContactsListener {
	void onContactsAvailable(Contacts contacts);
}
