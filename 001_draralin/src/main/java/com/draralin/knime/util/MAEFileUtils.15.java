package com.draralin.knime.util;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

@SuppressWarnings({"unchecked"})
public class MAEFileUtils {
	public static String LICENSE_ERROR_MESSAGE = "";

	public static String newline;

	public static final String DRARALIN_UTILITIES;

	/**
	 * Fills the remaining cells of one row from a delimited data line.
	 */
	public static boolean fillOneCSVRowFromString(boolean readDataLine, String dataLine, boolean missingCellIfNoData, BufferedReader br, boolean csvReaderingContinuesToFillIfEndIsReached, 
			Vector allDataCells, int dataColumnSpecCreatorsSize, String delimiter,  DataColumnSpec[] allColumnSpecs, 
			boolean[] hasErrorsForLine, int outputSlot, boolean[] continueToNextRow, boolean anyOutputIN, 
			Thread[] m_thread, NodeLogger logger, boolean[] viewShouldLogOnError, String[] viewText) throws Exception {

		boolean anyOutput = anyOutputIN;
		if (!readDataLine) {
			if (missingCellIfNoData) {  
				// no more lines: pad the row with missing cells
				for(int i = allDataCells.size(); i < dataColumnSpecCreatorsSize; i++) 
					allDataCells.add(DataType.getMissingCell());  

				hasErrorsForLine[outputSlot] = true; // mark the line as having errors
			} else { 
				// no more lines and should quit
				if(br != null) {
					try { 
						br.close();
					} catch(Exception ex) {}
				}
				continueToNextRow[0] = false;
			}
		} else {
			ArrayList<String> tokens = NodeUtils.splitLine(dataLine,delimiter);
			int numTokens = tokens.size(); 
			int i = allDataCells.size();
			// tokenIndex starts at 0 while i starts at the number of cells already in the row, so
			// the first token fills the first unfilled column. With 2 cells present, 5 columns and
			// tokens "a","b", columns 2 and 3 get a and b, and column 4 goes to the short-line
			// branch.
			for(int tokenIndex = 0; continueToNextRow[0] && i < dataColumnSpecCreatorsSize; i++, tokenIndex++) {
				// loop per columns
				DataColumnSpec dcs = allColumnSpecs[allDataCells.size()];
				DataType dType = dcs.getType();
				if(tokenIndex < numTokens) {

					String token = (String) tokens.get(tokenIndex);

					try {
						if (token.isEmpty()) {
							allDataCells.add(DataType.getMissingCell());
						} else {
							// strip a leading and a trailing quote
							token = token.replaceAll("^\"|\"$","");

							DataCell cell = createInstanceWithType(dType, token);
							allDataCells.add(cell); 
						}

						anyOutput = true;
					} catch(Exception ex) {
						// Only "-" in a double-compatible column is tolerated. Any other
						// conversion failure waits for m_thread[0] to end, logs the views and
						// throws.
						if(!dType.isCompatible(DoubleValue.class)
								// a "-" in a double column becomes NaN
								|| token == null || !token.equals("-")) {
							if(m_thread[0] != null && m_thread[0].isAlive()) {
								m_thread[0].join();
							} 

							logViewsOnError(logger, viewShouldLogOnError, viewText);

							throw new Exception("Error: output has incorrect format: "
									+ "dcs=" + dcs + " is not correct from output");
						} else {
							allDataCells.add(new DoubleCell(Double.NaN));
						}
					}
				} else {
					// When the line has fewer tokens than columns, this either returns with the
					// row still short or pads the remaining columns with missing cells.
					if (!csvReaderingContinuesToFillIfEndIsReached)
						return anyOutput;

					allDataCells.add(DataType.getMissingCell()); 
				}
			}
		}
		return anyOutput;
	}

