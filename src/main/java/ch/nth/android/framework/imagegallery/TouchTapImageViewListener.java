/*
 * Callback for image taps; confirmed single taps arrive with true.
 */
package ch.nth.android.framework.imagegallery;

public interface TouchTapImageViewListener{
	public void onTouchImageViewTap(boolean confirmed);
}
