/*
 * Supplies the home pager's pages: setData, run from the constructor, builds the ordered list of
 * modules shown as tabs, and getItem turns each of them into a fragment chosen by module type. The
 * order comes from the SETTINGS_TAB_ORDER_LIST preference, so a module appears only if an entry
 * there matches its id, it is marked as a tab and has a title, and its login flag allows it under
 * the given token. setClasses must be called before pages are created, since the fragments receive
 * those classes.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.beldabex.aploadsegment.config.TabElement;
import com.beldabex.aploadsegment.config.TabsSortByPosition;
import com.beldabex.aploadsegment.fragments.BlogFragment;
import com.beldabex.aploadsegment.fragments.CalendarFragment;
import com.beldabex.aploadsegment.fragments.ContactFragment;
import com.beldabex.aploadsegment.fragments.GalleryFragment;
import com.beldabex.aploadsegment.fragments.WebviewFragment;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragments pager adapter.
 */
@SuppressLint("ParserError")
public class MainPagerAdapter extends FragmentStatePagerAdapter {

    public static final String TYPE_BLOG = "blog";
    public static final String TYPE_GALLERY = "gallery";
    public static final String TYPE_STATIC = "static";
    public static final String TYPE_CONTACT = "contact";
    public static final String TYPE_CALENDAR = "calendar";
    /**
     * getItem has no branch for this type, so such a tab gets a bare WebviewFragment.
     */
    public static final String TYPE_TERMINE = "termine";

    public static final String TYPE_LOGIN = "login";
    private Config config;

    private List<ConfigItem> items;

    private String token;

    private Context context;

    private Class<?> blogClass, eventClass, contactDetailClass, gallerGridClass;

    public MainPagerAdapter(Context ctx, FragmentManager fm, Config config, String token) {
        super(fm);
        this.context = ctx;
        this.config = config;

        items = new ArrayList<ConfigItem>();
        this.token = token;

        setData();
    }

    public void setClasses(Class<?> blogClass, Class<?> eventClass, Class<?> contactDetailClass, Class<?> gallerGridClass) {
        this.blogClass = blogClass;
        this.eventClass = eventClass;
        this.contactDetailClass = contactDetailClass;
        this.gallerGridClass = gallerGridClass;
    }

    @SuppressLint("ParserError")
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        ConfigItem item = items.get(position);

        String type = item.getType();

        String url = config.getDomain() + "/" + item.getFeed();

        String loginUrl = "";

        // Login-only pages carry the URL-encoded token as the hast parameter, e.g. token a b
        // becomes ?hast=a%20b.
        if (item.loginrequired.equalsIgnoreCase("True")) {
            url += "?hast=" + Uri.encode(token);

            // The fragment posts the stored user name and password to the login url.
            loginUrl = config.getDomain() + "/" + config.getModuleById("login").feed;
        }

        if (TYPE_BLOG.equalsIgnoreCase(type)) {
            fragment = BlogFragment.newInstance(config, item, blogClass);
        } else if (TYPE_LOGIN.equalsIgnoreCase(type)) {
            // Login pages use the plain feed URL and an empty login URL, dropping the token added
            // above.
            url = config.getDomain() + "/" + item.feed;
            fragment = WebviewFragment.newInstance(url, "", item.getTitle());
        } else if (TYPE_CALENDAR.equalsIgnoreCase(type)) {
            fragment = CalendarFragment.newInstance(config, item, eventClass);
        } else if (TYPE_GALLERY.equalsIgnoreCase(type)) {
            fragment = GalleryFragment.newInstance(config, item, gallerGridClass);
        } else if (TYPE_CONTACT.equalsIgnoreCase(type)) {
            fragment = ContactFragment.newInstance(url, loginUrl, item, contactDetailClass);
        } else if (TYPE_STATIC.equalsIgnoreCase(type)) {
            fragment = WebviewFragment.newInstance(url, loginUrl, item.getTitle());
        } else {
            // Unknown types get a WebviewFragment built with no URL or title.
            fragment = new WebviewFragment();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getTitle();
    }

    private void setData() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String result = sp.getString("SETTINGS_TAB_ORDER_LIST", "");

        List<TabElement> tabs = new ArrayList<TabElement>();

        // An empty preference yields no entries, so the pager has no pages. Entries are split on
        // ';' and each entry has three ':' fields, the first parsed as an int; e.g. 1:x:y;0:z:w
        // gives two entries.
        String[] values = TextUtils.isEmpty(result) ? new String[0] : result.split(";");
        for (int i = 0; i < values.length; i++) {
            String[] keyValue = values[i].split(":");

            TabElement tab = new TabElement(Integer.valueOf(keyValue[0]), keyValue[1], keyValue[2]);
            tabs.add(tab);
        }

        // The entries are ordered with TabsSortByPosition before they are matched, so that
        // ordering sets the tab order.
        Collections.sort(tabs, new TabsSortByPosition());

        items.clear();

        if (config.getModules() != null) {
            // For each sorted entry, every module with the matching id is appended; a duplicated
            // entry adds the module twice.
            for (int i = 0; i < tabs.size(); i++) {
                TabElement tabElement = tabs.get(i);

                for (ConfigItem item : config.getModules()) {
                    if (item.getTab().equalsIgnoreCase("True") && !TextUtils.isEmpty(item.getTitle())) {
                        if (tabElement.getId().equalsIgnoreCase(item.getId())) {
                            // A login-only module is kept only while the token is non-empty; a
                            // flag that is neither true nor false drops the module.
                            if (item.getLoginrequired().equalsIgnoreCase("True") && !TextUtils.isEmpty(token)) {
                                items.add(item);
                            } else if (item.getLoginrequired().equalsIgnoreCase("False")) {
                                items.add(item);
                            }
                        }
                    }
                }// for

                // Runs once per entry while the list is still being filled.
                notifyDataSetChanged();
            }// outer for
        }

    }
}
