package com.draralin.knime.node.fpreader;

import com.draralin.knime.node.singlefilereader.SingleFileReaderModel;
import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.TypeObject;

import java.net.MalformedURLException;
import java.util.Hashtable;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of FingerprintReader.
 * 
 */
public class FingerprintReaderNodeModel extends SingleFileReaderModel
{
    /**
     * @deprecated This parameter is used here only to support reading older
     * workflows.
     */
    @Deprecated
    private static final String CFG_FINGERPRINT_FILE_NAME = "fingerprint_reader_file_name";

    /**
     * Node name passed to the superclass by both constructors.
     */
    static final String NODE_NAME = "FingerPrintReader";

    protected static final NodeUtils.TypeEnum TYPE_ENUM = NodeUtils.TypeEnum.FINGERPRINT;

    protected static final DataType DATA_TYPE = FingerPrintCell.TYPE;
    
    /**
     * Column property key whose value is the precision as a decimal string, e.g. precision 32 is
     * stored as "32".
     */
    protected static final String FP_PRECISION_PROPERTY = "fingerprint_precision";

    /**
     * Constructor for the class.
     */
    public FingerprintReaderNodeModel()
    {
        super(NODE_NAME, TYPE_ENUM, DATA_TYPE);
    }

    public FingerprintReaderNodeModel(NodeCreationContext context)
    {
        super(NODE_NAME, TYPE_ENUM, DATA_TYPE);
        // The context URL becomes the input file. The no-argument constructor leaves m_fileName to
        // be set from the settings.
        m_fileName = context.getUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] populateOutputTable() throws Exception
    {
        checkDraralin();
        // Runs before validation, which is handed m_tempDir.
        setTempFile();

        String filePath = "";
        try
        {
            // Only a URL that denotes a local file gives a path here. Any other URL surfaces as an
            // IllegalArgumentException, which is rethrown with a message.
            filePath = FileUtil.getFileFromURL(m_fileName).getAbsolutePath();
        }
        catch (IllegalArgumentException iaEx)
        {
            throw new Exception(
                    "The specified URL does not denote a local file:" + iaEx.getMessage());
        }

        int precision = MAEFileUtils.validateCanvasBinaryFingerprintFile(filePath, null, logger, m_tempDir, null);

        // The validator returns the precision, so zero or a negative value marks the file as
        // invalid.
        if (precision <= 0)
        {
            throw new InvalidSettingsException(
                    String.format("File '%s' is not a valid canvas binary fingerprint", m_fileName));
        }

        // The bytes are read through the URL, not the resolved path. An empty result becomes a
        // missing cell instead of a FingerPrintCell.
        byte[] fpData = MAEFileUtils.readBinaryFileIntoArray(m_fileName);

        DataCell fpCell = null;
        if (fpData.length > 0)
        {
            fpCell = new FingerPrintCell(precision, fpData);
        }
        else
        {
            fpCell = DataType.getMissingCell();
        }

        // Create an output data container using the output data
        // table spec built for this precision
        BufferedDataContainer bdc = m_exec.createDataContainer(createDataTableSpec(precision)[0]);

        // Add cell content for the only row we are writing, including the
        // fingerprint data embedded in the fpCell
        // using the raw byte array read from the file
        DataCell[] cells = new DataCell[1];
        cells[0] = fpCell;

        // Create the real output row (actually, make the default cell of a
        // single column that will hold the byte file fingerprint).
        DataRow row = new DefaultRow(new RowKey("Row" + 0), cells);
        // add row to table
        bdc.addRowToTable(row);
        // Close output "table"
        bdc.close();

        // Get a BufferedDataTable to return with all rows in bdc.
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        // The table is only taken after the container has been closed.
        outputBT[0] = bdc.getTable();
        return outputBT;
    }

    /**
     * Builds a one-column spec using the type's default column name and m_outDataType. The
     * precision is attached as a column property, so it is visible from the spec without reading
     * the cell.
     */
    protected DataTableSpec[] createDataTableSpec(int precision)
    {
        int numCols = 1;
        TypeObject tObj = TypeObject.get(m_typeEnum);
        DataColumnSpec[] dcs = new DataColumnSpec[numCols];

        DataColumnSpecCreator dcsc = new DataColumnSpecCreator(tObj.getDefaultColumnName(), m_outDataType);
        Hashtable<String, String> outProps = new Hashtable<String, String>();
        outProps.put(FP_PRECISION_PROPERTY, String.valueOf(precision));

        dcsc.setProperties(new DataColumnProperties(outProps));
        dcs[0] = dcsc.createSpec();

        DataTableSpec[] dts = new DataTableSpec[1];
        dts[0] = new DataTableSpec(dcs);

        return dts;
    }

    /**
     * When the current settings fail to load, the deprecated file-name key is tried instead. If
     * that key is absent too, getString throws InvalidSettingsException to the caller.
     */
    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
            throws InvalidSettingsException
    {

        try
        {
            super.loadValidatedSettingsFrom(settings);
        }
        catch (InvalidSettingsException ex)
        {
            // candidate old setting to recover from
            String sUrl = settings.getString(CFG_FINGERPRINT_FILE_NAME);
            // An empty stored name clears the file instead of being parsed as a URL.
            if (sUrl.isEmpty())
            {
                m_fileName = null;
            }
            else
            {
                try
                {
                    m_fileName = MAEFileUtils.textToURL(sUrl);
                }
                catch (MalformedURLException e)
                {
                    // A malformed stored URL is reported as a settings error, keeping only the
                    // message.
                    throw new InvalidSettingsException(e.getMessage());
                }
            }
        }
    }
}
