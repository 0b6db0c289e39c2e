/*
 * Gives the shared new-comment activity a concrete class in this app's package without adding
 * behaviour.
 */
package com.beldabex.mio.activity;

import com.beldabex.aploadsegment.activity.NewCommentAbstract;

public class NewComment extends NewCommentAbstract {
}
