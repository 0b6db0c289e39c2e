/*
 * Backs a list of calendar events. Each row shows an optional thumbnail, title, subtitle and
 * reformatted date, and hides any of them that is empty. Rows are recycled through convertView, so
 * getView sets every view's visibility on each call. Thumbnails load through AQuery from the first
 * enclosure's thumburl property. Dates are parsed with one format string resource and printed with
 * another. setData replaces the list and refreshes the attached view.
 */
package com.beldabex.aploadsegment.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.calendar.EventItem;
import com.beldabex.aploadsegment.model.calendar.EventItemEnclosure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<EventItem> data;
	private AQuery aq;
	/**
	 * Both formats come from string resources and are created once and reused for every row.
	 */
	private SimpleDateFormat sdfFrom, sdfTo;

	public CalendarAdapter(Context context) {
		this(context, null);
		aq = new AQuery(context);
	}

	public CalendarAdapter(Context context, List<EventItem> data) {
		aq = new AQuery(context);
		inflater = LayoutInflater.from(context);
		this.data = new ArrayList<EventItem>();
		sdfFrom = new SimpleDateFormat(context.getResources().getString(
				R.string.blog_date_format_from));
		sdfTo = new SimpleDateFormat(context.getResources().getString(
				R.string.blog_date_format_to));
		setData(data);
	}

	public void setData(List<EventItem> data) {
		// A null list becomes an empty one, so getCount and getView never see null.
		this.data = data != null ? data : new ArrayList<EventItem>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(final int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(final int postion) {
		// The position doubles as the id, so ids are not stable across setData calls.
		return postion;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_list_item, parent,
					false);
		}
		EventItem item = data.get(position);
		String calendarThumbUrl = "";

		List<EventItemEnclosure> enclosure = item.getEnclosure();
		// Only the first enclosure is examined; a null or empty list leaves the URL empty and
		// hides the image.
		if (enclosure != null && enclosure.size() > 0
				&& enclosure.get(0) != null) {
			Map<String, String> encs = enclosure.get(0).getProperties();
			// The first thumburl key found ends the scan.
			for (Map.Entry<String, String> entry : encs.entrySet()) {
				if (entry.getKey().equals("thumburl")) {
					calendarThumbUrl = entry.getValue();
					break;
				}
			}
		}

		ImageView imageview = (ImageView) convertView
				.findViewById(R.id.calendar_list_item_image);
		if (!TextUtils.isEmpty(calendarThumbUrl)) {
			imageview.setVisibility(View.VISIBLE);
			// Turns off memory and file caching, uses a target width of 0 (no downsampling), and
			// hides the view if the load fails.
			aq.id(imageview).image(calendarThumbUrl, false, false, 0,
					AQuery.GONE);

		} else {
			imageview.setVisibility(View.GONE);
		}

		TextView titleView = (TextView) convertView
				.findViewById(R.id.calendar_list_item_title);
		String title = item.title;
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}

		TextView subtitleView = (TextView) convertView
				.findViewById(R.id.calendar_list_item_subtitle);
		String subtitle = item.subtitle;
		if (TextUtils.isEmpty(subtitle)) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitle);
		}

		TextView dateView = (TextView) convertView
				.findViewById(R.id.calendar_list_item_date);
		String date = item.pubDate;
		try {
			// When pubDate matches the from pattern, it is shown in the to pattern; on a
			// ParseException the raw pubDate is shown unchanged.
			Date dt = sdfFrom.parse(date);
			date = sdfTo.format(dt.getTime()).toString();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(date)) {
			dateView.setVisibility(View.GONE);
		} else {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(date);
		}

		return convertView;
	}
}
