/*
 * Shows two switches tied to the app-wide attendance and general notification flags and saves the
 * application state on every toggle. onCreateView first sets each switch from its flag and only
 * then attaches the listener. When the current profile's menu has no attendance option, the
 * attendance row and its header are hidden.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;

public class NotificationSoundSettting extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private View rootView;
    private Switch attendanceSwitch;
    private Switch generalSwitch;
    private cmApp app;

    /**
     * Tells the switches apart by object identity, so only the two switches built in onCreateView
     * change a flag. Each change is stored at once with saveState rather than when the screen
     * closes.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (buttonView == attendanceSwitch) {
            app.isAttendNotifcationEnable = isChecked;
            app.saveState();
        } else if (buttonView == generalSwitch) {
            app.isGeneralNotificationEnable = isChecked;
            app.saveState();
        }
    }

    @SuppressLint ("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_sound_setting, container, false);
        app = (cmApp) getActivity().getApplication();
        attendanceSwitch = rootView.findViewById(R.id.swAttendance);
        attendanceSwitch.setChecked(app.isAttendNotifcationEnable);
        generalSwitch = rootView.findViewById(R.id.swGeneral);
        generalSwitch.setChecked(app.isGeneralNotificationEnable);
        // The listeners go on after setChecked, so seeding the switches from the stored flags does
        // not call onCheckedChanged and save unchanged state.
        attendanceSwitch.setOnCheckedChangeListener(this);
        generalSwitch.setOnCheckedChangeListener(this);
        // Only the attendance row and its header are hidden. The switch still exists and keeps its
        // listener.
        if (!app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE)) {
            rootView.findViewById(R.id.llAttendaceSetting).setVisibility(View.GONE);
            rootView.findViewById(R.id.headerSp).setVisibility(View.GONE);
        }
        return rootView;
    }

}
