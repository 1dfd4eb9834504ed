/*
 * Writes the chosen structure column to a file, runs the external BACKEND program to build a new
 * project in the temp directory or append to an existing one, and waits for it to exit. configure
 * resolves the column and requires a project path when appending is selected. execute builds the
 * command with prepareCommand, runs it with execCommand, and then records the project path in
 * m_recentProjectUrl, which the factory's view reopens. That path is kept by saveInternalSettings
 * and loadInternalSettings and cleared by reset. User settings use the same keys as the dialog.
 */
package com.draralin.knime.node.canvasrun;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of Canvas.
 * 
 * @headless Missing Reason: This node depends on Canvas.
 */
public class CanvasRunNodeModel extends SchroNodeModel
{
	/**
	 * These names are handed to the dialog and to prepareFileFromColumn; TYPE_TO_OPTION maps the
	 * three structure kinds to their command-line flags.
	 */
	static String[] m_allowedInputTypes = { "Maestro", "Sdf", "Smiles" };
	static String[] m_allowedOutputTypes = {};
	static final int m_numInports = 1;
	static final int m_numOutports = 0;

	// the column holding the input structures
	String m_columnName = "";
	/**
	 * Falls back to 0 in configure when the column name is not found.
	 */
	int m_columnIndex = 0;

	/**
	 * Executable path joined from an install root held in MAEFileUtils; the factory's view
	 * launches the same path.
	 */
	static final String BACKEND = SchrodFileUtils.pathJoin(new String[] { MAEFileUtils.draralin, "canvas" });

	static final String CFG_USE_EXISTING_PROJ      = "use_existing_project";
	boolean	m_useExistingProj = false;

	static final String CFG_PROJECT_URL = "project_url";
	String m_projectUrl = "";
	
	static final String CFG_CURRENT_URL = "current_url";
    /**
     * Project path from the last run whose process exited with 0; empty means there is nothing to
     * reopen.
     */
    String m_recentProjectUrl = "";

	//	list of Options and Input Types
	static final Map<NodeUtils.TypeEnum, String> TYPE_TO_OPTION = new HashMap<>();
	static {
		TYPE_TO_OPTION.put(NodeUtils.TypeEnum.MAESTRO, "-mae");
		TYPE_TO_OPTION.put(NodeUtils.TypeEnum.SD, "-sd");
		TYPE_TO_OPTION.put(NodeUtils.TypeEnum.SMILES, "-smi");
	}

