/*
 * Adapts a list of header and hit items for a ListView using two view types. Headers use their own
 * layout and cannot be tapped. Hits use the map item layout and show their result's title. setData
 * only replaces the list, so the caller must notify the adapter afterwards.
 */
package com.pelnobex.campusm.fragment.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchResultData;

import java.util.ArrayList;

/** The rows of a map search: a header for each section, then its hits. */
public class MapSearchAdapter extends BaseAdapter {
	private ArrayList<Item> items;
	private final LayoutInflater inflater;

	/**
	 * Empty base type, so headers and hits can share one list.
	 */
	public abstract static class Item {
	}

	public static class HeaderItem extends Item {
		final String title;

		public HeaderItem(String title) {
			this.title = title;
		}
	}

	public static class ListItem extends Item {
		private final cmSearchResultData data;

		public ListItem(cmSearchResultData data) {
			this.data = data;
		}

		public cmSearchResultData getData() {
			return data;
		}
	}

	public MapSearchAdapter(ArrayList<Item> items, LayoutInflater inflater) {
		this.items = items;
		this.inflater = inflater;
	}

	public void setData(ArrayList<Item> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it changes whenever the list is replaced.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must stay within the two types that getViewTypeCount reports. This lets a recycled view
		// reach only rows of its own kind: header layouts go to type 0 and hit layouts to type 1.
		return items.get(position) instanceof HeaderItem ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so taps and selection reach only hits.
		return items.get(position) instanceof ListItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = items.get(position);
		if (item instanceof HeaderItem) {
			View v = convertView != null ? convertView : inflater.inflate(R.layout.listitem_map_search_header, parent, false);
			((TextView) v.findViewById(R.id.tvTitle)).setText(((HeaderItem) item).title);
			return v;
		}
		// Any item that is not a header is cast to ListItem, so a new Item subclass would also
		// need its own branch here.
		View v = convertView != null ? convertView : inflater.inflate(R.layout.listitem_mapitem, parent, false);
		((TextView) v.findViewById(R.id.detail)).setText(((ListItem) item).getData().getTitle());
		return v;
	}
}
