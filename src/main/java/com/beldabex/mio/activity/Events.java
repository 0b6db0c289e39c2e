/*
 * Binds the shared events activity to this app's OneImageDisplay activity through its single class
 * hook.
 */
package com.beldabex.mio.activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldabex.aploadsegment.calendar.EventsAbstract;

public class Events extends EventsAbstract{

    @Override
    protected Class<? extends SherlockActivity> getOneImageDisplayClass() {
        return OneImageDisplay.class;
    }
}
