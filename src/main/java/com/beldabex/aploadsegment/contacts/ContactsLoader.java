/*
 * Loads a contact list in the background and hands it to a listener as a Contacts object parsed
 * from XML with Simple. When the device is connected and the force-refresh preference is set, it
 * optionally logs in, downloads the list to a temp file, renames it into place and copies it to an
 * offline file, then parses the fresh file. Otherwise it reads the offline copy. Parsed data is
 * kept in ContactDataResultHolder, which later non-forced loads reuse without reading any file.
 * The force flag is cleared only after a result reaches the listener.
 */
package com.beldabex.aploadsegment.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.beldabex.android.Utils;
import com.beldabex.aploadsegment.model.contact.Contacts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@SuppressLint("NewApi")
public class ContactsLoader extends AsyncTask<Void, Void, Contacts> {
	
	public static final String FILENAME = "contact.xml";
	private static final String OFFLINE_PREFIX = "offline_";
	private static final String TAG = ContactsLoader.class.getSimpleName();
	
	private Context context;
	private ContactsListener listener;
	private Contacts data;
	private DefaultHttpClient client = new DefaultHttpClient();
	private String url;
	private String loginUrl;
	private boolean forceDataRefresh;
	private SharedPreferences sharedPreferences;
	
	public ContactsLoader(Context context, String url, String loginUrl, ContactsListener listener) {
		this.context = context;
		this.url = url;
		this.loginUrl = loginUrl;
		this.listener = listener;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * On Honeycomb and later the task is put on the thread pool, so it can run beside other
	 * AsyncTasks. Older versions use plain execute. Like any AsyncTask, an instance can be started
	 * only once.
	 */
	public void executeTask() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

		} else {
			execute((Void[]) null);
		}
	}
	
	@Override
	protected void onPreExecute() {
		// request data preview for quick display of contacts
		if (listener != null && data != null) {
			listener.onContactsAvailable(data);
		}
	}
	
	@Override
	protected Contacts doInBackground(Void... params) {
    
		// The flag is kept in a field so that getFromCache and onPostExecute see the value read
		// here, even if the preference changes while the task runs.
		forceDataRefresh = sharedPreferences.getBoolean("SETTINGS_FORCE_CONTACT_DATA_REFRESH", false);
		
	    // Example: if the device is offline but the flag is true, the offline file is still read,
	    // and because forceDataRefresh is true the holder is bypassed and the file is parsed
	    // again. If the device is connected but the flag is false, the holder or the offline file
	    // is used.
	    if (Utils.isDeviceConnected(context) && forceDataRefresh) {
	    	saveToCache();
	    	// If the download returned early or failed, this parses whatever contact.xml an
	    	// earlier download left. If there is none, the read throws and data ends up null.
	    	getFromCache(FILENAME);
	    } else {
	    	getFromCache(OFFLINE_PREFIX + FILENAME);
	    }	
	    
	    return data;
	}
	
	@Override
	protected void onPostExecute(Contacts result) {		
		// The flag is reset only when a listener exists and a non-null result came back. A failed
		// load therefore leaves the flag set, and the next run tries the network again.
		if (listener != null && result != null) {
			listener.onContactsAvailable(result);
			
			// reset force refresh
			if (forceDataRefresh) {
				
			    SharedPreferences.Editor editor = sharedPreferences.edit();
			    editor.putBoolean("SETTINGS_FORCE_CONTACT_DATA_REFRESH", false);
			    editor.commit();
			}
		}
	}
	
	private void saveToCache() {
		HttpResponse getResponse = null;
		InputStream inputstream = null;
		// The body goes to a temp file first, so a broken download never replaces the last
		// complete contact.xml.
		File tempfile = new File(context.getFilesDir(), "temp_" + FILENAME);
		File storefile = new File(context.getFilesDir(), FILENAME); 
		FileOutputStream output = null;
		
		try {
			HttpGet getRequest = new HttpGet(url);		
			// The stored user name and password are posted as a form. The login reply is read to its
			// end, and the same client sends the GET, so cookies set by the login go with it.
			if (!TextUtils.isEmpty(loginUrl)) {
				// The form fields are "user" and "pass". Missing preferences are sent as empty
				// strings.
				HttpPost httppost = new HttpPost(loginUrl);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user", sharedPreferences.getString("SETTINGS_USERNAME", "")));
				nameValuePairs.add(new BasicNameValuePair("pass", sharedPreferences.getString("SETTINGS_PASSWORD", "")));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				EntityUtils.consume(client.execute(httppost).getEntity());
			}
			getResponse = client.execute(getRequest);
			 
			final int statusCode = getResponse.getStatusLine().getStatusCode();
       
			// On any status other than 200 all three files stay as they were. The finally block
			// still runs.
			if (statusCode != HttpStatus.SC_OK) {
				return;
			} 
       
			HttpEntity getResponseEntity = getResponse.getEntity();
			inputstream = getResponseEntity.getContent();
			
			//write to temp file first
			output = new FileOutputStream(tempfile);
			IOUtils.copy(inputstream, output);
			inputstream.close();
			output.close();
			
			//if success, rename file name to the correct name
			tempfile.renameTo(storefile);
			
			//copy file to offline cache in case of no internet connection
			File offline = new File(context.getFilesDir(), OFFLINE_PREFIX + FILENAME);			
			// This copy is the file that every non-forced load reads, so it is refreshed only
			// after a successful download.
			FileUtils.copyFile(storefile, offline);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
        
		} finally {
			try {
				inputstream.close();
				output.close();
       
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}
	
	private void getFromCache(String cacheFilename) {
		Serializer serializer;
		FileInputStream fis = null;

		try {			
			// When not forcing, data already in the holder is returned whatever cacheFilename
			// names. The file is parsed only on a forced refresh or on the first load in the
			// process.
			if (forceDataRefresh || ContactDataResultHolder.getData() == null) {
				fis = new FileInputStream(new File(context.getFilesDir(), cacheFilename));
				serializer = new Persister();
				// With strict set to false, Simple ignores XML elements and attributes that
				// Contacts does not map, so they cause no failure.
				data = serializer.read(Contacts.class, fis, false);
				ContactDataResultHolder.init(data);
				
			} else {
				data = ContactDataResultHolder.getData();
			}
			
		} catch (Exception e) {			
			Log.e(TAG, e.getMessage(), e);
			// Failures of any kind (missing file, parse error) leave data null, so onPostExecute
			// delivers nothing and the holder keeps its previous value.
			data = null;
			
		} finally {
			if (fis != null) {
				try {
					fis.close();
					
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}					
		}
	}
}
