/*
 * Lets subclasses supply only getView. The pager adds the returned view to its container, keeps
 * that same view as the page's key object, and removes it again when the page is destroyed.
 */
package com.beldabex.android.ui.imagegallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter whose pages are plain views. Each page is the view itself, built by getView when
 * the pager needs it and removed when the pager drops it.
 */
public abstract class ImageGalleryAdapter extends PagerAdapter {

	/**
	 * Builds the page for the given position.
	 */
	public abstract View getView(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as the key object.
		return view == object;
	}
}
