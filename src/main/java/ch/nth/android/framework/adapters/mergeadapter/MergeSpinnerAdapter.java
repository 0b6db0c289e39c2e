/*
 * Builds spinner drop-down rows by delegating each position to the merged piece that owns it, and
 * refuses the view-adding methods with a runtime exception.
 */
package ch.nth.android.framework.adapters.mergeadapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public class MergeSpinnerAdapter extends MergeAdapter {
	@Override
	public View getDropDownView(int position, View convertView, 
                              ViewGroup parent) {
	    // Pieces are scanned in order, e.g. counts 3 and 5 with position 4 reach the second piece
	    // as position 1.
	    for (ListAdapter piece : getPieces()) {
	      int size=piece.getCount();
	
	      if (position<size) {					//found section with it
	        // Each piece reached here must implement SpinnerAdapter, else the cast throws.
	        return(((SpinnerAdapter)piece).getDropDownView(position, convertView, parent)); 
	      }
	
	      position-=size;
	    }
	
	    // Reached when position is at or past the total count.
	    return(null);
	}
	
	/**
	 * Throws a runtime exception
	 */
	@Override
	public void addView(View view) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}
	
	/**
	 * Throws a runtime exception
	 */
	@Override
	public void addView(View view, boolean enabled) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}
	
	/**
	 * Throws a runtime exception
	 */
	@Override 
	public void addViews(List<View> views) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}
	
	/**
	 * Throws a runtime exception
	 */
	@Override 
	public void addViews(List<View> views, boolean enabled) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}
}
