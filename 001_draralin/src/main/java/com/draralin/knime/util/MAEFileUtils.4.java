package com.draralin.knime.util;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceValue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

/**
 * Utilities for reading and manipulating Maestro (MAE) and related molecular data.
 */
public class MAEFileUtils {
	
	/** Logger */
	public static NodeLogger logger = NodeLogger.getLogger(MAEFileUtils.class);

	/** Newline string appended when rebuilding multi-line values */
	public static String newline;

/* ------------------------------------------------------------------------------------------------------ */	

	/** Remove the given properties from a MAE string
	 * 
	 * @param propertyNames 
	 * @param maeString
	 * @return the MAE string without the given properties, or null if maeString is null
	 */
	public static String removePropertiesInMAEString(HashSet propertyNames, String maeString) {

	    // A null input gives null, and an empty string gives an empty string.
	    if (maeString == null) return null;
	    
		// Determine which fields have to be deleted
		HashSet<Integer> allRemovedProps = new HashSet<Integer>();
        Vector<String> allRetStr = new Vector<String>();
        int allRetStrLength = 0;
        BufferedReader br = new BufferedReader(new StringReader(maeString));
        try {
            String nS = null;
            boolean inside_ct = false;
            boolean gettingFieldNumbers = false;
            boolean finishByCopyingRest = false;
            boolean settingField = false;
            int countFields = 0;
            int fieldNumber = -1;
            
            
            while ((nS = br.readLine()) != null) {
                // readLine strips the line ending, so "\n" is put back. The output always uses
                // "\n", whatever the input used.
                String origStr = nS + "\n";
                if (finishByCopyingRest) {
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                    continue;
                }


                // find the end of the first token of the line
                String str = origStr;
                // Delimiters come back as tokens, so len adds up the leading spaces plus the first
                // non-blank token. For "  abc # x", len is 5. This means a "#" inside the first
                // token never starts a comment.
                StringTokenizer st = new StringTokenizer(str, " \n\r", true);
                String firstTok = "";
                int len = 0;
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0) 
                        break;
                }
                    
                // strip a trailing "#" comment, unless the whole line is a quoted value
                int idxOf = 0;
                // A line that is wholly a quoted value keeps any "#" inside it. Otherwise only the
                // working copy str is cut at the first "#" after the first token. origStr, which
                // is what gets written, keeps the comment.
                if ( !((str.trim().startsWith("\"") && (str.trim().endsWith("\""))))) { 
                    if ((idxOf = str.indexOf("#", len)) >= 0) {
                        // get string up to the start 
                        str = str.substring(0, idxOf);
                    }
                }
                // While values are being read, blank lines do not return early here. They go on to
                // the value branch and use up a value index.
                if (!settingField && (str.trim().length() == 0)) {
                    // keep blank lines as they are
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                    continue;
                }
                
                if (!inside_ct) {
                    // The header is only recognised when "_m_ct {" starts at the second character,
                    // so exactly one character must come before it. A header in the first column
                    // is missed, and then nothing is removed from the string.
                    if (str.startsWith("_m_ct {", 1)) {
                        inside_ct = true;
                        gettingFieldNumbers = true;
                        fieldNumber = 0;
                    }
                } else {
                    if (gettingFieldNumbers) {
                        boolean rem = false;
                        // continue to get the field names
                        if (propertyNames.contains(str.trim())) {
                            allRemovedProps.add(new Integer(fieldNumber));
                            rem = true;
                        }
                        if (!str.trim().equals(":::")) {
                            fieldNumber++;
                        } else {
                            // The ":::" line ends the list of field names and is itself kept. From
                            // here on every line counts as a value. inside_ct and settingField are
                            // never cleared, so only the first block's name list decides which
                            // value indices are dropped.
                            gettingFieldNumbers = false;
                            settingField = true;
                            countFields = 0;
                        }
                        if (rem)
                            continue;
                    } else if (settingField) {
                        String strC = str.trim();
                        // a quoted value may span several lines
                        if (strC.startsWith("\"") && (!strC.endsWith("\""))) {
                            String tmpStr = "";
                            strC = strC +  newline;
                            tmpStr = br.readLine();
                            if (tmpStr != null)
                                strC += (tmpStr + newline);
                            while (tmpStr != null && (!tmpStr.trim().endsWith("\""))) {
                                tmpStr = br.readLine();
                                if (tmpStr != null)
                                    strC += (tmpStr + newline);
                            }
                            origStr = strC;
                        }
                            
                        // Values are matched to names by position: the Nth value after ":::" is
                        // dropped when the Nth name was removed. With names a, b, c and b removed,
                        // values 1, 2, 3 become 1, 3. countFields is never reset, so lines after
                        // the value section count past the last name and are always kept.
                        if (allRemovedProps.contains(new Integer(countFields))) {
                            countFields++;
                            continue;
                        }
                        countFields++;
                    }
                }
                allRetStr.add(origStr);
                allRetStrLength += origStr.length();

            }
            br.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        StringBuffer sb = new StringBuffer(allRetStrLength);
        int pl = 0;
        for (Enumeration en = allRetStr.elements(); en.hasMoreElements(); ) {
            String strR = (String)en.nextElement();
            // pl always equals the current buffer length, so each insert is an append and the
            // lines keep their order. The capacity is preset to the summed length.
            sb.insert(pl, strR);
            pl += strR.length();
        }

