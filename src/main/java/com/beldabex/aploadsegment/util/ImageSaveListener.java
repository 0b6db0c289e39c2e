package com.beldabex.aploadsegment.util;

import java.io.File;

/**
 * Interface definition for a callback to be invoked when image is saved in
 * memory
 * 
 * 
 */
public interface ImageSaveListener {
	/**
	 * 
	 * @param result
	 *            - file where we store image
	 */
	public void onImageSaved(File result);
}
