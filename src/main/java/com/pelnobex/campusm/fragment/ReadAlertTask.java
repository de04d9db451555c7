package com.pelnobex.campusm.fragment;

/** Tells the server that the alert shown has been read. Runs on its own thread. */
class ReadAlertTask implements Runnable {
	private final AlertsDetail detail;

	ReadAlertTask(AlertsDetail detail) {
		this.detail = detail;
	}

	@Override
	public void run() {
		// Makes a server call, so it must not run on the UI thread.
		detail.app.readAlert(detail.alert);
	}
}
