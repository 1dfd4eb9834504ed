package com.draralin.knime.node.desmondtrajectoryreader;

import com.draralin.knime.readers.FileTableSettings;
import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.knime.core.data.DataCell;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of Reading a Desmond Trajectory
 */
// extends SchroNodeModel
public class DesmondReaderNodeModel extends SchroNodeModel {

		DesmondReaderNodeModel thisObj=null;
		static String nodeName="DesmondReader";
		private FileTableSettings m_frSettings;
		static String CFG_DESMOND_FILES = "desmond_files";


    /**
     * Constructor for the node model.
     */
		protected DesmondReaderNodeModel() {
        super(0, 1);
        thisObj=this;
        m_frSettings = null;
    }

    /**
     * {@inheritDoc}
     */

    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            ExecutionContext exec) throws Exception {

        m_exec = exec;

        // if no exceptions are thrown, the files were readable
        List<URL> urls = m_frSettings.getDataFileLocations();
        for (int i = 0; i < urls.size(); i++) {
            URL url = urls.get(i);
            try {
                FileUtil.openStreamWithTimeout(url).close();
            } catch (IOException e) {
                throw new InvalidSettingsException("Cannot access '" + url
                        + "': " + e.getMessage(), e);
            }
        }

        /*
         * Set up the output tables.
         */

        // Should we re-run configure
        boolean[] redoDataTableSpec = new boolean[1];

        // return this
        BufferedDataTable[] outputBT = new BufferedDataTable[1];

        // create the specs for these output tables
        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < 1; i++) {
            // make columns
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
         // set it to have one column named Trajectory, with the desmond trajectory type
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Trajectory", DesmondCell.TYPE));
        

        // create the data containers
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators,
                exec);

        /*
         * Fill the output table with data from the Trajectories.
         */

        // now file output
        long startTime = System.currentTimeMillis();
        logger.info("Preparing output");
        boolean anyOutput = false;
        DataCell[] desmondCellArr = new DataCell[1];
        // For each Desmond trajectory, write it to an output row
        int rowID=0;
        for (URL url : urls) {
            desmondCellArr[0] = MAEFileUtils.createDesmondTrajectoryInstance(url);
            bdc[0].addRowToTable(new DefaultRow(new RowKey(new StringBuilder("Row").append(rowID).toString()), desmondCellArr));
            anyOutput = true;
            rowID++;

            // check to make sure there's not a cancel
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

        // if nothing got created (nothing successfully written, throw an exception)
        if (!anyOutput) {
            setStatus(Status.ERROR);
            throw new Exception("Could not read at least one Desmond Trajectory.");
        }

        // outputs the elapsed time
        logger.info("Finished preparing output: "
                + getElapsedTime(startTime));

        // getContainerTable
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs,
                dataColumnSpecCreators, exec);

        exec.setProgress(1.0, "Finished");

        // set the status
        setStatus(Status.FINISHED);

        // our export has finished, we can close the view and further export
        m_exec = null;

        return outputBT;
    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

				// if the trajectory settings are null
        if (m_frSettings == null) {
            throw new InvalidSettingsException("Desmond Reader needs to be setup");
        }

       // check each of the files
        if (m_frSettings.getDataFileLocations() != null) {
            List<URL> urls = m_frSettings.getDataFileLocations();

            // if the url list is empty
            if (urls.isEmpty()) {
                throw new InvalidSettingsException(
                        "Desmond Reader needs to be setup");
            }

            // If some exception occurs, the file is not readable

            // if no exceptions are thrown, the files were readable
            for (URL url : urls) {
                try {
                    FileUtil.openStreamWithTimeout(url).close();
                } catch (IOException e) {
                    setWarningMessage("Cannot access '" + url + "': "
                            + e.getMessage());
                }
            }
        }

        // only one output column
        DataTableSpec dts = new DataTableSpec(new String[] { "Trajectory" },
                new DataType[] { DesmondCell.TYPE });

        return new DataTableSpec[] { dts };

    }

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        if (null == settings) {
            throw new NullPointerException(
                    "Can't write filereader node settings into null config object.");
        }
        FileTableSettings s = m_frSettings;

        if (s == null) {
            // not supposed to happen
            // ("saveSettings should not be called before loadValidatedSettings")
            s = new FileTableSettings();
        }
        s.saveToConfiguration(settings);

        // Also save the file names in the older Desmond Reader format as extra fields
		 		// get the file names
				List<URL> desmondUrls = new ArrayList<URL>();
				if (m_frSettings != null) {
					desmondUrls = m_frSettings.getDataFileLocations();
				}
			 	if (!desmondUrls.isEmpty()) {
					DesmondReaderNodeModel.saveOlderSettings(settings, desmondUrls);
			 	} else {
				 	DesmondReaderNodeModel.saveOlderSettings(settings, new ArrayList<URL>());
			 	}

				settings.addString("draralin_plugin_version",
				DraralinUIPlugin.draralinPluginVersion);

    }
    
    protected static void saveOlderSettings(final NodeSettingsWO settings,
                                            final List<URL> desmondUrls) {

            String[] desmondFiles = new String[desmondUrls.size()];
            int index = 0;
            for(URL url : desmondUrls){
        	String sUrl = url.toString();
            int end = sUrl.lastIndexOf("-out.cms");
            if (end < 0) {
                // not expressible in the older format; loading uses the main settings
                desmondFiles = new String[0];
                break;
            }
            desmondFiles[index]= sUrl.substring(0, end);
            index++;
            }
        settings.addStringArray(DesmondReaderNodeModel.CFG_DESMOND_FILES, desmondFiles);
    }


    /**
     * {@inheritDoc}
     */
    protected void validateSettings(NodeSettingsRO settings)
            throws InvalidSettingsException {

    }

    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
            throws InvalidSettingsException {

        printPluginVersion(settings);
        String[] desmondFiles = null;
        if (settings.containsKey(CFG_DESMOND_FILES)) {
            desmondFiles = settings.getStringArray(CFG_DESMOND_FILES);
            if (desmondFiles.length > 0) {
                for(int index=0;index<desmondFiles.length;index++){
                    desmondFiles[index] = new StringBuilder(
                                                  String.valueOf(desmondFiles[index])).
                                                  append("-out.cms").toString();
                }
                m_frSettings = new FileTableSettings();
                m_frSettings.setDataFileLocations(desmondFiles);
                return;
            }
        }
        m_frSettings = new FileTableSettings(settings);
    }

}
