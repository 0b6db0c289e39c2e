/*
 * Specializes the shared blog activity by returning this app's NewComment and OneImageDisplay
 * activities from its two class hooks.
 */
package com.beldabex.mio.activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldabex.aploadsegment.blog.BlogAbstract;

public class Blog extends BlogAbstract {

    @Override
    protected Class<? extends SherlockActivity> getNewCommentClass() {
        return NewComment.class;
    }

    @Override
    protected Class<? extends SherlockActivity> getOneImageDisplayClass() {
        return OneImageDisplay.class;
    }
}
