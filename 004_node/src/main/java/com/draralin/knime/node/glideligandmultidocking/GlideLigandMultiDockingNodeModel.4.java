package com.draralin.knime.node.glideligandmultidocking;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Node model of the Glide ligand multi-docking node: its settings fields and the
 * code that saves them to and loads them from node settings.
 */
public class GlideLigandMultiDockingNodeModel extends SchroNodeModel {

  // Glide constraints
  static String CFG_GLIDE_CONSTRAINTS = "glide_constraints";

  static String CFG_GLIDE_CONSTRAINTS_CURRENT = "glide_constraints_current";

  static String CFG_GLIDE_CONSTRAINTS_TYPE = "glide_constraints_type";

  static String CFG_GLIDE_CONSTRAINTS_FEATURE = "glide_constraints_feature";

  static String CFG_GLIDE_CONSTRAINTS_DETAILS = "glide_constraints_details";

  static String CFG_GLIDE_CONSTRAINTS_GRIDS = "glide_constraints_grids";

  static String CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE = "glide_constraints_current_type";

  static String CFG_GLIDE_CONSTRAINTS_BITS = "glide_constraints_bits";

  static String CFG_GLIDE_CONSTRAINTS_ENABLED =
      "glide_constraints_enabled";

  static String CFG_USE_CONSTRAINTS = "use_constraints";

  boolean m_useConstraints;

  String [] m_glideConstraints;

  String [] m_glideConstraints_current;

  String [] m_glideConstraints_type;

  String [] m_glideConstraints_current_type;

  String [] m_glideConstraints_feature;

  String [] m_glideConstraints_details;

  String [] m_glideConstraints_grids;

  boolean [] m_glideConstraints_isSet;
  
  boolean [] m_glideConstraints_isEnabled;
  
  static String CFG_COLUMN_NAME_1 = "column_name_1";

  String m_columnName1;

  static String CFG_COLUMN_NAME_2 = "column_name_2";

  String m_columnName2;

  static String CFG_INCLUDE_LOG = "include_log";

  boolean m_includeLog;

  static String CFG_INCLUDE_SCOR = "include_scor";

  boolean m_includeScor;

  static String CFG_HTVS_MODE = "htvs_mode";

  boolean m_htvsMode;

  static String CFG_SP_MODE = "sp_mode";

  boolean m_spMode;

  static String CFG_XP_MODE = "xp_mode";

  boolean m_xpMode;

  static String CFG_DOCK_FLEXIBLY = "dock_flexibly";

  boolean m_dockFlexibly;

  static String CFG_SAMPLE_RINGS = "sample_rings";

  boolean m_sampleRings;

  static String CFG_AMIDEOFF_KEY = "amideoff_key";

  String m_amideOffKey;

  static String CFG_DOCK_RIGIDLY = "dock_rigidly";

  boolean m_dockRigidly;

  static String CFG_REFINE = "refine";

  boolean m_minInPlace;

  static String CFG_SCORE_IN_PLACE = "score_in_place";

  boolean m_scoreInPlace;

  static String CFG_WRITE_XP_DESC = "write_xp_desc";

  boolean m_writeXPDesc;

  static String CFG_KEEP_POSES = "keep_poses";

  public String m_keepPoses;

  static String CFG_SCORING_CUTOFF = "scoring_cutoff";

  public String m_scoringCutoff;

  static String CFG_KEEP_BEST = "keep_best";

  public String m_keepBest;

  static String CFG_DIELECTRIC = "dielectric";

  public String m_dielectric;

  static String CFG_MAX_ITERATIONS = "max_iterations";

  public String m_maxIterations;

  static String CFG_MAX_ATOMS = "max_atoms";

  public String m_maxAtoms;

  static String CFG_USE_INPUT_PARTIAL_CHARGES =
      "use_input_partial_charges";

  boolean m_useInputPartialCharges;

  static String CFG_MAX_ROT_BONDS = "max_rot_bonds";

  public String m_maxRotBonds;

  static String CFG_LVDW = "lvdw";

  public String m_lvdw;

  static String CFG_LIG_CCUT = "lig_ccut";

  public String m_ligCCut;

  static String CFG_CV_CUTOFF = "cv_cutoff";

  public String m_cvCutoff;

