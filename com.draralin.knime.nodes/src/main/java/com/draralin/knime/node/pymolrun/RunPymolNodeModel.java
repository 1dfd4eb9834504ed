/*
 * Runs PyMOL as an external program on structures from one table column. configure resolves the
 * input column and its type and locates the executable, failing if none exists. execute writes the
 * column to a temp file and builds a .pml script. The script holds pre-processing commands, either
 * the user's or ones generated by preparePreCmdScript, with %input_1% set to that file's path,
 * followed by the command script, with flow variable placeholders filled in. The script is run in
 * a thread from createExecThread while PyMOL's output goes to a console view. The thread reports
 * back through m_execError and m_exitStatus; no output table is produced.
 */
package com.draralin.knime.node.pymolrun;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

public class RunPymolNodeModel extends SchroNodeModel {
    RunPymolNodeModel thisObj = null;
    static String nodeName = "RunPymol";

	static final int INPORT  = 0;
	/**
	 * Shared with the dialog and passed to validateSpecs in configure.
	 */
	static String[] m_allowedInputTypes   = {
		"Maestro",
		"Sdf", "Mol2", "Pdb"
	};
	private String m_columnName = "";
	private int m_columnIndex = -1;
	private TypeObject m_inTypeObj = null;
	private boolean m_isInputAvailable = false;
	static final String CFG_PYMOL_PATH = "pymol_path";
	/**
	 * Starting value from a plugin preference; loadValidatedSettingsFrom and configure both
	 * replace it.
	 */
	private String m_pymolPath = DraralinUIPlugin.getPreference("pymol4maestro");
	static final String CFG_ENABLE_PRE_CMD_SCRIPT		= "enable_pre_cmd_script";
	private boolean m_enablePreCmdScript = false;
	static final String CFG_PRE_CMD_SCRIPT				= "pre_cmd_script";
	private String m_preCmdScript = ""; 
	static final String CFG_CMD_SCRIPT					= "cmd_script";
	private String m_cmdScript = "";
	/**
	 * Written by the worker thread in createExecThread and read by execute after the run.
	 */
	protected int m_exitStatus = 0;
	private IOException m_execError = null;
	/**
	 * Replaced with the input file's absolute path in preparePyMOLScript before flow variables are
	 * substituted.
	 */
	static final String INPUT_1			= "%input_1%";
	/**
	 * Loads the input file into a PyMOL object named st, which the next commands split, ungroup or
	 * delete.
	 */
	static final String CMD_LOAD		= String.format("load %s, st%s", INPUT_1, MAEFileUtils.newline);
	static final String CMD_UNGROUP		= "ungroup st*" + MAEFileUtils.newline;
	static final String CMD_SPLIT_STATES= "split_states st" + MAEFileUtils.newline;
	static final String CMD_DELETE_GROUP= "delete st" + MAEFileUtils.newline;

	protected RunPymolNodeModel(int numViews) {
		super( createPorts(1, 1), 
			   createPorts(0, new int[0]),
			   numViews );
	}

	/** {@inheritDoc} */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// In a headless JVM nothing is written or launched, and an empty table array is returned.
		if (GraphicsEnvironment.isHeadless()) {
			return new BufferedDataTable[] {};
		}
		
		m_exec = exec;
		
		setJobname(nodeName);
	    setTempFile();
        m_tempFileObj.setCleanAllWithJobname(false);

        // Temp files are named after this job name (jobname plus extension, jobname.pml), so the
        // variable tells later nodes the base name.
        pushFlowVariableString("PyMOL_basename", m_jobname);

	    File inputFile = null;
		if (m_isInputAvailable) {
			inputFile = new File(m_tempDir, m_jobname + m_inTypeObj.getExt());
			inputFile.deleteOnExit();
		    MAEFileUtils.writeTypeToFileFromColumn(inputFile,
		    									   inData[INPORT],
								    			   m_columnIndex, 
		    									   m_inTypeObj.getTypeEnum(),
		    									   null,
		    									   false,
		    									   m_exec,
		    									   null,
		    									   m_columnName);
		}
	    
