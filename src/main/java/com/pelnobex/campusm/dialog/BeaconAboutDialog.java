/*
 * Shows a dialog with no title bar that holds fixed help text about attendance beacons and closes
 * when its done button is pressed. The title and two description labels each take the result of
 * DataHelper.getDatabaseString for a string resource, so what is displayed is that lookup's result
 * rather than the raw resource text.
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

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class BeaconAboutDialog extends DialogFragment {


    /**
     * Creating the dialog through this factory is what applies DialogTheme as both the style and
     * the theme argument; the bare constructor leaves the default styling.
     */
    public static BeaconAboutDialog newInstance() {

        BeaconAboutDialog beaconDialog = new BeaconAboutDialog();
        beaconDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        return beaconDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Acts on the fragment's own dialog, which must exist when the view is created; the title
        // feature is removed before the inflated view is returned as the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_beacon_about, container, false);

        TextView title = view.findViewById(R.id.tvDialogTitle);
        title.setText(DataHelper.getDatabaseString(getString(R.string.lp_about_attendance)));

        TextView description1 = view.findViewById(R.id.tvDescription1);
        description1.setText(DataHelper.getDatabaseString(getString(R.string.lp_placedBT_Uni_toLocateRoomsStudySpaces)));

        TextView description2 = view.findViewById(R.id.tvDescription2);
        description2.setText(DataHelper.getDatabaseString(getString(R.string.lp_beacon_not_inRange_comeCloser)));

        // The done button only dismisses the dialog and passes nothing back to the host.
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
