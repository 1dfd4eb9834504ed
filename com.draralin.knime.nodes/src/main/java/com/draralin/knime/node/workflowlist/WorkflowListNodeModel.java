package com.draralin.knime.node.workflowlist;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Runs parse_workspace.py on a workflow location and turns its output files into two tables. Port
 * 0 lists workflows and port 1 lists nodes.
 */
public class WorkflowListNodeModel extends SchroNodeModel {
    static String nodeName = "WorkflowList";

    /**
     * Names for configuration parameters
     **/
    static final String CFG_WORKFLOW_LOCATION = "workflow_path";

    /*
     * Instance Variables
     */
    // The data to be parsed
    String m_workflowLocation = "";
    /**
     * No input ports. Port 0 is built from the _workflow files and port 1 from the _node files.
     */
    static final int m_numInports = 0;
    static final int m_numOutports = 2;

    // Script that will be run
    static final String backend = "parse_workspace.py";
    /**
     * Written by the exec thread from the process exit code and read by execute once the run ends.
     * Any nonzero value fails execution.
     */
    protected int m_exitStatus = 0;

    /** Constructor. */
    protected WorkflowListNodeModel(int numViews) {
        super(m_numInports, m_numOutports, numViews);
        logger = NodeLogger.getLogger(WorkflowListNodeModel.class);
        m_nodeName = nodeName;
    }

