/*
 * Hosts a swipeable pager of EventFragment pages for one calendar feed. onCreate reads the start
 * position, guid and ConfigItem from the intent, then takes the config and calendar from their
 * loaders' caches or waits for the onConfigurationAvailable and onCalendarAvailable callbacks.
 * updateData maps each item's subscribed flag to a RegisterStatus, fills the adapter and moves to
 * the requested page. The activity also serves as each page's action listener: add-to-calendar
 * opens a calendar edit intent, and register or unregister runs RegisterTask, which logs in, calls
 * the calendar upload URL, and on success records the guid in preferences and refreshes the page.
 * Subclasses supply the image viewer activity.
 */
package com.beldabex.aploadsegment.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.model.calendar.EventItem;
import com.beldabex.aploadsegment.model.calendar.EventItem.RegisterStatus;
import com.beldabex.aploadsegment.model.calendar.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class EventsAbstract extends SherlockFragmentActivity implements CalendarListener, ConfigurationListener, EventFragment.EventFragmentActionListener {

  public static final String EXTRA_POSITION = "extra_position";
  public static final String EXTRA_GUID = "EXTRA_GUID";
  public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
  /**
   * Guids are stored as "#"-joined strings under separate registered and unregistered keys in the
   * private "events" preferences file, for example "12#40#7".
   */
  private static final String PREFS_EVENTS = "events";
  private static final String PREFS_EVENTS_REGISTERED = "events_registered";
  private static final String PREFS_EVENTS_UNREGISTERED = "events_unregistered";
  private static final String EVENTS_PATTERN = "#";
  private Rss calendar;
  private Config config;
  private SectionsPagerAdapter viewPagerAdapter;
  private ViewPager viewPager;
  /**
   * position and guid are -1 when the intent lacks them; a guid of 0 or more takes priority over
   * position in updateData.
   */
  private int position;
  private int guid;
  private ConfigItem configItem;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.events);

    position = getIntent().getIntExtra(EXTRA_POSITION, -1);
    guid = getIntent().getIntExtra(EXTRA_GUID, -1);

    Serializable cItem = getIntent().getSerializableExtra(EXTRA_CONFIG_ITEM);

    // Any extra that is not a ConfigItem is ignored, leaving configItem null; the calendar cache
    // key then becomes "" and the action bar keeps its defaults.
    if (cItem instanceof ConfigItem) {
      configItem = (ConfigItem) cItem;
    }

    viewPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setAdapter(viewPagerAdapter);

    // The configuration must exist before the calendar can be loaded, so both paths end in
    // onConfigurationAvailable.
    config = ConfigLoader.getConfig();
    if (config == null) {
      new ConfigLoader(this, getString(R.string.config_url), this).executeTask();
    }
    else {
      onConfigurationAvailable(config);
    }
  }

  @Override
  public void onConfigurationAvailable(Config config) {
    this.config = config;
    // Calendars are cached per config item id; on a cache miss CalendarLoader calls
    // onCalendarAvailable later.
    calendar = CalendarLoader.getCalendar(configItem == null ? "" : configItem.id);
    if (calendar == null) {
      new CalendarLoader(this, this, config, configItem).executeTask();
    }
    else {
      updateData();
    }
    // Icon and header background come from the unzipped files directory and are applied only when
    // the file exists; the title comes from the config item.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      if (configItem != null) {
        File fileIcon = new File(getFilesDir() + "/unzipped/", configItem.getIcon());
        if (fileIcon.exists()) {
          actionBar.setIcon(Drawable.createFromPath(fileIcon.getAbsolutePath()));
        }
        File fileBackground = new File(getFilesDir() + "/unzipped/", getResources().getString(R.string.header2_image_name));
        if (fileBackground.exists()) {
          actionBar.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
        }
        actionBar.setTitle(configItem.getTitle());
      }
    }
  }

  @Override
  public void onCalendarAvailable(Rss rss) {
    calendar = rss;
    updateData();
  }

  /**
   * A subscribed flag of "true" or "false" sets REGISTERED or UNREGISTERED; null gives UNDEFINED,
   * and any other text leaves the item's status unchanged.
   */
  private void updateData() {
    for (EventItem item : calendar.channel.items) {
      if (item.eventSubscribed != null) {
        if (item.eventSubscribed.equalsIgnoreCase("true")) {
          item.setRegistered(RegisterStatus.REGISTERED);
        }
        else if (item.eventSubscribed.equalsIgnoreCase("false")) {
          item.setRegistered(RegisterStatus.UNREGISTERED);
        }
      }
      else {
        item.setRegistered(RegisterStatus.UNDEFINED);
      }
    }
    viewPagerAdapter.setData(calendar.channel.items);
    if (guid >= 0) {
      position = calendar.channel.getPositionForGuid(guid);
    }
    // A missing position of -1 becomes 0, and larger values are capped at getCount(); for example,
    // 9 with 5 items becomes 5.
    position = Math.max(0, Math.min(position, viewPagerAdapter.getCount()));
    viewPager.setCurrentItem(position);
  }

  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Starts empty so the pager can be bound in onCreate before any calendar has loaded.
     */
    private List<EventItem> items = new ArrayList<EventItem>();

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    public void setData(List<EventItem> items) {
      this.items = items;
      notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int i) {
      // Each page is built with this activity as its listener; pages the fragment manager restores
      // instead pick the activity up in onActivityCreated.
      EventFragment f = EventFragment.newInstance(items.get(i), getOneImageDisplayClass());
      f.setListener(EventsAbstract.this);
      return f;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return items.get(position).title;
    }
  }

  private List<Integer> getRegisteredEvents() {
    List<Integer> list = new ArrayList<Integer>();
    SharedPreferences preferences = getSharedPreferences(PREFS_EVENTS, MODE_PRIVATE);
    String eventsStr = preferences.getString(PREFS_EVENTS_REGISTERED, null);
    Log.i(getClass().getName(), "From shared: " + eventsStr);
    if (!TextUtils.isEmpty(eventsStr)) {
      // Entries that do not parse as integers are skipped, so a corrupt string yields a shorter
      // list, never an exception.
      String[] eventsStringArray = TextUtils.split(eventsStr, EVENTS_PATTERN);
      for (String guidString : eventsStringArray) {
        try {
          list.add(Integer.valueOf(guidString));
        }
        catch (Exception e) {
        }
      }
    }
    return list;
  }

  private void addRegisteredEvent(EventItem eventItem) {
    SharedPreferences preferences = getSharedPreferences(PREFS_EVENTS, MODE_PRIVATE);
    String eventsStr = preferences.getString(PREFS_EVENTS_REGISTERED, null);
    // Appends without checking for duplicates, so registering the same event twice stores its guid
    // twice; the unregistered key is left untouched.
    if (!TextUtils.isEmpty(eventsStr)) {
      eventsStr += EVENTS_PATTERN + String.valueOf(eventItem.guid);
    }
    else {
      eventsStr = String.valueOf(eventItem.guid);
    }
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PREFS_EVENTS_REGISTERED, eventsStr);
    editor.commit();
  }

  private List<Integer> getUnregisteredEvents() {
    List<Integer> list = new ArrayList<Integer>();
    SharedPreferences preferences = getSharedPreferences(PREFS_EVENTS, MODE_PRIVATE);
    String eventsStr = preferences.getString(PREFS_EVENTS_UNREGISTERED, null);
    Log.i(getClass().getName(), "From shared: " + eventsStr);
    if (!TextUtils.isEmpty(eventsStr)) {
      String[] eventsStringArray = TextUtils.split(eventsStr, EVENTS_PATTERN);
      for (String guidString : eventsStringArray) {
        try {
          list.add(Integer.valueOf(guidString));
        }
        catch (Exception e) {
        }
      }
    }
    return list;
  }

  private void addUnregisteredEvent(EventItem eventItem) {
    SharedPreferences preferences = getSharedPreferences(PREFS_EVENTS, MODE_PRIVATE);
    String eventsStr = preferences.getString(PREFS_EVENTS_UNREGISTERED, null);
    if (!TextUtils.isEmpty(eventsStr)) {
      eventsStr += EVENTS_PATTERN + String.valueOf(eventItem.guid);
    }
    else {
      eventsStr = String.valueOf(eventItem.guid);
    }
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PREFS_EVENTS_UNREGISTERED, eventsStr);
    editor.commit();
  }

  /**
   * Activity started when an event image is tapped; EventFragment receives it through newInstance.
   */
  protected abstract Class<? extends SherlockActivity> getOneImageDisplayClass();

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void eventAddToCalendar(EventItem event) {

    // A null event shows a toast instead of opening the calendar.
    if (event == null) {
      Toast.makeText(this, R.string.event_calendar_not_available, Toast.LENGTH_SHORT).show();
    }
    else {
      Intent intent = new Intent(Intent.ACTION_EDIT);
      intent.setType("vnd.android.cursor.item/event");
      intent.putExtra("beginTime", event.getEventStartDateTime());
      // The end time is sent only when positive; the description falls back to the subtitle when
      // the description is empty.
      if (event.getEventEndDateTime() > 0) {
        intent.putExtra("endTime", event.getEventEndDateTime());
      }
      intent.putExtra("title", event.title);
      if (!TextUtils.isEmpty(event.description)) {
        intent.putExtra("description", event.description);
      }
      else if (!TextUtils.isEmpty(event.subtitle)) {
        intent.putExtra("description", event.subtitle);
      }
      startActivity(intent);
    }
  }

  @Override
  public void eventRegister(final EventFragment eventFragment, final EventItem event) {

    // With an unknown status the user chooses between register and unregister; a known status
    // simply toggles, so REGISTERED sends an unregister request.
    if (event.getRegistered() == RegisterStatus.UNDEFINED) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EventsAbstract.this);
      alertBuilder.setTitle(R.string.event_register_unregister);
      alertBuilder.setMessage(R.string.select_option);
      alertBuilder.setPositiveButton(R.string.event_register, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          new RegisterTask(eventFragment, event, true).execute();
        }
      });
      alertBuilder.setNegativeButton(R.string.event_unregister, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          new RegisterTask(eventFragment, event, false).execute();
        }
      });
      alertBuilder.show();
    }
    else {
      if (event.getRegistered() == RegisterStatus.REGISTERED) {
        new RegisterTask(eventFragment, event, false).execute();
      }
      else if (event.getRegistered() == RegisterStatus.UNREGISTERED) {
        new RegisterTask(eventFragment, event, true).execute();
      }
    }
  }

  /**
   * Shows a progress dialog, does the network calls off the main thread, then updates the status,
   * preferences and page on the main thread.
   */
  private class RegisterTask extends AsyncTask<Void, Void, Boolean> {

    ProgressDialog dialog;
    private EventFragment eventFragment;
    private EventItem event;
    private boolean register;

    public RegisterTask(EventFragment eventFragment, EventItem event, boolean register) {
      this.eventFragment = eventFragment;
      this.event = event;
      this.register = register;
    }

    @Override
    protected void onPreExecute() {
      dialog = new ProgressDialog(EventsAbstract.this);
      dialog.setMessage(getString(register ? R.string.event_register : R.string.event_unregister));
      dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      // Without a config or domain, no request is made and the task reports failure.
      if (config != null && config.domain != null) {
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(EventsAbstract.this);
        String usernameStr = userDetails.getString("SETTINGS_USERNAME", "");
        String passwordStr = userDetails.getString("SETTINGS_PASSWORD", "");
        // Logs in by POSTing the stored username and password as form fields User and Pass to the
        // login module's feed path under the domain.
        String url = config.domain + "/" + config.getModuleById("login").feed;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        try {
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
          nameValuePairs.add(new BasicNameValuePair("User", usernameStr));
          nameValuePairs.add(new BasicNameValuePair("Pass", passwordStr));
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

          HttpResponse response = httpclient.execute(httppost);
          // Consuming the body releases the connection, so the same client can run the GET below,
          // keeping any cookies set by the login.
          EntityUtils.consume(response.getEntity());

          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            // The query carries the access token when one is stored, then the event guid, and
            // status 1 to register or 0 to unregister.
            String calUrl = config.domain + "/" + config.getModuleById("calendar").upload.url;

            String token = PreferenceManager.getDefaultSharedPreferences(EventsAbstract.this).getString("EXTRA_ACCESS_TOKEN", null);

            if (!TextUtils.isEmpty(token)) {

              calUrl += "?hast=" + token;

            }
            calUrl += "&id=" + event.guid;
            calUrl += "&status=" + (register ? "1" : "0");

            HttpGet httpget = new HttpGet(calUrl);
            HttpResponse calResponse = httpclient.execute(httpget);
            // Success needs HTTP 200 from both the login and the calendar call; anything else,
            // including an exception, returns false.
            if (calResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
              return true;
            }
          }
        }
        catch (Exception e) {
          Log.e(getClass().getName(), e.getMessage(), e);
        }
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (dialog != null) {
        dialog.dismiss();
      }
      // On failure the dialog closes and nothing else changes; on success the new status is kept
      // on the shared EventItem, so the page's refresh shows the flipped menu title.
      if (result) {
        event.setRegistered(register ? RegisterStatus.REGISTERED : RegisterStatus.UNREGISTERED);
        if (register) {
          addRegisteredEvent(event);
        }
        else {
          addUnregisteredEvent(event);
        }
        viewPagerAdapter.notifyDataSetChanged();
        if (eventFragment != null) {
          eventFragment.refresh();
        }
      }
    }
  }

}
