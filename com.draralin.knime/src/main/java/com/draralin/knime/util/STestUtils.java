/*
 * Resolves test files under a test-data directory fixed at class load from an environment
 * variable, reads them as text, and creates temporary files in the directory named by a UI
 * preference.
 */
package com.draralin.knime.util;

import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Nodes specific convenience functions for tests.
 */
public class STestUtils {

  /**
   * Resolved once at class load from the DRARALIN_SRC environment variable.
   */
  private static File TESTDATA_DIR = new File(SchrodFileUtils.pathJoin(
      MAEFileUtils.getenv("DRARALIN_SRC"),
      "knime-src", "devtest", "testfiles"));

  public static File getTestFile(String fileName) {
    return new File(TESTDATA_DIR, fileName);
  }

  public static String getTestData(String fileName) throws IOException {
    // Bytes are decoded with the platform default charset.
    return new String(Files.readAllBytes(getTestFile(fileName).toPath()));
  }

  public static File createTempFile(String prefix, String ext) throws IOException {
    File schrodTempDir = new File(DraralinUIPlugin.getPreference("temp.dir"));
    // The prefix needs at least three characters, and a null ext yields the suffix ".tmp".
    return File.createTempFile(prefix, ext, schrodTempDir);
  }
}
