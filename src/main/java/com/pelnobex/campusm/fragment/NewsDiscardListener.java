package com.pelnobex.campusm.fragment;

import android.view.View;

/** News' Discard in edit mode: back to the feed list, the choice unchanged. */
class NewsDiscardListener implements View.OnClickListener {
	private final News news;

	NewsDiscardListener(News news) {
		this.news = news;
	}

	@Override
	public void onClick(View v) {
		// Nothing from the manager is saved, so app.feeds stays as it was.
		News.exitEditMode(news);
	}
}
