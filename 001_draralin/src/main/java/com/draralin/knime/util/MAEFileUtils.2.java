package com.draralin.knime.util;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceValue;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.knime.chem.base.util.sdf.DataItem;
import org.knime.chem.base.util.sdf.SDFAnalyzer;
import org.knime.chem.base.util.sdf.SDFBlock;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.Pair;

public class MAEFileUtils
{
    public static NodeLogger logger = NodeLogger.getLogger(MAEFileUtils.class);

    /**
     * Separator used when joining the lines of a multi-line quoted value in
     * getPropertyFromMAEString.
     */
    public static String newline;

    /**
     * The title serves as the key. Null when the text has no s_m_title field.
     */
    public static String getKeyStringMAEFromString(String keyString)
    {
        String kS = MAEFileUtils.getPropertyFromMAEString("s_m_title",
                keyString);
        return kS;
    }

    public static void computeMaestroValueInfo(MaestroValue mc) {
        computeMaestroValueInfo(mc, null);
    }

    /**
     * Counts non-overlapping occurrences anywhere in the text, so any block name ending in "_m_ct
     * {" counts. Empty text gives 0.
     */
    public static int computeMaestroNumCTsInString(String mcstr) {
        String ctStart = "_m_ct {";
        int pl;
        int numCTs = 0;
        int currPlace = 0;
        while ((pl=mcstr.indexOf(ctStart, currPlace))>=0) {
            numCTs++;
            currPlace = pl + ctStart.length();
        }
        return numCTs;
    }


    /**
     * Results are cached on the value: once the CT info flag is set, later calls do nothing.
     * mcstrArg lets a caller pass text it already has instead of reading it from the value again.
     */
    public static void computeMaestroValueInfo(MaestroValue mc,
                                                String mcstrArg) {
        if (!mc.isCTInfoSet()) {
            int numCTs = 0;
            String mcstr = "";
            if (mcstrArg == null)
                mcstr = mc.getStringValue();
            else
                mcstr = mcstrArg;

            numCTs = computeMaestroNumCTsInString(mcstr);
            mc.setNumberOfCts(numCTs);
            // Title, atom and bond counts are set only for a single CT. With several CTs, only the
            // CT count is set.
            if (numCTs == 1) {
                Object titleValue =
                    getPropertyFromMAEString("s_m_title", mcstr);
                if (titleValue instanceof String)
                    mc.setTitle((String)titleValue);
                else
                    mc.setTitle(null);

                mc.setNumberOfAtoms(
                    getMAENumberOf("m_atom[", mcstr));
                mc.setNumberOfBonds(
                        getMAENumberOf("m_bond[", mcstr));

            }
            mc.setCTInfoSet(true);
        }
    }

    public static void computeMaestroValueInfo(AlignmentValue ac) {
        computeMaestroValueInfo(ac, null);
    }

    /**
     * Like the Maestro version: counts "f_psp_align" occurrences, and for exactly one alignment
     * also counts every "m_psp_seq" substring as a sequence.
     */
    public static void computeMaestroValueInfo(AlignmentValue ac,
                                                String acstrArg) {
        if (!ac.isAlignmentInfoSet()) {
            String alignmentStart = "f_psp_align";
            int pl;
            int numAlignments = 0;
            int currPlace = 0;
            String acstr = "";
            if (acstrArg == null)
                acstr = ac.getStringValue();
            else
                acstr = acstrArg;

            while ((pl=acstr.indexOf(alignmentStart, currPlace))>=0) {
                numAlignments++;
                currPlace = pl + alignmentStart.length();
            }
            ac.setNumberOfAlignments( numAlignments );
            if (numAlignments == 1) {
                int numSequences = 0;
                String seqStart = "m_psp_seq";
                currPlace = 0;
                while ((pl=acstr.indexOf(seqStart, currPlace))>=0) {
                    numSequences++;
                    currPlace = pl + seqStart.length();
                }
                ac.setNumberOfSequences(numSequences);
            }
            ac.setAlignmentInfoSet(true);
        }
    }


