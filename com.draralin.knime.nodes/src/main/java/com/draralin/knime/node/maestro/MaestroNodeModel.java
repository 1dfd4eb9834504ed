/*
 * Exports the rows of one input column into temporary files and launches an external Maestro
 * process that loads them through a generated command script. execute resolves the column chosen
 * in configure, picks an import format from the column's cell type, and writes the structure data
 * into the directory named by the "temp.dir" preference. It then writes a .cmd file holding
 * preference commands, import and grouping commands, and the user's script with %name% flow
 * variable placeholders filled in. A worker thread starts and waits for the process, while a
 * second thread hands the shared view and stream arrays to MAEFileUtils; execute joins the worker,
 * then handles cancellation, launch failure and temp-file deletion. Dialog settings go through
 * saveSettingsTo and loadValidatedSettingsFrom, while run status and import flags go to
 * internalData.xml through saveInternals and loadInternals.
 */
package com.draralin.knime.node.maestro;

import com.draralin.knime.type.desmondcms.DesmondCMSValue;
import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.surface.SurfaceValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.FileUtil;
import org.knime.core.util.ThreadUtils;

/**
 * This is the implementation of the MaestroNodeModel
 */
public class MaestroNodeModel extends SchroNodeModel {
	/**
	 * Self reference set at the end of the constructor, so that code inside the anonymous thread
	 * classes, where `this` is the thread, can pass this model to MAEFileUtils.
	 */
	MaestroNodeModel thisObj = null;


	/**
	 * Passed to setJobname at the start of each execute.
	 */
	private static String nodeName = "RunMaestro";

	/**
	 * Process slots indexed like the per-process flag arrays; the worker thread stores the
	 * launched Maestro process in slot 0, execute nulls both slots before each launch, and the
	 * Windows branch scans them for the first non-null entry.
	 */
	Process procs[] = new Process[2];
	/**
	 * Per-slot launch flags, indexed like procs; the constructor leaves slot 0 with all of them
	 * false and sets useWinNothing only for slot 1.
	 */
	boolean useWinRun[] = new boolean[2];
	boolean useWinSh[] = new boolean[2];
	boolean useWinNothing[] = new boolean[2];
	/**
	 * Passed with the other arrays to the reload and view-update helpers in MAEFileUtils; both
	 * slots start false.
	 */
	boolean executableHasViewThatReadsFromStream[] = new boolean[2];
	/**
	 * Bookkeeping shared with the MAEFileUtils view helpers: the plain view arrays have one slot
	 * and the add-to-view arrays have none, so no extra view targets exist.
	 */
	int viewStreamFromExec[] = new int[1];
	int addToViewStreamFromExec[] = new int[0];
	int viewStream[] = new int[1];
	int addToViewStream[] = new int[0];
	int addToViewStreamViewNumber[] = new int[0];
	boolean viewIsStream[] = new boolean[1];
	boolean addToViewIsStream[] = new boolean[0];
	File viewFiles[] = new File[1];
	File addToViewFiles[] = new File[0];

	/**
	 * Each CFG_ constant is the settings key for the m_ field declared beside it.
	 */
	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * Name of the structure column; configure sets it to null when the spec lacks it and then
	 * fills in the first supported column, and execute falls back to column 0 if the name is still
	 * not found.
	 */
	String m_columnName = "";
	String m_fn_columnName = "";
	static String CFG_EXTRA_ARGUMENT = "extra_argument";
	/**
	 * Split by SCommand.split and appended to the default Maestro command, ahead of "-c" and the
	 * command file path.
	 */
	public String m_addToCmdLine = "-profile Maestro";
	static String CFG_CMD_SCRIPT = "cmd_script";
	/**
	 * User-supplied Maestro commands, written as the last line of the .cmd file after %name%
	 * placeholders are replaced with flow variable values.
	 */
	public String m_cmdScript = "";

	static String CFG_MAE_FILE = "mae_file";
	/**
	 * Cleared by reset; loadValidatedSettingsFrom keeps the previous value unless the stored
	 * string is non-empty.
	 */
	public String m_maeFileString = "";
	static String CFG_MAE_TMP_FILE_NAME = "mae_tmp_file_name";
	/**
	 * Set by execute only when a GUI is present: one absolute path per exported CMS or PDB file,
	 * or the single combined input file; reset deletes every listed path and then empties the
	 * array.
	 */
	public String   m_maeTempFileName[];      // name of temporary input mae file to be loaded, maybe multiple files
	static String CFG_OPEN_PROJECT = "open_project";
	/**
	 * When true, the .cmd file opens the project at m_projectURL before importing entries.
	 */
	public boolean m_openProject = false;
	static String CFG_PROJECT_NAME = "project_name";
	/**
	 * Stored in settings as its string form, with an empty string standing for null.
	 */
	public URL     m_projectURL = null;
	static String CFG_EXPORT_GROUPS = "export_groups";
	/**
	 * When true, structures in multi-CT cells are tagged with a group property and Maestro groups
	 * the imported entries by it.
	 */
	public boolean m_exportGroups = true;
	static String CFG_USE_COLUMN_GROUP = "use_column_group";
	/**
	 * When true and the group column exists, the group value comes from that column's cell text
	 * instead of the row counter.
	 */
	public boolean m_useColumnGroup = false;
	static String CFG_COLUMN_GROUP = "column_column_group";
	/**
	 * Replaced with null by configure when the spec lacks it, then refilled with the first String,
	 * Int or Double column, but only while m_useColumnGroup is set.
	 */
	String m_columnGroup = "";
	static String CFG_IMPORT_SURFACE_COLUMNS = "import_surface_columns";
	/**
	 * When true, surface cells in rows with a written structure are exported as .vis files listed
	 * in an .smap file next to the input file.
	 */
	public boolean m_importAllSurfaces = true;
	static String CFG_PREFIX_HYPOTHESIS_FILE = "prefix_hypothesis_file";
	/**
	 * Only stored and restored through the internals file.
	 */
	public String[] m_prefixHypothesisFiles;
	static String CFG_IS_HYPTH = "is_hypoth";
	/**
	 * The three type flags are cleared and re-derived from the column type at each execute, and
	 * are persisted in the internals file.
	 */
	public boolean m_isHypoth = false;
	static String CFG_IS_CMS = "is_cms";
	public boolean m_isCMS = false;
	static String CFG_IS_PDB = "is_pdb";
	public boolean m_isPDB = false;
	static String CFG_USE_EXPORT_VAL = "use_export_val";
	/**
	 * Set to true once any row has the group property added, which switches the .cmd file to
	 * property-based grouping.
	 */
	public boolean m_useExportVal = false;
	static String CFG_GROUP_PROP_NAME = "group_prop_name";
	/**
	 * Property written into each CT for grouping; execute resets it to "s_knime_group" before
	 * checking the group column.
	 */
	public String m_groupPropName = "";

