/*
 * Binds the shared list overflow base class to this app's screens: it returns Events as the event
 * activity and ContactDetails as the contact details activity for that class to start.
 */
package com.beldabex.mio.activity.overflow;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.beldabex.aploadsegment.activity.overflow.ListOverflowAbstract;
import com.beldabex.mio.activity.ContactDetails;
import com.beldabex.mio.activity.Events;

/**
 * Points the shared overflow screen for calendars and contacts at this app's activities.
 */
public class ListOverflow extends ListOverflowAbstract {

	@Override
	protected Class<? extends SherlockFragmentActivity> getEventClass() {
		return Events.class;
	}

	@Override
	protected Class<? extends SherlockFragmentActivity> getContactDetailsClass() {
		return ContactDetails.class;
	}
}
