package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

public class ModuleSettingHelper {
	/** A module's setting for the profile, from its start-up data; null when it has none. */
	public static String getModuleSetting(cmApp app, String profileId, String module, String key) {
		// Whatever the data helper returns comes back as it is, null included.
		return app.dh.getModuleSetting(profileId, module, key);
	}
}
