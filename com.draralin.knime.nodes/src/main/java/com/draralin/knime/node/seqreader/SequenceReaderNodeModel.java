/*
 * Reads sequences from the configured location into a one-column table of SequenceCell values.
 * FASTA input is first converted to the native format by running the external seqconvert utility
 * in the preference-set temp directory. Other input is parsed directly. Parsed records become
 * either one row each or one combined cell, and the column gets a ct_fields property listing every
 * property name seen. Each temp file is recorded in a list, and the finally block deletes them
 * when the delete.temp preference is set.
 */
package com.draralin.knime.node.seqreader;

import com.draralin.knime.node.singlefilereader.PartialFileReaderModel;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.knime.base.node.util.BufferedFileReader;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of SequenceReader.
 *
 */
public class SequenceReaderNodeModel extends PartialFileReaderModel  {
	static final String NODE_NAME = "SequenceReader";
	/**
	 * Passed to the base model; the dialog also reads TYPE_ENUM to label its file filter.
	 */
	protected static final NodeUtils.TypeEnum TYPE_ENUM = NodeUtils.TypeEnum.SEQUENCE;
	protected static final DataType DATA_TYPE = SequenceCell.TYPE;
    /** Creates the node model. */
    protected SequenceReaderNodeModel() {
       super(NODE_NAME, TYPE_ENUM, DATA_TYPE);
    }

    /** Creates the node model with the given creation context. */
    public SequenceReaderNodeModel(NodeCreationContext context) {
       super(NODE_NAME, TYPE_ENUM, DATA_TYPE, context);
    }