    public static void computeMaestroValueInfo(SequenceValue sc) {
        computeMaestroValueInfo(sc, null);
    }

    /**
     * Sequence name and length are filled only when exactly one "f_psp_seq" occurs. The length is
     * the bracketed number after "psp_sequence[", or -1 when there is none.
     */
    public static void computeMaestroValueInfo(SequenceValue sc,
                                                String scstrArg) {
        if (!sc.isSeqInfoSet()) {
            String seqStart = "f_psp_seq";
            int numSeqs = 0;
            int pl;
            int currPlsce = 0;
            String scstr = "";
            if (scstrArg == null)
                scstr = sc.getStringValue();
            else
                scstr = scstrArg;
            while ((pl=scstr.indexOf(seqStart, currPlsce))>=0) {
                numSeqs++;
                currPlsce = pl + seqStart.length();
            }
            sc.setNumberOfSeq(numSeqs);

            if (numSeqs == 1) {
                Object seqNameValue =
                    getPropertyFromMAEString("s_psp_seq_name", scstr);
                if (seqNameValue instanceof String)
                    sc.setSeqName((String)seqNameValue);
                else
                    sc.setSeqName( null);

                sc.setSequenceLength(getMAENumberOf("psp_sequence[",scstr));
            }
            sc.setSeqInfoSet(true);
        }
    }

    /**
     * Returns the integer between propertyString and the next "]" on the first line containing
     * propertyString, e.g. "m_atom[24] {" with "m_atom[" gives 24. Returns -1 when no line matches
     * or when a line has no "]" after the match. A line whose number does not parse is reported
     * and the search goes on.
     */
    public static int getMAENumberOf(String propertyString,
                                     String maeString) {
        BufferedReader br =
            new BufferedReader(new StringReader(maeString));

        String str;

        try {
            while ((str = br.readLine()) != null) {
                int len = 0;
                StringTokenizer st = new StringTokenizer(str,
                                                         " \n\r", true);
                String firstTok = "";
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0)
                        break;
                }

                int idxOf = -1;
                if (!(str.trim().startsWith("\"") && str.trim().endsWith("\"")))
                if ((idxOf = str.indexOf("#", len)) >= 0)
                    str = str.substring(0, idxOf);

                int idxOf1 = -1;
                if (str.trim().length() != 0)
                    if ((idxOf1 = str.trim().indexOf(propertyString)) >= 0) {
                        str = str.trim().substring(idxOf1 + propertyString.length());
                        str = str.substring(0,str.indexOf("]"));
                        try {
                            return Integer.parseInt(str);
                        }
                        catch (NumberFormatException nfe) {
                            System.out.println("str=" + str);
                            nfe.printStackTrace();
                        }
                    }
            }

            br.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Null when the property is not found in the first CT.
     */
    public static String getPropertyFromMAECell(String propertyString,
                                         MaestroValue maeCell) {
        Object ret = getPropertyFromMAEString( propertyString, 
             maeCell.getStringValue());
        if (ret != null)
            return ret.toString();
        return null;
    }
    
    public static DataCell getPropertyDataCellFromSD(
              DataType dt, String propertyString, DataValue sdCell) {
        try {
            if (sdCell instanceof SdfValue) {
                SdfValue sdVal = (SdfValue)sdCell;
                SDFBlock sdfBlock = SDFAnalyzer.analyzeSDF(sdVal.toString());
                sdfBlock.getProperties();
            }
         } catch (Exception e) {
        }
        return DataType.getMissingCell();
    }

    
    /**
     * Column type follows the name prefix: i_ gives int, r_ gives double, s_ gives string. Names
     * with any other prefix add no column.
     */
    public static void addAllPropertiesToColumnSpecCreator(String allProps[],
            Vector<DataColumnSpecCreator> dataColumnSpecCreator) {
        String displayName = "";
        for (String prop:allProps) {
            displayName = internalToDisplayName(prop);
            if (prop.startsWith("i_"))
                    dataColumnSpecCreator.add(
	                    new DataColumnSpecCreator(displayName,
	                            IntCell.TYPE));
            else if (prop.startsWith("r_"))
                    dataColumnSpecCreator.add(
                           new DataColumnSpecCreator(displayName,
                                   DoubleCell.TYPE));
            else if (prop.startsWith("s_"))
                    dataColumnSpecCreator.add(
                           new DataColumnSpecCreator(displayName,
                                   StringCell.TYPE));
        }
    }

