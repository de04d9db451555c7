package com.pelnobex.campusm.fragment.beacons;

import androidx.fragment.app.Fragment;

/** The beacon check-in; only its BeaconInfo is used here (TTDataManagerKt), as nothing scans for beacons. */
public class BeaconRegisterFragment extends Fragment {

	/** A beacon in range. */
	public static class BeaconInfo {
	}
}
