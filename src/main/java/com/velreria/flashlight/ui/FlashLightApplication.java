/*
 * Keeps the running Application object in a static field so other code can reach it.
 */
package com.velreria.flashlight.ui;

import android.app.Application;

public class FlashLightApplication extends Application {

	private static FlashLightApplication instance;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static FlashLightApplication getInstance()
	{
		return instance;
	}
}
