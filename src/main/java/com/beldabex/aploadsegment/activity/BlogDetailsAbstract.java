/*
 * Shows one blog post: its title, reformatted date, header image, HTML body and comments. The post
 * comes either from the intent extras or, when GCM data is flagged, from a freshly downloaded feed
 * matched by guid. onCreate reads the extras and calls createViews, then either calls setData
 * directly or waits for BlogLoader to call onBlogAvailable, which then calls setData.
 * Configuration arrives separately through onConfigurationAvailable, which styles the action bar.
 * Comments written on the new-comment screen come back through onActivityResult and are prepended
 * before the list is rebuilt, while subclasses supply the activity classes to launch.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.blog.BlogListener;
import com.beldabex.aploadsegment.blog.BlogLoader;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.model.blog.ChannelItem;
import com.beldabex.aploadsegment.model.blog.ChannelItemComment;
import com.beldabex.aploadsegment.model.blog.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.WebSiteContentRetriever;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Abstract blog details activity - provides the base for a specific behaviour
 * for a blog details.
 */
@SuppressLint("NewApi")
public abstract class BlogDetailsAbstract extends SherlockActivity implements BlogListener,
        ConfigurationListener {

    //tag for debug purposes
    public static final String TAG = "BlogDetails";

    /**
     * Starts as the config from the extras and is replaced in onConfigurationAvailable; the image
     * click handler reads its blog module icon.
     */
    private Config config;
    private ConfigItem configItem;
    private String domain;
    /**
     * The post being shown, taken from the extras or from the downloaded feed; setData does
     * nothing while it is null.
     */
    private ChannelItem channelItem;
    public static final String EXTRA_CHANNEL_ITEM = "extra_channel_item";
    public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
    public static final String EXTRA_DOMAIN = "extra_domain";
    public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
    /**
     * When this extra is true, no channelItem is expected in the extras; the post is looked up by
     * the guid in EXTRA_CONTAINS_GCM_GUID after the feed loads.
     */
    public static final String EXTRA_CONTAINS_GCM_DATA = "EXTRA_CONTAINS_GCM_DATA";
    public static final String EXTRA_CONTAINS_GCM_GUID = "EXTRA_CONTAINS_GCM_GUID";
    private boolean containsGCMData = false;
    /**
     * Compared case-insensitively against each feed item's guid in onBlogAvailable.
     */
    private String guidStr;

    //views
    private TextView title;
    private ImageView image;
    private WebView content;
    private TextView date;
    private TextView commentsLabel;
    private Button newCommentBtn;
    private LinearLayout comments_placeholder;
    private LinearLayout comments_top_layout;
    private ProgressBar progressBar;

    /**
     * sdfFrom parses feed dates and sdfTo formats them for display; both are built in createViews,
     * so that must run before setData or setCommentsList.
     */
    private SimpleDateFormat sdfFrom, sdfTo;
    /**
     * Stays null unless the post has an enclosure; null is then passed both to AQuery and to the
     * image viewer.
     */
    private String blogImgUrl;
    /**
     * Passed to WebSiteContentRetriever when the body HTML is built.
     */
    private String replaceString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before createViews, because findViewById searches it.
        setContentView(R.layout.blog_details);

        // The result of getExtras is used without a null check, so the activity must be started
        // with extras.
        Bundle bundle = this.getIntent().getExtras();

        containsGCMData = bundle.getBoolean(EXTRA_CONTAINS_GCM_DATA);
        guidStr = bundle.getString(EXTRA_CONTAINS_GCM_GUID);
        channelItem = (ChannelItem) bundle.get(EXTRA_CHANNEL_ITEM);
        configItem = (ConfigItem) bundle.get(EXTRA_CONFIG_ITEM);
        domain = bundle.getString(EXTRA_DOMAIN);
        config = (Config) bundle.getSerializable(EXTRA_CONFIG);
        
        // Has to run before either branch below, since setData and the progress bar calls use the
        // fields it fills.
        createViews();

        //check GCM
        if (!containsGCMData) {
            // Without GCM data the post must come from the intent; if it is missing, a message is
            // shown and the activity closes.
            if (channelItem == null) {
                Toast.makeText(this, getResources().getString(R.string.message_no_data), Toast.LENGTH_SHORT)
                        .show();

                super.finish();
                // Returning here also skips the config loading below.
                return;
            }

            setData();

            progressBar.setVisibility(ProgressBar.GONE);
        } else {
            //download blog data
            new BlogLoader(getBaseContext(), this, this.config, this.configItem).executeTask();

            // Runs while channelItem is still null, so the share menu stays hidden until setData
            // invalidates the menu again after onBlogAvailable.
            super.invalidateOptionsMenu();
            progressBar.setVisibility(ProgressBar.VISIBLE);
            // The comments header stays hidden until onBlogAvailable finds the post; INVISIBLE
            // keeps its space in the layout.
            comments_top_layout.setVisibility(LinearLayout.INVISIBLE);
        }

        // The config handed in stays until the loader has one.
        if (ConfigLoader.getConfig() == null) {
            // With no cached config, it is loaded from config_url with this activity as listener,
            // and until then the config from the extras stays in use.
            ConfigLoader cl = new ConfigLoader(this, getString(R.string.config_url), this);
            cl.executeTask();
        } else {
            // A cached config is applied at once, so the action bar is styled before onCreate
            // returns.
            onConfigurationAvailable(ConfigLoader.getConfig());
        }          
    }

    @Override
    public void onConfigurationAvailable(Config config) {

        this.config = config;
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);

            if (this.configItem != null) {
                // The icon and header background are read from the unzipped folder in the files
                // dir, and each is applied only if its file exists.
                File fileIcon = new File(this.getFilesDir() + "/unzipped/", this.configItem.getIcon());
                if (fileIcon.exists()) {
                    ab.setIcon(Drawable.createFromPath(fileIcon.getAbsolutePath()));
                }
                File fileBackground = new File(this.getFilesDir() + "/unzipped/", getResources()
                        .getString(R.string.header2_image_name));
                if (fileBackground.exists()) {
                    ab.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
                }

                // The title comes from configItem; without a configItem only up navigation is
                // enabled.
                ab.setTitle(this.configItem.getTitle());
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getSupportMenuInflater();
        // The share menu is inflated only when the post's public flag equals "True" ignoring case;
        // otherwise the menu stays empty.
        if (channelItem != null && channelItem.getPublicStr().equalsIgnoreCase("True")) {
        	inflater.inflate(R.menu.menu_blog, menu);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The up arrow simply closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_blog_share) {
            // The send intent is started directly, with no chooser wrapped around it.
            Intent i = createShareIntent();
            startActivity(i);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only results from the new-comment screen started in setData are handled.
            if (requestCode == NewCommentAbstract.REQ_CODE_CREATE_COMMENT) {
                if (resultCode == Activity.RESULT_OK) {
                    // The list is expected to hold author, content and date at indexes 0, 1 and 2.
                    List<String> result = data.getStringArrayListExtra("array_list_result");
                    if (result.size() > 0) {
                        //adding new comment to real time comment list
                        String author = result.get(0).toString();
                        String content = result.get(1).toString();
                        String date = result.get(2).toString();
                        ChannelItemComment cic = new ChannelItemComment(author, content, date);
                        // Inserting at index 0 puts the new comment first; the change lives only
                        // in this in-memory channelItem.
                        channelItem.getComments().add(0, cic);
                        setCommentsList();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing result intent, is logged and the comment is not
            // shown.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Rebuilds every comment row from channelItem in list order and sets the header to the
     * comments label plus the count, e.g. three comments give the label followed by " (3)".
     */
    private void setCommentsList() {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        replaceString = getResources().getString(R.string.blog_content_replace_string);

        // Clearing first keeps repeated calls, such as after a new comment, from duplicating rows.
        comments_placeholder.removeAllViews();
        for (int i = 0; i < channelItem.getComments().size(); i++) {
            ChannelItemComment cmnt = channelItem.getComments().get(i);
            View itemView = vi.inflate(R.layout.comment_list_item, null);
            TextView titleComment = (TextView) itemView.findViewById(R.id.comment_list_item_title);
            TextView dateComment = (TextView) itemView.findViewById(R.id.comment_list_item_date);
            TextView contentComment = (TextView) itemView.findViewById(R.id.comment_list_item_content);

            titleComment.setText(cmnt.getAuthor());

            String commentDateStr = cmnt.getPubdate();
            try {
                // If parsing fails, the catch leaves the raw pubdate string in place and displays
                // it.
                Date dateCommentF = sdfFrom.parse(commentDateStr);
                commentDateStr = sdfTo.format(dateCommentF.getTime()).toString();
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            dateComment.setText(commentDateStr);
            
            contentComment.setText(cmnt.getText());
            contentComment.setBackgroundColor(Color.TRANSPARENT);

            comments_placeholder.addView(itemView);
        }
        String commentsTitle = getResources().getString(R.string.comments) + " ("
                + channelItem.comments.size() + ")";
        commentsLabel.setText(commentsTitle);

    }

    private Intent createShareIntent() {
        // The shared text is the title, a space, then the link; the title also fills the subject
        // and title extras.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/*");
        i.putExtra(Intent.EXTRA_TITLE, channelItem.getTitle());
        i.putExtra(Intent.EXTRA_SUBJECT, channelItem.getTitle());
        i.putExtra(Intent.EXTRA_TEXT, channelItem.getTitle() + " " + channelItem.getLink());
        return i;
    }

    @Override
    public void onBlogAvailable(Rss rss) {
        // found stays false when rss is null or no guid matches, which leads to the message and
        // finish below.
        boolean found = false;
        if (rss != null) {
            for (int i = 0; i < rss.getChannel().getItems().size(); i++) {
                ChannelItem cItem = rss.getChannel().getItems().get(i);
                // The loop does not break, so if several items share the guid, the last match is
                // kept.
                if (cItem.getGuid().equalsIgnoreCase(guidStr)) {
                    channelItem = cItem;
                    found = true;
                }
            }
        }

        if (found) {
            // Undoes the loading state set in onCreate's GCM branch before the post is filled in.
            progressBar.setVisibility(ProgressBar.GONE);
            comments_top_layout.setVisibility(LinearLayout.VISIBLE);
            setData();
        } else {
            Toast.makeText(this, getResources().getString(R.string.message_no_data), Toast.LENGTH_SHORT)
                    .show();

            finish();
        }
    }

    private void createViews() {
        // Both patterns come from string resources and use the default locale.
        sdfFrom = new SimpleDateFormat(getResources().getString(R.string.blog_date_format_from));
        sdfTo = new SimpleDateFormat(getResources().getString(R.string.blog_details_date_format_to));

        title = (TextView) findViewById(R.id.blog_details_title);
        image = (ImageView) findViewById(R.id.blog_details_image);
        date = (TextView) findViewById(R.id.blog_details_date);
        content = (WebView) findViewById(R.id.blog_details_content);
        content.getSettings().setJavaScriptEnabled(true);
        content.getSettings().setPluginsEnabled(true);

        comments_placeholder = (LinearLayout) findViewById(R.id.blog_details_comments_placeholder);
        comments_top_layout = (LinearLayout) findViewById(R.id.blog_details_comments_top_layout);
        commentsLabel = (TextView) findViewById(R.id.blog_details_comments_number);
        newCommentBtn = (Button) findViewById(R.id.blog_details_btn_new_comment);
        progressBar = (ProgressBar) findViewById(R.id.blog_details_progressbar);

        replaceString = getResources().getString(R.string.blog_content_replace_string);
        // Starts null, so a post without an enclosure gets no image URL.
        blogImgUrl = null;
    }

    private void setData() {
        if (channelItem != null) {

            // Rebuilds the menu now that channelItem is set, letting the share item appear for
            // public posts.
            invalidateOptionsMenu();

            // The button passes configItem, channelItem and domain to the subclass's new-comment
            // activity; its result returns through onActivityResult.
            newCommentBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BlogDetailsAbstract.this, getNewCommentClass());
                    i.putExtra(BlogDetailsAbstract.EXTRA_CONFIG_ITEM, configItem);
                    i.putExtra(BlogDetailsAbstract.EXTRA_CHANNEL_ITEM, channelItem);
                    i.putExtra(BlogDetailsAbstract.EXTRA_DOMAIN, domain);
                    startActivityForResult(i, NewCommentAbstract.REQ_CODE_CREATE_COMMENT);
                }
            });

            title.setText(channelItem.getTitle());

            String dateStr = channelItem.getPubDate();

            try {
                // On a parse failure, the raw pubDate string is shown.
                Date dateF = sdfFrom.parse(dateStr);
                dateStr = sdfTo.format(dateF.getTime()).toString();
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            date.setText(dateStr);

            // Only the first enclosure is used, and only if the list exists, is non-empty and its
            // first entry is non-null.
            if ((channelItem.getEnclosure() != null) && (channelItem.getEnclosure().size() > 0)
                    && (channelItem.getEnclosure().get(0) != null)) {

                blogImgUrl = channelItem.getEnclosure().get(0).getUrl();
            }

            AQuery aq = new AQuery(image);

            // AQuery loads the URL with both its memory cache and file cache turned off.
            aq.id(image).image(blogImgUrl, false, false);

            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The icon path uses the blog module of the current config, which may be the
                    // one from the extras or the one loaded later.
                    String iconUrl = (BlogDetailsAbstract.this.getFilesDir() + "/unzipped/")
                            + BlogDetailsAbstract.this.config.getBlogModule().getIcon();

                    Intent i = new Intent(BlogDetailsAbstract.this, getOneImageDisplayClass());
                    i.putExtra("EXTRA_IMAGE_URL", blogImgUrl);
                    i.putExtra("EXTRA_TITLE", channelItem.getTitle());
                    i.putExtra("EXTRA_IS_PUBLIC", channelItem.getPublicStr());
                    i.putExtra("EXTRA_ICON_PATH", iconUrl);
                    startActivity(i);
                }
            });

            // The description is rewritten with replaceString and then loaded with no base URL as
            // UTF-8 HTML.
            String html = WebSiteContentRetriever.getInstance().parseHtmlOutputString(
                    BlogDetailsAbstract.this, channelItem.getDescription(), replaceString);
            content.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            content.setBackgroundColor(Color.TRANSPARENT);

            // An upload flag of "False", compared ignoring case, hides the whole comments section;
            // any other value builds the list.
            if (channelItem.upload.equalsIgnoreCase("False")) {
                comments_placeholder.setVisibility(LinearLayout.GONE);
                comments_top_layout.setVisibility(LinearLayout.GONE);
            } else {
                setCommentsList();
            }
        }
    }

    /**
     * Method to be implemented to provide the class that contains the one image
     * display information
     * 
     * @return Class
     */
    protected abstract Class<? extends SherlockActivity> getOneImageDisplayClass();

    /**
     * Method to be implemented to provide the class that contains the new
     * comment implementation
     * 
     * @return Class
     */
    protected abstract Class<? extends SherlockActivity> getNewCommentClass();
}
