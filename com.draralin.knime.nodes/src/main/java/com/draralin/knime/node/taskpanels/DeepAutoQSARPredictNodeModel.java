/*
 * Runs ligand prediction with a stored QSAR model: port 0 supplies ligands and port 1 a column
 * holding the model. doConfigure checks the model column, and writeInputFiles writes the model
 * cell and ligand column to files in m_tempDir. updateCommand dereferences both files, so it needs
 * writeInputFiles to have run first; it points the command at them and sets the output,
 * descriptors, job and host options. After super.execute returns, execute strips the -prop prefix
 * from output column names, and calculateOutputDTS does the same so configured and executed specs
 * agree.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.node.autoqsarpredict.AutoQSARPredictNodeModel;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class DeepAutoQSARPredictNodeModel extends TaskPanelNodeModel {
	
	public static final String NODE_NAME = "DeepAutoQSARPredict";
	
	/*
	  There are two input ports
	  Port 0: Column containing the ligand
	  Port 1: Column containing QSAR Model
	*/
		
	static final int NUM_INPORTS = 2;
	static final int NUM_OUTPORTS = 1;
	static final int LIGAND_PORT = 0;
	static final int MODEL_PORT = 1;
	static final int OUT_PORT = 0;
	
	static String[] m_allowedModelInputTypes = new String[] { "QSARModel" };
	/**
	 * Also passed to prepareFileFromColumn when the ligand file is written, both in the dialog and
	 * in writeInputFiles.
	 */
	static String[] m_allowedLigandInputTypes = new String[] { "Maestro", "Sdf" };
	static String[] m_allowedOutputTypes = new String[] { "Maestro", "Sdf" };
	
	// Model Column
	static final String CFG_MODEL_COLUMN_NAME = "model_column_name";
	/**
	 * Loaded from settings, then replaced in doConfigure by whatever validateSpecs returns.
	 */
	String m_modelColumnName = "";
	/**
	 * Stays -1 until doConfigure finds the column; a negative result fails configuration.
	 */
	int m_modelColumnIndex = -1;
	
	// Custom Descriptors
	static final String CFG_CUSTOM_DESCRIPTORS = "custom_descriptors";
	/**
	 * Base64 text produced by the dialog; empty means none was saved, which updateCommand rejects
	 * when -x is present.
	 */
	String m_customDescriptors = "";
	
	private File m_ligandFile;
	private File m_modelFile;
	
	/**
	 * The dialog reads a file of this name from the job directory; updateCommand writes one under
	 * this name prefixed with the job name.
	 */
	static final String CUSTOM_DESCRIPTORS_FILE = "custom_descriptors.txt";
	static final String FLOWVARIABLE_PREFIX = "DeepAutoQSARPredict";
	
	/**
	 * Each pattern takes the -prop prefix in place of %s to form one output property name.
	 */
	static final String[] EXTRACT_PROPERTIES = new String[] {"r_m_%s_uncertainty", "r_m_%s_score"};
	
	protected DeepAutoQSARPredictNodeModel(int numViews) {
		super(createPorts(NUM_INPORTS), createPorts(NUM_OUTPORTS), numViews);
		m_nodeName = NODE_NAME;
		m_outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure");
	}
	
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData) throws Exception {
		// Registers the driver script as a backend flow variable before super.execute runs the
		// job.
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralinRun("ligand_ml_driver.py"));
		BufferedDataTable bdt = super.execute(inData)[0];
		// Only column names change, so the spec replacer keeps the rows of the base result and
		// swaps in the renamed spec.
		return new BufferedDataTable[] {
			m_exec.createSpecReplacerTable(bdt, replaceSpecs(bdt.getSpec()))
		};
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
		return m_allowedLigandInputTypes;
	}
	
	@Override
	protected void writeInputFiles(BufferedDataTable[] inData, String columnName, int columnIndex,
			HashMap<String, String> keyToTitle) throws Exception {
		// Write model to file
		Optional<File> modelFileOpt = AutoQSARPredictNodeModel.writeQSARModelCell(
			inData[MODEL_PORT], m_modelColumnName, m_jobname, m_tempDir
		);
		// A missing model file aborts execution before the ligand file is written.
		m_modelFile = modelFileOpt.orElseThrow(() -> new Exception("Error in writing the QSAR Model cell to file"));
		
		// Uses the longer overload of the helper the dialog calls, also passing false, the temp
		// file list and keyToTitle.
		m_ligandFile = NodeUtils.prepareFileFromColumn(
			inData[LIGAND_PORT], m_jobname, columnName, m_allowedLigandInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle
		);
	}

	@Override
	protected void createViews() {
		// The single view shows the job log file from m_tempDir at index 0.
		File viewFile = new File(m_tempDir, m_jobname + ".log");
		SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(this, viewFile, SchroNodeModel.m_viewDest.NODEVIEW, 0);
		m_views.add(vData);
	}

	@Override
	protected String flowVariablePrefix() {
		return FLOWVARIABLE_PREFIX;
	}

	@Override
	protected File outputFile() {
		// For job "job1" the name is "job1_output" followed by the extension of the selected
		// output type.
		return new File(m_tempDir, String.format("%s_output%s", m_jobname, TypeObject.get(m_outputType).getExt()));
	}
	
	/**
	 * Returns the property prefix (if -prop option provided as command argument)
	 * Example:
	 *     Returns "r_user" for a command whose property option is specified as: "-prop r_user"
	 * @return property prefix, or null if -prop option is not provided
	 */
	private String getOutputPropertyPrefix() {
		SCommand command = getCommand();
        String propPrefix = command.getOption("-prop");
        // A blank value counts as absent, so "-prop" with no text behaves like no option at all.
        if (propPrefix != null && !propPrefix.isBlank()) {
            return MAEFileUtils.removeEnclosingQuotes(propPrefix);
        } else {
        	return null;
        }
	}
	
	@Override
	protected String[] propertiesToExtract() {
		// Suppose the property prefix is specified as: "-prop eCEIL_rawScore"
		// Return: [r_m_eCEIL_rawScore_uncertainty, r_m_eCEIL_rawScore_score]
		
		String propPrefix = getOutputPropertyPrefix();
		
		// Without a prefix no property names can be formed, so null is returned instead of an
		// empty array.
		if(propPrefix == null) {
			return null;
		}
		
		List<String> propsToExtract = new ArrayList<>();
		for(String propFormatter : EXTRACT_PROPERTIES) {
			// One name per pattern, in pattern order: uncertainty first, then score.
			propsToExtract.add(String.format(propFormatter, propPrefix));
		}
		return propsToExtract.toArray(new String[0]);
	}
	
	@Override
	protected void updateCommand(SCommand command) {
		// Argument 0 passes through replaceDraralin; argument 2 is overwritten by position with
		// the model path, so the command needs at least three elements.
		command.set(0, NodeUtils.replaceDraralin(command.get(0)));
		command.set(2, m_modelFile.getAbsolutePath());
		command.updateOption("-i", m_ligandFile.getAbsolutePath());
		// Only the file name is given for -pred, not the full path that outputFile() builds.
		command.updateOption("-pred", outputFile().getName());
		
		// Custom Descriptors
		if(command.hasOption("-x")) {
			// An empty value is logged and stops the job before any file is written.
			if(m_customDescriptors.isEmpty()) {
				logger.error("Saved custom descriptors is missing in settings. Reconfigure the python panel once again.");
				throw new IllegalStateException("Saved custom descriptors is missing in settings. Reconfigure the python panel once again.");
			}
			// For job "job1" the decoded descriptors go to job1_custom_descriptors.txt in
			// m_tempDir, and -x is pointed at that path.
			File customDescFile = new File(m_tempDir, String.format("%s_%s", m_jobname, DeepAutoQSARPredictNodeModel.CUSTOM_DESCRIPTORS_FILE));
			MAEFileUtils.writeBase64StringToFile(customDescFile, m_customDescriptors);
			command.updateOption("-x", customDescFile.getAbsolutePath());
		}
		
		command.updateOption("-JOB", m_jobname);
		
		// With host "localhost" and 4 processors this gives "localhost:4" before it passes through
		// prepareHostString.
		String host = String.format("%s:%s", m_hostname, nprocs());
		host = JobHostManager.prepareHostString(host, true);
		
		command.updateOption("-HOST", host);
		// The same processor count also sets the number of subjobs.
		command.updateOption("-NUM_SUBJOBS", nprocs());
	}

	/**
	 * Removes the property prefix from the names of all columns that start with it
	 * @param dts table spec to update
	 * @return updated table spec
	 */
	private DataTableSpec replaceSpecs(DataTableSpec dts) {
		String propPrefix = getOutputPropertyPrefix();
		
		if(propPrefix == null) { // If -prop option not supplied, do nothing
			return dts;
		}
		
		// The new spec has the same width and column types as the old one; only the names change.
		DataColumnSpec[] newSpecs = new DataColumnSpec[dts.getNumColumns()];
		for (int columnIdx = 0; columnIdx < dts.getNumColumns(); columnIdx++) {
			DataColumnSpec dcs = dts.getColumnSpec(columnIdx);
			DataType columnType = dcs.getType();
			String columnName = dcs.getName();
			if (columnName.startsWith(propPrefix)) {
				// With prefix "r_user", column "r_user_x" becomes "_x"; trim removes only
				// surrounding whitespace.
				columnName = columnName.replaceFirst(propPrefix, "").trim();
			}
			DataColumnSpecCreator dcsc = new DataColumnSpecCreator(columnName, columnType);
			newSpecs[columnIdx] = dcsc.createSpec();
		}
		return new DataTableSpec(newSpecs);
	}
	
	@Override
	protected void calculateOutputDTS(DataTableSpec[] inSpecs) {
		super.calculateOutputDTS(inSpecs);
		// Renames the configured spec the same way execute renames the result, so names already
		// match at configure time.
		m_outputDataTableSpecsArr[OUT_PORT] = replaceSpecs(m_outputDataTableSpecsArr[OUT_PORT]);
	}
	
	@Override
	protected void doConfigure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// validate model column
		m_modelColumnName = validateSpecs(inSpecs[MODEL_PORT], m_modelColumnName, m_allowedModelInputTypes);
		m_modelColumnIndex = inSpecs[MODEL_PORT].findColumnIndex(m_modelColumnName);
		if(m_modelColumnIndex < 0) {
			throw new InvalidSettingsException(String.format("QSAR Model column '%s' not found", m_modelColumnName));
		}
	}
	
	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		super.loadValidatedSettingsFrom(settings);
		
		// Load the column name for QSAR Model
		try {
			// A missing key is only logged at debug level, and the previous name is kept.
			m_modelColumnName = settings.getString(CFG_MODEL_COLUMN_NAME);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}
		
		// Load custom descriptors
		try {
			// A missing key keeps the current descriptors, which are empty by default.
			m_customDescriptors = settings.getString(CFG_CUSTOM_DESCRIPTORS);
		} catch (InvalidSettingsException e) { }
		
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		super.saveSettingsTo(settings);
		settings.addString(CFG_MODEL_COLUMN_NAME, m_modelColumnName);
		
		// Save custom descriptors
		settings.addString(DeepAutoQSARPredictNodeModel.CFG_CUSTOM_DESCRIPTORS, m_customDescriptors);
	}
}
