/*
 * Fills each row of a channel list with one ChannelItem: a preview thumbnail, a title, a subtitle
 * and a reformatted publication date. setData swaps the backing list and asks the attached list
 * view to redraw. getView picks the thumbnail from the item's enclosures, then loads it
 * asynchronously with AQuery. Each text field is hidden when it is empty, so rows can collapse to
 * the parts that exist. Dates are parsed with one pattern and printed with another, and both
 * patterns come from string resources.
 */
package com.beldabex.aploadsegment.gallery;

import android.annotation.SuppressLint;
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
import com.beldabex.aploadsegment.model.channel.ChannelItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressLint("ParserError")
public class GalleryChannelAdapter extends BaseAdapter {

	// **********************************************************************************
	// **** Members
	// **********************************************************************************

	private List<ChannelItem> data = new ArrayList<ChannelItem>();

	private LayoutInflater inflater;

	/**
	 * sdfFrom reads the feed's pubDate text and sdfTo writes the displayed form. Both are created
	 * only when a context is given.
	 */
	private SimpleDateFormat sdfFrom, sdfTo;

	// **********************************************************************************
	// **** Constructors
	// **********************************************************************************

	public GalleryChannelAdapter(Context context) {
		this(context, null);
	}

	public GalleryChannelAdapter(Context context, List<ChannelItem> data) {
		// With a null context nothing is assigned here, and data keeps its initial empty list.
		if (context != null) {
			inflater = LayoutInflater.from(context);
			sdfFrom = new SimpleDateFormat(context.getResources().getString(R.string.gallery_date_format_from));
			sdfTo = new SimpleDateFormat(context.getResources().getString(R.string.gallery_date_format_to));
			setData(data);
		}
	}

	// **********************************************************************************
	// **** Methods
	// **********************************************************************************

	public void setData(List<ChannelItem> data) {
		// A null list is allowed and counts as zero rows in getCount.
		this.data = data;
		this.notifyDataSetChanged();
	}

	// **********************************************************************************
	// **** Overrides
	// **********************************************************************************

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every view in it is set again below, including its
		// visibility.
		View layout = convertView == null ? inflater.inflate(R.layout.gallery_channel_list_item, parent, false) : convertView;
		ChannelItem item = data.get(position);
		String galleryImageUrl = "";
		
		if(item.getEnclosure()!= null){
			// Only enclosures whose properties contain the useAsItemPreview key are candidates.
			// Because later matches overwrite earlier ones, the last marked enclosure that has a
			// thumburl wins.
			for(int i=0;i<item.getEnclosure().size();i++){
				if(item.getEnclosure().get(i)!= null && item.getEnclosure().get(i).getProperties().containsKey("useAsItemPreview")){
					Map<String, String> properties = item.getEnclosure().get(i).getProperties();
					for (Map.Entry<String, String> entry : properties.entrySet()) {
						if(entry.getKey().equals("thumburl")){
							galleryImageUrl = entry.getValue();
						}
					}
				}
			}
			// If no enclosure is marked, the thumburl of the first enclosure is used. If that is
			// missing too, the URL stays empty.
			if(TextUtils.isEmpty(galleryImageUrl)){
				if(item.getEnclosure().size()>0 && item.getEnclosure().get(0)!= null){
					Map<String, String> properties = item.getEnclosure().get(0).getProperties();
					for (Map.Entry<String, String> entry : properties.entrySet()) {
						if(entry.getKey().equals("thumburl")){
							galleryImageUrl = entry.getValue();
						}
					}
				}
			}
			
		}
		ImageView imageview = (ImageView) layout.findViewById(R.id.gallery_channel_list_item_image);
		// The image view is hidden, not left blank, when there is no thumbnail URL. This also
		// clears any image left over from a recycled row.
		if (!TextUtils.isEmpty(galleryImageUrl)) {
			imageview.setVisibility(View.VISIBLE);
			AQuery aq = new AQuery(imageview);
			aq.id(imageview).image(galleryImageUrl, false, false);
		} else {
			imageview.setVisibility(View.GONE);
		}
		
		TextView titleView = (TextView) layout.findViewById(R.id.gallery_channel_list_item_title);
		String title = item.getTitle();
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
		
		TextView subtitleView = (TextView) layout.findViewById(R.id.gallery_channel_list_item_subtitle);
		String subtitle = item.getSubtitle();
		if (TextUtils.isEmpty(subtitle)) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitle);
		}
		
		TextView dateView = (TextView) layout.findViewById(R.id.gallery_channel_list_item_date);
		String date = item.getPubDate();
		Date fromDate;
		// If parsing fails, the exception is only printed, and the raw pubDate string is shown
		// unchanged.
		try {
			fromDate = sdfFrom.parse(date);
			date = sdfTo.format(fromDate.getTime()).toString();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(date)) {
			dateView.setVisibility(View.GONE);
		} else {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(date);
		}
		
		
		return layout;
	}

}
