/*
 * Deletes files and whole folder trees, among them the card folder that a DivineComedyLogin's
 * sd_path names.
 */
package com.belrevex.divinecomedy;

import java.io.File;

public class MainJniHelper {

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Runs only after the children are gone, because File.delete cannot remove a folder that
		// still holds entries.
		file.delete();
	}

	/**
	 * Removes the old resource folder on the card, the one sd_path names.
	 */
	public static void deleteOldRecourceFolder(DivineComedyLogin login) {
		deleteFile(new File(login.sd_path));
	}
}