	/**
	 * Constructor for the node model.
	 */
	protected CanvasRunNodeModel(final int numViews)
	{
		super(m_numInports, m_numOutports, numViews);
		setAsFreeNode(true);
		m_nodeName = "RunCanvas";
		m_backendForFlowVariable = BACKEND;
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception
	{
		// Returns before any file is written, so no project is recorded.
		if (GraphicsEnvironment.isHeadless())
		{
			// Canvas cannot be launched without a display
			return new BufferedDataTable[0];
		}
		
		//  Write column to a structure file
	    File inputFile = NodeUtils.prepareFileFromColumn(inData[0],
				m_jobname, m_columnName, m_allowedInputTypes, m_tempDir, logger);
		// For a new project with m_jobname "job1", this gives <m_tempDir>/job1.cnv.
		String projectURL = m_useExistingProj? m_projectUrl : new File(m_tempDir, m_jobname + ".cnv" ).getAbsolutePath();
		String command = prepareCommand(inData[0], inputFile, projectURL);
		// execCommand throws on a nonzero exit, so the recent-project path below is set only after
		// the process succeeds.
		execCommand(command);
		
		//  Additional init
		m_recentProjectUrl = projectURL;
		return null;
	}

	protected String prepareCommand(final BufferedDataTable inData, final File inputFile, final String projectURL)
	{
		// Uses m_columnIndex as resolved by configure, so configure must have run first.
		TypeObject inputTypeObj = TypeObject.get(inData.getDataTableSpec().getColumnSpec(m_columnIndex).getType());

		// For an SD column this gives, for example, "<BACKEND> -sd /tmp/in.sdf -proj /tmp/job1.cnv
		// -autodelete".
		String command = String.format("%s %s %s -proj %s -autodelete", BACKEND, TYPE_TO_OPTION.get(inputTypeObj.getTypeEnum()), inputFile.getAbsolutePath(), projectURL);
		
		if ( m_useExistingProj ) {
		    // Only when appending, so the structures are added to the existing project instead of
		    // creating it.
		    command += " -append ";
		}
		return command;
	}

	protected void execCommand(final String command) throws Exception
	{
		logger.info("Running command '" + command + "'");
		Process proc = MAEFileUtils.exec(command, null, m_tempDir, null, null, true);

		//	Additioanl definitions
		m_commandForFlowVariable = command;

		// The process is added to the base class's m_allProcs before the blocking wait.
		m_allProcs.add(proc);
		// wait to complete
		int exitCode = proc.waitFor();
		// waitFor blocks the executing thread; any nonzero status fails the execution.
		if (exitCode != 0) {
			throw new Exception("Canvas exited with status " + exitCode);
		}
	}

	@Override
	protected void reset()
	{
		// Clearing the path makes the view warn instead of reopening a project from before the
		// reset.
		m_recentProjectUrl = "";
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException
	{
		// validateSpecs may return a different name than the stored one; if the name is still not
		// found, index -1 is replaced by 0.
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		if (m_columnIndex < 0) {
			m_columnIndex = 0;
		}
		
		
		// Only emptiness is checked here; existence is checked by the dialog when it saves.
		if ( m_useExistingProj ) {
			if ( m_projectUrl == null || m_projectUrl.trim().isEmpty() ) {
				throw new InvalidSettingsException("An existing canvas project must be provided as 'Use exising project' is selected.'");
			}
		} 
		return null;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
	{
	    //	Save test parameters, so that to restore when it is reloaded
		settings.addString("column_name", m_columnName);
		settings.addBoolean(CFG_USE_EXISTING_PROJ, m_useExistingProj);
		settings.addString(CFG_PROJECT_URL, m_projectUrl);
		
		
		// Written so validateSettings can compare it with the running bundle's version.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}
	
	protected void saveInternalSettings(final NodeSettingsWO settings)
    {
		// Persists the recent project so the view can reopen it after the workflow is reloaded.
		settings.addString(CFG_CURRENT_URL,  m_recentProjectUrl);
	}
	

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException
	{
		printPluginVersion(settings);
		
		try
		{
			// Each key is read on its own; a missing key keeps the current field value and is only
			// logged at debug level.
			m_columnName = settings.getString("column_name");
		}
		catch (final InvalidSettingsException isex)
		{
			logger.debug(isex.getMessage());
		}

		try
		{
			m_useExistingProj = settings.getBoolean(CFG_USE_EXISTING_PROJ);
		}
		catch (final InvalidSettingsException isex)
		{
			logger.debug(isex.getMessage());
		}
		
		try
        {
            m_projectUrl = settings.getString(CFG_PROJECT_URL);
        }
        catch (final InvalidSettingsException isex)
        {
            logger.debug(isex.getMessage());
        }
	}
	
	@Override
	protected void loadInternalSettings(final NodeSettingsRO settings) {
	    String currentURL;
        try
        {
            currentURL = settings.getString(CFG_CURRENT_URL);
            // A stored empty value does not overwrite the field.
            if ( currentURL != null && !currentURL.isEmpty() ) {
                m_recentProjectUrl = currentURL;
            }
        }
        catch (final InvalidSettingsException isex)
        {
            logger.debug(isex.getMessage());
        }
	   
	}
	

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException
	{
		String loadedVersionString = "";

		try
		{
			// A missing version leaves an empty string, which is logged as a node created before
			// the version was recorded.
			loadedVersionString = settings.getString("draralin_plugin_version");
		}
		catch (final Exception e)
		{
			// Do nothing: versionString set to an empty string
		}

		try
		{
			// A version mismatch is only logged and never rejects the settings.
			final String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");

			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)
			{
				logger.info("Validating node that was created before Draralin nodes v" + "10036" + ", current version='"
						+ currentVersionString + "'");
			}
			else
			{
				if (!currentVersionString.equals(loadedVersionString))
				{
					logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			}
		}
		catch (final Exception e)
		{
			//	Ignore any exception, except InvalidSettingsException
		}

		//	column name is optional
		try
		{
			// Read only as a probe; any failure is swallowed.
			settings.getString("column_name");
		}
		catch (final Exception e)
		{
		}

		// These two reads are the only checks that can reject settings: a missing key throws
		// InvalidSettingsException.
		settings.getBoolean(CFG_USE_EXISTING_PROJ);
		settings.getString(CFG_PROJECT_URL);
	}
}