	// import format of the temporary input file
	public String m_format = "";

	// extension of the temporary input file
	public String m_ext = "";

	// the logger instance
	public static NodeLogger logger =
		NodeLogger.getLogger(MaestroNodeModel.class);

	/**
	 * View text arrays are zero-length here, so the per-view loops that save and load them have
	 * nothing to store.
	 */
	public boolean viewShouldLogOnError[] = new boolean[0];
	public boolean viewTextIsHTML[] = new boolean[0]; // set to true if the output is html
	public String beforeViewText[] = new String[0];
	public String viewText[] = new String[0]; // text to be displayed
	public String afterViewText[] = new String[0];

	/**
	 * Written only after a run finishes without cancellation or launch failure.
	 */
	public long m_endOfExecutionTime = 0; // time when the last job finished for this instantiation of the node

	/**
	 * Passed to the MAEFileUtils close helpers after each run, on every outcome execute handles.
	 */
	public InputStream viewFilesIS[] = new InputStream[0];
	public InputStream viewFilesIS2[] = new InputStream[0];
	public InputStream addToViewFilesIS[] = new InputStream[0];
	public InputStream addToViewFilesIS2[] = new InputStream[0];
	public InputStream execISout[] = new InputStream[2];
	public InputStream execISerr[] = new InputStream[2];

	/**
	 * Slot 0 holds the view-update thread while Maestro runs and is nulled once the worker thread
	 * has been joined.
	 */
	Thread [] m_thread = new Thread[1];
	/**
	 * Slot 0 is nulled before the view thread starts and is set by the worker only after the
	 * process exits without cancellation; execute nulls it again after the join.
	 */
	public Process [] m_procArr = new Process[1];

	/**
	 * @return the current date and time as a string
	 */
	static String getDateString() {
		// Formats the current time with the fixed pattern; if building or using that pattern
		// throws, it falls back to the locale's short date and long time format.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch(Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}

	}

