/*
 * Specializes the shared blog details activity by returning this app's OneImageDisplay and
 * NewComment activities from its two class hooks.
 */
package com.beldabex.mio.activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldabex.aploadsegment.activity.BlogDetailsAbstract;

public class BlogDetails extends BlogDetailsAbstract{
    @Override
    protected Class<? extends SherlockActivity> getOneImageDisplayClass() {
        return OneImageDisplay.class;
    }

    @Override
    protected Class<? extends SherlockActivity> getNewCommentClass() {
        return NewComment.class;
    }
}