    /** {@inheritDoc} */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData)
            throws Exception {
        String command = "";
        if (MAEFileUtils.draralin != null) {
            // The location is single-quoted as one argument, and the job name follows it. The
            // files read below are named after m_jobname inside m_tempDir.
            command = String.format("%s %s %s",
                    MAEFileUtils.prepareScriptCmd(backend),
                    quoteArgument(m_workflowLocation), m_jobname);
        } else {
            // Without a Draralin installation, python3 runs the script from the
            // DRARALIN_KNIME_SCRIPTS directory.
            command = "python3 "
                      + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
                      + MAEFileUtils.separator + backend
                      + " " + quoteArgument(m_workflowLocation) + " " + m_jobname;
        }
        createExecThread(command);
        setStatus(SchroNodeModel.Status.RUNNING);
        executeAndUpdateViews();

        if (m_exitStatus != 0) {
            logger.error("Backend returned an exit status: " + m_exitStatus);
            throw new Exception("Error in parsing workflows.");
        }
        // Readers are closed before the temp files may be deleted, so no open handle is left on a
        // removed file.
        if (m_isCanceled) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }

            beforeCanceledException();
            throw new Exception("Canceled");
        }

        /********* read columns from the _workflow.config and _node.config files and create KNIME columns ***************/
        Vector[] output_columns = new Vector[m_numOutports];
        // The array index is the output port: 0 is workflows, 1 is nodes.
        File[] config_files = {
            new File(m_tempDir + MAEFileUtils.separator + m_jobname + "_workflow.config"),
            new File(m_tempDir + MAEFileUtils.separator + m_jobname + "_node.config")
        };
        BufferedReader br_1 = null;
        int[][] dcsc_places = new int[m_numOutports][];

        for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
            try {
                br_1 = new BufferedReader(new FileReader(config_files[outSlot]));
                m_tempFileObj.addReader(br_1);
            } catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
            // The first line holds comma-separated column names and the second holds the same
            // number of types. The types line needs at least as many tokens as the names line.
            String col_names = br_1.readLine();
            String col_types = br_1.readLine();
            StringTokenizer st_names = new StringTokenizer(col_names, ",");
            StringTokenizer st_types = new StringTokenizer(col_types, ",");
            dcsc_places[outSlot] = new int[st_names.countTokens()];
            Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
            while (st_names.hasMoreTokens()) {
                String col_name = st_names.nextToken();
                String col_type = st_types.nextToken();
                NodeUtils.Column col = new NodeUtils.Column(col_name, col_type);
                column_Vect.add(col);
            }
            output_columns[outSlot] = column_Vect;
        }

        /************ Prepare the disposition vector to indicate how the column spec is built
         * for each output port: both ports hold the output only ***/
        String[] outColStruct = new String[] {
            "Output only",
            "Output only"
        };

        // True if the final output DataTableSpec has to be redone
        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
        // The VecVec stores for all ports: For each port the vector of the creators for the columns

        // For each port, there may be n (where n = # columns)
        // DataColumnSpecCreators to create the columns
        Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
        // initialize each member vector
        for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
            dataColumnSpecCreators[outSlot] = new Vector<>();
        }

        // Create the DataTableSpecs for the output from the info. Populate the VecVec for future
        // Column creation
        NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct,
                dataColumnSpecCreators, redoDataTableSpec);
        BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, m_exec);

        /******************* Read from the _workflow.csv and _node.csv files and write to BufferedDataTable ********/
        logger.info("Preparing output");
        File[] out_files = {
            new File(m_tempDir + MAEFileUtils.separator + m_jobname + "_workflow.csv"),
            new File(m_tempDir + MAEFileUtils.separator + m_jobname + "_node.csv")
        };
        BufferedReader br_2 = null;

        for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
            long prevTime_OUTPUT = System.currentTimeMillis();
            try {
                br_2 = new BufferedReader(new FileReader(out_files[outSlot]));
                m_tempFileObj.addReader(br_2);
            } catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }

            String dataLine = null;
            int rowID = 0;
            while ((dataLine = br_2.readLine()) != null) {
                // FOR: Parse the CSV file for a known structure, create DataCells and update rows in
                // the container
                Vector<DataCell> allDataCells = new Vector<DataCell>();
                // Keys run Row0, Row1, ... and restart at Row0 for each port, so they are unique
                // only within one table.
                RowKey rk = new RowKey("Row" + rowID);
                // The limit of -1 keeps trailing empty fields, so "a<<>>" yields ["a", ""] and an
                // empty last column still has a value.
                String[] col_values = dataLine.split("<<>>", -1);
                // Each line needs at least as many fields as there are columns. Extra fields are
                // ignored.
                for (int col_idx = 0; col_idx < output_columns[outSlot].size(); col_idx++) {
                    NodeUtils.TypeEnum type_enum = ((NodeUtils.Column)
                            output_columns[outSlot].get(col_idx)).type_enum;
                    switch (type_enum) {
                        case STRING:
                            allDataCells.add(new StringCell(col_values[col_idx]));
                            break;
                        // End case
                        case DOUBLE:
                            // From bytes to MB
                            double size = Double.parseDouble(col_values[col_idx]);
                            // Bytes to mebibytes. For example, 5242880 bytes becomes 5.0.
                            size = size / 1024 / 1024;
                            allDataCells.add(new DoubleCell(size));
                            break;
                        // End case
                        case INTEGER:
                            allDataCells.add(new IntCell(Integer.parseInt(col_values[col_idx])));
                            break;
                        // End case
                        case TEXT:
                            // The CR+LF escape must be replaced before the lone LF escape. In the
                            // other order, "%%00013%%00010" would leave "%%00013" in front of the
                            // newline.
                            String contents = col_values[col_idx].replaceAll("%%00013%%00010", "\n");
                            contents = contents.replaceAll("%%00010", "\n");
                            allDataCells.add(MAEFileUtils.createTextFileInstance(contents));
                            break;
                        // End case
                        default:
                            // No cell is added here, so the row ends up with fewer cells than
                            // columns.
                            logger.warn("Unknown cell type");
                            break;
                    }// switch(type enum)
                } // FOR(each column)
                boolean isCan = false;
                try {
                    // Cancellation is checked once per row. The flags are set and views notified
                    // before the exception, so the views show the canceled state.
                    m_exec.checkCanceled();
                } catch (CanceledExecutionException cee) {
                    isCan = true;
                }
                if (isCan) {
                    m_isRunning = false;
                    m_status = "Canceled";
                    m_isCanceled = true;
                    notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                } // IF (cancel)

                DataCell[] dc = new DataCell[allDataCells.size()];
                int q = 0;
                Enumeration en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                DataRow row = new DefaultRow(rk, dc);

                bdc[outSlot].addRowToTable(row);
                rowID++;
            } // FOR (each line in input file)
            logger.info("Finished preparing output for port " + outSlot + ": time "
                    + (System.currentTimeMillis() - prevTime_OUTPUT) / 1000.0 + " seconds");
        } // FOR

        /************** This function will close the container and populate the output table and
         * setInternalTables() ************/
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs,
                dataColumnSpecCreators,
                m_exec);

        return outputBT;
    } // execute()

    /*
     * Wraps a value in single quotes so that it is passed to the shell as one literal argument
     */
    private static String quoteArgument(final String value) {
        // A quote inside the value closes the quoting, adds an escaped quote and reopens it. For
        // example, it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /*
     * Creates a separate thread that runs the backend script and shows its output in the node view
     */
    protected void createExecThread(final String command) {
        // This only creates the thread. execute runs it through executeAndUpdateViews right after
        // this call.
        m_execThread = new Thread() {
            @Override
            public void run() {
                try {

                    MAEFileUtils.loadFileToScriptTempIfNotExists(backend, logger);
                    Process proc = null;
                    // Reset so a previous run's failure does not carry over.
                    m_exitStatus = 0;
                    proc = MAEFileUtils.exec(command, null, m_tempDir);
                    m_allProcs.add(proc);

                    SchroNodeModel.ViewData vd = new SchroNodeModel.ViewData(
                            WorkflowListNodeModel.this,
                            SchroNodeModel.m_viewSource.STDOUTERR,
                            SchroNodeModel.m_viewDest.NODEVIEW,
                            proc,
                            0);
                    m_views.add(vd);

                    // Blocks until the backend exits. If this is interrupted or exec throws
                    // IOException, m_exitStatus becomes -1 and execute fails.
                    m_exitStatus = proc.waitFor();

                } catch (InterruptedException ie) {
                    logger.warn(ie.getMessage());
                    ie.printStackTrace();
                    m_exitStatus = -1;
                } catch (IOException e) {
                    e.printStackTrace();
                    m_exitStatus = -1;
                }
            } // run()
        }; // m_exeThread
    }

    /** {@inheritDoc} */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // Checking if looking for all workflows within a workspace
        if (m_workflowLocation.isEmpty()) {
            // An empty location is replaced by the workspace path, so the saved settings hold that
            // path from then on.
            m_workflowLocation = peekFlowVariableString("knime.workspace");
        } else {
            // Location given, check input
            if(!(new File(m_workflowLocation).exists())) {
                throw new InvalidSettingsException("The specified workflow location does not" +
                        " exist:'" + m_workflowLocation + "'");
            }
        }

        // Both specs are null because the columns are only known once the backend has written the
        // config files.
        DataTableSpec[] dts = new DataTableSpec[m_numOutports];
        dts[0] = null;
        dts[1] = null;
        return dts;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Write the plugin version the settings were saved with
        settings.addString("draralin_plugin_version",
                DraralinUIPlugin.draralinPluginVersion);
        // Saved after the plugin version under the same key the dialog uses.
        settings.addString(CFG_WORKFLOW_LOCATION, m_workflowLocation);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Print what version of plugin settings were used for
        printPluginVersion(settings);

        try {
            // A missing key keeps the current location, which starts as empty.
            m_workflowLocation = settings.getString(CFG_WORKFLOW_LOCATION);
        } catch (Exception e) {
        }

    }
} // WorkflowListNodeModel
