/*
 * Wraps a queued attendance row for upload: getServiceEndPoint gives the addon server's
 * registerAttendance address, compileRequest builds the form body from the row and stores its
 * signature, and getHMac returns that signature. getHMac therefore returns null until
 * compileRequest has run on the same instance. wasResultSuccessful judges the server's parsed
 * reply. getNotification builds what is shown afterwards from the row's desc1 and locAdd1.
 */
package com.pelnobex.campusm.object.queue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.TrackEventsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A check-in at a class waiting to be uploaded: posted to the addon server's registerAttendance,
 * signed (HMAC-SHA256) with the person's app password.
 */
public class AttendanceQueueItem extends QueueItem implements Queueable {
	/**
	 * The order here fixes the order of the pairs in the body, and so the exact text that is
	 * signed; reordering changes every signature.
	 */
	private static final String[] PARAMS = {"personId", "profileId", "eventRef", "locCode", "beaconId", "checkInTime"};
	private static final String CHANNEL = "attendance";
	private static final int GROUP_ATTENDANCE = 1;

	/**
	 * Set only by compileRequest, so it always matches the body built last.
	 */
	private String hmac;

	public AttendanceQueueItem(HashMap<String, String> row) {
		super(row);
	}

	public String getServiceEndPoint(Context context) {
		return ((cmApp) context.getApplicationContext()).defaults.getProperty("addonURL") + "/registerAttendance";
	}

	public String compileRequest(Context context) {
		StringBuilder params = new StringBuilder();
		try {
			for (String name : PARAMS) {
				String value = row.get(name);
				// A missing value posts as an empty string, and only the first pair goes without
				// "&". For example, personId 7 and profileId 3 give
				// "personId=7&profileId=3&eventRef=…".
				params.append(params.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// Signs the body exactly as encoded, so any change to the body after this line would no
		// longer match the signature.
		hmac = sign(params.toString(), String.valueOf(((cmApp) context.getApplicationContext()).password));
		return params.toString();
	}

	/** The hex HMAC-SHA256 of the text under the key. */
	static String sign(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				// Each byte becomes two lowercase hex digits, with negative bytes shown unsigned
				// (-1 gives "ff"). The 32-byte SHA-256 MAC gives 64 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getHMac() {
		return hmac;
	}

	public boolean wasResultSuccessful(HashMap<String, Object> result) {
		// Only the presence of the reply's registerAttendanceResponse entry counts; its value is
		// not checked.
		return result != null && result.get("registerAttendanceResponse") != null;
	}

	/** Records the upload for the debug-event logger. */
	public void onPostUpload(Context context, boolean success, HashMap<String, Object> result) {
		TrackEventsHelper.addEventLog("Attendance uploaded", row.get("eventRef"), TrackEventsHelper.LogLevel.INFO);
	}

	public QueueNotification getNotification(final Context context) {
		return new QueueNotification() {
			public String getGroupedMessage() {
				return row.get("desc1");
			}

			public int getNotificationGroupType() {
				return GROUP_ATTENDANCE;
			}

			public Notification getStandAloneNotification() {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The attendance notification sound setting: a silent channel while it is off.
				boolean sound = ((cmApp) context.getApplicationContext()).isAttendNotifcationEnable;
				// A separate silent channel id is needed because on Android 8 and later a channel
				// keeps the importance it was first created with.
				String channel = sound ? CHANNEL : CHANNEL + ".silent";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					manager.createNotificationChannel(new NotificationChannel(channel,
							DataHelper.getDatabaseString(context.getString(R.string.lp_attendance)),
							sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
				}
				String place = row.get("locAdd1");
				// The text is "desc1, locAdd1", or desc1 alone when the place is null or empty.
				return new NotificationCompat.Builder(context, channel)
						.setDefaults(sound ? Notification.DEFAULT_SOUND : 0)
						.setContentTitle(getGroupedTitle())
						.setContentText(place == null || place.isEmpty() ? row.get("desc1") : row.get("desc1") + ", " + place)
						.setColor(context.getResources().getColor(R.color.sky_blue))
						.setSmallIcon(getGroupNotificationIcon())
						.setContentIntent(PendingIntent.getActivity(context, GROUP_ATTENDANCE, new Intent(context, FragmentHolder.class),
								PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
						.build();
			}

			public CharSequence getGroupedTitle() {
				return DataHelper.getDatabaseString(context.getString(R.string.lp_attendance_recorded));
			}

			public int getGroupNotificationIcon() {
				return android.R.drawable.stat_sys_upload_done;
			}
		};
	}
}