  static String CFG_POSE_RMSD = "pose_rmsd";

  public String m_poseRMSD;

  static String CFG_POSE_DISPLACEMENT = "pose_displacement";

  public String m_poseDisplacement;

  static String CFG_NREPORT = "nreport";

  public String m_nreport;

  static String CFG_POSE_PER_LIGAND = "pose_per_ligand";

  public String m_posePerLigand;

  static String CFG_POST_DOCK = "post_dock";

  boolean m_postDock;

  static String CFG_WRITE_REPORT = "write_report";

  boolean m_writeReport;

  static String CFG_POSTDOCK_NPOSE = "postdock_npose";

  String m_postdockNpose;

  static String CFG_WRITE_RES_INTERACTION = "write_res_interaction";

  boolean m_writeResInteraction;

  static String CFG_RADIUS_RES_INTERACTION = "radius_res_interaction";

  public String m_radiusResInteraction;

  static String CFG_NJOBS = "njobs";

  public String m_njobs;
  
  static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";
  /**
   * Starts false and is saved with every save. Loading reads it as a required key, so settings
   * without it are rejected.
   */
  boolean m_njobsHasBeenSet = false;

  /**
   * Each key written here is read back under the same name in loadValidatedSettingsFrom. The key
   * strings are what saved workflows store, so renaming one makes older saves fail or silently
   * keep the old field value.
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
    settings.addBoolean(CFG_USE_CONSTRAINTS, m_useConstraints);
    
    // save the Glide Constraints
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS, m_glideConstraints);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT,
        m_glideConstraints_current);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_TYPE,
        m_glideConstraints_type);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_FEATURE,
        m_glideConstraints_feature);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_DETAILS,
        m_glideConstraints_details);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_GRIDS,
        m_glideConstraints_grids);
    settings.addStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE,
        m_glideConstraints_current_type);

    // The "bits" key carries m_glideConstraints_isSet.
    settings.addBooleanArray(CFG_GLIDE_CONSTRAINTS_BITS,
        m_glideConstraints_isSet);
    
    settings.addBooleanArray(CFG_GLIDE_CONSTRAINTS_ENABLED,
        m_glideConstraints_isEnabled);

    settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
    settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
    settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
    settings.addBoolean(CFG_INCLUDE_SCOR, m_includeScor);
    settings.addBoolean(CFG_HTVS_MODE, m_htvsMode);
    settings.addBoolean(CFG_SP_MODE, m_spMode);
    settings.addBoolean(CFG_XP_MODE, m_xpMode);
    settings.addBoolean(CFG_DOCK_FLEXIBLY, m_dockFlexibly);
    settings.addBoolean(CFG_SAMPLE_RINGS, m_sampleRings);
    settings.addString(CFG_AMIDEOFF_KEY, m_amideOffKey);
    settings.addBoolean(CFG_DOCK_RIGIDLY, m_dockRigidly);
    // The key is "refine" but the field is m_minInPlace; the key string stays as is so saved
    // settings still match.
    settings.addBoolean(CFG_REFINE, m_minInPlace);
    settings.addBoolean(CFG_SCORE_IN_PLACE, m_scoreInPlace);
    settings.addBoolean(CFG_WRITE_XP_DESC, m_writeXPDesc);
    // Written under a literal rather than a CFG constant; the same literal is read back in
    // loadValidatedSettingsFrom.
    settings.addString("hostname", m_hostname);
    settings.addString(CFG_KEEP_POSES, m_keepPoses);
    settings.addString(CFG_SCORING_CUTOFF, m_scoringCutoff);
    settings.addString(CFG_KEEP_BEST, m_keepBest);
    settings.addString(CFG_DIELECTRIC, m_dielectric);
    settings.addString(CFG_MAX_ITERATIONS, m_maxIterations);
    settings.addString(CFG_MAX_ATOMS, m_maxAtoms);
    settings.addBoolean(CFG_USE_INPUT_PARTIAL_CHARGES, m_useInputPartialCharges);

    settings.addString(CFG_MAX_ROT_BONDS, m_maxRotBonds);

    settings.addString(CFG_LVDW, m_lvdw);
    settings.addString(CFG_LIG_CCUT, m_ligCCut);
    settings.addString(CFG_CV_CUTOFF, m_cvCutoff);
    settings.addString(CFG_POSE_RMSD, m_poseRMSD);
    settings.addString(CFG_POSE_DISPLACEMENT, m_poseDisplacement);
    settings.addString(CFG_NREPORT, m_nreport);
    settings.addString(CFG_POSE_PER_LIGAND, m_posePerLigand);
    settings.addBoolean(CFG_POST_DOCK, m_postDock);
    settings.addBoolean(CFG_WRITE_REPORT, m_writeReport);
    settings.addString(CFG_POSTDOCK_NPOSE, m_postdockNpose);
    settings.addBoolean(CFG_WRITE_RES_INTERACTION, m_writeResInteraction);
    settings.addString(CFG_RADIUS_RES_INTERACTION, m_radiusResInteraction);
    settings.addString( CFG_NJOBS, m_njobs );
    settings.addBoolean( CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet );
    settings.addBoolean(CFG_MATCH_ALL, m_matchAll);
    settings.addBoolean(CFG_MATCH_AT_LEAST, m_matchAtLeast);
    settings.addString(CFG_MATCH_AT_LEAST_VALUE, m_matchAtLeastValue);
    settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
    settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
    // The "output nothing" key carries m_outputJustOutput.
    settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
    settings.addBoolean(CFG_MATCH_INPUT, m_matchInput);
    settings.addBoolean(CFG_NOT_MATCH_INPUT, m_notMatchInput);
    settings.addBoolean(CFG_FORCE, m_force);
    settings.addBoolean(CFG_EPIK_STATE_PENALTIES, m_epikStatePenalties);
    // Read back in loadValidatedSettingsFrom only to log whether the node was saved by another
    // plugin version; it restores no field.
    settings.addString("draralin_plugin_version", (String) DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

  }

  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
      throws InvalidSettingsException {
    // Starts empty so that a node saved without a version key takes the "before v10036" branch
    // below rather than a null comparison.
    String loadedVersionString = "";
    try {
    	loadedVersionString = settings.getString("draralin_plugin_version");
    } catch (Exception e) {
  	}
    // The version check only logs, and any exception here is swallowed, so a version mismatch
    // never blocks loading.
    try {
    	String currentVersionString = (String) DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {//the node was saved without a plugin version
    		logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    	} else if (!currentVersionString.equals(loadedVersionString)) {//the node was saved by another plugin version
    		logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    	}//else the node was saved in the same plugin version, so there is nothing to report
    } catch (Exception e) {
    }
    
    // load the Glide Constraints
    try {
      m_useConstraints = settings.getBoolean(CFG_USE_CONSTRAINTS);
      m_glideConstraints = settings.getStringArray(CFG_GLIDE_CONSTRAINTS);
      m_glideConstraints_current = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT);
      m_glideConstraints_type = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_TYPE);
      m_glideConstraints_feature = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_FEATURE);
      m_glideConstraints_details = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_DETAILS);
      m_glideConstraints_grids = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_GRIDS);
      m_glideConstraints_current_type = settings
          .getStringArray(CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE);
      
      m_glideConstraints_isSet = settings.getBooleanArray(CFG_GLIDE_CONSTRAINTS_BITS);
      m_glideConstraints_isEnabled = settings.getBooleanArray(CFG_GLIDE_CONSTRAINTS_ENABLED);
    } catch (InvalidSettingsException e) {
    }
    // Catches any Exception rather than only InvalidSettingsException, so any failure reading this
    // column name leaves the field at its earlier value.
    try {
    	m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
    } catch (Exception e) {
    }
    try {
      m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
    } catch (Exception e) {
    }

    m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
    m_includeScor = settings.getBoolean(CFG_INCLUDE_SCOR);
    m_htvsMode = settings.getBoolean(CFG_HTVS_MODE);
    m_spMode = settings.getBoolean(CFG_SP_MODE);
    m_xpMode = settings.getBoolean(CFG_XP_MODE);
    m_dockFlexibly = settings.getBoolean(CFG_DOCK_FLEXIBLY);
    m_sampleRings = settings.getBoolean(CFG_SAMPLE_RINGS);
    // Keys read without a try block are required, and a missing one throws
    // InvalidSettingsException out of this method. Fields assigned above it stay loaded and fields
    // below keep their earlier values.
    m_amideOffKey = settings.getString(CFG_AMIDEOFF_KEY);
    m_dockRigidly = settings.getBoolean(CFG_DOCK_RIGIDLY);
    m_minInPlace = settings.getBoolean(CFG_REFINE);
    m_scoreInPlace = settings.getBoolean(CFG_SCORE_IN_PLACE);
    // Optional key, so settings without it still load and m_writeXPDesc keeps its earlier value.
    try {
      m_writeXPDesc = settings.getBoolean(CFG_WRITE_XP_DESC);
    } catch (InvalidSettingsException e) {
    }
    m_hostname = settings.getString("hostname");
    // The stored host string is passed through checkFromHostString. If that throws, only a warning
    // is logged and the raw stored value read on the line above is kept.
    try {
    	m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
	} catch (Exception hex) {
		logger.warn(hex.getMessage());
	}
    m_keepPoses = settings.getString(CFG_KEEP_POSES);
    m_scoringCutoff = settings.getString(CFG_SCORING_CUTOFF);
    m_keepBest = settings.getString(CFG_KEEP_BEST);
    m_dielectric = settings.getString(CFG_DIELECTRIC);
    m_maxIterations = settings.getString(CFG_MAX_ITERATIONS);
    m_maxAtoms = settings.getString(CFG_MAX_ATOMS);
    m_useInputPartialCharges = settings.getBoolean(CFG_USE_INPUT_PARTIAL_CHARGES);
    m_maxRotBonds = settings.getString(CFG_MAX_ROT_BONDS);
    m_lvdw = settings.getString(CFG_LVDW);
    m_ligCCut = settings.getString(CFG_LIG_CCUT);
    m_cvCutoff = settings.getString(CFG_CV_CUTOFF);
    
	m_poseRMSD = settings.getString(CFG_POSE_RMSD);
	m_poseDisplacement = settings.getString(CFG_POSE_DISPLACEMENT);
    m_nreport = settings.getString(CFG_NREPORT);
    m_posePerLigand = settings.getString(CFG_POSE_PER_LIGAND);
    m_postDock = settings.getBoolean(CFG_POST_DOCK);
    
    try {
      m_writeReport = settings.getBoolean(CFG_WRITE_REPORT);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_postdockNpose = settings.getString(CFG_POSTDOCK_NPOSE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_writeResInteraction = settings.getBoolean(CFG_WRITE_RES_INTERACTION);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_radiusResInteraction = settings.getString(CFG_RADIUS_RES_INTERACTION);
    } catch( InvalidSettingsException e ){}
    // m_njobs and the has-been-set flag are both required; missing either aborts the load.
    m_njobs = settings.getString( CFG_NJOBS );
    
    m_njobsHasBeenSet = settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
    
    // Each optional key has its own try, so a missing key leaves only that field at its earlier
    // value and loading carries on with the next one.
    try {
      m_matchAll = settings.getBoolean(CFG_MATCH_ALL);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_matchAtLeast = settings.getBoolean(CFG_MATCH_AT_LEAST);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_matchAtLeastValue = settings.getString(CFG_MATCH_AT_LEAST_VALUE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_matchInput = settings.getBoolean(CFG_MATCH_INPUT);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_notMatchInput = settings.getBoolean(CFG_NOT_MATCH_INPUT);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_force = settings.getBoolean(CFG_FORCE);
    } catch (InvalidSettingsException e) {
    }
    try {
      m_epikStatePenalties = settings.getBoolean(CFG_EPIK_STATE_PENALTIES);
    } catch (InvalidSettingsException e) {
    }

    // the node has no views, so the loop reads no view texts
    try {
      for (int i = 0; i < 0; ++i) {
        viewText[i] = settings.getString("view_" + i);
        beforeViewText[i] = settings.getString("bview_" + i);
        afterViewText[i] = settings.getString("aview_" + i);
        viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
      }
      m_status = settings.getString("status_setting");
      m_isRunning = settings.getBoolean("isrunning_setting");
      m_isCanceled = settings.getBoolean("iscanceled_setting");
      m_isComplete = settings.getBoolean("iscomplete_setting");
      m_isError = settings.getBoolean("iserror_setting");
    } catch (InvalidSettingsException e) {
    }
  }

}
