package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chooses which of the profile's news feeds News shows: the shown feeds, ticked and in their order,
 * then the others. Saving keeps the ticked ones.
 */
public class NewsManager extends Fragment {
	private cmApp app;
	private ListView listView;
	private final ArrayList<HashMap<String, String>> feeds = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		app = (cmApp) getActivity().getApplication();
		// Cleared because onCreateView can run again on the same instance.
		feeds.clear();
		feeds.addAll(app.feeds);
		ArrayList<String> names = new ArrayList<String>();
		// Feeds already shown are skipped by map equality, so the shown feeds lead, in their own
		// order.
		for (HashMap<String, String> feed : app.dh.query("feeds", "profileId = ?", app.profileId)) {
			if (!app.feeds.contains(feed)) {
				feeds.add(feed);
			}
		}
		for (HashMap<String, String> feed : feeds) {
			names.add(feed.get("desc"));
		}
		listView = (ListView) rootView.findViewById(R.id.lvList);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
		// The shown feeds fill the first positions, so the first app.feeds.size() rows are ticked.
		for (int i = 0; i < app.feeds.size(); i++) {
			listView.setItemChecked(i, true);
		}
		return rootView;
	}

	/** Keeps the ticked feeds, in the order listed, as the ones News shows. */
	void save() {
		ArrayList<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < feeds.size(); i++) {
			if (listView.isItemChecked(i)) {
				shown.add(feeds.get(i));
			}
		}
		app.dh.saveFeeds(app.profileId, shown);
		// Read back from the store, so app.feeds holds exactly what was saved.
		app.feeds = app.dh.getFeeds(app.profileId);
	}
}
