package com.pelnobex.campusm.object.queue;

import android.app.Notification;
import android.content.Context;

import java.util.HashMap;

/** An item that UploadQueueService uploads: where and what it posts, how the reply is judged, and what is shown after. */
public interface Queueable {

	/** What a successful upload shows: on its own, or one line of a notification of its group. */
	interface QueueNotification {
		/** The item's line in a grouped notification; null adds none. */
		String getGroupedMessage();

		/**
		 * NotificationComparator sorts by this, so the items of one group are shown together.
		 */
		int getNotificationGroupType();

		Notification getStandAloneNotification();

		CharSequence getGroupedTitle();

		int getGroupNotificationIcon();
	}

	String getServiceEndPoint(Context context);

	/** The form parameters posted; also signs them (getHMac). */
	String compileRequest(Context context);

	/**
	 * Null until compileRequest has run; it is the signature of that call's parameters.
	 */
	String getHMac();

	/**
	 * AttendanceQueueItem treats a null result as a failure.
	 */
	boolean wasResultSuccessful(HashMap<String, Object> result);

	void onPostUpload(Context context, boolean success, HashMap<String, Object> result);

	QueueNotification getNotification(Context context);
}
