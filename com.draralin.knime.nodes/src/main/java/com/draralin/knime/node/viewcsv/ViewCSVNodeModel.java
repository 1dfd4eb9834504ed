/*
 * Writes the single input table to a temporary CSV file and then launches an external spreadsheet
 * command on that file in a background thread, producing no output tables. Two boolean settings,
 * stored under keys shared with the dialog, decide whether a header line of column names and a
 * leading row-key column are written. execute builds and closes the file, assembles the command
 * line from a preference plus the file path, and starts the thread without waiting for it. On
 * Windows, the first cell of the file gets an apostrophe prefix when it starts with two uppercase
 * letters.
 */
package com.draralin.knime.node.viewcsv;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of ViewCSV.
 * Writes the input table to a CSV file and opens it with the configured spreadsheet application
 */
public class ViewCSVNodeModel extends SchroNodeModel 
{
	    /**
	     * Used by the launch thread to log how long the external command ran.
	     */
	    private static NodeLogger logger = NodeLogger.getLogger(ViewCSVNodeModel.class);

        /**
         * Formats the current time with the pattern hours:minutes:seconds month.day.year, and
         * falls back to the locale's short-date, long-time format if any exception occurs.
         */
        static String getDateString()
        {
                try {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
                        return sdf.format(Calendar.getInstance().getTime());
                } catch (final Exception ex) {
                        // no big deal, fallback to this method
                        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
                                        Calendar.getInstance().getTime());
                }
        }
        
        /**
         * Returns s unchanged unless it contains a comma, double quote, LF or CR; otherwise it
         * wraps s in quotes and doubles its inner quotes, e.g. a"b,c becomes "a""b,c". s must not
         * be null.
         */
        private static String quoteIfNeeded(String s)
        {
                if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
                        return s;
                return "\"" + s.replace("\"", "\"\"") + "\"";
        }

        // settings
		static String CFG_INCLUDE_COLUMN_HEADERS = "include_column_headers";
		/**
		 * Defaults to true until settings are loaded, and keeps its value when the key is missing
		 * on load.
		 */
		boolean m_includeColumnHeaders = true;
		/**
		 * Key for the row-key column setting; like the header key it is package-visible so the
		 * dialog uses the same string.
		 */
		static String CFG_INCLUDE_ROW_IDS = "include_row_ids";
		boolean m_includeRowIds = true;
        
        /**
         * Constructor for the node model.
         */
        protected ViewCSVNodeModel() 
        {
                // Passes 1 and 0 to the superclass, matching execute reading only inData[0] and
                // configure returning no specs.
                super(1, 0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected BufferedDataTable[] execute(
                        final BufferedDataTable[] inData,
                        final ExecutionContext exec) throws Exception 
        {

        	// Also serves as the working directory for the launched command.
        	File tmpDirFile = getTempDir();

                // show some progress
                exec.setProgress(.01, "building CSV file...");

                // Denominator for the per-row progress; when the table is empty the loop never
                // runs, so no division by zero happens.
                int rowCount = inData[0].getRowCount();
				// Save the data into CSV file which will be viewed by Open Office Calc
                File tmpOutFile = File.createTempFile("viewcsv_out_", ".csv", tmpDirFile);
                // The file is removed only when the JVM exits, so it stays in place while the
                // external application opens it.
                tmpOutFile.deleteOnExit();
                
                FileWriter fw = new FileWriter(tmpOutFile);
                // The finally block closes the writer even if a write throws, before the command
                // is built.
                try {
                DataTableSpec dts = inData[0].getDataTableSpec();
                if (m_includeColumnHeaders) {
                	// Leaves an empty first header cell, so the column names line up with the data
                	// columns rather than with the row keys.
                	if (m_includeRowIds)               		
                		fw.write(",");
                	boolean first_column = true;
                	Iterator<DataColumnSpec> it = dts.iterator();
                	while (it.hasNext()) {
                		DataColumnSpec dcs = it.next();
                		if (first_column) {                			
                			// The apostrophe applies only when this name is the very first cell of
                			// the file, i.e. with no row-key column, on Windows; e.g. a first
                			// column named ID is written as 'ID.
                			if (!m_includeRowIds && MAEFileUtils.isWindows && dcs.getName().length() > 1) {
                				// prefix an apostrophe when the text starts with two uppercase letters, needed to preserve case
                				char ch1 = dcs.getName().charAt(0);
                				char ch2 = dcs.getName().charAt(1);
                				if (Character.isUpperCase(ch1) && Character.isUpperCase(ch2))
                					fw.write("'");
                			}
                			first_column = false;
                		}
                		// Every cell is followed by a comma, so each line ends with a trailing
                		// comma; e.g. columns A and B give A,B,.
                		fw.write(quoteIfNeeded(dcs.getName()) + ",");
                	}
                	fw.write("\n");
                }
                int rowNum = 0;
                RowIterator it = inData[0].iterator();
                while (it.hasNext()) {
                	DataRow row = it.next();
        	        // Progress is the fraction of rows done, e.g. row 50 of 200 reports 0.25.
        	        exec.setProgress((double)rowNum / (double)rowCount, "writing CSV file...");
        	        if (m_includeRowIds) {   
        	        	// Without a header line, the first row's key is the file's first cell, so
        	        	// the same two-uppercase apostrophe rule is applied to it.
        	        	if (!m_includeColumnHeaders && MAEFileUtils.isWindows && rowNum == 0) {
        	        		String str = row.getKey().toString();
        	        		if (str.length() > 1) {
        	        			char ch1 = str.charAt(0);
        	        			char ch2 = str.charAt(1);
        	        			if (Character.isUpperCase(ch1) && Character.isUpperCase(ch2))
        	        				fw.write("'");
        	        		}
        	        	}
        	        	fw.write(quoteIfNeeded(row.getKey().toString()) + ",");
        	        } else {
        	        	// Without row keys and without headers, the first cell of the first row is
        	        	// the file's first cell; this reads column 0, so it assumes the table has
        	        	// at least one column.
        	        	if (!m_includeColumnHeaders && MAEFileUtils.isWindows && rowNum == 0) {
        	        		String str = row.getCell(0).toString();
        	        		if (str.length() > 1) {
        	        			char ch1 = str.charAt(0);
        	        			char ch2 = str.charAt(1);
        	        			if (Character.isUpperCase(ch1) && Character.isUpperCase(ch2))
        	        				fw.write("'");
        	        		}
        	        	}        	        	
        	        }
        	        for (int i = 0; i < row.getNumCells(); i++) {        	        	
        	           	// Columns compatible with StringValue are always quoted with inner quotes
        	           	// doubled, e.g. He said "hi" becomes "He said ""hi""", while other types
        	           	// are quoted only when quoteIfNeeded finds a special character.
        	           	if (dts.getColumnSpec(i).getType().isCompatible(StringValue.class))
        	        		fw.write("\"" + row.getCell(i).toString().replace("\"", "\"\"") + "\",");
        	           	else
        	        		fw.write(quoteIfNeeded(row.getCell(i).toString()) + ",");
        	        }
        	        fw.write("\n");
        	        rowNum++;
                }
                } finally {
                // Closing flushes the writer, so the whole file is on disk before the application
                // is started.
                fw.close();
                }

                // this should be fast
                exec.setProgress(.99, "CSV file written, starting application...");

                
				// Open the CSV file with Open Office Calc
                String cmdlines[] = new String[1];
                // The command comes from a preference. On Linux with a Draralin installation,
                // it runs through DRARALIN_RUN with LD_LIBRARY_PATH reset to
                // ORIGINAL_LD_LIBRARY_PATH.
                String ocalcAppName = DraralinUIPlugin.getPreference("ooffice.calccmdline");
                // On Linux with a non-null draralin setting, the preference command is run through
                // DRARALIN_RUN with LD_LIBRARY_PATH reset; otherwise the preference command is
                // used as is.
                if (MAEFileUtils.isLinux && MAEFileUtils.draralin != null)
                	cmdlines[0] = MAEFileUtils.DRARALIN_RUN + 
                	" env LD_LIBRARY_PATH=$ORIGINAL_LD_LIBRARY_PATH " + ocalcAppName;
                else
                	cmdlines[0] = ocalcAppName;
                // The file's absolute path is appended after a single space as the last argument.
                cmdlines[0] = cmdlines[0] + " " + tmpOutFile.getAbsolutePath();
                // Final copy captured by the anonymous thread below.
                final File tmpDirFileFinal = tmpDirFile;
                try {
                        // The command runs in a background thread so that execute returns
                        // immediately; exceptions from it are only printed, and the node still
                        // finishes successfully.
                        Thread thread = new Thread() {
                                public void run() {
                                        try {
                                                long startTime = System.currentTimeMillis();
                                                MAEFileUtils.exec(cmdlines[0], null, tmpDirFileFinal);
                                                logger.info("Completed time "
                                                                + getElapsedTime(startTime));
                                        } catch (final Exception ex) {
                                                ex.printStackTrace();
                                        }
                                }
                        };
                        thread.start();
                } catch (final Exception ex) {
                        ex.printStackTrace();
                }

                // Empty array, matching the node's zero output ports.
                return new BufferedDataTable[0];
        }        
        
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected void reset() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected DataTableSpec[] configure(
                final DataTableSpec[] inSpecs)
                throws InvalidSettingsException {
                // No output specs, consistent with the empty result of execute.
                return new DataTableSpec[0];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void saveSettingsTo(final NodeSettingsWO settings) {
            // Written under the same keys that the dialog reads in its loadSettingsFrom.
            settings.addBoolean(CFG_INCLUDE_COLUMN_HEADERS, m_includeColumnHeaders);
            settings.addBoolean(CFG_INCLUDE_ROW_IDS, m_includeRowIds);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
                        throws InvalidSettingsException {
                // Each key is read on its own, and any failure keeps the current field value, so
                // settings lacking one key still load the other.
                try {
                	m_includeColumnHeaders = settings.getBoolean(CFG_INCLUDE_COLUMN_HEADERS);
                } catch (final Exception e) {
                        // keep the current value
                }
                try {
                	m_includeRowIds = settings.getBoolean(CFG_INCLUDE_ROW_IDS);
                } catch (final Exception e) {
                        // keep the current value
                }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void validateSettings(final NodeSettingsRO settings)
                        throws InvalidSettingsException {
                // Reads each key with getString and ignores every exception, so this method never
                // rejects settings.
                try {
                	settings.getString(CFG_INCLUDE_COLUMN_HEADERS);
                } catch (final Exception e) {
                        // missing settings are tolerated
                }
                try {
                	settings.getString(CFG_INCLUDE_ROW_IDS);
                } catch (final Exception e) {
                        // missing settings are tolerated
                }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void loadInternals(final File internDir,
                        final ExecutionMonitor exec) throws IOException,
                        CanceledExecutionException {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void saveInternals(final File internDir,
                        final ExecutionMonitor exec) throws IOException,
                        CanceledExecutionException {
        }
}