    /**
     * Infers a column type per SDF property: "12" becomes Int, "1.5" or "3000000000" becomes
     * Double, anything else becomes String. Returns null when the SDF block cannot be parsed.
     */
    public static List<Pair<String, DataType>> getProperties(SdfValue sdfCell) {
     // the list that contains the properties and the types
        List<Pair<String, DataType>> properties = new ArrayList<Pair<String, DataType>>();
       
        SDFBlock sdfBlock = null;
        Map<String, DataItem> props = null;
        try {
           sdfBlock = SDFAnalyzer.analyzeSDF(sdfCell.getSdfValue());
           props = sdfBlock.getProperties();
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
            return null;
        }
        for (String property : sdfBlock.getProperties().keySet()) {
            DataItem dItem = props.get(property);
            try {
              Integer.parseInt(dItem.getValue().toString());
              properties.add(Pair.create(property, IntCell.TYPE)); 
            } catch (NumberFormatException nfEx) {
                try {
                 Double.parseDouble(dItem.getValue().toString());
                 properties.add(Pair.create(property, DoubleCell.TYPE)); 
                } catch (NumberFormatException nfEx1) {
                    properties.add(Pair.create(property, StringCell.TYPE)); 
                }
            }
            
        }  
        return properties;
    }
    
    
    /**
     * Yields exactly one cell per entry in properties, in the same order; absent or null values
     * become missing cells. Returns null when the SDF block cannot be parsed.
     */
    public static List<DataCell> getPropertiesAsCells(SdfValue sdfCell,
            List<Pair<String, DataType>> properties, boolean tryConversion) {
        List<DataCell> cells = new ArrayList<DataCell>();
        SDFBlock sdfBlock = null;
        Map<String, DataItem> sdfProperties = null;
        try {
           sdfBlock = SDFAnalyzer.analyzeSDF(sdfCell.getSdfValue());
           sdfProperties = sdfBlock.getProperties();
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
            return null;
        }
        for (Pair<String, DataType> property : properties) {
            DataItem dItem = sdfProperties.get(property.getFirst());
            if (dItem == null || dItem.getValue() == null) {
                cells.add(DataType.getMissingCell()); 
                continue;
            }
            String value = dItem.getValue().toString();
            DataType dType = property.getSecond();
            // For the Maestro type, the property value is passed to readFileIntoString and that
            // result is passed to createMaestroInstance.
            if (dType.equals(MaestroCell.TYPE)) {
                cells.add(createMaestroInstance(readFileIntoString(value)));
                continue;
            }
            if (dType.equals(IntCell.TYPE)) {
                DataCell cell = DataType.getMissingCell();
                try {
                  cell = new IntCell(Integer.valueOf(value));
                } catch (NumberFormatException nfEx) {
                    // With tryConversion, an int value written as a whole number with zeros after
                    // the point, e.g. "42.000", is accepted as 42, and any other bad value is
                    // rethrown. Without tryConversion, the error is logged and the cell stays
                    // missing.
                    if (tryConversion)  {
                        Matcher m1 = Pattern.compile("^(\\d+)\\.0+$").matcher(value);
                        if (m1.find()) { cell = new IntCell(Integer.valueOf(m1.group(1))); } else {throw nfEx;}  
                    } else  { 
                      logger.error(nfEx.getMessage());
                    }
                }
                cells.add(cell); 
                continue;
            }
            if (dType.equals(DoubleCell.TYPE)) {
                DataCell cell = DataType.getMissingCell();
                try {
                   cell = new DoubleCell(Double.valueOf(value));
                } catch (NumberFormatException nfEx) {
                    // With tryConversion, a bad double is rethrown instead of becoming a logged
                    // missing cell.
                    if (tryConversion) throw nfEx;
                    else logger.error(nfEx.getMessage());
                } 
                cells.add(cell); 
                continue;
            }
            if (dType.equals(StringCell.TYPE)) {
                cells.add(new StringCell(value)); 
                continue;
            }
            logger.warnWithFormat("Unsupported DataType:%s", dType.toPrettyString());
            cells.add(DataType.getMissingCell()); 
        }
        return cells;
    }
    
