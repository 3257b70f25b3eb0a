/*
 * Checks that Utils.getOrientation maps the int under ORIENTATION in the default preferences: 1
 * gives PORTRAIT, while no value or any other value, such as 2, gives LANDSCAPE.
 */
package com.bridetra.platform.demo.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.baidu.gamesdk.BDGameSDKSetting.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void storedOrientationOneIsPortraitElseLandscape() {
		Context context = RuntimeEnvironment.getApplication();
		// Nothing is stored yet, so this is the result for an absent key.
		assertEquals(Orientation.LANDSCAPE, Utils.getOrientation(context));
		// commit writes synchronously, so the very next read sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ORIENTATION", 1).commit();
		assertEquals(Orientation.PORTRAIT, Utils.getOrientation(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ORIENTATION", 2).commit();
		assertEquals(Orientation.LANDSCAPE, Utils.getOrientation(context));
	}
}
