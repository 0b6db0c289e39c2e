package com.beldabex.mio.activity.overflow;

import com.beldabex.aploadsegment.activity.overflow.WebviewOverflowAbstract;

/**
 * Inherits all behaviour from WebviewOverflowAbstract; it overrides nothing.
 */
public class WebviewOverflow extends WebviewOverflowAbstract {
}
