/*
 * Gives the shared contact details activity a concrete class in this app's package without adding
 * behaviour.
 */
package com.beldabex.mio.activity;

import com.beldabex.aploadsegment.contacts.ContactDetailsAbstract;

public class ContactDetails extends ContactDetailsAbstract{
}
