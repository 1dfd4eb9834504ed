package com.draralin.knime.dynamicnodes;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class of the dynamic nodes plug-in. Its bundle holds the node configuration
 * files under /nodeconfig/ that the node set reads.
 */
public class DynamicNodePlugin extends AbstractUIPlugin {
	/** Default instance of the plugin */
	private static DynamicNodePlugin plugin;

	public DynamicNodePlugin() {
		plugin = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static DynamicNodePlugin getDefault() {
		return plugin;
	}
}
