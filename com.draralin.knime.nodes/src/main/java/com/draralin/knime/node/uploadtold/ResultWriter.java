package com.draralin.knime.node.uploadtold;

import com.draralin.knime.type.hypothesis.HypothesisCell;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.surface.SurfaceCell;
import com.draralin.knime.type.surface.SurfaceValue;
import com.draralin.knime.util.DataCellUtils;
import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchrodCSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;
import org.knime.base.data.xml.SvgCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;
import org.knime.filehandling.core.data.location.cell.SimpleFSLocationCell;
import org.knime.filehandling.core.data.location.cell.SimpleFSLocationCellFactory;

/**
 * Writes results.csv with one record per row, or one per structure in the ligand cell, and writes
 * cell contents to separate files. When post-processing is needed it also writes specs.json and
 * the user script.
 */
public class ResultWriter
{
    public static NodeLogger LOGGER = NodeLogger.getLogger(ResultWriter.class);

    private ExecutionContext m_exec;
    private BufferedDataTable m_table;
    private String m_corpIdColumn = null;
    private EntryType m_entryType = null;
    private String m_userPymolScript = "";
    private boolean m_prefixRowIdColumn = true;
    /**
     * Stays -1 without a Maestro column. Otherwise it holds the index of the first Maestro column,
     * and any later Maestro columns keep empty fields.
     */
    private int m_ligandColumn = -1;

    static final String RESULTS_FILE = "results.csv";
    static final String SPECS_FILE = "specs.json";
    static final String USER_PYMOL_SCRIPT = "user_script.pml";
    public static final String CORPORATE_ID = "Corporate ID";
    static final String ENTRY_TYPE = "entry_type";
    static final String ROW_ID_COLUMN = "RowId";
    static final String COLUMNS = "columns";
    static final String COLUMN_NAME = "column_name";
    static final String COLUMN_TYPE = "column_type";

    public ResultWriter(ExecutionContext exec, BufferedDataTable bdt, String corpIdColumn, EntryType entryType)
    {
	m_exec = exec;
	m_table = bdt;
	m_corpIdColumn = corpIdColumn;
	m_entryType = entryType;
	setLigandColumn();
    }

    private void setLigandColumn()
    {
	List<Integer> maeCols = NodeUtils.getMatchingColumns(m_table.getDataTableSpec(), MaestroCell.TYPE);
	if (!maeCols.isEmpty())
	{
	    m_ligandColumn = maeCols.get(0);
	}
    }

    protected boolean hasLigandColumn()
    {
	if (m_ligandColumn >= 0)
	    return true;
	return false;
    }

    public void setUserPyMOLScript(String script)
    {
	m_userPymolScript = script;
    }

    public void prefixRowIdColumn(boolean prefixRowId)
    {
	m_prefixRowIdColumn = prefixRowId;
    }

    public boolean rowIdColumn()
    {
	return m_prefixRowIdColumn;
    }

    /**
     * Writes the specs.json file with the entry type and the column names and types.
     * 
     * @throws IOException The IO Exception if any
     */
    protected void writeSpecs() throws IOException
    {
	DataTableSpec dts = m_table.getDataTableSpec();
	// The relative path puts specs.json in the working directory, not beside the results file. The
	// same holds for the script and the cell files.
	FileWriter specsFileWriter = new FileWriter(SPECS_FILE);
	JSONWriter specsJsonWriter = new JSONWriter(specsFileWriter);

	try
	{
	    specsJsonWriter.object();
	    specsJsonWriter.key(ENTRY_TYPE);
	    specsJsonWriter.value(m_entryType.internalName());
	    specsJsonWriter.key(COLUMNS);
	    JSONArray columns = new JSONArray();
	    JSONObject column = null;
	    // This column list must match writeHeader: the same optional RowId first and the same
	    // Corporate ID rename.
	    if (rowIdColumn())
	    {
		column = new JSONObject();
		column.put(COLUMN_NAME, ROW_ID_COLUMN);
		column.put(COLUMN_TYPE, StringCell.TYPE.getName());
		columns.put(column);
	    }
	    for (String name : dts.getColumnNames())
	    {
		String type = dts.getColumnSpec(name).getType().getName();
		if (name.equals(m_corpIdColumn))
		{
		    name = CORPORATE_ID;
		}
		column = new JSONObject();
		column.put(COLUMN_NAME, name);
		column.put(COLUMN_TYPE, type);
		columns.put(column);
	    }
	    specsJsonWriter.value(columns);
	    specsJsonWriter.endObject();
	}
	catch (JSONException jex)
	{
	    LOGGER.errorWithFormat("Error in writing %s file. %s", SPECS_FILE, jex.getMessage());
	    throw new IOException(jex);
	}
	finally
	{
	    // The writer is closed whether or not writing succeeded.
	    specsFileWriter.close();
	}
    }

