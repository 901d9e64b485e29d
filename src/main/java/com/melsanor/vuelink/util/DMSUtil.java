package com.melsanor.vuelink.util;

/**
 * Small helpers for the DMS plug-ins.
 */
public class DMSUtil {

	/**
	 * @return true for null, "" and a string of white space only
	 */
	public static boolean isNullOrBlank(String s) {
		// trim drops only characters up to U+0020, so a string of other Unicode spaces, such as
		// U+00A0, is not blank.
		return s == null || s.trim().length() == 0;
	}
}
