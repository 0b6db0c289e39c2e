/*
 * Supplies the shared overflow base class with this app's activity classes: it returns Blog as the
 * blog class and GalleryGrid as the gallery grid class, so the shared code can start them without
 * depending on this package.
 */
package com.beldabex.mio.activity.overflow;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.beldabex.aploadsegment.activity.overflow.FragmentOverflowAbstract;
import com.beldabex.mio.activity.Blog;
import com.beldabex.mio.activity.GalleryGrid;

/**
 * Points the shared overflow screen for blogs and galleries at this app's activities.
 */
public class FragmentOverflow extends FragmentOverflowAbstract {

	@Override
	public Class<? extends SherlockFragmentActivity> getBlogClass() {
		return Blog.class;
	}

	@Override
	public Class<? extends SherlockActivity> getGalleryGridClass() {
		return GalleryGrid.class;
	}
}
