package com.beldabex.aploadsegment.calendar;

import com.beldabex.aploadsegment.model.calendar.Rss;

/**
 * The listener interface for receiving loaded calendar data.
 */
public interface CalendarListener {

	/**
	 * On calendar available.
	 * 
	 * @param rss
	 *            the rss
	 */
	public void onCalendarAvailable(Rss rss);
}
