package com.draralin.knime.util;
import com.draralin.knime.type.glidegrid.GlideGridValue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

public class MAEFileUtils {

    /* static methods and variables */
    public static NodeLogger logger = NodeLogger.getLogger(MAEFileUtils.class);

    public static String separator;
    public static String newline;

    /**
     * Exit code of the latest script run by either method. The watcher thread writes it, and the
     * caller writes it again after join.
     */
    static int exitVal;

    static HashMap<String,String> hexLookup;

    /**
     *   Runs the fpinfo script on the given file and returns the integer it writes
     *   to its output file, or -1 if that cannot be read.
     */
    public static int validateCanvasBinaryFingerprintFile(String fileName, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) {
        int ret = -1;

        // The random suffix keeps runs sharing tmpDir from picking the same output name.
        File tmpOutFile = new File(tmpDir.getAbsolutePath() + File.separator + "fpinfo_" + randomAsciiString(4) + ".txt");

        try {
            final ExecutionContext m_exec = exec;
            
            String fpinfoScript = "fpinfo.py";

            MAEFileUtils.loadFileToScriptTempIfNotExists(fpinfoScript, logger);

            String cmdLine = String.format("%s %s -o %s",
                    MAEFileUtils.prepareScriptCmd(fpinfoScript),
                    quoteShellArgument(fileName),
                    quoteShellArgument(tmpOutFile.getAbsolutePath()));

            // Run the fpinfo script
            final Process proc = exec(cmdLine, null, tmpDir);

            BufferedReader procIS = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader procES = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            final NodeLogger flogger = logger;

            // Reset so that a code from an earlier run is never reported for this one.
            exitVal = -1;
            final BufferedReader fprocIS = procIS;
            final BufferedReader fprocES = procES;

            logger.info(getDateString() +  ": Running cmdLine='" + cmdLine + "'");

            // empty these out as you read
            Thread thread = new Thread() {
                // Polls once a second: exit status first, then at most one line from each stream,
                // then cancellation. readLine blocks until a line or end of stream arrives. The
                // loop ends on the pass that sees the process has exited, or after destroy() on
                // cancel.
                public void run() {
                    boolean cont = true;
                    while(cont){
                        try {
                            exitVal = proc.exitValue();
                            cont = false;
                        } catch (IllegalThreadStateException e) {
                            // do nothing - process not yet terminated
                        }
                        
                        try {
                            String line = fprocIS.readLine();
                            if (line != null)
                              flogger.info("STDOUT: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            String line = fprocES.readLine();
                            if (line != null)
                                flogger.warn("STDERR: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try{
                        	sleep(1000);
                        }
                        catch (Exception ex){
                        	ex.printStackTrace();
                        }
                        boolean isCan = false;
                        try {
                            // may be null if being run from unit test
                            if (m_exec != null) {
                                m_exec.checkCanceled();
                            }
                        } catch (CanceledExecutionException execIgnore) {
                            isCan = true;
                        }
                        // Destroying the process lets the caller's waitFor() return.
                        if (isCan) {  //KNIME killed the node
                            cont = false;
                            proc.destroy();
                        }
                    }
                } // end of run

            }; // end of thread

            thread.start();

            // wait for the process
            proc.waitFor();

            // wait for the threads to finish up reading stderr/stdout
            thread.join();

            try {
                // Re-read after join so exitVal holds the final code even when the watcher stopped
                // on cancel.
                exitVal = proc.exitValue();
            } catch (IllegalThreadStateException e) {
                // do nothing - process not yet terminated
            }

            // log any remaining output
            String line = null;
            try {
                // The watcher takes at most one line per stream per second, so output still
                // buffered is logged here.
                while((line = fprocIS.readLine()) != null){
                  flogger.info("STDOUT: " + line);
                }
            } catch (IOException ex2) {}
            try {
                while((line = fprocES.readLine()) != null){
                    flogger.warn("STDERR: " + line);
                }
            } catch (IOException ex2) {}

            procIS.close();
            procES.close();

        } // end of try block

        catch (IOException ioe) {
            logger.warn("IO Exception: Cannot read fpinfo from file " + fileName + " message=" + ioe.getMessage());
            return -1;
        } catch (InterruptedException ie) {
            logger.warn("Interrupted: Cannot read fpinfo from file " + fileName + " message=" + ie.getMessage());
            return -1;
        }

        // The result depends only on this file; the exit code is not checked. A missing file, an
        // empty first line or a non-integer leaves -1.
        if (tmpOutFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(tmpOutFile));
                String inline = br.readLine();
                ret = Integer.valueOf(inline);
                br.close();
            } catch (Exception e) {
            }
            // The file is handed over for later cleanup when a list is given, and removed now
            // otherwise.
            if (allTempFiles != null)
                allTempFiles.add(tmpOutFile);
            else
                tmpOutFile.delete();
        }
        return ret;

    }

