package com.pelnobex.campusm.recent;

/** A profile the person has used, with when it was last used. */
public class RecentProfile {
	private String profileID;
	private String desc;
	/**
	 * Milliseconds since the epoch when set by replaceRecentProfileDate; the recent list is sorted
	 * on it.
	 */
	private long date;

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
