package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.object.Alert;

import java.util.ArrayList;

/** Deletes the alerts chosen in the inbox, here and on the server. Runs on its own thread. */
class DeleteAlertTask implements Runnable {
	private final Alerts alerts;
	private final ArrayList<Alert> toDelete;

	DeleteAlertTask(Alerts alerts, ArrayList<Alert> toDelete, FragmentHolder parent) {
		this.alerts = alerts;
		// This is a copy, so later changes to the caller's list don't change what is deleted.
		this.toDelete = new ArrayList<Alert>(toDelete);
	}

	@Override
	public void run() {
		alerts.app.dh.removeAlerts(toDelete);
		for (Alert alert : toDelete) {
			alerts.app.deleteAlert(alert);
		}
		// State is saved once, after every alert is removed.
		alerts.app.saveState();
	}
}
