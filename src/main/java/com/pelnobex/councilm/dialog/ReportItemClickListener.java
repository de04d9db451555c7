/*
 * Opens the editor that matches a tapped report row and writes its result back into the report
 * dialog's items. A "DESC" row opens a TextInputDialog, a "PHOTO" row a PhotoInputDialog and an
 * "ADDRESS" row a PostcodeDialog, each shown on the report dialog's child fragment manager. Each
 * callback stores its result with setData, puts the item back at its index and calls
 * notifyDataSetChanged so the list redraws. A row of any other type opens nothing.
 */
package com.pelnobex.councilm.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.ReportItem;

import java.util.ArrayList;

class ReportItemClickListener implements AdapterView.OnItemClickListener {

    final ReportItDialog dialog;

    ReportItemClickListener(ReportItDialog dialog) {
        this.dialog = dialog;
    }

    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        ReportItem item = dialog.items.get(position);
        TextInputDialog textInputDialog;
        Bundle bundle;
        // The three type checks are separate ifs, but a row has one type string, so at most one
        // dialog opens per tap.
        if (item.getType().equals("DESC")) {
            textInputDialog = new TextInputDialog();
            textInputDialog.setOnTextSubmittedListener(new TextInputDialog.OnTextSubmittedListener() {
                public void onTextSubmitted(CharSequence text) {
                    // The item is looked up again by the captured position when the text arrives,
                    // not taken from the tapped row's local variable.
                    ReportItem item = dialog.items.get(position);
                    item.setData(text);
                    dialog.items.set(position, item);
                    dialog.adapter.notifyDataSetChanged();
                }
            });
            bundle = new Bundle();
            bundle.putString(TextInputDialog.ARG_TITLE_TEXT, item.getTitle());
            bundle.putString(TextInputDialog.ARG_TEXT_HINT, item.getTitle());
            textInputDialog.setArguments(bundle);
            // Earlier text is handed back so the editor opens with the row's current value; it
            // goes into the same Bundle object already passed to setArguments.
            if (item.getData() != null) {
                bundle.putString(TextInputDialog.ARG_TEXT, (String) item.getData());
            }

            textInputDialog.show(dialog.getChildFragmentManager(), "_TEXTINPUT");
        }

        if (item.getType().equals("PHOTO")) {
            PhotoInputDialog photoInputDialog = new PhotoInputDialog();
            photoInputDialog.setPhotoListener(new PhotoInputDialog.OnPhotosSelectedListener() {
                public void onPhotosSelected(ArrayList<Uri> uris) {
                    ReportItem item = dialog.items.get(position);
                    item.setData(uris);
                    dialog.items.set(position, item);
                    dialog.adapter.notifyDataSetChanged();
                }
            });
            // A postcode chosen inside the photo dialog fills every "ADDRESS" row in the report,
            // not the tapped photo row.
            photoInputDialog.setPostcodeListener(new PostcodeDialog.OnPostcodeSelectedListener() {
                public void onPostcodeSelected(CouncilAddress address, String postcode) {
                    for(int i = 0; i < dialog.items.size(); ++i) {
                        ReportItem item = dialog.items.get(i);
                        if (item.getType().equals("ADDRESS")) {
                            item.setData(address);
                            dialog.items.set(i, item);
                            dialog.adapter.notifyDataSetChanged();
                        }
                    }

                }
            });
            if (item.getData() != null) {
                // The cast matches what the photo callback above stores on this row, an ArrayList
                // of Uri.
                photoInputDialog.setPhotos((ArrayList<Uri>) item.getData());
            }

            photoInputDialog.show(dialog.getChildFragmentManager(), "_PHOTOINPUT");
        }

        if (item.getType().equals("ADDRESS")) {
            PostcodeDialog postcodeDialog = new PostcodeDialog();
            bundle = new Bundle();
            // The postcode dialog reads no arguments, so "_postcode" changes nothing; the address
            // it returns is stored on this row.
            bundle.putBoolean("_postcode", false);
            postcodeDialog.setArguments(bundle);
            postcodeDialog.setOnPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
                public void onPostcodeSelected(CouncilAddress address, String postcode) {
                    ReportItem item = dialog.items.get(position);
                    item.setData(address);
                    dialog.items.set(position, item);
                    dialog.adapter.notifyDataSetChanged();
                }
            });
            postcodeDialog.show(dialog.getChildFragmentManager(), "_POSTCODE");
        }

    }

}
