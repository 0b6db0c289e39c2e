/*
 * Shows one calendar event as a pager page: title, date range, subtitle, HTML description in a
 * WebView, and an optional enclosure image that opens in a full-screen image activity. The event
 * and that activity class arrive through the argument bundle built by newInstance and are read
 * back in onActivityCreated, which then calls refresh to fill the views. refresh also rebuilds the
 * options menu, and onCreateOptionsMenu picks the register title and item visibility from the
 * access token and the event's flags. Register and add-to-calendar choices go to an
 * EventFragmentActionListener, which may call refresh again once its work completes.
 */
package com.beldabex.aploadsegment.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.model.calendar.EventItem;
import com.beldabex.aploadsegment.model.calendar.EventItem.RegisterStatus;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;
import com.beldabex.aploadsegment.util.WebSiteContentRetriever;

import java.io.File;
import java.text.SimpleDateFormat;

public class EventFragment extends SherlockFragment {

  /**
   * Bundle keys shared by newInstance and onActivityCreated; both values are stored as
   * Serializable.
   */
  private static final String EXTRA_EVENT = "extra_event";
  private static final String EXTRA_ONE_IMAGE_CLASS = "extra_one_image_class";

  private LinearLayout eventDetailsTopContainer;
  private TextView nameTextView;
  private ImageView image;
  private TextView dateTextView;
  private TextView summaryTextView;
  private WebView descWebView;
  private EventItem event;
  private Config config;
  private EventFragmentActionListener listener;
  private MenuItem mnuRegister;
  /**
   * Marker string handed to WebSiteContentRetriever when the description HTML is built; it is set
   * in onCreateView, before refresh first runs.
   */
  private String replaceString;
  private Class<?> oneImageClass;
  /**
   * Kept in a field so the image click listener opens whatever URL the latest refresh loaded; it
   * stays null when the first enclosure is null.
   */
  private String eventImgUrl = null;

  /**
   * Arguments survive fragment re-creation, but the listener does not, which is why
   * onActivityCreated falls back to the activity.
   */
  public static EventFragment newInstance(EventItem event, Class<?> oneImageDisplayClass) {
    Bundle args = new Bundle();
    args.putSerializable(EXTRA_EVENT, event);
    args.putSerializable(EXTRA_ONE_IMAGE_CLASS, oneImageDisplayClass);
    EventFragment f = new EventFragment();
    f.setArguments(args);
    return f;
  }

  public void setListener(EventFragmentActionListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.event, container, false);
    nameTextView = (TextView) v.findViewById(R.id.event_name);
    dateTextView = (TextView) v.findViewById(R.id.event_date);
    summaryTextView = (TextView) v.findViewById(R.id.event_summary);
    image = (ImageView) v.findViewById(R.id.event_details_image);
    descWebView = (WebView) v.findViewById(R.id.event_desc);
    // Description HTML may contain scripts and embedded players, so JavaScript and plugins are on,
    // and the transparent background lets the layout's own background show through.
    descWebView.getSettings().setJavaScriptEnabled(true);
    descWebView.setBackgroundColor(Color.TRANSPARENT);
    descWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
    eventDetailsTopContainer = (LinearLayout) v.findViewById(R.id.event_details_top_container);
    this.replaceString = getResources().getString(R.string.blog_content_replace_string);
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Without arguments, event stays null and refresh skips every event view, setting only the
    // header background and the menu.
    Bundle args = getArguments();

    if (args != null) {
      this.event = (EventItem) args.get(EXTRA_EVENT);
      this.oneImageClass = (Class<?>) args.get(EXTRA_ONE_IMAGE_CLASS);
    }

    this.config = ConfigLoader.getConfig();

    // A page that the pager restored, rather than created, reports to its activity.
    if (listener == null && getActivity() instanceof EventFragmentActionListener) {
      listener = (EventFragmentActionListener) getActivity();
    }

