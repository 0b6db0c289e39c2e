/*
 * Supplies the pages of an image gallery, one page per enclosure of a single ChannelItem. Each
 * page gets a TouchImageView that AQuery fills from the enclosure's url. When the bitmap arrives,
 * it is rescaled to fit the device display. Every page sends its touches through one shared
 * GestureDetector. onTouch records which page was touched, so a confirmed single tap can report
 * that page's position to the registered GalleryImageActionListener.
 */
package com.beldabex.aploadsegment.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import ch.nth.android.framework.imagegallery.TouchImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.beldabex.android.ui.imagegallery.ImageGalleryAdapter;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.channel.ChannelItem;

public class GalleryImagesAdapter extends ImageGalleryAdapter implements OnTouchListener {

    private LayoutInflater inflater;

    private ChannelItem item;

    /**
     * Set on every touch so that GestureListener, which gets only the MotionEvent, can read the
     * touched page's position tag.
     */
    private View currentView;

    private GestureDetector gestureDetector;

    private Activity activity;

    private GalleryImageActionListener listener;

    public GalleryImagesAdapter(Activity activity, ChannelItem item) {
	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	this.item = item;
	this.activity = activity;
	gestureDetector = new GestureDetector(activity, new GestureListener());
    }

    @Override
    public View getView(int position) {

	// A new view is inflated for every call, and its tag holds the position that is later reported
	// on a tap.
	View view = inflater.inflate(R.layout.gallery_images_item, null);
	view.setTag(position);
	view.setOnTouchListener(this);

	TouchImageView imageview = (TouchImageView) view.findViewById(R.id.gallery_images_item_image);
	AQuery aq = new AQuery(imageview);
	// The callback first shows the downloaded bitmap, then replaces it with a copy scaled to the
	// screen.
	aq.id(imageview).image(item.enclosure.get(position).url, false, false, 0, 0, new BitmapAjaxCallback() {

	    @Override
	    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		iv.setImageBitmap(bm);
		scaleImageToDeviceResolution(iv);
	    }

	});

	return view;
    }

    @Override
    public int getCount() {
	return item.enclosure.size();
    }

    public void setGalleryImageActionListener(GalleryImageActionListener listener) {
	this.listener = listener;
    }

    public interface GalleryImageActionListener {

	void onGalleryImageClick(int position);

    }

    @Override
    public int getItemPosition(Object object) {
	// POSITION_NONE is returned for every object, whatever page it is.
	return POSITION_NONE;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	currentView = v;
	// The result is true only for a confirmed single tap while a listener is set. Otherwise it is
	// whatever the default gesture handling returns.
	return gestureDetector.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
	    if (listener != null) {
		// The tag is the Integer set in getView, so this cast matches it.
		listener.onGalleryImageClick((Integer) currentView.getTag());
		return true;
	    } else {
		return super.onSingleTapConfirmed(e);
	    }
	}

    }

    /**
     * Scales the bitmap by the smaller of the two screen-to-image ratios, which keeps its aspect
     * ratio and fits it within the display. For a 500x500 image on a 1080x1920 screen, the width
     * ratio is 2.16 and the height ratio is 3.84, so 2.16 is used and the result is 1080x1080.
     * Small images are enlarged and large ones reduced.
     */
    private void scaleImageToDeviceResolution(ImageView imageview) {

	if (imageview != null) {
	    Drawable drawableBase = imageview.getDrawable();

	    if (drawableBase instanceof BitmapDrawable) {
		BitmapDrawable drawable = (BitmapDrawable) drawableBase;
		final Bitmap bmp = drawable.getBitmap();
		final int iWidth = bmp.getWidth();
		final int iHeight = bmp.getHeight();
		if (activity != null) {
		    Display display = activity.getWindowManager().getDefaultDisplay();
		    DisplayMetrics dm = new DisplayMetrics();
		    display.getMetrics(dm);
		    final int dWidth = dm.widthPixels;
		    final int dHeight = dm.heightPixels;
		    float sWidth = (float) dWidth / iWidth;
		    float sHeight = (float) dHeight / iHeight;
		    if (sWidth > sHeight) {
			sWidth = sHeight;
		    } else {
			sHeight = sWidth;
		    }
		    Matrix matrix = new Matrix();
		    matrix.postScale(sWidth, sHeight);
		    // A new filtered bitmap is built, and the original stays in the drawable that is
		    // replaced next.
		    Bitmap newImage = Bitmap.createBitmap(bmp, 0, 0, iWidth, iHeight, matrix, true);
		    imageview.setImageBitmap(newImage);
		}
	    }
	}

    }

}