    protected void writeUserPyMOLScript() throws IOException
    {
	// An empty script produces no file.
	if (m_userPymolScript.isEmpty())
	    return;
	File userScriptFile = new File(USER_PYMOL_SCRIPT);
	MAEFileUtils.writeStringToFile(userScriptFile, m_userPymolScript + "\n");
    }

    protected void writeHeader(SchrodCSVWriter csvWriter) throws IOException
    {
	DataTableSpec dts = m_table.getDataTableSpec();
	List<String> columnNames = new ArrayList<>();
	if (rowIdColumn())
	{
	    columnNames.add(ROW_ID_COLUMN);
	}
	dts.forEach((DataColumnSpec dcs) -> {
	    String columnName = dcs.getName();
	    if (columnName.equals(m_corpIdColumn))
	    {
		columnName = CORPORATE_ID;
	    }
	    columnNames.add(columnName);
	});
	csvWriter.printRecord(columnNames);
    }

    /**
     * It gets the Hypothesis file name from the hypothesis column and append it to the "columns" 
     * 
     * @param cell Hypothesis Cell
     * @param columns The column strings the file name is appended to
     */
    protected void appendHypothesisColumn(DataCell cell, List<String> columns)
    {
	HypothesisValue hypoCell = (HypothesisValue) cell;
	String hypoName = hypoCell.getName();
	File hypoFile = new File(hypoName + ".phypo");
	// Reuses a non-empty "<name>.phypo" already in the working directory. Otherwise the cell is
	// written to "." and the returned file is used.
	if (!hypoFile.exists() || hypoFile.length() <= 0)
	{
	    hypoFile = hypoCell.write(new File(".")).get();
	}
	if (!hypoFile.exists() || hypoFile.length() <= 0)
	{
	    LOGGER.errorWithFormat("Error in writing Hypothesis file for Hypothesis id %s", hypoName);
	    // The empty field keeps later fields aligned with the header.
	    columns.add("");
	}
	else
	{
	    columns.add(hypoFile.getName());
	}
    }

    /**
     * It writes the surface file from the surface column and append it to the "columns" 
     * 
     * @param cell The Surface Cell
     * @param columns The column string where the surface file name gets appended 
     * @param rowKey The RowId of the DataTable row that the surface cell belongs to 
     */
    protected void appendSurfaceColumn(DataCell cell, List<String> columns, String rowKey)
    {
	SurfaceValue sCell = (SurfaceValue) cell;
	// A unique name keeps two surface cells in the same row from overwriting each other.
	File surfaceFile = new File(GlobalUtils.getUniqueName(rowKey + "_") + ".vis");
	sCell.write(surfaceFile);
	if (!surfaceFile.exists() || surfaceFile.length() <= 0)
	{
	    LOGGER.errorWithFormat("Error in writing Surface file for row %s", rowKey);
	    columns.add("");
	}
	else
	{
	    columns.add(surfaceFile.getName());
	}
    }

    /**
     * Writes each CT of the ligand cell to a file and a record per CT to the result.csv
     * 
     * @param csvWriter Writer object to write *.csv file 
     * @param row Data row to be written
     * @param columns String object representing columns that must not be written again for each conformer in ct table
     */
    protected void appendMaestroColumn(SchrodCSVWriter csvWriter, DataRow row, List<String> columns)
    {
	String rowKey = row.getKey().getString();
	MaestroCell maeCell = (MaestroCell) row.getCell(m_ligandColumn);
	String cellStr = maeCell.getMaestroValue();
	int numCTs = MAEFileUtils.computeMaestroNumCTsInString(cellStr);

	BufferedReader cellReader = new BufferedReader(new StringReader(cellStr));
	try
	{
	    int count = 1;
	    Iterator<String> cellIterator = MAEFileUtils.parseBufferReaderForCTsIterator(m_exec, cellReader, null);
	    while (cellIterator.hasNext())
	    {
		String ctStr = cellIterator.next();
		// One structure gives "<rowKey>.mae". Several give "<rowKey>_1.mae", "<rowKey>_2.mae", and
		// so on, each on its own record that repeats the other fields.
		String fileName = numCTs == 1 ? String.format("%s%s", rowKey, ".mae") : String.format("%s_%s%s", rowKey, count++, ".mae");
		File ctFile = new File(fileName);
		// Prefixing the Maestro header lets each structure file be read on its own.
		ctStr = MAEFileUtils.maestroHeader + ctStr;
		try
		{
		    MAEFileUtils.writeStringToFile(ctFile, ctStr);
		}
		catch (IOException ioex)
		{
		    throw ioex;
		}
		// The row id, if present, shifts the ligand column by one
		columns.set(rowIdColumn() ? m_ligandColumn + 1 : m_ligandColumn, fileName);
		csvWriter.printRecord(columns);
	    }
	}
	catch (Exception ex)
	{
	    throw new RuntimeException(ex);
	}
    }