        return sb.toString();
	}

	/** Create a buffer from an array of lines and add to AllCts 
	 * 
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	public static void createAndAddBuffer(Vector<String> allCts, int totalLength, Vector allLines) {
		// Joins the lines in order and adds the result only when it contains "_m_ct {". A run of
		// lines without a header is discarded.
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			sb.insert(pl, str);
			pl += str.length();
		}
		// only add the buffer if it holds a ct block
		if (sb.toString().indexOf("_m_ct {") >= 0) {
			allCts.add(sb.toString());
		}
	}

	/** Create a buffer from an array of lines and add to AllCts 
	 * 
	 * @param matchString
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	private static void createAndAddBufferWithMatchString(String matchString, Vector<String> allCts, 
		int totalLength, Vector allLines) {
		// Same join as createAndAddBuffer, but filtered on matchString. A null matchString fails
		// at the indexOf test.
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			sb.insert(pl, str);
			pl += str.length();
		}
		// only add the buffer if it holds the match string
		if (sb.toString().indexOf(matchString) >= 0) {
			allCts.add(sb.toString());
		}
	}
	
	/** Create a buffer from an array of lines and return it
	 * 
	 * @param matchString
	 * @param totalLength
	 * @param allLines
	 * @return the buffer, or null if it does not hold the match string
	 */
	public static String createAndAddBufferWithMatchStringReturn(String matchString, int totalLength, Vector allLines) {
		
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			sb.insert(pl, str);
			pl += str.length();
		}
		// A null matchString accepts any non-empty list, even one whose lines are all empty, so ""
		// can be returned. With a match string, null means it was not found.
		if ((matchString == null && !allLines.isEmpty())
			|| (matchString != null) && (sb.toString().indexOf(matchString) >= 0)) {
			return sb.toString();
		}
		return null;
	}	
	
	/** Create a buffer from an array of lines, with the match string at the end, and return it
	 * 
	 * @param matchString
	 * @param totalLength
	 * @param allLines
	 * @return the buffer, or null if it is empty
	 */
	public static String createAndAddBufferWithMatchStringIncludeAtEnd(String matchString, int totalLength, Vector allLines) {
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			// we exclude matchString from str if it exists
			if (str.indexOf(matchString) < 0) {
				sb.insert(pl, str);
				pl += str.length();
			}
		}
		// only return the buffer if it is not empty
		if (sb != null && sb.length() > 0) {
		    String mS = matchString;
		    // "\0" marks a delimiter that is removed but not appended back.
		    if (matchString.equals("\0"))
		        mS = "";
			return sb.toString() + mS;
		}
		return null;
	}	
	
	/** Create a buffer from an array of lines, without the match string, and add to AllCts 
	 * 
	 * @param matchString
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	private static void createAndAddBufferWithMatchStringDoNotInclude(String matchString, Vector<String> allCts, 
		int totalLength, Vector allLines) { 
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			// we exclude matchString from str if it exists
			if (str.indexOf(matchString) < 0) {
				sb.insert(pl, str);
				pl += str.length();
			}
		}
		String str = sb.toString();
		// only add the buffer if it is not blank
		if (str.trim().length() > 0) {
			allCts.add(sb.toString());
		}
	}	
	
	/** Create a buffer from an array of lines, with the match string at the end, and add to AllCts 
	 * 
	 * @param matchString
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	private static void createAndAddBufferWithMatchStringIncludeAtEnd(String matchString, Vector<String> allCts, 
		int totalLength, Vector allLines) {
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			// we exclude matchString from str if it exists
			if (str.indexOf(matchString) < 0) {
				sb.insert(pl, str);
				pl += str.length();
			}
		}
		String str = sb.toString();
		// only add the buffer if it is not blank
		if (str.trim().length() > 0) {
		    String mS = matchString;
		    // As above, "\0" is removed without being appended back.
		    if (matchString.equals("\0"))
		        mS = "";
			allCts.add(sb.toString() + mS);
		}
	}	
	
	
	/** Get the number of molecules within a string with certain delimeters
	 * 
	 * @param dataType
	 * @param dc
	 * @return the number of molecules, 0 for a missing cell
	 */
	public static int getNumberOfInside(NodeUtils.TypeEnum dataType, DataCell dc) {
		
		int numStructs = 0;
		
		// A missing cell counts as zero before any cast. dc must not be null, and dataType must
		// match the cell's class or the cast below throws.
		if (dc.isMissing()) 
			return numStructs;
		
		switch (dataType) {
		
		case MAESTRO: {
			MaestroValue mc = (MaestroValue) dc;
			computeMaestroValueInfo(mc);
			numStructs = mc.getNumberOfCts();
			break;
		}

		case MAESTROSEQUENCE: {
			SequenceValue sc = (SequenceValue) dc;
			computeMaestroValueInfo(sc);
			numStructs = sc.getNumberOfSeq();
			break;
		}

		case MAESTROALIGNMENT: {
			AlignmentValue ac = (AlignmentValue) dc;
			computeMaestroValueInfo(ac);
			numStructs = ac.getNumberOfAlignments();
			break;
		}
		
		case SDF: {
			String sdfStr = ((SdfValue)dc).getSdfValue();
			int numMols = 0;
			int pl = 0;
			int strLen = "$$$$".length();
			// This counts "$$$$" terminators, not records. "A\n$$$$\nB\n$$$$\n" gives 2, and a
			// last record without "$$$$" is not counted. A null value gives 0. The loop ends only
			// once no terminator is left.
			while ((sdfStr != null) && (sdfStr.length() >= 0)) {
				pl = sdfStr.indexOf("$$$$");
				if (pl >= 0) {
					sdfStr = sdfStr.substring(pl + strLen);
					if (sdfStr.startsWith("\n"))
						sdfStr = sdfStr.substring(1);
					numMols++;
				} else {
					sdfStr = null;
				}
			}
			numStructs = numMols;
			break;
		}

		case MOLFILE: {
			String molStr = ((MolValue)dc).getMolValue();
			int numMols = 0;
			int pl = 0;
			int strLen = "$$$$".length();
			// Counted the same way as SDF, so a single molfile without "$$$$" gives 0.
			while ((molStr != null) && (molStr.length() >= 0)) {
				pl = molStr.indexOf("$$$$");
				if (pl >= 0) {
					molStr = molStr.substring(pl + strLen);
					if (molStr.startsWith("\n"))
						molStr = molStr.substring(1);
					numMols++;
				} else {
					molStr = null;
				}
			}
			numStructs = numMols;
			break;
		}

		case MOL2FILE: {
			String mol2Str = ((Mol2Value)dc).getMol2Value();
			int numMols = 0;
			int pl = 0;
			int strLen = "@<TRIPOS>MOLECULE".length();
			// This counts "@<TRIPOS>MOLECULE" headers, so each molecule is counted at its start
			// and any text before the first header is ignored.
			while ((mol2Str != null) && (mol2Str.length() >= 0)) {
				pl = mol2Str.indexOf("@<TRIPOS>MOLECULE");
				if (pl >= 0) {
					mol2Str = mol2Str.substring(pl + strLen);
					if (mol2Str.startsWith("\n"))
						mol2Str = mol2Str.substring(1);
					numMols++;
				} else {
					mol2Str = null;
				}
			}
			numStructs = numMols;
			break;
		}

		// Any other type gives 0.
		default: break;

		}

		return numStructs;

	}

	/** Return value based on the type of molecular data it is
	 * 
	 * @param typeEnum
	 * @param br
	 * @param exec
	 * @return iterator over the parsed entries
	 * @throws Exception 
	 */
	private static Iterator<String> parseBufferedReaderForMoleculesWithTypeIterator(NodeUtils.TypeEnum typeEnum, 
		BufferedReader br, ExecutionContext exec) throws Exception {
		
		// Starting with an empty iterator means an unhandled type returns an empty iterator, not
		// null.
		Iterator<String> iterator = new Vector<String>().iterator();
		
		switch(typeEnum) {
		
			case MAESTRO: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
	
			case MAESTROALIGNMENT: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForAlignmentIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case SDF: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForSDFIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case MOL2FILE: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForMOL2Iterator(exec, br,
		     		true, true, 1, 10000);
				break;
			}

			// MAESTROSEQUENCE, MOLFILE and any other type are not parsed here. They get the empty
			// iterator plus a warning.
			default: logger.warnWithFormat("Type not supported: %s",typeEnum.toString()); break;

		}		
		
		return iterator;
		
	}
	
	/** Return value based on the type of molecular data it is
	 * 
	 * @param typeEnum
	 * @param structFile gzipped or plain input file
	 * @param exec
	 * @return iterator over the parsed entries
	 */
	private static Iterator<String> parseFileForMoleculesWithTypeIterator(NodeUtils.TypeEnum typeEnum, File structFile, ExecutionContext exec) 
	    throws Exception {
		
		FileInputStream fis = null;
		BufferedReader br =  null;
		
		try {
			fis = new FileInputStream(structFile);
			// The gzip wrapper is tried first. If building it throws, the raw stream is closed and
			// the file is reopened as plain text. A file that cannot be opened at all fails again
			// at the FileReader, and that exception goes to the caller.
			br = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new ByteCountingStream(fis))));
		} catch (Exception ex) {
			// not gzipped, read the file as plain text
			if (fis != null) fis.close();
			br =  new BufferedReader(new FileReader(structFile));
		}
		
		// The reader is not closed here; it is passed on to the returned iterator.
		return MAEFileUtils.parseBufferedReaderForMoleculesWithTypeIterator(typeEnum, br, exec);
		
	}
	
	/** Return value based on the type of molecular data it is
	 * 
	 * @param typeEnum
	 * @param exec
	 * @param data
	 * @return iterator over the parsed entries
	 * @throws IOException 
	 */
	private static Iterator<String> parseStringForMoleculesWithTypeIterator(NodeUtils.TypeEnum typeEnum, ExecutionContext exec, String data) throws IOException {
		
		ByteCountingStream bcs = null;

		BufferedReader br =  new BufferedReader(new StringReader(data));

		Iterator<String> iterator = new Vector<String>().iterator();
		
		switch(typeEnum) {
		
	 		// bcs stays null because the data comes from a string, not a byte stream.
	 		case MAESTRO: {
	            iterator = MAEFileUtils.parseBufferReaderForCTsIterator(exec, bcs, br,
	            	true, true, 1, 10000);
				break;
			}
	
			case MAESTROALIGNMENT: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForAlignmentIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case SDF: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForSDFIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case MOL2FILE: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForMOL2Iterator(exec, br,
		     		true, true, 1, 10000);
				break;
			}
		
			// Unhandled types return the empty iterator silently, unlike the reader variant, which
			// logs a warning.
			default: break;

		}		
		
		return iterator;
		
	}
	
	
	/** Read in a buffered reader, and split it into maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @return Vector with string values of the parsed out items
	 */
	public static Vector<String> parseBufferReaderForCTs(ExecutionContext exec, 
		BufferedReader br, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) {

		return MAEFileUtils.parseBufferReaderWithMatchString("_m_ct {", exec, br, 
			importAllStructures, importToEnd, startLigand, totalLigand);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, File inF, boolean importAllStructures, boolean importToEnd, int startLigand, 
		int totalLigand) throws Exception {

		// -1L goes in the place where the WithSize variants pass sizeBuffer.
		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand) 
		throws IOException {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param inF
	 * @param numDone
	 * @param numTotal
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, File inF, boolean importAllStructures, boolean importToEnd, int startLigand, 
		int totalLigand, int numDone, int numTotal) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L, numDone, numTotal);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param numDone
	 * @param numTotal
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand, 
		int numDone, int numTotal) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L, numDone, numTotal);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, BufferedReader br, 
		boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, null, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader, and return an iterator over all maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, BufferedReader br, File inF) 
		throws Exception {

		// Uses the same true, true, 1, 10000 arguments as the type dispatchers.
		return MAEFileUtils.parseBufferReaderForCTsIterator(exec, br, inF, true, true, 1, 10000);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, BufferedReader br, File inF, 
		boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, null, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader of known size, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @param sizeBuffer size of the input
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIteratorWithSize(ExecutionContext exec, BufferedReader br, 
		boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand, long sizeBuffer) 
		throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, null, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, sizeBuffer);

	}

	/** Read in a buffered reader of known size, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param sizeBuffer size of the input
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIteratorWithSize(ExecutionContext exec, 
		ByteCountingStream bcs, BufferedReader br, boolean importAllStructures, boolean importToEnd, 
		int startLigand, int totalLigand, long sizeBuffer) throws Exception {

		// numDone 0 and numTotal 1 are passed when the caller supplies neither.
		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, sizeBuffer, 0, 1);

	}

	/** Read in a buffered reader of known size, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param sizeBuffer size of the input
	 * @param numDone
	 * @param numTotal
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIteratorWithSize(ExecutionContext exec, 
		ByteCountingStream bcs, BufferedReader br, boolean importAllStructures, boolean importToEnd, 
		int startLigand, int totalLigand, long sizeBuffer, int numDone, int numTotal) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, sizeBuffer, numDone, numTotal);

	}
		
	public static Iterator<String> parseBufferReaderForSDIteratorWithSize(ExecutionContext exec, 
		final ByteCountingStream bcs, 
		final BufferedReader br, 
		boolean importAllStructures, 
		final boolean importToEnd, final int startLigand, int totalLigand, final long sizeOfInput, 
		final int numDone, final int numTotal) {

		String matchString = "$$$$\n";
		
		return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEndIterator(matchString, exec, bcs, br,
			importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput, numDone, numTotal);
		
	}
	
	/** Read in a buffered reader, and split it into SD file entries
	 * 
	 * @param exec
	 * @param br
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForSDFIterator(ExecutionContext exec, 
		BufferedReader br, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) {
		
        return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEndIterator("$$$$\n", exec, null, br, 
		    importAllStructures, importToEnd, startLigand, totalLigand, 0, 0, 1);
		
	}
	
	/** Read in a buffered reader, and split it into SD file entries
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForSDFIterator(ExecutionContext exec, 
		BufferedReader br, File inF, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) {
		
        return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEndIterator("$$$$\n", exec, null, br, 
		    importAllStructures, importToEnd, startLigand, totalLigand, 0, 0, 1);
		
	}

	/** Read in a buffered reader of known size, and split it into SD file entries
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param inF
	 * @param sizeOfInput
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForSDFIterator(ExecutionContext exec, 
		ByteCountingStream bcs, BufferedReader br, File inF, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand, long sizeOfInput) throws Exception {
		
        // Unlike the other SD overloads, the whole parse finishes before the iterator is taken
        // from its result.
        return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("$$$$\n", exec, bcs, br, 
		    importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput).iterator();
		
	}
	
	/** Read in a buffered reader, and split it into the sequences within an alignment
	 * 
	 * @param exec
	 * @param br
	 * @param importAllStructures
	 * @param importToEnd
	 * @param startLigand
	 * @param totalLigand
	 * @return Iterator with the sequence strings
	 * @throws Exception 
	 */
	public static Iterator<String> parseBufferReaderForSequenceWithinAlignmentIterator(ExecutionContext exec, BufferedReader br, 
		boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) throws Exception {
		
		Iterator<String> listOfCts = MAEFileUtils.parseBufferReaderWithMatchStringIterator("m_psp_seq", exec, 
			br, importAllStructures, importToEnd, startLigand, totalLigand);
		return listOfCts;
		
	}
	
	/** Read in a buffered reader, and split it into sequences
     * 
     * @param exec
     * @param br
     * @param importAllStructures
     * @param importToEnd
     * @param startLigand
     * @param totalLigand
     * @return Iterator with MAESTRO sequence strings
     * @throws Exception
     */
	public static Iterator<String> parseBufferReaderForSequenceIterator(ExecutionContext exec, 
		BufferedReader br, 
		boolean importAllStructures, boolean importToEnd, int startLigand, 
		int totalLigand) throws Exception {
		
		Iterator<String> listOfCts = MAEFileUtils.parseBufferReaderWithMatchStringIterator("f_psp_seq", 
			exec, br, importAllStructures, importToEnd, startLigand, totalLigand);	
		return listOfCts;
		
	}
	
	/** Read in a buffered reader and file and write the sequences out in a string format
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with MAESTRO sequence strings
	 */
	public static Iterator<String> parseBufferReaderForSequenceIterator(ExecutionContext exec, 
		BufferedReader br, File inF, 
		boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) throws Exception {
		
        return MAEFileUtils.parseBufferReaderWithMatchStringIterator("f_psp_seq", exec, 
            br, importAllStructures, importToEnd, startLigand, totalLigand);
		
	}
/* ------------------------------------------------------------------------------------------------------ */	

}
