package ch.nth.android.framework.imagegallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Same drag, zoom and bounds behaviour as TouchImageView. In addition, a single tap that is
 * confirmed not to be a double tap is reported to the listener.
 */
public class TouchTapImageView extends ImageView{

	// The different touching modes
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * DRAG on first finger down, ZOOM when a second finger lands more than 10 px away, NONE when
	 * any finger lifts.
	 */
	private int mode = NONE;
	// For matrix transformations
	private Matrix matrix;
	// Stores the previous touched position
	private PointF previousPoint = new PointF();
	private PointF startPoint = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	// The minimum zoom level, set in updateParams. This needs to be 
	// accessible to the double tap listener.
	private float minScale = 1;
	// The maximum scale, set in updateParams. Also needs to be accessible to 
	// double tap listener.
	private float maxScale = 1;
	// The gesture detector to check for double tap
	private GestureDetector gestureDetector;
	// True on the first layout of the image view if a normal scale is 
	// displayed at the beginning.
	private boolean firstLayout = true;
	// Tells the parent that we are on the edge of the image so that it
	// can switch to another image.
	private boolean isOnHorizontalEdge;
	// Tells if the horizontal scrolling is enabled. True by default, can be set 
	// with setHorizontalScrollEnabled.
	private boolean horizontalScrollEnabled; 

	// Link to the tap detect interface
	TouchTapImageViewListener listener = null;

	public TouchTapImageView(Context context){
		this(context, null);
	}

	public TouchTapImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public TouchTapImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initialize the image view
	 */
	private void init(){
		matrix = new Matrix();
		gestureDetector = new GestureDetector(getContext(), new GestureListener());
		isOnHorizontalEdge = false;
		horizontalScrollEnabled = true;
	}

