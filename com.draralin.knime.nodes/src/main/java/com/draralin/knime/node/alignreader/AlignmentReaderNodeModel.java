/*
 * Reads alignment records from the file at the configured URL and writes them to a one-column
 * table of AlignmentCell values. A file whose name ends in ".fasta" is first converted into a
 * temporary native-format file by the external seqconvert utility, run in the temp directory set
 * in the preferences. Other files are read directly. Records matching "f_psp_align" are parsed
 * with the start and total settings. They are either joined into one cell or written one per row,
 * depending on m_loadIntoOneCell. Property names gathered from every record are attached
 * afterwards to the output column as a tab-separated "ct_fields" property.
 */
package com.draralin.knime.node.alignreader;

import com.draralin.knime.node.singlefilereader.PartialFileReaderModel;
import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.knime.base.node.util.BufferedFileReader;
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
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.util.FileUtil;

/**
 * The Alignment Reader reads alignment_block messages from structure files.
 * 
 */
public class AlignmentReaderNodeModel extends PartialFileReaderModel {

    static final String NODE_NAME = "AlignmentReader";
    /**
     * AlignmentReaderNodeDialog also reads TYPE_ENUM to build the description of its file filter.
     */
    protected static final NodeUtils.TypeEnum TYPE_ENUM = NodeUtils.TypeEnum.ALIGNMENT;

    protected static final DataType DATA_TYPE = AlignmentCell.TYPE;

    /**
     * Constructor for the node model.
     */
    protected AlignmentReaderNodeModel() {
        // Hands the node name, type enum and cell type to the partial-reader base class, which
        // owns m_frSettings.
        super(NODE_NAME, TYPE_ENUM, DATA_TYPE);
    }

