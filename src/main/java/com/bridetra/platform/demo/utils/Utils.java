/*
 * Turns the stored ORIENTATION preference into an SDK orientation: 1 gives portrait, and 0 or any
 * other value gives landscape.
 */
package com.bridetra.platform.demo.utils;

import android.content.Context;

import com.baidu.gamesdk.BDGameSDKSetting.Orientation;

public class Utils {
	public static Orientation getOrientation(Context mContext) {
		int orientation = PreferenceHelper.getIntValue(mContext, "ORIENTATION", 0);
		Orientation mOrientation = Orientation.LANDSCAPE;
		switch (orientation) {
		case 0:
			mOrientation = Orientation.LANDSCAPE;
			break;
		case 1:
			mOrientation = Orientation.PORTRAIT;
			break;
		default:
			break;
		}
		
		return mOrientation;
	}
	
}
