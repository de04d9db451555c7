package com.pelnobex.campusm.object.queue;

import java.util.HashMap;

/** An item waiting in the upload queue (DataHelper's uploadQueue table): its id and its type (1 = attendance). */
public class QueueItem {
	protected final HashMap<String, String> row;

	public QueueItem(HashMap<String, String> row) {
		this.row = row;
	}

	public String getQueueId() {
		return row.get("queueId");
	}

	public int getQueueType() {
		// Integer.parseInt throws NumberFormatException when queueType is missing or not a number.
		return Integer.parseInt(row.get("queueType"));
	}
}
