/*
 * Callback that receives a loaded gallery feed as an Rss object.
 */
package com.beldabex.aploadsegment.gallery;

import com.beldabex.aploadsegment.model.channel.Rss;

public interface GalleryListener {

	public void onGalleryAvailable(Rss galleryData);

}
