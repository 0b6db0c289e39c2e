/*
 * Orders TabElement objects by ascending position, returning -1, 0 or 1. Equal positions compare
 * as equal, so sorting keeps them tied. Comparing rather than subtracting avoids int overflow.
 */
package com.beldabex.aploadsegment.config;

import java.util.Comparator;

public class TabsSortByPosition implements Comparator<TabElement>
{
	@Override
	public int compare(TabElement entry, TabElement anotherEntry)
	{
		//Compare entries by position
		int result = 0;
		
		int pos1 = entry.getPosition();
		int pos2 = anotherEntry.getPosition();
		
		if (pos1 > pos2)
			result = 1;
		else if (pos1 < pos2)
			result = -1;
                                              
		return result;
	}
}
