/*
 * Builds a grid from the menu items of the app's current profile. Each row's index in menuItems is
 * both its grid position and its item id, and a tap hands that row's map to the holder activity's
 * openMenuItem. The action bar shows the app name and the profile description only while the
 * fragment is resumed, because onPause clears the subtitle. An UnderMenu child fragment fills the
 * area under the grid.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen: the current profile's menu items; a tap opens the item's screen.
 */
public class Home extends Fragment {
	private cmApp app;
	/**
	 * Loaded once per view creation. The adapter and the click listener both index into it by
	 * position, so it must not change while the grid shows it.
	 */
	private ArrayList<HashMap<String, String>> menuItems;
	private ImageLoader imageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		app = (cmApp) getActivity().getApplication();
		menuItems = app.dh.getMenuItems(app.profileId);
		// One loader serves every cell. Its placeholder image matches the one used below when an
		// item has no image.
		imageLoader = new ImageLoader(getActivity(), 100, R.drawable.recents_item_placeholder);
		GridView grid = (GridView) rootView.findViewById(R.id.gvMenu);
		grid.setAdapter(new MenuAdapter(inflater));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((FragmentHolder) getActivity()).openMenuItem(menuItems.get(position));
			}
		});
		// The child is added only when none is present, so a child fragment that the manager
		// restores is not added a second time.
		if (getChildFragmentManager().findFragmentById(R.id.flUnderMenu) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.flUnderMenu, new UnderMenu()).commit();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(app.appName);
		((FragmentHolder) getActivity()).getSupportActionBar().setSubtitle(app.getProfileDescriptionByProfileID(app.profileId));
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Home");
	}

	@Override
	public void onPause() {
		super.onPause();
		((FragmentHolder) getActivity()).getSupportActionBar().setSubtitle(null);
	}

	private class MenuAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		MenuAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, because the list has no ids of its own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so every field they show is set again below.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.griditem_sidebar, parent, false);
			HashMap<String, String> item = menuItems.get(position);
			((TextView) view.findViewById(R.id.tvTitle)).setText(item.get("desc"));
			ImageView icon = (ImageView) view.findViewById(R.id.ivImage);
			String img = item.get("img");
			// With a null or empty img the loader is skipped. The icon's tag is cleared and the
			// placeholder is set, so a recycled cell does not keep the image of the row it showed
			// before.
			if (img != null && !img.isEmpty()) {
				imageLoader.DisplayImage(img, getActivity(), icon);
			} else {
				icon.setTag(null);
				icon.setImageResource(R.drawable.recents_item_placeholder);
			}
			return view;
		}
	}
}
