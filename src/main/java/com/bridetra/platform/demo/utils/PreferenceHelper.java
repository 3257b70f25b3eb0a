/*
 * Reads ints from the default shared preferences, the store UtilsTest writes ORIENTATION into.
 */
package com.bridetra.platform.demo.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceHelper {

	/**
	 * The int stored under key in the app's default preferences, or defValue when none is.
	 */
	public static int getIntValue(Context context, String key, int defValue) {
		// A key holding a non-int value makes getInt throw ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
	}
}
