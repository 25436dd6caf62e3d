/*
 * Drives the main screen under Robolectric with camera 0 registered: the torch, SOS and strobe,
 * the battery readout, camera release and reopening, and the flash-on-startup setting. Clicks go
 * through press, which runs pending main-looper tasks, and the light is judged by camera 0's flash
 * mode. The blinking checks sample that mode in wall-clock time with sleeps, rather than by
 * stepping the looper.
 */
package com.velreria.flashlight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.widget.Button;
import android.widget.TextView;

import com.velreria.flashlight.R;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private ActivityController<MainActivity> controller;

	private MainActivity activity;

	@Before
	public void addCamera() {
		// Registering camera 0 lets Camera.open(0) succeed both in the activity and in flashMode.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	@After
	public void finish() {
		// launch reassigns controller, so this tears down only the most recently launched
		// activity.
		controller.pause().stop().destroy();
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		// This runs the tasks the click posted to the main thread, so their effects are visible
		// right away.
		ShadowLooper.idleMainLooper();
	}

	private static String flashMode() {
		// Reads camera 0's flash mode. The tests rely on it matching the mode the activity set.
		return Camera.open(0).getParameters().getFlashMode();
	}

	private int flashButtonBackground() {
		// Returns the drawable resource the flash button's background was created from, so the on
		// and off states compare as resource ids.
		return shadowOf(activity.findViewById(R.id.main_flash_button).getBackground()).getCreatedFromResId();
	}

	/** Samples the flash mode for the given time and returns every mode seen. */
	private static Set<String> watchFlash(long millis) throws InterruptedException {
		Set<String> seen = new HashSet<String>();
		// Polls every 5 ms in wall-clock time, so a 100 ms window yields about 20 samples of a
		// light changed elsewhere.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			seen.add(flashMode());
			Thread.sleep(5);
		}
		return seen;
	}

	private void assertBlinksAndStops(int buttonId) throws InterruptedException {
		launch();
		press(buttonId);
		Set<String> onAndOff = Set.of(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
		Set<String> seen = new HashSet<String>();
		// Runs up to 40 rounds of 100 ms, about 4 s in total, and stops as soon as both torch and
		// off have been seen.
		for (int i = 0; i < 40 && !seen.containsAll(onAndOff); i++) {
			seen.addAll(watchFlash(100));
		}
		assertTrue(seen.containsAll(onAndOff));
		assertEquals(R.drawable.switcher_on, flashButtonBackground());

		press(buttonId);
		// Gives the pattern time to wind down before the 700 ms window, which must show off only.
		Thread.sleep(1700);
		assertEquals(Set.of(Camera.Parameters.FLASH_MODE_OFF), watchFlash(700));
		assertEquals(R.drawable.switcher_off, flashButtonBackground());

		// Stopped while lit and the light turned on at once: the stopped pattern must not go on.
		press(buttonId);
		// Waits up to 400 × 5 ms = 2 s for the light to be lit, so the stop lands while a pulse is
		// on.
		for (int i = 0; i < 400 && !flashMode().equals(Camera.Parameters.FLASH_MODE_TORCH); i++) {
			Thread.sleep(5);
		}
		press(buttonId);
		press(R.id.main_flash_button);
		// For 2 s the torch must stay on. A single off sample would mean the stopped pattern
		// switched the light.
		assertEquals(Set.of(Camera.Parameters.FLASH_MODE_TORCH), watchFlash(2000));
	}

	@Test
	public void flashButtonSwitchesTorchOnAndOff() {
		launch();
		press(R.id.main_flash_button);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		assertEquals(R.drawable.switcher_on, flashButtonBackground());

		press(R.id.main_flash_button);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
		assertEquals(R.drawable.switcher_off, flashButtonBackground());
	}

	@Test
	public void sosBlinksUntilPressedAgain() throws InterruptedException {
		assertBlinksAndStops(R.id.sos_button);
	}

	@Test
	public void strobeBlinksUntilPressedAgain() throws InterruptedException {
		assertBlinksAndStops(R.id.strobe_button);
	}

	private static void sendBattery(int level, int scale) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
	}

	@Test
	public void batteryLevelIsShownAndRefreshed() {
		launch();
		TextView charge = (TextView) activity.findViewById(R.id.main_screen_charge_level);
		// No battery broadcast has arrived yet, so the placeholder is shown.
		assertEquals("n/a", charge.getText().toString());

		sendBattery(45, 100);
		// Lets the sticky broadcast and any scheduled refresh run within 5 s of looper time.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("45%", charge.getText().toString());

		sendBattery(1, 3);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// A level of 1 out of 3 gives 33.333…%, which is shown with two decimals. By contrast, 45
		// out of 100 is shown without decimals.
		assertEquals("33.33%", charge.getText().toString());
	}

	@Test
	public void cameraIsReleasedOnPauseAndOpenedOnResume() throws Exception {
		launch();
		press(R.id.main_flash_button);
		Field cameraField = MainActivity.class.getDeclaredField("camera");
		cameraField.setAccessible(true);
		// get(null) reads a static field, which holds the camera the activity is using now.
		Camera held = (Camera) cameraField.get(null);

		controller.pause();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
		// Pausing must turn the light off and release that exact camera.
		assertTrue(shadowOf(held).isReleased());

		controller.resume();
		ShadowLooper.idleMainLooper();
		// Resume opens a fresh camera, so the field is read again instead of reusing held.
		assertFalse(shadowOf((Camera) cameraField.get(null)).isReleased());
		press(R.id.main_flash_button);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
	}

	@Test
	public void flashOnStartupSettingTurnsLightOnAtNextStart() {
		launch();
		press(R.id.settings_button);
		press(R.id.settings_flash_on_startup);
		Button startup = (Button) activity.findViewById(R.id.settings_flash_on_startup);
		assertEquals("ON", startup.getText().toString());
		assertEquals(Color.GREEN, startup.getCurrentTextColor());
		// Destroys this activity so the next launch is a new start that reads the stored setting.
		controller.pause().stop().destroy();

		launch();
		// Runs the startup work posted during launch, which switches the light on.
		ShadowLooper.idleMainLooper();
		assertTrue(MainActivity.mFlashLightIsOn);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

		press(R.id.settings_button);
		press(R.id.settings_flash_on_startup);
		assertEquals("OFF", ((Button) activity.findViewById(R.id.settings_flash_on_startup)).getText().toString());
		controller.pause().stop().destroy();

		launch();
		ShadowLooper.idleMainLooper();
		// With the setting off, the light stays off. mFlashLightIsOn is static, so it is read from
		// the class rather than from an activity.
		assertFalse(MainActivity.mFlashLightIsOn);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
	}
}
