/*
 * Uploads one bitmap to a server on a background thread and reports the server's answer to an
 * ImageUploadListener. The bitmap is JPEG-encoded and posted as a multipart form with a file part
 * and an id part. The reply is read as a property-list XML document, and its imageOriginal and
 * imageThumbnail entries, followed by the guid, fill the shared result list. Callers start it with
 * executeTask. The listener is called once with the still-empty list before the upload and again
 * with the list when the task finishes.
 */
package com.beldabex.aploadsegment.gallery;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class MultiPartPostExecuter extends AsyncTask<Void, Void, ArrayList<String>> {
	private Bitmap bm;
	private String url, imageName, guid;
	private ArrayList<String> result;
	private ImageUploadListener listener;
	
	public MultiPartPostExecuter(Bitmap bm, String url, String imageName, String guid, ImageUploadListener listener) {
		this.bm = bm;
		this.url = url;
		this.imageName = imageName;
		this.guid = guid;
		this.result = new ArrayList<String>();
		this.listener = listener;
	}
	
	/**
	 * On API levels from Honeycomb up the task runs on the shared thread pool, so several uploads
	 * can proceed in parallel; older levels use plain execute.
	 */
	@SuppressLint("NewApi")
	public void executeTask () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
		else
			execute( new Void[] { null } );
	}
	
	@Override
	protected void onPreExecute() {
		// Because result is created in the constructor and is still empty here, the listener first
		// receives an empty list on the UI thread.
		if (listener != null && result != null)
			imageUploaded(result);
	}
	
	private void imageUploaded(ArrayList<String> list) {
		if (listener != null)
			listener.onImageUploaded(list);
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params) {
		HttpClient httpClient;
		BufferedReader reader;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 75 on Bitmap's 0 to 100 scale trades file size against image detail.
			bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			byte[] data = bos.toByteArray();
			httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(url);
			ByteArrayBody bab = new ByteArrayBody(data,
					imageName);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("file", bab);
			reqEntity.addPart("id", new StringBody(guid));
			postRequest.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(postRequest);
			reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String sResponse;
			StringBuilder s = new StringBuilder();
			while ((sResponse = reader.readLine()) != null) {
				s = s.append(sResponse);
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
			
			String s1 = s.toString();
			try {
				Map<String, Object> properties = Plist.fromXml(s1);
				// A missing key makes get return null, so toString throws and the outer catch logs
				// it. Both values are read before any add, so the list then stays empty instead of
				// holding half a result.
				String imageOriginal = properties.get("imageOriginal").toString();
				String imageThumbnail = properties.get("imageThumbnail").toString();
				result.add(imageOriginal);
				result.add(imageThumbnail);
				result.add(guid);
			} catch (XmlParseException e) {
				Log.e( e.getClass().getName(), e.getMessage(), e );
			}
		} catch (Exception e) {
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(ArrayList<String> list) {
		if (listener != null && result != null) {
			this.result = list;
			imageUploaded(list);
		}
	}
}
