package com.pelnobex.campusm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsSplash() {
		Activity activity = Launcher.launch();
		assertTrue(activity instanceof FragmentHolder);
		assertTrue(activity.getApplication() instanceof cmApp);
		assertNotNull(activity.findViewById(R.id.fragment_container).findViewById(R.id.splash_root));
	}
}
