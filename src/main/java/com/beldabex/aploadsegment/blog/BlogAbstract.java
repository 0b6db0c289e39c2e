/*
 * Hosts a swipeable pager of blog entry detail pages. On creation it reads a starting position, a
 * numeric guid and a ConfigItem from the intent, then takes the configuration from ConfigLoader's
 * cache or loads it with this activity as the listener. Once the configuration arrives, the feed
 * for the item's id is likewise taken from BlogLoader's cache or loaded asynchronously. Either
 * route ends in updateData, which hands the channel items to the pager adapter and selects a page.
 * Subclasses supply the activity classes for writing a comment and for showing one image, and
 * every page fragment receives them.
 */
package com.beldabex.aploadsegment.blog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.model.blog.ChannelItem;
import com.beldabex.aploadsegment.model.blog.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BlogAbstract extends SherlockFragmentActivity
		implements ConfigurationListener, BlogListener {

	/**
	 * Intent extra keys read in onCreate; EXTRA_POSITION and EXTRA_GUID default to -1 when absent.
	 */
	public static final String EXTRA_POSITION = "extra_position";
	public static final String EXTRA_GUID = "EXTRA_GUID";
	public static final String EXTRA_CONFIG_ITEM = "extra_config_item";

	/**
	 * -1 means not supplied; once the feed is available, a guid of 0 or more takes priority over
	 * position.
	 */
	private int position, guid;
	private SectionsPagerAdapter viewPagerAdapter;
	private ViewPager viewPager;
	private ConfigItem configItem;
	private Config config;
	private Rss blog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events);

		position = getIntent().getIntExtra(EXTRA_POSITION, -1);
		guid = getIntent().getIntExtra(EXTRA_GUID, -1);
		// An extra that is missing or of another type leaves configItem null, which later selects
		// the empty-string blog id and skips the action bar customisation.
		Serializable cItem = getIntent().getSerializableExtra(EXTRA_CONFIG_ITEM);
		if (cItem instanceof ConfigItem) {
			configItem = (ConfigItem) cItem;
		}

		// The adapter and pager are set up before the configuration step because a cached
		// configuration and a cached blog lead straight into updateData, which uses both.
		viewPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(viewPagerAdapter);

		config = ConfigLoader.getConfig();
		if (config == null) {
			new ConfigLoader(this, getString(R.string.config_url), this).executeTask();
		} else {
			onConfigurationAvailable(config);
		}
	}

	@Override
	public void onConfigurationAvailable(Config config) {
		this.config = config;

		// Without a config item the cache is looked up under the empty string; on a miss
		// BlogLoader is started and reports back through onBlogAvailable.
		blog = BlogLoader.getBlog(configItem == null ? "" : configItem.id);
		if (blog == null) {
			new BlogLoader(this, this, config, configItem).executeTask();
		} else {
			updateData();
		}

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (configItem != null) {
				// The icon and header background are read from the unzipped folder in the files
				// directory and applied only if the file is present there.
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
	public void onBlogAvailable(Rss rss) {
		blog = rss;
		updateData();
	}

	private void updateData() {
		viewPagerAdapter.setData(blog.channel.items);

		// A guid is looked up as its decimal string, e.g. guid 42 as "42", and the result replaces
		// any position taken from the intent.
		if (guid >= 0) {
			position = blog.channel.getPositionForGuid(String.valueOf(guid));
		}
		// Clamps the index against the item count: with 5 items, -1 becomes 0 and 9 becomes 5.
		position = Math.max(0, Math.min(position, viewPagerAdapter.getCount()));

		viewPager.setCurrentItem(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button closes this activity rather than navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Supplies the activity started from a page's new-comment button; it is passed to each
	 * BlogDetailsFragment.
	 */
	protected abstract Class<? extends SherlockActivity> getNewCommentClass();

	protected abstract Class<? extends SherlockActivity> getOneImageDisplayClass();

	/**
	 * Builds one BlogDetailsFragment per channel item on demand; the list starts empty, so the
	 * pager shows no pages until setData.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private List<ChannelItem> items = new ArrayList<ChannelItem>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setData(List<ChannelItem> items) {
			// The given list is held by reference, so later changes to it show after the next
			// notifyDataSetChanged.
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int i) {
			BlogDetailsFragment f = BlogDetailsFragment.newInstance(
					items.get(i), getNewCommentClass(), getOneImageDisplayClass());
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
}
