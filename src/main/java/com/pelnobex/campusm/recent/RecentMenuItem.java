package com.pelnobex.campusm.recent;

/** A menu item the person has opened in a profile. */
public class RecentMenuItem {
	/**
	 * The menu item's code; with the profile id it picks the entry insertRecentMenuItem replaces.
	 */
	private String mCode;
	private String desc;
	private String gridImage;

	public String getMCode() {
		return mCode;
	}

	public void setMCode(String mCode) {
		this.mCode = mCode;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getGridImage() {
		return gridImage;
	}

	public void setGridImage(String gridImage) {
		this.gridImage = gridImage;
	}
}
