package com.draralin.knime.node.hartreekcalconverter;

import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodSingleCellFactory;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.container.CellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Replaces one numeric column in place with its values converted between Hartree and kcal/mol.
 */
public class HartreekcalConverterNodeModel extends SchroNodeModel {
  HartreekcalConverterNodeModel thisObj = null;
  static String nodeName = "HartreekcalConverter";

  /** the column types accepted as input and produced as output. */
  static String[] m_allowedInputTypes = new String[] {"Double", "Integer"};
  static String[] m_allowedOutputTypes = new String[] {"Double"};
  static final int m_numInports = 1;
  static final int m_numOutports = 1;
  static final int inPort = 0;
  static final int outPort = 0;

  // Column to convert
  String m_columnName = "";
  int m_columnIndex = 0;
  static String CFG_CONVERSION_TYPE = "conversion_type";

  static final String HARTREE_TO_KCALMOL = "Hartree -> kcal/mol";
  static final String KCALMOL_TO_HARTREE = "kcal/mol -> Hartree";
  static final List<String> m_converters =
      Arrays.asList(new String[] {HARTREE_TO_KCALMOL, KCALMOL_TO_HARTREE});
  String m_conversionType = HARTREE_TO_KCALMOL;

  static final String HARTREE_COL_SUFFIX = " (Hartree)";
  static final String KCALMOL_COL_SUFFIX = " (kcal/mol)";

  /**
   * One Hartree is 627.51 kcal/mol. For example, 0.5 Hartree gives 313.755 kcal/mol, and 10
   * kcal/mol gives about 0.015936 Hartree.
   */
  static final double HARTREE_KCAL_FACTOR = 627.51;

  static String CFG_COLUMN_TO_CONVERT = "column_to_convert";

  /**
   * Constructor for the node model.
   *
   * @param numViews the number of views
   */
  protected HartreekcalConverterNodeModel(final int numViews) {

    // indicate that this node uses NumInports InPorts
    // and NumOutports OutPorts to and from KNIME, respectively.
    super(m_numInports, m_numOutports, numViews);
    thisObj = this;
    logger = NodeLogger.getLogger(HartreekcalConverterNodeModel.class);
  }

  /** {@inheritDoc} */
  @Override
  protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
      final ExecutionContext exec) throws Exception {
    // the logic of this method is in getCell, the method used for
    // ColumnRearranger

    // Create a ColumnRearranger to describe the transformation
    ColumnRearranger rearranger =
        createColumnRearranger(inData[inPort].getDataTableSpec());

    // Create a BufferedDataTable in exec; it holds the input table with the
    // converted column replacing the original one
    BufferedDataTable outputBT =
        exec.createColumnRearrangeTable(inData[inPort], rearranger, exec);

    return new BufferedDataTable[] {outputBT};
  }

  /** {@inheritDoc} */
  @Override
  protected void reset() {
  }

  // the method that actually performs the work.
  // this method is used to create the new column data values.
  public DataCell getCell(final DataRow row, final String newColName) {

    // m_columnIndex is set in configure(), so the row must have the same layout as the spec seen
    // there.
    DataCell cell = row.getCell(m_columnIndex);

    if (cell.isMissing()) {
      // missing input produces missing output
      return cell;
    }

    // extract the numeric value from the cell of the column chosen in the
    // configure() stage, m_columnName.
    Double inpValue = ((DoubleValue) cell).getDoubleValue();
    Double outValue = 0.0;
    // Any type other than HARTREE_TO_KCALMOL divides, so an unrecognised stored type converts from
    // kcal/mol to Hartree.
    if (m_conversionType.equals(HARTREE_TO_KCALMOL)) {
      outValue = inpValue * HARTREE_KCAL_FACTOR;
    } else {
      outValue = inpValue / HARTREE_KCAL_FACTOR;
    }

    return new DoubleCell(outValue);

  }

  private ColumnRearranger createColumnRearranger(final DataTableSpec inSpec) {
    // create a ColumnRearranger, which will control the launching of the work
    // form an input column
    final ColumnRearranger rearranger = new ColumnRearranger(inSpec);

    String colSuffix = m_conversionType.equals(HARTREE_TO_KCALMOL) ? KCALMOL_COL_SUFFIX : HARTREE_COL_SUFFIX;

    // strip the old unit suffix from the column name, ignoring case
    String patternToReplace = m_conversionType.equals(HARTREE_TO_KCALMOL) ? " \\(Hartree\\)" : " \\(kcal/mol\\)";
    // Example: under HARTREE_TO_KCALMOL, "Energy (hartree)" becomes "Energy" and then "Energy
    // (kcal/mol)". This keeps unit suffixes from piling up when conversions are chained.
    final String newColName = Pattern.compile(patternToReplace, Pattern.CASE_INSENSITIVE).matcher(m_columnName).replaceAll("");

    // create the spec for the column
    final DataColumnSpec newColSpec =
        new DataColumnSpecCreator(newColName + colSuffix, DoubleCell.TYPE).createSpec();

    // create the cells that will go into the column
    final CellFactory factory =
        new SchrodSingleCellFactory(thisObj, newColSpec);

    // the converted column replaces the input column in place
    rearranger.replace(factory, m_columnName);
    // The replaced column keeps its position and only its name and values change.
    return rearranger;
  }

  /** {@inheritDoc} */
  @Override
  protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
      throws InvalidSettingsException {

    m_columnName =
        validateSpecs(inSpecs[inPort], m_columnName, m_allowedInputTypes);
    // The index is cached here for getCell, which reads cells by position.
    m_columnIndex = inSpecs[inPort].findColumnIndex(m_columnName);

    // The same rearranger construction used by execute gives the output spec, so configure and
    // execute report matching columns.
    ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);
    DataTableSpec result = rearranger.createSpec();

    return new DataTableSpec[] {result};
  }

  /** {@inheritDoc} */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
    // The column name is written under both keys. Loading prefers "column_name" and falls back to
    // CFG_COLUMN_TO_CONVERT.
    settings.addString("column_name", m_columnName);
    settings.addString(CFG_COLUMN_TO_CONVERT, m_columnName);
    settings.addString(CFG_CONVERSION_TYPE, m_conversionType);
    settings.addString("draralin_plugin_version",
        DraralinUIPlugin.draralinPluginVersion);

  }

  /** {@inheritDoc} */
  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
      throws InvalidSettingsException {
    printPluginVersion(settings);

    try {
      m_columnName = settings.getString("column_name");
    } catch (Exception excc) {
      m_columnName = settings.getString(CFG_COLUMN_TO_CONVERT);
    }

    try {
      // If the key is absent, the current type is kept, which starts as HARTREE_TO_KCALMOL.
      m_conversionType = settings.getString(CFG_CONVERSION_TYPE);
    } catch (Exception excc) {
    }


  }

  /** {@inheritDoc} */
  @Override
  protected void validateSettings(final NodeSettingsRO settings)
      throws InvalidSettingsException {

  }
}
