/*
 * Shows a list of one feed's item titles. The feed's code comes from the feedindex argument, and
 * the items are downloaded on a background thread. The result is posted to the UI thread, where it
 * fills two parallel lists: items holds the full maps and titles backs the adapter. Until the
 * result arrives, the empty view shows a loading text. A null result turns that text into the not
 * connected message, and an empty result into the no news items message. A tap opens the link's
 * action, or a dialog when the link yields no action.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The items of one news feed (arguments: title, and feedindex, the feed's place in app.feeds),
 * downloaded from the server. A tap opens the item's link, or shows its text when it has none.
 */
public class NewsFeed extends Fragment {
	private cmApp app;
	private String title;
	/**
	 * items and titles stay index-aligned, so list position p is items.get(p).
	 */
	private final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		app = (cmApp) getActivity().getApplication();
		title = getArguments().getString("title");
		// feedindex must be a valid index into app.feeds.
		final String feedCode = app.feeds.get(getArguments().getInt("feedindex")).get("code");
		ListView listView = (ListView) rootView.findViewById(R.id.lvList);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_loading)));
		listView.setEmptyView(emptyView);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(items.get(position));
			}
		});
		// Logged on each view creation, including when the view is recreated.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		new Thread(new Runnable() {
			public void run() {
				final List<HashMap<String, Object>> downloaded = app.getFeedItems(feedCode);
				// If the fragment has left its activity by the time the download ends, the result
				// is dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							show(downloaded);
						}
					});
				}
			}
		}, "feedItems").start();
		return rootView;
	}

	private void show(List<HashMap<String, Object>> downloaded) {
		// Null means the download failed. The list stays empty, so the empty view shows the
		// message.
		if (downloaded == null) {
			emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_not_connected)));
			return;
		}
		emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_no_news_items)));
		// Appended together, so the indexes used by the tap handler stay in line with the adapter
		// rows.
		items.addAll(downloaded);
		for (HashMap<String, Object> item : downloaded) {
			titles.add((String) item.get("title"));
		}
		adapter.notifyDataSetChanged();
	}

	private void open(HashMap<String, Object> item) {
		FragmentHolder holder = (FragmentHolder) getActivity();
		// When the link does not parse into an action, the item's title and description are shown
		// instead.
		ActionBroker.ActionInstance action = new ActionBroker(holder).parseUrlAction((String) item.get("link"));
		if (action != null) {
			holder.performAction(action);
		} else {
			new AlertDialog.Builder(holder)
					.setTitle((String) item.get("title"))
					.setMessage((String) item.get("description"))
					.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
					.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
	}
}
