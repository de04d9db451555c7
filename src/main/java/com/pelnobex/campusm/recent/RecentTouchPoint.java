package com.pelnobex.campusm.recent;

/** A touch point (a code placed on the campus) the person has scanned, with when. */
public class RecentTouchPoint {
	private String locRef;
	/**
	 * Kept as text in the database and read back with Long.parseLong, so it must be a whole
	 * number.
	 */
	private long createDate;

	public String getLocRef() {
		return locRef;
	}

	public void setLocRef(String locRef) {
		this.locRef = locRef;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
}
