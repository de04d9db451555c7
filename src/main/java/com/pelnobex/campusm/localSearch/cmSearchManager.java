package com.pelnobex.campusm.localSearch;

import android.app.Activity;
import android.net.Uri;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.HashMap;

/** Searches the downloaded data of the current profile. */
public class cmSearchManager {

	/** Set interrupted to stop a search that is running; it returns what it has found so far. */
	public static class InterruptHandler {
		public boolean interrupted = false;
	}

	/**
	 * The positions of a map whose description holds the text, by category (the section title), each
	 * with its link (campusm://uniloc). onlyShowOnMap leaves out positions that the map does not show.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnLocation(String text, Activity activity, String mapCode,
			InterruptHandler interruptHandler, boolean onlyShowOnMap) {
		cmApp app = (cmApp) activity.getApplication();
		ArrayList<cmSearchResultData> results = new ArrayList<cmSearchResultData>();
		for (Object catO : app.dh.getCats(mapCode, app.profileId)) {
			HashMap cat = (HashMap) catO;
			for (Object locO : app.dh.getLocs(mapCode, (String) cat.get("code"), app.profileId, text, onlyShowOnMap)) {
				// Checked before each location, so an interrupt returns the hits found so far.
				if (interruptHandler.interrupted) {
					return results;
				}
				HashMap loc = (HashMap) locO;
				// The codes are URI-encoded so a code holding & or = stays one query value;
				// posCode A&B gives posCode=A%26B.
				results.add(new cmSearchResultData((String) cat.get("desc"), (String) loc.get("desc"),
						"campusm://uniloc?posCode=" + Uri.encode((String) loc.get("posCode")) + "&mapCode=" + Uri.encode(mapCode)));
			}
		}
		return results;
	}
}
