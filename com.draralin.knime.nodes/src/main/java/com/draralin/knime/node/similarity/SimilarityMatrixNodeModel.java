package com.draralin.knime.node.similarity;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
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

/**
 * Node model with two table inputs and one table output. It makes fingerprints for a chosen column
 * of each input, then builds a similarity matrix from the two fingerprint files. The matrix CSV
 * becomes the output table, one row per row of the second input.
 */
public class SimilarityMatrixNodeModel extends SchroNodeModel {

	/**
	 * This is set in the constructor and used by the anonymous threads started in execute.
	 */
	SimilarityMatrixNodeModel thisObj = null;

	static String nodeName = "SimilarityMatrix";

	Process procs[] = new Process[3];
	boolean useWinRun[] = new boolean[3];
	boolean useWinSh[] = new boolean[3];
	boolean useWinNothing[] = new boolean[3];

	boolean executableHasViewThatReadsFromStream[] = new boolean[3];
	// a value of 0 is nothing, a value of 1 is stdout, a value of 2 is stderr
	int viewStreamFromExec[];
	int addToViewStreamFromExec[];
	int viewStream[];
	int addToViewStream[];
	// an index into the arrays below that corresponds to a view
	int addToViewStreamViewNumber[];
	// if the view does not map to a file, we know that this view should open
	// the
	// text stream
	boolean viewIsStream[];
	// if the additional view does not map to a file, we know that this
	// additional view should open
	// the text stream
	boolean addToViewIsStream[];
	// if the view maps to a file, then we should read from this file
	File viewFiles[];
	// if the additional view maps to a file, then we should read from this
	// file
	File addToViewFiles[];

	/**
	 * These are the column types that validateSpecs accepts for each input port in configure.
	 */
	static final String m_allowedInputTypes_1[] = { "Maestro", "Sdf", "Smiles" };
	static final String m_allowedInputTypes_2[] = { "Maestro", "Sdf", "Smiles" };
	String m_columnName;
	String m_fn_columnName;

	static String CFG_COLUMN_NAME_2 = "column_name_2";
	String m_columnName2;
	String m_fn_columnName2;

	static String CFG_INCLUDE_MOLECULE = "include_molecule";
	boolean m_includeMolecule;

	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput;

	static String CFG_FINGERPRINT_TYPE = "fingerprint_type";
	String m_fingerprintType;

	static String CFG_PRECISION_VALUE = "precision_value";
	int m_precisionValue;
	static String CFG_ATOM_TYPE = "atom_type";
	String m_fpAtomType;

	static String CFG_OMIT_LESS = "omit_less";
	public String m_omitLess;

	static String CFG_OMIT_MORE = "omit_more";
	public String m_omitMore;

	static String CFG_OMIT_IN_SINGLE = "omit_in_single";
	boolean m_omitInSingle;

	static String CFG_OMIT_SET_IN_ALL = "omit_set_in_all";
	boolean m_omitSetInAll;

	static String CFG_SHOULD_REDUCE_PRECISION = "should_reduce_precision";
	boolean m_shouldReducePrecision;

	static String CFG_PRECISION_TO_REDUCE = "precision_to_reduce";
	public String m_precisionToReduce;

	static String CFG_METRIC_TYPE = "metric_type";
	String m_metricType;

	static String CFG_BLOCK_SIZE = "block_size";
	public String m_blockSize;

	static String CFG_FORCE_BINARY = "force_binary";
	boolean m_forceBinary;

	static String CFG_TVERSKY_ALPHA = "tversky_alpha";
	public String m_tverskyAlpha;

	static String CFG_TVERSKY_BETA = "tversky_beta";
	public String m_tverskyBeta;

	static String CFG_FLATTEN = "flatten";
	boolean m_flatten;

	static String CFG_GAUSSIAN_PARAMETER = "gaussian_parameter";
	public String m_gaussianParameter;

	static String CFG_SCALING_OPTION = "scaling_option";
	int m_scalingOption;

	static final String BACKEND = MAEFileUtils.DRARALIN_UTILITIES + "canvasFPMatrix";

	public static NodeLogger logger = NodeLogger.getLogger(SimilarityMatrixNodeModel.class);

	// the text in the various views
	// true if the viewText needs to be interpreted as HTML code
	public boolean viewShouldLogOnError[];
	public boolean viewTextIsHTML[];
	public String beforeViewText[];
	public String viewText[];
	public String afterViewText[];

	// the time that the execute method finished
	public long m_endOfExecutionTime = 0;

	// streams read for the base views and the additional views
	public InputStream viewFilesIS[];
	public InputStream viewFilesIS2[];
	public InputStream addToViewFilesIS[];
	public InputStream addToViewFilesIS2[];
	// the input and output streams that we get directly from the process (not
	// to files)
	public InputStream execISout[];
	public InputStream execISerr[];

	Thread m_thread[];
	public Process m_procArr[];

	/**
	 * If the fixed pattern cannot be formatted, the default locale's date and time format is used
	 * instead.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
					Calendar.getInstance().getTime());
		}
	}

	/**
	 * The views are notified only when the helper reports that something was cleared.
	 */
	public void clearProc(int procNum) {

		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	}

