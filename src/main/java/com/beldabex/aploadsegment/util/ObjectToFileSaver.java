/*
 * Writes one Simple-XML-annotated object to gallery_temp.xml in the app's files folder on a
 * background thread, replacing any earlier file.
 */
package com.beldabex.aploadsegment.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ObjectToFileSaver extends AsyncTask<Void, Void, Void> {
	private static final String TAG = ObjectToFileSaver.class.getSimpleName();
	private Context context;
	private Object data;

	public ObjectToFileSaver(Context c, Object obj) {
		context = c;
		data = obj;
	}

	@Override
	protected Void doInBackground(Void... params) {
		File savedGalleryFile = new File(context.getFilesDir(),
				"gallery_temp.xml");
		Serializer serializer = new Persister();
		try {
			serializer.write(data, savedGalleryFile);
		} catch (Exception e) {
			// Failures are only logged; callers get no result or callback.
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}
}
