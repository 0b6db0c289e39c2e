/*
 * Runs the startup sequence of loading the configuration, showing its splash image, downloading
 * the resource archive and then opening the home activity that a subclass names. onCreate reads an
 * optional push payload and starts ConfigLoader with this activity as the listener.
 * onConfigurationAvailable starts ZipDownloader, whose callback onDownloadedZipAvailable writes
 * preference defaults. It then either opens home directly or first posts the stored credentials
 * through PostLoginData, in which case onPostDataSubmitted opens home. Both paths share the
 * startActivity flag, and push registration is started on every completed download.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.google.android.gcm.GCMRegistrar;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.ServerUtilities;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.config.ZipDownloadListener;
import com.beldabex.aploadsegment.config.ZipDownloader;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.PostLoginData;
import com.beldabex.aploadsegment.util.PostLoginDataListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SplashAbstract Activity is displayed once the user opens the Apload Segment app.
 * This activity also loads the configuration file and downloads the ZIP resources.
 */
@SuppressLint("ParserError")
public abstract class SplashAbstract extends SherlockActivity implements ConfigurationListener, ZipDownloadListener, PostLoginDataListener{

	/**
	 * Key in the default preferences; a non-empty value there makes onCreate hide the progress
	 * bar.
	 */
	public static final String SPLASH_IMAGE_STR = "splash_image";
	public static final String TAG = "Splash";
	/** Path of the app's files directory, ending with a slash */
	public static String splashSavePath;	
	
	/** Splash image name */
	public static String splashImageName = "apload_splashImage.png";
	
	/** Imageview for the splash image */
	private ImageView imageview;
	
	/** ProgressBar that is displayed on start */
	private ProgressBar progressBar;
	
	/** AsyncTask to load configuration file from the repository */
	private ConfigLoader configLoader;
	
	/** Config item to hold current configuration settings */
	private Config config = new Config();
	
	/** GCM module extra */
	private String moduleStr = "";
	
	/** GCM guid extra */
	private String guidStr = "";
	