	/**
	 * Constructor for the node model.
	 */
	protected SimilarityMatrixNodeModel() {

		// Specify the number of data table input and output ports in
		// the
		// constructor:

		super(2, 1);

		// this sets the default value, unless the dialog is settings are changed
		useWinSh[0] = false;

		// this sets the default value, unless the dialog is settings are changed
		useWinSh[1] = false;

		// this sets the default value, unless the dialog is settings are changed
		useWinSh[2] = false;

		// this sets the default value, unless the dialog is settings are changed
		useWinNothing[0] = false;

		// this sets the default value, unless the dialog is settings are changed
		useWinNothing[1] = false;

		// this sets the default value, unless the dialog is settings are changed
		useWinNothing[2] = false;

		// Every command line has a view that reads its output stream.
		executableHasViewThatReadsFromStream[0] = true;
		executableHasViewThatReadsFromStream[1] = true;
		executableHasViewThatReadsFromStream[2] = true;

		// 3 views
		viewStreamFromExec = new int[3];

		// no additional views
		addToViewStreamFromExec = new int[0];
		viewStream = new int[3];

		// no additional views
		addToViewStream = new int[0];

		// no additional views
		addToViewStreamViewNumber = new int[0];

		// 3 views
		viewIsStream = new boolean[3];

		// no additional views
		addToViewIsStream = new boolean[0];

		// 3 views
		viewFiles = new File[3];

		// no additional views
		addToViewFiles = new File[0];
		m_columnName = "";
		m_fn_columnName = "";

		m_columnName2 = "";
		m_fn_columnName2 = "";

		m_includeMolecule = false;

		// this sets the default value, unless the dialog settings are changed
		m_includeInput = true;
		m_fingerprintType = "linear";

		// this sets the default value, unless the dialog settings are changed
		m_precisionValue = 3;
		m_fpAtomType = "10";

		// this sets the default value, unless the dialog settings are changed
		m_omitLess = "0.0";

		// this sets the default value, unless the dialog settings are changed
		m_omitMore = "1.0";

		m_omitInSingle = false;

		m_omitSetInAll = false;

		// this sets the default value, unless the dialog settings are changed
		m_shouldReducePrecision = false;

		// this sets the default value, unless the dialog settings are changed
		m_precisionToReduce = "1";

		// this sets the default value, unless the dialog settings are changed
		m_metricType = "tanimoto";

		// this sets the default value, unless the dialog settings are changed
		m_blockSize = "5000";

		// this sets the default value, unless the dialog settings changes it
		m_forceBinary = false;

		// this sets the default value, unless the dialog settings are changed
		m_tverskyAlpha = ".5";

		// this sets the default value, unless the dialog settings are changed
		m_tverskyBeta = ".5";

		// this sets the default value, unless the dialog settings changes it
		m_flatten = false;

		// this sets the default value, unless the dialog settings are changed
		m_gaussianParameter = "12.5";

		m_scalingOption = 0;
		viewShouldLogOnError = new boolean[3];
		viewTextIsHTML = new boolean[3];
		beforeViewText = new String[3];
		viewText = new String[3];
		afterViewText = new String[3];
		// indicate that when we start execution, there is no time when a
		// previous execution
		// previously finished.
		m_endOfExecutionTime = 0;

		for (int i = 0; i < 3; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
		}
		viewFilesIS = new InputStream[3];
		viewFilesIS2 = new InputStream[3];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[3];
		execISerr = new InputStream[3];
		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;

		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		// The backend is published as a flow variable before any checks run.
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("canvasFPMatrix"));

		HashMap<String, Integer> smilesColToMolCol[] = new HashMap[2];
		for (int j = 0; j < 2; j++) {
			smilesColToMolCol[j] = new HashMap<String, Integer>();
		}