	/**
	 * Fills the given number of cells, at the column positions in dcs_place, from a delimited data line.
	 */
	public static boolean fillCSVCellsFromString(int cells, boolean readDataLine, String dataLine, boolean missingCellIfNoData, BufferedReader br, 
			int[] dcs_place, Vector allDataCells, String delimiter, DataColumnSpec[] allColumnSpecs, 
			boolean[] hasErrorsForLine, int outputSlot, boolean[] continueToNextRow, boolean anyOutputIN, 
			Thread[] m_thread, NodeLogger logger, boolean[] viewShouldLogOnError, String[] viewText) throws Exception {

		boolean anyOutput = anyOutputIN;
		if (!readDataLine) {
			if (missingCellIfNoData) {  
				// no more lines: add missing cells
				for(int i = 0; i < cells; i++) 
					allDataCells.add(DataType.getMissingCell());  

				hasErrorsForLine[outputSlot] = true; // mark the line as having errors
			} else { 
				// no more lines and should quit
				if(br != null) {
					try { 
						br.close();
					} catch(Exception ex) {}
				}
				continueToNextRow[0] = false;
			}
		} else {
			ArrayList<String> tokens = NodeUtils.splitLine(dataLine,delimiter);
			int numTokens = tokens.size();
			for(int i = 0, tokenIndex = 0; continueToNextRow[0] && i < cells; i++, tokenIndex++) {
				// loop per columns
				DataColumnSpec dcs = allColumnSpecs[dcs_place[i]];
				DataType dType = dcs.getType();
				if(tokenIndex < numTokens) {

					String token = (String) tokens.get(tokenIndex);

					try {
						if (token.isEmpty()) {
							allDataCells.add(DataType.getMissingCell());
						} else {
							// strip a leading and a trailing quote
							token = token.replaceAll("^\"|\"$","");

							DataCell cell = createInstanceWithType(dType, token);
							allDataCells.add(cell); 
						}
						anyOutput = true;
					} catch(Exception ex) {
						if(!dType.isCompatible(DoubleValue.class)
								// a "-" in a double column becomes NaN
								|| token == null || !token.equals("-")) {
							if(m_thread[0] != null && m_thread[0].isAlive()) {
								m_thread[0].join();
							} 

							logViewsOnError(logger, viewShouldLogOnError, viewText);

							throw new Exception("Error: output has incorrect format: "
									+ "dcs=" + dcs + " is not correct from output");
						} else {
							allDataCells.add(new DoubleCell(Double.NaN));
						}
					}

				} else {

					// A short line is always padded here, so the row receives one cell per
					// requested column.
					allDataCells.add(DataType.getMissingCell()); 
				}
			}
		}

		return anyOutput;
	}

