package com.pelnobex.campusm.news;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnobex.campusm.bigskyu.R;

import java.util.ArrayList;
import java.util.HashMap;

/** The news feeds of NewsList, by name; in edit mode each row shows its drag handle. */
public class NewsListAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final int layout;
	private final LayoutInflater inflater;
	private boolean editMode;

	/** The adapter works on the given list itself, so moving its rows moves the list's feeds. */
	public NewsListAdapter(Context context, int layout, Activity activity, ArrayList<HashMap<String, String>> feeds) {
		super(context, layout, feeds);
		this.layout = layout;
		inflater = activity.getLayoutInflater();
	}

	public void setEditMode(boolean editMode) {
		// Takes effect when rows are next drawn.
		this.editMode = editMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so the title and the handle are set every time; otherwise a reused row
		// would keep an old feed or edit state.
		View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		((TextView) view.findViewById(R.id.tvTitle)).setText(getItem(position).get("desc"));
		view.findViewById(R.id.ivDrag).setVisibility(editMode ? View.VISIBLE : View.GONE);
		return view;
	}
}
