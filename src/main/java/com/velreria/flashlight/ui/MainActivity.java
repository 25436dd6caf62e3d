/*
 * Runs a single-screen flashlight: the activity opens the first camera on resume, frees it on
 * pause, and lights the flash by setting the torch or off flash mode through Camera.Parameters.
 * The main-screen fragment turns button taps into mode codes and passes them through the
 * ICameraModeSelected callback to the activity. The activity then switches the torch on or off, or
 * starts a background thread that loops a strobe or a fixed flash pattern. A second fragment class
 * serves as the settings screen, a white screen or a two-colour flashing screen. Its values are
 * saved as strings through PrefsController and kept in static fields that the activity, both
 * fragments and the blink thread read.
 */
package com.velreria.flashlight.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velreria.flashlight.R;
import com.velreria.flashlight.util.L;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Hosts both fragments, holds the one static Camera and carries out mode selection; the fragments
 * reach it by casting getActivity().
 */
public class MainActivity extends Activity implements ICameraModeSelected {

	/** SURFACE VIEW COMPONENT */

	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * Holder of this view's surface; acquireCamera hands it to the camera as the preview
		 * display right after construction.
		 */
		private SurfaceHolder mHolder;
		private Camera mCamera;

		/**
		 * Registers as the holder's callback so surface events restart the preview on the given
		 * camera. The push-buffer type is needed by platform versions before API 11 for a camera
		 * preview; later ones ignore it.
		 */
		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Binds the new surface and starts the preview; an IOException is only logged, and the
		 * preview stays stopped.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				L.e("Error setting camera preview: " + e.getMessage());
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {

		}

		/**
		 * Restarts the preview after a size or format change by stopping it and binding the holder
		 * again; returns early while the holder has no surface.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			if (mHolder.getSurface() == null) {
				return;
			}
			// The preview may not be running yet, so a failure to stop it is ignored and the
			// rebind still runs.
			try {
				mCamera.stopPreview();
			} catch (Exception e) {

			}
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e) {
				L.e("Error starting camera preview: " + e.getMessage());
			}
		}
	}

	/** END */

	public static final int CAMERA_MODE_ON = 1;

	/**
	 * Mode codes for onCameraModeSelected: 0 off, 1 on, 2 the blink pattern (CAMERA_MODE_SOS
	 * below) and 3 strobe; any other value is only logged.
	 */
	public static final int CAMERA_MODE_OFF = 0;
	
	public static final int CAMERA_MODE_STROBE = 3;

	

	/**
	 * Preference key for the flash-on-startup flag, stored as the text "true" or "false".
	 */
	private static final String FLASH_ON_STARTUP = "FLASH_ON_STARTUP";

	/**
	 * These static flags are shared by the activity, both fragments and the blink thread.
	 * Clearing isSosSignalStarted, or starting another blink thread, stops the SOS and strobe loops.
	 */
	public static boolean mFlashLightIsOn = false;

	/**
	 * turnOn also sets this true, so pressing the pattern or strobe button while the plain torch
	 * is lit turns the light off instead of starting a loop.
	 */
	public static boolean isSosSignalStarted;

	public static final int CAMERA_MODE_SOS = 2;

	/**
	 * Opened in acquireCamera and nulled in releaseCamera; every flash method reads it, so it is
	 * null from onPause until the next onResume.
	 */
	private static Camera camera;

	/** The SOS or strobe thread now running. A loop whose thread is no longer this one ends. */
	private Thread mBlinkThread;

	public static final String STROBE_PAUSE_VALUE = "STROBE_PAUSE_VALUE";

	/**
	 * Screen brightness in percent, kept between 10 and 100 by the settings check; onResume
	 * divides it by 100, so 100 gives a window brightness of 1.0.
	 */
	public static int mBrightnessValue = 100;

	/**
	 * Milliseconds for each on phase and each off phase of the strobe; 50 gives a 100 ms cycle,
	 * which is 10 flashes a second.
	 */
	public static int mStrobePause = 50;

	/**
	 * Loaded in onCreate and toggled on the settings screen; read by the main screen's onResume
	 * and by onPause.
	 */
	private static boolean mFlashOnStartupValue;

	/**
	 * Lets MainScreenFragment.onResume light the torch once per activation; onPause re-arms it
	 * only while flash-on-startup is set.
	 */
	private static boolean runOnce = true;

	/**
	 * Static so the nested static fragments can read and write preferences; onResume builds it
	 * again if it is missing.
	 */
	public static PrefsController mPrefs;

	public static final String BRIGHTNESS_VALUE = "BRIGHTNESS_VALUE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops the screen from timing out. A timeout would pause the activity, and onPause
		// releases the camera.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.main_activity);
 
		View root = findViewById(R.id.container).getRootView();
		root.setBackgroundColor(Color.BLACK);
		// Preferences private to this activity, shared by all the keys below.
		mPrefs = new PrefsController(getPreferences(MODE_PRIVATE));
		// get all values from settings
		String strobeString = mPrefs.getValue(STROBE_PAUSE_VALUE);

