package com.draralin.knime.node.glideligandmultidocking;
import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;

/*
KNIME node for Glide Ligand Docking

This node does docking of ligands to Glide grid files.
*/

public class GlideLigandMultiDockingNodeModel extends SchroNodeModel {

	/**
	 * True only when the grid column carries at least one entry in its "glide_constraint_grids"
	 * property. It is set false when that property is absent.
	 */
	boolean m_useConstraints;
	/**
	 * Parallel arrays indexed by constraint position. configure gives them all the same length as
	 * the tab-separated "glide_constraints" list when it rebuilds them.
	 */
	String [] m_glideConstraints;
	String [] m_glideConstraints_current;
	String [] m_glideConstraints_type;
	String [] m_glideConstraints_current_type;
	String [] m_glideConstraints_feature;
	String [] m_glideConstraints_details;
	String [] m_glideConstraints_grids;
	boolean [] m_glideConstraints_isSet;
	boolean [] m_glideConstraints_isEnabled;

	//Input Parameter, Column Selection Model
	String m_columnName1;

	String m_fn_columnName1;

	//Input Parameter, Column Selection Model
	String m_columnName2;
	
	String m_fn_columnName2;

	//Output Parameter
	boolean m_includeLog;

	boolean m_includeScor;

	boolean m_writeXPDesc;

	boolean m_writeReport;

	/**
	 * Kept as text and parsed in configure. Values that are not numbers count as a single job.
	 */
	public String m_njobs;

	boolean m_outputInclude;

	boolean m_outputUpdate;
	
	boolean m_matchInput;

	public static NodeLogger logger = NodeLogger
	.getLogger(GlideLigandMultiDockingNodeModel.class);
	
	
	/**
	 * Settings and constraint arrays survive a reset, because nothing here clears them.
	 */
	protected void reset() {
	    }
	

