package com.vmware.vsphere.eclipse.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * Remove the extension from a file name, e.g. "MyView.mxml" gives "MyView". A name without a
	 * dot, or whose only dot is its first character, is returned unchanged.
	 */
	public static String removeFileExtension(final String fileName) {
		final int dot = fileName.lastIndexOf('.');
		if (dot <= 0) {
			return fileName;
		}
		return fileName.substring(0, dot);
	}

	/**
	 * Read a whole text file into a string.
	 */
	public static String readTextFile(final File file) throws IOException {
		// fromStream closes the stream once everything has been read.
		return StringUtil.fromStream(new FileInputStream(file));
	}
}
