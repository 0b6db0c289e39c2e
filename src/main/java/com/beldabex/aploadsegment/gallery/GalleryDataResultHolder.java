/*
 * Keeps parsed Rss feeds in a static map keyed by config item id, shared by the whole process.
 * Either method creates the map lazily, and getData returns null for an unknown key.
 */
package com.beldabex.aploadsegment.gallery;

import com.beldabex.aploadsegment.model.channel.Rss;

import java.util.HashMap;
import java.util.Map;

public final class GalleryDataResultHolder {
	private static Map<String, Rss> galleryData;

	private GalleryDataResultHolder() {
	}

	public static void init(String key, Rss rssObject) {
		if (galleryData == null) {
			galleryData = new HashMap<String, Rss>();
		}
		galleryData.put(key, rssObject);
	}

	public static Rss getData(String key) {
		if (galleryData == null) {
			galleryData = new HashMap<String, Rss>();
		}
		return galleryData.get(key);
	}
}
