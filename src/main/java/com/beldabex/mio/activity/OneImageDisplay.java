/*
 * Gives the shared single-image activity a concrete class in this app's package without adding
 * behaviour.
 */
package com.beldabex.mio.activity;

import com.beldabex.aploadsegment.activity.OneImageDisplayAbstract;

public class OneImageDisplay extends OneImageDisplayAbstract {
}
