/*
 * Builds a feedback form whose layout depends on the FeedbackType chosen by the int argument under
 * ARG_TYPE. ERROR shows the app or page type spinner and a problem category spinner, FEEDBACK
 * shows the type spinner and a star rating, IDEAS shows only the comment box, and PRESELECT fills
 * in a problem form from label arguments. Problem categories are read from the app's data helper
 * into an app list and a page list, and the problem spinner's adapter is pointed at one of them by
 * type. Pressing send validates the form on the UI thread, shows the loading indicator and starts
 * a new thread. submitFeedback builds a dom4j XML request of user, device and form fields, sends
 * it through ServiceConnect, and returns error alerts through the handler and the offline notice
 * through runOnUiThread.
 */
package com.pelnobex.campusm.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.FeedbackType;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

@SuppressLint("NewApi")
/**
 *  Allows users to send feedback, such as rating the app and leaving comments.
 */
public class FeedbackDialog extends DialogFragment {

    public static final String ARG_TITLE = "feedbackTitle";
    /**
     * Holds an index into FeedbackType.values() in declaration order; a missing value reads as 0,
     * the first declared constant.
     */
    public static final String ARG_TYPE = "feedbackType";
    /**
     * The preselected type and option strings are matched against option labels ignoring case, and
     * the comment is set as the text; only the PRESELECT form uses them.
     */
    public static final String ARG_PRE_SELECTED_TYPE = "preSelectType";
    public static final String ARG_PRE_SELECTED_OPTION = "preSelectOption";
    public static final String ARG_PRE_SELECTED_COMMENT = "preSetComment";


    /**
     * These are the int values of the two type options, and they also choose the category list;
     * FEEDBACK_PAGE sends appOrPage P and any other value sends A.
     */
    public static final int FEEDBACK_APP = 0;
    public static final int FEEDBACK_PAGE = 1;

    private Button sendButton, cancelButton;
    private RatingBar ratingBar;
    Spinner typeSpinner, problemSpinner;
    private EditText commentsInput;
    private cmApp app;
    private LayoutInflater inflater;

    /**
     * Filled only by loadProblemCategories, in the order the data helper returns them;
     * submitFeedback indexes into them to fetch the category valueId.
     */
    private ArrayList<FeedbackOption> appOptions = new ArrayList<FeedbackOption>();
    private ArrayList<FeedbackOption> pageOptions = new ArrayList<FeedbackOption>();

    FeedbackOptionAdapter typeAdapter;
    private FeedbackOptionAdapter problemAdapter;
    /**
     * Created in onCreateView on the UI thread, so runnables posted to it from the submit thread
     * run on the UI thread.
     */
    Handler handler;
    /**
     * Holds the most recent alert from showAlert so that alert's OK button can dismiss it; each
     * call replaces the field.
     */
    private AlertDialog alertDialog;

    private String preSelectedType = null,
            preSelectedOption = null,
            preSelectedComment = null;
    /**
     * Stays null when the dialog gets no arguments; then no spinner or hint is set up, and
     * validation asks only for a comment.
     */
    FeedbackType feedbackType = null;

    /**
     * Inflated once in onCreateView; showLoading looks up its content and progress views inside
     * it.
     */
    View dialogView;

    /*
     * Custom spinner implementation.
     * Contains the string label for the option it represents, and the integer equivalent.
     *
     */
    class FeedbackOption {

        /**
         * An option built with a valueId keeps intValue -1, and one built with an int keeps an
         * empty valueId. Category options use the first form and type options the second.
         */
        private String label = null;
        private int intValue = -1;
        private String valueId = "";

        public FeedbackOption(String label, String valueId) {
            this.label = label;
            this.valueId = valueId;
        }

        public FeedbackOption(String label, int intValue) {
            this.label = label;
            this.intValue = intValue;
        }

        public String getLabel() {
            return this.label;
        }

        public String getValueId() {
            return this.valueId;
        }

