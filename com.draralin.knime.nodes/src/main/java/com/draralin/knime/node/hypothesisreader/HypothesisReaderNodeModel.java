/*
 * Reads hypothesis files and builds a one-column table of HypothesisCell rows, one row per
 * hypothesis. configure checks that file settings exist and that each URL opens, and returns a
 * fixed one-column spec. execute checks the URLs again, opens each file as gzip or as plain text,
 * walks its hypotheses, and gathers the property names it finds. It then stores those names as a
 * tab-separated "ct_fields" column property. m_frSettings is the state shared by every method
 * here; m_exec holds the execution context only while execute runs.
 */
package com.draralin.knime.node.hypothesisreader;

import com.draralin.knime.readers.FileTableSettings;
import com.draralin.knime.type.hypothesis.HypothesisCell;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.HypothesisIterator;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of HypothesisReader. Reads Hypothesis data
 * files and generates a table.
 * 
 * 
 */
public class HypothesisReaderNodeModel extends SchroNodeModel {

    HypothesisReaderNodeModel thisObj = null;

    static String nodeName = "HypothesisReader";

    static final String HYP_EXT = ".phypo";

    /**
     * Null until it is built by the context constructor or by loadValidatedSettingsFrom; configure
     * throws while it is null, and saveSettingsTo saves defaults instead.
     */
    private FileTableSettings m_frSettings;

    public static NodeLogger logger = NodeLogger
            .getLogger(HypothesisReaderNodeModel.class);

    /**
     * Constructor for the node model.
     */
    protected HypothesisReaderNodeModel() {
        super(0, 1);
        thisObj = this;
        m_frSettings = null;
    }

    /**
     * Constructor that initializes node config with specified locations.
     * 
     * @param context
     *            node settings context
     */
    public HypothesisReaderNodeModel(final NodeCreationContext context) {
        // this() leaves the settings null, so they are replaced right after with ones holding the
        // context URL.
        this();
        // initialize field settings object
        m_frSettings = new FileTableSettings();
        // set the URL pointing to data file location
        m_frSettings.setDataFileLocations(Collections.singletonList(context
                .getUrl()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        // set execution context
        m_exec = exec;
        // get list of URLs
        List<URL> urls = m_frSettings.getDataFileLocations();
        List<URL> m_repairedURLlist = new ArrayList<URL>();
        int i = 0;
        URL url;
        // i advances only after a URL opens; the first URL that fails aborts execution with
        // InvalidSettingsException, whereas configure only warns. i is reused and reset by the
        // file loop below.
        while (i < urls.size()) {
            url = urls.get(i);
            try {
                // test if we can access it
                FileUtil.openStreamWithTimeout(url).close();
                i++;
            } catch (IOException ex) {
                throw new InvalidSettingsException("Cannot access '" + url
                        + "': " + ex.getMessage(), ex);
            }
        }
        // Every array below is indexed by output table; with numColumns set to 1 there is a single
        // table holding the Hypothesis column.
        int numColumns = 1;
        boolean[] redoDataTableSpec = new boolean[numColumns];
        BufferedDataTable[] outputBT = new BufferedDataTable[numColumns];
        Vector[] dataColumnSpecCreators = new Vector[numColumns];
        int k;
        for (k = 0; k < numColumns; k++) {
            dataColumnSpecCreators[k] = new Vector();
        }
        // This creator must stay at index 0 of table 0, because the ct_fields properties are later
        // attached to exactly that element.
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Hypothesis",
                HypothesisCell.TYPE));
        BufferedDataContainer[] bdc = new BufferedDataContainer[numColumns];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[numColumns][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                dataColumnSpecCreators, exec);
        // gzip and plain readers declarations
        BufferedReader tReader = null;
        FileInputStream tFStream = null;
        // rowID is not reset per file, so row keys stay unique across files; two files of 3
        // hypotheses each give Row0 through Row5.
        int rowID = 0;
        long startTime;
        startTime = System.currentTimeMillis();
        logger.info("Preparing output");
        boolean anyOutput = false;
        DataCell[] newCells = new DataCell[numColumns];
        File tempFile;
        Vector<URL> urlsToBeProcessed = new Vector<URL>();
        DefaultRow outputRow;
        // Gathers property names from every hypothesis in every file; being a set, it drops
        // duplicates and keeps no order.
        HashSet allProps = new HashSet();
        String properties = "";
        Map<String, String> outProps;
        String propName;
        // process each hypothesis file separately
        for (i = 0; i < urls.size(); i++) {
            urlsToBeProcessed = new Vector<URL>();
            tempFile = FileUtil.getFileFromURL(urls.get(i));
            tFStream = null;
            // If building the gzip chain throws for any reason, the catch closes the raw stream
            // and reopens the file from the start as plain text.
            try {
                tFStream = new FileInputStream(tempFile);
                tReader = new BufferedReader(new InputStreamReader(
                        new MultiMemberGZIPInputStream(new ByteCountingStream(
                                tFStream))));
            } catch (Exception ex) {
                // not gzipped: fall back to reading the file as plain text
                if (tFStream != null) {
                    tFStream.close();
                }
                tReader = new BufferedReader(new FileReader(tempFile));
            }
            // The finally block closes the reader even when iteration or adding a row throws.
            try {
            HypothesisIterator hypoIter = new HypothesisIterator(exec, tReader);
            String hypoData = null;
            while (hypoIter.hasNext()) {
                hypoData = hypoIter.next().toString();
                newCells[0] = new HypothesisCell(hypoData);
                MAEFileUtils
                        .addHypothesisProperties((HypothesisValue) newCells[0],
                                allProps, false);
                // Each row reuses the newCells array, whose only slot is overwritten on each pass.
                outputRow = new DefaultRow(new RowKey("Row" + rowID), newCells);
                bdc[0].addRowToTable(outputRow);

                anyOutput = true;
                rowID++;
            }
            } finally {
                tReader.close();
            }
            // This method checks for cancellation only after a whole file is read; a cancel
            // becomes a generic "Cancelled" exception after the status is set.
            boolean canceled = false;
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                canceled = true;
            }
            if (canceled) {
                setStatus(Status.CANCELLED);
                throw new Exception("Cancelled");
            }
        }
        // Readable files that hold no hypotheses at all are still treated as an error.
        if (!anyOutput) {
            setStatus(Status.ERROR);
            throw new Exception("Could not read at least one Hypothesis.");
        }
        logger.info("Finished preparing output: "
                + getElapsedTime(startTime));
        // "# atoms" is always listed, even if no hypothesis carried it.
        allProps.add("# atoms");

