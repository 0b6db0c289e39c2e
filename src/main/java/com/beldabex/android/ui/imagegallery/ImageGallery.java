/*
 * Decides, for each touch move, whether the pager or the current page's image gets the gesture.
 * Moves with several pointers, and moves while the image can still pan, are left to the image;
 * everything else goes through the normal pager interception. The current page is found by looking
 * up the view tagged with the current item index, then searching it depth first for a
 * TouchImageView, whose matrix and edge flag decide whether a swipe may start. Page change
 * callbacks are fanned out from one listener set on the superclass to any number of added
 * listeners.
 */
package com.beldabex.android.ui.imagegallery;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.android.framework.imagegallery.TouchImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * View pager for zoomable images. A page swipe starts only when the current page's
 * TouchImageView is zoomed out or already at its horizontal edge; otherwise the image pans.
 * Pages must carry their position as tag, as the views of an ImageGalleryAdapter do.
 */
public class ImageGallery extends ViewPager {

	/**
	 * Listeners are called in the order they were added.
	 */
	private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>();

	public ImageGallery(Context context) {
		this(context, null);
	}

	public ImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This forwarder takes the superclass's single listener slot, so listeners must be added
		// with addOnPageChangeListener to be called. Each callback iterates over a copy, so a
		// listener may add another during the call.
		super.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(pageChangeListeners)) {
					listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(pageChangeListeners)) {
					listener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(pageChangeListeners)) {
					listener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	/**
	 * Adds a listener; every added listener gets all page change callbacks.
	 */
	public void addOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListeners.add(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The image keeps moves while it can pan and every multi-touch move (pinch zoom).
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE
				&& (ev.getPointerCount() > 1 || !canSwipe())) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * True when there is no image on the current page, or it is not wider than its view, or its
	 * last drag hit a horizontal edge.
	 */
	private boolean canSwipe() {
		// findViewWithTag compares tags with equals, so the tag has to be an Integer equal to the
		// current item index. A page without one counts as swipeable.
		View page = findViewWithTag(getCurrentItem());
		TouchImageView image = page != null ? findTouchImageView(page) : null;
		if (image == null || image.getDrawable() == null) {
			return true;
		}
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// Example: a 400-pixel-wide drawable at scale 0.5 is 200 wide. In a 200-wide view that is
		// not wider, so a swipe may start.
		float imageWidthScaled = image.getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
		return imageWidthScaled <= image.getWidth() || image.isOnHorizontalEdge();
	}

	/**
	 * Searches depth first and uses the first TouchImageView it meets.
	 */
	private static TouchImageView findTouchImageView(View view) {
		if (view instanceof TouchImageView) {
			return (TouchImageView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TouchImageView image = findTouchImageView(group.getChildAt(i));
				if (image != null) {
					return image;
				}
			}
		}
		return null;
	}
}
