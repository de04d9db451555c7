package com.pelnobex.campusm.recent;

import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** The recently used profiles and, per profile, the recently opened menu items, kept in the database. */
public class RecentManager {
	private final DataHelper dh;

	public RecentManager(DataHelper dh) {
		this.dh = dh;
	}

	/** Records the profile as used, replacing its earlier entry. */
	public void insertRecentProfile(RecentProfile profile) {
		// Deleting first keeps one row per profile, and the new row goes last in rowid order.
		dh.delete("recentProfiles", "profileId = ?", profile.getProfileID());
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("desc", profile.getDesc());
		// Stored as text; getAllRecentProfiles parses it back with Long.parseLong, which throws on
		// a missing date.
		row.put("date", String.valueOf(profile.getDate()));
		dh.insert("recentProfiles", profile.getProfileID(), row);
	}

	/** Forgets the profile and the menu items opened in it. */
	public void deleteRecentProfileAndMenuItem(String profileId) {
		dh.delete("recentProfiles", "profileId = ?", profileId);
		dh.delete("recentMenuItems", "profileId = ?", profileId);
	}

	public void replaceRecentProfileDate(String profileId) {
		// The list is read before any change, so rewriting rows inside the loop does not disturb
		// it.
		for (RecentProfile profile : getAllRecentProfiles()) {
			if (profile.getProfileID().equals(profileId)) {
				// The new date makes this profile first in getAllRecentProfiles.
				profile.setDate(System.currentTimeMillis());
				insertRecentProfile(profile);
			}
		}
	}

	/** The recent profiles, most recently used first. */
	public ArrayList<RecentProfile> getAllRecentProfiles() {
		ArrayList<RecentProfile> profiles = new ArrayList<RecentProfile>();
		for (HashMap<String, String> row : dh.query("recentProfiles", null)) {
			RecentProfile profile = new RecentProfile();
			profile.setProfileID(row.get("profileId"));
			profile.setDesc(row.get("desc"));
			profile.setDate(Long.parseLong(row.get("date")));
			// Inserts newest first; equal dates keep database order: dates 5, 9, 5 give 9, then
			// the first 5, then the second.
			int i = 0;
			while (i < profiles.size() && profiles.get(i).getDate() >= profile.getDate()) {
				i++;
			}
			profiles.add(i, profile);
		}
		return profiles;
	}

	/** Records the menu item as opened in the profile, replacing its earlier entry. */
	public void insertRecentMenuItem(String profileId, RecentMenuItem item) {
		// Deleting the earlier entry keeps each item once and moves a reopened one to the end of
		// the rowid order.
		dh.delete("recentMenuItems", "profileId = ? AND code = ?", profileId, item.getMCode());
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("code", item.getMCode());
		row.put("desc", item.getDesc());
		row.put("img", item.getGridImage());
		row.put("date", String.valueOf(System.currentTimeMillis()));
		dh.insert("recentMenuItems", profileId, row);
	}

	/** The menu items opened in the profile, oldest first. */
	public ArrayList<RecentMenuItem> getRecentMenuItemByProfileID(String profileId) {
		ArrayList<RecentMenuItem> items = new ArrayList<RecentMenuItem>();
		for (HashMap<String, String> row : dh.query("recentMenuItems", "profileId = ?", profileId)) {
			RecentMenuItem item = new RecentMenuItem();
			item.setMCode(row.get("code"));
			item.setDesc(row.get("desc"));
			item.setGridImage(row.get("img"));
			items.add(item);
		}
		return items;
	}

	/** Records a touch point scanned in the profile. */
	public void insertRecentTouchPoint(String profileId, RecentTouchPoint touchPoint) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("locRef", touchPoint.getLocRef());
		row.put("date", String.valueOf(touchPoint.getCreateDate()));
		dh.insert("recentTouchPoints", profileId, row);
	}

	/** The touch points scanned in the profile, newest first. */
	public ArrayList<RecentTouchPoint> getRecentTouchPointByProfileID(String profileId) {
		ArrayList<RecentTouchPoint> touchPoints = new ArrayList<RecentTouchPoint>();
		for (HashMap<String, String> row : dh.query("recentTouchPoints", "profileId = ?", profileId)) {
			RecentTouchPoint touchPoint = new RecentTouchPoint();
			touchPoint.setLocRef(row.get("locRef"));
			touchPoint.setCreateDate(Long.parseLong(row.get("date")));
			// Adding at the front reverses rowid order, so the latest inserted comes first; a
			// point scanned twice is listed twice.
			touchPoints.add(0, touchPoint);
		}
		return touchPoints;
	}
}
