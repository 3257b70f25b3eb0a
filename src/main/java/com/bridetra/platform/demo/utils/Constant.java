/*
 * Fixed settings: a debug switch plus app id and key pairs for two configurations.
 */
package com.bridetra.platform.demo.utils;

public class Constant {
    public static final boolean DEBUG = true;

	public static final String appId_DkDemo = "YOUR_APP_ID";
	public static final String appKey_DkDemo = "YOUR_APP_KEY";

    public static final int appId_DkDemo_new = 0;
    public static final String appKey_DkDemo_new = "YOUR_APP_KEY";


}
