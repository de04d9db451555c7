package com.pelnobex.campusm.service;

import com.pelnobex.campusm.object.queue.Queueable.QueueNotification;

import java.util.Comparator;

/** Orders the upload queue's notifications by their group type, so that each group's are together. */
public class NotificationComparator implements Comparator<QueueNotification> {

	public int compare(QueueNotification first, QueueNotification second) {
		// Integer.compare cannot overflow, as subtracting one group type from the other could.
		return Integer.compare(first.getNotificationGroupType(), second.getNotificationGroupType());
	}
}
