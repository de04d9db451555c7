package com.pelnobex.campusm.fragment;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

/** News' Done in edit mode: keeps the feeds chosen in the manager and shows the feed list. */
class NewsSaveListener implements View.OnClickListener {
	private final News news;

	NewsSaveListener(News news) {
		this.news = news;
	}

	@Override
	public void onClick(View v) {
		((NewsManager) news.getChildFragmentManager().findFragmentById(R.id.fvList)).save();
		((FragmentHolder) news.getActivity()).sendFeedsBackHome();
		// Runs only after the save and the home update above, so the list shown afterwards
		// reflects the choice.
		News.exitEditMode(news);
	}
}