    // Runs after the views exist and the config is loaded, both of which refresh needs.
    refresh();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.event, menu);
    mnuRegister = menu.findItem(R.id.menu_event_register);
    MenuItem mnuCalendar = menu.findItem(R.id.menu_event_add_to_calendar);
    // With no stored access token, both register and calendar items are hidden.
    String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("EXTRA_ACCESS_TOKEN", null);

    if (mnuRegister != null) {
      if (TextUtils.isEmpty(token)) {
        mnuRegister.setVisible(false);
        mnuCalendar.setVisible(false);
      }
      else {
        // The server's subscribed flag sets the title first; the RegisterStatus checks below run
        // afterwards and override it whenever the status is REGISTERED or UNREGISTERED.
        if (!TextUtils.isEmpty(event.eventSubscribed)) {
          if (event.eventSubscribed.equalsIgnoreCase("true")) {
            mnuRegister.setTitle(R.string.event_unregister);
          }
          else if (event.eventSubscribed.equalsIgnoreCase("false")) {
            mnuRegister.setTitle(R.string.event_register);
          }
        }
        if (event.getRegistered() == RegisterStatus.REGISTERED) {
          mnuRegister.setTitle(R.string.event_unregister);
        }
        else if (event.getRegistered() == RegisterStatus.UNREGISTERED) {
          mnuRegister.setTitle(R.string.event_register);
        }
        else {
          // With an UNDEFINED status, register is hidden when share is set and upload is "false".
          if (event.share != null && event.upload.equalsIgnoreCase("false")) {
            mnuRegister.setVisible(false);
          }
        }
        // upload "false" hides register whatever the status, and share "false" hides only the
        // calendar item.
        if (event.upload.equalsIgnoreCase("false")) {
          mnuRegister.setVisible(false);
        }
        if (event.share != null && event.share.equalsIgnoreCase("false")) {
          mnuCalendar.setVisible(false);
        }
      }

    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_event_add_to_calendar) {
      if (listener != null) {
        listener.eventAddToCalendar(event);
      }
    }
    else if (item.getItemId() == R.id.menu_event_register) {
      if (listener != null) {
        listener.eventRegister(this, event);
        // Registration itself finishes later in the listener; this refresh only rebuilds the menu
        // at once, and the listener refreshes again on success.
        refresh();
      }
    }
    else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Fills the views from event and invalidates the options menu, so onCreateOptionsMenu re-reads
   * the current register status; safe to call repeatedly.
   */
  public void refresh() {

    if (event != null) {

      if (getString(R.string.load_details_title_color_from_config).equalsIgnoreCase("true")) {
        DeviceScreenHelper.setTitleTextColor(getActivity(), nameTextView, config.getLabel_color());
      }

      nameTextView.setText(event.title);

      // The start shows weekday, date and time; when an end date string exists, only the end's
      // hour and minute are appended after a dash.
      SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE, dd.MM.yyyy HH:mm");
      SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
      String dateString = sdf1.format(event.getEventStartDateTime());

      if (!TextUtils.isEmpty(event.eventEndDate)) {
        dateString += " - " + sdf2.format(event.getEventEndDateTime());
      }

      dateTextView.setText(dateString);
      summaryTextView.setText(event.subtitle);

      if (event.description != null) {
        // The description is passed through WebSiteContentRetriever before loading; a null base
        // URL means relative links have no base to resolve against.
        String html = WebSiteContentRetriever.getInstance().parseHtmlOutputString(getActivity(), event.description, replaceString);
        descWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

      }
      // Only the first enclosure is used; AQuery loads it into the image view with memory and file
      // caching turned off.
      if (event.getEnclosure() != null && event.getEnclosure().size() > 0) {

        if (event.getEnclosure().get(0) != null) {

          eventImgUrl = event.getEnclosure().get(0).getUrl();

        }

        AQuery aq = new AQuery(image);

        aq.id(image).image(eventImgUrl, false, false);

        image.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The image activity gets the URL, the title, the share flag as its public flag, and
            // the blog module icon path inside the unzipped files directory.
            Intent i = new Intent(getActivity(), oneImageClass);
            i.putExtra("EXTRA_IMAGE_URL", eventImgUrl);
            i.putExtra("EXTRA_TITLE", event.title);
            i.putExtra("EXTRA_IS_PUBLIC", event.share);
            i.putExtra("EXTRA_ICON_PATH", getSherlockActivity().getFilesDir() + "/unzipped/" + config.getBlogModule().getIcon());
            startActivity(i);
          }
        });

      }
    }
    // The header background is a file named by the config title in the unzipped directory; if the
    // file is missing, the layout's background stays.
    File fileBackground = new File(getSherlockActivity().getFilesDir() + "/unzipped/", config.getTitle());
    if (fileBackground.exists()) {
      eventDetailsTopContainer.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
    }
    setHasOptionsMenu(true);
    getSherlockActivity().supportInvalidateOptionsMenu();
  }

  /**
   * Implemented by the hosting activity; eventRegister gets this fragment so it can call refresh
   * once the server call succeeds.
   */
  public interface EventFragmentActionListener {
    void eventRegister(EventFragment eventFragment, EventItem event);

    void eventAddToCalendar(EventItem event);


  }
}
