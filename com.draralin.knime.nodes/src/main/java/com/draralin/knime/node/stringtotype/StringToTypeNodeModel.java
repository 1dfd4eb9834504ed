/*
 * Replaces each chosen string column in place with a column of the chosen cell type, building
 * every new cell from the old cell's text. The settings are two index-aligned arrays: column
 * names, and type names that are keys of stringToDataType. configure trims both arrays to the
 * columns present in the input and derives the output spec from a ColumnRearranger. execute
 * rebuilds that rearranger on the real input and applies it. getCells relies on
 * m_columnIndicesToConvert, which only createColumnRearranger fills, so that method must run
 * first.
 */
package com.draralin.knime.node.stringtotype;

import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodMultiCellFactory;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.bio.types.PdbCell;
import org.knime.chem.types.Mol2AdapterCell;
import org.knime.chem.types.SdfAdapterCell;
import org.knime.chem.types.SmilesAdapterCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.CellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Node model of the StringToType node: replaces selected string columns
 * with columns of the chosen cell types.
 */
public class StringToTypeNodeModel extends SchroNodeModel {

	StringToTypeNodeModel thisObj = null;
	static String nodeName="StringToType";
	/**
	 * The dialog's placeholder entry, shown in the combo box; the dialog never saves it as a type.
	 */
	public static final String NO_TYPE_SELECTED = "<no type selected>";

	/**
	 * The keys are the type names stored in settings and offered in the dialog, and insertion
	 * order fixes the combo box order.
	 */
	public static Map<String, DataType> stringToDataType = new LinkedHashMap<String, DataType>();

	static {
		stringToDataType.put("Alignment", AlignmentCell.TYPE);
		stringToDataType.put("Maestro", MaestroCell.TYPE);
		stringToDataType.put("Mol2", Mol2AdapterCell.RAW_TYPE);
		stringToDataType.put("Pdb", PdbCell.TYPE);
		stringToDataType.put("Sdf", SdfAdapterCell.RAW_TYPE);
		stringToDataType.put("Sequence", SequenceCell.TYPE);
		stringToDataType.put("Smiles", SmilesAdapterCell.RAW_TYPE);
		stringToDataType.put("Text", TextFileCell.TYPE);
	}

	/**
	 * Settings keys shared with the dialog, which reads and writes the same two arrays.
	 */
	static String CFG_COLUMNS_TO_CONVERT = "columns_to_convert";
	static String CFG_COLUMNS_TO_CONVERT_TYPE = "columns_to_convert_type";

	/**
	 * Empty defaults, so saving before any load writes two empty arrays.
	 */
	private String[] m_columnNamesToConvert = new String[0];
	private String[] m_columnTypesToConvert = new String[0];

	/**
	 * Stays null until createColumnRearranger runs; entry i is the input position of
	 * m_columnNamesToConvert[i].
	 */
	private int[] m_columnIndicesToConvert = null;

