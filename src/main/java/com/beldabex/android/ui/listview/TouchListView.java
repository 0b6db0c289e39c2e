/*
 * Reorders rows by drag and drop without touching the adapter during the drag. A down on a row's
 * grabber starts a drag in onInterceptTouchEvent, which routes the rest of the gesture to
 * onTouchEvent. startDrag sets the drag state fields, moveDrag updates them on every move and
 * stopDrag clears them. drawChild and dispatchDraw read that state to hide the source row, shift
 * the other rows and draw a bitmap copy of the row at the finger. On release the drop listener
 * gets the source and landing positions, or the remove listener gets the source when the row was
 * flung or slid off; changing the adapter is left to them.
 */
package com.beldabex.android.ui.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import ch.nth.android.framework.R;

/**
 * List whose rows can be reordered by dragging their grabber view, and optionally removed by
 * sliding or flinging them sideways.
 * <p>
 * Attributes: normal_height is the height of a row, expanded_height the height of a row plus the
 * room opened where the dragged row would land, grabber the id of the view in each row that
 * starts a drag, dragndrop_background the colour behind the dragged row, remove_mode one of
 * none, fling, slide (more than half the width either way), slideRight (released in the right
 * quarter) or slideLeft (released in the left quarter).
 * <p>
 * While dragging, the row is drawn at the finger, its own place is closed and the other rows are
 * drawn shifted to show where it would land. The rows themselves are not changed.
 */
public class TouchListView extends ListView {

	/**
	 * from and to are adapter positions; drop is called only when they differ and the row was not
	 * removed.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * which is the adapter position the drag started at.
	 */
	public interface RemoveListener {
		void remove(int which);
	}

	// Values of the remove_mode attribute
	private static final int REMOVE_NONE = -1;
	/**
	 * Fling mode needs the gesture detector built in the constructor; the slide modes are checked
	 * by isSlidOff on release.
	 */
	private static final int REMOVE_FLING = 0;
	private static final int REMOVE_SLIDE = 1;
	private static final int REMOVE_SLIDE_RIGHT = 2;
	private static final int REMOVE_SLIDE_LEFT = 3;

	private final int normalHeight;
	private final int expandedHeight;
	private final int grabberId;
	private final int dragBackground;
	private final int removeMode;

	/** Only in fling mode; sees the events of a drag to catch a sideways fling. */
	private GestureDetector flingDetector;

	private DropListener dropListener;
	private RemoveListener removeListener;

