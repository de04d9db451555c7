/*
 * Checks the report before sending: every mandatory ReportItem must hold data. If any does not, a
 * long toast asks for the mandatory fields. Otherwise the submit button is hidden and the progress
 * view shown, and 2000 ms later the progress view gives way to the content view.
 */
package com.pelnobex.councilm.dialog;

import android.view.View;
import android.widget.Toast;

import com.pelnobex.councilm.object.ReportItem;

import java.util.Iterator;

class SubmitClickListener implements View.OnClickListener {

    final ReportItDialog dialog;

    SubmitClickListener(ReportItDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        boolean ready = true;

        ReportItem item;
        // The loop does not stop at the first empty item; one missing mandatory field is enough to block
        // the submit.
        for (Iterator<ReportItem> iterator = dialog.items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            if (item.isMandatory() && item.getData() == null) {
                ready = false;
            }
        }

        if (ready) {
            dialog.submitButton.setVisibility(View.GONE);
            dialog.progressView.setVisibility(View.VISIBLE);
            // The swap runs later on the dialog's handler, not inside this click; the submit
            // button stays gone afterwards.
            dialog.handler.postDelayed(new Runnable() {
                public void run() {
                    dialog.progressView.setVisibility(View.GONE);
                    dialog.contentView.setVisibility(View.VISIBLE);
                }
            }, 2000L);
        } else {
            Toast.makeText(dialog.getActivity(), "Please complete all mandatory fields", Toast.LENGTH_LONG).show();
        }

    }

}
