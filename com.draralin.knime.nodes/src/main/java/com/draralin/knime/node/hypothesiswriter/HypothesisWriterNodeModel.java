/*
 * Writes every non-missing hypothesis cell of one chosen input column into a destination directory
 * and produces no output tables. configure checks the column through the inherited validateSpecs
 * and requires the directory to exist. execute then walks the rows and lets each cell write
 * itself. The settings methods persist the column name and directory under the same keys the
 * dialog reads and writes.
 */
package com.draralin.knime.node.hypothesiswriter;

import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class HypothesisWriterNodeModel extends SchroNodeModel {

	HypothesisWriterNodeModel thisObj = null;
	static String nodeName = "HypothesisWriter";
	public static final String[] m_allowedInputTypes = { "Hypothesis .phypo" };
	String m_columnName = "";
	/**
	 * The dialog reads and writes the directory under this same key, so the two must stay in step.
	 */
	static String CFG_DEST_DIRECTORY = "dest_directory";
	String m_destDirectory = "";

	protected HypothesisWriterNodeModel() {
		// Built with arguments 1 and 0, which fits the single input table read in execute and the
		// null results of execute and configure.
		super(1, 0);
		thisObj = this;
	}

	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {

		// The column is found by the name that configure last stored; configure must run first so
		// the name matches this input.
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
				m_columnName);

		logger.info("Writing Hypothesis files to :'" + m_destDirectory + "'");
		File destDir = new File(m_destDirectory);
		RowIterator ri = inData[0].iterator();
		while (ri.hasNext()) {
			DataRow dr = ri.next();
			DataCell cell = dr.getCell(columnIndex);
			// Missing cells are skipped before the cast, since a missing cell cannot be written as
			// a hypothesis.
			if (cell.isMissing()) {
				continue;
			}
			((HypothesisValue)cell).write(destDir);
		}
		

		return null;
	}

	@Override
	protected void reset() {
	}

	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// The return value of validateSpecs replaces the stored column name.
		m_columnName = validateSpecs(inSpecs[0], m_columnName,
				m_allowedInputTypes);

		if (m_destDirectory == null || m_destDirectory.trim().isEmpty()) {
			throw new InvalidSettingsException(
					"Need to set destination directory");
		}
		File destLoc = new File(m_destDirectory);
		// isDirectory is false both for a path that does not exist and for a regular file, so
		// either case fails configuration.
		if (!destLoc.isDirectory()) {
			throw new InvalidSettingsException(
					"Destination directory does not exist");
		}
		return null;
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		settings.addString("column_name", m_columnName);
		settings.addString(CFG_DEST_DIRECTORY, m_destDirectory);

		// Add Draralin Plugin Version to the settings
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.draralinPluginVersion);

	}

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException {

		printPluginVersion(settings);
		try {
			// A missing column name is tolerated and keeps the previous value, but a missing
			// directory key throws InvalidSettingsException from getString.
			m_columnName = settings.getString("column_name");
		} catch (Exception e) {
		}
		m_destDirectory = settings.getString(CFG_DEST_DIRECTORY);
	}

	@Override
	protected void validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException {

	}

}
