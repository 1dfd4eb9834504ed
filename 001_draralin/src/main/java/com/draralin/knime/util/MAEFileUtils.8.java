package com.draralin.knime.util;

import com.draralin.knime.type.BinaryArrayCell;
import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.knime.base.node.util.BufferedFileReader;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataType;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.FileUtil;

public class MAEFileUtils {
    public static NodeLogger logger = NodeLogger.getLogger(MAEFileUtils.class);
    /**
     * This is appended after every line read and every text record written, so changing it affects
     * all readers and writers in this class.
     */
    public static String newline;
    public static final String maestroHeader;

    /**
     * Check the 'fromHost' setting to see if it corresponds to valid hosts.
     * Invalid entries are dropped; if no entry is valid, the default jobcontrol host is used,
     * and an InvalidSettingsException is thrown if that one is not found either.
     *
     * @param hostString - comma-separated host names, each optionally followed by ":numJobs"
     * @param logger - node logger for warning messages
     * @param returnNumJobs - whether a default host is returned together with its processor count
     * @return the host string to use
     * @throws InvalidSettingsException if neither a valid host nor the default host is found
     */
    public static String checkFromHostString(String hostString, NodeLogger logger, boolean returnNumJobs) throws InvalidSettingsException {
        // When every host is valid, the input is returned unchanged, so "h" stays "h". Only the
        // mixed valid/invalid case rebuilds the string, where "h" becomes "h:0".
        String retHostString = hostString;
        // StringTokenizer skips empty tokens, so "a,,b" gives two names. An empty string gives
        // none, which leads to the default host.
        StringTokenizer st = new StringTokenizer(hostString, ",");
        HashMap<String, Integer> nameToNumJobs = new HashMap<String, Integer>();
        Vector<String> allNames = new Vector<String>();
        while(st.hasMoreTokens()){
            String tok = st.nextToken();
            int colPlace = tok.indexOf(":");
            String name = null;
            Integer numJobs = null;
            if(colPlace >= 0){
                // name + numJobs format
                name = tok.substring(0, colPlace);
                // The count after the colon must be an integer. "h:" or "h:x" throws
                // NumberFormatException out of this method.
                numJobs = Integer.valueOf(tok.substring(colPlace + 1));
            } else {
                // only name format
                name = tok;
                numJobs = 0;
            }
            allNames.add(name);
            // A repeated name stays twice in allNames but keeps only its last count in the map, so
            // "a:2,a:4" is rebuilt as "a:4,a:4".
            nameToNumJobs.put(name, numJobs);
        }

        // Sort the host names into valid and invalid ones
        List<String> validHosts = new ArrayList<String>();
        List<String> invalidHosts = new ArrayList<String>();
        for (String name : allNames){
            int numJobs = nameToNumJobs.get(name);
            Optional<JobHost> host = JobHostManager.getJobHost(name);
            // Every entry is rebuilt in name:count form, so "a,b:4" gives "a:0" and "b:4".
            String hostStr = String.format("%s:%d", name, numJobs);
            if (host.isPresent()){
                validHosts.add(hostStr);
            } else {
                invalidHosts.add(hostStr);
            }
        }
        String validHostsStr = String.join(",", validHosts);
        String invalidHostsStr = String.join(",", invalidHosts);

        // Handle various scenarios
        if (validHosts.isEmpty()){
            // No hosts found, use the default
            String defaultName = JobHost.getInternalHostname(DraralinUIPlugin.getPreference("default.host"));
            Optional<JobHost> optHost = JobHostManager.getJobHost(defaultName);
            if (optHost.isPresent()){
                JobHost jHost = optHost.get();
                // With returnNumJobs the default host comes back as name:nprocs, for example
                // "host:8"; otherwise it is just the name.
                retHostString = (returnNumJobs ? String.format("%s:%s", jHost.getName(), jHost.getNProcs()) : jHost.getName());
                if (!invalidHosts.isEmpty()){
                    logger.warn("No correct host names (" + invalidHostsStr + ") set for jobcontrol, setting to default host '" + retHostString + "'");
                } else {
                    logger.warn("No host names set for jobcontrol, setting to default host '" + retHostString + "'");
                }
            } else {
                if (!invalidHosts.isEmpty()){
                    throw new InvalidSettingsException("No correct host names (" + invalidHostsStr + ") set for jobcontrol, and default host '" + defaultName + "' not found");
                } else {
                    throw new InvalidSettingsException("No host names set for jobcontrol, and default host '" + defaultName + "' not found");
                }
            }
        } else if (!validHosts.isEmpty() && !invalidHosts.isEmpty()){
            // Some hosts available, but not all
            logger.warn(String.format("Removing some incorrect host names (%s) specified for jobcontrol", invalidHostsStr));
            // Only the valid entries survive, in their original order and in name:count form.
            retHostString = validHostsStr;
        }
        return retHostString;
    }