    @Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {
    	// Execution only proceeds when this preference names an existing directory; otherwise the
    	// outer else throws.
    	String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
    	File tmpDir = new File(tmpDirStr);

    	// Collects every temp file made during this run so the finally block can delete them.
    	Vector<File> allTempFiles = new Vector<File>();
    	if(tmpDir.exists() && tmpDir.isDirectory()){
    	  // Declared outside the try so the finally block can close it whether reading succeeds or
    	  // fails.
    	  BufferedReader br = null;
    	  try{

    		exec.setProgress(0.01, "Starting to parse input...");
    		// Set file name (to string)
    		URL url = m_frSettings.getDataFileLocation();
    		try{
    			// Opening and closing a stream only checks reachability, so a bad location fails
    			// as a settings error before any conversion starts.
    			FileUtil.openStreamWithTimeout(url).close();
    		} catch (IOException ex){
    			throw new InvalidSettingsException("Cannot access '" + url + "': "
                        + ex.getMessage(), ex);
    		}
    		String inFileName = null;
    		// File URLs use their plain path so it can be checked as a local file; other URLs keep
    		// the full string.
    		if(url.getProtocol().equals("file")){
    			inFileName = url.getPath();
    		} else {
    			inFileName = url.toString();
    		}

    		int dotIndex = inFileName.lastIndexOf(".");
    		// The extension keeps its dot and is lowercased, e.g. 'data.FASTA' gives '.fasta'; a
    		// name without a dot gives "" and skips conversion.
    		String ext = dotIndex >= 0 ? inFileName.substring(dotIndex).toLowerCase() : "";
    		// Set only when the converter applies the start/total range, so the later parse must
    		// not apply that range a second time.
    		boolean shouldReadInAll = false;
    		if(ext.equals(".fasta")){
    			checkDraralin();
    			// Read the data with a possible external script
    			try{
    				// Read the data with the script
    				File tmpInFile = File.createTempFile(NODE_NAME + "_in_", ".mae", tmpDir);
    				allTempFiles.add(tmpInFile);
    				String draralinDir = MAEFileUtils.getenv("DRARALIN");
    				// get the temporary file to put data in or set it to be the input filename
    				File inFile = new File(inFileName);
    				// The command line wraps paths in single quotes, so a path containing a quote,
    				// or a location that is not an existing local file, is first copied into a
    				// temp .fasta file.
    				if(!inFile.exists() || inFile.getAbsolutePath().indexOf('\'') >= 0){
    					inFile = File.createTempFile(NODE_NAME + "_in_", ".fasta", tmpDir);
    					allTempFiles.add(inFile);
    					FileWriter fwInFile = new FileWriter(inFile);

    					// open data file (use BufferedFileReader since it handles the compressed file extensions)
    					BufferedReader reader = null;
    					try{
    						reader = BufferedFileReader.createNewReader(url);
    						char[] buff = new char[1024];
    						StringBuilder data = new StringBuilder();
    						int read;
    						while((read = reader.read(buff)) > 0){
    							data.append(buff, 0, read);
    							// clear the buffer
    							Arrays.fill(buff, '\0');
    						}
    						fwInFile.write(data.toString());
    					} finally {
    						// The nested finally closes the writer first and still closes the
    						// reader if closing the writer throws.
    						try{
    							fwInFile.close();
    						} finally {
    							if(reader != null){
    								reader.close();
    							}
    						}
    					}
    				}

    				// Add the sequence start and total options
    				// Deal with whether we care to use the start/total options
    				String filterString = "";
    				// The converter runs at most twice: first with -total when a bounded range is
    				// set, and once more without it if that run left no output.
    				boolean cont = true;
    				boolean first = true;
    				boolean includeTotal = true;
    				while(cont){
    					if(!m_frSettings.m_importAllStructures){
    						// Example: start 5, total 10, not to end gives '-start 5 -total 10 ';
    						// with import-to-end, or on the retry, only '-start 5 ' is passed.
    						if(m_frSettings.m_importToEnd || !includeTotal){
    							filterString = "-start " + m_frSettings.m_startLigand + " ";
    						} else {
    							filterString = "-start " + m_frSettings.m_startLigand + " -total " + m_frSettings.m_totalLigand + " ";
    						}
    						// Have to make sure we read in all of them considering which ones to parse is done
    						// via the reading of the file
    						shouldReadInAll = true;
    					}

    					String cmdline = "";
    					if(MAEFileUtils.isWindows){
    						cmdline = "'" + draralinDir + MAEFileUtils.separator + "utilities" + MAEFileUtils.separator
    						+ "seqconvert' " + filterString + " -ifasta '" + MAEFileUtils.convertFileName(inFile.getAbsoluteFile().toString())
    						+ "' -onative '" + MAEFileUtils.convertFileName(tmpInFile.toString()) + "'";
    					} else {
    						cmdline = "'" + draralinDir + MAEFileUtils.separator + "utilities" + MAEFileUtils.separator
    						+ "seqconvert' " + filterString + " -ifasta '" + inFile.getAbsoluteFile() + "' -onative '" + tmpInFile + "'";
    					}
    					// On Windows the command is prefixed with the run.bat wrapper from the
    					// scripts directory, which is copied there first if absent.
    					if(MAEFileUtils.isWindows){
    						MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
    						cmdline = "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + cmdline;
    					}
    					logger.info("running cmdline='" + cmdline + "'");
    					// Success is judged only by whether the output file exists and is
    					// non-empty after waitFor returns.
    					Process proc = MAEFileUtils.exec(cmdline, null, tmpDir);
						proc.waitFor();
						// on an empty first result, retry once without the -total option
						if(first && (!tmpInFile.exists() || tmpInFile.length() == 0)){
							includeTotal = false;
							first = false;
						} else {
							cont = false;
						}
					}

    				// set the filename for what to be read in
    				inFileName = tmpInFile.toString();
    			} catch(Exception ex){
    				// Any failure here, including temp-file I/O, becomes a settings error wrapping
    				// the cause.
    				ex.printStackTrace();
    				throw new InvalidSettingsException("ERROR: " + NODE_NAME + ": FASTA conversion failed: "
    						+ ex.getMessage(), ex);
    			}
    		}

    		// Read in the data
    		HashSet<String> allProps = new HashSet<String>();
    		long sizeOfInputFile = -1;
    		Iterator<String> allCts;
    		try{
    			// try to see if the file exists if not then read it from the URL
    			File inFile = new File(inFileName);
    			// A converted or local file is read directly; otherwise the reader opens the
    			// original URL.
    			if(inFile.exists()){
    				br = new BufferedReader(new FileReader(inFile));
    			} else {
    				br = BufferedFileReader.createNewReader(url);
    			}
    			// File.length returns 0 for a path that does not exist locally, so URL input
    			// passes a size of 0.
    			sizeOfInputFile = inFile.length();
    		} catch(Exception ex){
				exec.setProgress(1.0, "Error parsing input");
				logger.info("Error parsing input");
				throw new InvalidSettingsException("ERROR: " + NODE_NAME + ": No output with parameters given");
    		}

    		// determine whether to read in all or read in parts
    		if(shouldReadInAll){
    			// read all in, starting at 1
    			allCts = MAEFileUtils.parseBufferReaderWithMatchStringIteratorWithSize("f_psp_seq", exec, br, true, true, 1, m_frSettings.m_totalLigand, sizeOfInputFile);
    			// Because the converter already applied the range, parsing starts at record 1, and
    			// an empty result is an error.
    			if(!allCts.hasNext()){
    				throw new InvalidSettingsException("ERROR: " + NODE_NAME + ": No Input read in with parameters given");
    			}
    		} else {
				// Otherwise the parser applies the dialog's import-all, to-end, start and total
				// settings itself, splitting records on f_psp_seq.
				allCts = MAEFileUtils.parseBufferReaderWithMatchStringIteratorWithSize("f_psp_seq", exec, br, m_frSettings.m_importAllStructures, m_frSettings.m_importToEnd, m_frSettings.m_startLigand, m_frSettings.m_totalLigand, sizeOfInputFile);
    		}

    		DataColumnSpecCreator dcsc = new DataColumnSpecCreator("Sequence", DataType.getType(SequenceCell.class));
    		DataColumnSpec newCol = dcsc.createSpec();
    		DataColumnSpec[] newCols = new DataColumnSpec[1];
    		newCols[0] = newCol;
    		BufferedDataContainer container = exec.createDataContainer(new DataTableSpec(newCols));
        	// Zero turns off collecting possible values for the column's domain.
        	container.setMaxPossibleValues(0);

    		// When set, all records are concatenated into a single cell in the single row "Row0".
    		if(m_loadIntoOneCell){
    			// create a new dataCell of type sequence starting with the first sequence
    			StringBuffer sb = new StringBuffer();
    			int rowIndex = 0;
    			while(allCts.hasNext()){
    				String ct = allCts.next();
    				// Property names from every record are gathered for the ct_fields column
    				// property.
    				allProps.addAll(MAEFileUtils.propLister(new ByteArrayInputStream(ct.getBytes()), 1));
    				sb.append(ct);

        			rowIndex++;
        		}
    			// create the row based on the new stringbuffer to be parsed
    			RowKey rowKey = new RowKey("Row0");
    			DataCell[] cells = new DataCell[1];
    			cells[0] = MAEFileUtils.createInstanceWithType(SequenceCell.TYPE, sb.toString());

    			DataRow row = new DefaultRow(rowKey, cells);
    			container.addRowToTable(row);
    		} else {
	    		int rowIndex = 0;
	    		while(allCts.hasNext()){
	        		// Row keys run Row0, Row1, ... in record order.
	        		RowKey rowKey = new RowKey("Row"+rowIndex);
	        		String ct = allCts.next();
	        		allProps.addAll(MAEFileUtils.propLister(new ByteArrayInputStream(ct.getBytes()), 1));

	        		DataCell[] cells = new DataCell[1];
	        		cells[0] = MAEFileUtils.createInstanceWithType(SequenceCell.TYPE, ct);

	        		DataRow row = new DefaultRow(rowKey, cells);
	        		container.addRowToTable(row);

	        		rowIndex++;
	        	}
    		}
    		// The container must be closed before its table is read below.
    		container.close();
    		exec.setProgress(1.0, "Finished");
        	// Notify all Viewer to update their content.
        	notifyViews(this);

            Hashtable<String, String> outProps = new Hashtable<String, String>();
            try {
                String ctFieldsString = "";
                // Each name is followed by a tab, so names a and b give "a\tb\t" in HashSet order,
                // which is not fixed.
                Iterator it = allProps.iterator();
                while (it.hasNext()) {
                    ctFieldsString += it.next() + "\t";
                }
                outProps.put("ct_fields", ctFieldsString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            dcsc = new DataColumnSpecCreator("Sequence", DataType.getType(SequenceCell.class));
            dcsc.setProperties(new DataColumnProperties(outProps));
            newCol = dcsc.createSpec();
            newCols = new DataColumnSpec[1];
            newCols[0] = newCol;
            // The spec is rebuilt with the same name and type plus ct_fields, then placed onto the
            // filled table.
            BufferedDataTable cacheTable = exec.createSpecReplacerTable(container.getTable(), new DataTableSpec(newCols));
        	// An empty result only logs a warning; the empty table is still returned.
        	if(container.size() == 0){
        		logger.warn("No Sequences were found in file '" + m_frSettings.getDataFileLocation().toString() + "' please make sure this is a valid sequence file and the parameters are set properly");
        	}

            return new BufferedDataTable[] {cacheTable};
    	  } finally {
            // The input reader is closed also when reading fails.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                }
            }
            // When delete.temp is off, the temp files stay in the temp directory.
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            	// delete the temporary files
                Iterator<File> itf = allTempFiles.iterator();
                while (itf.hasNext()) {
                    File f = itf.next();
                    f.delete();
                }
                allTempFiles.clear();
            }
    	  }
    	} else {
    		throw new Exception("Temporary Directory '" + tmpDirStr + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
    	}
	}

	@Override
	protected BufferedDataTable[] populateOutputTable() throws Exception {
		// Do nothing cause it's taken care of in the execute function
		return null;
	}

}