	    // Empty scripts are only logged; PyMOL is still launched with whatever script results.
	    if (m_enablePreCmdScript) {
	    	if (m_preCmdScript == null || m_preCmdScript.trim().isEmpty()) {
	    		logger.info("Pre processing command script is empty.");
	    	}
	    }
	    if (m_cmdScript == null || m_cmdScript.trim().isEmpty()) {
    		logger.info("Command script is empty.");
	    }
	    
	    File pmlFile = new File(m_tempDir, m_jobname	+ ".pml");
	    pmlFile.deleteOnExit();
	    
	    // Runs after the input file is written because the script embeds that file's path.
	    preparePyMOLScript(pmlFile, inputFile, inData[INPORT]);
	    
	    String winArg = GlobalUtils.isWindows()? "+4" : "";
	    // Example on a non-Windows system: '/opt/pymol/pymol'  '/tmp/d/job.pml', with the empty
	    // winArg leaving a double space. Single quotes keep paths with spaces intact.
	    String command = String.format("'%s' %s '%s'", 
    			m_pymolPath,
    			winArg,
    			pmlFile.getAbsolutePath());
	    if (MAEFileUtils.isDarwin) {
	    	command = "env MACOSX_DEPLOYMENT_TARGET=10.6 " + command;
	    }

	    // Cleared before each run so an IOException from an earlier run is not rethrown.
	    m_execError = null;
	    createExecThread(command);
	    
	    setStatus(Status.RUNNING);
		executeAndUpdateViews();

		// Cancellation is checked before errors; both paths release readers and view streams, and
		// delete temp files only if the plugin preference asks for it.
		if (m_isCanceled) {
		    m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (m_execError != null) {
		    m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			setStatus(Status.ERROR);
			throw m_execError;
		}
	    m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
		}

		exec.setProgress(1.0, "Finished");
		setStatus(Status.FINISHED);
		m_exec = null;