	/** Position of the dragged row, INVALID_POSITION when there is no drag. */
	private int srcPos = INVALID_POSITION;
	/** Position the dragged row would be dropped at. */
	private int dragPos;
	/** Copy of the dragged row, drawn at the finger. */
	private Bitmap dragBitmap;
	private int dragLeft;
	/** Finger y minus the top of the dragged row when the drag started. */
	private int grabOffsetY;
	private int downX;
	private int dragX;
	private int dragY;
	private boolean flung;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		normalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
		// Defaults to normalHeight, which opens no extra room at the landing place.
		expandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, normalHeight);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, Color.TRANSPARENT);
		removeMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
		a.recycle();

		// Only fling mode builds a detector, and onTouchEvent feeds it only when it exists.
		if (removeMode == REMOVE_FLING) {
			flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// Only a mostly sideways fling marks the drag for removal; a vertical fling is
					// still consumed but changes nothing.
					if (Math.abs(velocityX) > Math.abs(velocityY)) {
						flung = true;
					}
					return true;
				}
			});
		}
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// Child indices count from the first visible row, so the adapter position is
				// turned into a child index.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (isOnGrabber(row, x, y)) {
					// Taking the gesture here sends it, from this down on, to onTouchEvent
					startDrag(row, position, x, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without an active drag the list scrolls and clicks as usual.
		if (srcPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		if (flingDetector != null) {
			flingDetector.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		// After interception the down that started the drag also arrives here and moves the drag
		// like any move.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			moveDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// Updates the landing position from the release point before it is read.
			moveDrag(x, y);
			int from = srcPos;
			int to = dragPos;
			// Read before stopDrag, which resets srcPos.
			boolean remove = flung || isSlidOff(x);
			// The drag ends before the listeners run, so the list draws normally again whatever
			// they do to the adapter.
			stopDrag();
			if (remove) {
				if (removeListener != null) {
					removeListener.remove(from);
				}
			} else if (to != from && dropListener != null) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// Every event of a drag is consumed, including cancel.
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (srcPos == INVALID_POSITION) {
			return super.drawChild(canvas, child, drawingTime);
		}
		// Turns the child index back into an adapter position.
		int position = getFirstVisiblePosition() + indexOfChild(child);
		if (position == srcPos) {
			// Drawn at the finger instead, in dispatchDraw
			return false;
		}
		// Rows below the dragged one move up into its place; rows from the landing index on move
		// down to open room for it.
		int offset = 0;
		int index = position;
		// Example with normalHeight 50, expandedHeight 80, srcPos 2 and dragPos 4: row 3 moves up
		// 50; row 5 gets index 4, so it moves by -50 + 30 = -20; row 1 stays where it is.
		if (position > srcPos) {
			offset -= normalHeight;
			index--;
		}
		if (index >= dragPos) {
			offset += expandedHeight - normalHeight;
		}
		canvas.save();
		canvas.translate(0, offset);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (srcPos != INVALID_POSITION && dragBitmap != null) {
			int left = dragLeft;
			// The copy follows the finger sideways only when some remove mode is on.
			if (removeMode != REMOVE_NONE) {
				left += dragX - downX;
			}
			// Subtracting the grab offset keeps the point first touched under the finger.
			canvas.drawBitmap(dragBitmap, left, dragY - grabOffsetY, null);
		}
	}

	/**
	 * True when (x, y), in list coordinates, falls on the grabber view of the row.
	 */
	private boolean isOnGrabber(View row, int x, int y) {
		// A row without the grabber id never starts a drag.
		View grabber = row.findViewById(grabberId);
		if (grabber == null) {
			return false;
		}
		int left = row.getLeft();
		int top = row.getTop();
		// Adds up the offsets of the grabber and of each parent below the row, which gives the
		// grabber's bounds in list coordinates; the grabber has to be a descendant of the row.
		for (View v = grabber; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + grabber.getWidth() && y >= top && y < top + grabber.getHeight();
	}

	private void startDrag(View row, int position, int x, int y) {
		srcPos = position;
		dragPos = position;
		dragLeft = row.getLeft();
		grabOffsetY = y - row.getTop();
		downX = x;
		dragX = x;
		dragY = y;
		flung = false;
		dragBitmap = null;
		// A row not laid out yet has no size; the drag then goes on without a drawn copy.
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dragBitmap);
			// The background is painted first so a transparent row still shows against it.
			canvas.drawColor(dragBackground);
			row.draw(canvas);
		}
		invalidate();
	}

	private void moveDrag(int x, int y) {
		dragX = x;
		dragY = y;
		int position = targetAt(y);
		// A point on a divider keeps the last landing position.
		if (position != INVALID_POSITION) {
			dragPos = position;
		}
		invalidate();
	}

	private void stopDrag() {
		srcPos = INVALID_POSITION;
		dragBitmap = null;
		invalidate();
	}

	/**
	 * Position of the row at height y. Above the first row gives the first visible position,
	 * below the last row the last one, and between rows (on a divider) INVALID_POSITION.
	 */
	private int targetAt(int y) {
		// Sampled at mid-width, so the finger's horizontal position does not matter.
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION && getChildCount() > 0) {
			if (y < getChildAt(0).getTop()) {
				position = getFirstVisiblePosition();
			} else if (y >= getChildAt(getChildCount() - 1).getBottom()) {
				position = getLastVisiblePosition();
			}
		}
		return position;
	}

	/**
	 * True when a row released at x has been slid far enough sideways to be removed.
	 */
	private boolean isSlidOff(int x) {
		// With a width of 400: slide needs more than 200 pixels from the down point either way,
		// slideRight a release right of 300, and slideLeft a release left of 100. Fling and none
		// never remove here.
		switch (removeMode) {
		case REMOVE_SLIDE:
			return Math.abs(x - downX) > getWidth() / 2;
		case REMOVE_SLIDE_RIGHT:
			return x > getWidth() * 3 / 4;
		case REMOVE_SLIDE_LEFT:
			return x < getWidth() / 4;
		default:
			return false;
		}
	}
}
