package com.pelnobex.campusm;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandInServer;

/**
 * The app's start (mvn -Pstart test): starts the stand-in server, then the app as Android would,
 * follows it to the screen it settles on, prints what that screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The server must be up before the launch, because the app calls it while starting.
		StandInServer.start();
		Activity activity = Launcher.launch();
		// The app counts as settled once 3 seconds pass with no new activity started. Each start
		// restarts the 3 seconds.
		long settle = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < settle) {
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = Launcher.start(next);
				settle = System.currentTimeMillis() + 3000;
			}
			Thread.sleep(20);
			// Idling runs the main thread's queued work, such as results coming back from
			// background calls, so each started activity is seen.
			Launcher.idle();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title: " + activity.getTitle());
		for (String text : Launcher.visibleTexts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		File png = new File("target/start.png");
		Launcher.screenshot(activity, png);
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
