package com.pelnobex.councilm.fragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.object.School;

/**
 * Keeps a school picked in the school dialog and lists it among the selected schools of the flow
 * service's screen, under their header, before the add-school rows.
 */
class SchoolSelectedListener extends SchoolDialog.OnSchoolSelectedListener {
	final FlowServiceDetailForSchool fragment;

	SchoolSelectedListener(FlowServiceDetailForSchool fragment) {
		this.fragment = fragment;
	}

	/**
	 * The school is stored through the app's data helper before it is shown. The list must already
	 * hold at least the two add-school rows, or the insert at size - 2 throws.
	 */
	public void onSchoolSelected(School school) {
		((cmApp) fragment.getActivity().getApplication()).dh.addFlowSchool(school);
		// The header goes in only once, with the first school picked.
		if (!fragment.items.contains(fragment.selectedSchoolsHeader)) {
			// After the push header and its tick box.
			fragment.items.add(2, fragment.selectedSchoolsHeader);
		}
		// Before the add-school header and button.
		fragment.items.add(fragment.items.size() - 2, fragment.new SchoolItem(school));
		fragment.adapter.notifyDataSetChanged();
	}
}