	public static void finishPopulatingAllPropertiesMaestro(HashSet<String> allProps, boolean[] redoDataTableSpec, int outputSlot, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, int dcsc_place) {
		// update .ct_fields
		Hashtable<String,String> outProps = new Hashtable<String,String>();

		try {
			String ctFieldsString = "";
			Iterator it = allProps.iterator();
			while (it.hasNext()) {
				// HashSet order is unspecified, so the field order in ct_fields is not fixed.
				// Every name, including the last, is followed by a tab.
				ctFieldsString += it.next() + "\t";  
			}

			// The Maestro variant always lists "# atoms" and "# bonds" last, so an empty set still
			// gives "# atoms\t# bonds\t".
			ctFieldsString += "# atoms" + "\t";
			ctFieldsString += "# bonds" + "\t";

			outProps.put("ct_fields" , ctFieldsString);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// update the column spec with the ct_fields property
		DataColumnSpecCreator dcsc = dataColumnSpecCreators[outputSlot].get(dcsc_place);

		DataColumnProperties dcp = dcsc.createSpec().getProperties();

		Map<String,String> outProps2 = new HashMap<String,String>();
		// cloneAndOverwrite replaces only the ct_fields key and keeps the other existing column
		// properties.
		dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
		// This marks the table spec for this slot as needing to be rebuilt.
		redoDataTableSpec[outputSlot] = true;
	}

	public static void finishPopulatingAllProperties(HashSet<String> allProps, boolean[] redoDataTableSpec, int outputSlot, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, int dcsc_place) {
		// update .ct_fields
		Hashtable<String,String> outProps = new Hashtable<String,String>();

		try {
			String ctFieldsString = "";
			Iterator it = allProps.iterator();
			while (it.hasNext()) {
				ctFieldsString += it.next() + "\t";  
			}

			outProps.put("ct_fields", ctFieldsString);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// update the column spec with the ct_fields property
		DataColumnSpecCreator dcsc = dataColumnSpecCreators[outputSlot].get(dcsc_place);

		DataColumnProperties dcp = dcsc.createSpec().getProperties();

		Map<String,String> outProps2 = new HashMap<String,String>();
		dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
		redoDataTableSpec[outputSlot] = true;
	}

	public static boolean isEmptyOrAllMissingCells(Vector cellvec) {
		if (cellvec.isEmpty()) return true;

		Enumeration en = cellvec.elements();
		while(en.hasMoreElements()) {
			DataCell dc = null;
			try{
				// Null or non-DataCell elements throw and are skipped, so a vector holding only
				// those counts as all missing.
				dc = (DataCell)en.nextElement();         
				if (dc.isMissing()) continue;
				return false;
			} catch(Exception ex){}
		}
		return true;
	}

	public static DataCell convertAllTitlesOfMoleculesInCell(DataCell dataCell, ExecutionContext m_exec, HashMap<String,String> keyToTitleTMP, NodeLogger logger) {
		Iterator<String> allMols = null;
		// Missing cells, and cells whose content cannot be parsed into molecules, are returned
		// unchanged.
		if(dataCell.isMissing())
			return dataCell;

		NodeUtils.TypeEnum typeEnum = TypeObject.get(dataCell.getType()).getTypeEnum();

		try {
			allMols = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, dataCell.toString());
		} catch(Exception ex) {
			return dataCell;
		}

		StringBuffer sb = new StringBuffer();
		while(allMols.hasNext()) {
			String dataCellStr = allMols.next();
			String dataCellKey = getKeyStringWithType(dataCell.getType(), dataCellStr);
			String title = null;

			// Molecules with no title in keyToTitleTMP are appended as they are.
			if((title = keyToTitleTMP.get(dataCellKey)) != null) {
				sb.append(setKeyStringWithType(dataCell.getType(), dataCell.toString(), title)); 
			} else {
				sb.append(dataCellStr);
			}
		}

		return createInstanceWithType(dataCell.getType(),sb.toString(),"",logger); 
	}

	public static void setMessageAndLogWarning(String message, ExecutionContext exec, NodeLogger logger, String[] messageARR) {
		if (exec != null) {
			exec.setMessage(message);
		}

		if (logger != null) {
			logger.warn(message);
		}

		// messageARR[0] acts as an out parameter. Each of the three targets is skipped when it is
		// null, or empty for the array.
		if (messageARR != null && messageARR.length > 0) {
			messageARR[0] = message;
		}
	}

	public static String readAvailableDataFromStream(BufferedInputStream stream, String linePrefix) {
		StringBuilder streamData = new StringBuilder("");

		try {
			// This reads only what is already available and does not wait for more. Output
			// arriving after available() returns 0 is not captured.
			while (stream != null && stream.available() > 0) {
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				// StringTokenizer treats each separator character as a delimiter and drops empty
				// tokens. Blank lines disappear, and every kept line gets the prefix and a
				// trailing separator.
				StringTokenizer st = new StringTokenizer(new String(buffer), GlobalConstants.LINE_SEPARATOR);

				while (st.hasMoreElements()) {
					streamData.append(linePrefix + st.nextToken() + GlobalConstants.LINE_SEPARATOR);
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}

		return streamData.toString();
	}

	public static String readAvailableDataFromStream(BufferedInputStream stream) {
		return readAvailableDataFromStream(stream, "");
	}

	public static void logAvailableDataFromStream(BufferedInputStream stream, String linePrefix, NodeLogger logger, NodeLogger.LEVEL level) {
		try {
			while (stream != null && stream.available() > 0) {
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				StringTokenizer st = new StringTokenizer(new String(buffer), GlobalConstants.LINE_SEPARATOR);

				while (st.hasMoreElements()) {
					String line = linePrefix + st.nextToken();
					// A level not listed here logs nothing.
					switch (level) {
						case DEBUG:
							logger.debug(line);
							break;
						case INFO:
							logger.info(line);
							break;
						case WARN:
							logger.warn(line);
							break;
						case ERROR:
							logger.error(line);
							break;
						case FATAL:
							logger.fatal(line);
							break;
					}
				}
			}
		} catch (IOException ioex) {
		}
	}

	/**
	 * Runs lictest for the given feature.
	 *
	 * @return whether the license check succeeded
	 */
	public static boolean checkLicense(String feature, NodeLogger logger) {
		logger.debug(String.format("Checking for the existence of %s license...", feature));

		// Without DRARALIN set, the check fails before any process is started.
		if (!SchrodFileUtils.checkDraralin()) {
			logger.warn("Checking for license failed as DRARALIN is not set.");
			return false;
		}

		boolean status = true;
		String command = String.format("%s -t %s", SchrodFileUtils.pathJoin(DRARALIN_UTILITIES, "lictest"), feature);
		String tmpDir = DraralinUIPlugin.getPreference("temp.dir");
		File tmpDirF = new File(tmpDir);
		long startTime = System.currentTimeMillis();

		Process lictestProc;
		BufferedInputStream errBuffer;

		try {
			String env[] = { "DRARALIN_LICENSE_DEBUG=1" };
			// This runs lictest -t with the feature from the temp directory, with license debug
			// output turned on.
			lictestProc = exec(command, env, tmpDirF);

			errBuffer = null;
			try {
				// This blocks until lictest exits, and only a nonzero exit code counts as failure.
				// stderr is read only in that case, after the process has ended.
				if (lictestProc.waitFor() != 0) {
					errBuffer = new BufferedInputStream(lictestProc.getErrorStream());
					// The static message is overwritten on each failing check and left unchanged
					// on success.
					LICENSE_ERROR_MESSAGE = MAEFileUtils.readAvailableDataFromStream(errBuffer);
					logger.warn(LICENSE_ERROR_MESSAGE);
					status = false;
				}
			} catch (InterruptedException iex) {
				iex.printStackTrace();
			} finally {
				if (errBuffer != null) {
					try {
						errBuffer.close();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
				}
			}

			if (status) {
				logger.debug(String.format("%s exists.", feature));
			}

			logger.debug(String.format("Time to run lictest for %s license: %s ", feature, getElapsedTime(startTime)));
			return status;
		} catch (IOException e) {
			e.printStackTrace();
			// A failure to start lictest counts as no license.
			return false;
		}
	}

	public static final String getElapsedTime(long startTime) {
		// For example, a start 1500 ms ago gives "1.5 seconds".
		return String.format("%s seconds", (System.currentTimeMillis() - startTime) / 1000.0);
	}

	/**
	 * Parses lines of the form "name value" into a map.
	 */
	public static Map<String, String> parseInputConfig(String inpConfigData) {
		Map<String, String> inputConfigMap = new HashMap<String, String>();
		// split treats newline as a regular expression.
		Arrays.stream(inpConfigData.split(newline))
		.map(String::trim)
		.forEach(line -> {
			// This splits at the first whitespace character only, and the value is trimmed, so
			// "name  a b" gives name -> "a b". Lines without whitespace are dropped, and a
			// repeated name keeps its last value.
			String[] nameValue = line.split("\\s", 2);
			if (nameValue.length == 2) {
				inputConfigMap.put(nameValue[0], nameValue[1].trim());
			}
		});
		return inputConfigMap;
	}
}
