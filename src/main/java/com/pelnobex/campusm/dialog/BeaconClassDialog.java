/*
 * Shows a dialog with no title bar about class information, with a calendar button and a done
 * button. The calendar button finds the menu item with reference code CAL through the
 * application's data helper, builds a campusm menu URL from its code, and parses that into an
 * action. It then hands the action to the hosting FragmentHolder activity. Either button then
 * dismisses the dialog.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.HashMap;

import app.helpers.text.TextAndDataHelpers;

public class BeaconClassDialog extends DialogFragment {

    /**
     * As with the other beacon dialogs, the factory applies DialogTheme as both style and theme.
     */
    public static BeaconClassDialog newInstance() {

        BeaconClassDialog beaconDialog = new BeaconClassDialog();
        beaconDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        return beaconDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.dialog_beacon_class_info, container, false);

        TextView title = view.findViewById(R.id.tvDialogTitle);
        // These two labels are literal text, not looked up through DataHelper.
        title.setText("Class Information");

        TextView description1 = view.findViewById(R.id.tvDescription1);
        description1.setText("Check the class is displayed in the app and then try again.");

        View calendar = view.findViewById(R.id.btnCalendar);
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler assumes the application is a cmApp and the host activity a
                // FragmentHolder; any other host throws a ClassCastException when the button is
                // tapped.
                cmApp app = ((cmApp) getActivity().getApplication());

                HashMap<String, String> menuItem = app.dh.getMenuItemFromRefCode("CAL");

                if (menuItem != null && menuItem.containsKey("code")) {

                    String pageUrl = TextAndDataHelpers.concatTwoStrings("campusm://menu?menucode=", menuItem.get("code"));

                    // The action parsed from the URL is passed straight to the activity's
                    // performAction, so navigation happens in the host rather than in this dialog.
                    ActionBroker.ActionInstance ai = new ActionBroker(getActivity()).
                            parseUrlAction(pageUrl, true);

                    ((FragmentHolder)getActivity()).performAction(ai);
                }

                // Dismissal runs whether or not an action was performed.
                dismiss();
            }
        });

        View button = view.findViewById(R.id.btnDone);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
