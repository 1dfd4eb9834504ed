package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.Pair;

public class SchrodCommandUtils {

  static NodeLogger logger = NodeLogger.getLogger("SchrodCommandUtils");

  /**
   * Will force the first argument to be in using the ${DRARALIN} form
   * 
   * @param command
   * @return
   */
  public static String updateDraralinInCommand(String command) {
    // Expects at least one token. The first token is treated as the executable.
    ArrayList<String> cmdArray = NodeUtils.splitCommand(command);
    String arg0 = cmdArray.get(0);
    if (!arg0.contains("${DRARALIN}")) {
      // Prefixes a bare executable, for example "utilities/x" becomes "${DRARALIN}" joined with
      // "utilities/x". Any first token that already contains the placeholder anywhere is left
      // unchanged.
      cmdArray.set(0, SchrodFileUtils.pathJoin("${DRARALIN}", arg0));
    }
    return NodeUtils.replaceDraralin(NodeUtils.joinList(cmdArray));
  }

  /**
   * Replace each argument equal to the placeholder (plain or double-quoted) with the given value.
   * 
   * @param cmdList
   */
  public static void updateCommandArg(List<String> cmdList, String argPlaceHolder, String value) {
    for (int idx = 0; idx < cmdList.size(); idx++) {
      String arg = cmdList.get(idx);
      // Trimming applies only to the comparison. A match replaces the whole entry in place, and
      // every matching entry is replaced.
      arg = arg.trim();
      if (arg.equals(argPlaceHolder) || arg.equals(MAEFileUtils.doubleQuoteString(argPlaceHolder))) {
        cmdList.set(idx, value);
      }
    }
  }

  @Deprecated
  /**
   * Runs the command and return the command output and errors.
   */
  public static Pair<String, String> getCommandOutput(String command, File tempDir)
      throws IOException, InterruptedException {
    Process proc = MAEFileUtils.exec(command, null, tempDir);
    // Both streams are read only after the process exits, stdout fully before stderr. The exit
    // code is not checked.
    proc.waitFor();

    String line = "";
    String output = "";
    BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    while ((line = stdoutReader.readLine()) != null) {
      // Every line, the last included, is stored with "\n", whatever line ending the process used.
      output += line + "\n";
    }
    String error = "";
    BufferedReader stderrReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
    while ((line = stderrReader.readLine()) != null) {
      error += line + "\n";
    }

    return Pair.create(output, error);
  }

}
