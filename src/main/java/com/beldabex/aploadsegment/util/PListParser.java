/*
 * Wraps an xmlwise property-list parse. parse reads the whole stream as UTF-8 text and stores its
 * top-level dictionary, and getConfigurationWithDefault reads values from it. Until a parse
 * succeeds, every lookup returns its default.
 */
package com.beldabex.aploadsegment.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Reads a property list dictionary, such as the login reply.
 */
public class PListParser {
	private static final String TAG = "PListParser";
	private Map<String, Object> properties = new HashMap<String, Object>();

	public PListParser(InputStream is) {
	}

	/**
	 * Reads the dictionary from the stream; an unreadable reply leaves it empty.
	 */
	public void parse(InputStream is) {
		try {
			properties = Plist.fromXml(IOUtils.toString(is, "UTF-8"));
		} catch (XmlParseException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public String getConfigurationWithDefault(String key, String defaultValue) {
		Object value = properties.get(key);
		// Values that are not strings, such as numbers or booleans, come back through toString.
		return value == null ? defaultValue : value.toString();
	}
}