    /**
     * Read in a file into a string. Will first check to see if it exists as a local file,
     * otherwise it is opened as a URL.
     *
     * @param path - path to a local file, or a URL
     *
     * @return the content of the file, or an empty string on error
     */
    public static String readFileIntoString(String path) {
        String ret = ""; // return string
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            Reader reader;
            // An existing local path takes precedence over reading the string as a URL.
            if (new File(path).exists()){
                FileReader fr = new FileReader(path);
                reader = br = new BufferedReader(fr);

            } else {
                URL url = new URL(path);
                reader = br = BufferedFileReader.createNewReader(url);
            }

            String line = "";
            while ((line = br.readLine()) != null) {
                // Every line is followed by the configured newline, so CRLF input is normalised. A
                // final newline is added even if the file had none.
                sb.append(line + newline);
            }
            ret = sb.toString();

            if (ret == null) {
                ret = "";
            }

            br.close();

        }
        catch (Exception e) {
            // do nothing
        }
        // Any failure returns "" rather than partial content, because ret is set only after the
        // whole read. This includes a path that is neither an existing file nor a valid URL.
        return ret;
    }

    public static String readFileIntoString(File f) {
        String ret = ""; // return string
        BufferedReader br = null;
        FileInputStream fis = null;
        FileReader fr = null;
        try {
            // The file is first read through the gzip stream. If setting that up throws, the file
            // is reopened as plain text.
            fis = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(
                                        new MultiMemberGZIPInputStream(
                                                new ByteCountingStream(fis))));
        } catch (Exception ex){
            try{
                fr = new FileReader(f);
                br = new BufferedReader(fr);
            } catch (FileNotFoundException e){
                e.printStackTrace();
            }
        }

        try{
            StringBuffer sb = new StringBuffer();
            while (br.ready()) {
                sb.append(br.readLine() + newline);
            }
            ret = sb.toString();

            if (ret == null) {
                ret = "";
            }

            br.close();
            if (fis != null){
                fis.close();
            }
            if (fr != null){
                fr.close();
            }
        }
        catch (Exception e) {
            // do nothing
        }
        return ret;
    }

    public static String readFileIntoBase64String(File inputFile){
        String base64Str = "";
        try {
            byte fileData[] = MAEFileUtils.readFileIntoByteArray(inputFile);
            // Returns "" when reading the file fails; the error is logged only at debug level.
            base64Str = Base64.encodeBase64String(fileData);
        } catch (Exception ex) {
            logger.debug(ex.getMessage());
        }
        return base64Str;
    }

    public static byte[] readBinaryFileIntoArray(URL url){
        return readBinaryFileIntoArray(url.toString());
    }

    public static byte[] readBinaryFileIntoArray(String sUrl){
        byte[] data = new byte[8192];
        int bytesRead = 0;
        BufferedInputStream bis = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            File file = new File(sUrl);
            if (file.exists()){
                bis = new BufferedInputStream(new FileInputStream(file));
            } else {
                URL url = new URL(sUrl);
                // Opening a URL goes through a timeout, so an unreachable host ends in the catch
                // and yields an empty array.
                bis = new BufferedInputStream(FileUtil.openStreamWithTimeout(url));
            }
            while(bis.available() > 0){
                bytesRead = bis.read(data, 0, data.length);
                baos.write(data, 0, bytesRead);
            }
            bis.close();
        } catch (Exception ex){
            logger.debug(ex.getMessage());
        }
        // On failure the bytes read before the error are returned, possibly none. The result is
        // never null, unlike the File overload.
        return baos.toByteArray();
    }

    public static byte[] readBinaryFileIntoArray(File f) {
        int lengthOfData = 0;
        int availOffset = 0;
        byte[] ret = null; // return byte array
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            int fileLength = (int)(f.length());
            ret = new byte[fileLength];
            while((availOffset = bis.available()) > 0){
                bis.read(ret, lengthOfData, availOffset);
                lengthOfData += availOffset;
            }
        }
        catch (Exception e) {
            // do nothing
        }
        // If opening the file fails, this returns null because ret is still unassigned.
        return ret;
    }

    /**
     * Write a string to a file.
     *
     * @param f - location of output file
     * @param str - string to write
     *
     * @throws IOException
     */
    public static void writeStringToFile(File f, String str) throws IOException {
        FileWriter fw;
        // FileWriter truncates an existing file and encodes with the platform default charset.
        fw = new FileWriter(f);
        fw.write(str);
        fw.close();
    }

    public static void writeBase64StringToFile(File outFile, String base64Str){
        byte[] base64Data = Base64.decodeBase64(base64Str);
        try {
            MAEFileUtils.writeBinaryArrayToFile(outFile, base64Data);
        } catch (Exception ex){
            logger.debug(ex.getMessage());
        }
    }

    public static String base64StringToString(String base64Str){
        byte[] base64Data = Base64.decodeBase64(base64Str);
        // Both directions use the platform default charset, so non-ASCII text round-trips only
        // under the same platform settings.
        return new String(base64Data);
    }

    public static String stringTobase64String(String str){
        return Base64.encodeBase64String(str.getBytes());
    }

    public static boolean isBase64(String str){
        return Base64.isBase64(str);
    }

    public static void writeBinaryArrayToFile(File f, byte[] str) throws Exception {
        // An existing file is overwritten, not appended to.
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(str);
        fos.close();
    }

    public static void writeOneInputFile(File newInputFile, BufferedDataTable inData, NodeUtils.TypeEnum typeEnum, int col, Vector<File> allTempFiles, String tmpDirStrF) throws IOException {
        String actualNewLine = newline;

        FileWriter fw = null;
        // case labels are the values of the TypeEnum switch table
        switch ($SWITCH_TABLE$com$draralin$knime$util$NodeUtils$TypeEnum()[typeEnum.ordinal()]) {
        case 1:
        case 2:
        case 3:
            fw = new FileWriter(newInputFile);

            // The header is written once before all records, not once per row.
            fw.write(maestroHeader);

            RowIterator ri = inData.iterator();
            while(ri.hasNext()){
                DataRow dr = ri.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                // Missing cells are skipped in every branch, so the file holds only the
                // non-missing rows.
                fw.write(cell.toString() + newline);
            }
            fw.close();
            break;
        case 5:
            fw = new FileWriter(newInputFile);
            int actual_numrows = 0;
            RowIterator ri3 = inData.iterator();
            while(ri3.hasNext()){
                DataRow dr = ri3.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                actual_numrows++;
                String str = cell.toString().trim();
                // Check if entry ends with a $$$$ string -- otherwise, need to add one to the end
                if (actual_numrows == 1 && !ri3.hasNext()){
                    // do nothing -- only 1 mol, so we don't need a $$$$
                } else if (!str.endsWith("$$$$")){
                    // For records "A" and "B" with newline "\n", each is written as "A\n$$$$\n\n".
                    // A record that already ends in "$$$$" only gets one newline added.
                    str = str + actualNewLine + "$$$$" + actualNewLine;
                }
                fw.write(str + actualNewLine);
            }
            fw.close();
            break;
        case 7:
            fw = new FileWriter(newInputFile);

            // Search for a molecule title column after this one
            int moleculeNameIndex = -1;
            // The column right after col is used as the molecule title only if it holds strings or
            // integers; otherwise titles are generated.
            if(inData.getDataTableSpec().getNumColumns() > col + 1){
                DataType mol_dt = inData.getDataTableSpec().getColumnSpec(col + 1).getType();
                if(mol_dt.isCompatible(StringValue.class) || mol_dt.isCompatible(IntValue.class)) {
                    moleculeNameIndex = col + 1;
                }
            }
            if (moleculeNameIndex < 0){
                // Generated titles count only non-missing cells, so missing rows leave no gaps:
                // mol_1, mol_2, and so on.
                int molnum = 1;
                RowIterator ri5 = inData.iterator();
                while(ri5.hasNext()){
                    DataRow dr = ri5.next();
                    DataCell cell = dr.getCell(col);
                    if (cell.isMissing()){
                        continue;
                    }
                    String str = cell.toString();
                    fw.write(str + " mol_" + molnum + actualNewLine);
                    molnum++;
                }
            } else {
                RowIterator ri5 = inData.iterator();
                while(ri5.hasNext()){
                    DataRow dr = ri5.next();
                    DataCell cell = dr.getCell(col);
                    if (cell.isMissing()){
                        continue;
                    }
                    String str = cell.toString();
                    DataCell molcell = dr.getCell(moleculeNameIndex);
                    String molstr = molcell.toString();
                    fw.write(str + " " + molstr + actualNewLine);
                }
            }
            fw.close();
            break;
        case 14:
        case 15:
        case 16:
        case 18:
            FileOutputStream fos = new FileOutputStream(newInputFile);
            RowIterator ri4 = inData.iterator();
            while(ri4.hasNext()){
                DataRow dr = ri4.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                // Binary cells are concatenated as raw bytes with no separator. Each non-missing
                // cell must be a BinaryArrayCell or the cast fails.
                byte[] b = ((BinaryArrayCell)cell).getByteArray();
                fos.write(b);
            }
            fos.close();

            break;
        default:
            fw = new FileWriter(newInputFile);

            // For SD the records are joined with no newline, so each value must carry its own line
            // endings.
            if (typeEnum.equals(NodeUtils.TypeEnum.SD)){
                // Skip the newlines for SD files
                actualNewLine = "";
            }

            RowIterator ri6 = inData.iterator();
            while(ri6.hasNext()){
                DataRow dr = ri6.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                String str = cell.toString();
                fw.write(str + actualNewLine);
            }
            fw.close();
            break;
        }
    }

    public static void writeInputFileForCell(File newInputFile, DataType dt, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr) throws IOException {
        writeInputFileForCell(newInputFile, dt, cell, moleculeNameIndex, rowNum, dr, null, false);
    }

    public static void writeInputFileForCell(File newInputFile, NodeUtils.TypeEnum dataType, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr) throws IOException {
        writeInputFileForCell(newInputFile, dataType, cell, moleculeNameIndex, rowNum, dr, null, false);
    }

    public static void writeInputFileForCell(File newInputFile, DataType dt, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr, HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID) throws IOException {
        TypeObject to = TypeObject.get(dt);
        NodeUtils.TypeEnum typeEnum = to.getTypeEnum();
        writeInputFileForCell(newInputFile, typeEnum, cell, moleculeNameIndex, rowNum, dr, keyToTitle, changeInputTitleToRowID);
    }

    public static void writeInputFileForCell(File newInputFile, NodeUtils.TypeEnum dataType, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr, HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID) throws IOException {
        // A missing cell still produces a file, holding only the header, whatever the data type.
        if(cell.isMissing()){
            // Write just the header
            FileWriter fw = new FileWriter(newInputFile);
            fw.write(maestroHeader);
            fw.close();
            return;
        }
        FileWriter fw = null;
        String str = "";
        // case labels are the values of the TypeEnum switch table
        switch ($SWITCH_TABLE$com$draralin$knime$util$NodeUtils$TypeEnum()[dataType.ordinal()]) {
        case 1:
        case 2:
        case 3:
        case 22:
            fw = new FileWriter(newInputFile);
            // writeM2ioHeader is false only for CMS, so every other type in this group gets the
            // header.
            boolean writeM2ioHeader = (dataType != NodeUtils.TypeEnum.CMS);
            MAEFileUtils.writeSchroCell(writeM2ioHeader, cell, fw, changeInputTitleToRowID, keyToTitle, dr.getKey(), dataType, null);
            fw.close();
            break;
        case 4:
        case 5:
        case 6:
            fw = new FileWriter(newInputFile);


            String actualNewLine = newline;

            if (dataType.equals(NodeUtils.TypeEnum.MOL)){
                str = ((MolValue)cell).getMolValue();
            } else if (dataType.equals(NodeUtils.TypeEnum.SD)){
                // SD records are written without a trailing newline, matching the SD handling in
                // writeOneInputFile.
                actualNewLine = "";
                str = ((SdfValue)cell).getSdfValue();
            } else if (dataType.equals(NodeUtils.TypeEnum.MOL2)){
                str = ((Mol2Value)cell).getMol2Value();
            }
            fw.write(str + actualNewLine);
            fw.close();
            break;
        case 7:
            fw = new FileWriter(newInputFile);
            str = ((SmilesValue)cell).getSmilesValue();
            // In this mode keyToTitle must be non-null, and moleculeNameIndex is ignored. The map
            // records "mol_<rowNum>" under the row key, while the written line carries the row key
            // itself as the title.
            if (changeInputTitleToRowID){
                String molstr = "mol_" + rowNum;
                keyToTitle.put(dr.getKey().toString(), molstr);
                fw.write(str + " " + dr.getKey().toString() + newline);
            } else if (moleculeNameIndex < 0){
                fw.write(str + " mol_" + rowNum + newline);
            } else {
                DataCell molcell = dr.getCell(moleculeNameIndex);
                String molstr = molcell.toString();
                fw.write(str + " " + molstr + newline);
            }
            fw.close();
            break;
        case 14:
        case 15:
        case 16:
        case 18:
        case 19:
            FileOutputStream fos = new FileOutputStream(newInputFile);
            byte[] b = ((BinaryArrayCell)cell).getByteArray();
            fos.write(b);
            fos.close();
            break;
        default:
            fw = new FileWriter(newInputFile);
            str = cell.toString();
            fw.write(str + newline);
            fw.close();
            break;
        }

    }

    public static void writeCMSOutFileForTrajectoryCell(File destFile, DataCell dCell){
        DesmondValue trajCell = (DesmondValue)dCell;
        // The CMS file is looked up inside the trajectory cell's own directory.
        File cmsFilePath = new File(trajCell.getDirectoryName(), trajCell.getCMSFile());
        copyFile(cmsFilePath, destFile);
    }

    public static int writeMaeMultiInputFilesForCell(File newInputFile, DataType dt, DataCell cell, DataRow dr, HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID) throws IOException {
        // Returns the number of files written. It is 0 for a missing cell or when the iterator
        // cannot be set up.
        if(cell.isMissing()){
            return 0;
        }
        BufferedReader br = null;
        MatchStringFileIterator mfi = null;
        try{
            br = new BufferedReader(new StringReader(cell.toString()));
            mfi = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 100000);
        } catch (Exception ex){
            ex.printStackTrace();
            return 0;
        }
        int numMols = 0;
        while(mfi.hasNext()){
            String cellstr = mfi.next();
            // Each "_m_ct {" block goes to its own .mae file, numbered from 1 in order of
            // appearance. newInputFile itself is never written.
            String inputFile = substringUntilLast(newInputFile.toString(), ".") + "_" + (numMols + 1) + ".mae";
            FileWriter fw = new FileWriter(inputFile);
            TypeObject to = TypeObject.get(dt);
            NodeUtils.TypeEnum typeEnum = to.getTypeEnum();
            writeSchroCellString(true, cellstr, fw, changeInputTitleToRowID, keyToTitle, dr.getKey(), typeEnum, null);
            fw.close();
            numMols++;
        }
        br.close();
        return numMols;
    }
    public static String getDateString(){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex){
            // The fallback format uses the default locale, with a short date and a long time.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }
}