	/**
	 * Constructor for the node model.
	 */
	protected StringToTypeNodeModel() {
		// One input port and one output port.
		super(1, 1);

		logger = NodeLogger.getLogger(StringToTypeNodeModel.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// Rebuilt from the actual input spec so the column indices match the table being
		// converted.
		ColumnRearranger rearranger = createColumnRearranger(inData[0].getDataTableSpec());

		BufferedDataTable outputBT = exec.createColumnRearrangeTable(inData[0], rearranger, exec); 

		return new BufferedDataTable[]{ outputBT };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {

	}

	/**
	 * Entry i of columnNames must describe the same column as m_columnIndicesToConvert[i], since
	 * cells are read by that index and names are used only for the log.
	 */
	public DataCell[] getCells(DataRow row, List<String> columnNames) {
		final int numCells = columnNames.size();
		DataCell[] newCells = new DataCell[numCells];
		DataCell cell = null;
		DataType dType = null;

		for (int i = 0; i < numCells; i++) {
			cell = row.getCell(m_columnIndicesToConvert[i]);

			if (cell.isMissing()) {
				// Missing cells pass through unchanged, with no attempt to convert them.
				newCells[i] = cell;
				continue;
			}

			dType = cell.getType();

			if (!dType.isCompatible(StringValue.class)) {
				logger.error("Column '" + columnNames.get(i) + "' is not of String type");
				// Non-string cells are logged and replaced with a missing cell rather than
				// stopping the node.
				newCells[i] = DataType.getMissingCell();
				continue;
			}

			// The type name is looked up through TypeObject, not stringToDataType, to get the enum
			// that MAEFileUtils builds the cell from.
			NodeUtils.TypeEnum typeEnum = TypeObject.get(m_columnTypesToConvert[i]).getTypeEnum();
			String cellStr = ((StringValue) cell).getStringValue();
			newCells[i] = MAEFileUtils.createInstanceWithType(typeEnum, cellStr, null, logger);
		}

		return newCells;
	}

	private ColumnRearranger createColumnRearranger(DataTableSpec inSpec) {
		final int numCells = m_columnNamesToConvert.length;
		DataColumnSpec[] newColSpecs = new DataColumnSpec[numCells];
		m_columnIndicesToConvert = new int[numCells];

		for (int i = 0; i < numCells; i++) {
			// The new spec keeps the original column name, so the column is replaced under the
			// same name with its new type.
			newColSpecs[i] = new DataColumnSpecCreator(m_columnNamesToConvert[i], stringToDataType.get(m_columnTypesToConvert[i])).createSpec();
			// For input columns [id, smi, name] and selection {smi:Smiles}, the indices become [1]
			// and the output spec is [id, smi as Smiles, name].
			m_columnIndicesToConvert[i] = inSpec.findColumnIndex(m_columnNamesToConvert[i]);
		}

		CellFactory factory = new SchrodMultiCellFactory(this, newColSpecs, Arrays.asList(m_columnNamesToConvert));

		ColumnRearranger rearranger = new ColumnRearranger(inSpec);
		// Replaces the columns at those indices in place, one new spec per index in the same
		// order.
		rearranger.replace(factory, m_columnIndicesToConvert);

		return rearranger;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// get only those columns to convert that are present in the input table
		List<String> availableColumnNames = new ArrayList<String>();
		List<String> availableColumnTypes = new ArrayList<String>();

		// This overwrites the stored arrays themselves, so names missing from the input are
		// dropped from the settings saved afterwards.
		for (int idx = 0; idx < m_columnNamesToConvert.length; idx++) {
			if (inSpecs[0].containsName(m_columnNamesToConvert[idx])) {
				availableColumnNames.add(m_columnNamesToConvert[idx]);
				availableColumnTypes.add(m_columnTypesToConvert[idx]);
			}
		}

		m_columnNamesToConvert = availableColumnNames.toArray(new String[]{});
		m_columnTypesToConvert = availableColumnTypes.toArray(new String[]{});

		ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);

		// Builds the output spec without touching any data.
		DataTableSpec result = rearranger.createSpec();

		return new DataTableSpec[]{ result };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addStringArray(CFG_COLUMNS_TO_CONVERT, m_columnNamesToConvert);
		settings.addStringArray(CFG_COLUMNS_TO_CONVERT_TYPE, m_columnTypesToConvert);

		// The plugin version is stored next to the conversion settings.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		printPluginVersion(settings);

		m_columnNamesToConvert = settings.getStringArray(CFG_COLUMNS_TO_CONVERT);
		m_columnTypesToConvert = settings.getStringArray(CFG_COLUMNS_TO_CONVERT_TYPE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Validation only checks that both keys can be read as string arrays; the values are not
		// kept.
		settings.getStringArray(CFG_COLUMNS_TO_CONVERT);
		settings.getStringArray(CFG_COLUMNS_TO_CONVERT_TYPE);
	}
}
