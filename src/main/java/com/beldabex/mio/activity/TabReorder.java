/*
 * Gives the shared tab reorder activity a concrete class in this app's package without adding
 * behaviour.
 */
package com.beldabex.mio.activity;

import com.beldabex.aploadsegment.activity.TabReorderAbstract;

public class TabReorder extends TabReorderAbstract {
}
