/*
 * Keeps parsed calendar feeds in a static map keyed by config item id, so results can be reused
 * across CalendarLoader instances for the life of the process. Either method creates the map
 * lazily. init replaces any earlier entry for the id, and getData returns null for an id that was
 * never stored.
 */
package com.beldabex.aploadsegment.calendar;

import com.beldabex.aploadsegment.model.calendar.Rss;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class CalendarDataResultHolder.
 */
public final class CalendarDataResultHolder {

	/** The calendar rss. */
	private static Map<String, Rss> calendarRss;

	/**
	 * Not instantiable.
	 */
	private CalendarDataResultHolder() {
	}

	/**
	 * Stores the data for the given id.
	 * 
	 * @param id
	 *            the id
	 * @param data
	 *            the data
	 */
	public static void init(String id, Rss data) {
		if (calendarRss == null) {
			calendarRss = new HashMap<String, Rss>();
		}
		calendarRss.put(id, data);
	}

	/**
	 * Gets the data.
	 * 
	 * @param id
	 *            the id
	 * @return the data
	 */
	public static Rss getData(String id) {
		if (calendarRss == null) {
			calendarRss = new HashMap<String, Rss>();
		}
		return calendarRss.get(id);
	}
}
