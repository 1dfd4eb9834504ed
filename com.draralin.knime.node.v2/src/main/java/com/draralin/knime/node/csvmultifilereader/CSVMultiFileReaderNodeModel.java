package com.draralin.knime.node.csvmultifilereader;

import com.draralin.knime.util.FileReaderNodeSettings;
import com.draralin.knime.util.FileTable;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.knime.base.data.append.column.AppendedColumnRow;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.util.StringHistory;

/**
 * This is the model implementation of the CSV multi-file reader. It reads
 * several CSV files and concatenates their rows into one output table.
 */
public class CSVMultiFileReaderNodeModel extends NodeModel {
	/**
	 * id for string history for file locations.
	 */
	public static final String FILEREADER_HISTORY_ID = "CSVReaderfile";

	/**
	 * Logger of this class.
	 */
	private static final NodeLogger logger = NodeLogger
			.getLogger(CSVMultiFileReaderNodeModel.class);

	/**
	 * Null until settings are loaded. configure treats null as "not set up", while execute uses it
	 * without a check.
	 */
	private CSVMultiFileReaderNodeSettings m_frSettings;

	/**
	 * Constructor for the node model.
	 */
	public CSVMultiFileReaderNodeModel() {
		// no incoming port and one outgoing port
		super(0, 1);
		m_frSettings = null;
	}

	protected void reset() {
	}

	boolean m_cancelCheckThreadStop = false;

	boolean m_isCanceled = false;

	Thread m_cancelCheckThread = null;

	Process m_convertProc = null;

	BufferedInputStream stderr = null;

	BufferedInputStream stdout = null;

