/*
 * Exercises the main activity's settings screen, white screen and police lights under Robolectric.
 * Each test starts from a freshly set-up activity. press clicks a view and runs one second of
 * main-looper time so card flips complete. pressBackKey sends Back through the framework, so
 * fragments pop instead of the activity finishing. Colours are read from view backgrounds, and
 * settings are checked both in the shared preference store and in the window's brightness.
 */
package com.velreria.flashlight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velreria.flashlight.R;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	private ActivityController<MainActivity> controller;

	private MainActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void finish() {
		controller.pause().stop().destroy();
	}

	/** Presses a view and lets the card flip finish. */
	private void press(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static int color(View view) {
		// This throws ClassCastException unless the background is a plain colour drawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private int background(int id) {
		return color(activity.findViewById(id));
	}

	private float windowBrightness() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	/** Robolectric's activity shadow finishes on Back: this runs the framework's own handling. */
	private void pressBackKey() {
		Shadow.directlyOn(activity, Activity.class, "onBackPressed");
	}

	@Test
	public void whiteScreenSliderSetsBrightness() {
		press(R.id.white_screen);
		// The white screen reuses the police container, painted white, and hides its slider until
		// the container is tapped.
		assertEquals(Color.WHITE, background(R.id.container_police));
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
		assertEquals(View.INVISIBLE, seek.getVisibility());

		press(R.id.container_police);
		assertEquals(View.VISIBLE, seek.getVisibility());
		// Progress 40 is expected to show as "40%" and to set the window brightness to 0.4.
		seek.setProgress(40);
		assertEquals("40%", ((TextView) activity.findViewById(R.id.seek_status_text)).getText().toString());
		assertEquals(0.4f, windowBrightness(), 0.001f);

		press(R.id.container_police);
		assertEquals(View.INVISIBLE, seek.getVisibility());
	}

	private Set<Integer> watchPoliceColors() throws InterruptedException {
		Set<Integer> seen = new HashSet<Integer>();
		// Polls up to 100 times at 20 ms, about 2 s in total, and ends once two distinct colours
		// have appeared. Idling the looper on each pass runs the posted colour switches.
		for (int i = 0; i < 100 && seen.size() < 2; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			seen.add(background(R.id.container_police));
		}
		return seen;
	}

	@Test
	public void policeLightsAlternateStoredColors() throws InterruptedException {
		// Colours are stored as decimal strings of their int values.
		MainActivity.mPrefs.setValue("POLICE_COLOR_FIRST", Color.GREEN + "");
		MainActivity.mPrefs.setValue("POLICE_COLOR_SECOND", Color.YELLOW + "");
		press(R.id.police_button);
		assertEquals(Set.of(Color.GREEN, Color.YELLOW), watchPoliceColors());
	}

	@Test
	public void pickedPoliceColorIsStoredAndUsed() throws InterruptedException {
		press(R.id.settings_button);
		press(R.id.settings_police_color1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content frame holds the swatch row as its first child.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The first swatch is the dialog's initial colour, which is red here.
		assertEquals(Color.RED, color(swatches.getChildAt(0)));
		// With red first, the row continues blue, green and so on, so child 2 is green.
		int picked = color(swatches.getChildAt(2));
		assertNotEquals(Color.RED, picked);

		swatches.getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		// A pick must dismiss the dialog, store the colour as a string and recolour the button's
		// text.
		assertFalse(dialog.isShowing());
		assertEquals(picked + "", MainActivity.mPrefs.getValue("POLICE_COLOR_FIRST"));
		assertEquals(picked, ((Button) activity.findViewById(R.id.settings_police_color1)).getCurrentTextColor());

		press(R.id.settings_button_back);
		press(R.id.police_button);
		// Leaving settings and starting the police lights must bring in the newly picked first
		// colour.
		assertTrue(watchPoliceColors().contains(picked));
	}

	private void typeSettings(String strobe, String brightness, String blinkPause) {
		((EditText) activity.findViewById(R.id.settings_strobe_pulse)).setText(strobe);
		((EditText) activity.findViewById(R.id.settings_brightness_value)).setText(brightness);
		((EditText) activity.findViewById(R.id.settings_police_blink_pause)).setText(blinkPause);
	}

	@Test
	public void settingsShowVersionAndStoreValues() {
		MainActivity.mPrefs.setValue("POLICE_BLINK_PAUSE", "250");
		press(R.id.settings_button);
		assertEquals("1.0(1)", ((TextView) activity.findViewById(R.id.settings_flashlight_version)).getText().toString());
		// The stored police pause is loaded into its field when settings open.
		assertEquals("250", ((EditText) activity.findViewById(R.id.settings_police_blink_pause)).getText().toString());
		typeSettings("200", "40", "300");
		// The back button saves the typed values: strobe pause 200, brightness 40 (window
		// brightness 0.4) and police pause 300.
		press(R.id.settings_button_back);
		assertEquals(200, MainActivity.mStrobePause);
		assertEquals("200", MainActivity.mPrefs.getValue(MainActivity.STROBE_PAUSE_VALUE));
		assertEquals("40", MainActivity.mPrefs.getValue(MainActivity.BRIGHTNESS_VALUE));
		assertEquals("300", MainActivity.mPrefs.getValue("POLICE_BLINK_PAUSE"));
		assertEquals(0.4f, windowBrightness(), 0.001f);
	}

	@Test
	public void settingsOutOfRangeFallBackToDefaults() {
		press(R.id.settings_button);
		// Strobe 20 and brightness 5 fall outside their accepted values, and an empty police pause
		// cannot be parsed. Each falls back to its default: 50, 100 and 150.
		typeSettings("20", "5", "");
		// The system Back key has to save settings the same way the on-screen back button does.
		pressBackKey();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(50, MainActivity.mStrobePause);
		assertEquals("100", MainActivity.mPrefs.getValue(MainActivity.BRIGHTNESS_VALUE));
		assertEquals("150", MainActivity.mPrefs.getValue("POLICE_BLINK_PAUSE"));
		// The fallback brightness of 100 gives full window brightness, 1.0.
		assertEquals(1f, windowBrightness(), 0.001f);

		press(R.id.settings_button);
		typeSettings("50", "100", "0");
		press(R.id.settings_button_back);
		// A police pause of 0 also falls back to 150.
		assertEquals("150", MainActivity.mPrefs.getValue("POLICE_BLINK_PAUSE"));
	}

	@Test
	public void backReturnsToMainScreen() {
		press(R.id.settings_button);
		press(R.id.settings_button_back);
		// Once the settings fragment is gone, its back button can no longer be found.
		assertNull(activity.findViewById(R.id.settings_button_back));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_flash_button).getVisibility());

		press(R.id.white_screen);
		pressBackKey();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Back also closes the white screen, which removes its container from the view tree.
		assertNull(activity.findViewById(R.id.container_police));
	}

	@Test
	public void emailUsOpensChooserForFeedbackMail() {
		press(R.id.settings_button);
		press(R.id.settings_email_us);
		// The feedback mail is wrapped in a chooser. The started intent is therefore the chooser,
		// and the mail intent is carried in its extra.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@flashlight.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Ideas/suggestions to improve FlashLight application", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void oneBannerShowsAndOpensStore() {
		press(R.id.settings_button);
		View shown = null;
		int visible = 0;
		// Exactly one of the three banners is expected to be visible. shown keeps the last visible
		// banner found.
		for (int id : new int[] { R.id.banner_fhc, R.id.banner_sh, R.id.banner_ereader }) {
			if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
				shown = activity.findViewById(id);
				visible++;
			}
		}
		assertEquals(1, visible);
		shown.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Tapping the banner opens a store details URI for an app package.
		assertTrue(store.getDataString().startsWith("market://details?id=com."));
	}
}
