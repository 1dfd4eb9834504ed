package com.draralin.knime.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * This is a wrapper to org.apache.commons.csv.CSVPrinter.
 */
public class SchrodCSVWriter {
  private CSVPrinter printer = null;

  /**
   * 
   * @param csvFile Parameter 'csvFile' is the file to write.
   * @throws IOException
   */
  public SchrodCSVWriter(File csvFile) throws IOException {
    // FileWriter truncates any existing file and uses the platform default charset.
    // CSVFormat.DEFAULT writes comma-separated records, quoting where needed.
    printer = new CSVPrinter(new FileWriter(csvFile), CSVFormat.DEFAULT);
  }

  /**
   * Print a new record, i.e., one line in the output.
   * 
   * @param columns
   * @throws IOException
   */
  public void printRecord(List<String> columns) throws IOException {
    printer.printRecord(columns);
  }

  /**
   * Close the file.
   * 
   * @throws IOException
   */
  public void close() throws IOException {
    // Flushes and closes the underlying writer. Output may be incomplete if this is never called.
    printer.close();
  }

}
