package com.draralin.knime.node.glideligandmultidocking;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.config.Config;
import org.osgi.framework.Bundle;

/*
 * KNIME node model for Glide ligand multi-docking: configuration keys, settings validation,
 * and the loading and saving of internal node data and view texts.
 */
public class GlideLigandMultiDockingNodeModel extends SchroNodeModel {
    //Configuration keys
    static String CFG_GLIDE_CONSTRAINTS = "glide_constraints"; // $NON-NLS-1$
    /**
     * These key strings are written into saved node settings. Renaming one makes older settings
     * lack that key, which fails validation wherever the key is read outside a try.
     */
    static String CFG_GLIDE_CONSTRAINTS_CURRENT = "glide_constraints_current"; // $NON-NLS-1$        
    static String CFG_GLIDE_CONSTRAINTS_TYPE = "glide_constraints_type"; // $NON-NLS-1$
    static String CFG_GLIDE_CONSTRAINTS_FEATURE = "glide_constraints_feature"; // $NON-NLS-1$
    static String CFG_GLIDE_CONSTRAINTS_DETAILS = "glide_constraints_details"; // $NON-NLS-1$
    static String CFG_GLIDE_CONSTRAINTS_GRIDS = "glide_constraints_grids"; // $NON-NLS-1$
    static String CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE = "glide_constraints_current_type"; // $NON-NLS-1$
    static String CFG_GLIDE_CONSTRAINTS_BITS = "glide_constraints_bits"; // $NON-NLS-1$
    static String CFG_USE_CONSTRAINTS = "use_constraints"; // $NON-NLS-1$
    static String CFG_COLUMN_NAME_1 = "column_name_1"; // $NON-NLS-1$    
    static String CFG_COLUMN_NAME_2 = "column_name_2"; // $NON-NLS-1$
    static String CFG_INCLUDE_LOG = "include_log"; // $NON-NLS-1$
    static String CFG_INCLUDE_SCOR = "include_scor"; // $NON-NLS-1$
    static String CFG_HTVS_MODE = "htvs_mode"; // $NON-NLS-1$
    static String CFG_SP_MODE = "sp_mode"; // $NON-NLS-1$
    static String CFG_XP_MODE = "xp_mode"; // $NON-NLS-1$
    static String CFG_DOCK_FLEXIBLY = "dock_flexibly"; // $NON-NLS-1$
    static String CFG_SAMPLE_RINGS = "sample_rings"; // $NON-NLS-1$
    static String CFG_AMIDEOFF_KEY = "amideoff_key"; // $NON-NLS-1$
    static String CFG_DOCK_RIGIDLY = "dock_rigidly"; // $NON-NLS-1$
    static String CFG_REFINE = "refine"; // $NON-NLS-1$
    static String CFG_SCORE_IN_PLACE = "score_in_place"; // $NON-NLS-1$
    static String CFG_WRITE_XP_DESC = "write_xp_desc"; // $NON-NLS-1$
    static String CFG_KEEP_POSES = "keep_poses"; // $NON-NLS-1$
    static String CFG_SCORING_CUTOFF = "scoring_cutoff"; // $NON-NLS-1$
    static String CFG_KEEP_BEST = "keep_best"; // $NON-NLS-1$
    static String CFG_DIELECTRIC = "dielectric"; // $NON-NLS-1$
    static String CFG_MAX_ITERATIONS = "max_iterations"; // $NON-NLS-1$
    static String CFG_MAX_ATOMS = "max_atoms"; // $NON-NLS-1$
    static String CFG_USE_INPUT_PARTIAL_CHARGES = "use_input_partial_charges"; // $NON-NLS-1$
    static String CFG_MAX_ROT_BONDS = "max_rot_bonds"; // $NON-NLS-1$
    static String CFG_LVDW = "lvdw"; // $NON-NLS-1$
    static String CFG_LIG_CCUT = "lig_ccut"; // $NON-NLS-1$
    static String CFG_CV_CUTOFF = "cv_cutoff"; // $NON-NLS-1$
    static String CFG_POSE_RMSD = "pose_rmsd"; // $NON-NLS-1$
    static String CFG_POSE_DISPLACEMENT = "pose_displacement"; // $NON-NLS-1$
    static String CFG_NREPORT = "nreport"; // $NON-NLS-1$
    static String CFG_POSE_PER_LIGAND = "pose_per_ligand"; // $NON-NLS-1$
    static String CFG_POST_DOCK = "post_dock"; // $NON-NLS-1$
    static String CFG_POSTDOCK_NPOSE = "postdock_npose"; // $NON-NLS-1$
    static String CFG_WRITE_RES_INTERACTION = "write_res_interaction"; // $NON-NLS-1$
    static String CFG_RADIUS_RES_INTERACTION = "radius_res_interaction"; // $NON-NLS-1$
    static String CFG_NJOBS = "njobs"; // $NON-NLS-1$
    static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set"; // $NON-NLS-1$
    static String CFG_MATCH_ALL = "match_all"; // $NON-NLS-1$
    static String CFG_MATCH_AT_LEAST = "match_at_least"; // $NON-NLS-1$
    static String CFG_MATCH_AT_LEAST_VALUE = "match_at_least_value"; // $NON-NLS-1$
    static String CFG_OUTPUT_INCLUDE = "output_include"; // $NON-NLS-1$
    static String CFG_OUTPUT_UPDATE = "output_update"; // $NON-NLS-1$
    static String CFG_OUTPUT_NOTHING = "output_nothing"; // $NON-NLS-1$
    static String CFG_MATCH_INPUT = "match_input"; // $NON-NLS-1$
    static String CFG_FORCE = "force"; // $NON-NLS-1$
    static String CFG_EPIK_STATE_PENALTIES = "epik_state_penalties"; // $NON-NLS-1$

