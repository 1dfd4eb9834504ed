/*
 * Writes the chosen column of the single input table to a temporary file, writes a one-line
 * command script that points at it, and runs the backend on that script, blocking until it exits.
 * The input file path is kept in m_recentPvFile and saved with the internal settings, so the
 * factory's view can run the same command again later. reset deletes that file and clears the
 * path. configure picks and checks the column, and the node has no output ports.
 */
package com.draralin.knime.node.xpvis;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class XPVisualizerNodeModel extends SchroNodeModel 
{
	static final String NODE_NAME = "XPVisualizer";
	
	static String[] m_allowedInputTypes = {"Maestro","Sdf"};
	static String[] m_allowedOutputTypes = {};
		
	static final int m_numInports = 1;
	static final int m_numOutports = 0;

	String m_columnName = "";
	int m_columnIndex = 0;
	static final String CFG_RECENT_PV_FILE = "mae_tmp_file_name";
	/**
	 * Absolute path of the file written by the last successful execute; empty when there is none.
	 * It is stored under CFG_RECENT_PV_FILE.
	 */
	String m_recentPvFile = "";
	// Command script formatter arg is the input file path
	static final String COMMAND_SCRIPT_FORMATTER = "pythonrunbuiltin xpvisualizer.panel \"%s\"";
	static final String BACKEND;
	static{
		BACKEND = SchrodFileUtils.pathJoin(new String[]{MAEFileUtils.draralin,"maestro"});
	}
	
	protected XPVisualizerNodeModel(int numViews) 
	{
		super(m_numInports,m_numOutports,numViews);
		m_nodeName = NODE_NAME;
		m_backendForFlowVariable = BACKEND;
	}
	
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception 
 	{
		
		// The visualizer needs a display, so a headless run ends early with an empty result and
		// leaves m_recentPvFile unchanged.
		if(GraphicsEnvironment.isHeadless())
		{
			logger.info("Glide XP Visualizer cannot be run in headless mode.");
			return new BufferedDataTable[0];
		}
		
		final HashMap<String, String> keyToTitle = null;
		// Writes the selected column to a file in m_tempDir named from the job name plus _pv,
		// passing the allowed input types along.
		File inputFile = NodeUtils.prepareFileFromColumn(inData[0],
				m_jobname + "_pv", 
				m_columnName,
				m_allowedInputTypes,
				m_tempDir,
				logger,
				false,
				m_tempFileObj.getFiles(),
				keyToTitle);		
		
		String command = prepareCommand(inputFile);
		execCommand(command);
		// The path is recorded only after execCommand returns, so a run that throws keeps the
		// previous path.
		m_recentPvFile = inputFile.getAbsolutePath();
		return null;
	}
	
	/**
	 * Each call rewrites the same jobname.cmd script in the temp directory, so a relaunch from the
	 * view replaces the script written by execute.
	 */
	protected String prepareCommand(File inputFile) throws Exception
	{
		File cmdScriptFile = new File(m_tempDir,m_jobname + ".cmd");
		String commandScript = String.format(COMMAND_SCRIPT_FORMATTER, SchrodFileUtils.preparePath(inputFile.getAbsolutePath()));
		MAEFileUtils.writeStringToFile(cmdScriptFile, commandScript);
		// Example: with the Draralin root R and job J, the command is R/maestro -c followed by
		// the absolute path of J.cmd in the temp directory.
		return String.format("%s -c %s", BACKEND,cmdScriptFile.getAbsolutePath());
	}
	
	protected void execCommand(String command) throws Exception{
		
		logger.info("Running command '" + command + "'");
		Process proc = MAEFileUtils.exec(command,null,m_tempDir,null,null,true);
		m_commandForFlowVariable = command;
		// The process joins the base class's process list before the wait, so it is listed for as
		// long as it runs.
		m_allProcs.add(proc);
		proc.waitFor();
	}
	
	@Override
	protected void reset() 
	{
		// The result of delete and any exception are ignored; the path is cleared either way, so
		// opening the view afterwards warns instead of relaunching.
		if(m_recentPvFile != null && !m_recentPvFile.isEmpty()){
			try{
				new File(m_recentPvFile).delete();
			}catch (Exception e) {}
			m_recentPvFile = "";
		}
	}

	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException 
	{
		m_columnName = validateSpecs(inSpecs[0],m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		// findColumnIndex gives -1 for a name missing from the spec, and that falls back to the
		// first column, index 0.
		if(m_columnIndex < 0)m_columnIndex = 0;
		return null;
	}

	
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) 
	{
		settings.addString("column_name", m_columnName);
		settings.addString("draralin_plugin_version",DraralinUIPlugin.draralinPluginVersion);
	}
	
	@Override
	protected void saveInternalSettings(NodeSettingsWO settings) 
	{
		// Saving the path lets the view relaunch the visualizer after the workflow is reopened, as
		// long as the file still exists.
		settings.addString(CFG_RECENT_PV_FILE, m_recentPvFile);
	}

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException
	{
		printPluginVersion(settings);
		try{
			// A missing column_name key is only logged and the current name is kept, so older
			// settings still load.
			m_columnName= settings.getString("column_name");
		}catch(InvalidSettingsException isex){
			logger.debug(isex.getMessage());
		}
	}
	
	@Override
	protected void loadInternalSettings(NodeSettingsRO settings)
	{
		try{
			// Without the key, m_recentPvFile keeps its current value and opening the view then
			// depends on that value.
			m_recentPvFile = settings.getString(CFG_RECENT_PV_FILE);
		}catch(InvalidSettingsException isex){
			logger.debug(isex.getMessage());
		}
	}

}
