/*
 * Builds the node's model, its settings dialog and a single view, and opening that view starts the
 * external program. The model must have executed first, because its temp-file names, format, flags
 * and end time drive the launch. From them createNodeView writes a command script into the temp
 * directory set in the preferences, builds a command line under the DRARALIN directory and starts
 * it through MAEFileUtils.exec. It then returns an empty DummyNodeView.
 */
package com.draralin.knime.node.maestro;

import com.draralin.knime.util.DummyNodeView;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileWriter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;
import org.knime.core.util.FileUtil;

/**
 * <code>NodeFactory</code> for the "Maestro" Node.
 */
public class MaestroNodeFactory 
        extends NodeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeModel createNodeModel() {
        return new MaestroNodeModel();
    }


    public int getNrNodeViews() {
        return 1;
    }

    NodeView nv = null;

    /**
     * Every failure along the way ends in a DummyNodeView: a stale temp file, a missing DRARALIN
     * variable, or an exception that is caught and printed.
     */
    public NodeView createNodeView(final int viewIndex,
            final NodeModel nodeModel) {
    	switch (viewIndex) {
        case 0:
        {
            // Launches only once more than 1000 ms have passed since the model finished executing.
            // For example, with the end time at t, a view opened at t+500 goes straight to the
            // empty view, while one opened at t+1500 launches.
            if (((MaestroNodeModel)nodeModel).m_endOfExecutionTime + 1000 < 
            		System.currentTimeMillis()) 
            {
            	String newline = MAEFileUtils.newline;

            	String tmpDirStrF = DraralinUIPlugin.getDefault().
            	    getPreferenceStore().getString("temp.dir");
            	File tmpDirF = new File(tmpDirStrF);
            	File tempFileSingle = null;

            	try {
	            	// check to see if the file handle still exists
	            	boolean f_exists = false;
	            	// f_exists turns true if at least one listed temp file is still on disk.
	            	// tempFileSingle is set only when exactly one name is listed, and the
	            	// plain-format branch imports that name.
	            	String[] tempFiles = ((MaestroNodeModel)nodeModel).m_maeTempFileName;
	            	for (int i = 0; i < tempFiles.length; ++i) {
		            	File m_tmpInFile_FILE = new File(tempFiles[i]);
		            	if (tempFiles.length == 1) {
		            		tempFileSingle = m_tmpInFile_FILE;
		            	}
		            	if (m_tmpInFile_FILE.exists() && !f_exists) {
		            		f_exists = true;
		            	}
	            	}
	            	if (!f_exists) {
	            		String errStr = "Temporary file no longer exists," +
	            		                " please re-run node to allow view to work";
	    				((MaestroNodeModel)nodeModel).logger.error(errStr);
		                return new DummyNodeView(nodeModel);
	            	}

	            	// write initial command script...
	            	File m_tmpCmdFile_FILE = 
	            		File.createTempFile("Maestro_cmd_script_", ".cmd", tmpDirF);
	            	// The process runs asynchronously, so the script is removed when the JVM exits
	            	// rather than after it is read.
	            	m_tmpCmdFile_FILE.deleteOnExit();
	            	String absCmdFile = m_tmpCmdFile_FILE.getAbsolutePath();
	                FileWriter fwFF = new FileWriter(m_tmpCmdFile_FILE);
	                try {
	            	// With a null or blank format the script file is still created and passed to
	            	// the program, but it stays empty.
	            	if (((MaestroNodeModel)nodeModel).m_format != null && 
	            			((MaestroNodeModel)nodeModel).m_format.trim().length() > 0) 
	            	{
		            	// There are three modes, checked in this order: open the project, import
		            	// hypothesis files, or import entries in the configured format.
		            	if (((MaestroNodeModel)nodeModel).m_openProject) {
				           	String projectUrl = 
				           		FileUtil.getFileFromURL(((MaestroNodeModel)nodeModel).m_projectURL).
				           		getAbsolutePath();
		        		    fwFF.write("projectopen \"" + projectUrl.trim() + "\"" + newline );
		            	} else if (((MaestroNodeModel)nodeModel).m_isHypoth) {
		            		// On Windows the script first changes into the temp directory, so that
		            		// later relative names in it resolve there.
		            		if (MAEFileUtils.isWindows) {
								fwFF.write("cd " + tmpDirF.toString() + newline);
							}
		            		// Each prefix gets ".xyz" appended. Prefixes whose file is missing are
		            		// skipped without a message.
		            		for (int i = 0; i < ((MaestroNodeModel)nodeModel).m_prefixHypothesisFiles.length; ++i) {
			            		// check for the existance
				           		File inFile = new File(((MaestroNodeModel)nodeModel).m_prefixHypothesisFiles[i] + ".xyz"); 
	                            if (inFile.exists()) {
	                            	fwFF.write("phaseimporthypothesis isphase=true ");
	                            	fwFF.write(inFile.getAbsolutePath() + newline);
	                            }
		            		}

		            	} else {
		            		fwFF.write("entryimport format=" + 
		            				((MaestroNodeModel)nodeModel).m_format + newline);

		            		if (MAEFileUtils.isWindows) {
								fwFF.write("cd " + tmpDirF.toString() + newline);
							}

		            		// CMS and PDB runs import every temp name as stored. Other runs import
		            		// only the single file's bare name, which relies on the temp directory
		            		// being current.
		            		if (((MaestroNodeModel)nodeModel).m_isCMS || 
		            				((MaestroNodeModel)nodeModel).m_isPDB) 
		            		{
			            		for (int f = 0; f < tempFiles.length; ++f) {
									fwFF.write("entryimport " + tempFiles[f] + newline);
			            		}
			            	} else {
			            		// When grouping by a property is requested, creategroups=none is
			            		// written before the import, so the later entrygroupbyproperty
			            		// line is what forms the groups.
			            		if (((MaestroNodeModel)nodeModel).
			            			  m_exportGroups && 
			            			((MaestroNodeModel)nodeModel).
			            			  m_useExportVal) 
		            			{
			            			fwFF.write("entryimport creategroups=none" + newline);
		            			}
				           		fwFF.write("entryimport " + 
	            					tempFileSingle.getName() + newline);
			            	}

	            		    // user custom script written ... raw ... as is ...
							fwFF.write(((MaestroNodeModel)nodeModel).m_cmdScript + newline);

			            	// group the generated structures by the specified 
	            		    // leading values
			            	if (((MaestroNodeModel)nodeModel).
			            			  m_exportGroups && 
		            			((MaestroNodeModel)nodeModel).
		            			  m_useExportVal) 
			            	{
			            		fwFF.write("entrygroupbyproperty " + 
			            			((MaestroNodeModel)nodeModel).
			            			m_groupPropName + " all" + newline);
			            	}
		            	}
	            	}

	                } finally {
	            	// Closed in finally so the script is flushed and released even if a write
	            	// fails, and before the program is started to read it.
	            	fwFF.close();
	                }

	            	// Without DRARALIN no executable path can be built, so nothing is launched.
	            	String draralinVar = 
	            		MAEFileUtils.getenv("DRARALIN");
					// report the big TROUBLE if the variable isn't set
					if (draralinVar == null) 
					{
                		((MaestroNodeModel)nodeModel).logger
						.error("DRARALIN variable not set");
                		return new DummyNodeView(nodeModel);
					}

            		String cmdline = "";
	            	if (MAEFileUtils.isWindows)
					{
					    // The start batch file in the DRARALIN directory is preferred when it
					    // exists; otherwise maestro.exe is used.
					    String maestroStartStr = "maestro_start_2008.bat";
					    // Uses the start batch file if it exists in the DRARALIN directory, and
					    // maestro.exe otherwise.
					    if (!new File(draralinVar + MAEFileUtils.separator + maestroStartStr).exists()) 
					    {
					    	maestroStartStr = "maestro.exe";
					    }
						cmdline = 
							MAEFileUtils.convertFileName(
							    draralinVar + 
							    MAEFileUtils.separator + 
							    maestroStartStr) + 
							    " -nosplash -c " + 
							    MAEFileUtils.convertFileName(absCmdFile) + 
							    " " + 
							    ((MaestroNodeModel)nodeModel).m_addToCmdLine;
					}
					else
					{
						// On other platforms the script is passed by bare name, which resolves
						// because the process is started with tmpDirF as its working directory.
						cmdline = draralinVar + MAEFileUtils.separator + 
						"maestro -nosplash -c " + m_tmpCmdFile_FILE.getName() + " " + 
						((MaestroNodeModel)nodeModel).m_addToCmdLine;
					}

                	// The flag is appended on every platform, after any user-supplied extra
                	// arguments.
                	cmdline += " " + "-skipjobserverregistration";

					try {
						((MaestroNodeModel)nodeModel).logger.info(
			        		"Execute cmdline='" + cmdline + "'");

			       		// Passes null as the environment argument and tmpDirF as the working
			       		// directory.
			       		final Process m_proc = MAEFileUtils.exec(cmdline, null, tmpDirF);

 					    // fix up for Windows...
					    if (MAEFileUtils.isWindows) {
						    // thread waits for the run to 
	                        // finish & do the logging
						    Thread nT = new Thread() {
							    public void run() {
							    	try {
                                       // Only on Windows does a background thread log the process
                                       // output and wait for it, so the view opens without
                                       // blocking. Exceptions in that thread are dropped.
                                       MAEFileUtils.logAndWaitForProc(
                                    		((MaestroNodeModel)nodeModel).logger, 
                                    		m_proc, 
                                    		((MaestroNodeModel)nodeModel).m_exec);
							    	}
                                    catch (Exception ex) {
								    	// ignore...
								    }
							    }
						    };
						    nT.start();
					    }
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
            	}
                catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
	    	// Even after a successful launch the caller gets the empty DummyNodeView.
	    	return new DummyNodeView(nodeModel);
        }
        default:
            // Only index 0 exists, matching getNrNodeViews.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new MaestroNodeDialog(this.getNodeName());
    }
}