		return null;
	}

	/**
	 * Only builds the thread and stores it in m_execThread; it is started elsewhere, with
	 * executeAndUpdateViews called right after this. The thread registers the process in
	 * m_allProcs and a console view of its merged stdout/stderr, waits for it to exit and logs the
	 * elapsed time unless canceled. An IOException from launching is kept in m_execError for
	 * execute to rethrow.
	 */
	protected void createExecThread(final String command) {
    	m_execThread = new Thread() {
    		public void run() {
    			try {
					Process proc = null;
					
					long startTime = System.currentTimeMillis();
					
					m_exitStatus = 0;
					proc = MAEFileUtils.exec(command, null, m_tempDir);
					m_allProcs.add(proc);
					m_views.add(new ViewData(RunPymolNodeModel.this,
									m_viewSource.STDOUTERR,
									m_viewDest.CONSOLE,
									proc,
									0));
					
					m_exitStatus = proc.waitFor();
					if (m_isCanceled) {
						return;
					}
					logger.info("Completed time "
							+ getElapsedTime(startTime));
				} catch (IOException ioe) {
					ioe.printStackTrace();
					m_execError = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
    		}
    	};
	}

	/**
	 * Example: SD with multiple structures gives the load line, then "split_states st", then
	 * "delete st". Maestro or Pdb gives "ungroup st*" in place of split_states. A single structure
	 * gives only the load line. The dialog always passes true.
	 */
	protected static String preparePreCmdScript(NodeUtils.TypeEnum typeEnum, boolean multipleStructures) {
		String preCmds = CMD_LOAD;
		if (multipleStructures) {
			if (typeEnum.equals(NodeUtils.TypeEnum.SD) || typeEnum.equals(NodeUtils.TypeEnum.MOL2)) {
				preCmds += CMD_SPLIT_STATES;
			} else {
				preCmds += CMD_UNGROUP;
			}
			preCmds +=  CMD_DELETE_GROUP;
		}
		return preCmds;
	}
	
	/**
	 * Counts structures in the chosen column, skipping missing cells. A Maestro cell counts its
	 * getNumberOfCts, and any other cell counts as 1. The loop stops once the count passes 1.
	 * Example: one Maestro cell with 3 structures returns true, one Sdf row returns false, and an
	 * empty table returns false.
	 */
	protected boolean hasMultipleStructures(BufferedDataTable inData) {
		int numStructures = 0;
		CloseableRowIterator ri = inData.iterator();
		while(ri.hasNext()) {
			DataRow dr = ri.next();
			DataCell cell = dr.getCell(m_columnIndex);
			if (cell.isMissing()) {
				continue;
			}

			if (m_inTypeObj.getTypeEnum().equals(NodeUtils.TypeEnum.MAESTRO)) {
				numStructures += ((MaestroValue) cell).getNumberOfCts();
			} else {
				numStructures += 1;
			}
			if (numStructures > 1) {
				break;
			}
		}
		ri.close();
		if (numStructures > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every available flow variable is substituted as %name%, with a leading "PyMOL|" stripped.
	 * Example: a variable "PyMOL|sel" with value "chain A" turns "%sel%" into "chain A". Quoting
	 * makes both the pattern and the value literal, so regex characters or $ in values are copied
	 * as is.
	 */
	protected String replaceFlowVariables(String script) {
		Map<String, FlowVariable>fvMap = getAvailableFlowVariables(NodeUtils.ALL_FLOWVAR_TYPES);
		for (FlowVariable fVar: fvMap.values()) {
			String name = fVar.getName();
			String tmpName = name.replaceFirst("^PyMOL\\|", "");
			String value = fVar.getValueAsString();
			script = script.replaceAll(Pattern.quote("%" + tmpName + "%"), Matcher.quoteReplacement(value));
		}
		return script;
	}

	/**
	 * Picks the pre-processing text: the user's script if enabled, otherwise a generated one when
	 * input exists, otherwise empty. The file holds the pre-processing text only when input is
	 * available, then the command script, each followed by a newline.
	 */
	protected void preparePyMOLScript(File pmlFile, File inputFile, BufferedDataTable inData) throws IOException {
		String tmpPreCmdScript = "";
		if (m_enablePreCmdScript) {
			tmpPreCmdScript = m_preCmdScript;
		} else {
			if (m_isInputAvailable) {
				boolean hasMultipleStructures = hasMultipleStructures(inData);
				tmpPreCmdScript = preparePreCmdScript(m_inTypeObj.getTypeEnum(), hasMultipleStructures);
			}
		}

		if (m_isInputAvailable) {
			// Done before flow variable substitution, so a variable named input_1 cannot change
			// the input path.
			tmpPreCmdScript = tmpPreCmdScript.replaceAll(Pattern.quote(INPUT_1), Matcher.quoteReplacement(inputFile.getAbsolutePath()));
		}
		
		tmpPreCmdScript = replaceFlowVariables(tmpPreCmdScript);
		String tmpCmdScript = replaceFlowVariables(m_cmdScript);
		
		FileWriter fwFF = new FileWriter(pmlFile);
		if (m_isInputAvailable) {
			fwFF.write(tmpPreCmdScript + MAEFileUtils.newline);
		}
		fwFF.write(tmpCmdScript + MAEFileUtils.newline);
		fwFF.close();
	}

	/** {@inheritDoc} */
	@Override
	protected void reset() {
	}

	/**
	 * Order of lookup: the PYMOL4MAESTRO environment variable, then the dialog setting, then
	 * locatePyMOL when MAEFileUtils.draralin is set, otherwise "".
	 */
	protected String getPymolPath() {
		String pymolPath = "";
		// If the current environment has PYMOL4MAESTRO set, use it
		pymolPath = MAEFileUtils.getenv("PYMOL4MAESTRO");
		if (pymolPath != null && !pymolPath.isEmpty()) {
			logger.info("Getting PyMOL location from environment. PYMOL4MAESTRO=" + pymolPath);
			return pymolPath;
		}
		// If PyMOL path was setup in the dialog, use it
		if (!m_pymolPath.isEmpty()) {
			return m_pymolPath;
		// If Maestro was installed, use the PyMOL4Maestro setup
		} else if (MAEFileUtils.draralin != null) {
			return PythonUtils.locatePyMOL();
		} else {
			return pymolPath;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
	throws InvalidSettingsException {
		// Reset on every configure; when inSpecs[INPORT] is null it stays false and execute writes
		// neither an input file nor a pre-processing script.
		m_isInputAvailable = false;
	    if( inSpecs[INPORT] != null) {
			m_columnName = validateSpecs(inSpecs[INPORT], m_columnName, 
										 m_allowedInputTypes);
			m_columnIndex = inSpecs[INPORT].findColumnIndex(m_columnName);
			m_inTypeObj = TypeObject.get(
					inSpecs[INPORT].getColumnSpec(m_columnName).getType());
			m_isInputAvailable = true;
		}

		// Overwrites the loaded setting with the resolved path, so PYMOL4MAESTRO in the
		// environment takes precedence over the dialog value. A path that is empty or does not
		// exist stops configuration.
		m_pymolPath = getPymolPath();
	    if (m_pymolPath.isEmpty() || !(new File(m_pymolPath)).exists()) {
	    	throw new InvalidSettingsException("PyMOL executable path is not available. " +
					"Please set a valid PyMOL executable in the node settings.");
	    }

	    return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
	    settings.addString("column_name", m_columnName);
	    // After configure this is the resolved path, which may have come from the environment
	    // rather than the dialog.
	    settings.addString(CFG_PYMOL_PATH, m_pymolPath);

	    settings.addString(CFG_CMD_SCRIPT, m_cmdScript);
        settings.addString(CFG_PRE_CMD_SCRIPT, m_preCmdScript);
        settings.addBoolean(CFG_ENABLE_PRE_CMD_SCRIPT, m_enablePreCmdScript);

        settings.addString ( "draralin_plugin_version",
        					 DraralinUIPlugin.draralinPluginVersion );
	}

	/** {@inheritDoc} */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
	throws InvalidSettingsException {
	    // Each key is read in its own try, so a missing key leaves that field at its current value
	    // instead of failing the load.
	    printPluginVersion ( settings );
	    
	    try {
	    	m_columnName = settings.getString("column_name");
	    } catch (Exception ex) {}

	    try {
	    	m_pymolPath = settings.getString(CFG_PYMOL_PATH);
	    	// A directory is expanded to the executable inside it, e.g. dir/pymol on Linux,
	    	// dir/PyMOLWin.exe on Windows, dir/PyMOL.app/Contents/MacOS/PyMOL on macOS.
	    	if (!m_pymolPath.isEmpty() && (new File(m_pymolPath)).isDirectory()) {
	    		String pymolExec = "";
	    		if (MAEFileUtils.isLinux) {
	    			pymolExec = "pymol";
	    		} else if (MAEFileUtils.isWindows) {
	    			pymolExec = "PyMOLWin.exe";
	    		} else if (MAEFileUtils.isDarwin) {
	    			pymolExec = SchrodFileUtils.pathJoin(new String[]
			  				 {"PyMOL.app", "Contents", "MacOS", "PyMOL"});
	    		}
	    		m_pymolPath = SchrodFileUtils.pathJoin(new String[]
				  				 {m_pymolPath, pymolExec});
	    	}
	    } catch (Exception ex) {}
	    
        try {
        	m_cmdScript = settings.getString(CFG_CMD_SCRIPT);
        } catch (InvalidSettingsException ex) {}
        
        try {
        	m_preCmdScript = settings.getString(CFG_PRE_CMD_SCRIPT);
        } catch (InvalidSettingsException ex) {}
        try {
        	m_enablePreCmdScript = settings.getBoolean(CFG_ENABLE_PRE_CMD_SCRIPT);
        } catch (InvalidSettingsException ex) {}
	}
}