        public int getIntValue() {
            return this.intValue;
        }
    }

    /*
     * Custom adapter for the spinner.
     */
    class FeedbackOptionAdapter implements SpinnerAdapter {

        /**
         * The caller assigns a whole list after construction instead of adding to this one; these
         * lists are shared with the dialog, not copied.
         */
        ArrayList<FeedbackOption> options = new ArrayList<FeedbackOption>();

        @Override
        public View getView(int position, View convertView, ViewGroup root) {
            return createView(position, convertView);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup root) {
            return createView(position, convertView);
        }

        /**
         * Reuses convertView and the ItemHolder in its tag when one is passed; otherwise it
         * inflates spinneritem_feedback and stores a new holder. Either way the row shows the
         * label of the option at that position, and the closed spinner and the dropdown use the
         * same row view.
         */
        private View createView(int position, View convertView) {

            ItemHolder holder = null;
            View returnView = null;

            if (convertView == null) {

                holder = new ItemHolder();

                // Relies on the inflater saved in onCreateView, so the adapter only works after
                // that method has run.
                returnView = inflater.inflate(R.layout.spinneritem_feedback, null);
                holder.titleView = returnView.findViewById(R.id.tvTitle);

                returnView.setTag(holder);
            } else {

                holder = (ItemHolder) convertView.getTag();
                returnView = convertView;
            }

            FeedbackOption option = options.get(position);

            holder.titleView.setText(option.getLabel());

            return returnView;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int pos) {
            return options.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The position serves as the id, and hasStableIds returns false, so ids are not
            // expected to survive list changes.
            return pos;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay below getViewTypeCount: a count of 1 allows 0 alone.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return (options.size() == 0);
        }

        /**
         * Observers are dropped, so a spinner is never told of list changes; the option list has
         * to be in place before the adapter is set.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }

    /**
     * Row view holder, stored as the tag of each inflated spinner row, so each row looks up its
     * title view only once.
     */
    private class ItemHolder {

        public com.pelnobex.campusm.control.TextView titleView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; this same view is returned at the end and kept for
        // showLoading.
        dialogView = inflater.inflate(R.layout.dialog_feedback, null);

        // A page hit is recorded every time the dialog's view is created, before any input.
        app = ((cmApp) getActivity().getApplication());
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Feedback");

        // The inflater is kept for the adapters' rows, and the handler is made here on the UI
        // thread for the alerts that submitFeedback posts.
        this.inflater = inflater;
        this.handler = new Handler();

        // Finds all of the components on the layout.
        this.typeSpinner            = dialogView.findViewById(R.id.spnFeedbackType);

        this.problemSpinner         = dialogView.findViewById(R.id.spnFeedbackProblem);
        this.ratingBar              = dialogView.findViewById(R.id.rbRating);
        this.commentsInput          = dialogView.findViewById(R.id.etFeedbackComments);

        this.sendButton             = dialogView.findViewById(R.id.btnSend);
        this.cancelButton           = dialogView.findViewById(R.id.btnCancel);

