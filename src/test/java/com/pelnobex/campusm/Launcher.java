package com.pelnobex.campusm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app as Android would (the Application from the manifest, then its launcher activity) and follows it. */
public class Launcher {
	public static cmApp app() {
		return (cmApp) RuntimeEnvironment.getApplication();
	}

	/** The manifest's launcher activity, created, started and resumed. */
	public static Activity launch() {
		cmApp app = app();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates, starts and resumes the activity of an intent. */
	public static Activity start(Intent intent) {
		Class<? extends Activity> type;
		try {
			// Robolectric builds activities from a class, so the intent's component name is
			// resolved to one.
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// setup() takes the activity through create, start and resume; idle() then runs the work
		// those steps posted.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Waits for the activity to start another one, then starts that one. */
	public static Activity follow(final Activity from) {
		// An anonymous class can only capture final locals, so this one-element array carries the
		// intent out of the callback.
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = Shadows.shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return start(next[0]);
	}

	/**
	 * The first start: the launcher shows the splash and then the profile groups, where the group
	 * with this name is chosen; the app sets the person up, downloads the profile and opens home.
	 */
	public static FragmentHolder firstStart(String group) {
		return choose(follow(launch()), group);
	}

	/** Chooses the group with this name in the profile groups' screen; the app opens home in its profile. */
	public static FragmentHolder choose(Activity groups, String group) {
		ListView list = (ListView) groups.findViewById(R.id.lvGroups);
		for (int i = 0; i < list.getCount(); i++) {
			if (group.equals(list.getItemAtPosition(i))) {
				// No child view is passed; the position is also given as the row id.
				list.performItemClick(null, i, i);
				return (FragmentHolder) follow(groups);
			}
		}
		throw new AssertionError("no group " + group);
	}

	/** The app as after a restart of its process: its state read back from what it saved. */
	public static cmApp restart() {
		cmApp app = app();
		// Clearing the profile and the selected organisation makes onCreate read them back from
		// what was saved, instead of finding them still in memory.
		app.profileId = null;
		UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
		app.onCreate();
		return app;
	}

	/** Taps the home menu item with this description. */
	public static void openMenuItem(FragmentHolder home, String desc) {
		GridView grid = (GridView) home.findViewById(R.id.gvMenu);
		for (int i = 0; i < grid.getCount(); i++) {
			if (desc.equals(((HashMap<?, ?>) grid.getItemAtPosition(i)).get("desc"))) {
				grid.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + desc);
	}

	/** The screen shown in the holder's fragment container. */
	public static Fragment screen(FragmentHolder holder) {
		return holder.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Runs what the main thread has to do. */
	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread and lets background threads work until the condition holds (10 s at most). */
	public static void waitUntil(Callable<Boolean> condition) {
		// The deadline is 10 000 ms from now, and the condition is checked once more before each
		// test against it.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				// The sleep gives background threads time to work, and idle() then runs whatever
				// they posted to the main thread.
				Thread.sleep(10);
				idle();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are skipped, so the list holds only texts that can be read on screen.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a width or height of 0, which a window that was never laid out has,
		// so each is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
