/*
 * Hosts the home screen: it reads the Config passed in the launching intent, styles the action bar
 * from images in the unzipped folder of the files directory, and shows each tab module through a
 * MainPagerAdapter on a ViewPager. The pager and the action bar tabs are kept in step in both
 * directions. Modules that are not tabs go into the options menu and are opened, matched by title,
 * in the overflow activities that subclasses supply through the abstract class getters. A change
 * to the stored tab order or access token reloads the config through ConfigLoader, and
 * onConfigurationAvailable then rebuilds the adapter and tabs. When launched with a module and
 * guid extra, it opens that item's detail screen once, even across recreation.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.ConfigHelper;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;

import java.io.File;
import java.io.FileInputStream;

@SuppressLint("NewApi")
public abstract class HomeAbstract extends SherlockFragmentActivity implements ActionBar.TabListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ConfigurationListener {

    public static final String TAG = "Home";

    /**
     * Intent extra keys: the module id and guid of an item to open on start, and the Config (read
     * with Bundle.get and cast) that drives all tabs and menus.
     */
    public static final String EXTRA_GCM_MODULE = "extra_gcm_module";
    public static final String EXTRA_GCM_GUID = "extra_gcm_guid";
    public static final String EXTRA_TABS = "extra_tabs";

    /**
     * Menu item refresh id.
     */
    public static final int MENU_ITEM_REFRESH_ID = 1;

    /**
     * Module type values, compared case-insensitively in onOptionsItemSelected but
     * case-sensitively in startDisplayGCMData.
     */
    private static final String TYPE_BLOG = "blog";
    private static final String TYPE_CALENDAR = "calendar";
    private static final String TYPE_GALLERY = "gallery";
    private static final String TYPE_CONTACT = "contact";
    private static final String TYPE_STATIC = "static";

    // ===========================================================
    // Abstract methods
    // ===========================================================

    public abstract Class<? extends SherlockFragmentActivity> getBlogClass();

    protected abstract Class<? extends SherlockFragmentActivity> getEventClass();

    protected abstract Class<? extends SherlockActivity> getBlogDetailsClass();

    protected abstract Class<? extends SherlockActivity> getGalleryGridClass();

    protected abstract Class<? extends SherlockFragmentActivity> getContactDetailsClass();

    protected abstract Class<? extends SherlockActivity> getSettingsClass();

    protected abstract Class<? extends SherlockFragmentActivity> getFragmentOverflowClass();

    protected abstract Class<? extends SherlockFragmentActivity> getListOverflowClass();

    protected abstract Class<? extends SherlockFragmentActivity> getWebviewOverflowClass();

    protected abstract Class<? extends SherlockFragmentActivity> getEventsClass();

    // ===========================================================
    // Fields
    // ===========================================================
    private Config config;
    /**
     * Start empty so the TextUtils.isEmpty check in onCreate fails when no extras arrive; extras
     * without these keys set them to null, which that check also treats as empty.
     */
    private String moduleStr = "";
    private String guidStr = "";

    private ViewPager mViewPager;

    private ActionBar actionBar;

    private MainPagerAdapter pagerAdapter;

    private ConfigLoader configLoader;

    /**
     * Access token read from default shared preferences under EXTRA_ACCESS_TOKEN; passed to every
     * new MainPagerAdapter and replaced when that preference changes.
     */
    private String token;

    /**
     * Set in onCreate when a module and guid arrived and nothing was opened yet; read by
     * startDisplayGCMData.
     */
    private boolean showToastDetails = false;

    /**
     * Last page the user moved to, or -1; setUpTabs reselects it after a rebuild if the new
     * adapter still has that page.
     */
    private int selectedTab = -1;

    private boolean isRefreshing = false;

    /**
     * Kept in the saved instance state, so the item from the launching extras is opened only once
     * and not again after the activity is recreated.
     */
    private boolean toastActivityOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.home);

        DeviceScreenHelper.forceUnspecifiedDeviceOrientation(this);

        if (savedInstanceState != null) {
            toastActivityOpened = savedInstanceState.getBoolean("toastActivityOpened");
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Config may be absent; then the else branch below shows the connection error and
            // finishes.
            config = (Config) b.get(EXTRA_TABS);
            moduleStr = b.getString(EXTRA_GCM_MODULE);
            guidStr = b.getString(EXTRA_GCM_GUID);
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        if (config != null) {

            if (actionBar != null) {
                // Any failure while styling the header is logged, and the screen goes on with the
                // default action bar.
                try {
                    // Background
                    File extractedFile = new File(getFilesDir() + "/unzipped/", getString(R.string.header_9png_image_name));
                    if (extractedFile.exists()) {
                        Bitmap bitmap = null;

                        try {
                            FileInputStream fis = new FileInputStream(extractedFile);
                            bitmap = BitmapFactory.decodeStream(fis);
                            fis.close();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        Log.i("msg", "msg --- " + dm.densityDpi);

                        Bitmap resizedBMP;
                        // A nine-patch chunk exists only if the PNG was compiled as a nine-patch;
                        // otherwise the else branch loads the file as a plain drawable.
                        byte[] chunk = bitmap.getNinePatchChunk();
                        if (NinePatch.isNinePatchChunk(chunk)) {
                            if (getResources().getBoolean(R.bool.isTablet)) {
                                // Tablets

                                resizedBMP = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight() - 10, false);

                                // Tablets get a bitmap 10 pixels shorter with the original chunk
                                // and zero padding, e.g. 60 px tall becomes 50 px.
                                NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(getResources(), resizedBMP, chunk, new Rect(0, 0, 0, 0),
                                        null);
                                actionBar.setBackgroundDrawable(ninePatchDrawable);

                            } else {
                                // Phones

                                if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                                    // MDPI
                                    resizedBMP = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight() - 20, false);

                                    // MDPI phones get a bitmap 20 pixels shorter, e.g. 60 px tall
                                    // becomes 40 px; other densities use the bitmap unscaled.
                                    NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(getResources(), resizedBMP, chunk, new Rect(0, 0, 0, 0),
                                            null);
                                    actionBar.setBackgroundDrawable(ninePatchDrawable);
                                } else {

                                    // HDPI and other's
                                    NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);

                                    actionBar.setBackgroundDrawable(ninePatchDrawable);
                                }
                            }
                        } else {
                            // Decodes the file again from its path as an ordinary drawable, with
                            // no nine-patch stretching.
                            Drawable d = Drawable.createFromPath(extractedFile.getAbsolutePath());
                            actionBar.setBackgroundDrawable(d);
                        }

                    }

                    // Stacked Background
                    File stackedBackgroundFile = new File(getFilesDir() + "/unzipped/", config.getTitle());
                    // The stacked (tab row) background is a file named after the config title;
                    // nothing changes if no such file exists.
                    if (stackedBackgroundFile.exists()) {
                        Drawable d = Drawable.createFromPath(stackedBackgroundFile.getAbsolutePath());
                        actionBar.setStackedBackgroundDrawable(d);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // The listener is registered only when a config exists, while onDestroy unregisters it
            // in every case.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            sp.registerOnSharedPreferenceChangeListener(this);
            token = sp.getString("EXTRA_ACCESS_TOKEN", "");

            // The detail screen opens only when both the module and the guid are non-empty and the
            // saved flag is still false.
            if (!TextUtils.isEmpty(moduleStr) && !TextUtils.isEmpty(guidStr)) {
                if (!toastActivityOpened) {
                    showToastDetails = true;
                }
            }

            // The adapter builds its tab list from config and token when constructed; setClasses
            // must precede setUpTabs so that pages are created with these classes.
            pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), config, token);

            pagerAdapter.setClasses(getBlogClass(), getEventClass(), getContactDetailsClass(), getGalleryGridClass());

            setUpTabs();

        } else {
            Toast.makeText(this, getResources().getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item a push message opened is not opened again when the screen is recreated.
        outState.putBoolean("toastActivityOpened", toastActivityOpened);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // counter starts at 1 and refresh takes order 1; each module added to the overflow bumps
        // it, and settings gets the final value as both id and order. Example: two overflow
        // modules leave counter at 4, so settings gets id and order 4.
        int counter = 1;
        String settings = getResources().getString(R.string.settings);
        String refresh = getResources().getString(R.string.refresh);

        MenuItem mi = menu.add(Menu.NONE, MENU_ITEM_REFRESH_ID, counter++, refresh).setIcon(R.drawable.ic_navigation_refresh);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (config != null) {
            for (int i = 0; i < config.getModules().size(); i++) {
                ConfigItem cItem = config.getModules().get(i);
                String title = cItem.getTitle();

                // Add in overflow if it's not displayed as tab and title
                // contains some characters
                if (cItem.getTab().equalsIgnoreCase("False") && !TextUtils.isEmpty(cItem.getTitle())) {

                    // The token is reread from preferences here, not taken from the field; a
                    // login-only module is listed only while a token is stored, and a module whose
                    // flag is neither true nor false is left out.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    String token = sp.getString("EXTRA_ACCESS_TOKEN", "");

                    if (!TextUtils.isEmpty(token) && cItem.getLoginrequired().equalsIgnoreCase("true")) {
                        // Menu id and order are the module's index in the config, so overflow
                        // entries keep config order.
                        menu.add(Menu.NONE, i, i, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        counter++;
                    } else if (cItem.getLoginrequired().equalsIgnoreCase("false")) {
                        menu.add(Menu.NONE, i, i, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        counter++;
                    }
                }
            }
        }

        // Add settings at the end of the overflow menu
        menu.add(Menu.NONE, counter, counter, settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item is matched by title against each module first, and against the
        // settings title only if no module matched.
        String settings = getResources().getString(R.string.settings);

        if (config != null) {

            String url;
            String loginUrl = "";

            String headerTitle = config.getHeader();

            for (int i = 0; i < config.getModules().size(); i++) {
                ConfigItem cItem = config.getModules().get(i);

                String type = cItem.getType();

                // Rebuilt for every module, e.g. domain d and feed f give d/f.
                url = config.getDomain() + "/" + cItem.getFeed();

                if (item.getTitle().toString().equalsIgnoreCase(cItem.getTitle())) {
                    if (TYPE_BLOG.equalsIgnoreCase(type)) {
                        // Start blog activity
                        Intent intent = new Intent(this, getFragmentOverflowClass());
                        intent.putExtra("EXTRA_CONFIG", config);
                        intent.putExtra("extra_config_item", cItem);
                        intent.putExtra("EXTRA_CONFIG_HEADER", headerTitle);
                        startActivity(intent);
                        return true;
                    } else if (TYPE_CALENDAR.equalsIgnoreCase(type)) {
                        // Start calendar activity
                        Intent intent = new Intent(this, getListOverflowClass());

                        intent.putExtra("extra_domain", config.getDomain());
                        intent.putExtra("extra_config_item", cItem);
                        intent.putExtra("extra_config", config);
                        intent.putExtra("EXTRA_CONFIG_HEADER", headerTitle);
                        startActivity(intent);
                        return true;
                    } else if (TYPE_GALLERY.equalsIgnoreCase(type)) {
                        // Start gallery activity
                        Intent intent = new Intent(this, getFragmentOverflowClass());
                        intent.putExtra("EXTRA_CONFIG", config);
                        intent.putExtra("extra_config_item", cItem);
                        intent.putExtra("EXTRA_CONFIG_HEADER", headerTitle);
                        startActivity(intent);
                        return true;
                    } else if (TYPE_CONTACT.equalsIgnoreCase(type)) {
                        // Start contact activity
                        Intent intent = new Intent(this, getListOverflowClass());
                        intent.putExtra("extra_domain", config.getDomain());
                        intent.putExtra("extra_config_item", cItem);
                        intent.putExtra("extra_config", config);
                        intent.putExtra("EXTRA_CONFIG_HEADER", headerTitle);
                        startActivity(intent);
                        return true;
                    } else if (TYPE_STATIC.equalsIgnoreCase(type)) {

                        // Login-only static pages get the URL-encoded token as the hast query
                        // parameter, and the feed of the module with id login as loginUrl.
                        if (cItem.getLoginrequired().equalsIgnoreCase("True")) {
                            url += "?hast=" + Uri.encode(token);

                            // The page posts the stored user name and password to the login url.
                            loginUrl = config.getDomain() + "/" + config.getModuleById("login").feed;
                        }

                        Intent intent = new Intent(this, getWebviewOverflowClass());
                        intent.putExtra("EXTRA_URL", url);
                        intent.putExtra("EXTRA_LOGIN_URL", loginUrl);
                        intent.putExtra("extra_config_item", cItem);
                        intent.putExtra("EXTRA_CONFIG_HEADER", headerTitle);
                        startActivity(intent);
                        return true;
                    } else {
                        // Start webview activity
                        Intent intent = new Intent(this, getWebviewOverflowClass());
                        // loginUrl is always empty here, because only the static branch sets it
                        // and that branch returns.
                        intent.putExtra("EXTRA_URL", url);
                        intent.putExtra("EXTRA_LOGIN_URL", loginUrl);
                        intent.putExtra("EXTRA_URL", url);
                        intent.putExtra("extra_config_item", cItem);
                        startActivity(intent);
                        return true;
                    }
                }
            }

            // Reached only when no module title matched the selected item.
            if (item.getTitle().toString().equalsIgnoreCase(settings)) {
                // Go to settings...
                Intent intent = new Intent(this, getSettingsClass());
                intent.putExtra("EXTRA_CONFIG", config);
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moves the pager to the tapped tab; the page listener in setUpTabs handles the other
        // direction.
        mViewPager.setCurrentItem(tab.getPosition());
        // Rebuilds the options menu, so onCreateOptionsMenu reads the stored token again.
        invalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private void setUpTabs() {
        if (pagerAdapter != null) {
            // Old page views are cleared before the adapter is attached, as
            // onConfigurationAvailable also does before a rebuild.
            mViewPager.removeAllViews();
            mViewPager.setAdapter(pagerAdapter);

            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                    selectedTab = position;
                }
            });

            // One tab per adapter page, titled by getPageTitle; onConfigurationAvailable removes
            // the old tabs first, so tabs are not added twice.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
            }

            // If a rebuild leaves fewer pages, e.g. selectedTab 4 with 3 pages, the restore is
            // skipped.
            if (selectedTab != -1) {
                if (selectedTab < pagerAdapter.getCount()) {
                    actionBar.setSelectedNavigationItem(selectedTab);
                }
            }
        }

        // Runs after every tab setup, including refreshes; the flags inside stop it from opening
        // the item twice.
        startDisplayGCMData();
    }

    /**
     * Both tab order and token changes reload the config; the new token is read before the key
     * check, so the field gets the stored value.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String newToken = sharedPreferences.getString("EXTRA_ACCESS_TOKEN", "");

        if (key.equals("SETTINGS_TAB_ORDER_LIST")) {
            refresh();
        } else if (key.equals("EXTRA_ACCESS_TOKEN")) {
            token = newToken;
            // Saves the current config through ConfigHelper before the reload starts.
            ConfigHelper.saveDataInSharedPreferences(config, getBaseContext());
            refresh();
        }
    }

    @Override
    protected void onDestroy() {

        // Unregister the shared preferences to avoid leak
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Each refresh makes a new ConfigLoader, with this activity as the listener that receives
     * onConfigurationAvailable.
     */
    private void refresh() {
        String configUrl = getString(R.string.config_url);

        configLoader = new ConfigLoader(this, configUrl, this);
        configLoader.executeTask();
    }

    /**
     * A null result leaves the current config, tabs and adapter unchanged.
     */
    public void onConfigurationAvailable(Config newConfig) {
        if (newConfig != null) {
            config = newConfig;

            // Tabs are removed first because setUpTabs only adds tabs.
            actionBar.removeAllTabs();

            mViewPager.removeAllViews();
            pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), config, token);

            pagerAdapter.setClasses(getBlogClass(), getEventClass(), getContactDetailsClass(), getGalleryGridClass());

            pagerAdapter.notifyDataSetChanged();

            setUpTabs();
        }
    }

    private void startDisplayGCMData() {
        if (showToastDetails) {

            if (!toastActivityOpened) {
                // The module is looked up by the id from the extras; if none matches, type stays
                // empty and no screen opens, but the flag below is still set.
                ConfigItem configItem = config.getModuleById(moduleStr);

                String type = "";
                if (configItem != null) {
                    type = configItem.getType();
                }

                // Types are compared case-sensitively here, so a module typed Gallery opens
                // nothing.
                if (TYPE_GALLERY.equals(type)) {

                    Intent galleryIntent = new Intent(this, getGalleryGridClass());
                    galleryIntent.putExtra("EXTRA_CONTAINS_GCM_DATA", true);
                    galleryIntent.putExtra("EXTRA_CONTAINS_GCM_GUID", guidStr);
                    galleryIntent.putExtra("extra_config_item", configItem);
                    galleryIntent.putExtra("extra_domain", config.getDomain());
                    startActivity(galleryIntent);

                } else if (TYPE_BLOG.equals(type)) {

                    Intent blogIntent = new Intent(this, getBlogDetailsClass());
                    blogIntent.putExtra("EXTRA_CONFIG", config);
                    blogIntent.putExtra("EXTRA_CONTAINS_GCM_DATA", true);
                    blogIntent.putExtra("EXTRA_CONTAINS_GCM_GUID", guidStr);
                    blogIntent.putExtra("extra_config_item", configItem);
                    blogIntent.putExtra("extra_domain", config.getDomain());
                    startActivity(blogIntent);

                } else if (TYPE_CALENDAR.equals(type)) {
                    Intent calendarIntent = new Intent(this, getEventsClass());

                    // Event screens get the guid parsed as an int, while gallery and blog screens
                    // receive it as a string.
                    int id = Integer.valueOf(guidStr);
                    calendarIntent.putExtra("EXTRA_GUID", id);
                    calendarIntent.putExtra("extra_config_item", configItem);
                    startActivity(calendarIntent);
                } else if (MainPagerAdapter.TYPE_TERMINE.equals(type)) {
                    // Changes the type of the ConfigItem held in config itself to calendar before
                    // it is handed to the events screen.
                    configItem.setType(TYPE_CALENDAR);

                    Intent calendarIntent = new Intent(this, getEventsClass());

                    int id = Integer.valueOf(guidStr);
                    calendarIntent.putExtra("EXTRA_GUID", id);
                    calendarIntent.putExtra("extra_config_item", configItem);
                    startActivity(calendarIntent);
                }

                toastActivityOpened = true;
            }

        }
    }
}