        // apply text strings from db
        this.ratingBar.setContentDescription( DataHelper.getDatabaseString(getString(R.string.lp_app_rating)) );
        this.sendButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_send)));
        this.cancelButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)));

        // With accessibility enabled, each tap raises the rating by one star, wrapping back to zero.
        if (isAdded() && ((AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()) {
            this.ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // With a maximum of 5, a rating of 5 gives 6 > 5 and resets to 0, while a
                        // rating of 4 becomes 5.
                        if (ratingBar.getRating() + 1.0F > ratingBar.getMax()) {
                            ratingBar.setRating(0.0F);
                        } else {
                            ratingBar.setRating(ratingBar.getRating() + 1.0F);
                        }
                        ratingBar.invalidate();
                    }
                    // Returning true consumes every touch, so the bar's own dragging cannot change
                    // the rating while accessibility is on.
                    return true;
                }
            });
            this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                    // The description becomes the whole star count followed by the looked-up star
                    // word, for example 3 and that word, so screen readers announce the current
                    // rating.
                    ratingBar.setContentDescription((int) rating + " "
                            + DataHelper.getDatabaseString(getString(R.string.lp_star)));
                }
            });
        }

    // Processes the arguments sent, setting up the UI with the correct options.

        if (this.getArguments() != null) {

            // All three preselect values are read whenever arguments exist; absent keys give null.
            this.preSelectedType = getArguments().getString(ARG_PRE_SELECTED_TYPE);
            this.preSelectedOption = getArguments().getString(ARG_PRE_SELECTED_OPTION);
            this.preSelectedComment = getArguments().getString(ARG_PRE_SELECTED_COMMENT);

            // Uses the value passed in to determine the type

            int type = getArguments().getInt(ARG_TYPE, 0);
            // The int must be a valid index into FeedbackType.values(); any other value throws
            // ArrayIndexOutOfBoundsException here.
            feedbackType = FeedbackType.values()[type];

            switch (feedbackType)
            {
                // Sets up a problem report form.
                case ERROR:
                    // Categories are loaded first, so the app and page lists are filled before any
                    // problem adapter is built over them.
                    this.loadProblemCategories();
                    this.ratingBar.setVisibility(View.GONE);

                    typeAdapter = new FeedbackOptionAdapter();
                    typeAdapter.options = buildTypeOptions();
                    this.typeSpinner.setAdapter(typeAdapter);
                    // Only the ERROR form attaches a selection listener to the type spinner;
                    // PRESELECT sets its problem adapter once, below.
                    this.typeSpinner.setOnItemSelectedListener(new FeedbackItemSelectedListener(this));
                    this.commentsInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_describe_problem)));
                    break;

                // Sets up an app feedback form.
                case FEEDBACK:
                    // Sets up the form so its not asking for a problem type.
                    this.problemSpinner.setVisibility(View.GONE);

                    // FEEDBACK keeps the rating bar visible, and it is the only type whose rating
                    // validateAndSubmit checks and submitFeedback sends.
                    typeAdapter = new FeedbackOptionAdapter();
                    typeAdapter.options = buildTypeOptions();
                    this.typeSpinner.setAdapter(typeAdapter);
                    this.commentsInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_be_descriptive_as_possible)));
                    break;

                // Sets up an idea form.
                case IDEAS:
                    // Sets up the form so its not asking for a problem type.
                    this.problemSpinner.setVisibility(View.GONE);
                    // With both spinners and the rating hidden, IDEAS sends only the comment plus
                    // user fields; submitFeedback adds no appOrPage or pageTitle for it.
                    this.typeSpinner.setVisibility(View.GONE);

                    this.ratingBar.setVisibility(View.GONE);
                    this.commentsInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_be_descriptive_as_possible)));
                    break;

                // Sets up a problem form with pre-selected options and comment.
                case PRESELECT:
                    // If either preselected label is missing, nothing is set up, so every field
                    // keeps its layout default.
                    if (preSelectedType != null && preSelectedOption != null) {

                        this.loadProblemCategories();
                        this.ratingBar.setVisibility(View.GONE);

                        typeAdapter = new FeedbackOptionAdapter();
                        typeAdapter.options = buildTypeOptions();
                        this.typeSpinner.setAdapter(typeAdapter);

                        ArrayList<FeedbackOption> options = buildTypeOptions();
                        // The result is an option's int value, not its position, and is used as an
                        // index below; a label that matches nothing keeps the first type, which the
                        // spinner shows.
                        int selected = Math.max(0, this.selectOption(preSelectedType, options, this.typeSpinner));

                        // The int value of the option at that position decides whether the problem
                        // spinner uses the app or the page categories.
                        int typeInt = ((FeedbackOption) typeAdapter.getItem(selected)).getIntValue();
                        this.setProblemAdapter(typeInt);
                        selectOption(preSelectedOption, selected == FEEDBACK_APP ? appOptions : pageOptions, this.problemSpinner);

                        commentsInput.setText(preSelectedComment);

                        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new FeedbackLayoutListener(this));

                    }

                    break;
            }

            Dbg.d("FEEDBACK", "Theme: " + this.getTheme() + ", " + R.style.AppTheme);
            DataHelper.getDatabaseString(getContext(), R.string.lp_send_feedback);

        }

        // Send validates on the click thread; the network work starts on a new thread only after
        // validation passes.
        this.sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateAndSubmit(FeedbackDialog.this);
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel dismisses the dialog without sending anything.
                FeedbackDialog.this.getDialog().dismiss();
            }
        });

        return this.dialogView;
    }

    /**
     * Points the problem spinner at a new adapter over appOptions for FEEDBACK_APP and over
     * pageOptions for any other value.
     */
    final void setProblemAdapter(int type) {

        problemAdapter = new FeedbackOptionAdapter();

        problemAdapter.options = (type == FEEDBACK_APP) ? appOptions : pageOptions;

        this.problemSpinner.setAdapter(problemAdapter);
    }

    /**
     * Appends to the existing lists, so each call adds another copy of every category.
     */
    private void loadProblemCategories() {

        // In each row map, content holds the label shown and valueid holds the id sent to the
        // server.
        final ArrayList<HashMap<String, String>> pageCategories = app.dh.getValidValueByType("PROBLEM_CATEGORY_PAGE");
        final ArrayList<HashMap<String, String>> appCategories = app.dh.getValidValueByType("PROBLEM_CATEGORY_APP");

        for (HashMap<String, String> appCategory : appCategories) {
            this.appOptions.add(new FeedbackOption(appCategory.get("content"), appCategory.get("valueid")));
        }

        for (HashMap<String, String> pageCategory : pageCategories) {
            this.pageOptions.add(new FeedbackOption(pageCategory.get("content"), pageCategory.get("valueid")));
        }
    }

    /**
     * Builds a new list on each call; the first option's value is FEEDBACK_APP (0) and the
     * second's FEEDBACK_PAGE (1), so a type option's position and value are the same.
     */
    private ArrayList<FeedbackOption> buildTypeOptions() {

        final ArrayList<FeedbackOption> options = new ArrayList<FeedbackOption>();
        options.add(new FeedbackOption(DataHelper.getDatabaseString(getString(R.string.lp_feedback_for_App)), FEEDBACK_APP));
        options.add(new FeedbackOption(DataHelper.getDatabaseString(getString(R.string.lp_feedback_for_page)), FEEDBACK_PAGE));
        return options;
    }


    /**
     * Returns true only when the service answered with no String faultstring. Being offline,
     * getting a fault, or hitting an exception all return false, and only the offline case also
     * dismisses the dialog.
     */
    static boolean submitFeedback(FeedbackDialog dialog, FeedbackType feedbackType, String
            title, String comments, int rating, int appOrPage, int typeIndex) {

        // When offline, no request is built at all.
        if (NetworkHelper.isNetworkConnected(dialog.getActivity())) {

            // Which endpoint the request is going to.
            String methodName = "submitUserFeedback";
            // PRESELECT sends to the problem endpoint with the fields of an ERROR below.
            if (feedbackType == FeedbackType.ERROR) {
                methodName = "submitUserProblem";
            } else if (feedbackType == FeedbackType.IDEAS) {
                methodName = "submitUserIdea";
            } else if (feedbackType == FeedbackType.PRESELECT) {

                // treat pre-selected feedback type the same as an error,
                // modify this to change.
                methodName = "submitUserProblem";
            }

            try {

                // The request is an XML document whose root element is named after the method and
                // holds the fields added below.
                final ServiceConnect service = new ServiceConnect();

                final Document doc = DocumentHelper.createDocument();

                final Namespace namespace = new Namespace("","http://campusm.gw.com/campusm");

                final Element parentElement = doc.addElement( new QName(methodName, namespace ) );

                // Adds user details
                dialog.addUserFields(parentElement);

                // Add required fields
                if (feedbackType == FeedbackType.FEEDBACK ||
                    feedbackType == FeedbackType.ERROR || feedbackType == FeedbackType.PRESELECT) {

                    // For example, appOrPage 1 (FEEDBACK_PAGE) sends P, and 0 or any other number
                    // sends A.
                    NetworkHelper.createdom4jElementWithContent(parentElement, "appOrPage", (appOrPage == FEEDBACK_PAGE) ? "P" : "A");
                    NetworkHelper.createdom4jElementWithContent(parentElement, "pageTitle", title);
                }

                // A null or empty comment adds no comments element.
                if (comments != null && !comments.equals("")) {
                    NetworkHelper.createdom4jElementWithContent(parentElement, "comments", comments);
                }

                // The rating goes only with FEEDBACK and only when positive, as whole stars.
                if (feedbackType == FeedbackType.FEEDBACK && rating > 0) {
                    NetworkHelper.createdom4jElementWithContent(parentElement, "rating", rating + "");
                }

                // A PRESELECT form without its preselections has no category to send.
                if (feedbackType == FeedbackType.ERROR || (feedbackType == FeedbackType.PRESELECT && typeIndex >= 0)) {
                    // Adds the error category to the submission if an error.
                    String valueId = (appOrPage == FEEDBACK_APP) ? dialog.appOptions.get(typeIndex).getValueId()
                            : dialog.pageOptions.get(typeIndex).getValueId();
                    // typeIndex is a position in the list that appOrPage selects. For example,
                    // appOrPage 1 with typeIndex 2 sends the valueId of the third page category.
                    // For ERROR there is no range check, so typeIndex must be a valid index.
                    NetworkHelper.createdom4jElementWithContent(parentElement, "valueId", valueId);
                }

                // The endpoint is the app's base URL plus a slash and the method name, for example
                // the base followed by /submitUserIdea.
                service.app = dialog.app;
                service.dom4jpayload = doc;
                service.url = cmApp.getBaseUrl(dialog.app) + "/" + methodName;

                // A String under faultstring marks a failed call; the whole response map goes to
                // ErrorAlertRunnable through the handler.
                final HashMap<String, Object> response = service.callService();

                if (response.get("faultstring") != null && response.get("faultstring") instanceof String) {

                    dialog.handler.post(new ErrorAlertRunnable(dialog, response));
                    return false;
                }

            }
            catch (Exception e) {

                // Any exception while building or sending is reported as ServiceConnect's generic
                // connection fault, through the same alert path.
                e.printStackTrace();
                dialog.handler.post(new ErrorAlertRunnable(dialog, ServiceConnect.connectionErrorFault(dialog.app)));
                return false;
            }

            // The submitted hit is recorded only after a call without a fault.
            dialog.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Feedback Submitted");

            return true;
        }
        else {
            // If we're offline then inform the user they need to connect to be able to submit feedback.
            dialog.getActivity().runOnUiThread(new ConnectionErrorToast(dialog));
            dialog.dismiss();
        }

        return false;
    }

    /*
     * Adds the user details to the feedback submission
     */
    private void addUserFields(Element parentElement) {

        // Every request carries the person id, password and profile id held on the app, and the
        // platform default property.
        NetworkHelper.createdom4jElementWithContent(parentElement, "personId", app.personId);
        NetworkHelper.createdom4jElementWithContent(parentElement, "password", app.password);
        NetworkHelper.createdom4jElementWithContent(parentElement, "profileId", app.profileId);
        NetworkHelper.createdom4jElementWithContent(parentElement, "platform", app.defaults.getProperty("platform"));

        // OS details
        String osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        // Null build values become empty strings so the osVersion and model elements are still
        // added.
        String model = Build.MODEL == null ? "" : Build.MODEL;
        NetworkHelper.createdom4jElementWithContent(parentElement, "osVersion", osVersion);
        NetworkHelper.createdom4jElementWithContent(parentElement, "model", model);
    }


    /*
     * Selects the option whose label matches the name and returns its integer value, or -1.
     */
    private int selectOption(String name, ArrayList<FeedbackOption> list, Spinner spinner) {

        // Linear search in which the first label matching the name, ignoring case, wins. The
        // spinner moves to that list position, but the method returns the option's intValue, which
        // is -1 for category options built from a valueId.
        for (int i = 0; i < list.size(); i++) {

            FeedbackOption fo = list.get(i);
            if (fo.label.equalsIgnoreCase(name)) {


                spinner.setSelection(i);
                return fo.intValue;
            }
        }

        // With no match the spinner selection is left unchanged.
        return -1;
    }

    /**
     * Checks the form in order, rating first for FEEDBACK and then a non-empty comment, and shows
     * the first failure as an alert. A dialog no longer attached to a context does nothing.
     */
    static void validateAndSubmit(FeedbackDialog dialog) {

        // validate the inputs
        // flag to work out if fields are incomplete
        boolean readyToSubmit = false;

        // is the dialog still bound to the activity?
        if (dialog.getContext() != null) {

            String status_inCpl = DataHelper.getDatabaseString(dialog.getContext(), R.string.lp_form_incomplete);
            String msg_pRate = DataHelper.getDatabaseString(dialog.getContext(), R.string.lp_please_provide_a_rating);
            String msg_pCmnt = DataHelper.getDatabaseString(dialog.getContext(), R.string.lp_please_add_a_comment);

            // For example, FEEDBACK with 0 stars shows the rating prompt even when a comment was
            // typed; other types skip this check.
            if (dialog.feedbackType == FeedbackType.FEEDBACK && dialog.ratingBar.getRating() == 0) {

                dialog.showAlert(status_inCpl, msg_pRate);

            } else if (dialog.commentsInput.getText().toString().isEmpty()) {

                dialog.showAlert(status_inCpl, msg_pCmnt);
            } else {

                readyToSubmit = true;
            }
        }

        if (readyToSubmit) {
            // Collect the values to submit
            dialog.showLoading(true);

            // Requires the host to be a FragmentHolder whose action bar has a title.
            String pageTitle = ((FragmentHolder) dialog.getActivity()).getSupportActionBar().getTitle().toString();
            String comments = dialog.commentsInput.getText().toString();
            // The rating is cut to whole stars, so 3.5 becomes 3.
            int rating = (int) dialog.ratingBar.getRating();

            // All values are read from the views here, on the UI thread, before the new thread
            // starts.
            Thread t = new Thread(new FeedbackSubmitTask(dialog, pageTitle, comments, rating));
            t.start();
        }
    }
    /*
     * Displays feedback alertDialogs.
     */
    private void showAlert(String title, String msg) {

        // Hides the loading indicator so the form is visible again behind the alert.
        showLoading(false); // hide loading

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Dismisses the stored alertDialog field rather than the dialog passed to the
                    // callback.
                    alertDialog.dismiss();
                }
            });

        alertDialog = builder.create();
        alertDialog.show();
    }

    // switches between the content and the loading indicator
    void showLoading(boolean show) {

        // The content and the spinner are always shown one at a time.
        int contentVisibility = show ? View.GONE : View.VISIBLE;
        int loadingVisibility = show ? View.VISIBLE : View.GONE;

        // Both views are looked up on every call and need dialogView, so this only works after
        // onCreateView.
        LinearLayout llContent = dialogView.findViewById(R.id.llContent);
        ProgressBar pbLoading = dialogView.findViewById(R.id.pbLoading);

        llContent.setVisibility(contentVisibility);
        pbLoading.setVisibility(loadingVisibility);
    }
}
