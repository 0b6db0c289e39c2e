/*
 * Adapts the enclosures of a single ChannelItem for a grid or list, one image cell per enclosure.
 * Each cell loads its image with AQuery from a URL taken out of that enclosure's properties map.
 */
package com.beldabex.aploadsegment.gallery;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.model.channel.ChannelItem;
import com.beldabex.aploadsegment.model.channel.ChannelItemEnclosure;

import java.util.Iterator;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ChannelItem item;
	private LayoutInflater inflater;

	public ImageAdapter(Context c, ChannelItem item) {
		context = c;
		this.item = new ChannelItem();
		this.item = item;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(ChannelItemEnclosure enc) {
		// This appends to the item's own enclosure list, so getCount grows by one.
		item.enclosure.add(enc);
	}

	public int getCount() {
		return item.enclosure.size();
	}

	public Object getItem(int position) {
		// Every position returns the same whole ChannelItem, not a single enclosure.
		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Iterator<?> it;
		String url = "";
		Map.Entry<?, ?> pairs;
		String temp;
		it = item.getEnclosure().get(position).getProperties().entrySet().iterator();
		// The loop keeps only the last property value in the map's iteration order, with HTML
		// entities decoded. If the map is empty, url stays empty.
		while (it.hasNext()) {
			pairs = (Map.Entry<?, ?>) it.next();
			temp = pairs.getValue().toString();
			url = Html.fromHtml(temp).toString();
		}

		View v = convertView;

		if (item.getEnclosure().get(position) != null) {

			if (convertView == null) {
				v = inflater.inflate(R.layout.gallery_details_item, parent, false);
			}

			ImageView image = (ImageView) v.findViewById(R.id.gallery_details_item_image);
			// With an empty url, a recycled view keeps whatever image it showed before.
			if (!url.equals("")) {
				AQuery aq = new AQuery(image);
				aq.id(image).image(url, false, false);
			}
		}
		return v;
	}

}
