/*
 * Holds one event entry read from XML by the Simple framework: optional title, description, start
 * and end times, flags and enclosures. It also carries a registration status that is kept only in
 * memory and in Java serialization. The start and end strings are turned into epoch milliseconds
 * on demand through one shared parsing helper.
 */
package com.beldabex.aploadsegment.model.calendar;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "item")
public class EventItem implements Serializable {
	private static final long serialVersionUID = 4274032331288187594L;

	@Element(required = false)
	public String title;
	@Element(required = false)
	public String subtitle;

	@Element(required = false)
	public String description;
	@Element(required = false)
	@Namespace(prefix = "nthrss")
	public String eventStartDate;
	@Element(required = false)
	@Namespace(prefix = "nthrss")
	public String eventEndDate;

	@Element(name = "public", required = false)
	public String share = new String();
	@Element(required = false)
	public String upload = new String();
	@Element(required = false)
	@Namespace(prefix = "nthrss")
	public String eventSubscribed = new String();

	@Element(required = false)
	public String pubDate;
	@Element(required = false)
	public int guid;

	@ElementList(inline = true, required = false)
	public List<EventItemEnclosure> enclosure;
	/**
	 * This field is not annotated, so XML parsing leaves it at UNDEFINED until setRegistered is
	 * called.
	 */
	private RegisterStatus registered = RegisterStatus.UNDEFINED;

	/*
	 * Calendar register status
	 */
	public RegisterStatus getRegistered() {
		return registered;
	}

	public void setRegistered(RegisterStatus registered) {
		this.registered = registered;
	}

	public long getEventStartDateTime() {

		return getDateTime(eventStartDate);
	}

	public long getEventEndDateTime() {

		return getDateTime(eventEndDate);
	}

	private long getDateTime(String datetimeString) {
		return getDateTime("yyyy-MM-dd HH:mm:ss", datetimeString);
	}

	/**
	 * Builds a new SimpleDateFormat in the default time zone on each call. A null value, or text
	 * that does not fit the pattern such as a date with no time part, throws inside the try, and
	 * the exception is swallowed so the method returns -1.
	 */
	private long getDateTime(String pattern, String datetimeString) {
		long l = -1;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			Date date = sdf.parse(datetimeString);
			l = date.getTime();
		} catch (Exception e) {
		}
		return l;
	}

	public List<EventItemEnclosure> getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(List<EventItemEnclosure> enclosure) {
		this.enclosure = enclosure;
	}

	/*
	 * Register status model
	 */
	public enum RegisterStatus {
		REGISTERED, UNREGISTERED, UNDEFINED;
	}
}
