package com.beldabex.aploadsegment.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Class to simplify some tasks depending on current device
 * 
 * 
 */
public class DeviceScreenHelper {
	public static final String TAG = "DeviceScreenHelper";
	private static boolean isItemVisible = false;

	/**
	 * If current device is tablet, enable autorotation
	 * 
	 * @param activity
	 */
	public static void forceUnspecifiedDeviceOrientation(Activity activity) {
		// On non-tablets the orientation the activity already requested is kept.
		if (isTablet(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Returns true if the screen size class of the current device is large or
	 * bigger.
	 * 
	 * @param activity
	 * @return
	 */
	private static boolean isTablet(Activity activity) {
		// Keeps only the size bits of screenLayout. Large and xlarge both pass because the size
		// constants rise with screen size.
		return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Set progress bar visible or not
	 * 
	 * @param visible
	 */
	public static void setProgressBarVisibility(SherlockActivity activity,
			boolean visible) {
		if (activity != null) {
			// Sets both the platform and the ActionBarSherlock indicator, so the spinner follows
			// the flag with either action bar.
			activity.setProgressBarIndeterminateVisibility(visible);
			activity.setSupportProgressBarIndeterminateVisibility(visible);
		}
	}

	/**
	 * Set progress bar visible or not
	 * 
	 * @param visible
	 */
	public static void setProgressBarVisibility(
			SherlockFragmentActivity sherlockActivity, boolean visible) {
		if (sherlockActivity != null) {
			sherlockActivity.setProgressBarIndeterminateVisibility(visible);
			sherlockActivity
					.setSupportProgressBarIndeterminateVisibility(visible);
		}
	}
	
	/**
	 * Set the text color of a title view from a color string
	 * 
	 * @param context
	 * @param titleView
	 * @param color
	 *            - color string accepted by Color.parseColor
	 */
	public static void setTitleTextColor(Context context, TextView titleView,
			String color) {

		// A null or empty color leaves the text color unchanged. An unparsable string is logged,
		// not thrown.
		if (!TextUtils.isEmpty(color)) {

			try {
				titleView.setTextColor(Color.parseColor(color));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Scale image to fit screen's width
	 * 
	 * @param iv
	 * @param bm
	 */
	public static void scaleImage(ImageView iv, Bitmap bm) {
		if (bm != null) {
			// Height is scaled by the same factor as width to keep the aspect ratio. A 200 px wide
			// bitmap in a 400 px view turns height 150 into 300. getWidth is 0 before layout,
			// which gives height 0.
			double viewWidthToBitmapWidthRatio = (double) iv.getWidth()
					/ (double) bm.getWidth();
			iv.getLayoutParams().height = (int) (bm.getHeight() * viewWidthToBitmapWidthRatio);
			iv.setImageBitmap(bm);
		}
	}

}
