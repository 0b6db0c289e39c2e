/*
 * Turns a list of blog channel items into list rows. Each row shows an optional thumbnail, title,
 * subtitle, comment count and reformatted publication date, and hides any view whose value is
 * empty. Date patterns come from string resources, and thumbnails load asynchronously through
 * AQuery.
 */
package com.beldabex.aploadsegment.blog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.blog.ChannelItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BlogAdapter extends BaseAdapter {
	private static final String TAG = "BlogAdapter";
	/**
	 * Starts empty, so getCount is 0 when no list or a null list is given.
	 */
	private List<ChannelItem> data = new ArrayList<ChannelItem>();

	private LayoutInflater inflater;
	private SimpleDateFormat sdfFrom;
	private SimpleDateFormat sdfTo;
	private AQuery aq;

	public BlogAdapter(Context context) {
		// Delegates with a null list, so the adapter starts empty.
		this(context, null);
		this.aq = new AQuery(context);
	}

	public BlogAdapter(Context context, List<ChannelItem> data) {
		this.aq = new AQuery(context);
		// With a null context the inflater and date formats stay unset, and getView relies on
		// them; only the AQuery instance is created.
		if (context == null) {
			return;
		}

		inflater = LayoutInflater.from(context);
		sdfFrom = new SimpleDateFormat(context.getResources().getString(
				R.string.blog_date_format_from));
		sdfTo = new SimpleDateFormat(context.getResources().getString(
				R.string.blog_date_format_to));

		if (data != null) {
			this.data = data;
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout = convertView;

		// A recycled row is reused as is; every field below is set or hidden on each call, so no
		// value from a previous item remains visible.
		if (convertView == null) {
			layout = inflater.inflate(R.layout.blog_list_item, parent, false);
		}

		final ChannelItem item = data.get(position);

		String blogThumbUrl = "";

		// Only the first enclosure is checked; its thumburl property, if present, becomes the
		// thumbnail URL, otherwise the image view is hidden.
		if ((item.getEnclosure() != null) && (item.getEnclosure().size() > 0)
				&& (item.getEnclosure().get(0) != null)) {
			Map<String, String> encs = item.getEnclosure().get(0).getProperties();
			for (Map.Entry<String, String> e : encs.entrySet()) {
				if (e.getKey().equals("thumburl")) {
					blogThumbUrl = e.getValue();
					break;
				}
			}
		}
		ImageView imageview = (ImageView) layout.findViewById(R.id.blog_list_item_image);
		if (!TextUtils.isEmpty(blogThumbUrl)) {
			imageview.setVisibility(View.VISIBLE);
			// Loads with memory and file caching off and AQuery.GONE as the fallback for a failed
			// load.
			this.aq.id(imageview).image(blogThumbUrl, false, false, 0, AQuery.GONE);		
		} else {
			imageview.setVisibility(View.GONE);
		}

		TextView title = (TextView) layout.findViewById(R.id.blog_list_item_title);
		String titleStr = item.getTitle();
		if (TextUtils.isEmpty(titleStr)) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(titleStr);
		}

		TextView subtitle = (TextView) layout.findViewById(R.id.blog_list_item_subtitle);
		String subtitleStr = item.getSubtitle();
		if (TextUtils.isEmpty(subtitleStr)) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(subtitleStr);
		}

		// The comment icon and count are shown only when the item's upload flag reads true, in any
		// letter case.
		boolean uploadEnabled = item.getUpload().equalsIgnoreCase("True");

		ImageView comments_img = (ImageView) layout.findViewById(R.id.blog_list_item_comments_img);
		if (!uploadEnabled) {
			comments_img.setVisibility(View.GONE);
		} else {
			comments_img.setVisibility(View.VISIBLE);
		}


		TextView commentsCount = (TextView) layout.findViewById(R.id.blog_list_item_comments_count);
		String commentsCountStr = String.valueOf(item.getComments().size());
		if (!uploadEnabled) {
			commentsCount.setVisibility(View.GONE);
		} else {
			commentsCount.setVisibility(View.VISIBLE);
			commentsCount.setText(commentsCountStr);
		}

		TextView date = (TextView) layout.findViewById(R.id.blog_list_item_date);
		// The feed date is parsed with the source pattern and re-formatted with the display
		// pattern; if parsing fails the raw string is shown instead.
		String dateStr = item.getPubDate();
		try {
			Date dateF = sdfFrom.parse(dateStr);
			dateStr = sdfTo.format(dateF.getTime()).toString();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		if (TextUtils.isEmpty(dateStr)) {
			date.setVisibility(View.GONE);
		} else {
			date.setVisibility(View.VISIBLE);
			date.setText(dateStr);
		}

		return layout;
	}
}