    /**
     * Every branch adds one cell per entry in allProps, in order. Unknown prefixes, absent
     * properties, cells that are neither Maestro nor SDF, and an SDF block that cannot be parsed
     * all yield missing cells.
     */
    public static void addAllPropertiesToDataCells(String allProps[],
            Vector allDataCells, DataCell dataCell) {
        if (dataCell instanceof MaestroValue) {
            for (int i=0; i < allProps.length; i++) {
               String prop = allProps[i];
               if (prop.startsWith("i_"))
                  allDataCells.add( 
                           getPropertyDataCellFromMAE(
                              DataType.getType(IntCell.class), prop, dataCell));
               else if (prop.startsWith("r_")) {
                   allDataCells.add(getPropertyDataCellFromMAE(
                              DataType.getType(DoubleCell.class), prop,
                              dataCell));
               } else if (prop.startsWith("s_")) {
                   allDataCells.add(getPropertyDataCellFromMAE(
                          DataType.getType(StringCell.class), prop, dataCell));
               } else {
                   allDataCells.add(DataType.getMissingCell());
               }
            }
        } else if (dataCell instanceof SdfValue) {
            SdfValue sdVal = (SdfValue)dataCell;

            SDFBlock sdfBlock = null;
            Map<String, DataItem> props = null;
            try {
              sdfBlock = SDFAnalyzer.analyzeSDF(sdVal.toString());
              props = sdfBlock.getProperties();
            } catch (Exception ex) {
                for (int k=0; k < allProps.length; k++) {
                    allDataCells.add(DataType.getMissingCell());
                }
                return;
            }
            
            for (int i=0; i < allProps.length; i++) {
                String prop = allProps[i];
                DataItem di = props.get(prop);
                if (di != null) {
                    // Unlike the Maestro branch, a value that does not parse as its prefix's type
                    // throws out of this method, leaving only the earlier cells added.
                    if (prop.startsWith("i_"))
                      allDataCells.add(
                       new IntCell(
                         Integer.valueOf(di.getValue().toString())));
                    else if (prop.startsWith("r_"))
                      allDataCells.add(
                       new DoubleCell(
                         Double.valueOf(di.getValue().toString())));
                    else
                      if (prop.startsWith("s_"))
                       allDataCells.add(new StringCell(di.getValue().toString()));
                      else 
                        allDataCells.add(DataType.getMissingCell());
                }
                else
                   allDataCells.add(DataType.getMissingCell());
            }
        } else {
            for (int i=0; i < allProps.length; i++) {
                allDataCells.add(DataType.getMissingCell());
            }
        }
    }

