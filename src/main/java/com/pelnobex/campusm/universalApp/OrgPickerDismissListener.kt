/*
 * When the organisation dropdown closes, matches its text against the loaded organisations and
 * stores the match as the shared selection. It then shows that organisation's icon, enables the
 * next button only when a match was found, and hides the keyboard.
 */
package com.pelnobex.campusm.universalApp

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import com.pelnobex.campusm.bigskyu.R
import com.squareup.picasso.Picasso

internal class OrgPickerDismissListener (private val activity: OrgSelectActivity) : AutoCompleteTextView.OnDismissListener {

    override fun onDismiss() {
        // The name must match exactly, including case. With duplicate names the first one wins,
        // and no match sets the selection to null.
        UniversalAppMinionsManager.selectedOrg = UniversalAppMinionsManager.minionOrgs.firstOrNull {
            it.name == activity.findViewById<AutoCompleteTextView>(R.id.orgPicker).text.toString()
        }

        val selectedOrg = UniversalAppMinionsManager.selectedOrg

        if (selectedOrg?.appIcon != null) {

            Picasso.get().load(selectedOrg.appIcon).into(activity.findViewById<ImageView>(R.id.orgIcon))
        }
        else {
            // Resource id 0 clears the icon.
            activity.findViewById<ImageView>(R.id.orgIcon).setImageResource(0)
        }

        activity.findViewById<Button>(R.id.nextButton).isEnabled = UniversalAppMinionsManager.selectedOrg != null

        val input : InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        input.hideSoftInputFromWindow(activity.findViewById<AutoCompleteTextView>(R.id.orgPicker).windowToken, 0)
    }
}
