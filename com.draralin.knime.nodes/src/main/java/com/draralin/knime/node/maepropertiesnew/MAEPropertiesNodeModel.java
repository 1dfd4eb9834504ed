/*
 * Extracts per-structure properties from a Maestro, hypothesis, alignment or sequence column and
 * appends them as typed columns. execute writes the chosen column to a temporary file and asks for
 * the property names found in it. It keeps all of them or the ones the stored filter includes,
 * then runs an external script on a worker thread while a second thread keeps the views updated.
 * The script's CSV output is stored per row key in m_rowToPropValues. Only after both threads are
 * joined does createColumnRearranger build the output, so the values must be complete before its
 * cell factory, which is handed this model, reads them through getCells. Settings hold the column,
 * output layout, short-name flag and property filter, and fall back to an older per-column include
 * list when the newer filter is absent.
 */
package com.draralin.knime.node.maepropertiesnew;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceValue;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.GlobalConstants;
import com.draralin.knime.util.MAEConstants;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodMultiCellFactory;
import com.draralin.knime.util.filter.NameFilterConfiguration;
import com.draralin.knime.util.filter.column.DataColumnSpecFilterConfiguration;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.knime.chem.types.SmartsCell;
import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.Pair;

public class MAEPropertiesNodeModel extends SchroNodeModel {

    public static final String nodeName = "ExtractProperties";
    /**
     * Accepted input column kinds, passed both to validateSpecs in configure and to
     * prepareFileFromColumn when the column is written out.
     */
    static String[] m_allowedInputTypes = new String[] { "Maestro", "Alignment", "Sequence", "Hypothesis .phypo" };
    static String[] m_allowedOutputTypes = new String[] {};

    static final int m_numInports = 1;

    static final int m_numOutports = 1;

    static final int INPORT = 0;

    /**
     * Name of the structure column, loaded from settings and checked or replaced by validateSpecs
     * in configure; execute requires it to exist in the input spec.
     */
    private String m_columnName;

    /**
     * Cached in configure; used to skip rows whose structure cell is empty and to read the Maestro
     * text for atom and bond counts.
     */
    private int m_columnIndex;

    /**
     * Property include/exclude filter; stays null if neither the newer nor the older settings
     * format could be loaded, and then getFilterResult returns null.
     */
    private DataColumnSpecFilterConfiguration m_conf;

    static final String CFG_SHORT_OUTPUT_COLUMN_NAMES = "short_column_names";

    /**
     * When true, output column names pass through shortenPropertyName, both when the specs are
     * built and when execute checks that every column exists.
     */
    boolean m_shortColumnNames = true;

    static final String CFG_EXTRACT_ALL = "extract_all";

    /**
     * When true, the filter is ignored and every property listed for the input is extracted.
     */
    boolean m_extractAllProps = true;

    /**
     * "Output only" drops all input columns; "Input plus Output" keeps input columns whose names
     * clash with a property column, renamed with an "_input" suffix; any other value drops only
     * the clashing input columns.
     */
    String m_outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure");

    /**
     * This field and the next two are read from and written back to settings unchanged.
     */
    String m_outputType = "Maestro";

    boolean m_useOutputColumnName = false;

    String m_outputColumnName = "";

    static final String CFG_EXTRACT_PROPERTIES = "extract_properties";

    static final String CFGKEY_COLUMN_NAMES = "column_names";

    static final String CFGKEY_INCLUDE_COLUMN_NAMES = "include_column_names";

    /**
     * Cell type of each extracted property in props order, rebuilt by populateDataColumnSpecs;
     * getCells uses its size as the number of cells per row.
     */
    private List<DataType> m_propTypes;

    /**
     * Row key to the string values of that row in props order; filled by the worker thread in
     * extractPropertyValues and read afterwards by getCells.
     */
    private Map<RowKey, List<String>> m_rowToPropValues;

    final static String PROPLISTER_EXEC = MAEFileUtils.DRARALIN_RUN + " proplister.py";

    final static String PSPSEQ_EXEC = MAEFileUtils.DRARALIN_RUN + " psp_seq_to_csv.py";

    /**
     * Decides how extractPropertyValues passes names: a newline-separated props file for
     * proplister, single-quoted -p arguments for the sequence script.
     */
    private String m_backend = PROPLISTER_EXEC;