        // Each name is followed by a tab, the last one too, in set order; names "# atoms" and
        // "Energy" may give "# atoms\tEnergy\t".
        for (Object element : allProps) {
            propName = (String) element;
            properties += propName + "\t";
        }
        outProps = new HashMap<String, String>();
        outProps.put("ct_fields", properties);
        ((DataColumnSpecCreator) (dataColumnSpecCreators[0].get(0)))
                .setProperties(new DataColumnProperties(outProps));
        // These flags are set only after ct_fields is attached to the creator, and
        // populateOutputDataTables receives both the flags and the creators.
        for (k = 0; k < numColumns; k++) {
            redoDataTableSpec[k] = true;

        }
        MAEFileUtils.populateOutputDataTables(outputBT, bdc,
                redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        MAEFileUtils.clearReaders(allTempReaders);
        // Files in allTempFiles are deleted only when the "delete.temp" preference is true.
        if (DraralinUIPlugin.getDefault().getPreferenceStore()
                .getBoolean("delete.temp")) {
            MAEFileUtils.clearFiles(allTempFiles);
        }
        // progress has reached 1.0
        exec.setProgress(1.0, "Finished");
        // status of knime node
        setStatus(Status.FINISHED);
        // m_exec is cleared only on this successful path.
        m_exec = null;
        return outputBT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // configure method - generation of output table specs

        // check if the file reader settings object is set
        if (m_frSettings == null) {
            // Null here means the node was neither created with a context nor given settings by
            // the dialog.
            throw new InvalidSettingsException(
                    "Hypothesis Reader needs to be setup");
        }

        // A null location list skips these checks entirely, while an empty list is rejected.
        if (m_frSettings.getDataFileLocations() != null) {
            List<URL> urls = m_frSettings.getDataFileLocations();
            // check that at least one file is provided
            if (urls.isEmpty()) {
                throw new InvalidSettingsException(
                        "Hypothesis Reader needs to be setup");
            }
            for (URL url : urls) {
                try {
                    // An unreachable URL only raises a warning here so the node can still be
                    // configured; execute throws for the same URL.
                    FileUtil.openStreamWithTimeout(url).close();

                } catch (IOException ex) {
                    setWarningMessage("Cannot access '" + url + "': "
                            + ex.getMessage());
                }
            }
        }
        // The spec is fixed and has no ct_fields property, since the property names are known only
        // after execute reads the files.
        DataTableSpec dts = new DataTableSpec(new String[] { "Hypothesis" },
                new DataType[] { HypothesisCell.TYPE });
        return new DataTableSpec[] { dts };
    }

    /*
     * read-in method used by Knime framework
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        printPluginVersion(settings);
        // Replaces the whole settings object, so locations from a creation context are discarded.
        m_frSettings = new FileTableSettings(settings);
    }

    /*
     * settings to be validated method used by knime framework to validate the
     * node dialog settings
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // empty method
    }

    /*
     * save method used by Knime framework to save the node models settings
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        if (settings == null) {
            throw new NullPointerException(
                    "Can't write filereader node settings into null config object.");
        }
        // With no settings yet, a fresh default FileTableSettings is saved so the config is never
        // left empty.
        FileTableSettings s = m_frSettings;
        // if settings not available, save contents of default settings
        if (s == null) {
            s = new FileTableSettings();
        }
        s.saveToConfiguration(settings);
        // The plugin version is saved under "draralin_plugin_version" alongside the file settings.
        settings.addString("draralin_plugin_version",
                DraralinUIPlugin.draralinPluginVersion);
    }

}
