package com.pelnobex.councilm.object;

/**
 * One row of a problem report: its type (DESC, PHOTO or ADDRESS), its title, whether it must be
 * filled in, and what the person gave for it (text, a list of photo Uris, or a CouncilAddress).
 */
public class ReportItem {
	private final String type;
	private final String title;
	private final boolean mandatory;
	/**
	 * This is the only mutable field, null until the person gives something. Nothing here checks
	 * that the data fits the type or that a mandatory row is filled.
	 */
	private Object data;

	public ReportItem(String type, String title, boolean mandatory) {
		this.type = type;
		this.title = title;
		this.mandatory = mandatory;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
