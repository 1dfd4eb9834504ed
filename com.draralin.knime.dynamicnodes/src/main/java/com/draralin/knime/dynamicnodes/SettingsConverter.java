/*
 * Swaps one fixed token position for the %POS1% placeholder in commands naming either known
 * script, returning all other commands unchanged.
 */
package com.draralin.knime.dynamicnodes;

import com.draralin.knime.util.NodeUtils;

import java.util.ArrayList;

public class SettingsConverter {

	// replaces the positional input argument of known scripts with the %POS1% placeholder
	public static String modifyCmdFormat(String command) {
		String updatedCommand = command;
		int posArgIndex = -1;
		if (updatedCommand.contains("semi_emp.py")) {
			posArgIndex = 2;
		} else if (updatedCommand.contains("AutoConf.py")) {
			posArgIndex = 3;
		}
		if (posArgIndex > 0) {
			ArrayList<String> cmdArray = NodeUtils.splitCommand(updatedCommand);
			// The 0-based token index: token 2 for the first script, token 3 for the second.
			cmdArray.set(posArgIndex, "%POS1%");
			updatedCommand = NodeUtils.joinList(cmdArray);			
		}
		return updatedCommand;
	}

}
