/*
 * Shows a fixed confirmation with a title and a message, each looked up through
 * DataHelper.getDatabaseString from a string resource. The screen holds no state and has no
 * actions of its own.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

/** The check-in problem report has been sent (navigate code 54); back returns to where the report was opened. */
public class AttendanceReportSentFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached to the container here, because the fragment manager attaches the returned
		// view itself.
		View v = inflater.inflate(R.layout.fragment_attendance_report_sent, container, false);
		((TextView) v.findViewById(R.id.tvTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));
		((TextView) v.findViewById(R.id.tvMessage)).setText(DataHelper.getDatabaseString(getString(R.string.lp_problem_reported)));
		return v;
	}
}