	/**
	 * Resolves the grid and ligand columns, refreshes the constraint arrays from the grid column's
	 * properties and builds the three output specs. Problems are collected first and thrown
	 * together at the end.
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
    throws InvalidSettingsException {
		String invString;
		Vector<String> invalidSettingsStrings = new Vector<String>();
		// prepare some metrics for easy checking later
		boolean paraGlideIsUsed;
		try {
			// Integer.valueOf throws on null or non-numeric text, so a missing job count falls
			// into the catch and disables the parallel path. Only a count of 2 or more enables it,
			// so 0, 1 and negative values count as not parallel.
			final Integer N_jobs = Integer.valueOf(m_njobs);
 			paraGlideIsUsed = N_jobs>1;
		} catch (Exception e) {            	
			paraGlideIsUsed = false;
		}
        final boolean m_paraGlideIsUsed = paraGlideIsUsed;
        final boolean m_paraGlideIsNotUsed = !m_paraGlideIsUsed;
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[0] != null)) {
            // A remembered column that no longer exists is cleared, so the search below can pick a
            // replacement.
            if ((m_columnName1 != null) 
                    && (inSpecs[0].getColumnSpec(m_columnName1) == null)) {
            	m_columnName1 = null;
            }

        }

        // if there was not appropriate input for this instance: guess
        if ((m_columnName1 == null) 
        		|| (m_columnName1.trim().length() == 0)) {
            // Takes the first grid-compatible column in table order. Later compatible columns are
            // ignored.
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(GlideGridValue.class)) {
                	m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_columnName1 == null) 
        		|| (m_columnName1.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[0] == null) 
        		|| (inSpecs[0].getColumnSpec(m_columnName1) == null)
        		|| (!(inSpecs[0].getColumnSpec(m_columnName1).getType()
        				.isCompatible(GlideGridValue.class))
        		)
        ) {	        	
        	// Recorded rather than thrown, so that a bad ligand column is reported in the same
        	// message.
        	invalidSettingsStrings.add("Input needs to be correct type " +
        	"GlideGridValue,");
        }
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[1] != null)) {
            if ((m_columnName2 != null) 
                    && (inSpecs[1].getColumnSpec(m_columnName2) == null)) {
            	m_columnName2 = null;
            }
        }

        // if there was not appropriate input for this instance: guess
        if ((m_columnName2 == null) 
        		|| (m_columnName2.trim().length() == 0)) {
            for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
                DataType dt = inSpecs[1].getColumnSpec(i).getType();
                // A ligand column may hold either Maestro or SD data.
                if (dt.isCompatible(MaestroValue.class)
                		|| dt.isCompatible(SdfValue.class)) {
                	m_columnName2 = inSpecs[1].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_columnName2 == null) 
        		|| (m_columnName2.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[1] == null) 
        		|| (inSpecs[1].getColumnSpec(m_columnName2) == null)
        		|| ( (!(inSpecs[1].getColumnSpec(m_columnName2).getType()
        				.isCompatible(MaestroValue.class))
        			 )
        		     && (!(inSpecs[1].getColumnSpec(m_columnName2).getType()
           				     .isCompatible(SdfValue.class)
           				   )
        		        )
        		   )
        ) {        	
        	invalidSettingsStrings.add("Input needs to be correct type " +
        			"MaestroValue,org.knime.chem.types.SdfValue,");
        }

        
        // read the constraint information stored in the properties of the
        // grid column
		

        DataColumnSpec dcs = inSpecs[0].getColumnSpec(m_columnName1);
        DataColumnProperties dcp = dcs.getProperties();
        String prop = dcp.getProperty("glide_constraints");
        Vector<String> constraints = new Vector<String>();
        if (prop != null) {
            // Constraint names are tab-separated. Consecutive tabs produce no empty entries,
            // because StringTokenizer skips them.
            StringTokenizer st = new StringTokenizer(prop, "\t");
            while (st.hasMoreElements())
                constraints.add((String) st.nextElement());
        }
        String propt = dcp.getProperty("glide_constraint_types");
        Vector<String> constraintTypes = new Vector<String>();
        if (propt != null) {
            StringTokenizer st = new StringTokenizer(propt, "\t");
            while (st.hasMoreElements())
                constraintTypes.add((String) st.nextElement());
        }
        String propG = dcp.getProperty("glide_constraint_grids");
        Vector<String> constraintGrids = new Vector<String>();
        if (propG != null) {
            // The grid list uses ';' as separator, unlike the tab-separated constraint properties.
            StringTokenizer st = new StringTokenizer(propG, ";");
            // If the property exists but holds no token, m_useConstraints and
            // m_glideConstraints_grids keep whatever they held before.
            if(st.hasMoreElements()) {
            	while (st.hasMoreElements())
            		constraintGrids.add((String) st.nextElement());

            	m_useConstraints = true;
            	m_glideConstraints_grids = constraintGrids.toArray
            	( new String[0] );
            }
            
        }else{
        	// Filled with "" so that it still lines up index by index with the constraint names.
        	m_glideConstraints_grids = new String[constraints.size()];
        	Arrays.fill(m_glideConstraints_grids, "");
        	m_useConstraints = false;
        	logger.warn("To utilize grid constraints, please re-execute " +
        	"the Glide Multiple Grid Reader node");    
        	
        }

        // without features the constraints are read again
        if (m_glideConstraints_feature == null)
            m_glideConstraints = null;

        
        // only if they are not set
        if ((m_glideConstraints == null) || (m_glideConstraints.length == 0)) {
        	
            // These arrays are rebuilt only when no constraints are held yet. Settings already
            // entered therefore survive repeated configure calls, unless the feature array is
            // null.
            m_glideConstraints_current = constraints.toArray(new String[0]);            
            m_glideConstraints_current_type = 
            	constraintTypes.toArray(new String[0]);
            m_glideConstraints_type = 
            	new String[m_glideConstraints_current_type.length];

            m_glideConstraints_feature = 
            	new String[m_glideConstraints_current_type.length];

            // Same array object as m_glideConstraints_current, not a copy.
            m_glideConstraints = m_glideConstraints_current;

            for (int c = 0; c < m_glideConstraints_current_type.length; c++) {
                // Splits on whitespace. The first token is the type, and the remaining tokens are
                // joined with no separator. For example, "HBond acceptor" gives type "HBond" and
                // feature "acceptor".
                StringTokenizer st_t = new StringTokenizer
                	(m_glideConstraints_current_type[c]);
                String type = "";
                String feature = "";
                if (st_t.hasMoreTokens())
                    type = st_t.nextToken();
                while (st_t.hasMoreTokens())
                    feature = feature + (st_t.nextToken());

                // The type comparison ignores case. A bare hydrophobic type gets the Hydrophobic
                // feature, and any other type with no feature becomes Custom.
                if (type.toLowerCase().equals("hydrophobic") 
                		&& feature.equals(""))
                    feature = "Hydrophobic";
                if (feature.equals(""))
                    feature = "Custom";

                // Feature matching ignores case. Anything not in the list below maps to Custom, so
                // the stored feature is always one of the six fixed names.
                feature = feature.toLowerCase();
                if (feature.equals("acceptor"))
                    feature = "Acceptor";
                else if (feature.equals("charged acceptor"))
                    feature = "Charged Acceptor";
                else if (feature.equals("neutral acceptor"))
                    feature = "Neutral Acceptor";
                else if (feature.equals("donor"))
                    feature = "Donor";
                else if (feature.equals("hydrophobic"))
                    feature = "Hydrophobic";
                else feature = "Custom";
                
                // The type keeps its original case; only the feature is normalised.
                m_glideConstraints_type[c] = type;
                m_glideConstraints_feature[c] = feature;

            }

            m_glideConstraints_details = 
            	new String[m_glideConstraints.length];
            
            m_glideConstraints_isSet = 
            	new boolean[m_glideConstraints.length];
            
            // New constraints start enabled, not set, and with empty details.
            m_glideConstraints_isEnabled = 
            	new boolean[m_glideConstraints.length];
            
            Arrays.fill(m_glideConstraints_isEnabled, true);
            Arrays.fill(m_glideConstraints_details, "");

        }

        //--------------------------------------------------------------------------

         
        // GENERAL
        // calculate boolean variables from user-parameters
        final boolean m_onlyIncludeInput = m_outputInclude && (!m_matchInput);
        // Replacing the ligand column and including the input columns both rewrite the port 1
        // layout below.
        final boolean m_replaceColumn = m_outputUpdate;
        
        //	COMBINATION
        // non-para Glide and don't match input row key set
        final boolean m_paraGlideIsNotUsedAndNotMatchInput = 
        	m_paraGlideIsNotUsed && !m_matchInput;
        //	para Glide and don't match input row key set
        final boolean m_paraGlideIsUsedAndNotMatchInput = 
        	m_paraGlideIsUsed && !m_matchInput;
        //	non-para Glide and match input row key set 
        final boolean m_paraGlideIsNotUsedAndMatchInput = 
        	m_paraGlideIsNotUsed && m_matchInput;
        //	para Glide and match input row key set
        final boolean m_paraGlideIsUsedAndMatchInput = 
        	m_paraGlideIsUsed && m_matchInput;
           
        
        //----------------------------------------------------------------------------
        // Check the consistency of the host string
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        
    	//----------------------------------------------------------------------------
        
        // INPUT PORTS
        
        // input port(0): Grid(s) Spec check----------------
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[0] != null)) {
            // These names are resolved independently of m_columnName1 and m_columnName2, using the
            // same rules.
            if ((m_fn_columnName1 != null) 
                    && (inSpecs[0].
                    		getColumnSpec(m_fn_columnName1) == null)) {
            	m_fn_columnName1 = null;
            }

        }

        // if there was not appropriate input for this instance: guess
        if ((m_fn_columnName1 == null) 
        		|| (m_fn_columnName1.trim().length() == 0)) {
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(GlideGridValue.class)) {
                	m_fn_columnName1 = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_fn_columnName1 == null) 
        		|| (m_fn_columnName1.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[0] == null) 
        		|| (inSpecs[0].getColumnSpec(m_fn_columnName1) 
        				== null
        			)
        		|| (!(inSpecs[0].getColumnSpec(m_fn_columnName1).getType()
        				.isCompatible(GlideGridValue.class))
        		)
        ) {        	
        	invalidSettingsStrings.add
        	("Input needs to be correct type " +
        	"GlideGridValue,");
        }
//      Input port(0): Grid(s) Spec check----------------done
              
        // input port(1): Ligand Spec check----------------
        
        // input: doesn't have stored column
        if ((inSpecs != null) && (inSpecs[1] != null)) {
            if ((m_fn_columnName2 != null) 
                    && (inSpecs[1].
                    		getColumnSpec(m_fn_columnName2) == null)) {
            	m_fn_columnName2 = null;
            }
        }

        // if there was not appropriate input for this instance: guess
        if ((m_fn_columnName2 == null) 
        		|| (m_fn_columnName2.trim().length() == 0)) {
            for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
                DataType dt = inSpecs[1].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)
                		|| dt.isCompatible(SdfValue.class)) {
                	m_fn_columnName2 = inSpecs[1].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // still didn't find a appropriate source------------------
        if ((m_fn_columnName2 == null) 
        		|| (m_fn_columnName2.trim().length() == 0)
        		|| (inSpecs == null)
        		|| (inSpecs[1] == null) 
        		|| (inSpecs[1].getColumnSpec(m_fn_columnName2) 
        				== null)
        		|| ( (!(inSpecs[1].getColumnSpec(m_fn_columnName2).getType()
        				.isCompatible(MaestroValue.class))
        			 )
        		     && (!(inSpecs[1].getColumnSpec(m_fn_columnName2).getType()
           				     .isCompatible(SdfValue.class)
           				   )
        		        )
        		   )
        ) {        	
        	invalidSettingsStrings.add("Input needs to be correct type " +
        			"MaestroValue,org.knime.chem.types.SdfValue,");
        }
        
        
        // Input port(1): Ligand  Spec check----------------done
              
                
        //----------------------------------------------------------------------------
        
        // output port(0): Docked Ligands Spec  ----------------
        
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators =
            new Vector[3];
        // One list per output port: 0 docked poses, 1 ligands, 2 scores.
        for (int i = 0; i < 3; i++)
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();

        DataColumnSpecCreator dcsc = null;        
        
        if (inSpecs.length == 0) 
        {

            // The first CT column is always at index 0 of port 0. The optional Log, Score and
            // Report columns follow it in that order.
            dataColumnSpecCreators[0].add
            (new DataColumnSpecCreator
            		("CT", DataType.getType(MaestroCell.class)));
            
            // if the output is a Maestro file, retain information 
            // about the existence of XP information
            if (m_writeXPDesc){                        
            	// cloneAndOverwrite keeps the existing column properties and adds has_xp_info on
            	// top.
            	final DataColumnSpecCreator ctXpCreator; 
            	ctXpCreator=dataColumnSpecCreators[0].lastElement();
            	DataColumnProperties ctXpProps;
            	ctXpProps=ctXpCreator.createSpec().getProperties();
            	HashMap <String, String> ctXpNewProps;
            	ctXpNewProps = new HashMap <String,String>();               
            	ctXpNewProps.put("has_xp_info", "true");                                                      
            	ctXpCreator.setProperties(ctXpProps.cloneAndOverwrite
            					(ctXpNewProps));                    
            }

            
            if (m_includeLog) {
                dataColumnSpecCreators[0].add
                (new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }
            if (m_includeScor) {
                dataColumnSpecCreators[0].add
                (new DataColumnSpecCreator("Score", TextFileCell.TYPE));
            }
            if (m_writeReport) {
                dataColumnSpecCreators[0].add
                (new DataColumnSpecCreator("Report", TextFileCell.TYPE));
            }

            // Ports 1 and 2 each start with their own CT column.
            dataColumnSpecCreators[1].add
            (new DataColumnSpecCreator
            		("CT", DataType.getType(MaestroCell.class)));
            
            dataColumnSpecCreators[2].add
            (new DataColumnSpecCreator
            		("CT", DataType.getType(MaestroCell.class)));
            if (m_writeXPDesc){  
            	final DataColumnSpecCreator thirdXpCreator; 
            	thirdXpCreator=dataColumnSpecCreators[2].lastElement();
            	DataColumnProperties thirdXpProps;
            	thirdXpProps=thirdXpCreator.createSpec().getProperties();
            	HashMap <String, String> thirdXpNewProps;
            	thirdXpNewProps = new HashMap <String,String>();                                     
            	thirdXpNewProps.put("has_xp_info", "true");                                                      
            	thirdXpCreator.setProperties(thirdXpProps.cloneAndOverwrite
            					(thirdXpNewProps));          
            }
            //----------------------------------------------------------------------------
            // OPTION: take over the input ligand columns
            if (m_onlyIncludeInput || m_replaceColumn) {
                // take the new "CT" column out of the second port's list
                DataColumnSpecCreator dcscTmp = 
                	dataColumnSpecCreators[1].remove(0);
                
                // With no ligand column name this stays -1, so no input column is replaced.
                int colPlaceTmp = -1;
                if (m_columnName2 != null)
                    colPlaceTmp = inSpecs[1].findColumnIndex(m_columnName2);

                for (int inDataVal = 0; inDataVal 
                	< inSpecs[1].getNumColumns(); inDataVal++) {
                    String oldColumnName = 
                    	inSpecs[1].getColumnSpec(inDataVal).getName();

                    // In replace mode the new CT column takes the ligand column's position. With
                    // inputs [ID, Ligand, MW], port 1 becomes [ID, CT, MW]. In include-only mode
                    // every input column is copied, giving [ID, Ligand_input, MW], and the CT
                    // column moves to port 0.
                    if (!m_onlyIncludeInput && (inDataVal == colPlaceTmp)
                            ) {
                        // the new CT column takes the place of the ligand column
                        dataColumnSpecCreators[1].add(dcscTmp);
                    } else {
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[1].add(tmpDCSP = 
                        	new DataColumnSpecCreator
                        	(inSpecs[1].getColumnSpec(inDataVal)));

                        // append _input to the ligand column name to avoid 
                        // duplicate names
                        if (oldColumnName.equals(m_columnName2))
                            tmpDCSP.setName(oldColumnName + "_input");
                    }
                }
                // Appended after any Log, Score or Report columns.
                if (m_onlyIncludeInput)
                    dataColumnSpecCreators[0].add(dcscTmp);
            }
        }else{
            int firstOldColIdx = -1;

            // dcsc is reused for each new creator below, so every setProperties call acts on the
            // most recently added column.
            dataColumnSpecCreators[0].add
        			(dcsc = new DataColumnSpecCreator
        					("CT", DataType.getType(MaestroCell.class)));

                // set the ct_fields property of the new CT column
               Hashtable<String, String> firstProps 
                   = new Hashtable<String, String>();

                 String firstOldProps = "";

                if (firstOldColIdx >= 0) {
                    firstOldProps = (inSpecs[0].getColumnSpec(firstOldColIdx)) .
                    		getProperties().getProperty("ct_fields");
                }
                // getProperty returns null when the key is absent. In that case ct_fields is left
                // out rather than stored as null.
                if (firstOldProps != null)
                    firstProps.put("ct_fields", firstOldProps);

                final DataColumnProperties firstDcp = new DataColumnProperties
                (firstProps);
                // setProperties replaces all properties of the column, so this must run before
                // has_xp_info is added.
                dcsc.setProperties(firstDcp);
                
                // if the output is a Maestro file, retain information
                //             about the existence of XP information     
                
    			if (m_writeXPDesc) {
    				
    				// Runs after the ct_fields properties are set. In the other order those
    				// properties would overwrite has_xp_info.
    				final DataColumnSpecCreator ctXpCreator; 
    	        	ctXpCreator=dataColumnSpecCreators[0].lastElement();
    	        	DataColumnProperties ctXpProps;
    	        	ctXpProps=ctXpCreator.createSpec().getProperties();
    	        	
    	            HashMap <String, String> ctXpNewProps;
    	            ctXpNewProps = new HashMap <String,String>();
    	                                    
    	            ctXpNewProps.put("has_xp_info", "true");
    	                                                                             
    	            ctXpCreator.setProperties(ctXpProps.cloneAndOverwrite(
    	            		ctXpNewProps));                    
    	
    			}
                
    			
                //----------------------------------------------------------------------------

                
    			if (m_includeLog) {
                      
    				dataColumnSpecCreators[0].add(dcsc = new 
    						DataColumnSpecCreator
                            ("Log", TextFileCell.TYPE));
    				
                }
    			if (m_includeScor) {
                     
    				dataColumnSpecCreators[0].add(dcsc = new 
    						DataColumnSpecCreator
                            ("Score", TextFileCell.TYPE));
                }
    			
    			if (m_writeReport) {
                     
    				dataColumnSpecCreators[0].add(dcsc = new 
    						DataColumnSpecCreator
                            ("Report", TextFileCell.TYPE));
                }
    			                  
        
            //        output port(1):  Ligand  Spec ----------------
            
            int secondOldColIdx = -1;
            
            // dcsc now points to the port 1 CT column, which receives the properties built below.
            dataColumnSpecCreators[1].add(dcsc = new 
                  DataColumnSpecCreator
                  ("CT", DataType.getType(MaestroCell.class)));                
            
              final Hashtable<String, String> secondProps 
                  = new Hashtable<String, String>();
              String secondOldProps = "";
              if (secondOldColIdx >= 0) {
                  secondOldProps = (inSpecs[0].getColumnSpec(secondOldColIdx)) 
                     .getProperties().getProperty("ct_fields");
              }
              if (secondOldProps != null)
                  secondProps.put("ct_fields", secondOldProps);
              
              final DataColumnProperties secondDcp 
                  = new DataColumnProperties(secondProps);
              dcsc.setProperties(secondDcp);                              

      
            
            // output port(2): Ligand Score(s) Spec---------                
            


              int thirdOldColIdx = -1;
              
              // From here on dcsc refers to the port 2 CT column.
              dataColumnSpecCreators[2].add(dcsc = new 
                      DataColumnSpecCreator
                      ("CT", DataType.getType(MaestroCell.class)));                
                
                final Hashtable<String, String> thirdProps 
                    = new Hashtable<String, String>();
                String thirdOldProps = "";

                if (thirdOldColIdx >= 0) {
                    thirdOldProps = (inSpecs[0].getColumnSpec
                    		(thirdOldColIdx)) .
                    				getProperties().getProperty("ct_fields");
                }
                if (thirdOldProps != null)
                    thirdProps.put("ct_fields", thirdOldProps);
                
                final DataColumnProperties thirdDcp 
                    = new DataColumnProperties(thirdProps);
                dcsc.setProperties(thirdDcp);
                // Comes after setProperties for the same reason as port 0, so that has_xp_info is
                // kept.
                if (m_writeXPDesc){
                      
                	final DataColumnSpecCreator thirdXpCreator; 
        	        	thirdXpCreator=dataColumnSpecCreators[2].lastElement();
        	        	DataColumnProperties thirdXpProps;
        	        	thirdXpProps=thirdXpCreator.createSpec().getProperties();
        	        	HashMap <String, String> thirdXpNewProps;
        	            thirdXpNewProps = new HashMap <String,String>();
                                            
        	            thirdXpNewProps.put("has_xp_info", "true");
                                                      
        	            thirdXpCreator.setProperties(thirdXpProps. 
        	            		cloneAndOverwrite
        	           					(thirdXpNewProps));     
                }
                //----------------------------------------------------
                
        		if (m_onlyIncludeInput || m_replaceColumn) {
                    // take the new "CT" column out of the second port's list
                    DataColumnSpecCreator dcscTmp = 
                    	dataColumnSpecCreators[1].remove(0);
                    
                    // Same column rearrangement as in the branch for empty input specs.
                    int colPlaceTmp = -1;
                    if (m_columnName2 != null)
                        colPlaceTmp = inSpecs[1].findColumnIndex(m_columnName2);

                    for (int inDataVal = 0; 
                    	inDataVal < inSpecs[1].getNumColumns(); inDataVal++) {
                        String oldColumnName =
                        	inSpecs[1].getColumnSpec(inDataVal).getName();

                        if (!m_onlyIncludeInput && (inDataVal == colPlaceTmp)
                                ) {
                            // the new CT column takes the place of the ligand column
                            dataColumnSpecCreators[1].add(dcscTmp);
                        } else {
                            DataColumnSpecCreator tmpDCSP;
                            dataColumnSpecCreators[1].add(tmpDCSP = 
                            	new DataColumnSpecCreator
                            	(inSpecs[1].getColumnSpec(inDataVal)));

                            // append _input to the ligand column name to avoid 
                            // duplicate names
                            if (oldColumnName.equals(m_columnName2))
                                tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                    // In include-only mode port 1 holds only input columns, and the docked CT
                    // column is added to port 0.
                    if (m_onlyIncludeInput)
                        dataColumnSpecCreators[0].add(dcscTmp);
                }
        
            }


        //----------------------------------------------------------------------------   

        
        if (!invalidSettingsStrings.isEmpty()) {
        	// Messages are joined with " and ". Two failures give "A and B". The specs built above
        	// are discarded when any check fails.
        	invString = "";
        	Enumeration en = invalidSettingsStrings.elements();
        	while (en.hasMoreElements()) {
        		String iS = (String)en.nextElement();
        		if (en.hasMoreElements()) {        			
        			invString = invString+iS+" and ";
        		} else {
        			invString = invString+iS;
        		}          		    		
        	}         	
        	throw new InvalidSettingsException(invString);        
        } else {
            DataTableSpec[] dts = new DataTableSpec[3];
            for (int i = 0; i < 3; i++) {
                // A port with no column creators gets a null entry in the returned array.
                if (dataColumnSpecCreators[i].size() > 0) {
                    DataColumnSpec[] allDataColumnSpecsForTable = 
                        new DataColumnSpec[dataColumnSpecCreators[i].size()];
                    int j = 0;
                    for (Enumeration en = 
                    	dataColumnSpecCreators[i].elements(); 
                    	en.hasMoreElements(); j++) {
                        dcsc = (DataColumnSpecCreator)en.nextElement();
                        allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    }
                    dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
                }
            }
            return dts;
        }
        

      }	
       
}
