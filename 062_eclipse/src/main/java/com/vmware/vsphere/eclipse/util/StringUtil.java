package com.vmware.vsphere.eclipse.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StringUtil {
	
	private static final String LINE_FEED = System.getProperty("line.separator");
	
	/**
	 * Replace range in a string.
	 */
	public static String replaceRange(final String text, final int from, final int length, final String replace) {
		// from and from+length must lie within text. A length of 0 inserts, e.g. ("ab", 1, 0, "X")
		// gives "aXb".
		return text.substring(0, from) + replace + text.substring(from + length);
	}
    
	
	/**
	 * Get content of an input stream as a string.
	 */
	public static String fromStream(final InputStream stream) throws IOException {
		// The reader closes the caller's stream once everything has been read.
		final Reader r = new BufferedReader(new InputStreamReader(stream));
		
		final int bufferSize = 10 * 1024;
		final char[] buf = new char[bufferSize];
		final StringBuffer s = new StringBuffer();
		
		try {
			while (true) {
				final int n = r.read(buf);
				if(n == -1) {
					break;
				}
				s.append(buf, 0, n);
			}
		} finally {
			r.close();
		} 
		return s.toString();
	}
	
	/**
	 * Get a property value from MANIFEST.MF file content
	 */
	public static String getPropertyValue(final String manifestContent, final String manifestKey) {
		String result = "";

		// Takes the first match of the key anywhere in the text, not only at a line start. The
		// value runs to the next line feed and is trimmed. A missing key gives "".
		int index = manifestContent.indexOf(manifestKey);
		if (index >= 0) {
			index += manifestKey.length();
			final int eol = manifestContent.indexOf('\n', index);
			if (eol >= 0) {
				result = manifestContent.substring(index, eol);
			} else {
				result = manifestContent.substring(index);
			}
			result = result.trim();
		}

		return result;
	}
}
