/*
 * Downloads the PDB structures listed in a comma-separated setting by running the getpdb utility
 * once per code on a worker thread. It then reads the resulting files into a two-column table of
 * code and PDB text. execute builds the code-to-file map with parsePdbCodes and assembles a base
 * command from the location and biological-unit flags. It hands both to createExecThread and runs
 * them through executeAndUpdateViews. The worker may repoint map entries when it falls back to
 * CIF, so the table loop reads the map only after the downloads return.
 */
package com.draralin.knime.node.getpdb;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.StructureConverter;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.knime.bio.types.PdbCell;
import org.knime.bio.types.PdbCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

public class GetPDBNodeModel extends SchroNodeModel {

	static String nodeName = "GetPDB";

	static final String CFG_PDB_NAME = "pdb_name";
	/**
	 * Raw comma-separated list of codes with optional ":chain" suffixes; configure rejects it when
	 * empty.
	 */
	private String m_pdbName = "";
	/* Map of PDB code to output file */
	LinkedHashMap<String, File> m_codeToFile = new LinkedHashMap<String, File>();

	static final String CFG_BIOLOGICAL_UNIT = "biological_unit";
	private boolean m_biologicalUnit = false;

	static final String LOCAL_OR_WEB = "Local or Web";
	static final String LOCAL_ONLY = "Local Installation Only";
	static final String WEB_ONLY = "Web Only";
	static final String CFG_LOCATION = "location";
	private String m_location = LOCAL_OR_WEB;

	static final String FLOWVAR_PREFIX = "GetPDB";
	static final String BACKEND_SCRIPT = "getpdb";

	// Thread executed by this node
	Thread[] m_thread = new Thread[1];

	/**
	 * Constructor.
	 */
	protected GetPDBNodeModel(final int nrNodeViews) {
		super(0, 1, nrNodeViews);

		m_thread[0] = null;
		m_nodeName = nodeName;
		logger = NodeLogger.getLogger(GetPDBNodeModel.class);
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities(BACKEND_SCRIPT));

		// mkdirs also returns false when the directory already exists, so a job directory left
		// from an earlier run with the same name makes execute fail here.
		File tempDir = new File(m_tempDir, m_jobname);
		boolean createStatus = tempDir.mkdirs();
		if (!createStatus) {
			throw new IOException(String.format("Could not create job directory:%s", tempDir.getAbsolutePath()));
		}

		parsePdbCodes(tempDir);

		SCommand baseCommand = new SCommand(MAEFileUtils.doubleQuoteString(MAEFileUtils.DRARALIN_UTILITIES
				+ BACKEND_SCRIPT));
		// Local-only sends only -l and never -b or -r; for example, Web Only with the biological
		// unit ticked yields "-b -r".
		if (m_location.equals(LOCAL_ONLY)) {
			baseCommand.add("-l");
		} else {
			if (m_biologicalUnit) {
				baseCommand.add("-b");
			}
			if (m_location.equals(WEB_ONLY)) {
				baseCommand.add("-r");
			}
		}
		Map<String, FlowVariable> fvMap = getFlowVariables();
		baseCommand.parseCommandForFlowVariables(fvMap, FLOWVAR_PREFIX, nodeName, true);

		createExecThread(baseCommand, tempDir);
		setStatus(Status.RUNNING);
		executeAndUpdateViews();

		// On cancel, readers and view streams are closed before the optional temp cleanup, and the
		// exception keeps any table from being built.
		if (m_isCanceled) {
			// We should delete the temp files and directory
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();

			// Delete the temp files if the plugin is set to do so
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		bdc[0] = m_exec.createDataContainer(calculateOutputDTS()[0]);

		long rowIndex = 0;
		boolean someFailed = false;
		boolean allFailed = true;
		// Rows follow map insertion order, which is the order the codes were typed; a repeated
		// code yields one row because the map is keyed by the trimmed code.
		for (Map.Entry<String, File> pdbEntry : m_codeToFile.entrySet()) {
			DataCell[] columns = new DataCell[2];
			columns[0] = StringCell.StringCellFactory.create(pdbEntry.getKey());
			File pdbFile = pdbEntry.getValue();
			// If the expected file is absent, the lowercased code plus .pdb is tried, e.g. "1ABC"
			// becomes 1abc.pdb.
			if (!pdbFile.exists()) {
				pdbFile = new File(tempDir, pdbEntry.getKey().toLowerCase() + ".pdb");
			}
			if (pdbFile.exists()) {
				columns[1] = PdbCellFactory.create(MAEFileUtils.readFileIntoString(pdbFile));
				allFailed = false;
			} else {
				columns[1] = DataType.getMissingCell();
				someFailed = true;
			}
			bdc[0].addRowToTable(new DefaultRow(RowKey.createRowKey(rowIndex++), columns));
		}
		// When every code is missing, only the stronger warning is set.
		if (allFailed) {
			setWarningMessage("No PDB structures retrieved");
		} else {
			if (someFailed) {
				setWarningMessage("Not all PDB structures could be retrieved");
			}
		}

		bdc[0].close();
		BufferedDataTable[] bdt = new BufferedDataTable[1];
		bdt[0] = bdc[0].getTable();
		return bdt;
	}

