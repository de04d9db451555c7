package com.pelnobex.campusm.localSearch;

/** One hit of a local search: the section it is listed under, its title and the link it opens. */
public class cmSearchResultData {
	private final String sectionTitle;
	private final String title;
	private final String actions;

	public cmSearchResultData(String sectionTitle, String title, String actions) {
		this.sectionTitle = sectionTitle;
		this.title = title;
		this.actions = actions;
	}

	public String getSectionTitle() {
		return sectionTitle;
	}

	public String getTitle() {
		return title;
	}

	public String getActions() {
		return actions;
	}
}
