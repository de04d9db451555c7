/*
 * Adds one row to the layout for each startup flow id. The row is titled with the profile's menu
 * item for that flow, or with the flow id when the profile has no such item. Each row owns its own
 * notification helper and the item's refCode. Ticking the box calls the helper's tickbox, and
 * unticking it calls switchoffservice.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;

import java.util.HashMap;

/**
 * Settings' push notifications (code 31): one row for each council service (startup flow) of the
 * profile, named as its menu item, whose box turns the flow's notifications on or off.
 */
public class PushNotificationSettings extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_push_notifications, container, false);
		cmApp app = (cmApp) getActivity().getApplication();
		LinearLayout rows = rootView.findViewById(R.id.llFlows);
		for (String flowId : app.dh.getStartupFlowIds()) {
			// May be null when the profile has no menu item for this flow. Then both the title and
			// the component fall back.
			HashMap<String, String> item = app.dh.getMenuItem(app.profileId, flowId);
			final String flowComponent = item == null ? null : item.get("refCode");
			// One helper per flow, held only by this row's listener.
			final FlowServicePushNotifications pushNotifications = new FlowServicePushNotifications(getActivity(), getFragmentManager(), flowId);
			View row = inflater.inflate(R.layout.listitem_startupflow_item, rows, false);
			((TextView) row.findViewById(R.id.tvTitle)).setText(item == null ? flowId : item.get("desc"));
			CheckBox checkBox = row.findViewById(R.id.cbPush);
			// As on the flow's own screen, the box starts ticked.
			checkBox.setChecked(true);
			// Attached after the initial tick, so building the screen calls neither tickbox nor
			// switchoffservice.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// The startup flow and its position come from the same helper.
						pushNotifications.tickbox(flowComponent, pushNotifications.getStartupFlow(), pushNotifications.getFlowPos(), Boolean.FALSE);
					} else {
						pushNotifications.switchoffservice();
					}
				}
			});
			rows.addView(row);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_push_notifications)));
	}
}
