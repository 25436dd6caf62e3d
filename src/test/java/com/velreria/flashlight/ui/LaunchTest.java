/*
 * Launches the main activity under Robolectric and checks three things: the main screen's buttons
 * are visible, the application singleton is Robolectric's application, and stored settings are
 * applied at start, with an unparsable strobe pause written back to the store.
 */
package com.velreria.flashlight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import com.velreria.flashlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * A new controller is built for each test instance. The activity object exists before setup,
	 * so a test can write preferences before onCreate runs.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

	@After
	public void finish() {
		// This assumes every test has called setup, because it drives the remaining lifecycle
		// steps.
		controller.pause().stop().destroy();
	}

	@Test
	public void launcherActivityShowsMainScreen() {
		MainActivity activity = controller.setup().get();
		int[] buttons = { R.id.main_flash_button, R.id.sos_button, R.id.strobe_button,
				R.id.police_button, R.id.white_screen, R.id.settings_button };
		for (int id : buttons) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertSame(RuntimeEnvironment.getApplication(), FlashLightApplication.getInstance());
	}

	@Test
	public void startAppliesStoredSettingsAndWritesBackBadOnes() {
		SharedPreferences prefs = controller.get().getPreferences(Context.MODE_PRIVATE);
		// A stored brightness of 40 is expected to show as window brightness 0.4. "fast" is not a
		// number, so the stored strobe value must be replaced with the pause the activity actually
		// uses.
		prefs.edit().putString(MainActivity.BRIGHTNESS_VALUE, "40")
				.putString(MainActivity.STROBE_PAUSE_VALUE, "fast").commit();
		MainActivity activity = controller.setup().get();
		WindowManager.LayoutParams window = activity.getWindow().getAttributes();
		assertEquals(0.4f, window.screenBrightness, 0.001f);
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(MainActivity.mStrobePause + "", prefs.getString(MainActivity.STROBE_PAUSE_VALUE, null));
	}
}