	protected void createExecThread(final SCommand baseCommand, final File tempDir) {
		m_execThread = new Thread() {
			@Override
			public void run() {
				Process proc = null;
				ViewData vData = null;
				long startTime;
				logger.debugWithFormat("Output PDB files will be written to '%s'", tempDir.getAbsolutePath());
				// Codes run one after another, and each command copies baseCommand before adding
				// its code, so codes never accumulate across iterations.
				for (String pdbCode : m_codeToFile.keySet()) {
					SCommand command = new SCommand(baseCommand);
					command.add(pdbCode);
					pushCommandFlowVariable(command.join());
					try {
						startTime = System.currentTimeMillis();
						proc = command.exec(tempDir);
						m_allProcs.add(proc);
						vData = new ViewData(m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0);
						m_views.add(vData);

						int pdbRetValue = proc.waitFor();

						// If fetching in pdb format fails, retry in cif format
						if (pdbRetValue != 0) {
							String codeWOChain = pdbCode;
							if (pdbCode.contains(":")) {
								codeWOChain = pdbCode.substring(0, 4);
								command = new SCommand(baseCommand);
								command.add(codeWOChain);
								logger.warnWithFormat("Downloading the pdbcode %s in cif format. So ignoring chain.", pdbCode);
								m_codeToFile.put(pdbCode, new File(tempDir, codeWOChain + ".pdb"));
							}

							command.add("-format");
							command.add("cif");
							proc = command.exec(tempDir);
							m_allProcs.add(proc);
							vData = new ViewData(m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0);
							m_views.add(vData);
							int cifRetValue = proc.waitFor();

							// Convert the .cif file to .pdb as requested, if there is no error
							File cifFile = new File(tempDir, codeWOChain + ".cif");
							if (cifRetValue == 0 && cifFile.exists()) {
								StructureConverter cifToPdb = new StructureConverter(cifFile.getAbsolutePath(),
										m_codeToFile.get(pdbCode).getAbsolutePath());
								proc = cifToPdb.convert(tempDir);
								vData = new ViewData(m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0);
								m_views.add(vData);
								proc.waitFor();
							}
						}
						// The cancel flag is checked once per code, after that code's processes
						// have returned.
						if (m_isCanceled) {
							break;
						} else {
							logger.info("Completed time " + getElapsedTime(startTime));
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (InterruptedException ex) {
						// Restores the interrupt flag and skips all remaining codes.
						Thread.currentThread().interrupt();
						break;
					}
				}

			}
		};
	}

	/**
	 * Keys are trimmed codes. File names replace ':' with '_', e.g. "1abc:A" becomes 1abc_A.pdb.
	 * With the biological unit ticked, _bio1 is appended instead, e.g. "1abc" becomes
	 * 1abc_bio1.pdb, and configure has already excluded colons in that case.
	 */
	protected LinkedHashMap<String, File> parsePdbCodes(final File tempDir) {
		m_codeToFile.clear();
		for (String pdbCode : m_pdbName.split(",")) {
			pdbCode = pdbCode.trim();
			String filename = m_biologicalUnit ? pdbCode + "_bio1.pdb" : pdbCode.replace(":", "_") + ".pdb";
			m_codeToFile.put(pdbCode, new File(tempDir, filename));
		}
		return m_codeToFile;
	}

	/**
	 * The same fixed spec serves configure and the container in execute, so the declared and
	 * produced columns match.
	 */
	protected DataTableSpec[] calculateOutputDTS() {
		DataTableSpec[] dts = new DataTableSpec[1];
		DataColumnSpec[] dcs = new DataColumnSpec[2];

		dcs[0] = new DataColumnSpecCreator("PDB name", StringCell.TYPE).createSpec();
		dcs[1] = new DataColumnSpecCreator("PDB", PdbCell.TYPE).createSpec();
		dts[0] = new DataTableSpec(dcs);

		return dts;
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// Both checks mirror the dialog, so settings that bypass the dialog, such as those from
		// flow variables, are still validated before execution.
		if (m_pdbName.isEmpty()) {
			throw new InvalidSettingsException("Parameter \"<PDB code>[<:Chain ID>]\" needs to be set");
		}

		if (m_biologicalUnit && m_pdbName.contains(":")) {
			throw new InvalidSettingsException("Cannot specify chains if Biological unit is selected. Either unselect Biological unit or remove chains");
		}

		return calculateOutputDTS();
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString(CFG_PDB_NAME, m_pdbName);
		settings.addBoolean(CFG_BIOLOGICAL_UNIT, m_biologicalUnit);
		settings.addString(CFG_LOCATION, m_location);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		printPluginVersion(settings);
		// The PDB code setting is required and its absence aborts loading, while the other two
		// keep their current values when missing.
		m_pdbName = settings.getString(CFG_PDB_NAME);
		try {
			m_biologicalUnit = settings.getBoolean(CFG_BIOLOGICAL_UNIT);
		} catch (InvalidSettingsException ex) {
			// Keep the default if the setting is missing
		}

		try {
			m_location = settings.getString(CFG_LOCATION);
		} catch (InvalidSettingsException ex) {
			// Keep the default if the setting is missing
		}
	}
}
