/*
 * Callback that receives the list of URLs of uploaded images.
 */
package com.beldabex.aploadsegment.gallery;

import java.util.ArrayList;

public interface ImageUploadListener {

	public void onImageUploaded(ArrayList<String> mUrlList);
	
}
