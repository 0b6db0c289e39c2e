/*
 * Binds the shared gallery grid to this app's GalleryImageList activity; the hook's return type
 * requires a fragment-based activity.
 */
package com.beldabex.mio.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.beldabex.aploadsegment.activity.GalleryGridAbstract;

public class GalleryGrid extends GalleryGridAbstract {

    @Override
    protected Class<? extends SherlockFragmentActivity> getGalleryImageListClass() {
        return GalleryImageList.class;
    }

}
