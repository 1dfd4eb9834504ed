package com.draralin.knime.util;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;

/**
 * Helpers that detect block markers in cell text and parse one block's property names and values
 * into table cells. newline must be set before values spanning several lines are parsed.
 */
public class MAEFileUtils {
    public static String newline;

/**
 * True when any of the strings occurs anywhere in the text. A null text or an empty matchStrs
 * array gives false.
 */
public static boolean hasAny(String cellString, String[] matchStrs) {
    if(cellString == null)
        return false;
    for (int i=0; i<matchStrs.length; i++) {
        if(cellString.indexOf(matchStrs[i]) >= 0) {
            return true;
        }
    }
    return false;
}

public static boolean hasAnyMaestro(String cellString) {
    return hasAny(cellString, new String[]{"f_m_ct", "p_m_ct"});
}

public static boolean hasAnyLog(String cellString) {
    // Only null counts as absent here, so an empty or blank string still returns true.
    return (cellString == null) ? false : true;
}

public static boolean hasAnyOut(String cellString) {
    return (cellString == null) ? false : true;
}

public static boolean hasAnyText(String cellString) {
    return (cellString == null) ? false : true;
}

public static boolean hasAnyPdb(String cellString) {
    // Trimmed before the length test, so whitespace-only text counts as absent.
    return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyHypothesis(String cellString) {
    return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyTrajectory(String cellString) {
    return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyGlideGrid(String cellString) {
        return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyCanvasMatrix(String cellString) {
        // Not trimmed, unlike the checks above, so whitespace-only text counts as present.
        return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnyFingerPrint(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnySurface(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnyMol2(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnySdf(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnyMol(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnySequence(String cellString) {
    return hasAny(cellString, new String[]{"f_psp_seq"});
}

public static boolean hasAnyAlignment(String cellString) {
    return hasAny(cellString, new String[]{"f_psp_seq", "m_psp_seq"});
}

public static DataCell []  readStringAndSetCellsForCt(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, boolean shortColumnNames) {
    return readStringAndSetCellsForCell(cellString, properties, newCells, fieldNameToColumnNumber, new String[]{"f_m_ct", "p_m_ct"}, false, true, shortColumnNames);
}

public static DataCell []  readStringAndSetCellsForSeq(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, boolean shortColumnNames) {
    return readStringAndSetCellsForCell(cellString, properties, newCells, fieldNameToColumnNumber, new String[]{"f_psp_seq"}, false, true, shortColumnNames);
}

public static DataCell []  readStringAndSetCellsForAlignment(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, boolean shortColumnNames) {
    BufferedReader br = new BufferedReader(new StringReader(cellString));
    Iterator<String> it = null;
    // The same array is passed through every block, so later blocks overwrite earlier values and
    // columns no block fills stay as they were.
    DataCell [] retDC = newCells;

    try{
        it = parseBufferReaderForAlignmentIterator(null, br, true, true, 1, 10000);
        while (it.hasNext()) {
            String cStr = it.next();
            retDC = readStringAndSetCellsForCell(cStr, properties, retDC, fieldNameToColumnNumber, new String[]{"f_psp_seq", "m_psp_seq"}, true, true, shortColumnNames);
        }
        br.close();
    }
    catch(Exception e){
    }
    return retDC;
}

/**
 * stripHeader drops everything before the earliest marker. withCheck narrows the text to the later
 * marker blocks. Marker lines, blank lines and lines starting with "#" never count as property
 * names.
 */
public static DataCell []  readStringAndSetCellsForCell(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, String[] lookForStrings, boolean withCheck, boolean stripHeader, boolean shortColumnNames) {
    String actCellString = cellString;
    if(stripHeader) {
        String actStr = "";
        int position = -1;
        // MAX_VALUE means no marker was found. The length test below then leaves the text
        // unchanged.
        int minPosition = Integer.MAX_VALUE;

        for (int i=0; i<lookForStrings.length; i++) {
            if( (position = actCellString.indexOf(lookForStrings[i])) >= 0) {
                if (position < minPosition ) {
                    minPosition = position;
            	}
            }
        }
        if (minPosition < actCellString.length()) {
            actCellString = actCellString.substring(minPosition);
        }
    }
    if(withCheck) {
            boolean isLast = false;
            int lastPlace, nextPlace, first=-1, position=-1;
            String actStr="", actNextStr="", actLastStr="";
            for (int i=0; i < lookForStrings.length; i++) {
                if( (position = actCellString.indexOf(lookForStrings[i])) >= 0) {
                    if ((first < 0) || (position < first)) {
                        first = position;
                        actStr = lookForStrings[i];
                    }
                }
            }

            lastPlace = first;
            // The search resumes past the marker just found, so that marker is not matched again.
            int startLookingPlace = lastPlace + actStr.length();

            while (!isLast) {
                nextPlace = -1;
                actNextStr = "";
                for (int i=0; i<lookForStrings.length; i++) {
                    if( (position = actCellString.substring(startLookingPlace).indexOf(lookForStrings[i])) >= 0) {
                        if ((nextPlace < 0) || (position < nextPlace)) {
                            nextPlace = position;
                            actNextStr = lookForStrings[i];
                        }
                    }
                }

                // The offset is relative to startLookingPlace, not to the whole string.
                if(nextPlace > 0) {
                    actCellString = actCellString.substring(lastPlace);
                    startLookingPlace = actNextStr.length();
                }
                else {
                    isLast = true;
                }

                if (actNextStr.length() > 0) {
                    lastPlace = -1;
                    actLastStr = "";
                    for (int i=0; i < lookForStrings.length; i++) {
                        if( (position = actCellString.substring(actNextStr.length()).indexOf(lookForStrings[i])) >= 0) {
                            if ((lastPlace < 0) || ((position+actNextStr.length()) < lastPlace)) {
                                lastPlace = position+actNextStr.length();
                                actLastStr = lookForStrings[i];
                            }
                        }
                    }
                }
                else {
                    lastPlace = -1;
                }
            }

    }
    BufferedReader br = new BufferedReader(new StringReader(actCellString));
    String line=null;
    int columnNum=0;
    int [] columnsForProperties=new int[properties.length];
    HashMap<Integer,Integer> columnToPropHash = new HashMap<Integer,Integer>();
    DataColumnSpec prop;

    String tmpStr;
    int numValuesReadIn;
    try {
        // property names come first, up to the ":::" separator
        while (br.ready()) {
            line=br.readLine();
            if (line == null) {
                break;
            }
            line=line.trim();
            if(line.trim().indexOf("#") == 0) {
                continue;
            }
            if(line.length() == 0) {
                continue;
            }
            boolean shouldCont=false;
            for (int i=0; i<lookForStrings.length; i++) {
                if(line.indexOf(lookForStrings[i]) >= 0) {
                    shouldCont=true;
                    break;
                }
            }
            if (shouldCont)
                continue;
            // The ":::" line separates the property names from their values.
            if(line.indexOf(":::") >= 0) {
                break;
            }
            if (shortColumnNames) {
                line = shortenPropertyName(line);
            }
            Integer columnIndex;
            if ((columnIndex=fieldNameToColumnNumber.get(line) ) != null) {
                // Maps an output column to its property's position in the name list.
                // columnToPropHash keeps the reverse, which the value loop uses.
                columnsForProperties[columnIndex.intValue()] = columnNum;
                columnToPropHash.put (new Integer(columnNum), new Integer(columnIndex.intValue()));
            }

            columnNum++;
        }
        // then one value per property, in the same order; quoted values may span several lines
        numValuesReadIn=0;
        while(br.ready()) {
            line=br.readLine();
            if (line == null) {
                break;
            }
            line=line.trim();
            if(line.indexOf("#") == 0) {
                continue;
            }
            // Lines beyond the number of names read are ignored. They do not advance the count.
            if(numValuesReadIn >= columnNum) {
                continue;
            }
            Integer propIndex;
            if ((propIndex=columnToPropHash.get(new Integer(numValuesReadIn))) != null) {
                int propNum = propIndex.intValue();
                prop=properties[propNum];
                if(prop.getType().equals(IntCell.TYPE)) {
                    // A malformed number throws NumberFormatException, which the IOException
                    // handler below does not catch, so it reaches the caller.
                    newCells[propNum]=new IntCell(Integer.valueOf(line).intValue());
                }
                else if(prop.getType().equals(DoubleCell.TYPE)) {
                    newCells[propNum]=new DoubleCell(Double.valueOf(line).doubleValue());
                }
                else if(prop.getType().equals(StringCell.TYPE) || prop.getType().equals(SmilesCell.TYPE) ) {
                    // A quoted value ending on the same line loses its quotes. Otherwise lines are
                    // joined with newline until one ends with a quote. For example, "a b then c"
                    // becomes a b, newline, c.
                    if(line.startsWith("\"")) {
                        if(line.endsWith("\"")) {
                            line=line.substring(1,line.length()-1);
                        } else {
                            tmpStr="";
                            line = line + newline;
                            tmpStr=br.readLine();
                            if (tmpStr != null) {
                                line = line + tmpStr + newline;
                            }
                            while ((tmpStr != null) && (!tmpStr.trim().endsWith("\""))) {
                                tmpStr=br.readLine();
                                if (tmpStr != null) {
                                    line = line + tmpStr + newline;
                                }
                            }
                            line = line.trim();
                            if( line.startsWith("\"") && line.endsWith("\"") ) {
                                line=line.substring(1,line.length()-1);
                            }
                        }
                        // Doubled backslashes collapse to one, e.g. C:\\x becomes C:\x.
                        line=line.replace("\\\\", "\\");

                    }
                    if(prop.getType().equals(StringCell.TYPE)) {
                        newCells[propNum] = new StringCell(line);
                    }
                    else if(prop.getType().equals(SmilesCell.TYPE)) {
                        newCells[propNum] = createSmilesInstance(line);
                    }
                }
            }
            else {
                // Values without a column must still swallow every line of a quoted value.
                // Otherwise the value count drifts out of step with the names.
                if(line.startsWith("\"") && !line.endsWith("\"") ) {
                   tmpStr="";
                   line = line + newline;
                   tmpStr=br.readLine();
                   if (tmpStr != null) {
                      line = line + tmpStr + newline;
                   }
                   while ((tmpStr != null) && (!tmpStr.trim().endsWith("\"") ) ) {
                      tmpStr=br.readLine();
                      if (tmpStr != null) {
                          line = line + tmpStr + newline;
                      }
                   }
                   line = line.trim();
                }
            }
            numValuesReadIn++;
        }
        // Only columns still null become missing cells. Cells set by an earlier call are kept.
        for (int i=0; i<properties.length; i++) {
            prop = properties[i];
            if (newCells[i] == null) {
                newCells[i] = DataType.getMissingCell();
            }
        }
        br.close();
        return newCells;
    }
    catch (IOException ex) {
          ex.printStackTrace();
    }
    return newCells;
}

public static Vector<String> propLister(InputStream is) {
    return propLister(is, 0);
}

public static Vector<String> propLister(String data, int which) {
    ByteArrayInputStream bIS = null;
    try{
        // Every Java platform supports UTF-8, so this handler is not reached in practice.
        bIS = new ByteArrayInputStream(data.getBytes("UTF-8"));
    } catch(UnsupportedEncodingException e){
        e.printStackTrace();
    }
    return propLister(bIS, which);
}

public static Vector<String> propLister(InputStream is, int which) {
    // Wraps the single stream so the iterator overload handles both cases.
    Vector argList = new Vector();
    argList.add(is);
    return propLister(argList.iterator(), which);
}

public static Vector<String> propLister(Iterator it) {
    return propLister(it, 0);
}

}
