/*
 * Gives the shared gallery image list a concrete class in this app's package without adding
 * behaviour.
 */
package com.beldabex.mio.activity;

import com.beldabex.aploadsegment.activity.GalleryImageListAbstract;

public class GalleryImageList extends GalleryImageListAbstract {
}