	public AlignmentReaderNodeModel(NodeCreationContext context) {
		super(NODE_NAME, TYPE_ENUM, DATA_TYPE, context);
	}
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {
        exec.setProgress(0.01, "Starting to parse input...");
        // The temp directory comes from the "temp.dir" preference. Nothing is read unless it names
        // an existing directory; otherwise the exception at the end is thrown.
        String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDir = new File(tmpDirStr);
        // Collects every temp file as soon as it is created, so the finally block can delete them
        // even if a later step fails.
        Vector<File> allTempFiles = new Vector<File>();
        if (tmpDir.exists() && tmpDir.isDirectory()) {
            // Declared outside the try block so that finally can close it. Each use casts it to
            // BufferedReader.
            Object inReader = null;
          try {
            URL url = m_frSettings.getDataFileLocation();
            try {
                // check if the URL points to a readable file
                FileUtil.openStreamWithTimeout(url).close();
            } catch (IOException ex) {
                // An unreachable URL is reported as a settings error before any temp file is
                // created.
                throw new InvalidSettingsException("Cannot access '" + url + "': " + ex.getMessage(), ex);
            }
            String inFileName = null;
            // For file URLs only the path is kept, so it can be opened as a local File below. For
            // other protocols the full URL string is kept and later tested as a File path.
            if (url.getProtocol().equals("file")) {
                inFileName = url.getPath();
            } else {
                inFileName = url.toString();
            }

            int dotIndex = inFileName.lastIndexOf(".");
            // Example: "/data/set.FASTA" gives ".fasta". A name with no dot gives "", which takes
            // the non-FASTA path.
            String ext = dotIndex >= 0 ? inFileName.substring(dotIndex).toLowerCase() : "";
            // Set to true only when seqconvert has already applied the start/total range. The
            // converted file is then parsed from record 1 with no further start offset.
            boolean shouldReadInAll = false;
            if (ext.equals(".fasta")) {
                checkDraralin();
                File tmpInFile = null;
                try {
                    // Receives the converter output. It is registered for cleanup at once, so it
                    // is deleted even if conversion fails.
                    tmpInFile = File.createTempFile("AlignmentReader_in_", ".mae", tmpDir);
                    allTempFiles.add(tmpInFile);
                    String draralinDir = MAEFileUtils.getenv("DRARALIN");
                    // check if the URL points to a local readable file in order to reuse it
                    File inFile = new File(inFileName);
                    if (!inFile.exists() || inFile.getAbsoluteFile().toString().indexOf('\'') >= 0) {
                        inFile = File.createTempFile("AlignmentReader_in_", ".fasta", tmpDir);
                        allTempFiles.add(inFile);
                        // File does not exist locally or its path cannot be quoted on the command line,
                        // so read it through the URL and write a local copy
                        FileWriter fwInFile = new FileWriter(inFile);
                        // The whole remote content is buffered in memory and then written out in
                        // one call.
                        BufferedReader reader = null;
                        try {
                            reader = BufferedFileReader.createNewReader(url);
                            char[] buff = new char[1024];
                            StringBuilder data = new StringBuilder();
                            int read;
                            while ((read = reader.read(buff)) > 0) {
                                data.append(buff, 0, read);
                                Arrays.fill(buff, '\0');
                            }
                            fwInFile.write(data.toString());
                        } finally {
                            // The nested finally closes the reader even if closing the writer
                            // throws.
                            try {
                                fwInFile.close();
                            } finally {
                                if (reader != null) {
                                    reader.close();
                                }
                            }
                        }

                    }
                    String filterString = "";
                    boolean cont = true;
                    boolean first = true;
                    // Example with start 5, total 10 and importToEnd false: the first pass uses
                    // "-start 5 -total 10 ". If that leaves the output missing or empty, the
                    // second pass uses "-start 5 ".
                    boolean includeTotal = true;
                    // retry once without "-total" if the first conversion produced no output
                    while (cont) {
                        // When all structures are imported, filterString stays empty and
                        // shouldReadInAll stays false, so the parse further down follows the
                        // settings unchanged.
                        if (!m_frSettings.m_importAllStructures) {
                            if (!m_frSettings.m_importToEnd && includeTotal) {
                                filterString =
                                        "-start " + m_frSettings.m_startLigand + " -total " + m_frSettings.m_totalLigand
                                                + " ";
                            } else {
                                filterString = "-start " + m_frSettings.m_startLigand + " ";
                            }
                            shouldReadInAll = true;
                        }
                        // Every path is wrapped in single quotes, which is why input paths
                        // containing a quote were copied to a temp file first.
                        String cmdline =
                                "'" + draralinDir + MAEFileUtils.separator + "utilities" + MAEFileUtils.separator
                                        + "seqconvert' -ali " + filterString + " -ifasta '"
                                        + inFile.getAbsoluteFile().toString() + "' -onative '" + tmpInFile.toString()
                                        + "'";
                        // On Windows the command runs through run.bat from the
                        // DRARALIN_KNIME_SCRIPTS directory. The script is put in place first if it
                        // is absent.
                        if (MAEFileUtils.isWindows) {
                            MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                            cmdline =
                                    "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator
                                            + "run.bat' " + cmdline;
                        }
                        logger.info("cmdline='" + cmdline + "'");
                        Process proc = MAEFileUtils.exec(cmdline, null, tmpDir);
                        // Blocks until the converter exits. The exit code is not read; success is
                        // judged only by the output file.
                        proc.waitFor();
                        // The second pass always ends the loop, so seqconvert runs at most twice.
                        if (first && (!tmpInFile.exists() || tmpInFile.length() == 0)) {
                            includeTotal = false;
                            first = false;
                        } else {
                            cont = false;
                        }
                    }
                    // From here on, the converted file replaces the original as the input.
                    inFileName = tmpInFile.toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure during copying or conversion is reported as a settings error and
                    // keeps the original exception as its cause.
                    throw new InvalidSettingsException("ERROR: AlignmentReader: FASTA conversion failed: "
                            + ex.getMessage(), ex);
                }
            }
            HashSet<String> allProps = new HashSet<String>();
            BufferedReader br = null;
            long sizeOfInputFile = -1;
            try {
                File inFile = new File(inFileName);
                // An existing local path (a file URL or the converted temp file) is read directly.
                // Otherwise the data is streamed from the URL.
                if (inFile.exists()) {
                    inReader = new BufferedReader(new FileReader(inFile));
                } else {
                    inReader = BufferedFileReader.createNewReader(url);
                }
                // The size comes from File.length and is passed to the parser.
                sizeOfInputFile = inFile.length();
            } catch (Exception ex) {
                exec.setProgress(1.0, "Error parsing input");
                System.out.println("Error parsing input");
                throw new InvalidSettingsException("ERROR: AlignmentReader: No output with parameters given");
            }
            Iterator<String> allCts = null;
            if (shouldReadInAll) {
                allCts =
                        MAEFileUtils
                                .parseBufferReaderWithMatchStringIteratorWithSize("f_psp_align", exec,
                                        (BufferedReader) inReader, true, true, 1, m_frSettings.m_totalLigand,
                                        sizeOfInputFile);
                // Only a converted input that yields no records is an error. In the other branch
                // an empty result just produces an empty table and the warning further down.
                if (!allCts.hasNext()) {
                    throw new InvalidSettingsException("ERROR: AlignmentReader: No Input read in with parameters given");
                }
            } else {
                allCts =
                        MAEFileUtils
                                .parseBufferReaderWithMatchStringIteratorWithSize("f_psp_align", exec,
                                        (BufferedReader) inReader, m_frSettings.m_importAllStructures,
                                        m_frSettings.m_importToEnd, m_frSettings.m_startLigand,
                                        m_frSettings.m_totalLigand, sizeOfInputFile);
            }

            // This first spec has no properties, because the property names are only known after
            // every record has been read.
            DataColumnSpecCreator dcsc =
                    new DataColumnSpecCreator("Alignment", DataType.getType(AlignmentCell.class));
            DataColumnSpec newCol = dcsc.createSpec();
            // The output table has just one column
            DataColumnSpec[] newCols = { newCol };

            // container to store the output rows
            BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(newCols));
            // Tells the container to collect no possible-value domain for the column.
            c.setMaxPossibleValues(0);

            if (m_loadIntoOneCell) {
                // MultipleAlignments mode
                StringBuffer sb = new StringBuffer();

                int i = 0;
                while (allCts.hasNext()) {
                    String str = allCts.next();
                    // Property names from each record are merged into a set, so a name that
                    // appears in several records is kept once.
                    allProps.addAll(MAEFileUtils.propLister(new ByteArrayInputStream(str.getBytes()), 2));
                    sb.append(str);
                    i++;
                }
                // Every record goes into one cell, in one row keyed "Row1".
                RowKey rk = new RowKey("Row1");

                DataCell[] dc = new DataCell[1];
                dc[0] = MAEFileUtils.createInstanceWithType(AlignmentCell.TYPE, sb.toString());
                DataRow row = new DefaultRow(rk, dc);
                c.addRowToTable(row);

            } else {// Single Alignments mode
                int i = 0;
                while (allCts.hasNext()) {
                    // Row keys count up from "Row0" in parse order.
                    RowKey rk = new RowKey("Row" + i);
                    String str = allCts.next();
                    allProps.addAll(MAEFileUtils.propLister(new ByteArrayInputStream(str.getBytes()), 2));

                    DataCell[] dc = new DataCell[1];
                    dc[0] = MAEFileUtils.createInstanceWithType(AlignmentCell.TYPE, str);
                    DataRow row = new DefaultRow(rk, dc);
                    c.addRowToTable(row);
                    i++;
                }

            }
            c.close();
            exec.setProgress(1.0, "Finished");

            notifyViews(this);

            Hashtable<String, String> outProps = new Hashtable<String, String>();
            try {
                String ctFieldsString = "";
                Iterator it = allProps.iterator();
                while (it.hasNext()) {
                    // Example: properties {a, b} give "a\tb\t", with a trailing tab and the order
                    // of HashSet iteration. With no properties the value is "".
                    ctFieldsString += (it.next() + "\t");
                }

                outProps.put("ct_fields", ctFieldsString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            dcsc = new DataColumnSpecCreator("Alignment", DataType.getType(AlignmentCell.class));
            dcsc.setProperties(new DataColumnProperties(outProps));
            newCol = dcsc.createSpec();
            newCols = new DataColumnSpec[] { newCol };

            // Puts the column spec that carries the ct_fields property on top of the rows already
            // written, instead of writing the rows again.
            BufferedDataTable cacheTable =
                    exec.createSpecReplacerTable(c.getTable(), new DataTableSpec(newCols));
            // An empty result is still returned as a table; it only causes a warning.
            if (c.size() == 0) {
                logger.warn("No Alignments were found in file '"
                        + m_frSettings.getDataFileLocation().toString()
                        + "' please make sure this is a valid alignment file and the parameters are set properly");
            }
            return new BufferedDataTable[] { cacheTable };
          } finally {
            // The reader is closed also when reading fails. Temp files are only deleted when the
            // delete.temp preference is set; otherwise they stay in the temp directory.
            if (inReader != null) {
                // Errors while closing are ignored, so they cannot hide the result or an earlier
                // exception.
                try {
                    ((BufferedReader) inReader).close();
                } catch (IOException ioe) {
                }
            }
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                Iterator<File> itf = allTempFiles.iterator();
                while (itf.hasNext()) {
                    File f = itf.next();
                    f.delete();
                }
                allTempFiles.clear();
            }
          }
        } else {
            throw new Exception("Temporary Directory '"
                    + tmpDirStr
                    + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
    }

	@Override
	protected BufferedDataTable[] populateOutputTable() throws Exception {
		return null;
	}

   
}
