/*
 * Reports free external storage in whole megabytes, as available blocks times block size.
 */
package com.belrevex.divinecomedy;

import android.os.Environment;
import android.os.StatFs;

public class ZipUtil {

	/**
	 * Free space of external storage in MB.
	 */
	public static long getAvailaleSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The divisions are integer, so 1.9 MB free reports 1.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024 / 1024;
	}
}