	/**
	 * Requires the temp.dir preference to name an existing directory. It reads every configured
	 * file, merges their column types into one spec and writes all rows into a single table.
	 */
	protected BufferedDataTable[] execute(BufferedDataTable[] data,
			ExecutionContext exec) throws Exception {
		String tmpDirStr = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		File tmpDir = new File(tmpDirStr);
		if (tmpDir.exists() && tmpDir.isDirectory()) {

			exec.setProgress(0.01, "Starting to parse input...");

			ExecutionContext m_exec = exec;
			String[] inFileNames = m_frSettings.getDataFileLocations();
			String absInFileName = "";
			// Every file is checked to exist before any is read, so one missing file aborts the
			// run.
			for (int inFileNum = 0; inFileNum < inFileNames.length; inFileNum++) {
				String inFileName = inFileNames[inFileNum].toString();
				try {

					File file = new File(inFileName);
					absInFileName = file.getAbsolutePath();

					if (!file.exists()) {
						throw new InvalidSettingsException(
								"MAEMultiFileReader: file '" + inFileName
										+ " no longer found");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new InvalidSettingsException(
							"MAEMultiFileReader: file '" + inFileName
									+ " no longer found");
				}
			}
			int numTotalCols = 0;

			// Per-file reader settings come from arrays in m_frSettings indexed by file position,
			// so those arrays must be at least as long as the location list.
			FileReaderNodeSettings[] allFileSettings = new FileReaderNodeSettings[inFileNames.length];

			DataTableSpec[] allFileDataTableSpecs = new DataTableSpec[inFileNames.length];

			for (int inFileNum = 0; inFileNum < inFileNames.length; inFileNum++) {

				String inFileName = inFileNames[inFileNum].toString();

				allFileSettings[inFileNum] = CSVMultiFileReaderNodeDialog
						.getFileReaderSettings(inFileName,
								m_frSettings.m_readColumnHeaders[inFileNum],
								m_frSettings.m_readRowIds[inFileNum],
								m_frSettings.m_columnDelimiter[inFileNum],
								m_frSettings.m_ignoreSpacesAndTabs[inFileNum]);

				allFileDataTableSpecs[inFileNum] = allFileSettings[inFileNum]
						.createDataTableSpec();

				int numCols = allFileDataTableSpecs[inFileNum].getNumColumns();

				// The output width is that of the widest file; files with 3 and 5 columns give 5
				// output columns.
				if (numCols > numTotalCols)
					numTotalCols = numCols;

			}

			DataColumnSpec[] allColumnSpecs = new DataColumnSpec[numTotalCols];

			for (int inFileNum = 0; inFileNum < inFileNames.length; inFileNum++) {

				String inFileName = inFileNames[inFileNum].toString();

				int numCols = allFileDataTableSpecs[inFileNum].getNumColumns();

				// fill in missing output Column Specs

				int colIndex = 0;

				// Walks only the columns already fixed by earlier files that this file also has,
				// and stops at the first output slot still null.
				for (colIndex = 0; allColumnSpecs.length > colIndex
						&& allColumnSpecs[colIndex] != null && numCols > colIndex; colIndex++) {
					DataColumnSpec outputCS = allColumnSpecs[colIndex];

					DataColumnSpec inputCS = allFileDataTableSpecs[inFileNum]
							.getColumnSpec(colIndex);

					inputCS.getType().getValueClasses();

					boolean isCompatible = inputCS
							.getType()
							.isCompatible(
									outputCS.getType()
											.getPreferredValueClass());

					if (!isCompatible) {
						DataColumnSpecCreator specCreator = new DataColumnSpecCreator(
								outputCS);

						DataType changedType = null;

						boolean changeToDouble = false;

						// When both types are double-compatible, the column widens to Double only
						// if every file having this position is double-compatible; otherwise it
						// becomes String. An int and a double column give Double, an int and a
						// text column give String.
						if (inputCS
								.getType()
								.isCompatible(
										DoubleCell.TYPE
												.getPreferredValueClass())
								&& outputCS
										.getType()
										.isCompatible(
												DoubleCell.TYPE
														.getPreferredValueClass())) {
							// see if other files have a Double column in the
							// same position, then we can change the output
							// column to Double, otherwise we change to string
							changeToDouble = true;
							for (int i = 0; i < inFileNames.length; i++) {
								if (allFileDataTableSpecs[i].getNumColumns() > colIndex
										&& !allFileDataTableSpecs[i]
												.getColumnSpec(colIndex)
												.getType()
												.isCompatible(
														DoubleCell.TYPE
																.getPreferredValueClass()))
									changeToDouble = false;
							}

						}

						if (changeToDouble) {
							logger.warn("Column #"
									+ colIndex
									+ " in file '"
									+ inFileName
									+ "' do not match up properly with previous files, changing to column to DoubleCell type for all input files");
							specCreator.setType(DoubleCell.TYPE);
							changedType = DoubleCell.TYPE;
						} else {
							logger.warn("Column #"
									+ colIndex
									+ " in file '"
									+ inFileName
									+ "' do not match up properly with previous files, changing to column to StringCell type for all input files");
							specCreator.setType(StringCell.TYPE);
							changedType = StringCell.TYPE;
						}

						allColumnSpecs[colIndex] = specCreator.createSpec();

						// we changed one of the output columns, now we should
						// change all the previous input files spec columns
						// to be compatible

						for (int i = 0; i < inFileNames.length; i++) {
							// Each file whose column at this position does not fit the new type
							// gets its spec rewritten, so FileTable parses that column as the
							// output type. Files too short to have the column are left alone.
							if (allFileDataTableSpecs[i].getNumColumns() > colIndex
									&& !allFileDataTableSpecs[i]
											.getColumnSpec(colIndex)
											.getType()
											.isCompatible(
													changedType
															.getPreferredValueClass())) {

								DataColumnSpec[] columnSpecs = new DataColumnSpec[allFileDataTableSpecs[i]
										.getNumColumns()];

								for (int j = 0; j < allFileDataTableSpecs[i]
										.getNumColumns(); j++) {
									columnSpecs[j] = allFileDataTableSpecs[i]
											.getColumnSpec(j);
								}
								// change one column type to be the new same one
								// as the current output
								columnSpecs[colIndex] = allColumnSpecs[colIndex];
								// now replace the compatable FileTableSpec
								allFileDataTableSpecs[i] = new DataTableSpec(
										allFileDataTableSpecs[i].getName(),
										columnSpecs);
							}

						}

					}

				}

				// Columns beyond those already fixed are taken from this file as-is. The first
				// file fills all of its columns here.
				for (; numCols > colIndex; colIndex++) {

					allColumnSpecs[colIndex] = allFileDataTableSpecs[inFileNum]
							.getColumnSpec(colIndex);
				}

			}

			DataTableSpec tableSpec = new DataTableSpec(allColumnSpecs);

			BufferedDataContainer container = exec
					.createDataContainer(tableSpec);

			// Setting this to zero means the container gathers no possible values for the column
			// domains.
			container.setMaxPossibleValues(0);

			int numCols = tableSpec.getNumColumns();

			int rowNum = 0;

			Set<String> usedKeys = new HashSet<String>();

			for (int inFileNum = 0; inFileNum < inFileNames.length; inFileNum++) {

				String inFileName = inFileNames[inFileNum].toString();

				new File(inFileName);

				FileTable fTable = new FileTable(
						allFileDataTableSpecs[inFileNum],
						allFileSettings[inFileNum], exec);

				RowIterator rowIterator = fTable.iterator();

				while (rowIterator.hasNext()) {

					DataRow row = rowIterator.next();

					RowKey rowKey = null;

					// Rows read with their own IDs keep the file's key; the others get "Row" plus
					// a counter over all files, so the third row overall is Row2. The counter also
					// advances for rows that keep their own key. All rows go into one container,
					// so a key already used gets a numeric suffix to keep keys unique across files.
					if (m_frSettings.m_readRowIds[inFileNum]) {
						rowKey = row.getKey();
					} else {
						rowKey = new RowKey("Row" + rowNum);
					}
					rowNum++;
					String keyBase = rowKey.toString();
					int dupNum = 1;
					while (!usedKeys.add(rowKey.toString())) {
						rowKey = new RowKey(keyBase + "_" + dupNum++);
					}

					DataRow newRow = new DefaultRow(rowKey, row);

					// see if this row matches the same colunnsize as the output
					// rows

					if (newRow.getNumCells() < numCols) {
						// add the difference of missing cells at end
						int diff = numCols - newRow.getNumCells();
						// Rows from narrower files are padded with missing cells; a 3-cell row in
						// a 5-column output gets 2.
						DataCell[] padCells = new DataCell[diff];
						for (int padIndex = 0; padIndex < diff; padIndex++)
							padCells[padIndex] = DataType.getMissingCell();

						AppendedColumnRow appendedColRow = new AppendedColumnRow(
								newRow, padCells);
						newRow = appendedColRow;
					}

					container.addRowToTable(newRow);

				}
			}

			container.close();

			exec.setProgress(1.0, "Finished");

			// signal to the view that it has been changed
			notifyViews(this);

			// return the cache
			BufferedDataTable cacheTable = container.getTable();

			return new BufferedDataTable[] { cacheTable };
		}
		// Reached only when temp.dir does not name an existing directory.
		throw new Exception("Temporary Directory '" + tmpDirStr
				+ "' does not exist, please double "
				+ "check this setting in the Properties dialog box under KNIME->Draralin");
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// no table spec is returned here; just make sure that at least one
		// configured file exists so that the execute does not fail
		String[] inFileNames = null;
		Vector<String> inFileNamesVect = new Vector<String>();
		if (m_frSettings != null && m_frSettings.getDataFileLocations() != null) {
			for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++) {
				if (new File(m_frSettings.getDataFileLocations()[i].toString())
						.exists())
					inFileNamesVect.add(m_frSettings.getDataFileLocations()[i]
							.toString());
			}
		}
		inFileNames = inFileNamesVect.toArray(new String[0]);

		// Fails only when none of the listed files exist. A missing file among existing ones
		// passes here and stops execute instead.
		if (inFileNames.length == 0) {
			throw new InvalidSettingsException(
					"MAEMultiFileReader: needs to be setup");
		}
		return null;
	}

