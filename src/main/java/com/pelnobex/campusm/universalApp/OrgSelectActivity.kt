package com.pelnobex.campusm.universalApp

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.pelnobex.campusm.activity.FragmentHolder
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.util.DataHelper

/**
 * The choice of organisation where the app serves several: the server's list is offered as the
 * name is typed, and Next keeps the organisation whose name was picked and goes on to the app.
 */
class OrgSelectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_org_select)
        title = DataHelper.getDatabaseString(getString(R.string.lp_org_select))
        val picker = findViewById<AutoCompleteTextView>(R.id.orgPicker)
        picker.setOnDismissListener(OrgPickerDismissListener(this))
        findViewById<Button>(R.id.nextButton).setOnClickListener {
            // The choice is persisted before leaving; finish removes this screen so Back does not
            // return to it.
            UniversalAppMinionsManager.persist(this)
            startActivity(Intent(this, FragmentHolder::class.java))
            finish()
        }
        loadOrgs(picker)
    }

    /** The server's list of organisations; where it can't be had, the message with Retry. */
    private fun loadOrgs(picker: AutoCompleteTextView) {
        // The request runs off the main thread; the result goes back with runOnUiThread, the only
        // thread where views and dialogs may be touched.
        Thread(Runnable {
            val response = UniversalAppMinionsManager.getMinionOrgs(this)
            runOnUiThread {
                // A null reply and one with a failure reason both show the dialog, with the reason
                // when there is one.
                if (response == null || response.failureReason != null) {
                    // Not cancellable, so Retry, which starts a new request thread, is the only
                    // way on.
                    AlertDialog.Builder(this)
                            .setMessage(response?.failureReason ?: DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toProfile_thisProfile)))
                            .setCancelable(false)
                            .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_retry))) { _, _ -> loadOrgs(picker) }
                            .show()
                } else {
                    // Stored before the adapter is set, so the list the names come from is in
                    // place when one is picked.
                    UniversalAppMinionsManager.minionOrgs = response.results
                    picker.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, response.results.map { it.name }))
                }
            }
        }, "orgList").start()
    }

    /** The views looked up are all in its layout, so never null (OrgPickerDismissListener reads them so). */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!
}