		String brightnessString = mPrefs.getValue(BRIGHTNESS_VALUE);

		String flashOnString = mPrefs.getValue(FLASH_ON_STARTUP);
		try {
			// Boolean.parseBoolean returns false for null or any text other than "true" in any
			// case, so an absent key reads as off. Off also clears runOnce, so no startup flash is
			// tried.
			mFlashOnStartupValue = Boolean.parseBoolean(flashOnString);
			L.e("mFlashOnStartupValue = " + mFlashOnStartupValue);
			if (!mFlashOnStartupValue) {
				runOnce = false;
			}
		} catch (Exception e) {
			mFlashOnStartupValue = false;
			mPrefs.setValue(FLASH_ON_STARTUP, "" + mFlashOnStartupValue);
		}
		try {
			// An unparseable value keeps the default of 100 and writes it back, so the next start
			// reads a valid number.
			mBrightnessValue = Integer.parseInt(brightnessString);
		} catch (Exception e) {
			mPrefs.setValue(BRIGHTNESS_VALUE, "" + mBrightnessValue);
		}
		try {
			// Same fallback as brightness, with the strobe default of 50 ms.
			mStrobePause = Integer.parseInt(strobeString);
		} catch (Exception e) {
			mPrefs.setValue(STROBE_PAUSE_VALUE, "" + mStrobePause);
		}

