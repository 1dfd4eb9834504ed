package com.draralin.knime.util;
import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

/**
 * Static helpers that read and edit property blocks in Maestro text: CT blocks ("_m_ct {"),
 * sequence blocks ("_psp_seq") and alignment blocks ("_psp_align"). In each block the property
 * names come first, then a ":::" line, then the values. Values are matched to names by position.
 */
public class MAEFileUtils {
	/**
	 * Line separator used to rejoin a quoted value that spans several lines in
	 * addOrUpdatePropertyInDraralinString.
	 */
	public static String newline;

  /**
   * Put in front of the text before it is written to a file for the molecule-index step.
   */
  public static final String maestroHeader;
  
  /**
   *  Adds the property names of all entries in maeString to hashSet, according to the TypeEnum type
   */
  public static void addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum typeEnum, String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) throws Exception {
    // Types other than these three add nothing to the set.
    switch (typeEnum) {
      case MAESTRO:   addAllPropertiesInAllMaestroToHashSet(maeString, hashSet); break;
      case SEQUENCE:  addAllPropertiesInAllSequenceToHashSet(maeString, hashSet); break;
      case ALIGNMENT: addAllPropertiesInAllAlignmentToHashSet(maeString, hashSet); break;
      default: break;
    }
  }
 
  public static void addAllPropertiesInAllGlideGridToHashSet(GlideGridCell ggc, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) throws Exception {
		// A missing cell adds nothing. Each entry is stored as the name and the type joined by a
		// tab.
		if (ggc.isMissing())
			return;
		GlideConstraint[] allCons = getGlideConstraintsFromGrid(ggc, exec, logger, tmpDir, allTempFiles);
		for (int i=0; i<allCons.length; i++)
			hashSet.add(allCons[i].name + "\t" + allCons[i].type);
  }
  
  public static void addAllPropertiesInAllMaestroToHashSet(String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) throws Exception {
    addAllPropertiesInAllMaestroToHashSet(maeString, hashSet);
  }
  
  public static void addAllPropertiesInAllMaestroToHashSet(String maeString, HashSet<String> hashSet) throws Exception {
	 BufferedReader br = new BufferedReader(new StringReader(maeString));
   // Every CT is scanned, so the set holds the union of names over all CTs. A name found in
   // several CTs is kept once.
   MatchStringFileIterator it = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 10000);
   while (it.hasNext()) {
     String ctString = it.next();
     addAllPropertiesToHashSet(ctString, hashSet);
 }	      
   br.close();
  }
  
  public static void addHypothesisProperties(HypothesisValue cell, HashSet<String> hashSet, boolean getLigandProps) throws Exception {
	  BufferedReader br = new BufferedReader(new StringReader(MAEFileUtils.convertZippedByteArrayToString(cell.getByteArray())));
		    MatchStringFileIterator it = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 100000);
		    while (it.hasNext()) {
		          String ctString = it.next();
		          addAllPropertiesToHashSet(ctString, hashSet);
		          // With getLigandProps false, only the first CT is read.
		          if (!getLigandProps)
		        	  break;
		        }     
		    br.close();
  }
  
  public static void addAllPropertiesInAllSequenceToHashSet(String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, Vector<File> allTempFiles) throws Exception {
    addAllPropertiesInAllSequenceToHashSet(maeString, hashSet);
  }
  
  public static void addAllPropertiesInAllSequenceToHashSet(String maeString, HashSet<String> hashSet) throws Exception {
  	 BufferedReader br = new BufferedReader(new StringReader(maeString));
     MatchStringFileIterator it = new MatchStringFileIterator("_psp_seq", br, true, true, 1, 10000);
     while (it.hasNext()) {
       String ctString = it.next();
       addAllPropertiesToHashSet(ctString, hashSet, "_psp_seq");
   }	      
     br.close();
  }
    
  public static void addAllPropertiesInAllAlignmentToHashSet(String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, Vector<File> allTempFiles) throws Exception {
    addAllPropertiesInAllAlignmentToHashSet(maeString, hashSet);
  }

  public static void addAllPropertiesInAllAlignmentToHashSet(String maeString, HashSet<String> hashSet) throws Exception {
    	 BufferedReader br = new BufferedReader(new StringReader(maeString));
       MatchStringFileIterator it = new MatchStringFileIterator("_psp_align", br, true, true, 1, 10000);
       while (it.hasNext()) {
         String ctString = it.next();
         addAllPropertiesToHashSet(ctString, hashSet, "_psp_align");
     }	      
       br.close();
   }
  
  public static void addAllPropertiesToHashSet(String maeString, HashSet<String> hashSet) {
  	addAllPropertiesToHashSet(maeString, hashSet, "_m_ct {");
  }
  
  /**
   * Collects trimmed property names from the first block whose line contains tok, stopping at the
   * first ":::" line. Later blocks are not read. Null input adds nothing. A read error is printed,
   * and any names already added stay in the set.
   */
  public static void addAllPropertiesToHashSet(String maeString, Set<String> hashSet, String tok) {
    if (maeString == null)
      return;
    BufferedReader br = new BufferedReader(new StringReader(maeString));
    String str;
    StringTokenizer st;
    String firstTok = "";
    int len;
    boolean inside_ct = false;
    boolean gettingProperties = false;

    try {
      while ((str = br.readLine()) != null) {
        // Delimiters come back as tokens, so len ends as the offset just past the first non-blank
        // token. Example: "  s_m_title # note" yields " ", " ", "s_m_title", so len is 11.
        st = new StringTokenizer(str, " \n\r", true);
        firstTok = "";
        len = 0;
        while (st.hasMoreElements()) {
          firstTok = st.nextToken();
          len += firstTok.length();
          if (firstTok.trim().length() > 0) {
            break;
          }
        }
        // strip comments unless the whole line is a quoted string
        if (!(str.trim().startsWith("\"") && str.trim().endsWith("\""))) {
          // The search starts after the first token, so a '#' inside the first token is kept. In
          // the example the line is cut to "  s_m_title ".
          int idxOf = str.indexOf("#", len);
          if (idxOf >= 0) {
            str = str.substring(0, idxOf);
          }
        }
         
        if (str.trim().length() == 0) {
          // skip blank lines
        } else if (!inside_ct) {
          if (str.indexOf(tok) >= 0) {
            inside_ct = true;
            gettingProperties = true;
          }
        } else if (gettingProperties) {
          // the property names end at the ':::' separator
          if (str.trim().equals(":::")) {
            break;
          }
          else {
            hashSet.add(str.trim());
          }
        }
      }
      br.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  

  /**
   *  Adds or updates the property in every CT of maeString; values of 's_' properties are quoted
   */
  public static String addOrUpdatePropertyInAllCTsInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
    String propertyValueSTR = propertyValue;
    // String values are wrapped in quotes unless already quoted: abc becomes "abc", and null
    // becomes "". Names with other prefixes get their value as given.
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
	  BufferedReader br = new BufferedReader(new StringReader(maeString));
    MatchStringFileIterator it = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 10000);
    // Text with no CT is returned unchanged.
    if (!it.hasNext())
      return maeString;
    StringBuffer retStr = new StringBuffer();
    while (it.hasNext()) {
      String ctString = it.next();
      ctString = MAEFileUtils.addOrUpdatePropertyInMAEString(propertyName, propertyValueSTR, ctString);
      retStr.append(ctString);
    }	      
    br.close();
    return retStr.toString();
  } // end addOrUpdatePropertyInAllCTsInMAEString
  
  public static String addOrUpdateMoleculeIndexInAllCTsInMAEString(String maeString) throws Exception
  {
    File tempDir = SchroNodeModel.getTempDir();
    File inputFile = File.createTempFile("CellMoleculeIndex_", ".mae", tempDir);
    File outputFile = File.createTempFile("CellMoleculeIndex_", ".mae", tempDir);
    String modifiedMaeString = maeString;
    try {
      MAEFileUtils.writeStringToFile(inputFile, MAEFileUtils.maestroHeader + maeString);
      PythonUtils.setMoleculeIndex("i_knime_cell_molecule_index", inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
      modifiedMaeString = MAEFileUtils.readFileIntoString(outputFile);
      SchrodFileUtils.deleteFile(inputFile); 
      SchrodFileUtils.deleteFile(outputFile);
    } catch (Exception e) {
    	e.printStackTrace();
    }
    return modifiedMaeString;
  }
  
  public static String addOrUpdateSequenceIndexInAllSequencesInMAEString(String maeString) throws Exception {
   	BufferedReader br = new BufferedReader(new StringReader(maeString));
    Iterator<String> it = parseBufferReaderForSequenceIterator(null, br, true, true, 1, 10000);
    if (!it.hasNext())
    	return maeString;
      StringBuffer retStr = new StringBuffer();
      // Numbering is 1-based, in the order the sequences appear.
      int seqNum = 1;
      while (it.hasNext()) {
        String ctString = it.next();
        ctString = MAEFileUtils.addOrUpdatePropertyInSequenceString("i_knime_cell_sequence_index", String.valueOf(seqNum), ctString);
        retStr.append(ctString);
        seqNum++;
      }	      
      br.close();
      return retStr.toString();
  }
  
  public static String addOrUpdateAlignmentIndexInAllAlignmentsInMAEString(String maeString) throws Exception {
     	BufferedReader br = new BufferedReader(new StringReader(maeString));
      Iterator<String> it = parseBufferReaderForAlignmentIterator(null, br, true, true, 1, 10000);
      if (!it.hasNext())
      	return maeString;
      StringBuffer retStr = new StringBuffer();
      int alignNum = 1;
      while (it.hasNext()) {
        String ctString = it.next();
        // Every sequence inside one alignment gets the same alignment number.
        ctString = MAEFileUtils.addOrUpdatePropertyInAllSequencesWithinAlignmentInMAEString("i_knime_cell_alignment_index", String.valueOf(alignNum), ctString);
        retStr.append(ctString);
        alignNum++;
      }	      
      br.close();
      return retStr.toString();
  }

  
  public static String addOrUpdatePropertyInAllSequencesWithinAlignmentInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
   
  	String propertyValueSTR = propertyValue;
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
   	BufferedReader br = new BufferedReader(new StringReader(maeString));
   	StringBuffer retStr = new StringBuffer();
   	// Text before the first "m_psp_seq" is kept as is. When the marker is absent, nothing is
   	// copied here.
   	int indx = maeString.indexOf("m_psp_seq");
   	if (indx >= 0)
   		retStr.append(maeString.substring(0, indx));
    Iterator<String> it = parseBufferReaderForSequenceWithinAlignmentIterator(null, br, true, true, 1, 10000);
    if (!it.hasNext())
    	return maeString;
    // the first entry is copied unchanged
    retStr.append(it.next());
    while (it.hasNext()) {
      String ctString = it.next();
      ctString = MAEFileUtils.addOrUpdatePropertyInSequenceString(propertyName, propertyValueSTR, ctString);
      retStr.append(ctString);
    }	      
    br.close();
    return retStr.toString();
  }

  public static String addOrUpdatePropertyInAllSequencesInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
    String propertyValueSTR = propertyValue;
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
   	BufferedReader br = new BufferedReader(new StringReader(maeString));
    Iterator<String> it = parseBufferReaderForSequenceIterator(null, br, true, true, 1, 10000);
    if (!it.hasNext())
    	return maeString;
    StringBuffer retStr = new StringBuffer();
    while (it.hasNext()) {
      String ctString = it.next();
      ctString = MAEFileUtils.addOrUpdatePropertyInSequenceString(propertyName, propertyValueSTR, ctString);
      retStr.append(ctString);
    }	      
    br.close();
    return retStr.toString();
  }

	public static String addOrUpdatePropertyInAllAlignmentsInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
 	 	String propertyValueSTR = propertyValue;
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
   		BufferedReader br = new BufferedReader(new StringReader(maeString));
    	Iterator<String> it = parseBufferReaderForAlignmentIterator(null, br, true, true, 1, 10000);
    	if (!it.hasNext())
    		return maeString;
    	StringBuffer retStr = new StringBuffer();
    	while (it.hasNext()) {
    		String ctString = it.next();
      	ctString = MAEFileUtils.addOrUpdatePropertyInAlignmentString(propertyName, propertyValueSTR, ctString);
    		retStr.append(ctString);
    	}	      
    	br.close();
    	return retStr.toString();
  }
  
  public static String addOrUpdatePropertyInMAEString(String propertyName, String propertyValue, String maeString) {
  	return addOrUpdatePropertyInDraralinString("_m_ct {", propertyName, propertyValue, maeString);
  }
  
  public static String addOrUpdatePropertyInSequenceString(String propertyName, String propertyValue, String maeString) {
  	return addOrUpdatePropertyInDraralinString("_psp_seq", propertyName, propertyValue, maeString);
  }
  
  public static String addOrUpdatePropertyInAlignmentString(String propertyName, String propertyValue, String maeString) {
  	return addOrUpdatePropertyInDraralinString("_psp_align", propertyName, propertyValue, maeString);
  }
  
  /**
   * Rewrites the first block whose line contains segmentString. It counts the names up to ":::" to
   * find the position of propertyName, adds the name before ":::" if it is absent, then replaces
   * the value at that position or inserts a new one. Every later line is copied verbatim. Text
   * with no matching block is returned unchanged, and null gives null. A read error is printed,
   * and the lines gathered so far are returned.
   */
  public static String addOrUpdatePropertyInDraralinString(String segmentString, String propertyName, String propertyValue, String maeString) {
    if (maeString == null)
    return null;
    String str;
    StringTokenizer st;
    String firstTok = "";
    int len;

    Vector<String> allRetStr = new Vector<String>();
    int allRetStrLength = 0;

    BufferedReader br = new BufferedReader(new StringReader(maeString));
    boolean inside_ct = false;
    boolean gettingFieldNumber = false;
    boolean gotoSeparator = false;
    boolean getField = false;
    boolean finishByCopyingRest = false;
    boolean settingField = false;

    int countFields = 0;
    int fieldNumber = -1;
    int fieldNumberToReplace = -1;
    int currField = 0;
    
    try {
      while ((str = br.readLine()) != null) {  
        // Output lines always end in "\n", whatever line ends the input had.
        String origStr = str + "\n";
        if (finishByCopyingRest) {
          allRetStr.add(origStr); 
          allRetStrLength += origStr.length();
          continue;
        }
 
        st = new StringTokenizer(str, " \n\r", true);
        firstTok = "";
        len = 0;
        while (st.hasMoreElements()) {
          firstTok = st.nextToken();
          len += firstTok.length();
          if (firstTok.trim().length() > 0) {
            break;
          }
        }
        if (!(str.trim().startsWith("\"") && str.trim().endsWith("\""))) {
          int idxOf = str.indexOf("#", len);
            if (idxOf >= 0) {
              str = str.substring(0, idxOf);
            }
        }
      
        // Before the value section, blank lines are copied through. Once settingField is on, blank
        // lines are counted as values like any other line.
        if (!settingField && str.trim().length() == 0) {

          allRetStr.add(origStr); 
          allRetStrLength += origStr.length();
        }
        else {
        if (!inside_ct) {
          if (str.indexOf(segmentString) >= 0) {
            inside_ct = true;
            gettingFieldNumber = true;
            fieldNumber = 0;
          }
        } else if (gettingFieldNumber) {
            if (str.trim().equals(propertyName)) {
              // If the name occurs more than once, the later position wins.
              fieldNumberToReplace = fieldNumber;
              
            }
            if (!str.trim().equals(":::")) {
              // fieldNumber ends as the number of names before ":::". Example: names a, b, c give
              // 3, which is also the index a newly added name takes.
              fieldNumber++;
            } else {
              // property not present yet: add its name before the separator
              if (fieldNumberToReplace < 0) {
                allRetStr.add(" " + propertyName + "\n");
                allRetStrLength += (" " + propertyName + "\n").length();
              }
              
              gettingFieldNumber = false;
              // The ":::" line itself is copied by the common append at the end of the loop.
              settingField = true;

              countFields = 0;
              gotoSeparator = true;
           }

        }         
          
        else if (settingField) {

          // a quoted value that is not closed on this line continues on the following lines
          String strC = str.trim();
          if (strC.startsWith("\"") && !strC.endsWith("\"")) {
            String tmpStr = "";

            strC += MAEFileUtils.newline;
            tmpStr = br.readLine();
            if (tmpStr != null) {
              strC += tmpStr + MAEFileUtils.newline;
            }
          
            while (tmpStr != null && !tmpStr.trim().endsWith("\"")) {  
              tmpStr = br.readLine();
              if (tmpStr != null) {
                strC += tmpStr + MAEFileUtils.newline;
              } 
            }

            // The extra lines were consumed from the reader, so the whole quoted value counts as
            // one field and is copied or replaced as a unit.
            origStr = strC;
          }
          // Replacing: the continue drops the old value line, and everything after it is copied
          // unchanged.
          if (countFields == fieldNumberToReplace) {
            allRetStr.add(" " + propertyValue + "\n");
            allRetStrLength += (" " + propertyValue + "\n").length();
            
            finishByCopyingRest = true;
            countFields++;
            continue;
          }
          else if (countFields == fieldNumber) {
            // New property: its value goes before the line at index fieldNumber. For names a, b, c
            // that is the line after the third value. That line is still copied below.
            allRetStr.add(" " + propertyValue + "\n");
            allRetStrLength += (" " + propertyValue + "\n").length();
            finishByCopyingRest = true;
          }
          countFields++;
        }
        else if (gotoSeparator) {
          if (str.trim().equals(":::")) {
              gotoSeparator = false;
              settingField = true;
              
              if (fieldNumber < 0) {
                System.out.println("WARNING: Field not found in CT");
                return null;
              }
            }
          }
        else if (getField) {
          str = str.trim();
          if (str.length() > 0 && currField != fieldNumber) {
            currField++;
          }
          
        }
       
        allRetStr.add(origStr); 
        allRetStrLength += origStr.length();
        }
      }
      br.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Parts are taken in order and inserted at the running length pl, which is the same as
    // appending. The capacity is presized to the summed length.
    StringBuffer sb = new StringBuffer(allRetStrLength);
    int pl = 0;
    Enumeration en = allRetStr.elements();
    while (en.hasMoreElements()) {
      String strR = (String)en.nextElement();
      sb.insert(pl, strR);
      pl += strR.length();
    }

    return sb.toString();
   }
    }
