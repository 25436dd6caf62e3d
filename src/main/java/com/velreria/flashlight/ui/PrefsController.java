/*
 * Thin wrapper that stores and reads string values by key in the given SharedPreferences.
 */
package com.velreria.flashlight.ui;

import android.content.SharedPreferences;

public class PrefsController {
	private SharedPreferences mSPrefs;
	
	public PrefsController(SharedPreferences preferences)
	{
		mSPrefs = preferences;
	}
	
	public void setValue(String key, String value)
	{
		// commit writes synchronously, so the value is saved before this returns.
		mSPrefs.edit().putString(key, value).commit();
	}
	
	public String getValue(String key)
	{
		// Null when no value is stored under the key.
		return mSPrefs.getString(key, null);
	}
	
	public SharedPreferences getPreferences()
	{
		return mSPrefs;
	}
}