	private void readSettingsFromConfiguration(NodeSettingsRO settings,
			boolean validateOnly) throws InvalidSettingsException {

		if (settings == null) {
			throw new NullPointerException(
					"Can't read filereader node settings "
							+ "from null config object");
		}
		// Parsing happens in both modes, so validation rejects exactly the input that loading
		// would reject.
		CSVMultiFileReaderNodeSettings newSettings = new CSVMultiFileReaderNodeSettings(
				settings);
		if (validateOnly) {
			// yes, we don't want to use the settings if we validate only
		} else {
			m_frSettings = newSettings;

			// make sure, all locations are in the history
			StringHistory history = StringHistory
					.getInstance(FILEREADER_HISTORY_ID);
			// Every loaded location is added to the shared history that backs the dialog's file
			// list.
			if (m_frSettings.getDataFileLocations() != null)
				for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++)
					history.add(m_frSettings.getDataFileLocations()[i]
							.toString());

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException {
		readSettingsFromConfiguration(settings, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		if (settings == null) {
			throw new NullPointerException(
					"Can't write filereader node settings "
							+ "into null config object.");
		}
		CSVMultiFileReaderNodeSettings currentSettings = m_frSettings;
		if (currentSettings == null) {
			// When no settings have been loaded yet, default settings are written.
			currentSettings = new CSVMultiFileReaderNodeSettings();
		}
		currentSettings.saveToConfiguration(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException {
		readSettingsFromConfiguration(settings, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(File nodeInternDir,
			ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		if (m_frSettings == null)
			return;
		String[] locations = m_frSettings.getDataFileLocations();
		if (locations == null)
			return;
		for (int i = 0; i < locations.length; i++) {
			if (!new File(locations[i]).exists()) {
				// NOTE
				// we still can't complain... the user might
				// replace it with a new file later.
				// Regardless, we don't want to
				// stop the KNIME initialization because of this!
				setWarningMessage("The file '" + locations[i]
						+ "' can't be accessed anymore!");
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(File nodeInternDir,
			ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// we don't have anything to save at the moment.
	}

	/**
	 * Adds a filename to the history.
	 * 
	 * @param location
	 *            a filename to add to the history.
	 */
	public static void addToFileHistory(final String location) {
		// The history is shared by ID across all instances of this node.
		StringHistory history = StringHistory
				.getInstance(FILEREADER_HISTORY_ID);
		history.add(location);
	}

	/**
	 * @return the locations stored in the filehistory
	 */
	public static String[] getFileHistory() {
		StringHistory history = StringHistory
				.getInstance(FILEREADER_HISTORY_ID);
		return history.getHistory();
	}
}