    public static NodeLogger logger = NodeLogger.getLogger(GlideLigandMultiDockingNodeModel.class);

    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

        // An empty default makes a missing version key take the same path as a node saved without
        // version information.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } 
        catch(Exception e) {
            //the version key is optional
        }

        // The version comparison only logs. Any exception here is caught and ignored, including
        // one from a null plugin or from a missing Bundle-Version header, so the version check
        // never rejects settings.
        try {
            // get the current plugin version information
            DraralinUIPlugin draralinUIPlugin = DraralinUIPlugin.getDefault();
            Bundle bundle =  draralinUIPlugin.getBundle();
            Dictionary<?, ?> headerMap = bundle.getHeaders();
            // Bundle-Version is the standard OSGi manifest header of the plugin's bundle.
            String currentVersionString = (String)headerMap.get("Bundle-Version");

            // if this node has no saved version information
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {                
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            }
            // if this node was created with a different version of our plugin
            else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
            }
        }
        catch (Exception e) {
            // if this is a failure just assume nothing
        }

        // Each key in this block is read only to check that it exists with the right type. The
        // first missing or mistyped key is ignored, and the keys after it in the block are then
        // not read at all.
        try {
            settings.getBoolean(CFG_USE_CONSTRAINTS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_TYPE);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_FEATURE);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_DETAILS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_GRIDS);
            settings.getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE);
            settings.getBooleanArray(CFG_GLIDE_CONSTRAINTS_BITS);
        }
        catch(InvalidSettingsException e) {
            //optional settings
        }

        // This catches every Exception, not just InvalidSettingsException, so any failure reading
        // the column name is ignored.
        try {
            settings.getString(CFG_COLUMN_NAME_1);
        }
        catch(Exception e) {
            //optional setting
        }
        try {
            settings.getString(CFG_COLUMN_NAME_2);
        }
        catch(Exception e) {
            //optional setting
        }       
        // Keys read outside a try are required. A missing key or a wrong type throws
        // InvalidSettingsException out of validateSettings, and the settings are rejected. The
        // values are discarded, since only presence and type are checked.
        settings.getBoolean(CFG_INCLUDE_LOG);
        settings.getBoolean(CFG_INCLUDE_SCOR);
        settings.getBoolean(CFG_HTVS_MODE);
        settings.getBoolean(CFG_SP_MODE);
        settings.getBoolean(CFG_XP_MODE);
        settings.getBoolean(CFG_DOCK_FLEXIBLY);
        settings.getBoolean(CFG_SAMPLE_RINGS);
        // The amide option is stored as a string, not a boolean, so it is checked with getString.
        settings.getString(CFG_AMIDEOFF_KEY);
        settings.getBoolean(CFG_DOCK_RIGIDLY);
        settings.getBoolean(CFG_REFINE);
        settings.getBoolean(CFG_SCORE_IN_PLACE); 
        try {                   
            settings.getBoolean(CFG_WRITE_XP_DESC);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        // The host name key has no CFG constant, yet it is still required.
        settings.getString("hostname");
        // The numeric options are stored as strings, so validation checks only that they are
        // present, not that they parse as numbers.
        settings.getString(CFG_KEEP_POSES);
        settings.getString(CFG_SCORING_CUTOFF);
        settings.getString(CFG_KEEP_BEST);
        settings.getString(CFG_DIELECTRIC);
        settings.getString(CFG_MAX_ITERATIONS);
        settings.getString(CFG_MAX_ATOMS);
        settings.getBoolean(CFG_USE_INPUT_PARTIAL_CHARGES);
        settings.getString(CFG_MAX_ROT_BONDS);
        settings.getString(CFG_LVDW);
        settings.getString(CFG_LIG_CCUT);
        settings.getString(CFG_CV_CUTOFF);
        settings.getString(CFG_POSE_RMSD);
        settings.getString(CFG_POSE_DISPLACEMENT);
        settings.getString(CFG_NREPORT);
        settings.getString(CFG_POSE_PER_LIGAND);
        settings.getBoolean(CFG_POST_DOCK);
        // From here on most keys are optional, so settings saved without them still validate. Any
        // code reading these keys has to cope with their absence.
        try {
            settings.getString(CFG_POSTDOCK_NPOSE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_WRITE_RES_INTERACTION);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getString(CFG_RADIUS_RES_INTERACTION);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }

        // The job count and its has-been-set flag are both required, unlike the matching and
        // output options that follow.
        settings.getString(CFG_NJOBS);
        settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
        try {
            settings.getBoolean(CFG_MATCH_ALL);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_MATCH_AT_LEAST);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getString(CFG_MATCH_AT_LEAST_VALUE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_OUTPUT_INCLUDE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_OUTPUT_UPDATE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_OUTPUT_NOTHING);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_MATCH_INPUT);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_FORCE);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }
        try {
            settings.getBoolean(CFG_EPIK_STATE_PENALTIES);
        }
        catch(InvalidSettingsException e) {
            //optional setting
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
    throws IOException, CanceledExecutionException {

        // Only InvalidSettingsException is converted here. An IOException from opening or parsing
        // the file propagates unchanged.
        try {
            // Read in the internals data HTML/status, etc.
            File f = new File(nodeInternDir, "internalData.xml");
            // If the file does not exist, the status fields keep their current values and no error
            // is raised.
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);

                // Once the file exists, all five status keys are required. A missing one throws
                // InvalidSettingsException, which is rethrown as an IOException.
                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");

                // this node has no views
                for (int viewNum = 0; viewNum < 0; viewNum++) {
                    try {
                        Config subConfig = config.getConfig("view_" + viewNum);
                        viewText[viewNum] = subConfig.getString("view");
                        beforeViewText[viewNum] = subConfig.getString("bview");
                        afterViewText[viewNum] = subConfig.getString("aview");
                        viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                    }
                    catch(Exception e) {
                        continue;
                    }
                }
                NodeSettingsRO ro = config;
            }
        }
        catch (InvalidSettingsException e) {
            // wrap it again in an IO exception (and chain it)
            IOException ioe = new IOException(e.getMessage());
            // The original exception is chained as the cause, so its stack trace is kept alongside
            // the message.
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
    throws IOException, CanceledExecutionException {

        // Write out the internals data HTML/status, etc.
        Config config = new NodeSettings("GlideLigandMultiDocking_internal");
        // These key names must match the ones read in loadInternals. Renaming a key on either side
        // stops previously saved nodes from loading their status.
        config.addString("status_setting", this.m_status);
        config.addBoolean("isrunning_setting", this.m_isRunning);
        config.addBoolean("iscanceled_setting", this.m_isCanceled);
        config.addBoolean("iscomplete_setting", this.m_isComplete);  
        config.addBoolean("iserror_setting", this.m_isError);

        // this node has no views
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);

            if (viewText[viewNum] != null) {
                // strip form feeds before saving
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
                subConfig.addString("view", viewText[viewNum]);
            }
            else {
                subConfig.addString("view", "");
            }

            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

            if (beforeViewText[viewNum] != null) {
                subConfig.addString("bview", beforeViewText[viewNum]);
            }
            else {
                subConfig.addString("bview", "");
            }

            if (afterViewText[viewNum] != null) {
                subConfig.addString("aview", afterViewText[viewNum]);
            }
            else {
                subConfig.addString("aview", "");
            }
        }

        Config settings = config;
        // This uses the same file name that loadInternals looks for, and any existing file is
        // overwritten.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);        
        config.saveToXML(fos);
    }

}