    static final String MESSAGE_FOR_EMPTY_LIST = "At least one property needs to be set";

    /**
     * One-slot holder for the view-monitor thread so the anonymous classes in execute can share
     * it; it is null between runs.
     */
    Thread[] m_thread = new Thread[1];

    /**
     * Last loaded settings, copied into saveSettingsTo so keys this model does not write itself
     * are kept.
     */
    NodeSettingsRO _settings = null;

    /**
     * Constructor for MAEPropertiesNodeModel.
     * 
     * @param numViews
     */
    public MAEPropertiesNodeModel( int numViews ) {
        super( m_numInports, m_numOutports, numViews );
        m_thread[0] = null;
        m_nodeName = nodeName;
        logger = NodeLogger.getLogger( MAEPropertiesNodeModel.class );
        // Created once here so extractPropertyValues and getCells never meet a null collection;
        // they are cleared and rebuilt on each run.
        m_rowToPropValues = new HashMap<RowKey, List<String>>();
        m_propTypes = new ArrayList<DataType>();
    }

    @Override
    protected BufferedDataTable[] execute( final BufferedDataTable[] inData ) throws Exception {
        // if table is empty return empty table

        if ( inData[0].size() == 0 ) {
            // An empty input writes no file and starts no process.
            return singlePortEmptyTable( inData, m_exec );
        }

        // The column type decides both how the column is written to a file and which property
        // lister reads it.
        DataType inType = inData[0].getDataTableSpec().getColumnSpec( m_columnName ).getType();

        File inputFile = writeColumnToFile( m_jobname, inData[0], m_columnName, m_tempDir, logger );

        // For Maestro input the list also holds the pseudo-properties "# atoms" and "# bonds",
        // which are counted from the structure text rather than by the script.
        List<String> allProperties = getProperties( inputFile, inType );
        List<String> propertiesToExtract = new ArrayList<>();

        if ( m_extractAllProps ) {
            propertiesToExtract = allProperties;
        } else {
            // getFilterResult
            NameFilterConfiguration.FilterResult filterResult = getFilterResult( getDTSForProperties( allProperties ) );
            // The included names become the columns to extract, in the order the filter returns
            // them.
            propertiesToExtract = Arrays.asList( filterResult.getIncludes() );
        }

        if ( propertiesToExtract.isEmpty() ) {
            setWarningMessage( "No properties extracted" );
            // With nothing to extract the input tables are passed through unchanged, with a
            // warning.
            return inData;
        }

        // This field is read by extractPropertyValues to choose the argument format. It
        // must be set before the worker thread starts.
        m_backend = ( inType.isCompatible( MaestroValue.class ) || inType.isCompatible( HypothesisValue.class ) ) ?
                PROPLISTER_EXEC : PSPSEQ_EXEC;

        // This one array fixes the property order for the command line, the CSV columns,
        // m_propTypes and the output specs; values line up with columns only because all of them
        // use it.
        final String[] props = propertiesToExtract.toArray( new String[0] );
        final File inputFileF = inputFile;

        // extract property values
        final Exception[] execError = new Exception[1];
        // run() cannot throw checked exceptions, so failures are parked in execError and rethrown
        // on this thread after the join.
        final Thread execThread = new Thread() {

            @Override
            public void run() {
                try {
                    extractPropertyValues( inputFileF, inData[0], props );
                } catch ( InterruptedException ie ) {
                    ie.printStackTrace();
                    setStatus( Status.CANCELLED );
                } catch ( IOException ioex ) {
                    ioex.printStackTrace();
                    execError[0] = ioex;
                } catch ( Exception e ) {
                    e.printStackTrace();
                    execError[0] = e;
                }
            }

        };

        // Watches the worker and streams process output to the views until the worker ends.
        m_thread[0] = new Thread() {

            @Override
            public void run() {
                waitForExecThreadAndUpdateViews( execThread, m_tempDir );
            }

        };

        setStatus( Status.RUNNING );
        execThread.start();

        m_stopThread[0] = false;
        m_thread[0].start();
        // The worker catches its own failures: an interrupt marks the status CANCELLED and surfaces
        // through isCanceled below, any other failure is kept and rethrown after that check.
        try {
            // Any exception from the join itself is ignored; the outcome is judged from the status
            // and execError below.
            execThread.join();
        } catch ( Throwable ex ) {

        }
        // The monitor is joined too, so view updates have ended before the result is checked.
        if ( m_thread[0] != null ) {
            m_thread[0].join();
        }
        m_thread[0] = null;

        checkAndUpdateViews();

        // Cancellation is checked before execError, so a cancelled run reports "Canceled" even if
        // the worker also recorded an error.
        if ( isCanceled() ) {
            closeAllViewStreams();
            if ( DraralinUIPlugin.deleteTempFiles() ) {
                MAEFileUtils.clearAllFilesInDirectoryStartingWith( logger, m_jobname, m_tempDir );
            }
            beforeCanceledException();
            throw new Exception( "Canceled" );
        }
        if ( execError[0] != null ) {
            closeAllViewStreams();
            if ( DraralinUIPlugin.deleteTempFiles() ) {
                MAEFileUtils.clearAllFilesInDirectoryStartingWith( logger, m_jobname, m_tempDir );
            }
            setStatus( Status.ERROR );
            throw execError[0];
        }

        // update output table
        logger.info( "Preparing output" );
        DataTableSpec dts = inData[0].getDataTableSpec();
        // The rearranger's cell factory reads m_rowToPropValues, which the joined worker has
        // filled by now.
        ColumnRearranger arranger = createColumnRearranger( dts, props );
        BufferedDataTable bdt = m_exec.createColumnRearrangeTable( inData[0], arranger, m_exec );

        Vector<String> allColsThatDontExist = new Vector<String>();
        if ( props != null ) {
            // Each property's expected column name is looked up in the result spec; the shortened
            // name is checked, but the original name is reported.
            for ( int i = 0; i < props.length; i++ ) {
                String prop = props[i];
                if ( m_shortColumnNames ) {
                    prop = MAEFileUtils.shortenPropertyName( prop );
                }

                if ( !bdt.getDataTableSpec().containsName( prop ) ) {
                    allColsThatDontExist.add( props[i] );
                }
            }
        }

        if ( allColsThatDontExist.size() > 0 ) {
            throw new Exception( "Columns " + allColsThatDontExist + " were not found, please reset" );
        }

        // Temporary files of this job are removed here on success, as in the cancel and error
        // branches, only when the preference asks for it.
        if ( DraralinUIPlugin.deleteTempFiles() ) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith( logger, m_jobname, m_tempDir );
        }
        setStatus( Status.FINISHED );

