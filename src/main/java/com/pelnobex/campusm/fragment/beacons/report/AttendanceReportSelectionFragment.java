/*
 * Collects two answers for a check-in problem report and passes them on: whether the problem
 * concerns the current class, and which of four problem categories fits. onCreateView inflates the
 * layout, fills every label through DataHelper.getDatabaseString, and reads the source and the
 * detected-beacon list from the fragment arguments. The Next button reads both radio groups with
 * checkedIndex. Only when both have a selection does it build a bundle keyed with
 * AttendanceReportTextInputFragment's argument names and hand it to the hosting FragmentHolder's
 * navigate call; otherwise it shows a toast.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

public class AttendanceReportSelectionFragment extends Fragment {

    public static String ARG_SOURCE  = "_SOURCE" ;
    public static String ARG_DETECT_BEACON  = "_DETECT_BEACON" ;

    public static String BACKSTACK_TAG = "_AttendanceReportSelectionFragment";

    private RadioGroup yesNoGroup;
    private RadioGroup problemGroup;
    private String source;
    private ArrayList<String> detectBeacons;

    /**
     * Looked up by the position of the checked button in the problem group, so this order must
     * match the order of the buttons in the layout: position 0 gives "NO_VISIBLE_EVENT" and
     * position 3 gives "OTHER".
     */
    private final String[] problemCategories = new String[]{
            "NO_VISIBLE_EVENT",
            "NO_VISIBLE_BEACON",
            "NO_VISIBLE_EVENT_OR_BEACON",
            "OTHER"
    };

    // Index of the checked button within the group, or -1 if nothing is checked
    private int checkedIndex(RadioGroup radioGroup){
        final int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId() ;
        if(checkedRadioButtonId != -1){
            // The id from getCheckedRadioButtonId is turned back into its view so its position can
            // be found; indexOfChild counts every direct child of the group, not only radio
            // buttons.
            View radioButton = radioGroup.findViewById(checkedRadioButtonId);
            return radioGroup.indexOfChild(radioButton) ;
        } else{
            return -1;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_attendance_report_selection, container, false) ;

        ((TextView)v.findViewById(R.id.tvTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));
        ((TextView)v.findViewById(R.id.tvSubTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_pleaseTellUs_aboutProblem)));
        ((TextView)v.findViewById(R.id.tvQuestion1)).setText(DataHelper.getDatabaseString(getString(R.string.lp_problemWith_currentClass)));
        // Kept in a field so the Next click handler can read the selection when the button is
        // pressed.
        yesNoGroup  = (RadioGroup)v.findViewById(R.id.rgYesNO) ;
        yesNoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });

        ((TextView)v.findViewById(R.id.tvQuestion2)).setText(DataHelper.getDatabaseString(getString(R.string.lp_best_problem_description)));
        ((RadioButton)v.findViewById(R.id.rbYes)).setText(DataHelper.getDatabaseString(getString(R.string.lp_Yes)));
        ((RadioButton)v.findViewById(R.id.rbNo)).setText(DataHelper.getDatabaseString(getString(R.string.lp_No)));

        problemGroup = (RadioGroup) v.findViewById(R.id.rgProblem);
        problemGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });

        // Without arguments, source and detectBeacons stay null and are forwarded as null in the
        // next bundle.
        if(getArguments() != null) {
            this.source = getArguments().getString(AttendanceReportSelectionFragment.ARG_SOURCE);
            this.detectBeacons = getArguments().getStringArrayList(AttendanceReportSelectionFragment.ARG_DETECT_BEACON);
        }

        ((RadioButton)v.findViewById(R.id.rbNotSeeEvent)).setText(DataHelper.getDatabaseString(getString(R.string.lp_couldNotSee_event)));
        ((RadioButton)v.findViewById(R.id.rbNotSeeRoom)).setText(DataHelper.getDatabaseString(getString(R.string.lp_couldNotSee_room)));
        ((RadioButton)v.findViewById(R.id.rbNotSeeEither)).setText(DataHelper.getDatabaseString(getString(R.string.lp_couldNotSee_either)));
        ((RadioButton)v.findViewById(R.id.rbOther)).setText(DataHelper.getDatabaseString(getString(R.string.lp_other)));



        ((Button)v.findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both groups must have a selection. checkedIndex returns -1 for an unanswered
                // group, and -1 would also be an invalid index into problemCategories.
                if(checkedIndex(yesNoGroup) != -1 && checkedIndex(problemGroup) != -1){
                    Bundle args = new Bundle() ;
                    // The keys come from the next fragment's own constants, which differ from this
                    // fragment's ARG_ keys, so the values are re-packed instead of passing the
                    // incoming arguments through.
                    args.putString(AttendanceReportTextInputFragment.ARG_SOURCE,source);
                    // The first button in the yes/no group yields "Y", and any other checked
                    // button yields "N".
                    args.putString(AttendanceReportTextInputFragment.ARG_CURRENT_PROBLEM,checkedIndex(yesNoGroup) == 0 ? "Y" : "N");
                    args.putString(AttendanceReportTextInputFragment.ARG_PROBLEM_CATEGORY,problemCategories[checkedIndex(problemGroup)]);
                    args.putStringArrayList(AttendanceReportTextInputFragment.ARG_DETECT_BEACON,detectBeacons);

                    ((FragmentHolder)getActivity()).navigate(53,args);
                } else{
                    // Shown when either question is unanswered; no navigation happens and the
                    // current selections stay as they were.
                    Toast.makeText(getActivity(),DataHelper.getDatabaseString(getString(R.string.lp_provideAnswerFor_bothQuestions)),Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;
    }
}
