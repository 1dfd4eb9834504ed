package com.draralin.knime.icons;

import java.net.URL;

import javax.swing.ImageIcon;

import org.knime.core.node.NodeLogger;

/**
 * Loads the icons kept beside this class.
 */
public class IconProvider {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(IconProvider.class);

	/**
	 * Returns the icon of the given file name, or null (with an error logged) if there is none.
	 */
	public static ImageIcon getImageIcon(String name) {
		URL url = IconProvider.class.getResource(name);
		if (url == null) {
			LOGGER.error("Icon not found: " + name);
			return null;
		}
		return new ImageIcon(url);
	}
}
