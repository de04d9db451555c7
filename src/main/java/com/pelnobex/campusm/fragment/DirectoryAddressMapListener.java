package com.pelnobex.campusm.fragment;

import android.view.View;

import java.util.HashMap;

/** The map button of an address: the address on a map. */
class DirectoryAddressMapListener implements View.OnClickListener {
	private final DirectoryDetail detail;
	private final HashMap<String, Object> item;

	DirectoryAddressMapListener(DirectoryDetail detail, HashMap<String, Object> item) {
		this.detail = detail;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// The address value must be a String or absent; absent passes null to manageMap.
		detail.manageMap((String) item.get("address"));
	}
}
