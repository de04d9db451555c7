/*
 * Keeps a fixed list of three report items (description, photos, address) in the fragment and
 * shows them through an adapter that reads that list directly. The row and submit listeners are
 * given this fragment, so they can reach the items, adapter and views kept in its fields.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.object.ReportItem;

import java.util.ArrayList;

/**
 * The report of a problem to the council: a description, photos and the address where it is.
 * A row opens its editor (ReportItemClickListener); Submit checks the mandatory rows
 * (SubmitClickListener). Opened from a home menu item, it shows as the screen.
 */
public class ReportItDialog extends DialogFragment {
	/**
	 * Lives with the fragment, not its view, so what was given for each item survives when the
	 * view is rebuilt.
	 */
	ArrayList<ReportItem> items = new ArrayList<ReportItem>();
	ReportItemAdapter adapter;
	View submitButton;
	View progressView;
	View contentView;
	Handler handler = new Handler();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_report_it, container, false);
		// Filled only once, so a rebuilt view reuses the items already given. The order here is
		// the row order: description, photos, address.
		if (items.isEmpty()) {
			items.add(new ReportItem("DESC", DataHelper.getDatabaseString(getString(R.string.lp_report_description)), true));
			items.add(new ReportItem("PHOTO", DataHelper.getDatabaseString(getString(R.string.lp_report_photos)), false));
			items.add(new ReportItem("ADDRESS", DataHelper.getDatabaseString(getString(R.string.lp_report_address)), true));
		}

		adapter = new ReportItemAdapter(inflater);
		ListView list = (ListView) rootView.findViewById(R.id.lvItems);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ReportItemClickListener(this));

		submitButton = rootView.findViewById(R.id.btnSubmit);
		((Button) submitButton).setText(DataHelper.getDatabaseString(getString(R.string.lp_submit)));
		submitButton.setOnClickListener(new SubmitClickListener(this));
		// The progress bar and thanks text are kept in fields, next to the submit button, for the
		// listeners that receive this fragment.
		progressView = rootView.findViewById(R.id.pbSubmit);
		contentView = rootView.findViewById(R.id.tvThanks);
		((TextView) contentView).setText(DataHelper.getDatabaseString(getString(R.string.lp_report_thanks)));
		return rootView;
	}

	/** A row: the item's title (starred when mandatory) and what was given for it. */
	class ReportItemAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		ReportItemAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.listitem_reportit_item, parent, false);
			ReportItem item = items.get(position);
			((TextView) view.findViewById(R.id.tvTitle)).setText(item.isMandatory() ? item.getTitle() + " *" : item.getTitle());
			String value = "";
			// A list value is taken as the photos and shown as its count followed by the photos
			// label, so three photos show as 3 and that label. Other values show their text, and
			// no value shows an empty string.
			if (item.getData() instanceof ArrayList) {
				value = ((ArrayList<?>) item.getData()).size() + " " + DataHelper.getDatabaseString(getString(R.string.lp_report_photos));
			} else if (item.getData() != null) {
				value = item.getData().toString();
			}
			((TextView) view.findViewById(R.id.tvValue)).setText(value);
			return view;
		}
	}
}
