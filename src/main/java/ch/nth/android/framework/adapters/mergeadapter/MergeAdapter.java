/*
 * Joins several list adapters into one list by laying their items end to end. Every position-based
 * call walks the pieces in order, subtracting each piece's count until the position falls inside
 * one, then asks that piece with the local position. Plain views are wrapped in a private
 * ViewsAdapter piece, so every piece is a ListAdapter. One shared observer is registered on every
 * added piece and turns any change in a piece into a change notification of the merged adapter.
 * View types are offset per piece, so recycling never mixes views of different pieces.
 */
package ch.nth.android.framework.adapters.mergeadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One adapter made of pieces shown one after the other: whole adapters and plain views. A change
 * in any added adapter is passed on to this adapter's observers.
 */
public class MergeAdapter extends BaseAdapter {

	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

	/**
	 * Shared by all pieces and never unregistered in this class, so a piece keeps notifying this
	 * adapter for as long as it is held.
	 */
	private final DataSetObserver pieceObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * Appends an adapter as the next piece.
	 */
	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		// Registered before notifying, so observers of the merged list see the new count at once
		// and later changes in the piece are forwarded too.
		adapter.registerDataSetObserver(pieceObserver);
		notifyDataSetChanged();
	}

	/**
	 * Appends a view that is not enabled (not clickable).
	 */
	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		addViews(Collections.singletonList(view), enabled);
	}

	/**
	 * Appends views that are not enabled (not clickable).
	 */
	public void addViews(List<View> views) {
		addViews(views, false);
	}

	public void addViews(List<View> views, boolean enabled) {
		// Views added in one call become one piece; addView makes a piece of a single view.
		addAdapter(new ViewsAdapter(views, enabled));
	}

	/**
	 * Returns the pieces in display order; views added together form one piece.
	 */
	public List<ListAdapter> getPieces() {
		// Returns the internal list itself, not a copy.
		return pieces;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Example with pieces of 2 and 3 items: position 3 is not below 2, so it becomes 1 and the
		// second piece returns its item 1. A position past the total gives null.
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getItemId(position);
			}
			position -= size;
		}
		// Gives -1 when the position is past the last piece.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Two ArrayAdapters with one type each give 2.
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getViewTypeCount();
		}
		// A list needs at least one view type, even before anything is added.
		return Math.max(count, 1);
	}

	/**
	 * Each piece's view types are shifted past those of the pieces before it. A negative type
	 * (not recycled) is kept as it is.
	 */
	@Override
	public int getItemViewType(int position) {
		// With pieces of 2 and 3 items, each of one type, position 3 moves past the first piece
		// and the offset becomes 1, so the second piece's type 0 is reported as 1. A position past
		// the end is ignored for recycling.
		int offset = 0;
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : offset + type;
			}
			position -= size;
			offset += piece.getViewTypeCount();
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False so the list checks isEnabled per position, since view pieces can be disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	/**
	 * Piece holding plain views. They are returned as they are and never recycled.
	 */
	private static class ViewsAdapter extends BaseAdapter {

		private final List<View> views;

		private final boolean enabled;

		ViewsAdapter(List<View> views, boolean enabled) {
			// Copies the list, so later changes to the caller's list do not change the piece.
			this.views = new ArrayList<View>(views);
			this.enabled = enabled;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object getItem(int position) {
			return views.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are local positions, so two pieces can report the same id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			// A negative type keeps the list from recycling these views, which must stay the same
			// instances; the outer adapter passes negative types on unshifted.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return enabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}
	}
}