	/**
	 * Set by whichever of onDownloadedZipAvailable or onPostDataSubmitted opens home first, so
	 * home is started and this activity finished at most once.
	 */
	private boolean startActivity = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The field is static, so it holds the path written by the most recently created instance.
		splashSavePath = getBaseContext().getFilesDir() + "/";
		getSupportActionBar().hide();	//hide actionbar
		Bundle extras = getIntent().getExtras();
        // The payload is a JSON string, and getString throws if a key is missing. If "module" is
        // absent, guidStr is already set while moduleStr stays "", and the exception is only
        // logged.
        if (extras != null && extras.containsKey("gcm_data")) {
            String gcm_data = extras.getString("gcm_data");
            try {
				JSONObject jObject = new JSONObject(gcm_data);			 	 
				guidStr = jObject.getString("guid");
				moduleStr = jObject.getString("module");				
				Log.i(TAG, "guidStr: " + guidStr + " moduleStr: " + moduleStr + " full:" + gcm_data);
			} catch (JSONException e) {				
				Log.e(TAG, e.getMessage(), e);
			}
        }
		imageview = (ImageView) findViewById(R.id.splash_imageview);
		progressBar = (ProgressBar) findViewById(R.id.splash_progressbar);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		/**
		 * If there is already a downloaded splash image, hide the progress bar.
		 * Otherwise show it.
		 */		
		if (!prefs.getString(SPLASH_IMAGE_STR, "").equals("")) {
			// A splash image was recorded earlier, so no spinner is shown while the configuration
			// loads.
			progressBar.setVisibility(View.INVISIBLE);
		} else {			
			progressBar.setVisibility(View.VISIBLE);
		}
		// The result comes back through onConfigurationAvailable on this activity.
		configLoader = new ConfigLoader(this, getString(R.string.config_url), this);
		configLoader.executeTask();
	}

	/**
	 * onConfigurationAvailable method is called from the configLoader.
	 * ZipDownloader is started and passed the url of the resources.
	 * Once the resources are loaded it will set up the Homeactivity.
	 * 
	 * @param config
	 *          Config file
	 */
	@Override
  public void onConfigurationAvailable(Config config) {

		/**
		 * If the config file is retrieved the splash image is set in the imageview.
		 */
    if (config != null) {
    	progressBar.setVisibility(View.INVISIBLE);
    	// The URL joins the domain and the splash path with one slash, so domain d and splash s
    	// give d/s.
    	String imageUrl = config.getDomain() + "/" + config.getSplash();	//splash url
			AQuery aq = new AQuery(imageview);
			// AQuery's flags turn off the memory cache and keep the file cache for this image.
			aq.id(imageview).image(imageUrl, false, true);
			// This stored config is what is later passed to home as extra_tabs.
			this.config = config;
    }

		String urlStr = config.getDomain() + "/" + config.getResource_archive();
		// When the archive is downloaded and extracted, ZipDownloader calls
		// onDownloadedZipAvailable.
		new ZipDownloader(this, urlStr, this).executeTask();
  }
  
	/** Open the HomeActivity when the resources have been downloaded and extracted */
	@Override
	public void onDownloadedZipAvailable() {		
		
		// These extras are only used on the not-logged-in path; onPostDataSubmitted builds its own
		// intent with the same extras.
		Intent intent = new Intent(this, getHomeClass());
		intent.putExtra("extra_tabs", config);
		intent.putExtra("extra_gcm_module", moduleStr);
		intent.putExtra("extra_gcm_guid", guidStr);
		String loginFeed = "";
		// The last module whose id equals "login", ignoring case, wins. With none, loginFeed stays
		// "" and feedUrl ends in "/".
		if (config.getModules() != null) {
			for(int i = 0; i < config.getModules().size(); i++) {
				if (config.getModules().get(i) != null) {
					if (config.getModules().get(i).getId().equalsIgnoreCase("login")) {
						loginFeed = config.getModules().get(i).getFeed();
					}
				}
			}
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String usernameStr = settings.getString("SETTINGS_USERNAME", "");
		String passwordStr = settings.getString("SETTINGS_PASSWORD", "");
		boolean isLoggedIn = settings.getBoolean("SETTINGS_IS_LOGGED_IN", false);
		String feedUrl = config.domain + "/" + loginFeed;				
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SETTINGS_FORCE_GALLERY_DATA_REFRESH", true);
        editor.putBoolean("SETTINGS_FORCE_GALLERY_DATA_REFRESH", true);
        editor.putBoolean("SETTINGS_FORCE_CALENDAR_DATA_REFRESH", true);
        editor.putBoolean("SETTINGS_FORCE_CONTACT_DATA_REFRESH", true);
        editor.putBoolean("SETTINGS_FORCE_BLOG_DATA_REFRESH", true);
        editor.putString("SETTINGS_LOGIN_URL", feedUrl);
        
        // The snapshot is read before commit, so containsKey only sees keys saved on earlier runs.
        // A user's existing choice is kept, and only new blog, calendar or gallery modules get a
        // default of true. For example, a blog module with id n gets SETTINGS_NOTIFICATIONS_n only
        // if that key is absent.
        Map<String, ?> prefs = settings.getAll();
        	        
		for(int i = 0; i < config.getModules().size(); i++) {
			ConfigItem item = config.getModules().get(i);
			String id = item.getId();
			String type = item.getType();
			if(!TextUtils.isEmpty(id)) {
				if (!TextUtils.isEmpty(type)) {
					if("blog".equalsIgnoreCase(type) || "calendar".equalsIgnoreCase(type) || "gallery".equalsIgnoreCase(type)) {
						String key = "SETTINGS_NOTIFICATIONS_" + id;
						if(!prefs.containsKey(key))
							editor.putBoolean(key, true);
					}
				}				
			}
		}        
		editor.commit();
		// For a logged-in user, home is opened only after the login post answers, in
		// onPostDataSubmitted.
		if(isLoggedIn) {	
		    new PostLoginData(this, feedUrl, usernameStr, passwordStr, this).executeTask();
		}
		else {
			if (!startActivity) {
				startActivity = true;
				startActivity(intent);
				super.finish();
			}
		}
		// Registration runs on both paths; the default user name is requested only when nobody is
		// logged in.
		boolean sendDefaultUserName = !isLoggedIn;
		new RegisterDeviceForPushNotifications(getApplicationContext(), sendDefaultUserName).executeTask();
		
	}    
	
	/**
	 * Subclasses name the activity that both launch paths open.
	 */
	protected abstract Class<? extends SherlockFragmentActivity> getHomeClass();

	/**
	* AsyncTask that registers an app for receiving the push notifications
	*/
	@SuppressLint({ "ParserError", "NewApi" })
	public class RegisterDeviceForPushNotifications extends AsyncTask<Void, Void, Void> {
		private Context context;
		private boolean sendDefaultUserName = true;
		
		/**
		* Creates a new <code>AsyncTask</code> for posting the GCM registration id to the SeCT
		* @param context Context in which the <code>AsyncTask</code> is executed
		* @param sendDefaultUserName Boolean that tells whether to send the default
		* user name or not
		*/
		public RegisterDeviceForPushNotifications(Context context, boolean sendDefaultUserName) {
			this.context = context;
			this.sendDefaultUserName = sendDefaultUserName;
	    } 
		
		// From Honeycomb on, the thread-pool executor lets this run alongside other tasks such as
		// PostLoginData; older versions use plain execute.
		public void executeTask() {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			else
				execute((Void[])null);
		}
		
	    @Override
	    protected Void doInBackground(Void... unused) {	    	
	    	// An empty id means the device is not registered yet: registration is requested and
	    	// nothing is sent this run. A non-empty id is sent to the server on every launch.
	    	final String token = GCMRegistrar.getRegistrationId(context);
	        if (token.equals("")) {
	        	GCMRegistrar.register(getApplicationContext(), getString(R.string.google_project_id));
	        } else {
	        	Log.v(TAG, "Already registered for push notifications");
	        }
    		if (!TextUtils.isEmpty(token)) {
    			ServerUtilities.sendGCMTokenToSeCT(getApplicationContext(), token, sendDefaultUserName);
    		}
    		return null;
	    }	    
	}

	@Override
	public void onPostDataSubmitted(ArrayList<String> memberData) {
		Intent intent = new Intent(this, getHomeClass());				
		// Exactly two entries, access token then full name, are stored; any other result skips
		// storing but still opens home.
		if(memberData != null && memberData.size() == 2) {					
			String accessToken = memberData.get(0);
			String fullName = memberData.get(1);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("EXTRA_ACCESS_TOKEN", accessToken);
			editor.putString("SETTINGS_FULL_NAME", fullName);
			editor.commit();
		}
		if (!startActivity) {
			startActivity = true;
			intent.putExtra("extra_tabs", config);
			intent.putExtra("extra_gcm_module", moduleStr);
			intent.putExtra("extra_gcm_guid", guidStr);
			startActivity(intent);
			super.finish();	
		}	
	}	
}