		// Adds the main screen only on a fresh start; after recreation the fragment manager
		// restores the fragments itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new MainScreenFragment()).commit();
		}

	}

	/**
	 * Sets the window's screen brightness on a 0 to 1 scale, raising anything below 0.03 to 0.03.
	 * For example, 0.01 becomes 0.03 and 0.5 is kept. There is no upper clamp.
	 */
	public void setBrightness(float brightness) {
		if (brightness < 0.03f) {
			brightness = 0.03f;
		}
		// just apply brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	/**
	 * Frees the camera whenever the activity leaves the foreground. It re-arms runOnce only when
	 * flash-on-startup is set, so the next resume lights the torch again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		L.i("##### PAUSE");
		releaseCamera();
		if (!mFlashOnStartupValue) {
			runOnce = false;
		} else {
			runOnce = true;
		}
	}

	/**
	 * The activity's onResume runs before its fragments are resumed, so the camera is already open
	 * when MainScreenFragment.onResume may light the torch at startup.
	 */
	@Override
	public void onResume() {
		super.onResume();
		L.i("##### RESUME");
		acquireCamera();
		if (mPrefs == null || mPrefs.getPreferences() == null) {
			mPrefs = new PrefsController(getPreferences(MODE_PRIVATE));
		}
		setBrightness(mBrightnessValue / 100f);
	}

	/**
	 * Opens camera 0 only if none is held and the device reports at least one, then binds a new
	 * CameraPreview's holder and starts the preview. Exceptions are printed; if open succeeded
	 * before the failure, camera stays set.
	 */
	private void acquireCamera() {
		try {
			if (camera == null && Camera.getNumberOfCameras() > 0) {
				L.i("cameras: " + Camera.getNumberOfCameras());
				camera = Camera.open(0);
				camera.setPreviewDisplay(new CameraPreview(this, camera).mHolder);
				camera.startPreview();
			} else {
				L.e("Can't detect camera hardware on your device.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no camera is held. Otherwise it detaches the preview texture, stops and
	 * releases the camera, then nulls the field so acquireCamera opens it again.
	 */
	public void releaseCamera() {
		if (camera == null) {
			L.i("##### camera null");
			return;
		}
		try {
			camera.setPreviewTexture(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/**
	 * Runs the pattern on its own thread because the loops sleep between flashes. The thread ends
	 * once isSosSignalStarted becomes false or it is no longer mBlinkThread.
	 */
	private void doSosSignal(final boolean isStrobe) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isStrobe) {
						blinkStrobe();
					} else {
						blinkSos();
					}
				} catch (Exception e) {
					L.e("trouble strobe");
					e.printStackTrace();
					isSosSignalStarted = false;
				}
			}

			// Alternates torch and off, holding each for mStrobePause ms. mStrobePause is read at
			// every sleep, so a new saved value takes effect within one phase.
			private void blinkStrobe() {
				isSosSignalStarted = true;
				Camera.Parameters p = camera.getParameters();
				setPreviewTextureAndStartPreview();

				while (isSosSignalStarted && mBlinkThread == Thread.currentThread()) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
					sleep(mStrobePause);
					// A thread replaced during the on phase returns without writing off, leaving
					// the flash to the newer thread or to turnOff; this early return also skips
					// stopPreview.
					if (mBlinkThread != Thread.currentThread()) {
						return;
					}
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(p);
					sleep(mStrobePause);
				}
				stopPreview();
			}

			private void blinkSos() {

				// Each character is one flash: '0' holds the torch for 300 ms and any other
				// character for 1500 ms, each followed by 300 ms off. The nine characters give
				// three short, three long and three short flashes: 1800 + 5400 + 1800 ms, plus a
				// 1000 ms gap, is 10 s per cycle.
				String sosSignal = "000111000"; // blinking pattern
				isSosSignalStarted = true;

				setPreviewTextureAndStartPreview();

				// get pointer to flash/camera
				Camera.Parameters p = camera.getParameters();
				while (isSosSignalStarted && mBlinkThread == Thread.currentThread()) {
					// blink
					for (int i = 0; i < sosSignal.length(); i++) {
						// Checked before each flash, so a stop takes effect within one flash
						// instead of at the end of the whole sequence.
						if (!isSosSignalStarted || mBlinkThread != Thread.currentThread()) {
							return;
						}
						char c = sosSignal.charAt(i);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(p);
						if (c == '0') {
							sleep(300);
						} else {
							sleep(1500);
						}

						if (mBlinkThread != Thread.currentThread()) {
							return;
						}
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(p);
						sleep(300);
					}
					sleep(1000);
				}
				stopPreview();
			}

		});
		// Assigned before start, so the loop's first ownership check sees its own thread; the
		// assignment also makes any older loop end at its next check.
		mBlinkThread = t;
		t.start();
	}

	/**
	 * Logs the device build fields. On devices whose Build.BRAND matches the checked string,
	 * ignoring case, it attaches an off-screen SurfaceTexture and starts the preview before the
	 * flash is used. Other devices keep the preview started in acquireCamera.
	 */
	private void setPreviewTextureAndStartPreview() {

		L.e("MAN: " + Build.MANUFACTURER);
		L.e("MAN: " + Build.BRAND);
		L.e("MAN: " + Build.BOARD);
		L.e("MAN: " + Build.MODEL);
		L.e("MAN: " + Build.DEVICE);

		if ("google".equalsIgnoreCase(Build.BRAND)) {
			try {
				SurfaceTexture surface = new SurfaceTexture(0);
				camera.setPreviewTexture(surface);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirrors setPreviewTextureAndStartPreview: the preview is stopped only for the same brand.
	 */
	private void stopPreview() {
		if ("google".equalsIgnoreCase(Build.BRAND)) {
			camera.stopPreview();
		}

	}

	/**
	 * An interrupt is printed and only ends the sleep early; the calling loop carries on.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Index 1 shows the main screen and ignores type; index 2 shows SettingsFragment with type in
	 * its arguments. Any other index does nothing.
	 */
	public void flipCard(int index, int type) {
		switch (index) {
		case 1: {
			Fragment cardFrontFragment = new MainScreenFragment();

			commitFragment(cardFrontFragment);
			break;
		}
		case 2: {
			Fragment cardBackFragment = new SettingsFragment();
			Bundle args = new Bundle();
			args.putInt(SettingsFragment.TYPE_OF_FRAGMENT_KEY, type);
			cardBackFragment.setArguments(args);

			commitFragment(cardBackFragment);
			break;
		}
		}
	}

	/**
	 * Replaces the container's fragment and adds the change to the back stack, so Back returns to
	 * the previous screen. The four animators are enter, exit, pop-enter and pop-exit.
	 */
	private void commitFragment(Fragment fragment) {
		getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.card_flip_right_in,
						R.animator.card_flip_right_out,
						R.animator.card_flip_left_in,
						R.animator.card_flip_left_out)
				.replace(R.id.container, fragment).addToBackStack(null)
				.commit();
	}

	@Override
	public void onCameraModeSelected(int cameraMode) {
		// Runs on the caller's thread. Modes 2 and 3 start a new blink thread, which supersedes
		// any loop still running.
		switch (cameraMode) {
		case CAMERA_MODE_OFF: {
			turnOff();
			break;
		}
		case CAMERA_MODE_ON: {
			turnOn();
			break;
		}
		case CAMERA_MODE_SOS: {
			doSosSignal(false);
			break;
		}
		case CAMERA_MODE_STROBE: {
			doSosSignal(true);
			break;
		}
		default: {
			L.i("Not supported: " + cameraMode);
			break;
		}
		}
	}

	/**
	 * Clears both loop signals before turning the flash off, so a running loop ends at its next
	 * check. If camera is null, getParameters throws first, the flags stay as they were and the
	 * Throwable is only printed.
	 */
	private void turnOff() {
		try {
			Camera.Parameters p = camera.getParameters();
			isSosSignalStarted = false;
			mBlinkThread = null;
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
			stopPreview();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Starts the preview before setting the torch mode. No thread is started, so the torch stays
	 * lit until turnOff.
	 */
	private void turnOn() {
		try {
			isSosSignalStarted = true;
			setPreviewTextureAndStartPreview();
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(p);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Main screen: a torch toggle, buttons for the pattern, strobe, settings, white screen and
	 * colour screen, and a battery readout refreshed every 5 s while resumed.
	 */
	public static class MainScreenFragment extends Fragment implements
			OnClickListener {

		ICameraModeSelected mCallBack = null;
		private Handler mHandler;
		private int mInterval = 5000; // 5 seconds
		private TextView mBatteryChargeView;
		private View mainContentView;
		/**
		 * Updates the battery text, then reposts itself after mInterval ms on mHandler. This loop
		 * runs on the main thread until stopRepeatingTask removes it.
		 */
		Runnable mStatusChecker = new Runnable() {
			@Override 
			public void run() {
				updateBatteryLevel();
				mHandler.postDelayed(mStatusChecker, mInterval);
			}
		};

		/**
		 * Caches the host as the callback that receives mode codes; a host without the interface
		 * fails at attach time instead of at the first tap.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			try {
				mCallBack = (ICameraModeSelected) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement ICameraModeSelected");
			}
		}

		/**
		 * The first check runs at once on the calling thread; every later one comes from the
		 * reposting loop.
		 */
		void startRepeatingTask() {
			mStatusChecker.run(); 
		}

		void stopRepeatingTask() {
			if (mHandler != null)
				mHandler.removeCallbacks(mStatusChecker);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			L.i("###### on view created");

			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			mainContentView = inflater.inflate(R.layout.main_screen_fragment,
					container, false);
			mainContentView.setBackgroundColor(Color.BLACK);
			mainContentView.findViewById(R.id.main_flash_button)
					.setOnClickListener(this);
			View root = mainContentView.findViewById(R.id.parent_main).getRootView();
			root.setBackgroundColor(Color.BLACK);
			mainContentView.findViewById(R.id.police_button).setOnClickListener(
					this);
			mainContentView.findViewById(R.id.settings_button)
					.setOnClickListener(this);
			mainContentView.findViewById(R.id.white_screen).setOnClickListener(
					this);
			mainContentView.findViewById(R.id.sos_button).setOnClickListener(
					this);
			mainContentView.findViewById(R.id.strobe_button)
					.setOnClickListener(this);
			mBatteryChargeView = (TextView) mainContentView.findViewById(R.id.main_screen_charge_level);
			// Shows the level at once instead of waiting for the first loop run.
			updateBatteryLevel();
			// The handler must exist before onResume calls startRepeatingTask, because the first
			// run posts to it.
			mHandler = new Handler();
			
			return mainContentView;
		}

		/**
		 * Formats with the US locale so the decimal mark is a point. The pattern allows up to two
		 * decimals: 57.0 shows as "57%" and 33.333 as "33.33%". A negative level shows "n/a".
		 */
		private void updateBatteryLevel() {
			float batteryLevel = getBatteryLevel();
			L.e("BATT LEVEL: " + batteryLevel);
			if (batteryLevel < 0) {
				mBatteryChargeView.setText("n/a");
			} else {
				DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
				df.applyPattern("#.##");
				mBatteryChargeView.setText(df.format(batteryLevel) + "%");
			}
		}
		
		
		/**
		 * 
		 * @return battery level, or -1 in case of exception
		 */
		public float getBatteryLevel() { 
			// registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
			// intent without registering anything. The level is level / scale × 100: level 57 with
			// scale 100 gives 57.0, and 1 with scale 3 gives about 33.33.
			float batteryLevel = -1; 
			try {
				Intent batteryIntent = this.getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if (batteryIntent != null) {
				    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				    if (level != -1 && scale != -1) {
				    	batteryLevel = (level / (float) scale) * 100;
				    }
				}
			} catch (Exception e) {
			}
			
			return batteryLevel;
		}

		/**
		 * Replacing this screen with settings also pauses it, so leaving the main screen stops the
		 * battery loop and turns any light off.
		 */
		@Override
		public void onPause() {
			super.onPause();
			stopRepeatingTask();
			process_turn_off_request();
		}

		@Override
		public void onResume() { // when user comes back
			super.onResume();
			// Starts the battery refresh here, as onPause stops it.
			startRepeatingTask();
			// Lights the torch only when it is off, flash-on-startup is set and runOnce is armed.
			// Clearing runOnce stops a return from settings, which resumes this fragment again,
			// from lighting it a second time.
			if (!mFlashLightIsOn && mFlashOnStartupValue) {
				if (runOnce) {
					process_turn_on_request();
					runOnce = false;
				}
			}

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.white_screen: {
				// change screen
				((MainActivity) getActivity()).flipCard(2, SettingsFragment.FRAGMENT_TYPE_WHITE_SCREEN);
				break;
			}
			case R.id.settings_button: {
				// change screen
				((MainActivity) getActivity()).flipCard(2, SettingsFragment.FRAGMENT_TYPE_SETTINGS);
				break;
			}
			case R.id.main_flash_button: {

				L.i("click ####");
				if (mFlashLightIsOn) {
					process_turn_off_request();
				} else {
					process_turn_on_request();
				}
				break;
			}
			case R.id.sos_button: {
				// True for any active light, the plain torch included, so this press turns
				// everything off.
				if (isSosSignalStarted) {
					process_turn_off_request();
				} else {
					// Both flags are set before the callback so the button state is right at once;
					// the blink method sets isSosSignalStarted again on its own thread.
					mFlashLightIsOn = true;
					isSosSignalStarted = true;
					setOnBackground();
					mCallBack.onCameraModeSelected(CAMERA_MODE_SOS);
				}
				break;
			}
			case R.id.police_button: {
				((MainActivity) getActivity()).flipCard(2, SettingsFragment.FRAGMENT_TYPE_POLICE);
				break;
			}
			case R.id.strobe_button: {
				if (isSosSignalStarted) {
					process_turn_off_request();
				} else {
					mFlashLightIsOn = true;
					isSosSignalStarted = true;
					setOnBackground();
					mCallBack.onCameraModeSelected(CAMERA_MODE_STROBE);
				}
				break;
			}
			}
		}

		/**
		 * Sets the flag and button image first, then asks the activity to light the torch.
		 */
		private void process_turn_on_request() {
			mFlashLightIsOn = true;
			setOnBackground();
			mCallBack.onCameraModeSelected(CAMERA_MODE_ON);
		}

		/**
		 * Clears both flags before the off request, so a running loop sees the stop even before
		 * turnOff runs.
		 */
		private void process_turn_off_request() {
			mFlashLightIsOn = false;
			isSosSignalStarted = false;
			setOffBackground();
			mCallBack.onCameraModeSelected(CAMERA_MODE_OFF);
		}

		/**
		 * Returns when detached. runOnUiThread runs the change at once if already on the main
		 * thread. Platforms before API 16 lack setBackground, so they use setBackgroundDrawable.
		 * Any exception leaves the image unchanged.
		 */
		private void setOnBackground() {
			final Activity a = getActivity();
			if (a == null) {
				return;
			}
			a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							a.findViewById(R.id.main_flash_button)
									.setBackgroundDrawable(
											getResources().getDrawable(
													R.drawable.switcher_on));
						} else {
							a.findViewById(R.id.main_flash_button)
									.setBackground(
											getResources().getDrawable(
													R.drawable.switcher_on));
						}
					} catch (Exception ignore) {
					}
				}
			});
		}

		/**
		 * Same as setOnBackground, but with the off image.
		 */
		private void setOffBackground() {
			final Activity a = getActivity();
			if (a == null) {
				return;
			}
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							a.findViewById(R.id.main_flash_button)
									.setBackgroundDrawable(
											getResources().getDrawable(
													R.drawable.switcher_off));
						} else {
							a.findViewById(R.id.main_flash_button)
									.setBackground(
											getResources().getDrawable(
													R.drawable.switcher_off));
						}
					} catch (Exception ignore) {
					}
				}
			});
		}
	}

	/**
	 * One class serves three screens chosen by the type argument: 0 settings, 1 white screen and 2
	 * the two-colour screen; with no arguments it shows settings. The last two share one layout
	 * and a brightness slider.
	 */
	public static class SettingsFragment extends Fragment implements
			OnClickListener {

		/**
		 * Default time each colour is shown; it is also the fallback for a missing or out-of-range
		 * saved value.
		 */
		private static final int POLICE_BLINK_PAUSE_DEFAULT = 150;

		private static final int FRAGMENT_TYPE_POLICE = 2;

		private static final int FRAGMENT_TYPE_WHITE_SCREEN = 1;

		private static final int FRAGMENT_TYPE_SETTINGS = 0;

		private static final String TYPE_OF_FRAGMENT_KEY = "TYPE_OF_FRAGMENT";

		private static final String POLICE_BLINK_PAUSE = "POLICE_BLINK_PAUSE";

		private static final String POLICE_COLOR_FIRST = "POLICE_COLOR_FIRST";

		private static final String POLICE_COLOR_SECOND = "POLICE_COLOR_SECOND";

		public static final int BRIGHTNESS_MAX = 100;

		/** BRIGHTNESS CONTROL **/
		private SeekBar mSeek;

		private TextView mSeekStatus;

		private LinearLayout mBackground;

		private int type;

		/** POLICE PART */
		private boolean isStarted;

		private Button flashOnStartUpBtn;

		private ColorPickerDialog colorPicker;

		private Button mTvPoliceColor2;

		private Button mTvPoliceColor1;

		private int mColor2;

		private int mColor1; // default colors

		/**
		 * Milliseconds each colour is shown, so 150 gives a 300 ms two-colour cycle.
		 */
		private int mBlinkPause; // 150 ms is default

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			Bundle args = getArguments();
			// Without arguments, type stays at its field default of 0, the settings screen.
			if (args != null) {
				setType(args.getInt(TYPE_OF_FRAGMENT_KEY, FRAGMENT_TYPE_SETTINGS));
			}
			// Loads the blink pause and police colours before the views that show them are built.
			// The build methods below may read the colours again.
			initCommonValues();

			View v;

			// Any type other than 0 or 1 gets the two-colour screen.
			if (getType() == FRAGMENT_TYPE_SETTINGS) {
				v = buildSettingsFragment(inflater, container);
			} else if (getType() == FRAGMENT_TYPE_WHITE_SCREEN) {
				v = buildWhiteScreenFragment(inflater, container);
				setBrightnessOnClickListener(v);
			} else {
				v = buildPoliceScreenFragment(inflater, container);
				setBrightnessOnClickListener(v);
			}
			return v;
		}

		/**
		 * Slider progress p sets brightness p / 100, so 40 gives 0.4 and 0 is raised to 0.03 by
		 * setBrightness. The value is written neither to mBrightnessValue nor to preferences, so
		 * the next activity onResume applies the saved value again.
		 */
		private void setBrightnessOnClickListener(View v) {
			mSeek = (SeekBar) v.findViewById(R.id.seek);
			mSeekStatus = (TextView) v.findViewById(R.id.seek_status_text);

			mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							float brightnessFraction = progress
									/ (float) BRIGHTNESS_MAX;
							mSeekStatus.setText(progress + "%");
							((MainActivity) getActivity())
									.setBrightness(brightnessFraction);
						}
					});

			// show/hide slider
			v.findViewById(R.id.container_police).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// A tap on the coloured area shows the slider and its percent text, or
							// hides both if they are showing.
							int visibility = mSeek.getVisibility();
							if (visibility == View.VISIBLE) {
								mSeek.setVisibility(View.INVISIBLE);
								mSeekStatus.setVisibility(View.INVISIBLE);
							} else {
								mSeek.setVisibility(View.VISIBLE);
								mSeekStatus.setVisibility(View.VISIBLE);
							}

						}
					});
		}

		/**
		 * Both colours are parsed in one try, so one bad value resets both to red and blue and
		 * saves the defaults.
		 */
		private void initCommonValues() {
			try {
				mBlinkPause = Integer.parseInt(mPrefs
						.getValue(POLICE_BLINK_PAUSE));
			} catch (Exception e) {
				mBlinkPause = POLICE_BLINK_PAUSE_DEFAULT;
			}
			try {
				mColor1 = Integer.parseInt(mPrefs.getValue(POLICE_COLOR_FIRST));
				mColor2 = Integer
						.parseInt(mPrefs.getValue(POLICE_COLOR_SECOND));
			} catch (Exception e) {
				mColor1 = Color.RED;
				mColor2 = Color.BLUE;
				mPrefs.setValue(POLICE_COLOR_FIRST, mColor1 + "");
				mPrefs.setValue(POLICE_COLOR_SECOND, mColor2 + "");
			}
		}

		/**
		 * Each screen type has its own resume action: the white screen paints white, the colour
		 * screen starts flashing and settings hides the keyboard.
		 */
		@Override
		public void onResume() {
			super.onResume();

			switch (getType()) {
			case FRAGMENT_TYPE_WHITE_SCREEN: {
				showWhiteScreen();
				break;
			}
			case FRAGMENT_TYPE_POLICE: {
				startAnimation();
				break;
			}
			case FRAGMENT_TYPE_SETTINGS: {
				hideKeyBoard();
				break;
			}
			}
		}

		private void showWhiteScreen() {
			mBackground.setBackgroundColor(Color.WHITE);
		}

		/**
		 * A background thread alternates the two colours every mBlinkPause ms, posting each change
		 * to the UI thread because views may only be touched there. It stops once onPause clears
		 * isStarted, within one pause.
		 */
		private void startAnimation() {
			isStarted = true;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// 0 shows mColor1 next and 1 shows mColor2; each case flips the step.
					int step = 0;

					while (isStarted) {
						switch (step) { // alternate between the two colors
						case 0: {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mBackground.setBackgroundColor(mColor1);
								}
							});
							step = 1;
							break;
						}
						case 1: {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mBackground.setBackgroundColor(mColor2);
								}
							});
							step = 0;
							break;
						}
						}
						try {
							Thread.sleep(mBlinkPause);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});

			t.start();
		}

		/**
		 * Reads the colours again with the same red and blue fallback as initCommonValues.
		 */
		private View buildPoliceScreenFragment(LayoutInflater inflater,
				ViewGroup container) {
			View v = inflater.inflate(R.layout.police_activity, container,
					false);
			mBackground = (LinearLayout) v.findViewById(R.id.container_police);
			try {
				mColor1 = Integer.parseInt(mPrefs.getValue(POLICE_COLOR_FIRST));
				mColor2 = Integer
						.parseInt(mPrefs.getValue(POLICE_COLOR_SECOND));
			} catch (Exception e) {
				mColor1 = Color.RED;
				mColor2 = Color.BLUE;
				mPrefs.setValue(POLICE_COLOR_FIRST, mColor1 + "");
				mPrefs.setValue(POLICE_COLOR_SECOND, mColor2 + "");
			}
			return v;
		}

		/**
		 * Uses the colour-screen layout; the white fill is applied in onResume.
		 */
		private View buildWhiteScreenFragment(LayoutInflater inflater,
				ViewGroup container) {
			View v = inflater.inflate(R.layout.police_activity, container,
					false);
			mBackground = (LinearLayout) v.findViewById(R.id.container_police);
			return v;
		}

		private EditText policeBlinkValue;

		/**
		 * Shows the app version as versionName with versionCode in parentheses, fills the fields
		 * with the current values and wires the buttons. It shows one of the three banners, picked
		 * at random.
		 */
		private View buildSettingsFragment(LayoutInflater inflater,
				ViewGroup container) {
			View v = inflater
					.inflate(R.layout.settings_fragment, container, false);
			try {
				PackageInfo pInfo = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0);
				String version = pInfo.versionName;
				int verCode = pInfo.versionCode;
				((TextView) v.findViewById(R.id.settings_flashlight_version))
						.setText(version + "(" + verCode + ")");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Random r = new Random(System.currentTimeMillis());
			// nextInt(3) yields 0, 1 or 2, each equally likely, and selects the banner in the
			// switch below.
			int ad = r.nextInt(3);
			while (ad > 2) {
				ad = r.nextInt(3);
			}
			getPoliceColors();

			v.findViewById(R.id.settings_button_back).setOnClickListener(this);
			strobeValue = (EditText) v
					.findViewById(R.id.settings_strobe_pulse);
			brightnessValue = (EditText) v
					.findViewById(R.id.settings_brightness_value);
			strobeValue.setText(mStrobePause + "");
			brightnessValue.setText(mBrightnessValue + "");

			policeBlinkValue = (EditText) v
					.findViewById(R.id.settings_police_blink_pause);
			policeBlinkValue.setText(mBlinkPause + "");

			flashOnStartUpBtn = (Button) v
					.findViewById(R.id.settings_flash_on_startup);
			flashOnStartUpBtn.setOnClickListener(this);
			mTvPoliceColor1 = (Button) v
					.findViewById(R.id.settings_police_color1);
			mTvPoliceColor2 = (Button) v
					.findViewById(R.id.settings_police_color2);

			// Also writes the current flag back to preferences.
			switchFlashOnStartupButtonText();

			View bannerEreader = v.findViewById(R.id.banner_ereader);
			View bannerFhc = v.findViewById(R.id.banner_fhc);
			View bannerSh = v.findViewById(R.id.banner_sh);

			bannerEreader.setOnClickListener(this);
			bannerFhc.setOnClickListener(this);
			bannerSh.setOnClickListener(this);
			v.findViewById(R.id.settings_email_us).setOnClickListener(this);
			mTvPoliceColor1.setOnClickListener(this);
			mTvPoliceColor2.setOnClickListener(this);

			mTvPoliceColor1.setTextColor(mColor1);
			mTvPoliceColor2.setTextColor(mColor2);

			// All three banners are hidden first, so exactly one is left visible after the switch.
			bannerEreader.setVisibility(View.GONE);
			bannerFhc.setVisibility(View.GONE);
			bannerSh.setVisibility(View.GONE);
			switch (ad) {
			case 0: {
				bannerEreader.setOnClickListener(this);
				bannerEreader.setVisibility(View.VISIBLE);
				break;
			}
			case 1: {
				bannerFhc.setOnClickListener(this);
				bannerFhc.setVisibility(View.VISIBLE);
				break;
			}
			case 2: {
				bannerSh.setOnClickListener(this);
				bannerSh.setVisibility(View.VISIBLE);
				break;
			}
			}
			return v;
		}

		/**
		 * Same parsing and fallback as initCommonValues, so the colour buttons show the saved
		 * values.
		 */
		private void getPoliceColors() {

			try {
				mColor1 = Integer.parseInt(mPrefs.getValue(POLICE_COLOR_FIRST));
				mColor2 = Integer
						.parseInt(mPrefs.getValue(POLICE_COLOR_SECOND));
			} catch (Exception e) {
				mColor1 = Color.RED;
				mColor2 = Color.BLUE;
				mPrefs.setValue(POLICE_COLOR_FIRST, mColor1 + "");
				mPrefs.setValue(POLICE_COLOR_SECOND, mColor2 + "");
			}
		}

		/**
		 * Sets the button text and colour to match the flag and saves the flag as "true" or
		 * "false"; the assignments keep the value it already has.
		 */
		private void switchFlashOnStartupButtonText() {
			if (mFlashOnStartupValue) {
				flashOnStartUpBtn.setText(getString(R.string.on_state));
				flashOnStartUpBtn.setTextColor(Color.GREEN);
				mFlashOnStartupValue = true;
				mPrefs.setValue(MainActivity.FLASH_ON_STARTUP, true + "");
			} else {
				flashOnStartUpBtn.setText(getString(R.string.off_state));
				flashOnStartUpBtn.setTextColor(Color.WHITE);
				mFlashOnStartupValue = false;
				mPrefs.setValue(MainActivity.FLASH_ON_STARTUP, false + "");
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			// Ends the colour thread for every screen type, not just the colour screen.
			isStarted = false;
			// Parses, checks and saves the three fields. For example, brightness "5" becomes 100,
			// strobe "20" becomes 50 and blink "0" becomes 150. The brightness is applied at once.
			if (getType() == FRAGMENT_TYPE_SETTINGS) {
				// obtain values
				try {
					mBrightnessValue = Integer.parseInt(brightnessValue
							.getText().toString());
				} catch (Exception e) {
					mBrightnessValue = 100;
				}
				try {
					mStrobePause = Integer.parseInt(strobeValue.getText()
							.toString());
				} catch (Exception e) {
					mStrobePause = 50;
				}

				// Values out of range are reset to their defaults. Brightness must be 10 to 100
				// (default 100), the strobe pause 25 to 10000 ms (default 50) and the blink pause
				// 1 to 10000 ms (default 150).
				if (mBrightnessValue < 10 || mBrightnessValue > 100) {
					mBrightnessValue = 100;
				}
				if (mStrobePause < 25 || mStrobePause > 10000) {
					mStrobePause = 50;
				}
				((MainActivity) getActivity())
						.setBrightness(mBrightnessValue / 100f);

				try {
					mBlinkPause = Integer.parseInt(policeBlinkValue.getText()
							.toString());
					if (mBlinkPause < 1 || mBlinkPause > 10000) {
						// Throwing sends an out-of-range value to the same default as unparseable
						// text.
						throw new Exception("poh");
					}
				} catch (Exception e) {
					mBlinkPause = POLICE_BLINK_PAUSE_DEFAULT; // default value
				}

				mPrefs.setValue(BRIGHTNESS_VALUE, mBrightnessValue + "");
				mPrefs.setValue(STROBE_PAUSE_VALUE, mStrobePause + "");
				mPrefs.setValue(POLICE_BLINK_PAUSE, mBlinkPause + "");
			}
			hideKeyBoard();
		}

		private EditText strobeValue;
		private EditText brightnessValue;

		/**
		 * On the white and colour screens brightnessValue is null; the resulting exception is
		 * swallowed and no keyboard is hidden.
		 */
		private void hideKeyBoard() {
			try {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(brightnessValue.getWindowToken(), 0);
			} catch (Exception ignore) {
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.settings_button_back: {
				getFragmentManager().popBackStack();
				break;
			}
			case R.id.settings_police_color1: {

				// The listener saves the chosen colour at once and tints the button, so the colour
				// screen reads it on its next build.
				colorPicker = new ColorPickerDialog(getActivity(),
						new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								mColor1 = color;
								mPrefs.setValue(POLICE_COLOR_FIRST, mColor1
										+ "");
								mTvPoliceColor1.setTextColor(mColor1);
							}
						}, mColor1);
				colorPicker.show();
				break;
			}
			case R.id.settings_police_color2: {

				colorPicker = new ColorPickerDialog(getActivity(),
						new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								mColor2 = color;
								mPrefs.setValue(POLICE_COLOR_SECOND, mColor2
										+ "");
								mTvPoliceColor2.setTextColor(mColor2);
							}
						}, mColor2);
				colorPicker.show();
				break;
			}
			case R.id.settings_flash_on_startup: {
				switchFlashOnStartup();
				break;
			}
			case R.id.settings_email_us: {
				sendUsEmail();
				break;
			}
			case R.id.banner_fhc: {
				openGooglePlay(2);
				break;
			}
			case R.id.banner_sh: {
				openGooglePlay(3);
				break;
			}
			case R.id.banner_ereader: {
				openGooglePlay(1);
				break;
			}
			}
		}

		/**
		 * The message/rfc822 type limits the chooser to apps that send email.
		 */
		private void sendUsEmail() {
			ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder
					.from(getActivity());
			intent.setType("message/rfc822");
			intent.addEmailTo("feedback@flashlight.example");
			intent.setSubject("Ideas/suggestions to improve FlashLight application");
			intent.setChooserTitle("Contact developers");
			intent.startChooser();
		}

		/**
		 * Flips the static flag, then updates the button and saves the new value.
		 */
		private void switchFlashOnStartup() {
			mFlashOnStartupValue = !mFlashOnStartupValue;
			switchFlashOnStartupButtonText();
		}

		/**
		 * Tries the market: scheme first; if no app handles it, it opens the same query on the
		 * Play Store website.
		 */
		private void openGooglePlay(int adType) {
			final String appPackageName = getPackageName(adType);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="	+ appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/details?id="	+ appPackageName)));
			}
		}

		/**
		 * Maps 1 to 3 to a store query value: a package id with a referrer parameter appended. Any
		 * other number gives an empty string.
		 */
		private String getPackageName(int adType) {
			String packageName = "";
			switch (adType) {
			case 1: {
				packageName = "com.prestigio.ereader&referrer=utm_source%3Dminsk_qa";
				break;
			}
			case 2: {
				packageName = "com.prestigio.android.healthcompass&referrer=utm_source%3Dminsk_qa";
				break;
			}
			case 3: {
				packageName = "com.prestigio.android.smarthome&referrer=utm_source%3Dminsk_qa";
				break;
			}
			}
			return packageName;
		}

		/**
		 * Must be called before onCreateView, which reads it to choose the layout.
		 */
		public void setType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}
}
