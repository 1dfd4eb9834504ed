package com.draralin.knime.util;

import java.util.regex.Pattern;

/**
 * Constants shared by the Draralin nodes.
 */
public class GlobalConstants {

	/**
	 * Line separator of the platform; also used as the delimiter set when process output is split
	 * into lines.
	 */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Matches the ${DRARALIN} placeholder in backend commands.
	 */
	public static final Pattern DRARALIN_PATTERN = Pattern.compile("\\$\\{DRARALIN\\}");

	public static final String[] EMPTY_ARRAY = new String[0];
}
