/*
 * Runs a directory search on a background thread through cmApp.searchDirectory and posts the
 * results back to the UI thread, where show() fills two parallel lists: people holds each person's
 * map and names the line the list displays. Tapping a row stores that person's map in app.dirPass
 * and navigates to DirectoryDetail.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The directory's search: the people whose first or last name starts with the text; a tap shows the person (DirectoryDetail). */
public class Directory extends Fragment {
	private cmApp app;
	private final ArrayList<HashMap<String, Object>> people = new ArrayList<HashMap<String, Object>>();
	/**
	 * Kept in step with people: index i of both is the same person, which the click handler relies
	 * on.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;
	private String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_directory, container, false);
		app = (cmApp) getActivity().getApplication();
		title = getArguments() == null ? null : getArguments().getString("title");
		final EditText searchText = (EditText) rootView.findViewById(R.id.etSearch);
		rootView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchText.getText().toString().trim());
			}
		});
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		ListView listView = (ListView) rootView.findViewById(R.id.lvList);
		listView.setEmptyView(emptyView);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				app.dirPass = people.get(position);
				// The detail has no screen code of its own: only this list opens it.
				((FragmentHolder) getActivity()).navigate(0, new DirectoryDetail(), null);
			}
		});
		// Records a page hit with the title each time the view is created.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		return rootView;
	}

	private void search(final String text) {
		emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_loading)));
		new Thread(new Runnable() {
			public void run() {
				// Blocks on this thread; a null result is shown as not connected.
				final List<HashMap<String, Object>> found = app.searchDirectory(text);
				// The fragment may have left its activity while the search ran; then the result is
				// dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							show(found);
						}
					});
				}
			}
		}, "directorySearch").start();
	}

	private void show(List<HashMap<String, Object>> found) {
		// Both lists are cleared together so their indices stay aligned, even when the search
		// failed.
		people.clear();
		names.clear();
		if (found == null) {
			emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_not_connected)));
		} else {
			emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_noneToDisplay)));
			people.addAll(found);
			for (HashMap<String, Object> person : found) {
				StringBuilder name = new StringBuilder();
				// Joins the non-empty parts with spaces: title "Dr", no firstName and lastName
				// "Lee" give "Dr Lee".
				for (String key : new String[] {"title", "firstName", "lastName"}) {
					if (person.get(key) != null && !person.get(key).equals("")) {
						name.append(name.length() == 0 ? "" : " ").append(person.get(key));
					}
				}
				names.add(name.toString());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		// Sets the action bar title on every resume, not only on creation.
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
	}
}
