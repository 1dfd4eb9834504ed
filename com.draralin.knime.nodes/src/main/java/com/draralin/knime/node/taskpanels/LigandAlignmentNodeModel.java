package com.draralin.knime.node.taskpanels;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of LigandAlignment. It aligns the ligands
 * of the second input port, optionally against a reference from the first
 * port, and outputs the results to a Maestro-type column in the output table.
 */
public class LigandAlignmentNodeModel extends TaskPanelNodeModel {

	/** Name for the LigandAlignment Node. */
	public static final String NODE_NAME = "Ligand_Alignment";

	static final int NUM_INPORTS = 2;
	static final int NUM_OUTPORTS = 1;
	static final int REFERENCE_PORT = 0;
	static final int LIGAND_PORT = 1;
	
	static final int OUT_PORT = 0;

	static String[] m_allowedInputTypes = { "Maestro" };
	static String[] m_allowedOutputTypes = { "Maestro" };

	/* All settings for dialog components should be stored in these variables,
	 * and not in the dialog nodes!  Stored settings should be restored in
	 * loadValidatedSettingsFrom(). 
	 */
	static final String CFG_REFERENCE_COLUMN_NAME = "reference_column_name";
	String m_refColumnName = "";
	int m_refColumnIndex = -1;

	static final String CFG_INCLUDE_REFERENCE_IN_OUTPUT = "include_reference_in_output";
	boolean m_includeRefInOutput = false;

	private File m_ligandsFile;
	private File m_referenceFile;
	private File m_mcsCoreFile;

	/** By default, do not remove the reference from output MAE file. */
	private boolean m_removeReferenceFromOutput = false;

	static final String FLOWVARIABLE_PREFIX = "LigandAlignment";
	
	static final String ALIGN_LIGANDS_BACKEND = "align_ligands";
	static final String SHAPE_SCREEN_BACKEND = "shape_screen";
	static final String PHASE_ALIGN_BACKEND = "phase_align_core";
	static final String FLEX_ALIGN_BACKEND = "flex_align";

	static final String JOB_OPTION = "-JOB"; 
	static final String ALIGN_LIGANDS_JOB_OPTION = "-JOBNAME"; 

	static final String OUT_EXT = "_align.maegz"; 
	static final String FLEX_OUT_EXT = "_flex_align.maegz"; 

	static final String SHAPE_LOG_EXT = "_shape.log";
	static final String FLEX_LOG_EXT = "_flex_align.log";

	static final String CORE_OPTION = "-core";
	static final String REF_OPTION = "-ref";

	static final String DEFAULT_COMMAND = 
		"\"${DRARALIN}/utilities/align_ligands\" align_ligands_1.mae -sample thorough -max 1000 -close_contact 0.5 " +
		"-JOBNAME align_ligands_1 -HOST localhost";
	
	protected LigandAlignmentNodeModel(int numViews) {
		super(createPorts(NUM_INPORTS, LIGAND_PORT),
				createPorts(NUM_OUTPORTS), numViews);
		m_nodeName = NODE_NAME;
	}

	@Override
    protected int inport() {
		return LIGAND_PORT;
	}

	@Override
    protected int outport() {
		return OUT_PORT;
	}

	@Override
    protected String[] allowedInputTypes() {
		return m_allowedInputTypes;
	}