	/**
	 * The gesture listener (used for double tap and single tap)
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			float []values = new float[9];
			matrix.getValues(values);
			float beforeTransScale = values[Matrix.MSCALE_X];
			// Near the fit scale (5% tolerance), double tap doubles the zoom at the tap. Otherwise
			// it scales back to minScale around the origin and relies on fixBounds to re-centre.
			if(beforeTransScale < (minScale * 1.05)){ //Tolerance
				matrix.postScale(2, 2, e.getX(), e.getY()); //Zoom around the tapped point
			} else{
				//If we are already very zoomed, zoom back to min scale
				matrix.postScale(minScale / beforeTransScale, minScale / beforeTransScale);
			}

			fixBounds();
			setImageMatrix(matrix);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires after the detector rules out a double tap, separately from the performClick in
			// onTouchEvent.
			if(listener!=null)listener.onTouchImageViewTap(true);
			return true;
		}

	};

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// Fitting repeats on each layout until a BitmapDrawable has been laid out.
		updateParams(firstLayout);
	}

	/**
	 * Updates the params
	 * @param translate : True to center the image and to apply the right zoom scale depending on the view size
	 */
	private void updateParams(boolean translate){
		setScaleType(ScaleType.MATRIX);
		Drawable drawable = getDrawable();
		if(drawable != null){
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			if(width > 0 && height > 0){
				// Picks the limiting side. For example, a 1080×1920 view and a 2000×1000 image
				// give minScale = 1080 / 2000 = 0.54.
				if(((float)getWidth() / getHeight()) < ((float)width / height)){
					minScale = (float)getWidth() / width;
				} else{
					minScale = (float)getHeight() / height;
				}
				maxScale = 4 * minScale;
				if(translate){
					// At a fit scale of 1.5 or more the current matrix scale is kept.
					if(minScale < 1.5){
						matrix.setScale(minScale, minScale);
					}
					matrix.postTranslate(0, (getHeight() - (drawable.getIntrinsicHeight() * minScale)) / 2);
					if(drawable instanceof BitmapDrawable){
						// Non-bitmap drawables keep firstLayout true and are fitted again on every
						// layout.
						firstLayout = false;
					}
				}
			}
		}
		// Runs on every layout, so a size change re-clamps the current matrix.
		fixBounds();
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Every event is fed to the detector so taps and double taps are seen during drags. Its
		// result is ignored.
		gestureDetector.onTouchEvent(event);
		float []values = new float[9];
		matrix.getValues(values);
		float scale;
		float imageWidthScaled;
		float imageHeightScaled;
		float x;
		float dx;
		float dy;
		if(getDrawable() != null){
			switch(event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
				previousPoint.set(event.getX(), event.getY());
				startPoint.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Fingers 10 px or closer keep the current mode and avoid a near-zero divisor.
				if(oldDist > 10f){
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mode == DRAG){ 
					// Reset on each drag move. It is true whenever the horizontal step ends at 0,
					// including a purely vertical move.
					isOnHorizontalEdge = false;
					//Checking that the image is not out (border)
					x = values[Matrix.MTRANS_X];
					imageWidthScaled = getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
					imageHeightScaled = getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y];
					dx = event.getX() - previousPoint.x;
					dy = event.getY() - previousPoint.y;
					//If the image is smaller than the screen don't scroll
					if(!horizontalScrollEnabled){
						dx = 0;
					} else if(imageWidthScaled > getWidth()){ 
						// Keeps the left edge at or before 0 and the right edge at or past the
						// view width. For example, with a view 1000, an image 1500 and x = -100,
						// dx lies in -400..100.
						if(dx > 0)dx = Math.min(dx, -x);
						if(dx < 0)dx = Math.max(dx, getWidth() - imageWidthScaled - x);
					} else{
						dx = 0;
					}
					if(imageHeightScaled <= getHeight()){
						dy = 0;
					}
					if(dx == 0){
						isOnHorizontalEdge = true;
					}
					matrix.postTranslate(dx, dy);
				}
				else if(mode == ZOOM){
					scale = values[Matrix.MSCALE_X];
					float newDist = spacing(event);
					if(newDist > 10f){
						// Clamped so the scale stays in minScale..maxScale. For example, at scale
						// 2 with ratio 3 and max 4, the applied factor is 2.
						float tScale = newDist / oldDist;
						if(tScale > 1){ //Getting bigger
							tScale = Math.min(tScale * scale, maxScale) / scale;
						}
						else{ //Getting smaller
							tScale = Math.max(tScale * scale, minScale) / scale;
						}
						matrix.postScale(tScale, tScale, mid.x, mid.y);
						oldDist = newDist;
					}
				}
				// Updated on every move for the next step; the click test compares against the down
				// position.
				previousPoint.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				int xDiff = (int)Math.abs(event.getX() - startPoint.x);
				int yDiff = (int)Math.abs(event.getY() - startPoint.y);
				if(xDiff < 15 && yDiff < 15){ //Click
					performClick();
				}
				// Falls through on purpose to reset the mode.
				fixBounds();
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			}
		}
		setImageMatrix(matrix);
		return true;
	}

	/**
	 * Keeps the image within the bounds.
	 */
	private void fixBounds(){
		if(getDrawable() != null){
			float []values = new float[9];
			matrix.getValues(values);
			float x = values[Matrix.MTRANS_X];
			float y = values[Matrix.MTRANS_Y];
			float scale = values[Matrix.MSCALE_X];
			float imageWidthScaled = getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
			float imageHeightScaled = getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y];
			//Centering the vertical
			if(imageHeightScaled < getHeight()){
				// Rebuilds the matrix from scale and x only, dropping any other component.
				matrix.setScale(scale, scale);
				matrix.postTranslate(x, (getHeight() - imageHeightScaled) / 2);
			} else{
				if(y > 0){
					matrix.postTranslate(0, -y);
				}
				if(getHeight() - imageHeightScaled - y > 0){
					matrix.postTranslate(0, getHeight() - imageHeightScaled - y);
				}
			}
			//Centering the horizontal
			if(imageWidthScaled > getWidth()){
				if(x > 0){
					matrix.postTranslate(-x, 0);
				}

				if(getWidth() - imageWidthScaled - x > 0){
					matrix.postTranslate(getWidth() - imageWidthScaled - x, 0);
				}
			} else{
				// Removes x and adds the centring offset. For example, with view 1000, image 600
				// and x = 50, x becomes 200.
				matrix.postTranslate(-x + (getWidth() - imageWidthScaled) / 2, 0);
			}
		}
	}

	/**
	 * Returns if this view is on the edge (which means that a try to move horizontally 
	 * doesn't move the view).
	 * @return
	 */
	public boolean isOnHorizontalEdge(){
		return isOnHorizontalEdge;
	}

	/**
	 * Enable/disable horizontal scroll of the view.
	 * @param enabled
	 */
	public void setHorizontalScrollEnabled(boolean enabled){
		horizontalScrollEnabled = enabled;
	}

	/* Calculate the distance between 2 points. */
	private float spacing(MotionEvent event){
		// Needs at least two pointers in the event.
		return FloatMath.sqrt(
				(MotionEventCompat.getX(event, 0) - MotionEventCompat.getX(event, 1))
				* (MotionEventCompat.getX(event, 0) - MotionEventCompat.getX(event, 1))
				+ (MotionEventCompat.getY(event, 0) - MotionEventCompat.getY(event, 1))
				* (MotionEventCompat.getY(event, 0) - MotionEventCompat.getY(event, 1)));
	}

	/**
	 * The pivot is fixed at the start of the pinch.
	 */
	private void midPoint(PointF point, MotionEvent event){
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Set the tap listener, an interface to get notified when a tap occurs
	 * @param lis : the listener
	 */
	public void setTapListener(TouchTapImageViewListener lis){
		listener = lis;
	}
}
