package com.melsanor.vuelink.util;

import com.melsanor.io.FileUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the file paths the VueLink code is about to open.
 */
public class SecurityCheckUtil {

	private static final Logger m_logger = LogManager.getLogger(SecurityCheckUtil.class);

	/**
	 * @param caller the name of the calling method, for the log
	 * @param path the path to check
	 * @return the path when it is a valid file path on this system, otherwise null
	 */
	public static String getValidFilePath(String caller, String path) {
		// Validity is decided by FileUtil alone. A failure is logged with the caller's name and
		// null is returned, so callers must check before opening.
		if (!FileUtil.isValidFilePath(path)) {
			m_logger.error(caller + ": invalid file path " + path);
			return null;
		}
		// The path is returned unchanged, not normalized.
		return path;
	}
}