	/**
	 * Returns true if '-ref' is present in the command and the backend is
	 * align_ligands. False otherwise.
	 */
	private boolean isAlignLigandsWithReference() {
		if (isAlignLigands() && getCommand().hasOption(REF_OPTION)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes input files that would be passed to the backend for execution.
	 * 
	 */
	@Override
    protected void writeInputFiles(BufferedDataTable[] inData, String ligColumnName, 
			int ligColumnIndex, HashMap<String, String> keyToTitle) throws Exception {

		FileWriter fw = null;

		// The reference port may be unconnected, so its spec is null then; the validation below
		// only sets warnings and never stops execution.
		DataTableSpec refSpec = inData[REFERENCE_PORT] != null ? inData[REFERENCE_PORT].getSpec() : null;
		validateReferenceSettings(refSpec);

		// Add reference to input file if it is used by '-ref' or should be kept in the output.
		if (inData[REFERENCE_PORT] != null
				&& (isAlignLigandsWithReference() || m_includeRefInOutput)) {
			/*
			 * If there is a reference and '-ref' is present in the command,
			 * write it first. This is same whether the option to append
			 * reference is enabled or not.
			 */
			m_ligandsFile = new File(m_tempDir, m_jobname + "_ligands.mae");
			fw = new FileWriter(m_ligandsFile);
			try {
			fw.write(MAEFileUtils.maestroHeader);
			
			// The reference is written before any ligand, so it becomes CT 0 of the ligands file;
			// populateOutputFiles relies on this when it removes index 0. Only the first reference
			// row is used, and the reference table must have at least one row.
			MaestroValue firstCell = (MaestroValue) inData[REFERENCE_PORT].iterator().next().getCell(m_refColumnIndex);
			MAEFileUtils.writeFirstCT(firstCell, fw, m_exec);

			DataRow dr = null;
			DataCell cell = null;

			// write all input ligands
			RowIterator ri = inData[LIGAND_PORT].iterator();
			while (ri.hasNext()) {
				dr = ri.next();
				cell = dr.getCell(ligColumnIndex);

				MAEFileUtils.writeSchroCell(cell, fw, true,
						keyToTitle, dr.getKey(), NodeUtils.TypeEnum.MAESTRO, m_exec);
			}

			} finally {
				fw.close();
			}
			
			/* the reference is removed from the output unless it should be included */
			m_removeReferenceFromOutput = !m_includeRefInOutput;

		} else {
			/* By default, all ligands in second port should be aligned */
			m_ligandsFile = NodeUtils.prepareFileFromColumn(
					inData[LIGAND_PORT], m_jobname + "_ligands",
					ligColumnName, m_allowedInputTypes, m_tempDir, logger,
					false, m_tempFileObj.getFiles(), keyToTitle);
			// Reset explicitly because the field keeps its value from a previous execution of this
			// model.
			m_removeReferenceFromOutput = false;
		}

		// For backends other than align_ligands , write reference file as well.
		if (!isAlignLigands()) {
			/* Use the first reference row, or the first ligand if no reference is supplied */
			m_referenceFile = new File(m_tempDir, m_jobname + "_reference.mae");
			fw = new FileWriter(m_referenceFile);
			try {

			MaestroValue firstCell;
			if (inData[REFERENCE_PORT] != null) {
				firstCell = (MaestroValue) inData[REFERENCE_PORT].iterator().next().getCell(m_refColumnIndex);
			}
			else {
				firstCell = (MaestroValue) inData[LIGAND_PORT].iterator().next().getCell(ligColumnIndex);
			}

			fw.write(MAEFileUtils.maestroHeader);
			MAEFileUtils.writeFirstCT(firstCell, fw, m_exec);
			} finally {
				fw.close();
			}
		}

		// Write -core file if backend is phase_align_core
		if (isPhaseAlign() && getCommand().hasOption(CORE_OPTION)) {
			m_mcsCoreFile = new File(m_tempDir, m_jobname + "_smiles.inp");
			if (!PythonUtils.ligalignGenerateMCS(
					m_ligandsFile.getAbsolutePath(),
					m_referenceFile.getAbsolutePath(),
					m_mcsCoreFile.getAbsolutePath())) {
				throw new Exception("Error in generating MCS file.");
			}
		}
	}

	@Override
    protected String getDefaultCommand() {
		return DEFAULT_COMMAND;
	}

	@Override
    protected void createViews() {
		// Plain ".log" applies to align_ligands and phase_align_core; the other two backends name
		// their log differently.
		String logExt = ".log";
		if (isShapeScreen()) {
			logExt = SHAPE_LOG_EXT;
		} else if (isFlexAlign()) {
			logExt = FLEX_LOG_EXT;
		}
		
		File viewFile = new File(m_tempDir, m_jobname + logExt);
		SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(this,
				viewFile, SchroNodeModel.m_viewDest.NODEVIEW, 0 /* disable modifier factories */
		);
		m_views.add(vData);
	}

	private boolean isAlignLigands() {
		return isBackendMatches(ALIGN_LIGANDS_BACKEND);
	}

	private boolean isShapeScreen() {
		return isBackendMatches(SHAPE_SCREEN_BACKEND);
	}

	private boolean isPhaseAlign() {
		return isBackendMatches(PHASE_ALIGN_BACKEND);
	}

	private boolean isFlexAlign() {
		return isBackendMatches(FLEX_ALIGN_BACKEND);
	}
	
	
	/**
	 * @return true if the executable of the command contains the given backend name
	 */
	private boolean isBackendMatches(String backend) {
		// Substring match on the whole first token, including its directory. For example,
		// "\"${DRARALIN}/utilities/align_ligands\"" matches "align_ligands".
		return getCommand().get(0).contains(backend);
	}

	/**
	 * uses flowVariablePrefix to validate and push specific flow variables to
	 * next node.
	 */
	@Override
    protected String flowVariablePrefix() {
		return FLOWVARIABLE_PREFIX;
	}

	/**
	 * @return the output file of the backend
	 */
	@Override
    protected File outputFile() {
		// The name depends on the backend. For example, with jobname "job" this is
		// "job_flex_align.maegz" for flex_align and "job_align.maegz" otherwise.
		return new File(m_tempDir, m_jobname
				+ (isFlexAlign() ? FLEX_OUT_EXT : OUT_EXT));
	}

	@Override
    protected void updateCommand(SCommand command) {
		/* update the rest of the command */
		command.set(0, NodeUtils.replaceDraralin(command.get(0)));
		
		// align_ligands takes its job name through -JOBNAME, and the other backends take it
		// through -JOB.
		String jobnameOption = isAlignLigands() ? ALIGN_LIGANDS_JOB_OPTION : JOB_OPTION;
		command.updateOption(jobnameOption, m_jobname);
		
		String hostname = JobHostManager.prepareHostString(m_hostname, false);
		command.updateOption("-HOST", hostname);

		// Uses the file fields set by writeInputFiles, so writeInputFiles must run before this.
		if (isShapeScreen() || isFlexAlign()) {
			// For Shape Screen / Flex Align , file specified through -screen
			// and -shape
			command.updateOption("-screen", m_ligandsFile.getName());
			command.updateOption("-shape", m_referenceFile.getName());
		} else if (isAlignLigands() || isPhaseAlign() ) {
			// Every *.mae file other than the reference ligand is replaced
			// by m_ligandsFile, which may contain the reference as well.
			for (int i = 0; i < command.size(); i++) {
				// Every ".mae" token is rewritten. For example, "align_ligands_1.mae" in the
				// default command becomes "<jobname>_ligands.mae". Tokens containing
				// "reference_ligand.mae" are left for the phase branch below.
				if (command.get(i).endsWith(".mae")
						&& ! command.get(i).contains("reference_ligand.mae")) {
					command.set(i, m_ligandsFile.getName());
				}

				// phase_align_core takes the reference file explicitly
				if (isPhaseAlign() && command.get(i).contains("reference_ligand.mae")) {
					command.set(i, m_referenceFile.getName());
				}
			}
		}

		// If the backend is phase_align_core, set the value of -core to the
		// generated MCS file.
		if (isPhaseAlign() && command.hasOption(CORE_OPTION)) {
			// m_mcsCoreFile is assigned only in writeInputFiles when the command has '-core'.
			command.updateOption(CORE_OPTION, m_mcsCoreFile.getName());
		}
	}

	@Override
	protected void populateOutputFiles(String[][] outputFileNames) {
		// CT 0 is the reference written first in writeInputFiles. If removal fails, the error is
		// only logged and the output keeps the reference.
		if (m_removeReferenceFromOutput) {
			try {
				logger.debugWithFormat(
						"Removing the reference from output file '%s' which is the first CT",
						outputFile().getAbsolutePath());
				MAEFileUtils.removeCT(NodeUtils.TypeEnum.MAESTRO, outputFile(), 0);
			} catch (Exception e) {
				logger.error("Could not remove the reference from output.");
				e.printStackTrace();
			}
		}
		super.populateOutputFiles(outputFileNames);
	}

	/**
	 * Warns if the reference port does not fit the reference settings of the command.
	 */
	private void validateReferenceSettings(DataTableSpec refSpec) {
		// The two checks cannot both apply, because one needs a reference spec and the other needs
		// none. Both checks only warn.
		if (isAlignLigands() && !isAlignLigandsWithReference() && refSpec != null) {
			String msg = "Node is configured to choose the reference automatically."
					+ " So the reference supplied in Reference port will be ignored.";
			setWarningMessage(msg);

		} 
		if ((!isAlignLigands() || isAlignLigandsWithReference()) && refSpec == null) {
			String msg = "Node is configured with 'User-specific' reference"
					+ " but reference is not supplied."
					+ " So the first structure in the Ligands will be considered as reference.";
			setWarningMessage(msg);
		}
	}

	@Override
    protected void doConfigure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// Runs at configure time too, so the warnings show before execution.
		validateReferenceSettings(inSpecs[REFERENCE_PORT]);
		
		if (inSpecs[REFERENCE_PORT] != null) {
			// Test if reference is a Maestro type column
			m_refColumnName = validateSpecs(inSpecs[REFERENCE_PORT], m_refColumnName,
					m_allowedInputTypes);
			m_refColumnIndex = inSpecs[REFERENCE_PORT].findColumnIndex(m_refColumnName);
	
			// findColumnIndex returns -1 when the column is absent.
			if (m_refColumnIndex < 0) {
				throw new InvalidSettingsException(String.format(
						"Reference column '%s' not found", m_refColumnName));
			}
		}
	}

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		super.loadValidatedSettingsFrom(settings);
		
		// A missing key is logged at debug level only, and the current field value is kept.
		try {
			m_refColumnName = settings.getString(CFG_REFERENCE_COLUMN_NAME);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}
		try {
			m_includeRefInOutput = settings.getBoolean(CFG_INCLUDE_REFERENCE_IN_OUTPUT);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}
	}


	@Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
		super.saveSettingsTo(settings);
		
		// Keys must match those read in loadValidatedSettingsFrom.
		settings.addString(CFG_REFERENCE_COLUMN_NAME, m_refColumnName);
		settings.addBoolean(CFG_INCLUDE_REFERENCE_IN_OUTPUT, m_includeRefInOutput);
	}

}