		String newline = MAEFileUtils.newline;
		allJobIdsToWaitFor.removeAllElements();

		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		// The temporary directory comes from the plugin preferences and must already exist. It is
		// the working directory of all three processes.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore()
				.getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		m_tempDir = tmpDirF;

		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check "
					+ "this setting in the Properties dialog box under KNIME->Draralin");
		}

		int i;
		for (i = 0; i < 3; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		// The tool paths are built from the DRARALIN environment variable, so the node cannot
		// run without it.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

		if (draralinVarTMP == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		String draralinVar = draralinVarTMP + MAEFileUtils.separator;

		// ensure that unique key is present

		int uniqueColumnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		TypeObject inTypeObj1 = TypeObject.get(inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType());
		NodeUtils.TypeEnum inTypeEnum1 = inTypeObj1.getTypeEnum();
		boolean checkUnique = true;
		// For a SMILES column, uniqueness is checked on the column right after it, not on the
		// SMILES text. When the SMILES column is the last column, no uniqueness check is made.
		if (inTypeEnum1.equals(NodeUtils.TypeEnum.SMILES)) {
			if (uniqueColumnIndex + 1 < inData[0].getDataTableSpec().getNumColumns()) {
				uniqueColumnIndex++;
			} else {
				checkUnique = false;
			}
		}
		if (checkUnique) {
			HashSet<String> unique_hs = new HashSet<String>();
			RowIterator ri = inData[0].iterator();
			while (ri.hasNext()) {
				DataRow dr = ri.next();
				DataCell cell = dr.getCell(uniqueColumnIndex);
				String key = MAEFileUtils.getKeyStringWithType(inTypeEnum1, cell.toString());
				if (unique_hs.contains(key)) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					// The uniqueness check fails before any temporary file is written or any
					// process is started.
					throw new Exception("Molecules need to have unique ids");
				}
				unique_hs.add(key);
			}
		}

		boolean input1IsMAE = false;
		boolean input1IsSmiles = false;
		boolean input1IsSD = false;
		boolean input2IsMAE = false;
		boolean input2IsSmiles = false;
		boolean input2IsSD = false;
		// A column that is missing from a table leaves all its type flags false. Then no -obad
		// option is added for that input.
		if (inData != null && inData[0] != null
				&& inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName) != null) {
			input1IsMAE = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType()
					.isCompatible(MaestroValue.class);
			input1IsSmiles = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType()
					.isCompatible(SmilesValue.class);
			input1IsSD = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType()
					.isCompatible(SdfValue.class);
		}
		if (inData != null && inData[1] != null
				&& inData[1].getDataTableSpec().getColumnSpec(thisObj.m_columnName2) != null) {
			input2IsMAE = inData[1].getDataTableSpec().getColumnSpec(thisObj.m_columnName2).getType()
					.isCompatible(MaestroValue.class);
			input2IsSmiles = inData[1].getDataTableSpec().getColumnSpec(thisObj.m_columnName2).getType()
					.isCompatible(SmilesValue.class);
			input2IsSD = inData[1].getDataTableSpec().getColumnSpec(thisObj.m_columnName2).getType()
					.isCompatible(SdfValue.class);
		}

		final boolean m_input1IsMAE = input1IsMAE;
		final boolean m_input1IsSmiles = input1IsSmiles;
		final boolean m_input1IsSD = input1IsSD;

		final boolean m_input2IsMAE = input2IsMAE;
		final boolean m_input2IsSmiles = input2IsSmiles;
		final boolean m_input2IsSD = input2IsSD;

		// -min is passed only when omit-in-single is off, and -max only when omit-set-in-all is
		// off. So -min never appears together with -noone, and -max never appears together with
		// -noall.
		final boolean m_addOmitLess = !m_omitInSingle;
		final boolean m_addOmitMore = !m_omitSetInAll;
		final boolean m_isTversky = (m_metricType != null && m_metricType.equals("tversky"));
		// MACCS fingerprints take no -atomtype option.
		final boolean m_usefpAtomType = (m_fingerprintType != null && !m_fingerprintType
				.equals("maccs"));

		boolean m_32bitprecision = false;
		boolean m_64bitprecision = false;
		boolean m_1024bitprecision = false;
		boolean m_2048bitprecision = false;
		boolean m_4096bitprecision = false;

		// The selected index corresponds to the value of the m_precisionValue variable.
		// We have: 0 - 1024, 1 - 2048, 2 - 4096, 3 - 32, 4 - 64
		// All flags start out false except the 32 bit default, and exactly one
		// flag ends up true.
		m_32bitprecision = true;
		if (m_precisionValue == 0) {
			m_1024bitprecision = true;
			m_32bitprecision = false;
		} else if (m_precisionValue == 1) {
			m_2048bitprecision = true;
			m_32bitprecision = false;
		} else if (m_precisionValue == 2) {
			m_4096bitprecision = true;
			m_32bitprecision = false;
		} else if (m_precisionValue == 4) {
			m_64bitprecision = true;
			m_32bitprecision = false;
		}

		String cmdLine_0 = "";
		String cmdLine_1 = "";
		String cmdLine_2 = "";

		String tmpDirStr = tmpDirStrF;
		File tmpDir = tmpDirF;
		m_exec = exec;

		String cmdlines[] = new String[3];
		boolean hasErrors[] = new boolean[1];
		boolean hasAllErrors[] = new boolean[1];
		boolean hasErrorsForLine[] = new boolean[1];

		// These single-slot arrays can be updated by the row helper called below.
		for (int hasErrIdx = 0; hasErrIdx < 1; hasErrIdx++) {
			hasErrors[hasErrIdx] = false;
			hasAllErrors[hasErrIdx] = true;
			hasErrorsForLine[hasErrIdx] = false;
		}

		for (int procIdx = 0; procIdx < 3; procIdx++) {
			procs[procIdx] = null;
		}

		for (int viewIdx = 0; viewIdx < 3; viewIdx++) {

			viewStreamFromExec[viewIdx] = 0;
			viewStream[viewIdx] = 0;
			viewIsStream[viewIdx] = false;
			viewFiles[viewIdx] = null;
		}

		for (int cmdIdx = 0; cmdIdx < 0; cmdIdx++) {
			addToViewStreamFromExec[cmdIdx] = 0;
			addToViewStream[cmdIdx] = 0;
			addToViewStreamViewNumber[cmdIdx] = 0;
			addToViewFiles[cmdIdx] = null;
			addToViewIsStream[cmdIdx] = false;
		}

		int inColumnIndex = 0;

		// fingerprints for the first input
		{
			// The fingerprint generator is taken from the utilities directory under DRARALIN.
			cmdLine_0 = draralinVar + "utilities" + MAEFileUtils.separator + "canvasFPGen " + " " + " -fill ";

			int columnIndex_0_1 = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
			// A column name not found in the table falls back to column 0.
			if (columnIndex_0_1 < 0) {
				columnIndex_0_1 = 0;
			}
			inColumnIndex = columnIndex_0_1;
			DataType dataType = inData[0].getDataTableSpec().getColumnSpec(columnIndex_0_1).getType();
			String preString = "";
			String postString = "";
			if (dataType.isCompatible(MaestroValue.class)) {
				preString = "-imae";
				postString = ".mae";
			} else if (dataType.isCompatible(SmilesValue.class)) {
				preString = "-ismi";
				postString = ".smi";
			} else if (dataType.isCompatible(SdfValue.class)) {
				preString = "-isd";
				postString = ".sd";
			} else if (dataType.isCompatible(FingerPrintValue.class)) {
				preString = "-ifp";
				postString = ".fp";
			} else if (dataType.isCompatible(CanvasMatrixValue.class)) {
				preString = "-im";
				postString = ".mat";
			} else if (dataType.isCompatible(Mol2Value.class)) {
				preString = "-imol2";
				postString = ".mol2";
			} else if (dataType.isCompatible(PdbValue.class)) {
				preString = "-ipdb";
				postString = ".pdb";
			}

			File inFile_0_1 = null;
			String inFileName_0_1 = "";
			HashMap<String, String> keyToTitle_0_1 = null;

			// The temp files are deleted when the JVM exits, and they are also tracked so that
			// cleanup can remove them sooner.
			inFile_0_1 = File.createTempFile("SimilarityMatrix_in_", postString, tmpDir);
			inFile_0_1.deleteOnExit();
			allTempFiles.add(inFile_0_1);
			inFileName_0_1 = inFile_0_1.getName();

			long prevInTime = System.currentTimeMillis();
			logger.info("Preparing input file '" + inFile_0_1.getAbsolutePath() + "'");
			MAEFileUtils.writeTypeToFileFromColumn(inFile_0_1, inData[0], columnIndex_0_1, inTypeEnum1,
					keyToTitle_0_1, false, m_exec, smilesColToMolCol[0], m_columnName);

			logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevInTime) / 1000.0)
					+ " seconds");
			if (inFileName_0_1.trim().length() == 0) {
				inFileName_0_1 = "SimilarityMatrix_in_" + MAEFileUtils.randomAsciiString(5) + postString;
			}
			m_fn_columnName = inFileName_0_1;

			// input format option and file name
			cmdLine_0 = cmdLine_0 + " " + preString + " " + m_fn_columnName;

			// The fingerprint output is named after the input temp file with its last extension
			// replaced. For example, "SimilarityMatrix_in_42.smi" gives
			// "SimilarityMatrix_in_42.fp". The matrix command line relies on this exact name.
			cmdLine_0 = cmdLine_0 + " -o " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".fp";
			cmdLine_0 = cmdLine_0 + " -fptype " + m_fingerprintType;

			if (m_input1IsSmiles) {
				// Rejected SMILES structures go to a file sharing the input's base name, so the
				// temp-file cleanup that matches on that base name also removes it.
				cmdLine_0 = cmdLine_0 + " -obad " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.smi ";
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_input1IsSD) {
				cmdLine_0 = cmdLine_0 + " -obad " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-bad.sdf ";
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_64bitprecision) {
				cmdLine_0 = cmdLine_0 + " -xp ";
			} else if (m_1024bitprecision) {
				// -reduce 22 gives 1k bits, -reduce 21 gives 2k bits, -reduce 20 gives 4k bits
				cmdLine_0 = cmdLine_0 + " -reduce 22 ";
			} else if (m_2048bitprecision) {
				cmdLine_0 = cmdLine_0 + " -reduce 21 ";
			} else if (m_4096bitprecision) {
				cmdLine_0 = cmdLine_0 + " -reduce 20 ";
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_usefpAtomType) {
				cmdLine_0 = cmdLine_0 + " -atomtype " + m_fpAtomType;
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_addOmitLess) {
				cmdLine_0 = cmdLine_0 + " -min " + m_omitLess;
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_addOmitMore) {
				cmdLine_0 = cmdLine_0 + " -max " + m_omitMore;
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_omitInSingle) {
				cmdLine_0 = cmdLine_0 + " -noone ";
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_omitSetInAll) {
				cmdLine_0 = cmdLine_0 + " -noall ";
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			if (m_shouldReducePrecision) {
				cmdLine_0 = cmdLine_0 + " -reduce " + m_precisionToReduce + " ";
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

			// Only scaling options 1 through 13 are passed. Zero, negatives and values of 14 or
			// more add nothing.
			if (m_scalingOption > 0 && m_scalingOption < 14) {
				cmdLine_0 = cmdLine_0 + " -scaling " + m_scalingOption;
			} else {
				cmdLine_0 = cmdLine_0 + " ";
			}

		}

		cmdlines[0] = cmdLine_0;

		// fingerprints for the second input
		{
			cmdLine_1 = draralinVar + "utilities" + MAEFileUtils.separator + "canvasFPGen " + " " + " -fill ";

			int columnIndex_1_1 = inData[1].getDataTableSpec().findColumnIndex(thisObj.m_columnName2);

			if (columnIndex_1_1 < 0) {
				columnIndex_1_1 = 0;
			}
			inColumnIndex = columnIndex_1_1;
			TypeObject inTypeObj2 = TypeObject.get(inData[1].getDataTableSpec().getColumnSpec(columnIndex_1_1)
					.getType());
			NodeUtils.TypeEnum inTypeEnum2 = inTypeObj2.getTypeEnum();
			// The second input's file extension and format option come from its type object, while
			// the first input uses a chain of type checks.
			String inExt2 = inTypeObj2.getExt();
			// determine type of input
			String inFormatOption = "";
			switch (inTypeEnum2) {
			case MAESTRO:
				inFormatOption = "-imae";
				break;
			case MOL2:
				inFormatOption = "-imol2";
				break;
			case SMILES:
				inFormatOption = "-ismi";
				break;
			case SD:
				inFormatOption = "-isd";
				break;
			case PDB:
				inFormatOption = "-ipdb";
				break;
			case FINGERPRINT:
				inFormatOption = "-ifp";
				break;
			case CANVASMATRIX:
				inFormatOption = "-im";
				break;
			default:
				break;
			}

			File inFile_1_1 = null;
			String inFileName_1_1 = "";
			HashMap<String, String> keyToTitle_1_1 = null;

			inFile_1_1 = File.createTempFile("SimilarityMatrix_in_", inExt2, tmpDir);
			inFile_1_1.deleteOnExit();
			allTempFiles.add(inFile_1_1);
			inFileName_1_1 = inFile_1_1.getName();

			long prevInTime = System.currentTimeMillis();
			logger.info("Preparing input file '" + inFile_1_1.getAbsolutePath() + "'");
			MAEFileUtils.writeTypeToFileFromColumn(inFile_1_1, inData[1], columnIndex_1_1, inTypeEnum2, keyToTitle_1_1,
					false, m_exec, smilesColToMolCol[1], m_columnName2);

			logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevInTime) / 1000.0)
					+ " seconds");
			if (inFileName_1_1.trim().length() == 0) {
				inFileName_1_1 = "SimilarityMatrix_in_" + MAEFileUtils.randomAsciiString(5) + inExt2;
			}
			m_fn_columnName2 = inFileName_1_1;

			// input format option and file name
			cmdLine_1 = cmdLine_1 + " " + inFormatOption + " " + m_fn_columnName2;

			cmdLine_1 = cmdLine_1 + " -o " + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + ".fp";
			cmdLine_1 = cmdLine_1 + " -fptype " + m_fingerprintType;

			if (m_input2IsSmiles) {
				cmdLine_1 = cmdLine_1 + " -obad " + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".")
						+ "-bad.smi ";
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_input2IsSD) {
				cmdLine_1 = cmdLine_1 + " -obad " + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".")
						+ "-bad.sdf ";
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_64bitprecision) {
				cmdLine_1 = cmdLine_1 + " -xp ";
			} else if (m_1024bitprecision) {
				// -reduce 22 gives 1k bits, -reduce 21 gives 2k bits, -reduce 20 gives 4k bits
				cmdLine_1 = cmdLine_1 + " -reduce 22 ";
			} else if (m_2048bitprecision) {
				cmdLine_1 = cmdLine_1 + " -reduce 21 ";
			} else if (m_4096bitprecision) {
				cmdLine_1 = cmdLine_1 + " -reduce 20 ";
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_usefpAtomType) {
				cmdLine_1 = cmdLine_1 + " -atomtype " + m_fpAtomType;
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_addOmitLess) {
				cmdLine_1 = cmdLine_1 + " -min " + m_omitLess;
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_addOmitMore) {
				cmdLine_1 = cmdLine_1 + " -max " + m_omitMore;
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_omitInSingle) {
				cmdLine_1 = cmdLine_1 + " -noone ";
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_omitSetInAll) {
				cmdLine_1 = cmdLine_1 + " -noall ";
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_shouldReducePrecision) {
				cmdLine_1 = cmdLine_1 + " -reduce " + m_precisionToReduce + " ";
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

			if (m_scalingOption > 0 && m_scalingOption < 14) {
				cmdLine_1 = cmdLine_1 + " -scaling " + m_scalingOption;
			} else {
				cmdLine_1 = cmdLine_1 + " ";
			}

		}

		cmdlines[1] = cmdLine_1;

		// similarity matrix of the two fingerprint files
		{
			cmdLine_2 = BACKEND;
			String jobname = nodeName + "_";
			jobname = getJobName(jobname);
			// The first input's fingerprints go to -ifp2 and the second input's to -ifp. The CSV
			// is named after the first input's file. Each CSV data row is later paired with one
			// row of the second input, in order.
			cmdLine_2 += " -ifp2 " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".fp";
			cmdLine_2 += " -ifp " + MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + ".fp";

			cmdLine_2 += " -ocsv " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".csv";
			cmdLine_2 += " -metric " + m_metricType;
			cmdLine_2 += " -blocksize " + m_blockSize;

			if (m_forceBinary) {
				cmdLine_2 = cmdLine_2 + " -forceBinary ";
			} else {
				cmdLine_2 = cmdLine_2 + " ";
			}

			if (m_isTversky) {
				cmdLine_2 = cmdLine_2 + " -alpha " + m_tverskyAlpha + " ";
			} else {
				cmdLine_2 = cmdLine_2 + " ";
			}

			if (m_isTversky) {
				cmdLine_2 = cmdLine_2 + " -beta " + m_tverskyBeta + " ";
			} else {
				cmdLine_2 = cmdLine_2 + " ";
			}

			if (m_flatten) {
				cmdLine_2 = cmdLine_2 + " -flatten " + m_gaussianParameter + " ";
			} else {
				cmdLine_2 = cmdLine_2 + " ";
			}

			cmdLine_2 += " -JOB " + jobname;
			String hostname = JobHostManager.prepareHostString(m_hostname,
					false);

			cmdLine_2 += " -HOST " + hostname;
			String flowVariablePrefix = "CanvasFPMatrix";

			Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
			boolean[] options_from_col = new boolean[1];

			// The command line is trimmed before flow variables are applied. The result of this
			// call replaces the whole command line for the third process.
			cmdLine_2 = NodeUtils.parseCmdForFlowVariables(flow_variable_map, null, null, -1, tmpDir, "", options_from_col,
					cmdLine_2.trim(), flowVariablePrefix, logger, nodeName, true, " ");
		}

		cmdlines[2] = cmdLine_2;

		final String cmdlines_FINAL[] = cmdlines;

		// from here, do all of the work.

		// STEP 1
		final IOException[] execError = new IOException[1];
		Thread execThread = new Thread() {
			// The three command lines run one after another on this thread. Each of the first two
			// writes the .fp file that the third reads, so the order cannot change. Cancellation
			// is checked after each step. An IOException is kept and rethrown after the joins; an
			// InterruptedException is only printed.
			public void run() {
				try {

					Process proc_0 = null;

					{
						// create command line
						long startTime_0 = System.currentTimeMillis();
						logger.info(getDateString() + ": Running cmdline[" + 0 + "]='=" + cmdlines_FINAL[0] + "'");

						// Run the process
						pushCommandFlowVariable(cmdlines_FINAL[0]);
						proc_0 = MAEFileUtils.exec(cmdlines_FINAL[0], null, tmpDir);
						m_allProcs.add(proc_0);

						// wait for the process
						proc_0.waitFor();
						if (m_isCanceled) {
							return;
						}

						// log that the process is complete
						logger.info("Completed time " + getElapsedTime(startTime_0));
					}

					Process proc_1 = null;

					{
						// create command line
						long startTime_1 = System.currentTimeMillis();
						logger.info(getDateString() + ": Running cmdline[" + 1 + "]='=" + cmdlines_FINAL[1] + "'");

						// Run the process
						pushCommandFlowVariable(cmdlines_FINAL[1]);
						proc_1 = MAEFileUtils.exec(cmdlines_FINAL[1], null, tmpDir);
						m_allProcs.add(proc_1);

						// wait for the process
						proc_1.waitFor();
						if (m_isCanceled) {
							return;
						}

						// log that the process is complete
						logger.info("Completed time " + getElapsedTime(startTime_1));
					}

					Process proc_2 = null;

					{
						// create command line
						long startTime_2 = System.currentTimeMillis();
						logger.info(getDateString() + ": Running cmdline[" + 2 + "]='=" + cmdlines_FINAL[2] + "'");

						// Run the process
						pushCommandFlowVariable(cmdlines_FINAL[2]);
						// The third command line carries -JOB and -HOST, so it is waited on with
						// waitForJob instead of waitFor.
						proc_2 = MAEFileUtils.exec(cmdlines_FINAL[2], null, tmpDir);
						m_allProcs.add(proc_2);

						// wait for the job
						waitForJob(proc_2);
						if (m_isCanceled) {
							return;
						}

						// log that the process is complete
						logger.info("Completed time " + getElapsedTime(startTime_2));
					}

				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// All three views read stream 2, which is stderr by the field comment above.
		// viewStreamFromExec takes 0, 1 and 2 in turn, matching the three command lines in order.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		viewIsStream[1] = true;
		viewStream[1] = 2;
		viewStreamFromExec[1] = 1;

		viewIsStream[2] = true;
		viewStream[2] = 2;
		viewStreamFromExec[2] = 2;

		// put this here, so we don't need to wait for thread to start to
		// clear the view
		for (i = 0; i < 3; i++) {
			viewText[i] = "";
		}
		for (i = 0; i < 3; i++) {
			viewFilesIS[i] = null;
			viewFilesIS2[i] = null;
		}
		for (i = 0; i < 0; i++) {
			addToViewFilesIS[i] = null;
			addToViewFilesIS2[i] = null;
		}

		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		// STEP 1
		// start the thread
		execThread.start();

		// STEP 2
		m_stopThread[0] = false;
		// This thread keeps the views updated while the processes run. It is joined only after the
		// process thread ends, so view text is complete before the output is read.
		m_thread[0] = new Thread() {

			public void run() {
				// update the views...
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream,
						viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText,
						procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream,
						addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream,
						viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();
		// Any error while joining is ignored. Execution goes on to the result checks, which report
		// missing output.
		try {
			execThread.join();
		} catch (Throwable t) {
		}
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
				afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// On cancellation, readers and streams are closed and, if the preference allows, the
		// temporary files are removed before the exception is thrown.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
					execISout, execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with" + " '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");

				// This deletes every file in the temporary directory whose name starts with the
				// input's base name. That includes the .fp, .csv and -bad outputs written by the
				// tools.
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
				logger.debug("checking to delete temporary files starting with" + " '"
						+ MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");

				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
						MAEFileUtils.substringUntilLast(m_fn_columnName2, "."), tmpDir);

				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		// add table spec if redoing output
		boolean redoDataTableSpec[] = new boolean[1];
		// There is a single output table, so all per-table arrays have one slot.
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;

		// The molecule column is always column 0 of the second input, whatever column was chosen.
		if (m_includeMolecule && !m_includeInput) {
			DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inData[1].getDataTableSpec().getColumnSpec(0));
			tmpDCSP.setName(inData[1].getDataTableSpec().getColumnSpec(0).getName() + "_input");
			dataColumnSpecCreators[0].add(tmpDCSP);
		}

		if (m_includeInput) {
			for (int inDataVal = 0; inDataVal < inData[1].getDataTableSpec().getNumColumns(); inDataVal++) {

				String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(inDataVal).getName();

				DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inData[1].getDataTableSpec().getColumnSpec(
						inDataVal));
				dataColumnSpecCreators[0].add(tmpDCSP);

				tmpDCSP.setName(oldColumnName + "_input");
			}
		}
		try {
			// The CSV header gives the output column names. The first header token is skipped, and
			// a string column "name" is added in its place. Every remaining token becomes a double
			// column. The file name here is built with lastIndexOf and must match the name passed
			// with -ocsv. For example, "SimilarityMatrix_in_42.mae" gives
			// "SimilarityMatrix_in_42.csv". Any failure here is reported as "Output files not
			// found.", whether the file is missing or has no header line, because a null header
			// makes the tokenizer throw.
			BufferedReader csvHeaderReader = new BufferedReader(new FileReader(new File(tmpDir + MAEFileUtils.separator
					+ m_fn_columnName.substring(0, m_fn_columnName.lastIndexOf(".")) + ".csv")));
			String csv_header;
			try {
				csv_header = csvHeaderReader.readLine();
			} finally {
				csvHeaderReader.close();
			}
			StringTokenizer csvST = new StringTokenizer(csv_header, ",");
			csvST.nextToken();

			DataType dt = DataType.getType(StringCell.class);

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("name", dt));

			while (csvST.hasMoreTokens()) {
				String csvToken = csvST.nextToken();
				// A quoted name that contains commas arrives split into several tokens. For
				// example, the header field "a,b" gives the tokens "a and b".
				if (csvToken.startsWith("\"")) {
					if (csvToken.endsWith("\"")) {
						csvToken = csvToken.substring(1, csvToken.length() - 1);
					} else {
						// Switching the delimiter to the quote character reads the rest of the
						// name up to the closing quote. In the example, "a gains ,b and becomes
						// "a,b, and dropping the first character leaves a,b. This works for any
						// number of embedded commas.
						csvToken += csvST.nextToken("\"");
						csvToken = csvToken.substring(1, csvToken.length());
						// Switching back to "," returns the closing quote as a token of its own,
						// which is thrown away. Later loop passes then split on commas again.
						csvST.nextToken(",");
					}
				}
				dt = DataType.getType(DoubleCell.class);
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator(csvToken, dt));
			}
		} catch (Exception ex) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output files not found.");
		}
		// The containers are built from the specs gathered above, so columns stay in this order:
		// molecule, input columns, name, then the matrix columns.
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
		int rowID = 0;
		int colID = 0;

		long prevOutputTime = System.currentTimeMillis();
		logger.info("Preparing output");

		// now that the files exist, convert the texts into data
		// for the output data table columns
		RowIterator molRowIterator = inData[1].iterator();
		// Two separate iterators over the same table let the molecule column and the full input
		// row each advance by one row per output row.
		RowIterator inputRowIterator = inData[1].iterator();
		BufferedReader csvReader = null;
		ByteCountingStream csvCounter = null;
		File csvFile = new File(tmpDir + MAEFileUtils.separator
				+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".csv");
		if (!csvFile.exists()) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + ".csv"
					+ "' not found");
		}

		csvCounter = new ByteCountingStream(new FileInputStream(csvFile));
		csvReader = new BufferedReader(new InputStreamReader(csvCounter));
		allTempReaders.add(csvReader);

		// read off the first line which is the header
		csvReader.readLine();

		boolean continueToNextRow = true;
		boolean anyOutput = false;
		rowID = 0;
		colID = 0;

		RowIterator keyRowIterator = null;
		// make sure that the row names are unique
		HashSet<String> allRowKeys = new HashSet<String>();

		// Row keys come from the second input's rows. Once those run out, keys "Row<n>" are
		// generated.
		if (1 < inData.length) {
			keyRowIterator = inData[1].iterator();
		}

		for (;;) {
			if (!continueToNextRow) {
				break;
			}
			hasErrorsForLine[0] = false;

			DataRow keyDataRow = null;
			if (keyRowIterator != null) {
				if (keyRowIterator.hasNext()) {
					keyDataRow = keyRowIterator.next();
				}
			}
			RowKey rk = null;
			rk = (keyDataRow != null) ? keyDataRow.getKey() : new RowKey("Row" + rowID);

			// For generated keys, the counter moves forward until an unused key is found. For
			// example, if "Row3" is taken, "Row4" is tried next.
			while (allRowKeys.contains(rk.toString())) {
				rowID++;
				rk = (keyDataRow != null) ? keyDataRow.getKey() : new RowKey("Row" + rowID);
			}
			allRowKeys.add(rk.toString());

			Vector<DataCell> allDataCells = new Vector<DataCell>();
			if (m_includeMolecule && !m_includeInput) {
				// When either input iterator runs out, the loop flag is cleared. This pass then
				// adds no row, and the loop ends.
				if (molRowIterator.hasNext()) {
					DataRow dr = molRowIterator.next();
					allDataCells.add(dr.getCell(0));
				} else {
					continueToNextRow = false;
				}
			}

			if (m_includeInput) {

				if (inputRowIterator.hasNext()) {
					DataRow dr = inputRowIterator.next();
					for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
						allDataCells.add(dr.getCell(cellNumber));
					}
				} else {
					continueToNextRow = false;
				}
			}

			String dataLine = "";
			boolean readDataLine = false;
			try {
				dataLine = csvReader.readLine();
				readDataLine = (dataLine != null);
			} catch (Exception readEx) {
				readDataLine = false;
			}

			// A one-element array lets the helper change whether the loop continues.
			boolean continueToNextRowARR[] = { continueToNextRow };
			anyOutput = MAEFileUtils.fillOneCSVRowFromString(readDataLine, dataLine, false, csvReader, true,
					allDataCells, dataColumnSpecCreators[0].size(), ",", allColumnSpecs[0], hasErrorsForLine, 0,
					continueToNextRowARR, anyOutput, m_thread, logger, viewShouldLogOnError, viewText);
			continueToNextRow = continueToNextRowARR[0];
			boolean isCan = false;
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}
			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				beforeCanceledException();
				throw new Exception("Canceled");
			}
			// A row is added only while the loop is still continuing. A pass that hits the end of
			// the CSV or of the input adds nothing.
			if (continueToNextRow) {
				anyOutput = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration<DataCell> en = allDataCells.elements();
				while (en.hasMoreElements()) {
					dc[q] = en.nextElement();
					q++;
				}
				DataRow row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
				rowID++;
				if (hasErrorsForLine[0]) {
					hasErrors[0] = true;
				}

				// hasAllErrors stays true only while every row added so far had an error. The
				// first row without an error makes it false for the rest of the run.
				if (hasAllErrors[0]) {
					if (hasErrorsForLine[0]) {
						hasAllErrors[0] = true;
					} else {
						hasAllErrors[0] = false;
					}
				}
			}
		}
		// A run that produced no rows is treated as an error even when every process exited.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevOutputTime) / 1000.0)
				+ " seconds");

		// The flow variables under this prefix are reset only after the output has been read.
		resetFlowVariables("CanvasFPMatrix");
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
				exec);

		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,
				execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with" + " '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");

			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
			logger.debug("checking to delete temporary files starting with" + " '"
					+ MAEFileUtils.substringUntilLast(m_fn_columnName2, ".") + "'");

			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName2, "."), tmpDir);

			MAEFileUtils.clearFiles(allTempFiles);
		}
		// Progress is set to complete only after cleanup has finished.
		exec.setProgress(1.0, "Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		m_exec = null;

		// The end time is recorded only on a successful run. The error and cancel paths leave the
		// previous value.
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
		MAEFileUtils.clearReaders(readers);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
				execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,
					MAEFileUtils.substringUntilLast(m_fn_columnName2, "."), tmpDir);
			MAEFileUtils.clearFiles(files);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes_1);

		m_columnName2 = validateSpecs(inSpecs[1], m_columnName2, m_allowedInputTypes_2);

		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);

		Vector<String> invalidSettingsStrings = new Vector<String>();

		boolean shouldThrow = false;
		try {
			// The number of bits to reduce to must parse as a positive integer. Zero, negatives
			// and text are all rejected.
			int precisionToReduce = Integer.valueOf(m_precisionToReduce);
			if (precisionToReduce <= 0) {
				shouldThrow = true;
			}
		} catch (Exception ex1) {
			shouldThrow = true;
		}
		if (shouldThrow) {
			invalidSettingsStrings
					.add("Invalid parameter for reducing the precision: the " + "number of bits needs to be a "
							+ "positive integer");
		}

		final boolean m_usefpAtomType = (m_fingerprintType != null && !m_fingerprintType
				.equals("maccs"));

		// create the DataColumnSpec list.

		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}
		DataColumnSpecCreator dcsc = null;
		if (m_includeMolecule && !m_includeInput) {
			DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[1].getColumnSpec(0));
			tmpDCSP.setName(inSpecs[1].getColumnSpec(0).getName() + "_input");
			dataColumnSpecCreators[0].add(tmpDCSP);
		}
		if (m_includeInput) {
			for (int inDataVal = 0; inDataVal < inSpecs[1].getNumColumns(); inDataVal++) {

				String oldColumnName = inSpecs[1].getColumnSpec(inDataVal).getName();

				DataColumnSpecCreator tmpDCSP = new DataColumnSpecCreator(inSpecs[1].getColumnSpec(inDataVal));
				dataColumnSpecCreators[0].add(tmpDCSP);

				tmpDCSP.setName(oldColumnName + "_input");
			}
		}
		// The list is emptied before the spec is built, so the returned array always holds null
		// for the output. The output columns are known only after execute reads the CSV header.
		dataColumnSpecCreators[0].removeAllElements();
		if (invalidSettingsStrings.isEmpty()) {
			// everything looks alright, let's go ahead and
			// create a new DataTableSpec
		} else {
			// Messages are joined with " and ". For example, two problems A and B give "A and B".
			String invString = "";
			Enumeration<String> en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String iS = en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS + " and ";
				} else {
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i].elements();
				while (en.hasMoreElements()) {
					dcsc = en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}
		return dts;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addString("column_name", m_columnName);
		settings.addString(CFG_COLUMN_NAME_2, m_columnName2);
		settings.addBoolean(CFG_INCLUDE_MOLECULE, m_includeMolecule);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);

		settings.addString(CFG_FINGERPRINT_TYPE, m_fingerprintType);

		settings.addInt(CFG_PRECISION_VALUE, m_precisionValue);

		settings.addString(CFG_ATOM_TYPE, m_fpAtomType);

		settings.addString(CFG_OMIT_LESS, m_omitLess);

		settings.addString(CFG_OMIT_MORE, m_omitMore);

		settings.addBoolean(CFG_OMIT_IN_SINGLE, m_omitInSingle);

		settings.addBoolean(CFG_OMIT_SET_IN_ALL, m_omitSetInAll);

		settings.addBoolean(CFG_SHOULD_REDUCE_PRECISION, m_shouldReducePrecision);

		settings.addString(CFG_PRECISION_TO_REDUCE, m_precisionToReduce);

		settings.addInt(CFG_SCALING_OPTION, m_scalingOption);

		settings.addString(CFG_METRIC_TYPE, m_metricType);

		settings.addString(CFG_BLOCK_SIZE, m_blockSize);

		settings.addBoolean(CFG_FORCE_BINARY, m_forceBinary);

		settings.addString(CFG_TVERSKY_ALPHA, m_tverskyAlpha);

		settings.addString(CFG_TVERSKY_BETA, m_tverskyBeta);

		settings.addBoolean(CFG_FLATTEN, m_flatten);

		settings.addString(CFG_GAUSSIAN_PARAMETER, m_gaussianParameter);
		settings.addString("hostname", m_hostname);

		// the plugin version the node was saved with
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle()
				.getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");

			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes" + " v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
		}
		// just in case we try and load a value we have not yet set in the node,
		// we use a try catch block
		// this can happen if a user creates the node in one version and tries
		// to
		// load the workflow created in this version from a different version
		try {
			// Keys read inside try blocks keep their current value, the constructor default, when
			// absent. That covers older saved workflows.
			m_columnName = settings.getString("column_name");
		} catch (Exception e) {
		}

		// just in case we try and load a value we have not yet set in the node,
		// we use a try catch block
		// this can happen if a user creates the node in one version and tries
		// to
		// load the workflow created in this version from a different version
		try {
			m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception e) {

		}
		// These four settings are read without a try block, so a workflow lacking any of them
		// fails to load.
		m_includeMolecule = settings.getBoolean(CFG_INCLUDE_MOLECULE);

		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);

		m_fingerprintType = settings.getString(CFG_FINGERPRINT_TYPE);

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_precisionValue = settings.getInt(CFG_PRECISION_VALUE);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_fpAtomType = settings.getString(CFG_ATOM_TYPE);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_omitLess = settings.getString(CFG_OMIT_LESS);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_omitMore = settings.getString(CFG_OMIT_MORE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			m_omitInSingle = settings.getBoolean(CFG_OMIT_IN_SINGLE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			m_omitSetInAll = settings.getBoolean(CFG_OMIT_SET_IN_ALL);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_shouldReducePrecision = settings.getBoolean(CFG_SHOULD_REDUCE_PRECISION);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_precisionToReduce = settings.getString(CFG_PRECISION_TO_REDUCE);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_scalingOption = settings.getInt(CFG_SCALING_OPTION);
		} catch (InvalidSettingsException ise) {
		}

		m_metricType = settings.getString(CFG_METRIC_TYPE);

		try {
			m_blockSize = settings.getString(CFG_BLOCK_SIZE);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_forceBinary = settings.getBoolean(CFG_FORCE_BINARY);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_tverskyAlpha = settings.getString(CFG_TVERSKY_ALPHA);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_tverskyBeta = settings.getString(CFG_TVERSKY_BETA);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_flatten = settings.getBoolean(CFG_FLATTEN);
		} catch (InvalidSettingsException ise) {
		}

		// if we load settings from a workflow created in a previous version,
		// then we simply use the default value for this new feature.
		try {
			m_gaussianParameter = settings.getString(CFG_GAUSSIAN_PARAMETER);
		} catch (InvalidSettingsException ise) {
		}

		try {
			m_hostname = settings.getString("hostname");
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}

		// saveSettingsTo does not write these keys. When they are absent, the first missing key
		// ends the block and the remaining fields keep their values.
		try {
			for (int viewNum = 0; viewNum < 3; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
			}

			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ise) {
			// if we are loading an older node that does not have this view, use
			// the default values...
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Only the four getters called outside a try block can make validation fail. Every other
		// check here swallows its own exception.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before" + " Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='" + loadedVersionString
						+ "' current version='" + currentVersionString + "'");
			}
		} catch (Exception e) {
		}

		// just in case we try and load a value we have not yet set in the node,
		// we use a try catch block
		// this can happen if a user creates the node in one version and tries
		// to
		// load the workflow created in this version from a different version
		try {
			settings.getString("column_name");
		} catch (Exception e) {
		}

		// just in case we try and load a value we have not yet set in the node,
		// we use a try catch block
		// this can happen if a user creates the node in one version and tries
		// to
		// load the workflow created in this version from a different version
		try {
			settings.getString(CFG_COLUMN_NAME_2);
		} catch (Exception e) {
		}

		settings.getBoolean(CFG_INCLUDE_MOLECULE);
		settings.getBoolean(CFG_INCLUDE_INPUT);
		settings.getString(CFG_FINGERPRINT_TYPE);

		try {
			settings.getInt(CFG_PRECISION_VALUE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getString(CFG_ATOM_TYPE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getString(CFG_OMIT_LESS);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getString(CFG_OMIT_MORE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getBoolean(CFG_OMIT_IN_SINGLE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getBoolean(CFG_OMIT_SET_IN_ALL);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getBoolean(CFG_SHOULD_REDUCE_PRECISION);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getString(CFG_PRECISION_TO_REDUCE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getInt(CFG_SCALING_OPTION);
		} catch (InvalidSettingsException ise) {
		}

		settings.getString(CFG_METRIC_TYPE);

		try {
			settings.getString(CFG_BLOCK_SIZE);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getBoolean(CFG_FORCE_BINARY);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getString(CFG_TVERSKY_ALPHA);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getString(CFG_TVERSKY_BETA);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getBoolean(CFG_FLATTEN);
		} catch (InvalidSettingsException ise) {
		}

		try {
			settings.getString(CFG_GAUSSIAN_PARAMETER);
		} catch (InvalidSettingsException ise) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			// A node without saved internals keeps its current status and view text.
			if (!f.exists()) {
				return;
			}

			FileInputStream fis = new FileInputStream(f);
			NodeSettingsRO config = NodeSettings.loadFromXML(fis);
			fis.close();
			// use accessor methods to get the internal values
			m_status = config.getString("status_setting");
			m_isRunning = config.getBoolean("isrunning_setting");
			m_isCanceled = config.getBoolean("iscanceled_setting");
			m_isComplete = config.getBoolean("iscomplete_setting");
			m_isError = config.getBoolean("iserror_setting");
			for (int viewNum = 0; viewNum < 3; viewNum++) {
				Config subConfig = config.getConfig("view_" + viewNum);
				viewText[viewNum] = subConfig.getString("view");
				beforeViewText[viewNum] = subConfig.getString("bview");
				afterViewText[viewNum] = subConfig.getString("aview");
				viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
			}
		} catch (InvalidSettingsException e) {
			// The settings error is passed on as an IOException with the original as its cause, to
			// fit this method's signature.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		Config config = new NodeSettings("SimilarityMatrix_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum = 0; viewNum < 3; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);

			if (viewText[viewNum] != null) {
				// Form feed is not a legal character in XML 1.0, so it is removed before saving.
				// The in-memory view text is also changed.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				// Null view text is stored as an empty string so that loadInternals always finds
				// all four keys.
				subConfig.addString("view", "");
			}

			// this needs to happen regardless of null
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum] != null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}

			if (afterViewText[viewNum] != null) {
				subConfig.addString("aview", afterViewText[viewNum]);
			} else {
				subConfig.addString("aview", "");
			}
		}
		// The file written here is the one loadInternals reads, under the same keys.
		config.saveToXML(new FileOutputStream(new File(nodeInternDir, "internalData.xml")));
	}
}
