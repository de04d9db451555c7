/*
 * Builds the attendance settings screen, with every label set from a string resource passed
 * through DataHelper.getDatabaseString. The switch shows cmApp's attendance-notification flag and
 * writes it back on each change. Two buttons open dialogs, and the third moves to the
 * report-selection screen, giving REPORT_SOURCE under that screen's ARG_SOURCE key.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.BeaconAboutDialog;
import com.pelnobex.campusm.dialog.BeaconClassDialog;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportSelectionFragment;
import com.pelnobex.campusm.util.DataHelper;

/**
 * The attendance settings (navigate code 41, from Settings' attendance row): attendance notifications on or off, what
 * attendance is, what to do when a class is not shown, and the report of a problem with checking in.
 */
public class AttendanceSettingsFragment extends Fragment {
	/** The report's source when it is opened here. */
	public static final String REPORT_SOURCE = "SETTINGS";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_attendance_settings, container, false);
		// Final because the anonymous switch listener reads it after this method has returned.
		final cmApp app = (cmApp) getActivity().getApplication();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_attendance)));

		Switch notifications = (Switch) v.findViewById(R.id.swAttendance);
		notifications.setText(DataHelper.getDatabaseString(getString(R.string.lp_attendance_notifications)));
		// The state is set before the listener is attached, so this initial value does not trigger
		// a save.
		notifications.setChecked(app.isAttendNotifcationEnable);
		notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is changed first so that the following saveState writes the new value,
				// and the choice persists beyond this screen.
				app.isAttendNotifcationEnable = isChecked;
				app.saveState();
			}
		});

		button(v, R.id.btnAboutAttendance, R.string.lp_about_attendance).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each dialog is shown through the activity's fragment manager under its own tag.
				BeaconAboutDialog.newInstance().show(getActivity().getSupportFragmentManager(), "_BEACON_ABOUT");
			}
		});
		button(v, R.id.btnClassNotShown, R.string.lp_class_not_shown).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BeaconClassDialog.newInstance().show(getActivity().getSupportFragmentManager(), "_BEACON_CLASS");
			}
		});
		button(v, R.id.btnReportProblem, R.string.lp_reportProblem_with_checkin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A fresh bundle on each tap carries only the source, so the selection screen
				// starts with no earlier answers.
				Bundle args = new Bundle();
				args.putString(AttendanceReportSelectionFragment.ARG_SOURCE, REPORT_SOURCE);
				((FragmentHolder) getActivity()).navigate(0, new AttendanceReportSelectionFragment(), args);
			}
		});
		return v;
	}

	/**
	 * Finds the view by id and sets its text, then returns it so the caller can attach a listener.
	 * The view with that id must be a Button, or the cast fails.
	 */
	private Button button(View v, int id, int text) {
		Button button = (Button) v.findViewById(id);
		button.setText(DataHelper.getDatabaseString(getString(text)));
		return button;
	}
}
