/*
 * Maps each screen hook of the shared home activity to one of this app's concrete activity
 * classes, including the three activities from the overflow package. Hooks typed
 * SherlockFragmentActivity must return fragment-based activities, and the others take plain
 * Sherlock activities. Swapping a target therefore means picking a class of the matching type, or
 * the override will not compile.
 */
package com.beldabex.mio.activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.beldabex.aploadsegment.activity.HomeAbstract;
import com.beldabex.mio.activity.overflow.FragmentOverflow;
import com.beldabex.mio.activity.overflow.ListOverflow;
import com.beldabex.mio.activity.overflow.WebviewOverflow;

public class Home extends HomeAbstract {


    @Override
    protected Class<? extends SherlockFragmentActivity> getListOverflowClass() {
        return ListOverflow.class;
    }

    @Override
    protected Class<? extends SherlockFragmentActivity> getFragmentOverflowClass() {
        return FragmentOverflow.class;
    }

    @Override
    protected Class<? extends SherlockFragmentActivity> getWebviewOverflowClass() {
        return WebviewOverflow.class;
    }

    @Override
    protected Class<? extends SherlockActivity> getSettingsClass() {
        return Settings.class;
    }

    @Override
    protected Class<? extends SherlockActivity> getGalleryGridClass() {
        return GalleryGrid.class;
    }

    @Override
    protected Class<? extends SherlockActivity> getBlogDetailsClass() {
        return BlogDetails.class;
    }

    @Override
    protected Class<? extends SherlockFragmentActivity> getEventsClass() {
        return Events.class;
    }

    /**
     * Unlike the other hooks this one is public, so code outside the class hierarchy can also ask
     * for the blog activity class.
     */
    @Override
    public Class<? extends SherlockFragmentActivity> getBlogClass() {
        return Blog.class;
    }

    /**
     * Returns the same Events class as getEventsClass, so both hooks lead to one activity.
     */
    @Override
    protected Class<? extends SherlockFragmentActivity> getEventClass() {
        return Events.class;
    }

    @Override
    protected Class<? extends SherlockFragmentActivity> getContactDetailsClass() {
        return ContactDetails.class;
    }
}
