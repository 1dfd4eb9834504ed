package com.draralin.knime.util;

import com.draralin.knime.type.BinaryArrayCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/**
 * Writes one column of a KNIME table to a file in the format of its molecule type, optionally
 * putting each row key in place of each molecule's title and recording the old titles in
 * keyToTitle.
 */
public class MAEFileUtils {

    /**
     * Line ending written after each record; it is also the separator searched for at the end of
     * SD records before "$$$$" is added.
     */
    public static String newline;
    public static final String maestroHeader;

    public static void writeSchroCell(boolean writingStartFile, DataCell cell,
            FileWriter fw,
            boolean changeInputTitleToRowID, HashMap<String, String> keyToTitle,
            RowKey key, NodeUtils.TypeEnum typeEnum, ExecutionContext m_exec) throws IOException {

        // A missing cell writes nothing, not even the header, even when writingStartFile is set.
        if (cell.isMissing()) {
            return;
        }

        if (writingStartFile) {
            fw.write(maestroHeader);
        }
        // With zero molecules inside, nothing is written when renaming, although without renaming
        // the whole cell text would be written.
        if (changeInputTitleToRowID) {
            int numInside = getNumberOfInside(typeEnum, cell);
            switch (numInside) {
                case 0:
                    break;
                case 1:
                    String prevKey = getKeyString(cell);  /*getting previous title*/
                    if (prevKey == null || prevKey.length() == 0) {
                        // An empty or absent title is stored as two double-quote characters, so
                        // keyToTitle never holds an empty value for a Maestro title.
                        prevKey = "\"\"";
                    }
                    keyToTitle.put(key.toString(), prevKey);  /*storing previous title, so that we can restore at the end*/
                    fw.write(setKeyString(cell, key.toString())  /* setting new title */ + newline);
                    break;
                default:
                    // Each molecule gets its own key, the row key plus "|||" and a count starting
                    // at 1, e.g. "Row3|||1", "Row3|||2", so each old title can be found again.
                    Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, cell.toString());
                    int molCnt = 1;
                    while (it.hasNext()) {
                        String molStr = it.next();
                        prevKey = getKeyStringWithType(typeEnum, molStr);
                        String tmpKey = key.toString() + "|||" + molCnt;
                        if (prevKey == null || prevKey.trim().length() == 0) {
                            prevKey = "\"\"";
                        }
                        keyToTitle.put(tmpKey, prevKey);
                        fw.write(setKeyStringWithType(cell.getType(), molStr, tmpKey) + newline);
                        molCnt++;
                    }
                    break;
            }
        } else {
            fw.write(cell.toString() + newline);
        }
    }

    public static void writeSchroCellString(boolean writingStartFile, String cellstr,
            FileWriter fw,
            boolean changeInputTitleToRowID, HashMap<String, String> keyToTitle,
            RowKey key, NodeUtils.TypeEnum typeEnum, ExecutionContext m_exec) throws IOException {

        // A blank string writes nothing, not even the header.
        if (cellstr.trim().length() == 0) {
            return;
        }

        if (writingStartFile) {
            fw.write(maestroHeader);
        }
        if (changeInputTitleToRowID) {
            // The CT count comes from the text itself rather than from the cell type.
            int numInside = computeMaestroNumCTsInString(cellstr);
            switch (numInside) {
                case 0:
                    break;
                case 1:
                    // Reads the s_m_title property, the Maestro title, as the old name.
                    String prevKey = getPropertyFromMAEString("s_m_title", cellstr).trim();  /*getting previous title*/
                    if (prevKey == null || prevKey.length() == 0) {
                        prevKey = "\"\"";
                    }
                    keyToTitle.put(key.toString(), prevKey);  /*storing previous title, so that we can restore at the end*/
                    fw.write(setKeyStringWithType(MaestroCell.TYPE, cellstr, key.toString())
                            + newline);
                    break;
                default:
                    Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum,
                            m_exec, cellstr);
                    int molCnt = 1;
                    while (it.hasNext()) {
                        String molStr = it.next();
                        prevKey = getKeyStringWithType(typeEnum, molStr);
                        String tmpKey = key.toString() + "|||" + molCnt;
                        if (prevKey == null || prevKey.trim().length() == 0) {
                            prevKey = "\"\"";
                        }
                        keyToTitle.put(tmpKey, prevKey);
                        fw.write(setKeyStringWithType(MaestroCell.TYPE, molStr, tmpKey) + newline);
                        molCnt++;
                    }
                    break;
            }
        } else {
            fw.write(cellstr + newline);
        }
    }

    public static void writeSchroFileFromColumn(File outFile, BufferedDataTable inTable,
            int columnIndex,
            HashMap<String, String> keyToTitle,
            NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID, ExecutionContext m_exec) throws Exception {

        // False means every CT of each cell is written, not just the first.
        boolean writeFirstCT = false; // We only write the first CT from the maestro cell if true
        writeSchroFileFromColumn(outFile, inTable, columnIndex, keyToTitle, typeEnum,
                changeInputTitleToRowID, m_exec, writeFirstCT);
    }

    /**
     * The header is written once before any row, so rows are appended after it without their own
     * headers.
     */
    public static void writeSchroFileFromColumn(File outFile, BufferedDataTable inTable,
            int columnIndex,
            HashMap<String, String> keyToTitle,
            NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID, ExecutionContext m_exec, boolean writeFirstCT) throws Exception {

        FileWriter fw = new FileWriter(outFile);
        DataRow dr = null;
        DataCell cell = null;

        /* Write the maestro header */
        fw.write(maestroHeader);

        RowIterator ri = inTable.iterator();
        while (ri.hasNext()) {
            dr = ri.next();
            cell = dr.getCell(columnIndex);
            if (!writeFirstCT) {
                writeSchroCell(cell, fw,
                        changeInputTitleToRowID, keyToTitle, dr.getKey(), typeEnum, m_exec);
            } else {
                // With writeFirstCT set, the column must hold MaestroValue cells, since
                // non-missing cells are cast to it.
                if (!cell.isMissing()) {
                    writeFirstCT((MaestroValue) cell, fw, m_exec);
                }
            }
        }
        fw.close();
    }

    /**
     * SD records are terminated with "$$$$" if they lack it; MOL2 text is written as it is apart
     * from a final line ending.
     */
    public static void writeSDorMOL2FileFromColumn(File outFile, BufferedDataTable inTable,
            int columnIndex,
            HashMap<String, String> keyToTitle, NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec) throws Exception {

        FileWriter fw = new FileWriter(outFile);
        DataCell cell = null;
        DataRow dr = null;
        String key_str = "", str = "", temp_str = "";

        RowIterator ri = inTable.iterator();

        while (ri.hasNext()) {
            dr = ri.next();

            cell = dr.getCell(columnIndex);
            key_str = dr.getKey().toString();

            // Continue to the next value if this value is missing.
            if (cell.isMissing()) {
                continue;
            }

            if (typeEnum.equals(NodeUtils.TypeEnum.SD)) {
                str = ((SdfValue) cell).getSdfValue();
            } else if (typeEnum.equals(NodeUtils.TypeEnum.MOL2)) {
                str = ((Mol2Value) cell).getMol2Value();
            }

            if (changeInputTitleToRowID) {
                int numInside = getNumberOfInside(typeEnum, cell);
                switch (numInside) {
                    case 0:
                        // A cell with no molecules inside is dropped, because an empty string is
                        // skipped by the write step below.
                        str = "";
                        break;
                    case 1:

                        // In SD the first line of a record is the molecule name, so it is read up
                        // to the first '\n' and trimmed, e.g. "benzene \n..." gives "benzene".
                        if (typeEnum.equals(NodeUtils.TypeEnum.SD)) {
                            int i = 0;
                            temp_str = "";
                            final int cell_len = str.length();
                            while (i < cell_len) {
                                final char ch = str.charAt(i++);
                                if (ch == '\n') {
                                    break;
                                }
                                temp_str += ch;
                            }
                            temp_str = temp_str.trim();
                        } else {
                            temp_str = getKeyStringWithType(typeEnum, str);
                        }

                        keyToTitle.put(key_str, temp_str);
                        // The row key replaces the title in the text written out; the old one
                        // stays in keyToTitle for later restoring.
                        str = setKeyStringWithType(typeEnum, str, key_str);
                        break;
                    default:
                        // All molecules of the cell are joined into one string, each titled with
                        // its own "|||" key.
                        StringBuffer strBuf = new StringBuffer();
                        Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, cell.toString());
                        int molCnt = 1;
                        while (it.hasNext()) {
                            String molStr = it.next();
                            String prevKey = getKeyStringWithType(typeEnum, molStr);
                            String tmpKey = key_str + "|||" + molCnt;
                            keyToTitle.put(tmpKey, prevKey);
                            strBuf.append(setKeyStringWithType(typeEnum, molStr, tmpKey));
                            molCnt++;
                        }

                        str = strBuf.toString();

                        break;
                }
            }

            // The check if the string doesn't end in "$$$$" is done
            // for SD values only; MOL2 values are written as they are.
            if (str != null && str.length() > 0) {
                // Only SD records need the "$$$$" terminator.
                boolean shouldAddString = (typeEnum.equals(NodeUtils.TypeEnum.SD)
                        && !str.trim().endsWith("$$$$")) ? true : false;

                if (shouldAddString) {
                    // Text after the last line break that is not blank means the record does not
                    // end with a line break, so one is added first. E.g. "...M  END" becomes "...M
                    // END" + newline + "$$$$" + newline, while "...M  END" + newline gets only
                    // "$$$$" + newline.
                    if (str.substring(str.lastIndexOf(newline)).trim().length() > 0) {
                        fw.write(str + newline + "$$$$" + newline);
                    } else {
                        fw.write(str + "$$$$" + newline);
                    }
                } else {
                    // Ensures each record ends with a line break, so the next record starts on a
                    // new line.
                    if (str.substring(str.lastIndexOf(newline)).trim().length() > 0) {
                        fw.write(str + newline);
                    } else {
                        fw.write(str);
                    }
                }
            }
        }

        fw.close();
    }

    /**
     * Bytes of each non-missing cell are written back to back with no separator; titles are not
     * changed here.
     */
    public static void writeBinaryFileFromColumn(File outFile, BufferedDataTable inTable, int columnIndex,
                                                 HashMap<String, String> keyToTitle,
                                                 boolean changeInputTitleToRowID,
                                                 ExecutionContext m_exec) throws Exception {

        DataRow dr = null;
        DataCell cell = null;
        FileOutputStream fos = new FileOutputStream(outFile);

        RowIterator ri = inTable.iterator();
        while (ri.hasNext()) {
            dr = ri.next();
            cell = dr.getCell(columnIndex);

            // Continue to the next value if this value is missing.
            if (cell.isMissing()) {
                continue;
            }

            /* DataCell is of type BinaryArrayCell. */
            fos.write(((BinaryArrayCell) cell).getByteArray());
        }

        fos.close();
    }

    /**
     * This method writes default types to output file
     * @param outFile
     * @param inTable
     * @param columnIndex
     * @param keyToTitle
     * @param typeEnum
     * @param changeInputTitleToRowID
     * @param m_exec
     * @throws Exception
     */
    public static void writeDefaultTypeFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex,
            HashMap<String, String> keyToTitle, NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec) throws Exception {

        // Each non-missing cell is written as its string form followed by one newline.
        FileWriter fw = new FileWriter(outFile);


        DataRow dr;
        DataCell cell;
        RowIterator ri = inTable.iterator();

        while (ri.hasNext()) {
            dr = ri.next();
            cell = dr.getCell(columnIndex);
            // Continue to the next value if this value is missing.
            if (cell.isMissing()) {
                continue;
            }
            String str = cell.toString();
            if (changeInputTitleToRowID) {
                int numInside = getNumberOfInside(typeEnum, cell);
                switch (numInside) {
                    case 0:
                        // With no molecules inside, the text is kept unchanged, unlike in the
                        // SD/MOL2 writer where it is dropped.
                        break;
                    case 1:
                        String prevKey = getKeyStringWithType(typeEnum, str);
                        keyToTitle.put(dr.getKey().toString(), prevKey);
                        str = setKeyStringWithType(typeEnum, str, dr.getKey().toString());
                        break;
                    default:
                        StringBuffer strBuf = new StringBuffer();
                        Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, cell.toString());
                        int molCnt = 1;
                        while (it.hasNext()) {
                            String molStr = it.next();
                            prevKey = getKeyStringWithType(
                                    typeEnum, molStr);
                            String tmpKey = dr.getKey().toString() + "|||" + molCnt;
                            keyToTitle.put(tmpKey, prevKey);
                            strBuf.append(setKeyStringWithType(typeEnum, molStr, tmpKey));
                            molCnt++;
                        }
                        str = strBuf.toString();
                        break;
                }
            }
            fw.write(str + newline);
        }

        fw.close();
    }


    /**
     * This method writes smiles files to output
     * @param outFile
     * @param inTable
     * @param columnIndex
     * @param keyToTitle
     * @param changeInputTitleToRowID
     * @param m_exec
     * @param smilesColToMolCol
     * @param columnName
     * @throws Exception
     */
    public static void writeSmilesFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex,
            HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {

        // 1st check if Molecule_name column exists or not
        // If molecule column is present encode it in the smiles file
        int moleculeNameIndex = -1;
        boolean shouldPrintMoleculeName = true;

        Integer molNameColumn = null;
        // An entry in smilesColToMolCol for this column overrides the guess from the next column.
        if (smilesColToMolCol != null) {
            molNameColumn = smilesColToMolCol.get(columnName);
        }
        if (molNameColumn == null) {
            // If the smiles<->molecule pair is not found
            if (inTable.getDataTableSpec().getNumColumns() > columnIndex + 1) {
                DataType mol_dt = inTable.getDataTableSpec().
                        getColumnSpec(columnIndex + 1).
                        getType();
                if (mol_dt.equals(DataType.getType(StringCell.class))
                        || mol_dt.equals(DataType.getType(IntCell.class))) {
                    moleculeNameIndex = columnIndex + 1;
                }
            }
        } else {
            moleculeNameIndex = molNameColumn.intValue();
            // Special index provided: if  "-1" is prvided then we don't need to print the molecule name
            if (molNameColumn == -1) {
                shouldPrintMoleculeName = false;
            }
        }

        if (moleculeNameIndex >= 0 && shouldPrintMoleculeName) {
            FileWriter fw = new FileWriter(outFile);
            String actualNewLine = newline;
            DataRow dr;
            DataCell cell;
            DataCell molcell;
            RowIterator ri = inTable.iterator();

            while (ri.hasNext()) {
                dr = ri.next();
                cell = dr.getCell(columnIndex);
                // Continue to the next value if this value is missing.
                if (cell.isMissing()) {
                    continue;
                }
                String str = cell.toString();
                molcell = dr.getCell(moleculeNameIndex);
                String molstr = molcell.toString();
                if (shouldPrintMoleculeName) {
                    if (changeInputTitleToRowID) {
                        // The row key is written as the name, and the name from the table is
                        // stored so it can be restored.
                        keyToTitle.put(dr.getKey().toString(), molstr);

                        fw.write(str + " " + dr.getKey().toString()
                                + actualNewLine);
                    } else {
                        fw.write(str + " " + molstr + actualNewLine);
                    }
                } else {
                    fw.write(str + actualNewLine);
                }
            }
            fw.close();
        } else {
            // Reached when there is no name column or names are turned off. Names are generated as
            // "mol_1", "mol_2", and so on.
            int molnum = 1;
            FileWriter fw = new FileWriter(outFile);
            String actualNewLine = newline;
            DataRow dr;
            DataCell cell;
            String molstr;
            RowIterator ri = inTable.iterator();
            while (ri.hasNext()) {
                dr = ri.next();
                cell = dr.getCell(columnIndex);
                // Continue to the next value if this value is missing.
                if (cell.isMissing()) {
                    continue;
                }
                String str = cell.toString();
                // The count moves only for rows that are written. With a missing first row and
                // then rows B and C, B gets "mol_1" and C gets "mol_2".
                molstr = "mol_" + molnum;
                if (shouldPrintMoleculeName) {
                    if (changeInputTitleToRowID) {
                        keyToTitle.put(dr.getKey().toString(), molstr);
                        fw.write(str + " " + dr.getKey().toString() + actualNewLine);
                    } else {
                        fw.write(str + " " + molstr + actualNewLine);
                    }
                } else {
                    fw.write(str + actualNewLine);
                }
                molnum++;
            }
            fw.close();
        }
    }


    public static void writeTypeToFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex,
            HashMap<String, String> keyToTitle,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {
        // Uses the column's declared type to pick the format.
        DataType dType = inTable.getDataTableSpec().getColumnSpec(columnIndex).getType();
        writeTypeToFileFromColumn(outFile, inTable, columnIndex, dType, keyToTitle,
                changeInputTitleToRowID, m_exec, smilesColToMolCol, columnName);
    }

    /**
     * This method writes the column's values to the output file according to the given data type
     * @param outFile
     * @param inTable
     * @param columnIndex
     * @param dataType
     * @param keyToTitle
     * @param changeInputTitleToRowID
     * @param m_exec
     * @param smilesColToMolCol
     * @param columnName
     * @throws Exception
     */
    public static void writeTypeToFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex, DataType dataType,
            HashMap<String, String> keyToTitle,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {
        boolean writeFirstCT = false; // We only write the first CT from the maestro cell if true

        // Maps the KNIME data type to the format enum that chooses the writer.
        NodeUtils.TypeEnum typeEnum = TypeObject.get(dataType).getTypeEnum();
        writeTypeToFileFromColumn(outFile, inTable, columnIndex, typeEnum, keyToTitle,
                changeInputTitleToRowID, m_exec, smilesColToMolCol, columnName, writeFirstCT);
    }

    public static void writeTypeToFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex, NodeUtils.TypeEnum typeEnum,
            HashMap<String, String> keyToTitle,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {
        boolean writeFirstCT = false; // We only write the first CT from the maestro cell if true

        writeTypeToFileFromColumn(outFile, inTable, columnIndex, typeEnum, keyToTitle,
                changeInputTitleToRowID, m_exec, smilesColToMolCol, columnName, writeFirstCT);

    }

    public static void writeTypeToFileFromColumn(File outFile,
                                                 BufferedDataTable inTable, int columnIndex, NodeUtils.TypeEnum typeEnum,
                                                 HashMap<String, String> keyToTitle,
                                                 boolean changeInputTitleToRowID,
                                                 ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
                                                 String columnName, boolean writeFirstCT) throws Exception {


        // Maestro-family types share the Maestro writer, PDB and other byte types are copied raw,
        // and any other type is written as text, one cell per line.
        switch (typeEnum) {
            case PROJECT:
            case MAE:
            case FORCEFIELD:
            case VARIANT: {
                writeSchroFileFromColumn(outFile, inTable, columnIndex, keyToTitle, typeEnum,
                        changeInputTitleToRowID, m_exec, writeFirstCT);
                break;
            }

            case SD:
            case MOL2: {
                writeSDorMOL2FileFromColumn(outFile, inTable, columnIndex,
                        keyToTitle, typeEnum, changeInputTitleToRowID, m_exec);
                break;
            }
            case SMILES: {
                writeSmilesFileFromColumn(outFile, inTable, columnIndex,
                        keyToTitle, changeInputTitleToRowID, m_exec,
                        smilesColToMolCol, columnName);
                break;
            }

            case PDB:
            case PDBQT:
            case BINFP:
            case DESMONDREPORT:
            case PQ: {
                writeBinaryFileFromColumn(outFile, inTable, columnIndex,
                        keyToTitle, changeInputTitleToRowID, m_exec);
                break;
            }
            default: {
                writeDefaultTypeFileFromColumn(outFile, inTable, columnIndex, keyToTitle,
                        typeEnum, changeInputTitleToRowID, m_exec);
                break;
            }
        }
    }

}
