/*
 * Shows a comment form for one channel item, posts the comment in the background and returns a
 * summary to the caller. onCreate reads the channel item, config item and domain from the intent
 * extras, and reads the sign-in token and full name from the default shared preferences. The blog
 * configuration comes from the ConfigLoader cache or from a load that later calls
 * onConfigurationAvailable to style the action bar. The submit handler checks the required fields
 * and sends a PostCommentData through Async. On success it returns the name, message and timestamp
 * with RESULT_OK; on failure it shows an error and lets the user retry.
 */
package com.beldabex.aploadsegment.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.android.common.async.Async;
import com.beldabex.android.common.async.listener.Outcome;
import com.beldabex.android.common.async.notif.NotifierFactory;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.model.blog.ChannelItem;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.PostCommentData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class NewCommentAbstract extends SherlockActivity implements ConfigurationListener {
	public static final int		REQ_CODE_CREATE_COMMENT = 5;
	public static final String	EXTRA_CHANNEL_ITEM = "extra_channel_item";
	public static final String	EXTRA_CONFIG_ITEM = "extra_config_item";
	public static final String	EXTRA_DOMAIN = "extra_domain";
	
	/**
	 * Result extra key; the list always holds three strings in this order: name, message,
	 * formatted timestamp.
	 */
	public static final String	EXTRA_ARRAY_LIST_RESULT = "array_list_result";										
	private ChannelItem			channelItem;
	private ConfigItem			configItem;
	private String				domain;
	private EditText			name;
	private EditText			email;
	private EditText			web;
	private EditText			message;
	
	/**
	 * These stay false unless the config item's mandatory value for that field equals "True",
	 * ignoring case.
	 */
	private boolean				isNameRequired = false;
	private boolean				isEmailRequired = false;
	private boolean				isWebRequired = false;
	private boolean				isMessageRequired = false;
	
	private ImageButton			submit;
	private String				validationErrorMsg;
	private String				postErrorMsg;
	
	private SimpleDateFormat	sdfFrom;
	/**
	 * A new list is built on each click, and the success callback later reads it, so it must be
	 * filled before the post starts.
	 */
	private ArrayList<String>	resultList;
	private Config config;
	
	/**
	 * Created in onCreate and passed to the notifier, so Async outcomes are delivered through this
	 * handler.
	 */
	private Handler handler;
	private String fullName;
	/**
	 * An empty token means signed-out mode; a non-empty one hides the name, email and web fields.
	 */
	private String token;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_comment);
		handler = new Handler();
		Bundle bundle = this.getIntent().getExtras();
		channelItem = (ChannelItem) bundle.get(EXTRA_CHANNEL_ITEM);
		configItem = (ConfigItem) bundle.get(EXTRA_CONFIG_ITEM);
		domain = bundle.getString(EXTRA_DOMAIN);
		// Without a channel item, a toast is shown and the activity finishes before any view or
		// listener is set up.
		if (channelItem == null) {
			Toast.makeText(this, 
					getResources().getString(R.string.message_no_data), 
					Toast.LENGTH_SHORT).show();
			super.finish();
		} else {
			name = (EditText) findViewById(R.id.new_comment_name);
			email = (EditText) findViewById(R.id.new_comment_email);
			web = (EditText) findViewById(R.id.new_comment_web);
			message = (EditText) findViewById(R.id.new_comment_content);
			submit = (ImageButton) findViewById(R.id.new_comment_submit);
			sdfFrom = new SimpleDateFormat(getResources().getString (
					R.string.blog_date_format_from));
			// A cached config is applied at once; otherwise the loader gets this activity as
			// listener and applies the config when it arrives.
			config = ConfigLoader.getConfig();
			if (config == null) {
				new ConfigLoader(this, getString(R.string.config_url), this).executeTask();
			} else {
				onConfigurationAvailable(config);
			}
			SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Missing keys default to "", which TextUtils.isEmpty treats as signed out.
			token = userDetails.getString("EXTRA_ACCESS_TOKEN", "");
			fullName = userDetails.getString("SETTINGS_FULL_NAME", "");
			validationErrorMsg = getResources().getString(R.string.new_comment_fill_fields);
			postErrorMsg = getResources().getString(R.string.internet_connection_error);
			
			// Any mandatory value other than "True" (ignoring case) leaves the field optional.
			if (configItem.getUpload().getPost().getName().getMandatory().equalsIgnoreCase("True")){
				isNameRequired = true;
			}
			if (configItem.getUpload().getPost().getEmail().getMandatory().equalsIgnoreCase("True")){
				isEmailRequired = true;
			}
			if (configItem.getUpload().getPost().getWeb().getMandatory().equalsIgnoreCase("True")){
				isWebRequired = true;
			}
			if (configItem.getUpload().getPost().getMessage().getMandatory().equalsIgnoreCase("True")){
				isMessageRequired = true;
			}
			if (!TextUtils.isEmpty(token)) {
				name.setVisibility(View.GONE);
				email.setVisibility(View.GONE);
				web.setVisibility(View.GONE);
			}
				
			
			// A resource id of 0 removes the button's background.
			submit.setBackgroundResource(0);
			submit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String mname = null;
					String memail = "";
					String mweb = "";
					final String mmessage = message.getText().toString();
					resultList = new ArrayList<String>();
					boolean showErrorMessage = false;
					if (TextUtils.isEmpty(token)) {
						mname = name.getText().toString();
						memail = email.getText().toString();
						mweb = web.getText().toString();
						
						// Checks run in field order and stop at the first missing required field,
						// so one toast covers any number of gaps.
						if(TextUtils.isEmpty(mname) && isNameRequired){
							showErrorMessage = true;
						} else if (TextUtils.isEmpty(memail) && isEmailRequired) {
							showErrorMessage = true;
						} else if (TextUtils.isEmpty(mweb) && isWebRequired) {
							showErrorMessage = true;
						} else if (TextUtils.isEmpty(mmessage) && isMessageRequired) {
							showErrorMessage = true;
						}
					} else {
						// When signed in, the name comes from the stored full name, and email and
						// web are sent as empty strings.
						mname = fullName;
						if (TextUtils.isEmpty(mmessage) && isMessageRequired) {
							showErrorMessage = true;
						}
					}
					if (showErrorMessage) {
						Toast.makeText(getBaseContext(), 
								validationErrorMsg, Toast.LENGTH_SHORT).show();
					} else {
						// Disabled to block duplicate posts while the request runs; only the
						// failure callback re-enables it.
						submit.setEnabled(false);
						resultList.add(mname);
						resultList.add(mmessage);
						Date now = new Date();
						// The timestamp uses the blog_date_format_from pattern, so callers can
						// parse it the same way as blog dates.
						String datetimeNow = sdfFrom.format(now.getTime()).toString();
						resultList.add(datetimeNow);
						// Joins the domain and the configured upload path with a slash; for
						// example, domain "d" and path "post" give "d/post".
						String url = domain + "/" + configItem.upload.url;
						PostCommentData pd = new PostCommentData(getBaseContext(),
								url, String.valueOf(channelItem.guid),
								mname, memail, mweb,
								mmessage);
						
						Async.doAsync(null, pd, new Outcome<Void, String>() {
								    @Override
								    protected void succeeded(Void key, String result) {
								    	Intent returnIntent = new Intent();
								    	returnIntent.putStringArrayListExtra(EXTRA_ARRAY_LIST_RESULT, resultList);
								    	setResult(Activity.RESULT_OK, returnIntent);
								    	finish();
								    }
								    
								    @Override
								    protected void failed(Void key, Throwable t) {
								    	Toast.makeText(getBaseContext(), 
								    			postErrorMsg,  
								    			Toast.LENGTH_SHORT).show();
								    	submit.setEnabled(true);
								    }
						}, NotifierFactory.newThreadSpecificNotifier(handler));
					}
				}
			});
		}
	}
	
	@Override
	public void onConfigurationAvailable(Config config) {
		this.config = config;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			ConfigItem blogModule = config.getBlogModule();
			if (blogModule != null) {
				File fileIcon = new File(getFilesDir() + "/unzipped/", blogModule.getIcon());
				if (fileIcon.exists()) {
					actionBar.setIcon(Drawable.createFromPath(fileIcon.getAbsolutePath()));
				}
				
				File fileBackground = new File(getFilesDir() + "/unzipped/", getResources().getString(R.string.header2_image_name));
				if (fileBackground.exists()) {
					actionBar.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
				}
				
				actionBar.setTitle(blogModule.getTitle());
			}
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The home button just finishes the activity without setting a result, so the caller
		// receives no comment list.
		case android.R.id.home:
		        // app icon in action bar clicked; go home
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
