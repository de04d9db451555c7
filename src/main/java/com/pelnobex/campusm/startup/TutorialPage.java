package com.pelnobex.campusm.startup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.Tutorial;
import com.pelnobex.campusm.util.DataHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The introduction to the app: the current profile's tutorial pages (the pocket-guide pages under
 * its tutorial root code), one Tutorial fragment each, paged by swiping. Done closes it.
 */
public class TutorialPage extends AppCompatActivity {

	/** One page: its HTML, or (emptyHtml 1) the address of the page to load. */
	public static class TutorialData implements Serializable {
		private final String htmlContent;
		private final Long emptyHtml;

		/** A pocket-guide item's page: its html and emptyHtml. */
		public TutorialData(Map<String, ?> item) {
			this.htmlContent = (String) item.get("html");
			// Any value but "1", or none, gives 0: htmlContent is then the page itself.
			this.emptyHtml = "1".equals(item.get("emptyHtml")) ? 1L : 0L;
		}

		public String getHtmlContent() {
			return htmlContent;
		}

		public Long getEmptyHtml() {
			return emptyHtml;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_page);
		cmApp app = (cmApp) getApplication();
		// Null when the profile has no tutorial pages; getCount then gives 0 and no page shows.
		final ArrayList<HashMap<String, Object>> pages = app.dh.getTutorialHTMLMappings(app.getPGTutorialRootCodeByProfileID(app.profileId));
		ViewPager pager = findViewById(R.id.tutorialPager);
		// Only the page on screen is resumed; the pages next to it are created but stay started.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				// Passed in the arguments, which the fragment keeps when it is recreated, rather
				// than through its constructor.
				args.putSerializable("data", new TutorialData(pages.get(position)));
				Tutorial page = new Tutorial();
				page.setArguments(args);
				return page;
			}

			@Override
			public int getCount() {
				return pages == null ? 0 : pages.size();
			}
		});
		Button done = findViewById(R.id.btnDone);
		done.setText(DataHelper.getDatabaseString(getString(R.string.lp_done)));
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