        return new BufferedDataTable[] { bdt };
    }

    /**
     * get the datatype of a property from its prop name
     * 
     * @param prop
     * @return
     */
    public static DataType getDataTypeFromPropertyName( String prop ) {
        // Case is ignored for the canvas check, e.g. "s_canvas_SMILES" gives a SMILES cell; an
        // "s_canvas_" name naming neither SMILES nor SMARTS falls through to a string cell without
        // a prefix lookup.
        if ( prop != null ) {
            String propL = prop.toLowerCase();
            if ( propL.startsWith( "s_canvas_" ) ) {
                if ( propL.indexOf( "smiles" ) >= 0 ) {
                    return SmilesCell.TYPE;
                } else if ( propL.indexOf( "smarts" ) >= 0 ) {
                    return SmartsCell.TYPE;
                }
            } else {
                // Other names are typed by their first two characters as written, with case kept;
                // prefixes absent from the map give a string cell.
                DataType dt = MAEConstants.PREFIX_TO_DATATYPE.get( prop.substring( 0, 2 ) );
                if ( dt != null ) {
                    return dt;
                }
            }
        }
        return StringCell.TYPE;
    }

    private String preparePropertyName( String pname ) {
        // Only names with wildcard characters are changed: each parenthesis gets a backslash, e.g.
        // "r_(a)*" becomes "r_\(a\)*"; names without wildcards pass through as is.
        if ( pname.contains( "*" ) || pname.contains( "?" ) ) {
            // escape parentheses
            return pname.replaceAll( "([\\(\\)])", "\\\\$1" );
        }
        return pname;
    }

    private static String quoteForSingleQuotes( String value ) {
        // close the quoted section, emit an escaped quote, and reopen it
        return value.replace( "'", "'\\''" );
    }

    private void extractPropertyValues( File inputFile, BufferedDataTable inData, String[] props ) throws Exception {
        // Values of an earlier run are dropped so rows missing from this run's output get missing
        // cells instead of stale values.
        if ( m_rowToPropValues != null ) {
            m_rowToPropValues.clear();
        }

        File tempDir = getTempDir();
        String basename = MAEFileUtils.getBasename( inputFile );

        File propsFile = new File( tempDir, basename + ".props" );
        File outFile = new File( tempDir, basename + ".csv" );

        String propArgs = "";

        int atomIndex = -1;
        int bondIndex = -1;

        // "# atoms" and "# bonds" are not sent to the script; their positions in props are
        // remembered so the counts can be put back at the same index in each row's values.
        for ( int i = 0; i < props.length; i++ ) {
            String propName = props[i];
            if ( propName.equals( "# atoms" ) ) {
                atomIndex = i;
            } else if ( propName.equals( "# bonds" ) ) {
                bondIndex = i;
            } else {
                String preparedName = preparePropertyName( propName );

                if ( m_backend.equals( PROPLISTER_EXEC ) ) {
                    propArgs += String.format( "%s\n", preparedName );
                } else {
                    propArgs += String.format( " -p '%s'", quoteForSingleQuotes( preparedName ) );
                }
            }
        }

        RowIterator rowIter = inData.iterator();

        // When only atom or bond counts are wanted, no process is started and each non-empty row
        // gets its counts alone.
        if ( propArgs.isEmpty() ) {
            DataRow row;
            while ( ( row = NodeUtils.getNextNonEmptyRow( rowIter, m_columnIndex ) ) != null ) {

                List<String> propValues = new ArrayList<>();
                addAtomBondValues( row, propValues, atomIndex, bondIndex );
                m_rowToPropValues.put( row.getKey(), propValues );

            }

            return;
        }

        StringBuilder command = new StringBuilder( m_backend );

        // Without a header line, line i of the output belongs to the i-th row returned by
        // getNextNonEmptyRow.
        command.append( " -noheader" );
        if ( m_backend.equals( PROPLISTER_EXEC ) ) {
            // trim drops the trailing newline after the last name.
            MAEFileUtils.writeStringToFile( propsFile, propArgs.trim() );

            command.append(
                    String.format(
                            " -pfile %s -c -o %s %s",
                            propsFile.getAbsolutePath(),
                            outFile.getAbsolutePath(),
                            inputFile.getAbsolutePath() ) );
        } else {

            // non-proplister backend -> properties as arguments, output written directly to outFile
            command.append(
                    String.format( " %s %s %s", propArgs, inputFile.getAbsolutePath(), outFile.getAbsolutePath() ) );

        }

        // The process runs in the temporary directory; the ViewData entry shows its stdout and
        // stderr on the console view.
        Process proc = MAEFileUtils.exec( command.toString(), null, tempDir );
        ViewData vData = new ViewData( this, m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0 );
        m_views.add( vData );

        // The exit code is not checked; the result is judged only by the number of lines in
        // outFile.
        proc.waitFor();

        // read in values and feed to rows
        BufferedReader propsReader = new BufferedReader( new FileReader( outFile ) );
        String line;
        while ( ( line = propsReader.readLine() ) != null ) {

            // Each output line consumes one non-empty input row; running out of rows first means
            // the script wrote more lines than there are structures.
            DataRow row = NodeUtils.getNextNonEmptyRow( rowIter, m_columnIndex );
            if ( row == null ) {
                logger.error(
                        "Number of input rows are less than the number of lines in output file:" +
                                outFile.getAbsolutePath() );
                propsReader.close();
                throw new Exception( "Mismatch in number of input and output rows" );
            }

            List<String> propValues = new ArrayList<>();
            // The split values cover only the script's properties, in props order, without the
            // atom and bond entries.
            propValues = NodeUtils.splitCSVLine( line );

            RowKey rowKey = row.getKey();

            addAtomBondValues( row, propValues, atomIndex, bondIndex );
            m_rowToPropValues.put( rowKey, propValues );

        }

        propsReader.close();

        // input must not have more rows than the output file has lines
        if ( NodeUtils.getNextNonEmptyRow( rowIter, m_columnIndex ) != null ) {
            logger.error(
                    "Number of input rows are more than the number of lines in output file:" +
                            outFile.getAbsolutePath() );
            throw new Exception( "Mismatch in number of input and output rows" );
        }
    }

    private void addAtomBondValues( DataRow row, List<String> propValues, int atomIndex, int bondIndex ) {

        // Counts are inserted at the lower index first, so the later insert lands on a list
        // already grown by one. For props ["x","# atoms","# bonds","y"] and CSV values [x,y], the
        // atom count goes to 1 giving [x,N,y], then the bond count to 2 giving [x,N,M,y]; the
        // reverse order would append M first and misplace it.
        if ( atomIndex >= 0 || bondIndex >= 0 ) {
            String maeString = row.getCell( m_columnIndex ).toString();
            if ( atomIndex >= 0 && bondIndex >= 0 ) {
                if ( atomIndex < bondIndex ) {
                    addAtomsOrBonds( maeString, atomIndex, "m_atom[", propValues );
                    addAtomsOrBonds( maeString, bondIndex, "m_bond[", propValues );
                } else {
                    addAtomsOrBonds( maeString, bondIndex, "m_bond[", propValues );
                    addAtomsOrBonds( maeString, atomIndex, "m_atom[", propValues );
                }
            } else if ( atomIndex >= 0 ) {
                addAtomsOrBonds( maeString, atomIndex, "m_atom[", propValues );
            } else if ( bondIndex >= 0 ) {
                addAtomsOrBonds( maeString, bondIndex, "m_bond[", propValues );
            }
        }
    }

    private void addAtomsOrBonds( String maeString, int index, String field, List<String> propValues ) {

        // The count is taken from the structure text for the given block prefix, "m_atom[" or
        // "m_bond[". An index at or past the end appends, so trailing positions need no padding.
        String countStr = Integer.valueOf( MAEFileUtils.getMAENumberOf( field, maeString ) ).toString();
        if ( index >= propValues.size() ) {
            propValues.add( countStr );
        } else {
            propValues.add( index, countStr );
        }
    }

    /**
     * Supplies the property cells of one row. A row with no stored values, such as one whose
     * structure cell was skipped as empty, gets one missing cell per property. A count mismatch is
     * only logged before populateRowCells converts the strings by m_propTypes. On an exception the
     * cells built so far are returned.
     */
    public DataCell[] getCells( DataRow row, List<String> colNames ) {
        List<DataCell> dataCells = new ArrayList<DataCell>();
        try {
            List<String> propValues = m_rowToPropValues.get( row.getKey() );

            if ( propValues == null ) {
                int i = 0;
                while ( i++ < m_propTypes.size() )
                    dataCells.add( DataType.getMissingCell() );
                return dataCells.toArray( new DataCell[0] );
            }

            if ( propValues.size() != m_propTypes.size() ) {
                logger.error( "Number of cells in row does not match the number of properties chosen" );
            }

            NodeUtils.populateRowCells( m_propTypes, propValues, dataCells, logger );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        return dataCells.toArray( new DataCell[0] );
    }

    /**
     * populates DataColumnSpecs appropriately
     * 
     * @param props
     * @param propSpecs
     */
    private void populateDataColumnSpecs( String[] props, DataColumnSpec[] propSpecs ) {
        // propSpecs must have one slot per name; m_propTypes is rebuilt here in the same order,
        // which getCells relies on.
        int i = 0;
        DataType dType = StringCell.TYPE;

        m_propTypes.clear();
        for ( String propName : props ) {
            dType = getDataTypeFromPropertyName( propName );

            m_propTypes.add( dType );
            if ( m_shortColumnNames ) {
                propName = MAEFileUtils.shortenPropertyName( propName );
            }

            propSpecs[i++] = new DataColumnSpecCreator( propName, dType ).createSpec();
        }
    }

    private ColumnRearranger createColumnRearranger( DataTableSpec spec, final String[] props ) {
        ColumnRearranger arrange = new ColumnRearranger( spec );
        // With no properties the input spec is passed through; execute never reaches this with an
        // empty array.
        if ( props == null || props.length == 0 ) {
            return arrange;
        }

        int propsLen = props.length;
        DataColumnSpec[] propsSpec = new DataColumnSpec[propsLen];
        populateDataColumnSpecs( props, propsSpec );

        List<String> propNames = null;
        if ( m_shortColumnNames ) {
            propNames = new ArrayList<String>();
            for ( String prop : props ) {
                propNames.add( MAEFileUtils.shortenPropertyName( prop ) );
            }
        } else {
            propNames = Arrays.asList( props );
        }

        SchrodMultiCellFactory propCellsFactory = new SchrodMultiCellFactory( this, propsSpec, propNames );
        // Removing every current index leaves only the appended property columns.
        if ( m_outputColumnStruct.equals( "Output only" ) ) {
            DataTableSpec dts = arrange.createSpec();
            int nC = dts.getNumColumns();
            int[] arr = new int[nC];
            for ( int i = 0; i < nC; i++ ) {
                arr[i] = i;
            }
            arrange.remove( arr );
        } else {
            DataTableSpec dts = arrange.createSpec();
            int nC = dts.getNumColumns();
            Vector<Integer> arrV = new Vector<Integer>();
            TreeSet<Integer> removeAllPL = new TreeSet<Integer>();
            // Only input columns whose name equals a new property column name (after shortening,
            // if on) are affected; the inner loop stops at the first match.
            for ( int i = 0; i < nC; i++ ) {
                String colName = dts.getColumnSpec( i ).getName();
                for ( int j = 0; j < propsLen; j++ ) {
                    if ( colName.equals( propsSpec[j].getName() ) ) {
                        arrV.add( new Integer( i ) );
                        if ( m_outputColumnStruct.equals( "Input plus Output" ) ) {
                            // The clashing column is replaced at the same position by a copy named
                            // "<name>_input"; its cells are read from index i of the unchanged
                            // input row.
                            arrange.remove( new int[] { i } );
                            DataColumnSpecCreator dcsInput = new DataColumnSpecCreator( dts.getColumnSpec( i ) );
                            dcsInput.setName( dts.getColumnSpec( i ).getName() + "_input" );
                            DataColumnSpec newSpec = dcsInput.createSpec();
                            final int rowNum = i;
                            arrange.insertAt( i, new SingleCellFactory( newSpec ) {

                                public DataCell getCell( DataRow row ) {
                                    return row.getCell( rowNum );
                                }

                            } );

                        } else {
                            removeAllPL.add( new Integer( i ) );
                        }
                        break;
                    }
                }
            }

            // Indices are removed highest first so each removal leaves the positions of those
            // still to be removed unchanged.
            while ( !removeAllPL.isEmpty() ) {
                Integer remInt = removeAllPL.last();
                removeAllPL.remove( remInt );

                arrange.remove( new int[] { remInt } );
            }
        }

        // Property columns always go after whatever input columns remain.
        arrange.append( propCellsFactory );
        return arrange;
    }

    protected static File writeColumnToFile( String jobname, BufferedDataTable bdt, String columnName, File tempDir,
            NodeLogger logger ) throws Exception {
        DataTableSpec dts = bdt.getDataTableSpec();
        DataType inType = dts.getColumnSpec( columnName ).getType();
        int columnIndex = dts.findColumnIndex( columnName );

        File inputFile = null;

        // Hypothesis cells are written by writeHypothesisColumnToFile to "<jobname>.mae"; other
        // kinds go through prepareFileFromColumn, with writeFirstCT set only for Maestro input.
        if ( inType.isCompatible( HypothesisValue.class ) ) {
            inputFile = new File( tempDir, jobname + ".mae" );

            writeHypothesisColumnToFile( inputFile, bdt, columnIndex );

        } else {

            boolean writeFirstCT = inType.isCompatible( MaestroValue.class );

            // write column to a temporary file
            inputFile = NodeUtils.prepareFileFromColumn(
                    bdt,
                    jobname,
                    columnName,
                    m_allowedInputTypes,
                    tempDir,
                    logger,
                    writeFirstCT );
        }

        return inputFile;
    }

    protected static void writeHypothesisColumnToFile( File outFile, BufferedDataTable inData, int columnIndex )
            throws Exception {
        // The Maestro header is written once, then for each non-missing cell the first structure
        // found in its gzip-compressed bytes, followed by two newlines; missing cells add nothing.
        FileWriter fw = new FileWriter( outFile );

        DataRow dr = null;
        HypothesisValue cell = null;

        try {
            fw.write( MAEFileUtils.maestroHeader );

            RowIterator ri = inData.iterator();
            while ( ri.hasNext() ) {
                dr = ri.next();
                if ( dr.getCell( columnIndex ).isMissing() ) {
                    continue;
                }
                cell = ( HypothesisValue ) dr.getCell( columnIndex );

                ByteArrayInputStream baIS = new ByteArrayInputStream( cell.getByteArray() );
                BufferedReader br = new BufferedReader(
                        new InputStreamReader( new MultiMemberGZIPInputStream( new ByteCountingStream( baIS ) ) ) );

                try {
                    // Only the first structure the iterator yields is written, so each non-missing
                    // cell adds at most one structure to the file.
                    Iterator<String> it =
                            MAEFileUtils.parseBufferReaderForCTsIterator( null, br, null, true, true, 1, 100000 );
                    if ( it.hasNext() ) {
                        String molStr = it.next();
                        fw.write( molStr + MAEFileUtils.newline + MAEFileUtils.newline );
                    }
                } finally {
                    br.close();
                }
            }
        } finally {
            fw.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeModel#configure(org.knime.core.data.DataTableSpec[])
     */
    @Override
    protected DataTableSpec[] configure( final DataTableSpec[] inSpecs ) throws InvalidSettingsException {
        // validateSpecs may adjust the column name, and the index is cached from the result; null
        // is returned because the property columns are only known after the file is read.
        m_columnName = validateSpecs( inSpecs[0], m_columnName, m_allowedInputTypes );
        m_columnIndex = inSpecs[0].findColumnIndex( m_columnName );
        return null;
    }

    /**
     * Obtains the list of properties of the input structures
     * 
     * @param inputFile
     * @param dType
     * @return
     */
    static List<String> getProperties( File inputFile, DataType dType ) {
        // Maestro and hypothesis input use the structure lister, alignment and sequence input the
        // sequence lister; any other type yields null. Only Maestro input gets the two count
        // pseudo-properties appended.
        List<String> properties = null;
        if ( dType.isCompatible( MaestroValue.class ) ||
                dType.isCompatible( HypothesisValue.class ) ) {
            properties = PythonUtils.getCTProperties( inputFile );
            if ( dType.isCompatible( MaestroValue.class ) ) {
                properties.add( "# atoms" );
                properties.add( "# bonds" );
            }
        } else if ( dType.isCompatible( AlignmentValue.class ) || dType.isCompatible( SequenceValue.class ) ) {
            properties = PythonUtils.getPSPSequenceProperties( inputFile );
        }
        return properties;
    }

    /**
     * creates DataTableSpec of the properties
     * 
     * @param propNames
     * @return DataTableSpec for the given properties
     */
    static DataTableSpec getDTSForProperties( List<String> propNames ) {
        // Each property name becomes a column typed by getDataTypeFromPropertyName, so the filter
        // can match names against typed columns.
        List<Pair<String, DataType>> propSpecs = new ArrayList<>();

        propNames.forEach( name -> propSpecs.add( Pair.create( name, getDataTypeFromPropertyName( name ) ) ) );

        return NodeUtils.createTableSpecs( propSpecs );
    }

    /**
     * creates an empty DataColumnSpecFilterConfiguration for the extracted properties
     * 
     * @return DataColumnSpecFilterConfiguration
     */
    static final DataColumnSpecFilterConfiguration createDCSFilterConfiguration() {

        // Starts with empty include and exclude lists; loadValidatedSettingsFrom fills it from
        // newer or older settings.
        DataColumnSpecFilterConfiguration config =
                new DataColumnSpecFilterConfiguration( CFG_EXTRACT_PROPERTIES );

        config.loadDefaults(
                new String[0],
                new String[0],
                NameFilterConfiguration.EnforceOption.EnforceInclusion );

        return config;
    }

    protected NameFilterConfiguration.FilterResult getFilterResult( DataTableSpec spec ) {
        // Null means no filter has been loaded into this model.
        if ( m_conf == null ) {
            return null;
        } else {
            return m_conf.applyTo( spec );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeModel#loadValidatedSettingsFrom(org.knime.core.node.NodeSettingsRO)
     */
    @Override
    protected void loadValidatedSettingsFrom( final NodeSettingsRO settings ) throws InvalidSettingsException {

        // Kept so saveSettingsTo can copy keys it does not write itself.
        _settings = settings;
        printPluginVersion( settings );

        try {
            // If the key is absent, the previous column name is kept; the older filter keys below
            // are built from this value, so it must be loaded first.
            m_columnName =
                    settings.getString( "column_name" );
        } catch ( InvalidSettingsException e ) {
        }
        try {
            // All four keys share one try, so a missing key stops the ones after it while those
            // before it keep their loaded values.
            m_outputColumnStruct = settings.getString( "output_column_struct" );
            m_outputType = settings.getString( "output_type" );
            m_useOutputColumnName = settings.getBoolean( "use_output_column_name" );
            m_outputColumnName = settings.getString( "output_column_name" );
        } catch ( InvalidSettingsException isex ) {
            logger.debug( isex.getMessage() );
            // keep the defaults
        }

        try {
            m_shortColumnNames = settings.getBoolean( CFG_SHORT_OUTPUT_COLUMN_NAMES );
        } catch ( Exception e ) {
        }

        try {
            m_extractAllProps = settings.getBoolean( CFG_EXTRACT_ALL );
        } catch ( Exception e ) {
        }

        /*
         * load the filter configuration, falling back to the older per-column settings for backward compatibility
         */
        DataColumnSpecFilterConfiguration conf = createDCSFilterConfiguration();
        // load settings from older version
        boolean loadv1 = false;

        try {
            // load settings from newer version
            conf.loadConfigurationInModel( settings );
            m_conf = conf;
        } catch ( InvalidSettingsException isEx ) {
            loadv1 = true;
            logger.debug( "Loading older settings..." );
        }

        if ( loadv1 ) {
            // load older settings
            try {
                // Older settings keep two arrays per input column, keyed with "_" plus the column
                // name: all names and included names.
                String[] all = settings.getStringArray(
                        CFGKEY_COLUMN_NAMES + "_" + m_columnName );
                String[] includes = settings.getStringArray(
                        CFGKEY_INCLUDE_COLUMN_NAMES + "_" + m_columnName );

                List<String> includesList = Arrays.asList( includes );
                List<String> excludesList = new ArrayList<String>();

                // Excludes are all names minus includes, e.g. all [a,b,c] with includes [b] give
                // excludes [a,c].
                for ( String item : all ) {
                    if ( !includesList.contains( item ) )
                        excludesList.add( item );
                }

                conf.loadDefaults( includes, excludesList.toArray( new String[0] ),
                        NameFilterConfiguration.EnforceOption.EnforceInclusion );

                m_conf = conf;

            } catch ( InvalidSettingsException nestedEx ) {
                logger.debug( nestedEx.getMessage() );
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.knime.core.node.NodeModel#saveSettingsTo(org.knime.core.node.NodeSettingsWO)
     */
    @Override
    protected void saveSettingsTo( final NodeSettingsWO settings ) {

        // Settings loaded earlier are copied first and the current values added on top; with none
        // loaded, empty arrays in the older format are written instead.
        if ( _settings != null ) {
            _settings.copyTo( settings );
        } else {
            saveDefaultOlderSettings( settings );
        }

        settings.addString( "column_name", m_columnName );
        settings.addString( "output_column_struct", m_outputColumnStruct );
        settings.addString( "output_type", m_outputType );
        settings.addBoolean( "use_output_column_name", m_useOutputColumnName );
        settings.addString( "output_column_name", m_outputColumnName );
        settings.addBoolean( CFG_SHORT_OUTPUT_COLUMN_NAMES, m_shortColumnNames );
        settings.addBoolean( CFG_EXTRACT_ALL, m_extractAllProps );

        // The filter is written only when one was loaded.
        if ( m_conf != null ) {
            m_conf.saveConfiguration( settings );
        }

        settings.addString(
                "draralin_plugin_version",
                DraralinUIPlugin.draralinPluginVersion );
    }

    /**
     * saves the settings used by older versions with default values
     * 
     * @param settings
     */
    private void saveDefaultOlderSettings( NodeSettingsWO settings ) {
        // Writes empty arrays under "column_names" and "include_column_names", then the same names
        // with the suffix "__1".
        for ( int j = 0; j < 2; j++ ) {
            String addStr = "";
            if ( j > 0 ) {
                addStr = "__" + Integer.toString( j );
            }

            settings.addStringArray(
                    CFGKEY_COLUMN_NAMES + addStr,
                    GlobalConstants.EMPTY_ARRAY );

            settings.addStringArray(
                    CFGKEY_INCLUDE_COLUMN_NAMES + addStr,
                    GlobalConstants.EMPTY_ARRAY );
        }
    }
}