    /**
     *  Read the ligand constraints of a glide grid.
     *  The glide_read_constraints.py script writes one tab separated line per constraint:
     *        name1    type1
     *        name2    type2
     *        ...
     */
    public static GlideConstraint[] getGlideConstraintsFromGrid(GlideGridValue ggc,
                ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) {

        File tmpOutFile = new File(tmpDir.getAbsolutePath() + File.separator + "glide_grid_constraints_" + randomAsciiString(4) + ".txt");

        // This is registered before the script runs, so the list must be non-null and gets the
        // path even if the file is never written.
        allTempFiles.add(tmpOutFile);

        try {
            final ExecutionContext m_exec = exec;
            
            File gridFile = ggc.getGridFile();
            // No grid file means no constraints, not an error.
            if (gridFile == null)
                return new GlideConstraint[0];
            
            String glideConstraintsScript = "glide_read_constraints.py";

            MAEFileUtils.loadFileToScriptTempIfNotExists(glideConstraintsScript, logger);

            String cmdline = String.format("%s %s %s",
                   MAEFileUtils.prepareScriptCmd(glideConstraintsScript),
                   quoteShellArgument(gridFile.getAbsolutePath()),
                   quoteShellArgument(tmpOutFile.getAbsolutePath()));

            // Run the glide_read_constraints script
            final Process proc = exec(cmdline, null, tmpDir);

            BufferedReader procIS = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader procES = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            final NodeLogger flogger = logger;

            exitVal = -1;
            final BufferedReader fprocIS = procIS;
            final BufferedReader fprocES = procES;

            logger.info(getDateString() +  ": Running cmdLine='" + cmdline + "'");
            // empty these out as you read
            Thread thread = new Thread() {
                // Same polling loop as in validateCanvasBinaryFingerprintFile.
                public void run() {
                    boolean cont = true;
                    while(cont){
                        try {
                            exitVal = proc.exitValue();
                            cont = false;
                        } catch (IllegalThreadStateException e) {
                            // do nothing - process not yet terminated
                        }

                        try {
                            String line = fprocIS.readLine();
                            if (line != null)
                              flogger.info("STDOUT: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            String line = fprocES.readLine();
                            if (line != null)
                                flogger.warn("STDERR: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try{
                            sleep(1000);
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                        boolean isCan = false;
                        try {
                            // may be null if being run from unit test
                            if (m_exec != null) {
                                m_exec.checkCanceled();
                            }
                        } catch (CanceledExecutionException execIgnore) {
                            isCan = true;
                        }
                        if (isCan) {  //KNIME killed the node
                            cont = false;
                            proc.destroy();
                        }
                    }
                } // end of run

            }; // end of thread

            thread.start();

            // wait for the process
            proc.waitFor();

            // wait for the threads to finish up reading stderr/stdout
            thread.join();

            try {
                exitVal = proc.exitValue();
            } catch (IllegalThreadStateException e) {
                // do nothing - process not yet terminated
            }

            // log any remaining output
            String line = null;
            try {
                while((line = fprocIS.readLine()) != null){
                  flogger.info("STDOUT: " + line);
                }
            } catch (IOException ex2) {}
            try {
                while((line = fprocES.readLine()) != null){
                    flogger.warn("STDERR: " + line);
                }
            } catch (IOException ex2) {}

            procIS.close();
            procES.close();

        } // end of try block

        catch (IOException ioe) {
            logger.warn("IO Exception: Cannot read constraints from grid " + ggc.getGridFileUrl()  + " message=" + ioe.getMessage());
            return new GlideConstraint[0];
        } catch (InterruptedException ie) {
            logger.warn("Interrupted: Cannot read constraints from grid " + ggc.getGridFileUrl() + " message=" + ie.getMessage());
            return new GlideConstraint[0];
        }

        // A nonzero exit is only logged; whatever the script wrote is still parsed.
        if (exitVal != 0)
            logger.warn("glide_read_constraints.py returns unexpected value " + exitVal);

        // define the buffered readers we will read from
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(tmpOutFile));
        } catch (FileNotFoundException fnf) {
            logger.warn("Cannot read constraints exitVal=" + exitVal + " from grid " + ggc.getGridFileUrl());
            return new GlideConstraint[0];
        }

        Vector<GlideConstraint> allCons = new Vector<GlideConstraint>();
        // An IOException ends parsing and returns the constraints read so far.
        try {
            while (br.ready()) {
                String cons = br.readLine();
                // StringTokenizer collapses repeated tabs and skips empty fields. Tokens after the
                // second are ignored, and lines with fewer than two are logged and skipped.
                StringTokenizer st = new StringTokenizer(cons, "\t");
                GlideConstraint gc = new GlideConstraint();
                if (st.hasMoreElements()) {
                    gc.name = (String) st.nextElement();
                    if (st.hasMoreElements()) {
                        gc.type = (String) st.nextElement();
                        allCons.add(gc);
                    } else {
                        logger.warn("invalid glide constraint line='" + cons + "'");
                    }
                } else {
                    logger.warn("invalid glide constraint line='" + cons + "'");
                }
            }
            br.close();
        } catch (IOException ioEX) {}

        return allCons.toArray(new GlideConstraint[0]);
    }

    /** Wraps the argument in single quotes, keeping any single quotes it contains literal. */
    private static String quoteShellArgument(String arg) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
        // 'a'\''b'. In sh-style quoting the value stays one word with spaces and quotes literal.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /** Returns a minimal hexString for a given binary input bitString 
     * 
     */
    public static String binaryToHex(String binaryString) {
        // Each run of 32 input chars becomes 8 hex digits, so the result is ceil(numBits/32)*8
        // long and bits past the end count as 0. For example, "1000" gives "00000001", "0001"
        // gives "00000008" and an empty string gives "".
        int numBits = binaryString.length();
        // This is only the buffer's starting capacity: 8 for 4 bits, 16 for 32 bits.
        int nrHexChars = (((numBits/4+1)/8)+1)*8;
        assert (nrHexChars % 8 == 0);
        assert (nrHexChars > ((numBits/4)+1));
        StringBuffer buf = new StringBuffer(nrHexChars);

        for (int b = 0; b<numBits; b+=32) {
            // A block's digits are written from its last nibble (chars 28-31) back to its first
            // (chars 0-3).
            for (int blockId=7; blockId>=0; blockId--) {
                int i = 0;
                for (int k =0; k<4; k++) {
                    int bitIndex = b + k + blockId*4; 
                    if (bitIndex < numBits) {
                        // Within a nibble the first char is the lowest bit, so "0011" is 12 and is
                        // written as C.
                        i += (1<<k)*((binaryString.charAt(bitIndex)=='1') ? 1 : 0);
                    }
                }
                assert (i>=0 && i<16);
                int charI = 0x30 + i;
                // Skips the seven chars between '9' and 'A', so 10 to 15 come out as uppercase A
                // to F.
                if (charI > 0x39)
                    charI += 7;
                buf.append((char) charI);
            }
        }
        return buf.toString();
    }

    /** Returns a minimal hexString for a given binary input bitString
     * 
     */
    public static String binaryToHexOLD (String binaryString) {
        int i=0;
        int binaryStringLength = binaryString.length();
        StringBuffer sb = new StringBuffer(binaryStringLength/4);
        String subStr, ch = "";
        while (i < binaryStringLength) {
            subStr = "";
            try {
                subStr = binaryString.substring(i, i+4);
            } catch (StringIndexOutOfBoundsException ex) {
                subStr = binaryString.substring(i);
            }
            // A 4-char group is looked up as is. A shorter final group is padded on the right with
            // '0', and a group that still has no entry adds nothing.
            if ((ch = hexLookup.get(subStr)) == null) {
                while (subStr.length() < 4)
                    subStr += "0";
                if ((ch = hexLookup.get(subStr)) != null)
                    sb.append(ch);
            } else {
                sb.append(ch);
            }
            i = i+4;
        }
        sb.length();
        return sb.toString();
    }

    /** Split the string into tokens based on the separator '\n', returns an array of Strings. */
    public static String[] splitString (String inStr) {
        return splitString(inStr, "\n");
    }
    /**
     * The delimiter is a set of chars, not a sequence. Tokens stay untrimmed, but empty or blank
     * ones are dropped, so "a\n\n  \nb" gives [a, b].
     */
    public static String[] splitString (String inStr, String delimiter){
        Vector<String> v = new Vector<String>();
        StringTokenizer st = new StringTokenizer(inStr, delimiter);
        while(st.hasMoreElements()){
            String str = (String) st.nextElement();
            if(str.trim().length() > 0){
                v.add(str);
            }
        }
        return v.toArray( new String[0] );
    }

    public static Vector<String> splitStringVect (String inStr) {
        return splitStringVect(inStr, "\n");
    }

    /**
     * Same rules as splitString, returned as the Vector itself.
     */
    public static Vector<String> splitStringVect (String inStr, String delimiter){
        Vector<String> v = new Vector<String>();
        StringTokenizer st = new StringTokenizer(inStr, delimiter);
        while(st.hasMoreElements()){
            String str = (String) st.nextElement();
            if(str.trim().length() > 0){
                v.add(str);
            }
        }
        return v;
    }

    public static void addXPInfoFromFileToHashMap(File inFile, HashMap<String, String> xpInfoHash, NodeLogger logger, ExecutionContext exec){
        BufferedReader br=null;
        try{
            //start reading the file
            br = new BufferedReader(new FileReader(inFile) );
            MatchStringFileIterator it = new MatchStringFileIterator("Molecule", br, true, true, 1,10000);
            while(it.hasNext()){
                String molString = it.next();
                // A record without a newline makes substring throw. The catch below then ends the
                // whole file, keeping the entries already added.
                String firstLine = molString.substring(0, molString.indexOf("\n"));
                StringTokenizer st = new StringTokenizer(firstLine, " ");
                Vector<String> alltoks = new Vector<String>();
                while(st.hasMoreTokens()){
                    alltoks.add(st.nextToken());
                }
                String molTitle = "";
                String poseNum = "";
                String ligNum = "";

                // With exactly four space-separated tokens, token 0 is skipped and the rest are
                // title, ligNum and poseNum.
                if(alltoks.size() != 4){
                    // Otherwise the line is re-split with the spaces kept as tokens. The last two
                    // entries go to poseNum and ligNum, and everything left, spaces included, is
                    // joined back into molTitle. Fewer than two entries throws.
                    StringTokenizer st2 = new StringTokenizer(firstLine, " ", true);
                    alltoks.removeAllElements();
                    while(st2.hasMoreTokens()){
                        alltoks.add(st2.nextToken());
                    }
                    poseNum = alltoks.remove( alltoks.size() - 1);
                    ligNum = alltoks.remove( alltoks.size() - 1);
                    while(!alltoks.isEmpty()){
                        molTitle += alltoks.remove(0);
                    }
                }else{
                    molTitle = alltoks.elementAt(1);
                    ligNum = alltoks.elementAt(2);
                    poseNum = alltoks.elementAt(3);
                }
                // Keyed as ligNum-poseNum, e.g. "3-1". The first record with a key wins.
                if( ! xpInfoHash.containsKey(ligNum+"-"+poseNum) ){
                    xpInfoHash.put(ligNum+"-"+poseNum,molString);
                }else{
                    logger.warn(".xpdes file has multiple molecules with same ligNum=" + ligNum + " and poseNum=" + poseNum);
                }
            }
            br.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * String.substring(0,String.indexOf(lastStr)) returns blank if string doesnt contain lastStr.
     * this method will return entire string if lastStr is not contained.
     */
    public static String substringUntilLast(String str, String lastStr){
        // A null string yields "" rather than null.
        if(str != null){
            if(str.indexOf(lastStr) >= 0){
                return str.substring(0, str.lastIndexOf(lastStr));
            }else{
                return str;
            }
        }else{
            return "";
        }
    }

    /**
     * Cuts at the last dot of the file name only: a.tar.gz gives a.tar, .bashrc gives "", and a
     * dot in a directory name is ignored.
     */
    public static String getBasename(File filepath) {
        String basename = "";
        String filename = filepath.getName();
        if (filename.indexOf(".")>=0)
            basename = filename.substring(0, filename.lastIndexOf("."));
        else
            basename = filename;
        return basename;
    }

    public static String getBasename(String filepath) {
        return getBasename(new File(filepath));
    }

    /** Zips all files directly inside srcDir into zipFile. */
    public static void createZipFileFromDirectory(File srcDir, File zipFile) throws Exception {
        // The buffer for reading from files
        byte[] buf = new byte[1024];

        // Create a new Zip file
        FileOutputStream fos = new FileOutputStream( zipFile );

        // Create a new Zip output stream
        ZipOutputStream zos = new ZipOutputStream( fos );

        // The files to compress
        File[] files = srcDir.listFiles();

        // Compress the files
        for ( File file : files ) {
            // srcDir must hold only regular files: listFiles() is null for a non-directory, and a
            // subdirectory cannot be opened as a stream. Entries are flat and named by file name.
            BufferedInputStream bis = new BufferedInputStream( new FileInputStream( file ) );

            // Add Zip entry to output stream.
            zos.putNextEntry( new ZipEntry( file.getName() ) );

            // Transfer bytes from the file to the ZIP file
            int bytesRead;
            while ((bytesRead = bis.read( buf )) > 0) {
                zos.write( buf, 0, bytesRead );
            }

            // Complete the entry
            zos.closeEntry();
            bis.close();
        }

        // Complete the ZIP file
        zos.close();
    }

    /**
     * Converts a String to a zipped ByteArray
     */
    public static byte[] convertStringToZippedByteArray(String str) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(baos);
            gos.write(str.getBytes());
            // finish() writes the gzip trailer; without it the bytes are not a complete gzip
            // stream. Both directions use the platform default encoding.
            gos.finish();
            return baos.toByteArray();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     Reverse method to the one above
     */
    public static String convertZippedByteArrayToString(byte[] ba) {
        ByteArrayInputStream bais = new ByteArrayInputStream(ba);
        GZIPInputStream gis = null;
        try {

            gis = new MultiMemberGZIPInputStream(bais);
            BufferedReader br = new BufferedReader(new InputStreamReader(gis));
            StringBuffer sb = new StringBuffer();
            String str = "";
            // Every line, the last included, gets newline appended. Original line ends become
            // newline, and a missing final one is added.
            while((str = br.readLine()) != null) {
                sb.append(str + newline);
            }
            br.close();

            return (sb.toString());

        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }


    /**
     * Writes the whole InputStream to outFile, replacing an existing file
     * and creating the parent directories.
     */
    public static void saveInputStreamToFile(InputStream is, File outFile) throws IOException {
    	// outFile must have a parent path, since getParentFile() is null otherwise. The caller
    	// keeps ownership of is and closes it.
    	if (outFile.exists())
    		outFile.delete();
    	outFile.getParentFile().mkdirs();
    	int numBytes = 0;
    	FileOutputStream fos = new FileOutputStream(outFile);
    	int r = 0;

    	do {
    		byte b[] = new byte[132];
    		r = is.read(b);
    		// A short read is copied to an exact-length array so that no stale bytes from an
    		// earlier chunk are written.
    		if (r==b.length) {
    			fos.write(b);
    		} else if (r>0) {
    			byte b2[] = new byte[r];
    			System.arraycopy(b,0,b2,0,r);
    			fos.write(b2);
    		}
    		if (r>0)
    			numBytes += r;
    	} while (r>0);
    	fos.close();
    }


    /**
     * CRC32 of the file contents as a value in 0..2^32-1, so -1 can only mean a missing or
     * unreadable file.
     */
    public static long getChecksum(File file) {
        try {
        CheckedInputStream cis = null;
        // Compute CRC32 checksum
        try {
            cis = new CheckedInputStream( new FileInputStream(file), new CRC32());
        } catch (FileNotFoundException fnfEx) {
            logger.debug("File not found." + fnfEx.getMessage());
            return -1;
        }

        byte[] buf = new byte[128];
        while(cis.read(buf) >= 0) {
        }
        long checksum = cis.getChecksum().getValue();
        cis.close();
        return checksum;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * CRC32 of the string's bytes in the platform default encoding.
     */
    public static long getChecksum(String str) {
        try {
            CheckedInputStream cis = null;
            // Compute CRC32 checksum
            StringReader sreader = null;

            long fileSize = 0;
            try {
                sreader = new StringReader(str);

                byte[] b = str.getBytes();

                cis = new CheckedInputStream(new ByteArrayInputStream(b), new CRC32());

                fileSize = b.length;
            } catch (Exception e) {
                System.err.println("Error computing checksum");
                return -1;
            }

            byte[] buf = new byte[128];
            while(cis.read(buf) >= 0) {
            }

            long checksum = cis.getChecksum().getValue();
            return checksum;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Creates the destFile if required */
    public static boolean copyFile(File src, File dest) {
        boolean status = false;
        if (src!=null && src.exists()) {
            try {
                InputStream is = new FileInputStream(src);
                long srcCRC = getChecksum(src);
                long destCRC = getChecksum(dest);
                // A missing dest gives -1 and forces the copy, while equal checksums skip the
                // write. The result is true when src existed and no IOException occurred, whether
                // copied or not.
                if (srcCRC==-1 || destCRC==-1 || srcCRC!=destCRC) {
                    MAEFileUtils.saveInputStreamToFile(is, dest);
                }
                is.close();
                status = true;
            } catch (IOException ex) {
                logger.warn(ex.getMessage());
                ex.printStackTrace();
            }
        }
        return status;
     }
    
    
    @Deprecated
    public static void loadFileToScriptTempIfNotExists(String fileName, NodeLogger logger) {
    	loadFileToScriptTempIfNotExists(fileName, logger, false, null);
    }

    @Deprecated
    public static void loadFileToScriptTempIfNotExists(String fileName, NodeLogger logger, boolean fromDist) {
        loadFileToScriptTempIfNotExists(fileName, logger, fromDist, null);
    }
    
    @Deprecated    
    private static void loadFileToScriptTempIfNotExists(String fileName, NodeLogger logger, boolean fromDist, File destDir) {
    	ScriptLoader.load(fileName, fromDist, destDir);
    }
    
    /**
     *  Extracts fileName from jarFile into destDir unless a file with the same
     *  checksum is already there, and returns the destination file.
     */
    public static File extractFileFromJar(File jarFile, String fileName, File destDir) throws IOException {
    	ZipFile zf = new ZipFile(jarFile);
    	ZipEntry ze = zf.getEntry(convertFileName(fileName));
    	File destFile = new File(destDir, fileName);
    	
        String extractMsg = String.format("Extracting '%s' from '%s' to '%s'",
                fileName,
                jarFile,
                destDir.getAbsolutePath());

    	if (!destFile.exists()) {
    		saveInputStreamToFile(zf.getInputStream(ze), destFile);
    		logger.debug(extractMsg);
    	} else {
    		// we see if the CRC is the same, if yes we do nothing
    		long zeCRC = ze.getCrc();
    		long fileCRC = MAEFileUtils.getChecksum(destFile);
    		if (zeCRC != -1 && fileCRC != -1 && zeCRC == fileCRC) {
    			logger.debugWithFormat("Checksum of '%s' is same as in '%s'", destFile, jarFile);
    		} else {
    			saveInputStreamToFile(zf.getInputStream(ze), destFile);
    			logger.debug(extractMsg);
    		}
    	}
    	return destFile;
    }

}