	/**
     * Clears the view streams associated with the process and notifies
     * the views if needed.
     *
     * @param procNum
     */
	public void clearProc(int procNum) {
		// Delegates to MAEFileUtils.clearProc with every view and stream array for slot procNum;
		// the views are refreshed only when the helper returns true.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify) {
        	notifyViews(this);
        }
	}

	/**
     * Reload the view(s) associated with the process
     *
     * @param procNum
     */
	public void reloadProc(int procNum) {
		// Delegates the reload for slot procNum to MAEFileUtils with the full set of view, file,
		// stream and process arrays; unlike clearProc it does not notify the views itself.
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
				addToViewIsStream, beforeViewText, afterViewText, viewFiles,
				addToViewFiles, executableHasViewThatReadsFromStream, execISout,
				execISerr, procs, procNum);
	}

	/**
	 * Constructor for the node model.
	 */
	protected MaestroNodeModel() {
        // Declares one input port and zero output ports; execute reads only inData[0] and returns
        // an empty table array to match.
        super(1, 0);

		useWinSh[0] = false;
		useWinSh[1] = false;
		useWinNothing[0] = false;
		// Slot 1 is marked to run without a Windows wrapper, while slot 0 keeps every wrapper flag
		// false.
		useWinNothing[1] = true;
		executableHasViewThatReadsFromStream[0] = false;
		executableHasViewThatReadsFromStream[1] = false;

        // Same default as the field initializer, so a fresh model always starts with the Maestro
        // profile argument.
        m_addToCmdLine = "-profile Maestro";
        
		viewShouldLogOnError = new boolean[0];
		viewTextIsHTML = new boolean[0];
		beforeViewText = new String[0];
		viewText = new String[0];
		afterViewText = new String[0];

		for(int ii=0; ii<0; ii++) {
			beforeViewText[ii] = "";
			viewText[ii] = "";
			afterViewText[ii] = "";
			viewTextIsHTML[ii] = false;
			viewShouldLogOnError[ii] = false;
		}

		viewFilesIS = new InputStream[0];
		viewFilesIS2 = new InputStream[0];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[2];
		execISerr = new InputStream[2];

		m_thread[0] = null;
		m_procArr[0] = null;
		
		// Assigned last so the thread classes receive a fully initialized model.
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// If running in batch mode don't run the node
		if (GlobalUtils.isBatchMode()) {
			// In batch mode nothing is written or launched, and an empty table array is returned.
			logger.info("Skipping node execution in batch mode");
			return new BufferedDataTable[] {};
		}

		// The job name set here is later used to name the per-row hypothesis directories.
		setJobname(nodeName);

		HashMap[] smilesColToMolCol = new HashMap[1];
		for(int ii=0;ii<1;ii++) {
			smilesColToMolCol[ii] = new HashMap();
		}

		String newline = MAEFileUtils.newline;

		// clear job ids from a previous run
		allJobIdsToWaitFor.removeAllElements();

		// global vector of all temporary files that may need to be deleted
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Every temporary file and directory below is created in this preference directory; if it
		// is missing or not a directory the node fails before anything is written.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		for (int viewIdx=0; viewIdx < 0; viewIdx++) {
			beforeViewText[viewIdx] = "";
			viewText[viewIdx] = "";
			afterViewText[viewIdx] = "";
			viewTextIsHTML[viewIdx] = false;
		}

		// If DRARALIN is not set, the views are put into the Error state before throwing, so
		// the failure is shown there and not only in the log.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// The trailing separator is appended only when the variable exists; otherwise the views
		// are set to the Error state before the exception is thrown.
		if (draralinVarTMP != null) {
			draralinVarTMP += MAEFileUtils.separator;
		} else {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}

		// name of the property used to group the entries in Maestro
		m_groupPropName = "s_knime_group";
		// Column names that already carry an s_, i_ or d_ prefix are used as the property name
		// unchanged; any other name gets "s_user_" in front. For example, a column "Cluster" gives
		// "s_user_Cluster", while "i_rank" stays "i_rank". If the column is absent, index stays -1
		// and the row counter supplies group values.
		int index = -1;
		if (m_useColumnGroup && m_columnGroup != null && !m_columnGroup.equals("")) {
			index = inData[0].getDataTableSpec().findColumnIndex(m_columnGroup);
			if (index >= 0) {
				if (m_columnGroup.startsWith("s_") || m_columnGroup.startsWith("i_") || m_columnGroup.startsWith("d_")) {
					m_groupPropName = m_columnGroup;
				} else {
					m_groupPropName = "s_user_" + m_columnGroup;
				}
			}
		}

		// In a headless environment no structure files or command script are written, and the
		// command file path passed after "-c" stays empty.
		boolean hasGui = !GraphicsEnvironment.isHeadless();
		String tmpCmdFilePath = "";
		File tmpCmdFile = null;

		// A missing or unset column name makes execute read column 0.
		int colNum = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		if (colNum < 0)
			colNum = 0;

		// find out what type of input this is
		m_format = "";
		m_ext = "";
		m_isHypoth = false;
		m_isCMS = false;
		m_isPDB = false;
		// The first compatible type in this order wins: Maestro, hypothesis, SDF, Mol2, PDB, then
		// CMS or Desmond trajectory. If none match, format and extension stay empty.
		DataType dtcol = inData[0].getDataTableSpec().getColumnSpec(colNum).getType();
		if (dtcol.isCompatible(MaestroValue.class)) {
			m_format = "maestro";
			m_ext = ".mae";
		} else if (dtcol.isCompatible(HypothesisValue.class)) {
			m_isHypoth = true;
			m_format = "hyothesis";
			m_ext = ".phypo";
		} else if (dtcol.isCompatible(SdfValue.class)) {
			m_format = "sd";
			m_ext = ".sdf";
		} else if (dtcol.isCompatible(Mol2Value.class)) {
			m_format = "mol2";
			m_ext = ".mol2";
		} else if (dtcol.isCompatible(PdbValue.class)) {
			m_format = "pdb";
			m_ext = ".pdb";
			m_isPDB = true;
		} else if (dtcol.isCompatible(DesmondCMSValue.class) || dtcol.isCompatible(DesmondValue.class)) {
			m_format = "cms";
			m_ext = ".cms";
			m_isCMS = true;
		}

		File tmpInFile = null;
		FileWriter fw = null;
		String smap_file_prefix = "";
		String smap_file_name = "";
		File smapFile = null;
		m_maeTempFileName = new String[0];

		// The combined input file exists only with a GUI and for non-hypothesis input; its name
		// without the extension becomes the smap prefix, so "internal_Maestro_in_42.mae" gives
		// prefix "internal_Maestro_in_42" and smap name "internal_Maestro_in_42.smap".
		if (hasGui && !m_isHypoth) {
			// try to create a unique temporary file name for the input mae file
			tmpInFile = File.createTempFile("internal_Maestro_in_", m_ext, tmpDirF);
			allTempFiles.add(tmpInFile);
			smap_file_prefix = tmpInFile.getName().substring(0, tmpInFile.getName().lastIndexOf("."));
			smap_file_name = smap_file_prefix + ".smap";
		}

		// Empty when no combined input file was created.
		String tmpInFileName = tmpInFile != null ? tmpInFile.getName() : "";

		// If during this import process groups are imported as the value of
		// a property, then this flag will be set to true
		m_useExportVal = false;
		// Each hypothesis row is written into its own directory, named from the job name and a
		// counter that starts at 1, and the expected .phypo path is recorded; the directory itself
		// is registered for deletion.
		List<File> hypothesisFiles = new ArrayList<>();
		if(m_isHypoth) {
			int index2 = 0;
			RowIterator ri = inData[0].iterator();
			while(ri.hasNext()) {
				DataRow dr = ri.next();
 				HypothesisValue hypoCell = (HypothesisValue) dr.getCell(colNum);
				File hypoDir = new File(tmpDirF, String.format("%s_%d", m_jobname, ++index2));
				hypoDir.mkdirs();
				hypoCell.write(hypoDir);
				hypothesisFiles.add(new File(hypoDir, hypoCell.getName() + ".phypo"));
				allTempFiles.add(hypoDir);
			}
		} else if (m_isCMS) {
			// DesmondCMSValue cells are written to new temporary .cms files, while DesmondValue
			// cells point at the existing file in their own directory. Files that do not exist are
			// logged and skipped, and if none remain the node fails.
			Vector<String> cms_files = new Vector<String>();
			RowIterator ri = inData[0].iterator();
			while (ri.hasNext()) {
				DataRow dr = ri.next();
				File cms_file = null;
				if (dtcol.isCompatible(DesmondCMSValue.class)) {
					DesmondCMSValue cell = (DesmondCMSValue)dr.getCell(colNum);
					cms_file = File.createTempFile("internal_Maestro_in_", ".cms", tmpDirF);
					cell.write(cms_file);
				} else {
					DesmondValue cell = (DesmondValue)dr.getCell(colNum);
					cms_file = new File( cell.getDirectoryName(), cell.getCMSFile() );
				}
				if (cms_file.exists()) {
					cms_files.add(cms_file.getAbsolutePath());
				} else {
					logger.warn("File '" + cms_file.getAbsolutePath() + "' cannot be found and will not be exported to Maestro.");
				}
			}
			if (cms_files.size() == 0) {
				throw new Exception("Nothing to export - please check that the input files exist.");
			}
			else if (hasGui) {
				// Paths are recorded only with a GUI, since the .cmd file that imports them is
				// written only then.
				m_maeTempFileName = new String[cms_files.size()];
				for (int k=0; k < cms_files.size(); k++) {
					m_maeTempFileName[k] = cms_files.get(k);
				}
			}
		} else if (m_isPDB) {
			// PDB rows go to files named prefix_1.pdb, prefix_2.pdb and so on, with the number
			// advancing only when a row is written. For example, rows [pdb, missing, pdb] create
			// _1, then an empty _2 for the missing row, and the third row overwrites _2, giving
			// the list [_1, _2].
			Vector<String> pdb_files = new Vector<String>();
			String prefix = tmpDirStrF + MAEFileUtils.separator + "internal_Maestro_in_" + MAEFileUtils.randomAsciiString(5);
			int file_num = 1;
			RowIterator ri = inData[0].iterator();
			while(ri.hasNext()) {
				File m_outputFile = new File( prefix+"_"+(file_num)+".pdb" );
				allTempFiles.add(m_outputFile);
				FileWriter fw2 = null;
				if (hasGui) {
					fw2 = new FileWriter(m_outputFile);
				}

				DataRow dr = ri.next();
				DataCell cell = dr.getCell(colNum);
				if (!cell.isMissing() && fw2 != null) {
					fw2.write(((PdbValue)cell).getPdbValue());
					fw2.close();
					file_num++;
					pdb_files.add(m_outputFile.getAbsolutePath());
				} else if (fw2 != null) {
					fw2.close();
				}
			}

			if (hasGui) {
				m_maeTempFileName = new String[pdb_files.size()];
				for (int k=0; k < pdb_files.size(); k++) {
					m_maeTempFileName[k] = pdb_files.get(k);
				}
			}
		} else {
			// open up the new temporary mae input file for writing
			if (hasGui) {
				// The writer exists only with a GUI; every write below checks it for null.
				fw = new FileWriter(tmpInFile);
			}

			if(dtcol.isCompatible(MaestroValue.class)) {
				// Header block written before the first structure.
				String str = "{" + newline +
				"  s_m_m2io_version" + newline +
				"  :::" + newline +
				"  2.0.0" + newline +
				"}" + newline;

				if (fw != null) {
					fw.write(str);
				}

				// check for any surface columns only if asked, surface columns
				// are assumed to only be Vis Surface columns
				int group_num = 1;
				// group_num counts every input row, including rows with a missing cell, while
				// row_num counts only written structures and so matches the entry numbers in the
				// combined file.
				int num_cols = inData[0].getDataTableSpec().getNumColumns();
				int row_num = 1;
				String tmp_surface_filename = "";
				File tmp_surface_file = null;
				FileWriter smap_fw = null;

				// write out initial map file line, will be appended to if there are surfaces
				String smap_str = "# smap version 1.0" + newline + tmpInFile.getName() + newline;

				// The header of the smap text names the combined input file that the surfaces
				// belong to; surface lines are appended to it as they are found.
				RowIterator ri = inData[0].iterator();
				while (ri.hasNext()) {
					DataRow dr = ri.next();

					DataCell dcell = dr.getCell(colNum);
					if (!dcell.isMissing()) {
						MaestroValue cell = (MaestroValue)dcell;

						String mae_string = cell.toString();
						// Only cells with more than one CT are tagged. The value is the 1-based
						// input row number or the group column's text; for example, the third
						// input row holding 2 CTs with no group column gets s_knime_group "3" in
						// both CTs.
						if (m_exportGroups && cell.getNumberOfCts() > 1) {
							// add to each ct the value number as a property value that
							// will be used to group molecules when they are imported into
							// Maestro
							if (!m_useExportVal) {
								m_useExportVal = true;
							}
							String val = group_num+"";
							if (m_useColumnGroup && index >= 0) {
								val = dr.getCell(index).toString();
							}
							mae_string = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString(m_groupPropName, val, mae_string);
						}

						// add to mae file
						if (fw != null) {
	 						fw.write( mae_string + newline );
						}
					}

					// Surfaces are only exported for rows whose structure was written. Each
					// surface is named prefix_row_col.vis and mapped to its entry; row_num counts
					// only the written structures. For example, entry 3, column 5 gives the smap
					// line "internal_Maestro_in_X_3_5.vis:3".
					if (!dcell.isMissing() && m_importAllSurfaces) {
						for (int col=0; col < num_cols; col++) {
							if (dr.getCell(col).getType().isCompatible(SurfaceValue.class) && !dr.getCell(col).isMissing()) {
								// The smap file is created lazily on the first surface, so input
								// without surfaces produces no smap file.
								if (smapFile == null) {
									// create the smap file when writing out the first surface
									smapFile = new File( tmpDirStrF+MAEFileUtils.separator+smap_file_name);
									allTempFiles.add(smapFile);
									smap_fw = new FileWriter(smapFile);
								}
								// write out the file
								tmp_surface_filename = smap_file_prefix+"_"+(row_num)+"_"+col+".vis";
								tmp_surface_file = new File( tmpDirStrF+MAEFileUtils.separator+tmp_surface_filename );
								allTempFiles.add(tmp_surface_file);
								// Writes the surface cell to its .vis file, and the following line
								// maps that file to the current entry number.
								MAEFileUtils.writeInputFileForCell( tmp_surface_file, dr.getCell(col).getType(), dr.getCell(col), 0, 0, null);
								// write it to the smap file
								smap_str = smap_str + tmp_surface_filename + ":" + (row_num) + newline;
							}
						}
					}

					group_num++;
					if (!dcell.isMissing()) {
						row_num++;
					}
				}

				// The smap text is written once, at the end, terminated by "#end".
				if (m_importAllSurfaces && smapFile != null) {
					// terminate and write out the smap file
					smap_str = smap_str + "#end" + newline;
					smap_fw.write(smap_str);
					smap_fw.close();
				}
			} else if (dtcol.isCompatible(SdfValue.class) || dtcol.isCompatible(Mol2Value.class)) {
				// SDF and Mol2 cell text is concatenated verbatim into the one input file; missing
				// cells are skipped.
				RowIterator ri = inData[0].iterator();
				while (ri.hasNext()) {
					DataRow dr = ri.next();
					DataCell cell = dr.getCell(colNum);
					String cellData = "";
					if (!cell.isMissing() && fw != null) {
						if (dtcol.isCompatible(SdfValue.class)) {
							cellData = ((SdfValue)cell).getSdfValue();
						} else if (dtcol.isCompatible(Mol2Value.class)) {
							cellData = ((Mol2Value)cell).getMol2Value();
						}
						fw.write(cellData);
					}
				}
			}

			if (fw != null) {
				fw.close();
			}

			// With a GUI, the combined file is the single path to import.
			if (hasGui) {
				m_maeTempFileName = new String[1];
				m_maeTempFileName[0] = tmpInFile.getAbsolutePath();
			}
		}

		// set up command line
		String cmdline_expanded = m_cmdScript;

		// get flow variables available to this node
		Map<String, FlowVariable> flow_variable_map = this.getAvailableFlowVariables();

		// substitute %name% placeholders in the command script
		String flowVariablePrefix = "Maestro";
		// loop through all available flow variables
		for(FlowVariable fv : flow_variable_map.values())
		{
			// A variable of an unhandled type is logged and still replaces its placeholder, with
			// an empty string.
			String option_value = "";
			String flow_var_name = fv.getName();

			// handle different types of variables
			switch (fv.getType())
			{
				case DOUBLE:
					option_value = Double.toString(fv.getDoubleValue());
					break;

				case INTEGER:
					option_value = Integer.toString(fv.getIntValue());
					break;

				case STRING:
					// String values are trimmed before substitution.
					option_value = fv.getStringValue().trim();
					break;

				default:
					logger.warn("Unknown variable type: " + fv.getType());
					break;
			}
			// A leading "Maestro|" is stripped from the variable name, so "Maestro|ligand" holding
			// " abc " replaces "%ligand%" with "abc", and an integer variable "n" holding 5
			// replaces "%n%" with "5".
			String tmp_var_name = flow_var_name.replaceFirst("^"+flowVariablePrefix+"\\|", "");
			// Quoting keeps regex metacharacters in the name and '$' or '\' in the value literal
			// during replaceAll.
			cmdline_expanded = cmdline_expanded.replaceAll(Pattern.quote("%"+tmp_var_name+"%"), Matcher.quoteReplacement(option_value));
		}

		// create the temporary .cmd file with the Maestro commands, only when a GUI is available
		if ( hasGui ) {
			// The script is ordered as preference commands, a change into the temp directory, an
			// optional project open, the imports, the grouping command, and finally the user's
			// script, so user commands run after the entries are loaded.
			tmpCmdFile = File.createTempFile("Maestro_cmd_script_",".cmd",tmpDirF);
			allTempFiles.add(tmpCmdFile);
			FileWriter fwFF = new FileWriter( tmpCmdFile );
			StringBuilder s = new StringBuilder();
			// issue some defaults about paths, directories and files
			s.append("prefer writepreferencesonexit=false" + newline);
			// These commands keep Maestro from saving preferences or a scratch project and let it
			// quit without asking.
			s.append("prefer savescratchproject=false" + newline);
			s.append("quit confirm=false" + newline);
			s.append("changedirectory \"" + tmpDirF.getAbsolutePath() + "\"" + newline);
			fwFF.write(s.toString());
			if (m_openProject) {
				// Converts the stored project URL to a local file path.
				String projectUrl = FileUtil.getFileFromURL(m_projectURL).getAbsolutePath();
				fwFF.write("projectopen \"" + projectUrl.trim() + "\"" + newline);
			}
			if (m_isHypoth) {
				StringBuilder importCommands = new StringBuilder();
				String importCmdFormater = "entryimport \"%s\"\n";
				// One import command per hypothesis file that exists on disk; files that are
				// missing are skipped, and no format line is written for hypotheses.
				hypothesisFiles.stream().filter(hypoFile -> hypoFile.exists()).forEach(
						hypoFile -> importCommands.append(String.format(importCmdFormater, hypoFile.getAbsolutePath())));
				fwFF.write(importCommands.toString());
				fwFF.write(cmdline_expanded + newline);
			} else {
				// Format and import options are set first, so the import commands that follow use
				// them.
				fwFF.write("entryimport format=" + m_format+newline);
				fwFF.write("entryimport wsreplace=true fittoscreen=true wsinclude=first creategroups=multiple"+newline);
				// CMS and PDB input is imported one file per command, from the recorded paths.
				if (m_isCMS || m_isPDB) {
					for (int f=0; f < m_maeTempFileName.length; f++) {
						fwFF.write("entryimport \"" + m_maeTempFileName[f] + "\"" + newline);
					}
				} else {
					// When groups come from the property, grouping at import is switched off and
					// entrygroupbyproperty builds the groups afterwards.
					if(m_exportGroups && m_useExportVal) fwFF.write("entryimport creategroups=none"+newline);
					// The path is rebuilt from the temp directory preference and the combined
					// file's name.
					fwFF.write("entryimport \""+tmpDirStrF+MAEFileUtils.separator+tmpInFileName+"\""+newline);
				}
				if (m_exportGroups &&  m_useExportVal) {
					fwFF.write("entrygroupbyproperty "+m_groupPropName+" all"+newline);
				}
				fwFF.write(cmdline_expanded+newline);
			}
			fwFF.close();
			tmpCmdFilePath = tmpCmdFile.getAbsolutePath();
		}

		// Copies into final locals so the anonymous thread classes can capture them.
		final String cmdFilePath = tmpCmdFilePath;
		final File tmpDir = tmpDirF;
		m_exec = exec;
		boolean[] hasErrors = new boolean[0];
		boolean[] hasAllErrors = new boolean[0];
		boolean[] hasErrorsForLine = new boolean[0];
		for(int ii=0; ii<0; ii++) {
			hasErrors[ii] = false;
			hasAllErrors[ii] = true;
			hasErrorsForLine[ii] = false;
		}

		// clear any processes left from a previous run
		for(int ii=0; ii<2; ii++) {
			// Clears both slots so the Windows scan below cannot pick up a process from a previous
			// run.
			procs[ii] = null;
		}

		// The single process and view slot index used throughout the launch.
		final int kk     = 0;

		// Build the Maestro command line
		SCommand command = BackendConstants.defaultMaestroCommand(GlobalUtils.isBatchMode());
		// The extra arguments are split into separate tokens before being added, so "-profile
		// Maestro" becomes two arguments.
		command.addAll(SCommand.split(m_addToCmdLine));
		// The command ends with "-c" followed by the path of the script written above.
		command.add("-c");
		command.add(cmdFilePath);

		final int viewIndex = kk;
		// One-element holder through which the worker thread reports a launch IOException to
		// execute after the join.
		final IOException[] execFailure = new IOException[1];
		// The worker starts Maestro in the temp directory, publishes it in procs[0] so other code
		// can reach it while it runs, and blocks until it exits.
		final ThreadUtils.ThreadWithContext execThread = new ThreadUtils.ThreadWithContext() {
			public void runWithContext() {
				try {
					long startTime = System.currentTimeMillis();

					Process proc = null;
					proc = command.exec(tmpDir);

					procs[viewIndex] = proc;
					proc.waitFor();

					// On cancellation the worker returns without logging the run time or recording
					// the process in m_procArr.
					if (m_isCanceled) {
						return;
					}

					// output how much time the execution took
					logger.info( "Completed time " + getElapsedTime(startTime) );
					m_procArr[viewIndex] = proc;
				} catch( IOException ioe ) {
					ioe.printStackTrace();
					// A launch failure is only recorded here; execute rethrows it after the join,
					// once the temporary files are handled.
					execFailure[0] = ioe;
				} catch( InterruptedException ie ) {
					ie.printStackTrace();
				}
			}
		};

		for(int viewNum=0; viewNum<0; viewNum++) {
			viewText[viewNum] = "";
		}

		// The views are switched to Running before either thread starts.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// start the thread that runs Maestro
		execThread.start();

		// start a thread that updates the views while Maestro runs
		m_stopThread[kk] = false;
		// The view thread passes the worker, the process slot and every view array to
		// MAEFileUtils, and starts right after the worker.
		m_thread[kk] = new ThreadUtils.ThreadWithContext() {
			public void runWithContext() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};
		// Nulled before the view thread starts; the worker sets it again only after the process
		// has finished.
		m_procArr[kk] = null;

		m_thread[kk].start();

		try
		{
			// Blocks execute until Maestro exits or fails to launch; any exception from the join
			// is ignored and processing continues.
			execThread.join();
		} catch(Throwable t) {
			// any exception, still continue
		}

		// Both slots are cleared once the worker has ended.
		m_thread[kk] = null;
		m_procArr[kk] = null;

		// Final view update, run after the worker has finished.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

		// On cancellation the streams are closed and the temp files deleted if the "delete.temp"
		// preference is set, before beforeCanceledException runs and the node fails with
		// "Canceled".
		if (m_isCanceled) {
			// user canceled job, remove temporary files and readers
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			// delete the temporary mae files used for input
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearFiles(allTempFiles);
			}

			beforeCanceledException();
			throw new Exception("Canceled");
		}

		// If Maestro could not be started, the node fails instead of reporting Finished.
		if (execFailure[0] != null) {
			// On a launch failure, cleanup matches the cancel path, the status becomes ERROR, and
			// the original IOException is rethrown.
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			m_exec = null;
			throw execFailure[0];
		}

		// On Windows, wait for the first started process in a separate thread
		if( MAEFileUtils.isWindows ) {
			// The scan stops at the first non-null slot; if both are null, cnt ends at 2 and the
			// waiting thread below does nothing.
			Process proc = null;
			int cnt = 0;

			// Process not null
			while( proc == null && cnt < procs.length ) {
				proc = procs[cnt];
				if( proc == null ) {cnt++;}
			}

			// This is a new thread that waits for the process to exit
			final Process fproc = proc;
			// The waiting thread is started but not joined, so execute goes on to finish without
			// waiting for it, and any exception it raises is swallowed.
			final int fcnt = cnt;
			Thread nT = new ThreadUtils.ThreadWithContext() {
				public void runWithContext() {
					if (fproc != null) {
						try {
							MAEFileUtils.logAndWaitForProcIfNonZeroReRunThread(logger, procs, fcnt, m_exec, false,
							                                                   execThread);
						} catch (Exception e) {
							// Do nothing
						}
					}
				}
			};

			nT.start();
		}

		// -------------------------------------------------------
		// OUTPUT TABLES
		// -------------------------------------------------------
		boolean redoDataTableSpec[] = new boolean[0];
		// The output arrays are zero-length to match the zero output ports, so the two populate
		// calls have no containers to fill.
		BufferedDataTable outputBT[] = new BufferedDataTable[0];

		Vector[] dataColumnSpecCreators = new Vector[0];
		for(int ii=0; ii<0; ii++) {
			dataColumnSpecCreators[ii] = new Vector();
		}

		BufferedDataContainer[] bdc = new BufferedDataContainer[0];
		DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[0][];

		// The node has no output ports, so the containers and tables are empty

		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		// Readers are cleared on the normal path too, and the streams are closed, before the
		// optional deletion.
		MAEFileUtils.clearReaders(allTempReaders);

		/*
		 * Close any view input streams that are still open.
		 */
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

		// delete the temporary mae files used for input
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			// Temporary files are kept when the "delete.temp" preference is false.
			MAEFileUtils.clearFiles(allTempFiles);
			MAEFileUtils.clearReaders(allTempReaders);
		}
		// Marks the run complete and notifies the views before returning the empty table array.
		exec.setProgress(1.0, "Finished" );

		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		m_exec = null;

		// store end of execution time
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// Besides clearing the stored string, every recorded path is deleted on a best-effort
		// basis, and any exception is swallowed; the list is then emptied so a second reset
		// deletes nothing.
		m_maeFileString = "";
		if (m_maeTempFileName != null && m_maeTempFileName.length > 0) {
			try {
				for (int f=0; f < m_maeTempFileName.length; f++) {
					new File(m_maeTempFileName[f]).delete();
				}
			} catch (Exception e) {
				// do nothing
			}
			m_maeTempFileName = new String[0];
		}
	}

	/**
	 * {@inheritDoc}
	 */

	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		// Validation messages are collected here and thrown together at the end as one
		// InvalidSettingsException.
		Vector<String> invalidSettingsStrings = new Vector<String>();

		// if an invalid column name is set, reset it
		// this helps check that the column chosen actually exists
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null && inSpecs[0].getColumnSpec(m_columnName) == null) {
			// A name not present in the current spec is discarded so the default search below can
			// replace it.
			m_columnName = null;
		}

		// if no column name is set, use the first column of a supported type
		if( m_columnName == null || m_columnName.trim().length() == 0 ) {
			// loop through all the columns
			// set the default column name to the first supported value found
			for (int i=0;i<inSpecs[0].getNumColumns();i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				// Picks the first column compatible with any of the seven supported types.
				if(dt.isCompatible(MaestroValue.class) || dt.isCompatible(HypothesisValue.class) || dt.isCompatible(DesmondCMSValue.class) || dt.isCompatible(DesmondValue.class) || dt.isCompatible(PdbValue.class) || dt.isCompatible(SdfValue.class) || dt.isCompatible(Mol2Value.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// Fails when no supported column was found or the chosen one has an unsupported type.
		if (!((m_columnName != null && m_columnName.trim().length() != 0) &&
			inSpecs != null && inSpecs[0] != null &&
			(inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class) ||
			 inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(DesmondValue.class) ||
			 inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(DesmondCMSValue.class) ||
			 inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(PdbValue.class) ||
			 inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(SdfValue.class) ||
			 inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(Mol2Value.class) ||
			 inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(HypothesisValue.class))))
		{
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue, HypothesisValue, DesmondCMSValue, DesmondValue, PdbValue, SdfValue, or Mol2Value");
		}

		// if an invalid group column name is set, reset it
		// this helps check that the column chosen actually exists
		if (inSpecs != null && inSpecs[0] != null && m_columnGroup != null && inSpecs[0].getColumnSpec(m_columnGroup) == null) {
			// A group column missing from the spec is discarded, in the same way as the structure
			// column.
			m_columnGroup = null;
		}

		// if no group column is set, use the first String, Int or Double column
		if(( m_columnGroup == null || m_columnGroup.trim().length() == 0 ) && m_useColumnGroup) {
			// loop through all the columns
			for (int i=0;i<inSpecs[0].getNumColumns();i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				// The first String, Int or Double column becomes the default group column, but
				// only while column grouping is on.
				if(dt.isCompatible(StringValue.class) || dt.isCompatible(IntValue.class) || dt.isCompatible(DoubleValue.class)) {
					m_columnGroup = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// Messages are joined with " and ", so two messages A and B give "A and B".
		if(!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while(en.hasMoreElements()) {
				String iS = (String)en.nextElement();
				if(en.hasMoreElements()) {
					invString = invString + iS + " and ";
				} else {
					invString = invString + iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// No output spec is produced, because the node has no output ports.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Stores the dialog settings along with the bundle version that saved them; loading only
		// logs a version mismatch.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addString(CFG_EXTRA_ARGUMENT, m_addToCmdLine);
		settings.addString(CFG_CMD_SCRIPT, m_cmdScript);
		settings.addBoolean(CFG_OPEN_PROJECT, m_openProject);
		// A null project URL is stored as an empty string, which loading turns back into null.
		String sUrl = (m_projectURL != null) ? m_projectURL.toString() : "";
		settings.addString(CFG_PROJECT_NAME, sUrl);
		settings.addBoolean(CFG_EXPORT_GROUPS, m_exportGroups);
		settings.addString(CFG_COLUMN_GROUP, m_columnGroup);
		settings.addBoolean(CFG_USE_COLUMN_GROUP, m_useColumnGroup);
		settings.addBoolean(CFG_IMPORT_SURFACE_COLUMNS, m_importAllSurfaces);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// The stored version is read only for logging; a missing key leaves it empty and logs that
		// the node predates version tracking.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch(Exception ex) {
			// don't care
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if( loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 ) {
				logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			} else {
				if( !currentVersionString.equals(loadedVersionString) ) {
					logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
				}
			}
		} catch(Exception ex) {
			// don't care
		}

		// Each dialog setting below is optional: a missing key keeps the field's current value.
		try {
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch(Exception ex) {
			// don't care
		}

		try {
			m_columnGroup = settings.getString(CFG_COLUMN_GROUP);
		} catch(Exception ex) {
			// don't care
		}

		try {
			m_useColumnGroup = settings.getBoolean(CFG_USE_COLUMN_GROUP);
		} catch(Exception ex) {
			// don't care
		}

		try {
			m_addToCmdLine = settings.getString(CFG_EXTRA_ARGUMENT);
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		try {
			m_cmdScript = settings.getString(CFG_CMD_SCRIPT);
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		try {
			m_importAllSurfaces = settings.getBoolean(CFG_IMPORT_SURFACE_COLUMNS);
		} catch(Exception ex) {
			// don't care
		}

		try {
			m_openProject = settings.getBoolean(CFG_OPEN_PROJECT);
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		// Read without a guard, so a settings object without the project key fails the load; an
		// empty value means no project, and a malformed URL becomes an InvalidSettingsException.
		String sUrl = settings.getString(CFG_PROJECT_NAME);
		if (sUrl.isEmpty()) {
			m_projectURL = null;
		} else {
			try {
				m_projectURL = SchrodFileUtils.stringToURL(sUrl);
			} catch(MalformedURLException mex) {
				throw new InvalidSettingsException(mex.getMessage());
			}
		}

		try {
			m_exportGroups = settings.getBoolean(CFG_EXPORT_GROUPS);
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		try {
			for (int viewNum=0; viewNum < 0; viewNum++) {
				viewText[viewNum] = settings.getString("view_"+viewNum);
				beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
				afterViewText[viewNum] = settings.getString("aview_"+viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
			}

			// These status keys share one guard, so the first missing key skips the ones after it.
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		try {
			String maeFileString = settings.getString(CFG_MAE_FILE);
			// A stored empty string does not overwrite the current value.
			if (maeFileString != null && maeFileString.length() > 0) {
				m_maeFileString = maeFileString;
			}
		} catch(Exception ex) {
			// don't care
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Logs the version comparison only; it never rejects settings.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch(Exception ex) {
			// don't care
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if( loadedVersionString == null || loadedVersionString.toString().trim().length() == 0 ) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
			} else {
				if( !currentVersionString.equals(loadedVersionString) ) {
					logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
				}
			}
		} catch(Exception ex) {
			// don't care
		}

		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch(Exception ex) {
			// don't care
		}

		try {
			settings.getString(CFG_COLUMN_GROUP);
		} catch(Exception ex) {
			// don't care
		}

		try {
			settings.getBoolean(CFG_USE_COLUMN_GROUP);
		} catch(Exception ex) {
			// don't care
		}

		try {
			settings.getBoolean(CFG_IMPORT_SURFACE_COLUMNS);
		} catch(Exception ex) {
			// don't care
		}

		// The only unguarded read in validation, so only a missing extra-argument key rejects the
		// settings.
		settings.getString(CFG_EXTRA_ARGUMENT);

		try {
			settings.getString(CFG_CMD_SCRIPT);
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		try {
			settings.getBoolean(CFG_OPEN_PROJECT);
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		// A missing project key passes validation here.
		try {
			settings.getString(CFG_PROJECT_NAME);
		} catch(InvalidSettingsException ex) {
			// don't care
		}

		try {
			settings.getBoolean(CFG_EXPORT_GROUPS);
		} catch(InvalidSettingsException ex) {
			// don't care
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try
		{
			// Reads the run status and import flags written by saveInternals; if the file does not
			// exist, every field keeps its current value.
			File f = new File(nodeInternDir,"internalData.xml");

			if(f.exists())
			{
				FileInputStream fis = new FileInputStream(f);
				// The stream is closed right after parsing, before any key is read.
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				// These five status keys are required; a missing one raises
				// InvalidSettingsException, which is rethrown below as an IOException carrying it
				// as the cause.
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum=0; viewNum < 0; viewNum++) {
					try {
						Config subConfig = config.getConfig("view_"+viewNum);
						viewText[viewNum] = subConfig.getString("view");

						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					} catch (Exception ex) {
						// do nothing - view information might not be saved in older versions
						// of this node and if that is the case, that is fine.
					}
				}

				NodeSettingsRO settings = config;

				// The remaining keys are optional, so a missing key leaves the field unchanged.
				try {
					m_maeFileString = settings.getString(CFG_MAE_FILE);
				} catch(InvalidSettingsException ex) {
					// don't care
				}
				try {
					m_prefixHypothesisFiles = settings.getStringArray(CFG_PREFIX_HYPOTHESIS_FILE);
				} catch(InvalidSettingsException ex) {
					// don't care
				}
				try {
					m_isHypoth = settings.getBoolean(CFG_IS_HYPTH);
				} catch(InvalidSettingsException ex) {
					// don't care
				}
				try {
					m_isCMS = settings.getBoolean(CFG_IS_CMS);
				} catch(InvalidSettingsException ex) {
					// don't care
				}
				try {
					m_isPDB = settings.getBoolean(CFG_IS_PDB);
				} catch(InvalidSettingsException ex) {
					// don't care
				}
				try {
					m_useExportVal = settings.getBoolean(CFG_USE_EXPORT_VAL);
				} catch(InvalidSettingsException ex) {
					// don't care
				}
				try {
					m_groupPropName = settings.getString(CFG_GROUP_PROP_NAME);
				} catch(InvalidSettingsException ex) {
					// don't care
				}
			}
		}
		catch(InvalidSettingsException ioe)
		{
			// Wraps the settings error as the cause of an IOException, since loadInternals may
			// only throw IOException or CanceledExecutionException.
			IOException ioex = new IOException(ioe.getMessage());
			ioex.initCause(ioe);
			throw ioex;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Writes the status flags and import flags under the same keys that loadInternals reads
		// back.
		Config config = new NodeSettings("Maestro_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum=0; viewNum < 0; viewNum++) {
			Config subConfig = config.addConfig("view_"+viewNum);

			if( viewText[viewNum] != null ) {
				String tmp = viewText[viewNum];
				tmp = tmp.replaceAll(String.valueOf('\f'), "");
				viewText[viewNum] = tmp;
				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}

			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if( beforeViewText[viewNum] != null ) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}

			if( afterViewText[viewNum] != null ) {
				subConfig.addString("aview", afterViewText[viewNum]);
			} else {
				subConfig.addString("aview", "");
			}
		}

		Config settings = config;

		settings.addString(CFG_MAE_FILE, m_maeFileString);
		// The prefix array is written as it stands, and loadInternals restores it under the same
		// key.
		settings.addStringArray(CFG_PREFIX_HYPOTHESIS_FILE, m_prefixHypothesisFiles);
		settings.addBoolean(CFG_IS_HYPTH, m_isHypoth);
		settings.addBoolean(CFG_IS_CMS, m_isCMS);
		settings.addBoolean(CFG_IS_PDB, m_isPDB);
		settings.addBoolean(CFG_USE_EXPORT_VAL, m_useExportVal);
		settings.addString(CFG_GROUP_PROP_NAME, m_groupPropName);
		// Uses the same file name that loadInternals looks for in the internals directory.
		File f = new File(nodeInternDir,"internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