    /**
     * Any failure gives a missing cell, including an absent property or text that does not parse,
     * such as "3.0" for an int type.
     */
    public static DataCell getPropertyDataCellFromMAE(
            DataType dt, String propertyString, DataValue maeCell) {
        try {
            if (maeCell instanceof MaestroValue) {
                Object propObj = getPropertyFromMAECell(propertyString, (MaestroValue)maeCell);
                String propStr = propObj.toString(); 
                // IntCell also implements DoubleValue, so the int test must come before the double
                // test, or int columns would get DoubleCells.
                if (dt.isCompatible(IntValue.class)) {
                	int val = Integer.valueOf(propStr);
                    return new IntCell(val);
                } else if (dt.isCompatible(DoubleValue.class)) {
                	double val = Double.valueOf(propStr);
                    return new DoubleCell(val);
                } else if (dt.isCompatible(StringValue.class)) {
                	return new StringCell(propStr);
                }
            }
        } catch (Exception e) { }
        return DataType.getMissingCell();
    }

    
    /**
     * Walks only the first CT block: its header lines up to ":::" name the fields, and the lines
     * after it hold the values in the same order. For a header of s_m_title, r_x and values "foo",
     * 1.5, asking for r_x gives fieldNumber 1 and returns "1.5". Returns null when the text is
     * null or the value is not reached.
     */
    public static String getPropertyFromMAEString(String propertyString,
                                                  String maeString)
    {
        if (maeString == null)
            return null;

        BufferedReader br = new BufferedReader(new StringReader(maeString));

        String str;

        try
        {
            boolean inside_ct = false;
            boolean gettingFieldNumber = false;
            boolean gotoSeparator = false;
            boolean getField = false;
            int fieldNumber = -1;

            int currField = 0;

            while ((str = br.readLine()) != null)
            {
                int len = 0;
                StringTokenizer st = new StringTokenizer(str, " \n\r", true);
                String firstTok = "";
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0)
                        break;
                }

                int idxOf = -1;
                // Text after '#' is dropped as a comment, but the search starts after the first
                // token and skips lines that are wholly quoted, so a '#' inside a quoted value
                // survives.
                if (!(str.trim().startsWith("\"") && str.trim().endsWith("\"")))
                if ((idxOf = str.indexOf("#", len)) >= 0)
                    str = str.substring(0, idxOf);

                // Once values are being read, lines that are blank after comment stripping still
                // reach the value counter.
                if (getField || (str.trim().length() != 0))
                {
                    if (!inside_ct)
                    {
                        // Matches only when "_m_ct {" starts at the second character, so the block
                        // line must begin at column 0 with a one-character prefix such as "f_m_ct
                        // {".
                        if (str.startsWith("_m_ct {", 1))
                        {
                            inside_ct = true;
                            gettingFieldNumber = true;
                            fieldNumber = 0;
                        }
                    }
                    else
                    {
                        if (gettingFieldNumber)
                        {
                            // Counts every header line before the requested name, so fieldNumber
                            // becomes that name's zero-based position. If the name is absent,
                            // counting runs to the end of the text and the method returns null.
                            if (!str.trim().equals(propertyString))
                                fieldNumber++;
                            else
                            {
                                gettingFieldNumber = false;
                                gotoSeparator = true;
                            }
                        }
                        else
                        {
                            if (gotoSeparator)
                            {
                                if (str.trim().equals(":::"))
                                {
                                    gotoSeparator = false;
                                    getField = true;
                                    if (fieldNumber < 0)
                                    {
                                        System.out.println("WARNING: " +
                                                           "Field '" +
                                                           propertyString +
                                                           "' not found in CT");
                                        return null;
                                    }
                                }
                            }
                            else
                            {
                                if (getField)
                                {
                                    String strC = str.trim();
                                    String origStr = strC;
                                    // A fully quoted single-line value loses its quotes. A value
                                    // whose closing quote is on a later line is returned with its
                                    // quotes and with the lines joined by newline.
                                    if (strC.startsWith("\"")) {
                                        // in MAE files quoted strings can
                                        // span multiple lines so it is
                                        // necessary to take this special
                                        // care

                                        if (strC.endsWith("\"")) {
                                            origStr = strC.substring(
                                                            1,strC.length()-1);
                                        } else {
                                            String tmpStr = "";
                                            strC = strC + newline;
                                            tmpStr = br.readLine();
                                            if (tmpStr != null)
                                                strC = strC +
                                                       tmpStr +
                                                       newline;
                                            while (
                                                   tmpStr != null &&
                                                   !tmpStr.trim().
                                                      endsWith("\"")) {
                                                tmpStr = br.readLine();
                                                if (tmpStr != null)
                                                    strC = strC + tmpStr +
                                                           newline;
                                            }
                                            origStr = strC;
                                        }
                                    }
                                    if (currField == fieldNumber)
                                    {
                                        return origStr;
                                    }
                                    else
                                        currField++;
                                }
                            }
                        }
                    }
                }
            }
            br.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;

    }

   
    /**
     * Adds propertyName as the last header line of the first CT block and propertyValue after that
     * block's existing values; every later line is copied unchanged. Output lines always end in
     * "\n", including the last one. With no CT block the input is returned re-joined. After an
     * exception, only the lines collected so far are returned.
     */
    public static String addPropertyToMAEString(String propertyName,
                                                String propertyValue,
                                                String maeString)
    {
        if (maeString == null)
            return null;

        Vector<String> allRetStr = new Vector<String>();
        int allRetStrLength = 0;

        BufferedReader br = new BufferedReader(new StringReader(maeString));
        String str, origStr;

        try
        {
            boolean inside_ct = false;
            boolean gettingFieldNumber = false;
            boolean gotoSeparator = false;
            boolean getField = false;
            boolean finishByCopyingRest = false;
            boolean settingField = false;
            int fieldNumber = -1;
            int countFields = 0;

            int currField = 0;

            while ((str = br.readLine()) != null)
            {
                origStr = str + "\n";

                if (finishByCopyingRest)
                {
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                    continue;
                }
                int len = 0;
                StringTokenizer st = new StringTokenizer(str, " \n\r", true);
                String firstTok = "";
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0)
                        break;
                }

                int idxOf = -1;
                if (!(str.trim().startsWith("\"") && str.trim().endsWith("\"")))
                if ((idxOf = str.indexOf("#", len)) >= 0)
                    str = str.substring(0, idxOf);

                if (str.trim().length() == 0)
                {
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                }
                else
                {

                    if (!inside_ct)
                    {
                        if (str.startsWith("_m_ct {", 1))
                        {
                            inside_ct = true;
                            gettingFieldNumber = true;
                            fieldNumber = 0;
                        }
                    }
                    else
                    {
                        if (gettingFieldNumber)
                        {
                            // fieldNumber ends as the count of non-blank header lines, which is
                            // also the index the new value must take.
                            if (!str.trim().equals(":::"))
                            {
                                fieldNumber++;
                            }
                            else
                            {
                                // now add the new propertyString
                                String appendedStr = ("  " + propertyName +
                                                      "\n");
                                allRetStr.add(appendedStr);
                                allRetStrLength += ("    " + propertyName +
                                                    "\n").length();

                                gettingFieldNumber = false;

                                settingField = true;
                                countFields = 0;
                                gotoSeparator = true;
                            }
                        }
                        else
                        {
                            if (settingField)
                            {
                                // Inserted before the current line once fieldNumber value lines
                                // have passed. With three header keys, values v0, v1 and v2 are
                                // passed first, and the new value goes in front of the line after
                                // v2.
                                if (countFields == fieldNumber)
                                {
                                    // now add the new propertyValue
                                    String appendedStr = ("  " + propertyValue + "\n");
                                    allRetStr.add(appendedStr);
                                    allRetStrLength += ("  " + propertyValue +
                                                        "\n").length();
                                    finishByCopyingRest = true;
                                }
                                countFields++;
                            }
                            else
                            {
                                if (gotoSeparator)
                                {
                                    if (str.trim().equals(":::"))
                                    {
                                        gotoSeparator = false;
                                        getField = true;
                                        if (fieldNumber < 0)
                                        {
                                            System.out.
                                                println(
                                                    "WARNING: Field not found in CT");
                                            return null;
                                        }
                                    }
                                }
                                else
                                {
                                    if (getField)
                                    {
                                        str = str.trim();
                                        if (str.length() > 0)
                                            if (currField != fieldNumber)
                                            {
                                                currField++;
                                            }
                                    }
                                }
                            }
                        } // else

                    }
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                }
            } // while
            br.close();
        } // try
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // allRetStrLength only sets the buffer's initial capacity; inserting at pl, the running
        // length, is the same as appending in list order.
        StringBuffer sb = new StringBuffer(allRetStrLength);
        int pl = 0;
        String strR;
        for (Enumeration en = allRetStr.elements(); en.hasMoreElements(); )
        {
            strR = (String)en.nextElement();
            sb.insert(pl, strR);
            pl += strR.length();
        }

        return sb.toString();
    }

    public static void addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum typeEnum,
            String maeString, HashSet<String> hashSet) throws Exception {
        addAllPropertiesInAllToHashSet(typeEnum,
                maeString, hashSet, null,null,null, null);
    }
}
