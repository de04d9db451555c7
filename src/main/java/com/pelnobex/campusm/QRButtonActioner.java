package com.pelnobex.campusm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.recent.RecentTouchPoint;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Scans a touch point: a barcode scanner app reads the code, which is kept as a touch point of the
 * current profile and opened as the app's link.
 */
public class QRButtonActioner implements View.OnClickListener {
	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	static final int REQUEST_SCAN = 1030;

	private final Activity activity;

	public QRButtonActioner(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final FragmentHolder holder = (FragmentHolder) activity;
		FragmentHolder.OnActivityResultListener listener = new FragmentHolder.OnActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode != REQUEST_SCAN) {
					return;
				}
				holder.removeOnActivityResultListener(this);
				String code = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null;
				if (code != null) {
					cmApp app = (cmApp) holder.getApplication();
					RecentTouchPoint touchPoint = new RecentTouchPoint();
					touchPoint.setLocRef(code);
					touchPoint.setCreateDate(System.currentTimeMillis());
					app.getRecentManager().insertRecentTouchPoint(app.profileId, touchPoint);
					holder.performAction(new ActionBroker(holder).parseUrlAction(code));
				}
			}
		};
		holder.addOnActivityResultListener(listener);
		try {
			holder.startActivityForResult(new Intent(ACTION_SCAN).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_SCAN);
		} catch (ActivityNotFoundException e) {
			holder.removeOnActivityResultListener(listener);
			Toast.makeText(holder, DataHelper.getDatabaseString(holder.getString(R.string.lp_no_scanner)), Toast.LENGTH_LONG).show();
		}
	}
}
