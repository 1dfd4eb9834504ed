package com.draralin.knime.util;

/**
 * String helpers of the Draralin nodes.
 */
public class SStringUtils {

	/**
	 * Turns each escaped newline, the two characters '\' and 'n', into a line break. Null stays
	 * null.
	 */
	public static String unescapeNewlines(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\n", "\n");
	}
}
