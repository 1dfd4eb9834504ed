/*
 * Outputs a table with no inputs, where each row holds one sketched structure as a SMILES cell and
 * a title string. The structures are a list of "SMILES title" strings stored in the node settings
 * under the same key the dialog writes. `configure` and `execute` both build their table spec from
 * `createSpecs`, so the declared and produced columns match.
 */
package com.draralin.knime.node.twodsketcher;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of 2D Sketcher Node. It outputs <c>SmilesCell</c> with title for sketched structures
 *
 */
public class TwoDSketcherNodeModel extends SchroNodeModel {

	/**
	 * Also used by the dialog as the prefix for its job names.
	 */
	static String nodeName = "TwoDSketcher";
	// data type restriction
	static String[] m_allowedInputTypes = {};
	/**
	 * Passed by the dialog to its superclass as the node's allowed output types.
	 */
	static String[] m_allowedOutputTypes = { "Smiles" };


	// the parameters
	static final int m_numInports = 0, m_numOutports = 1;

	/**
	 * Settings key shared with `TwoDSketcherNodeDialog`, which writes the list that this model
	 * reads back.
	 */
	static final String CFG_SKETCHED_STRUCTURES = "sketched_structure";

	List<String> m_sketchedStructures = new ArrayList<>();

	public static final String OUT_EXT = ".smi";

	/**
	 * Holder for the execution thread.
	 */
	Thread[] m_thread = new Thread[1];

	/**
	 * The node model constructor.
	 */
	protected TwoDSketcherNodeModel(int numViews) {
		super(m_numInports, m_numOutports, numViews);
		m_thread[0] = null;
		m_nodeName = nodeName;
	}

	/**
	 * Creates one output row (SMILES and title) per sketched structure.
	 */
	protected BufferedDataTable[] execute(BufferedDataTable[] inData)
			throws Exception {
		BufferedDataContainer bdc = m_exec.createDataContainer(new DataTableSpec(createSpecs()));

		m_sketchedStructures.forEach(smiles -> {
			// Splits at the first space only, for example "CCO my title" gives SMILES "CCO" and
			// title "my title". Each entry needs a space after the SMILES so the split yields two
			// parts.
			String[] dataArr = smiles.split(" ", 2);

			DataCell[] dc = {
                             MAEFileUtils.createSmilesInstance(dataArr[0].trim()),
                             new StringCell(dataArr[1].trim())
			};
			DataRow row = new DefaultRow(NodeUtils.getNextRowKey(bdc), dc);
			bdc.addRowToTable(row);
		});
		// The container must be closed before `getTable` can return the finished table.
		bdc.close();

		return new BufferedDataTable[] {
		                                 bdc.getTable()
		};
	}

	protected DataColumnSpec[] createSpecs() {
		// The column order here, SMILES and then title, matches the order of cells built in
		// `execute`.
		DataColumnSpecCreator dcsc = new DataColumnSpecCreator("Smiles", SmilesCell.TYPE);
		DataColumnSpec smiCol = dcsc.createSpec();

		dcsc = new DataColumnSpecCreator("Title", StringCell.TYPE);
		DataColumnSpec titleCol = dcsc.createSpec();

		DataColumnSpec[] outputCols = {
		                                smiCol,
		                                titleCol
		};

		return outputCols;
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		DataTableSpec[] dtsArr = { new DataTableSpec(createSpecs()) };

		return dtsArr;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addStringArray(CFG_SKETCHED_STRUCTURES, m_sketchedStructures.toArray(new String[0]));
		// Saves the plugin version next to the list; `loadValidatedSettingsFrom` passes the
		// settings to `printPluginVersion`.
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		printPluginVersion(settings);

		try {
			// Replaces the list with a fixed-size view of the stored array. If the key is absent,
			// the exception is caught and the previous list stays.
			m_sketchedStructures = Arrays.asList(settings.getStringArray(CFG_SKETCHED_STRUCTURES));
		}
		catch (InvalidSettingsException e) {
		}
	}

}
