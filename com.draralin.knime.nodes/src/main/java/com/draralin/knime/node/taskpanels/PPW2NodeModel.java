/*
 * Runs the prepwizard backend on one input column of Maestro or PDB structures. PDB input is
 * handled row by row: each row gets its own input file, command, log view and output file. Maestro
 * input is written as one combined file for a single job. writeInputFiles must run before
 * updateCommand, because the command is filled in with the file names it creates, and -1 is used
 * throughout as the row number meaning the whole-table job. After the jobs finish,
 * checkOutputFiles turns missing per-row outputs into node warnings.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;

public class PPW2NodeModel extends TaskPanelNodeModel {
	
	/** Name for the PPW2 Node. */
	public static final String NODE_NAME = "PPW2"; 

	static final int NUM_INPORTS = 1;
	static final int NUM_OUTPORTS = 1;
	
	static final int IN_PORT = 0;
	static final int OUT_PORT = 0;
	
	static String[] m_allowedInputTypes = {"Maestro", "Pdb"};
	static String[] m_allowedOutputTypes = {"Maestro"};
	
	private File m_inputFile;
	
	static final String FLOWVARIABLE_PREFIX = "PPW2";
	
	static final String JOB_OPTION = "-JOBNAME"; 
	public static final String PRESERVE_TITLES_OPTION = "-preserve_st_titles";
	
	static final String OUT_EXT = "-out.maegz";
	
	/**
	 * Positions 1 and 2 of this command are the input and output file names, which updateCommand
	 * replaces, so any edited command must keep them in those two slots.
	 */
	static final String DEFAULT_COMMAND = "\"${DRARALIN}/utilities/prepwizard\"" +
			" testjob1.maegz testjob1-out.maegz -fillsidechains -disulfides -assign_all_residues" +
			" -rehtreat -max_states 1 -epik_pH 7.4 -epik_pHt 2.0 -antibody_cdr_scheme Kabat" +
			" -samplewater -propka_pH 7.4 -f OPLS_2005 -rmsd 0.3 -watdist 5.0 -JOBNAME testjob1" +
			" -HOST localhost";
	
	


	/**
	 * Constructor for the node model.
	 */
	protected PPW2NodeModel(int numViews) {
		super(createPorts(NUM_INPORTS),
				createPorts(NUM_OUTPORTS), numViews);
		m_nodeName = NODE_NAME;
        m_outputColumnStruct =
                DraralinUIPlugin.getPreference("output.column.structure");
	}

    @Override
    public void preProcess() throws Exception {
        super.preProcess();
        // The backend name is pushed as a flow variable after the base preprocessing has run.
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("prepwizard"));
    }

    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {
        // An empty input table returns an empty result at once, and no backend job is started.
        if (inData[0].size() == 0L) {
            return singlePortEmptyTable(inData);
        } else {
            return super.execute(inData);
        }
    }

	@Override
    protected int inport() {
		return IN_PORT;
	}

	@Override
    protected int outport() {
		return OUT_PORT;
	}
	
	@Override
    protected String[] allowedInputTypes() {
		return m_allowedInputTypes;
	}

	@Override
	protected void writeInputFiles(BufferedDataTable[] inData, String columnName,
			int columnIndex, HashMap<String, String> keyToTitle) throws Exception {

		// Row numbers start at 1. Each file is named rowJobname(rowNum) plus the input type's
		// extension, which is the same name that updateCommand(command, rowNum) rebuilds, so the
		// two must stay in step.
		if (forEachRow()) {
			int rowNum = 1;
			int moleculeNameIndex = -1;
			for (DataRow row : inData[0]) {
				DataCell cell = row.getCell(columnIndex);
				File rowInputFile = new File(m_tempDir, rowJobname(rowNum) + inType().getExt());
				MAEFileUtils.writeInputFileForCell(rowInputFile, inType().getTypeEnum(), cell, moleculeNameIndex, rowNum, row);
				rowNum++;
			}
		}
		else {
			// The combined file is kept in m_inputFile, and the whole-table updateCommand reads it
			// from there.
			m_inputFile = NodeUtils.prepareFileFromColumn(inData[0], m_jobname,
					columnName, m_allowedInputTypes, m_tempDir, logger, false,
					m_tempFileObj.getFiles(), keyToTitle);
		}
	}
	
	@Override
	protected File outputFile() {
		return new File(m_tempDir, m_jobname + OUT_EXT); 
	}
	
	@Override
	protected File outputFile(int rowNum) {
		return new File(m_tempDir, rowJobname(rowNum) + OUT_EXT);
	}
	
	@Override 
	protected boolean forEachRow() {
		// Only PDB input switches to per-row jobs; Maestro input goes through the single combined
		// file.
		return inType().getTypeEnum().equals(NodeUtils.TypeEnum.PDB);
	}


	@Override
    protected String getDefaultCommand() {
		return DEFAULT_COMMAND;
	}

	
	@Override
    protected void createViews() {
		// -1 makes the view use the node's own jobname log, not a row's log.
		int dummyRownum = -1;
		createViews(dummyRownum);
	}

	
	@Override
    protected void createViews(int rowNum) {
		// For example, row 3 gets the log file rowJobname(3) plus ".log".
		String jobname = (rowNum == -1) ? m_jobname : rowJobname(rowNum);

		File viewFile = new File(m_tempDir, jobname + ".log");
		SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(this,
				viewFile, SchroNodeModel.m_viewDest.NODEVIEW, 0 /* disable modifier factories */
		);
		m_views.add(vData);
	}


	/** uses flowVariablePrefix to validate and push specific flow variables to next node. */ 
	@Override
    protected String flowVariablePrefix() {
		return FLOWVARIABLE_PREFIX;
	}
	
	@Override
    protected void updateCommand(SCommand command) {
		int dummyRownum = -1;
		updateCommand(command, dummyRownum);
	}
	
	@Override
    protected void updateCommand(SCommand command, int rowNum) {
		/* update the rest of the command */
		command.set(0, NodeUtils.replaceDraralin(command.get(0)));

		// rowNum -1 selects the combined m_inputFile and outputFile(); any other value rebuilds
		// the per-row file names.
		String jobname = (rowNum == -1) ? m_jobname : rowJobname(rowNum);
		
		File inFile = null;
		File outFile = null;

		if (rowNum == -1) {
			inFile = m_inputFile;
			outFile = outputFile();
		}
		else {
			inFile = new File(m_tempDir, jobname + inType().getExt());
			outFile = outputFile(rowNum);
		}
		
		command.set(1, inFile.getName());
		command.set(2, outFile.getName());

		command.updateOption(JOB_OPTION, jobname);
		
		// With host "localhost" and 4 processors, this builds "localhost:4" before it is passed to
		// prepareHostString.
		String host = String.format("%s:%s", m_hostname, nprocs());
		host = JobHostManager.prepareHostString(host, true);
		command.updateOption("-HOST", host);
		
		// Keep the structure titles in the output
		command.add(PRESERVE_TITLES_OPTION);
	}

	@Override
	protected void checkOutputFiles(String[][][] outputFileNamesArr) throws FileNotFoundException {
		int column = 0;
		
		boolean atleastOneFound = false;
		boolean atleastOneNotFound = false;
		
		// Only the first output file name of each row on the first port is checked, and the array
		// index is rowNum-1 because rows are counted from 1.
		for (int rowNum = 1; rowNum <= rowCount(0); rowNum++) {
			String outfileName = outputFileNamesArr[0][rowNum-1][0];
			File outfile = new File(m_tempDir, outfileName);
			
			if (outfile.exists()) {
				atleastOneFound = true;
			}
			else {
				atleastOneNotFound = true;
				logger.warnWithFormat("Output file '%s' does not exist.", 
					outfile.getAbsolutePath());
			}
		}
		
		// Missing outputs only set warnings and never throw: if no file exists the message reports
		// that all rows failed, and if some are missing it reports that some rows failed.
		if (!atleastOneFound) {
			setWarningMessage("All rows failed");
		}
		else if (atleastOneNotFound) {
			setWarningMessage("Some of the rows failed");
		}
	}
}
