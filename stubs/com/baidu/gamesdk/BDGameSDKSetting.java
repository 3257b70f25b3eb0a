/*
 * Stand-in for the Baidu game SDK's settings class, which no registry here serves: only the
 * orientation enum that Utils uses.
 */
package com.baidu.gamesdk;

public class BDGameSDKSetting {

	public enum Orientation {
		LANDSCAPE, PORTRAIT
	}
}