    /**
     * Checks if results need to be post processed while being uploaded to LiveDesign
     */
    protected boolean needsPostProcess()
    {
	List<Integer> surfaceColumns = NodeUtils.getMatchingColumns(m_table.getDataTableSpec(), SurfaceCell.TYPE);
	List<Integer> HypothesisColumns = NodeUtils.getMatchingColumns(m_table.getDataTableSpec(), HypothesisCell.TYPE);

	// Post-processing is needed when the entry type requires it or the table has any surface or
	// hypothesis column.
	if (!m_entryType.needsPostProcess() && surfaceColumns.isEmpty() && HypothesisColumns.isEmpty())
	    return false;
	return true;
    }

    public void write(File resultsFile) throws Exception
    {
	LOGGER.infoWithFormat("Writing the %s and other files from the input table", resultsFile.getAbsolutePath());

	SchrodCSVWriter csvWriter = new SchrodCSVWriter(resultsFile);
	try
	{
	writeHeader(csvWriter);

	for (DataRow row : m_table)
	{
	    List<String> columns = new ArrayList<>();
	    String rowKey = row.getKey().getString();
	    if (rowIdColumn())
	    {
		columns.add(rowKey);
	    }
	    // Each branch adds exactly one field, which keeps positions in line with the header and
	    // the ligand index. A cell of any other type, missing or not, adds an empty field.
	    row.forEach(cell -> {
		DataType dType = cell.getType();
		if (dType.equals(StringCell.TYPE))
		{
		    columns.add(((StringCell) cell).getStringValue());
		}
		else if (dType.equals(IntCell.TYPE))
		{
		    columns.add(Integer.toString(((IntCell) cell).getIntValue()));
		}
		else if (dType.equals(DoubleCell.TYPE))
		{
		    columns.add(Double.toString(((DoubleCell) cell).getDoubleValue()));
		}
		else if (dType.equals(PNGImageCellFactory.TYPE) || dType.equals(SvgCellFactory.TYPE))
		{
		    String basename = GlobalUtils.getUniqueName(rowKey + '_');
		    File imgFile = DataCellUtils.writeCellToFile(cell, new File("."), basename);
		    columns.add(imgFile == null ? "" : imgFile.getName());
		}
		else if (dType.equals(SimpleFSLocationCellFactory.TYPE))
		{
		    columns.add(((SimpleFSLocationCell) cell).getFSLocation().getPath());
		}
		else if (dType.equals(HypothesisCell.TYPE))
		{
		    appendHypothesisColumn(cell, columns);
		}
		else if (dType.equals(MaestroCell.TYPE))
		{
		    // This is a placeholder that appendMaestroColumn overwrites with each structure file
		    // name.
		    columns.add("");
		}
		else if (dType.equals(SurfaceCell.TYPE))
		{
		    appendSurfaceColumn(cell, columns, rowKey);
		}
		else
		{
		    columns.add("");
		}
	    });
	    // Here appendMaestroColumn prints the records, so a ligand cell with no structures leaves
	    // its row out of the CSV.
	    if (hasLigandColumn() && !row.getCell(m_ligandColumn).isMissing())
	    {
		appendMaestroColumn(csvWriter, row, columns);
	    }
	    else
		csvWriter.printRecord(columns);
	}
	}
	finally
	{
	    csvWriter.close();
	}
	// The specs and script files are written only after the CSV is closed, and only when
	// post-processing is needed.
	if (needsPostProcess())
	{
	    writeSpecs();
	    writeUserPyMOLScript();
	}
    }
}
