/*
 * Part of the host stand-in: ends the app's process after each test, as Android would. Robolectric
 * gives every test fresh preferences, files and activities but keeps static fields, so what the
 * process loses when it ends is dropped here: the configuration and feeds the app keeps in memory
 * and the image downloads AQuery still has under way.
 */
package com.beldabex.mio.host;

import java.lang.reflect.Method;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.util.ReflectionHelpers;

import com.androidquery.callback.AjaxCallback;
import com.beldabex.aploadsegment.blog.BlogDataResultHolder;
import com.beldabex.aploadsegment.calendar.CalendarDataResultHolder;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.contacts.ContactDataResultHolder;
import com.beldabex.aploadsegment.gallery.GalleryDataResultHolder;

public class ProcessEnd extends DefaultTestLifecycle {

	@Override
	public void afterTest(Method method) {
		end();
		super.afterTest(method);
	}

	/**
	 * Drops what the app's process keeps in memory; the next launch starts as a new process.
	 */
	public static void end() {
		// Unlike a real process end, which loses all static state, only these fields are reset;
		// other static fields keep their values.
		ReflectionHelpers.setStaticField(ConfigLoader.class, "data", null);
		ReflectionHelpers.setStaticField(BlogDataResultHolder.class, "blogRss", null);
		ReflectionHelpers.setStaticField(CalendarDataResultHolder.class, "calendarRss", null);
		ReflectionHelpers.setStaticField(ContactDataResultHolder.class, "contactRss", null);
		ReflectionHelpers.setStaticField(GalleryDataResultHolder.class, "galleryData", null);
		AjaxCallback.cancel();
	}
}
