/*
 * Forwards a click to the AlertsDetail it was built with, calling its deleteAlert().
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

/** The delete button of an alert. */
class DeleteClickListener implements View.OnClickListener {
	private final AlertsDetail detail;

	DeleteClickListener(AlertsDetail detail) {
		this.detail = detail;
	}

	@Override
	public void onClick(View v) {
		detail.deleteAlert();
	}
}
