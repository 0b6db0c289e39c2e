/*
 * Builds an abstract settings screen from a Config passed in the launching intent. It shows or
 * hides a login form, adds one notification toggle for each blog, calendar or gallery module the
 * user may see, and links to a tab reorder screen that the subclass supplies. All state lives in
 * the default SharedPreferences. Logging in saves the credentials and starts PostLoginData, which
 * reports back through onPostDataSubmitted to store the token and full name. Every toggle, login
 * and logout then runs RegisterDeviceForPushNotifications, which sends the GCM id with the current
 * login state, while a separate task downloads the action bar icon.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.beldabex.android.Utils;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.ServerUtilities;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;
import com.beldabex.aploadsegment.util.PostLoginData;
import com.beldabex.aploadsegment.util.PostLoginDataListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/***
 * This class contains all of the logic needed for Application settings.
 * 
 * It will be resolving username and password for user who wants to login,
 * reordering tab sequence and turning on/off notifications.
 * 
 */

@SuppressLint("ParserError")
public abstract class SettingsAbstract extends SherlockActivity implements
		OnClickListener, PostLoginDataListener {

	/**
	 * Log tag for this activity and its inner tasks.
	 */
	public static final String TAG = "Settings";

	/**
	 * Although its value starts with EXTRA, it serves here as the SharedPreferences key for the
	 * login token. An empty string means there is no token.
	 */
	public static final String SETTINGS_ACCESS_TOKEN = "EXTRA_ACCESS_TOKEN";
	public static final String SETTINGS_MAIN_ICON_URL = "SETTINGS_MAIN_ICON_URL";

	public static final String SETTINGS_CALENDAR_TEMP_FILE = "calemndar_temp.xml";
	public static final String SETTINGS_BLOG_TEMP_FILE = "blog_temp.xml";
	public static final String SETTINGS_CONTACT_TEMP_FILE = "contact_temp.xml";
	public static final String SETTINGS_GALLERY_TEMP_FILE = "gallery_temp.xml";

	public static final String SETTINGS_CHOSEN_LANGUAGE = "SETTINGS_CHOSEN_LANGUAGE";
	public static final String SETTINGS_CHOSEN_LANGUAGE_DEF_VALUE = "de";

	public static final String SETTINGS_TAB_ORDER_LIST = "SETTINGS_TAB_ORDER_LIST";
	public static final String SETTINGS_URL_REGISTER = "SETTINGS_URL_REGISTER";
	public static final String SETTINGS_LOGIN_URL = "SETTINGS_LOGIN_URL";
	public static final String SETTINGS_USERNAME = "SETTINGS_USERNAME";
	public static final String SETTINGS_FULL_NAME = "SETTINGS_FULL_NAME";
	/**
	 * Written to SETTINGS_FULL_NAME on logout.
	 */
	public static final String SETTINGS_USERNAME_DEF_VALUE = "$default";
	public static final String SETTINGS_PASSWORD = "SETTINGS_PASSWORD";
	public static final String SETTINGS_IS_LOGGED_IN = "SETTINGS_IS_LOGGED_IN";
	/**
	 * Joined to a module id to form that module's notification key, so a module id "news" gives
	 * "SETTINGS_NOTIFICATIONS_news". setItem writes only keys that contain this prefix.
	 */
	public static final String SETTINGS_NOTIFICATIONS_PREFIX = "SETTINGS_NOTIFICATIONS_";
	/**
	 * loadSharedPreferenceValues passes a literal true as its default, which matches this value.
	 */
	public static final boolean SETTINGS_NOTIFICATIONS_DEF_VALUE = true;

	/**
	 * All four refresh flags are set to true on logout.
	 */
	public static final String SETTINGS_FORCE_GALLERY_DATA_REFRESH = "SETTINGS_FORCE_GALLERY_DATA_REFRESH";
	public static final String SETTINGS_FORCE_CALENDAR_DATA_REFRESH = "SETTINGS_FORCE_CALENDAR_DATA_REFRESH";
	public static final String SETTINGS_FORCE_CONTACT_DATA_REFRESH = "SETTINGS_FORCE_CONTACT_DATA_REFRESH";
	public static final String SETTINGS_FORCE_BLOG_DATA_REFRESH = "SETTINGS_FORCE_BLOG_DATA_REFRESH";

	/**
	 * Intent extra key for the Config. onCreate reads it with no null check, so the launching
	 * intent must carry extras that include it.
	 */
	public static final String EXTRA_CONFIG = "EXTRA_CONFIG";

	private Config configuration;

	private TextView usernameLabel;
	private EditText usernameText;
	private TextView passwordLabel;
	private EditText passwordText;
	/**
	 * True only when loadSharedPreferenceValues found both a non-empty token and the logged-in
	 * flag. It decides whether the submit button logs in or logs off.
	 */
	private boolean isLoggedIn = false;
	private Button submit;
	private TextView tabSequenceTitle, tabSequenceSubtitle;
	/**
	 * Built from the domain and the login module's feed. It stays null when no relevant module has
	 * id "login", and is then passed to PostLoginData as it is.
	 */
	private String postUrl;
	/**
	 * Created in logInUser and dismissed in onPostDataSubmitted.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Maps each module id to its toggle. onCreate fills it and loadSharedPreferenceValues reads it
	 * to restore the saved states.
	 */
	private Map<String, CheckedTextView> pushChecks;
	private LinearLayout pushSettingsLayout;

	private ViewGroup loginForm;

	public ActionBar actionBar;
	/**
	 * Created only on Honeycomb or later when an action bar exists, and stays null otherwise.
	 */
	public DownloadDrawableImage iconDownloadTask;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		DeviceScreenHelper.forceUnspecifiedDeviceOrientation(this);

		// The Config must be present in the extras; every later step reads from it.
		configuration = (Config) getIntent().getExtras().get(EXTRA_CONFIG);

		// Before Honeycomb the action bar is hidden, so no icon is downloaded and no header is
		// set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().hide();
		} else {
			// set our background, icon, and title
			actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);

				// set our main icon
				String imageUrl = configuration.getDomain() + "/"
						+ configuration.getIcon();

				iconDownloadTask = new DownloadDrawableImage(SettingsAbstract.this,
						imageUrl);
				iconDownloadTask.execute();

				// set our header
				File background = new File(getFilesDir() + "/unzipped/",
						configuration.getHeader());
				// The header image is read from the unzipped folder in the app files directory.
				// When the file is missing, the default background stays.
				if (background.exists()) {
					actionBar.setBackgroundDrawable(Drawable
							.createFromPath(background.getAbsolutePath()));
				}
				actionBar.setTitle(getResources().getString(R.string.settings));
			}
		}

		pushChecks = new HashMap<String, CheckedTextView>();

		loginForm = (ViewGroup) findViewById(R.id.settings_login_form);
		// The form's visibility depends only on whether a module with id "login" exists, not on
		// the relevance filter used in the loop below.
		ConfigItem loginItem = configuration.getModuleById("login");
		if (loginItem == null) {
			loginForm.setVisibility(View.GONE);
		} else {
			loginForm.setVisibility(View.VISIBLE);
		}

		usernameText = (EditText) findViewById(R.id.settings_username_text);
		passwordText = (EditText) findViewById(R.id.settings_password_text);
		usernameLabel = (TextView) findViewById(R.id.settings_username_label);
		passwordLabel = (TextView) findViewById(R.id.settings_password_label);
		submit = (Button) findViewById(R.id.settings_register);
		tabSequenceTitle = (TextView) findViewById(R.id.settings_tab_sequence);
		tabSequenceSubtitle = (TextView) findViewById(R.id.settings_tab_sequence_subtitle);
		pushSettingsLayout = (LinearLayout) findViewById(R.id.settings_push_checkboxes_layout);

		//check to see if user is logged in or not if they are there are certain modules they will be able to see/use
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Read once at creation, so toggles for modules that need login appear only if the user
		// was already logged in when the screen opened.
		boolean userIsLoggedIn = preferences.getBoolean(
				SETTINGS_IS_LOGGED_IN, false);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < configuration.getModules().size(); i++) {
			// getting our module id and type
			ConfigItem item = configuration.getModules().get(i);

			String moduleId = item.getId();
			String moduleType = item.getType();

			// A module is relevant when its loginrequired value is "false" in any case, or when
			// the user is logged in. Any other value, including null, hides the module from
			// logged-out users.
			boolean isRelevant = "false".equalsIgnoreCase(item
					.getLoginrequired())
					|| userIsLoggedIn;
			if (isRelevant) {

				// make sure our String values are not null or empty
				if (!TextUtils.isEmpty(moduleId) && !TextUtils.isEmpty(moduleType)) {
					// The login module is matched by id and the others by type. The login module
					// supplies postUrl but no toggle, and if several match, the last one wins.
					if ("login".equalsIgnoreCase(moduleId)) {
						// get our login url
						postUrl = configuration
								.getDomain()
								+ "/"
								+ configuration.getModules().get(i).getFeed();
					} else if ("blog".equalsIgnoreCase(moduleType)
							|| "calendar".equalsIgnoreCase(moduleType)
							|| "gallery".equalsIgnoreCase(moduleType)) {
						// get our component layout files
						CheckedTextView ct = (CheckedTextView) inflater
								.inflate(R.layout.settings_checked_textview,
										pushSettingsLayout, false);
						ct.setText(item.getTitle());
						// The tag holds the full preference key, so onClick can pass it straight
						// to setItem, while the map is keyed by the bare id. A duplicate id
						// replaces the map entry, but both views stay in the layout.
						ct.setTag(SETTINGS_NOTIFICATIONS_PREFIX + moduleId);
						ct.setOnClickListener(this);
						pushChecks.put(moduleId, ct);
						pushSettingsLayout.addView(ct);
					}
				}
			}
		}

		// Navigate to Tab sequence reorder screen
		tabSequenceTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsAbstract.this, getTabReorderClass());
				startActivity(i);
			}
		});

		// The title and the subtitle both open the same screen supplied by the subclass.
		tabSequenceSubtitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsAbstract.this, getTabReorderClass());
				startActivity(i);
			}
		});

		// Must run after the loop has filled pushChecks, or the toggles would not receive their
		// saved states. It also sets isLoggedIn, which the submit listener reads.
		loadSharedPreferenceValues();
		
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isLoggedIn is set only when the screen is created, so the button's label and
				// action stay fixed while the screen is open.
				if (isLoggedIn) {
					logOffUser();
				} else {
					logInUser();
				}
			}
		});
	}

	/**
	 * Subclasses return the activity that reorders the tabs.
	 */
	protected abstract Class<? extends SherlockActivity> getTabReorderClass();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean value = false;

		switch (item.getItemId()) {
		// The home/up button closes the screen.
		case android.R.id.home:
			finish();
			value = true;
			break;
		default:
			value = super.onOptionsItemSelected(item);
		}

		return value;

	}

	/***
	 * Handling Checkboxes click
	 * 
	 * @param v
	 *            Checkbox that waiting for click event
	 */
	@Override
	public void onClick(View v) {

		// Only the notification toggles use this listener; the submit button and the tab labels
		// have their own.
		if (v instanceof CheckedTextView) {
			// When offline, the toggle is left unchanged, a toast is shown and the activity
			// closes.
			if (!Utils.isDeviceConnected(this)) {
				Toast.makeText(this,
						getResources().getString(R.string.internet_connection_error),
						Toast.LENGTH_LONG).show();
				super.finish();
				return;
			}

			CheckedTextView temp = (CheckedTextView) v;

			// The new state is computed before the flip, so a checked view gives false, and false
			// is both stored and shown.
			boolean checked = !temp.isChecked();

			temp.setChecked(!temp.isChecked());

			setItem(temp.getTag().toString(), checked);

		}

	}

	/***
	 * Adding item to shared preferences
	 * 
	 * @param preferenceItem
	 *            key for putting/getting values in/from shared preferences
	 * @param value
	 *            value that will be putted in preferences
	 */
	private void setItem(String preferenceItem, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Keys without the notification prefix are not written, but the registration below still
		// runs.
		if (preferenceItem.contains(SETTINGS_NOTIFICATIONS_PREFIX)) {
			editor.putBoolean(preferenceItem, value);
		}

		editor.commit();
		// This will update push notifications on the server side
		// send to the server its current values
		boolean sendDefaultUsername = true;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean userlogged = preferences.getBoolean(
				SETTINGS_IS_LOGGED_IN, false);
		// The default username is sent whenever the logged-in flag is false.
		sendDefaultUsername = !userlogged;

		// Sends the registration again so the server receives the current settings. It uses the
		// application context, because the task can outlive this activity.
		new RegisterDeviceForPushNotifications(
				getApplicationContext(), sendDefaultUsername).executeTask();

	}

	/***
	 * Loading data from shared preferences
	 */
	private void loadSharedPreferenceValues() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		String usernameStr = sharedPreferences.getString(SETTINGS_USERNAME, "");
		String tokenStr = sharedPreferences.getString(SETTINGS_ACCESS_TOKEN, "");
		boolean userLog = sharedPreferences.getBoolean(SETTINGS_IS_LOGGED_IN,
				false);

		usernameText.setText(usernameStr);
		// check to see if we have a token or not (most likely not if it's our
		// first time through)
		if (!tokenStr.equals("") && userLog) {
			// Both conditions are required: a token stored with the flag false still shows the
			// login form.
			isLoggedIn = true;
			passwordLabel.setVisibility(View.GONE);
			usernameText.setVisibility(View.GONE);
			passwordText.setVisibility(View.GONE);
			submit.setText(getResources().getString(R.string.logoff_title));
			// The username label is reused to show the saved username in place of the hidden
			// fields.
			usernameLabel.setText(usernameStr);
		}

		// The default is true, so a module that was never toggled appears checked.
		for (Entry<String, CheckedTextView> entry : pushChecks.entrySet()) {
			String moduleId = entry.getKey();
			if (!TextUtils.isEmpty(moduleId)) {
				CheckedTextView cb = entry.getValue();
				cb.setChecked(sharedPreferences.getBoolean(
						SETTINGS_NOTIFICATIONS_PREFIX + moduleId, true));
			}
		}
	}

	/***
	 * First method that starts when user tapped "Login" button
	 */
	private void logInUser() {
		String username = usernameText.getText().toString();
		String password = passwordText.getText().toString();

		// Both fields must be non-empty. No trimming is done, so a single space counts as input.
		if (username.length() > 0 && password.length() > 0) {
			// save off our username and password for future use
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();

			// The credentials are committed before the connectivity check, so they are saved even
			// when offline.
			editor.putString(SETTINGS_USERNAME, username);
			editor.putString(SETTINGS_PASSWORD, password);
			editor.commit();
			
			if (Utils.isDeviceConnected(this)) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(getString(R.string.login_title));
				progressDialog.setMessage(getString(R.string.login_message));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIndeterminate(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				// Disabled while the request runs. It is enabled again only on a failed login in
				// onPostDataSubmitted.
				submit.setEnabled(false);
				// logging in
				PostLoginData postLoginData = new PostLoginData(
						SettingsAbstract.this, postUrl, username, password,
						SettingsAbstract.this);
				// This activity is passed as the listener, so the outcome arrives in
				// onPostDataSubmitted.
				postLoginData.executeTask();
			} else {
				Toast.makeText(
						this,
						getResources().getString(R.string.internet_connection_error),
						Toast.LENGTH_LONG).show();
			}
		} else {
			// if either one or both username and password aren't available then
			// fail
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.login_wrong_data),
					Toast.LENGTH_SHORT).show();
		}
	}

	/***
	 * First method that starts when user tapped "Logout" button
	 */
	private void logOffUser() {
		// Only the positive button acts; the negative button falls into the empty default and the
		// dialog simply closes.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = sharedPreferences.edit();

					// The token is set to an empty string, which loadSharedPreferenceValues treats
					// as logged out. The username is kept, so the field is filled next time.
					editor.putString(SETTINGS_ACCESS_TOKEN, "");
					editor.remove(SETTINGS_PASSWORD);
					editor.putString(SETTINGS_FULL_NAME,
							SETTINGS_USERNAME_DEF_VALUE);
					editor.putBoolean(SETTINGS_IS_LOGGED_IN, false);

					// Every refresh flag is set to true, so later readers of these keys see a
					// refresh request.
					editor.putBoolean(SETTINGS_FORCE_GALLERY_DATA_REFRESH,
							true);
					editor.putBoolean(
							SETTINGS_FORCE_CALENDAR_DATA_REFRESH, true);
					editor.putBoolean(
							SETTINGS_FORCE_CONTACT_DATA_REFRESH, true);
					editor.putBoolean(SETTINGS_FORCE_BLOG_DATA_REFRESH,
							true);

					editor.commit();

					// Stops a second tap before finish takes effect.
					submit.setEnabled(false);

					// Refresh push token data
					boolean sendDefaultUsername = true;
					// After logout the registration is always sent with the default username.
					new RegisterDeviceForPushNotifications(
							getBaseContext(), sendDefaultUsername)
							.executeTask();

					finish();

					break;
				}
				default: {

				}
				}
			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.logoff_title));
		builder.setMessage(getResources().getString(R.string.logoff_message));
		builder.setPositiveButton(getResources().getString(R.string.dialog_yes),
				dialogClickListener);
		builder.setNegativeButton(getResources().getString(R.string.dialog_no),
				dialogClickListener);
		builder.show();
	}

	@Override
	public void onPostDataSubmitted(ArrayList<String> result) {
		// A null result changes nothing, so the progress dialog and the disabled button stay as
		// they are.
		if (result != null) {
			// Exactly two items means success, with the token first and the full name second. Any
			// other size is treated as a failed login.
			if (result.size() == 2) {
				// login was successful
				// set our login token
				String accessToken = result.get(0);
				String userFullName = result.get(1);
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString(SETTINGS_ACCESS_TOKEN, accessToken);
				Log.i("msg", "msg - saved token");
				editor.putString(SETTINGS_FULL_NAME, userFullName);
				editor.putBoolean(SETTINGS_IS_LOGGED_IN, true);

				editor.commit();

				// Refresh push token data
				boolean sendDefaultUsername = false;
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				// This reads the flag that was just committed as true, so sendDefaultUsername
				// becomes false here.
				boolean userlogged = preferences.getBoolean(
						SETTINGS_IS_LOGGED_IN, false);
				sendDefaultUsername = !userlogged;

				new RegisterDeviceForPushNotifications(
						getBaseContext(), sendDefaultUsername).executeTask();

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// Closes the screen. When it is opened again, it reloads from the preferences and
				// shows the logoff state.
				finish();
			} else {
				// login failed, let the user try again
				submit.setEnabled(true);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.login_wrong_data),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * An inner class, so it calls the outer activity's getApplicationContext and getString.
	 */
	@SuppressLint("ParserError")
	public class RegisterDeviceForPushNotifications extends
			AsyncTask<Void, Void, Void> {

		private Context context;
		private boolean sendDefaultUsername = false;

		public RegisterDeviceForPushNotifications(Context context,
				boolean sendDefaultUsername) {
			this.context = context;
			this.sendDefaultUsername = sendDefaultUsername;
		}

		@SuppressLint("NewApi")
		public void executeTask() {
			// On Honeycomb or later it runs on the thread pool so it can run alongside other
			// tasks; older versions use plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] { null });
			} else {
				execute(new Void[] { null });
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// When there is no id yet, registration is requested. Because regId stays empty,
			// nothing is sent to the server in that run.
			String regId = GCMRegistrar.getRegistrationId(context);

			if (regId.equals("")) {
				GCMRegistrar.register(getApplicationContext(),
						getString(R.string.google_project_id));
			} else {
				Log.v(TAG, "Already registered for push notifications");
			}

			if (!TextUtils.isEmpty(regId)) {
				ServerUtilities.sendGCMTokenToSeCT(
						getApplicationContext(), regId, sendDefaultUsername);
			}

			return null;
		}
	}

	@SuppressLint("ParserError")
	public class DownloadDrawableImage extends AsyncTask<Void, Void, Void> {

		private Context context;
		private String imageUrl;
		private InputStream input;
		private Drawable drawable;

		public DownloadDrawableImage(Context context, String imageUrl) {
			this.imageUrl = imageUrl;
			this.context = context;
			this.drawable = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bitmap mIcon_val = null;
			try {

				// Any failure is logged and leaves drawable null, so onPostExecute does nothing.
				URL url = new URL(imageUrl);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.connect();

				input = connection.getInputStream();

				mIcon_val = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
			} catch (MalformedURLException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			if (mIcon_val != null) {
				drawable = new BitmapDrawable(mIcon_val);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (drawable != null) {
				// Runs on the UI thread. It sets the icon and records which URL it came from.
				getSupportActionBar().setIcon(drawable);

				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString(SETTINGS_MAIN_ICON_URL, imageUrl);

				editor.commit();
			}
		}

	}

}
