/*
 * Reads and writes the app's default SharedPreferences, the same store the preference screens and
 * the tests use. A missing boolean reads as false and a missing string reads as null.
 */
package com.valrotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用默认偏好设置
 */
public class PreferencesWrapper {

	private SharedPreferences mPrefs;

	public PreferencesWrapper(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return mPrefs.getBoolean(key, false);
	}

	public String getPreferenceStringValue(String key) {
		return mPrefs.getString(key, null);
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit writes synchronously, so the value is stored by the time this returns.
		mPrefs.edit().putString(key, value).commit();
	}
}
