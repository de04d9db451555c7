/*
 * Gathers free-text details for a check-in problem and submits them to a web service. onCreateView
 * fills the labels and pre-fills the class name and room from the first active timetable item when
 * there is one. It also reads the answers from the selection step out of the arguments. Submit
 * requires a network connection, captures the three text fields in an
 * AttendanceReportPayloadHelper, shows a non-cancelable progress dialog, and starts a thread that
 * sends the generated dom4j document with ServiceConnect. The thread never touches views itself:
 * each outcome is posted through handler back to the UI thread, which dismisses the dialog and
 * then either shows the server's error text or navigates on.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;

public class AttendanceReportTextInputFragment extends Fragment {

    public static String ARG_SOURCE  = "_source" ;
    public static String ARG_CURRENT_PROBLEM = "_currentProblem" ;
    public static String ARG_PROBLEM_CATEGORY = "_problemType" ;
    public static String ARG_DETECT_BEACON = "_detectBeacon" ;

    public static String BACKSTACK_TAG = "_AttendanceReportTextInputFragment" ;
    private EditText eventNameInput ;
    private EditText eventPlaceInput ;
    private EditText problemDetailInput ;

    private String source ;
    private String currentProblem ;
    private String problemCategory ;
    private ArrayList<String> detectBeacons;

    private ProgressDialog progressDialog ;
    private Handler handler ;
    /**
     * Holds the room taken from the timetable when the view was built, or empty when there was
     * none. It goes to the payload helper next to the room field's current text, so the helper
     * receives both the suggested value and the typed value.
     */
    private String place;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_attendance_report_text_input, container, false) ;

        ((TextView)v.findViewById(R.id.tvTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));
        ((TextView)v.findViewById(R.id.tvSubTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_pleaseTellUs_aboutProblem)));


        ((TextView)v.findViewById(R.id.tvQuestion1)).setText(DataHelper.getDatabaseString(getString(R.string.lp_nameOfClass_youCouldNotCheckin)));
        eventNameInput = (EditText) v.findViewById(R.id.etEventName);

        ((TextView)v.findViewById(R.id.tvQuestion2)).setText(DataHelper.getDatabaseString(getString(R.string.lp_nameOfRoom_youCouldNotCheckin)));
        eventPlaceInput = (EditText) v.findViewById(R.id.etEventPlace);

        ((TextView)v.findViewById(R.id.tvQuestion3)).setText(DataHelper.getDatabaseString(getString(R.string.lp_provide_additional_details)));
        problemDetailInput = (EditText) v.findViewById(R.id.etProblemDetail);

        // getActivity() is used only once the fragment is attached, because the timetable is
        // reached through the activity's application object.
        if(isAdded()) {
            ArrayList<HashMap<String, String>> timetable = ((cmApp) getActivity().getApplication()).dh.getActiveTimetableItems() ;
            if(timetable != null && timetable.size() > 0){
                // Only the first active item is used. For example, with two overlapping classes
                // the fields show the first item's "desc1" and "locAdd1".
                HashMap<String,String> tItem = timetable.get(0) ;
                eventNameInput.setText(tItem.get("desc1"));
                eventPlaceInput.setText(tItem.get("locAdd1"));
                this.place = tItem.get("locAdd1");
            } else{
                // With no active item the fields stay empty and show only hints, and place is set
                // to "" rather than left null.
                eventNameInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_eventName)));
                eventPlaceInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_eventPlace)));
                this.place = "";
            }
        }

        if(getArguments() != null) {
            this.source = getArguments().getString(AttendanceReportTextInputFragment.ARG_SOURCE);
            this.currentProblem = getArguments().getString(AttendanceReportTextInputFragment.ARG_CURRENT_PROBLEM);
            this.problemCategory = getArguments().getString(AttendanceReportTextInputFragment.ARG_PROBLEM_CATEGORY);
            this.detectBeacons = getArguments().getStringArrayList(AttendanceReportTextInputFragment.ARG_DETECT_BEACON);
        }

        // Created on the thread that runs onCreateView, which is the main thread, so runnables
        // posted from the worker thread run on the UI thread, where views and dialogs may be
        // touched.
        handler = new Handler() ;

        ((Button)v.findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!NetworkHelper.isNetworkConnected(getActivity())){
                    Toast.makeText(getActivity(),DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toReportProblem)),Toast.LENGTH_LONG).show();
                   return;
                }

                final cmApp app = (cmApp)getActivity().getApplication() ;
                // The field texts are read here on the UI thread at click time; edits made while
                // the request runs are not included.
                final AttendanceReportPayloadHelper payloadHelper = new AttendanceReportPayloadHelper(app,currentProblem,source,problemCategory,eventPlaceInput.getText().toString(),place,eventNameInput.getText().toString(),problemDetailInput.getText().toString(),detectBeacons);
                if(NetworkHelper.isNetworkConnected(getActivity())){

                    progressDialog = new ProgressDialog(getActivity()) ;
                    progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_submitting)));
                    progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
                    // Not cancelable, so only the runnables posted below take it down.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // callService returns its response map directly, so the call waits for
                            // the reply here, off the main thread.
                            ServiceConnect sc = new ServiceConnect();
                            Document doc = payloadHelper.generatePayload();
                            sc.app  = app ;
                            sc.dom4jpayload = doc ;
                            // The app, payload and URL are all set as fields on the ServiceConnect
                            // before callService is invoked.
                            sc.url = app.defaults.getProperty("addonURL") + "/checkInProblem" ;
                            final HashMap responseMap = sc.callService();
                            // A response with no returnStatus (no reply, or the connection error)
                            // only takes the non-cancelable dialog down, in the else below.
                            if(responseMap != null && responseMap.get("returnStatus") != null){

                                    final HashMap returnStsMap = (HashMap)responseMap.get("returnStatus") ;
                                    // A status type of "E" is treated as a failure, and its "desc"
                                    // text is shown to the user; any other type counts as success.
                                    if(returnStsMap.get("type").equals("E")){
                                        final String errorMessage = (String)returnStsMap.get("desc");
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This runs later on the UI thread, so the fragment
                                                // may have been detached in the meantime, its
                                                // activity and the dialog's window gone.
                                                if(!isAdded()) return;
                                                progressDialog.dismiss();
                                                // The alert has a single "Ok" button with no
                                                // listener, so the user stays on this screen and may
                                                // edit the fields and submit again.
                                                new AlertDialog.Builder(getActivity()).setMessage(errorMessage).setPositiveButton("Ok",null).show();
                                            }
                                        });
                                    } else{
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(!isAdded()) return;
                                                // On success the dialog is dismissed before
                                                // navigating, and the navigate call receives no
                                                // arguments.
                                                progressDialog.dismiss();
                                                ((FragmentHolder)getActivity()).navigate(54,null);
                                            }
                                        });
                                    }

                            } else{
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isAdded()) progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }).start();
                }

            }
        });

        return v;
    }
}
