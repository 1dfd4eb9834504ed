package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import org.knime.core.node.ExecutionContext;

public class MAEFileUtils {

    public static Iterator<String> parseBufferReaderForAlignmentIterator(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws IOException {
  
      // Delegates with a null file.
      return MAEFileUtils.parseBufferReaderForAlignmentIterator(exec, br, null,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }
    public static Iterator<String> parseBufferReaderForAlignmentIterator(
      final ExecutionContext exec, final BufferedReader br, File inF, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws IOException {
  
       // inF is not passed on; splitting is by lines containing "f_psp_align".
       return MAEFileUtils.parseBufferReaderWithMatchStringIterator("f_psp_align", exec, br,
         importAllStructures, importToEnd, startLigand, totalLigand);
    }
 
    public static byte[] readFileIntoByteArray(final File inFile) throws IOException {
      // read in the file into a Binary File Array
      FileInputStream fis = new FileInputStream(inFile);
      byte[] b;
      Vector allB = new Vector();
      int numBytes = 0;
      int r = 0;
      // Any exception during reading ends the loop quietly, and the bytes gathered up to that
      // point are still returned.
      try {
        do {
          // A fresh array is needed on every pass because full chunks are stored by reference;
          // reusing one buffer would overwrite chunks already in allB.
          b = new byte[132];
          r = fis.read(b);
          if (r == b.length) {
            // Handle input streams of buffers 
            allB.add(b);
          }
          else if (r > 0) {
            // handle input that are individual chunks - may return fewer than the 132 requested in the above 
            byte[] b2 = new byte[r];
            System.arraycopy(b, 0, b2, 0, r);
            allB.add(b2);
          }
          // read returns -1 at end of stream, so only positive counts are added to the total.
          if(r>0) numBytes += r;
        } while (r > 0);
      } catch (Exception ex) {
        // eat ex
      }
      fis.close();
  
      // The output is sized from the summed read counts, so the copies below fill it exactly in
      // chunk order.
      byte[] retB = new byte[numBytes];
      Enumeration en = allB.elements();
  
      int pl = 0;
      while(en.hasMoreElements()) {
        byte[] ba = (byte[]) en.nextElement();
        try {
          System.arraycopy(ba, 0, retB, pl, ba.length);
        }
        catch (Exception ex) {
          System.out.println("pl=" + pl + " numBytes=" + numBytes + " ba.length=" + ba.length);
        }
        pl += ba.length;
      }

      // return the binary format for the file
      return retB;
    }

    /**
     * Read in the binary file as the sole row element
     */
    public static Iterator parseBufferReaderForBinaryIterator(
      final ExecutionContext exec, final BufferedReader br, File inF, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws Exception {

      // handle empty input
      if(inF == null) return (new Vector()).iterator();
      // br is not used; the whole file becomes one byte array. An empty file yields a single
      // zero-length array, while a null file yields no rows at all.
      byte[] retB = readFileIntoByteArray(inF);
      Vector retL = new Vector();
      retL.add(retB);
      return retL.iterator();
    }

    public static Vector<String> parseBufferReaderForMOL2(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand,  final int totalLigand) {

      // Splits at lines containing "<TRIPOS>MOLECULE"; each such line opens a new structure.
      return MAEFileUtils.parseBufferReaderWithMatchString("<TRIPOS>MOLECULE", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures, final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput, 
      final int numDone, final int numTotal) throws Exception {

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE",
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, 
        sizeOfInput, numDone, numTotal);
    }

 
    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures, final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput) throws Exception {

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE",
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, File inf, 
      final boolean importAllStructures, final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput) throws Exception {

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE",
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput);
    }


    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws IOException { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final BufferedReader br, 
      File inf, final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception {
  
      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception {
  
      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE", exec, bcs, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Vector<String> parseBufferReaderForPDB(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) {

      // Splits at lines containing "MODEL"; each such line opens a new structure.
      return MAEFileUtils.parseBufferReaderWithMatchString("MODEL", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }


    public static Iterator<String> parseBufferReaderForPDBIterator(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws Exception {
      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("MODEL", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForPDBIterator(
      final ExecutionContext exec, final BufferedReader br, 
      File inf, final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("MODEL", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null,
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      File inf, final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null,
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput,
      final int numDone, final int numTotal)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null,
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, 
        sizeOfInput, numDone, numTotal);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null, exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Vector<String> parseBufferReaderForSDF(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) {

      // "$$$$\n" matches only lines ending in "$$$$", because each line has '\n' appended before
      // matching.
      return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("$$$$\n", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand, -1);
    }

    public static Iterator<String> parseBufferReaderForLineIterator( BufferedReader br) {
      String lineStr = null;
      ArrayList<String> allLines = new ArrayList<String>();
  
      try {
        // All lines are held in memory. A read failure stops reading and the lines read so far are
        // still returned.
        while( (lineStr = br.readLine()) != null) {
          allLines.add(lineStr);
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      return allLines.iterator();
    }

    public static Iterator<String> parseBufferReaderForHypothesisIterator(
        final ExecutionContext exec, final BufferedReader br, File inf, 
        final boolean importAllStructures, final boolean importToEnd, 
        final int startLigand, final int totalLigand) {

      String lineStr = null;
      Vector<String> allHC = new Vector<String>();
  
      try {
        // A read failure is ignored and the lines read so far are returned.
        while( (lineStr = br.readLine()) != null) {
          allHC.add(lineStr);
        }
      }
      catch (Exception ex) {
        // do nothing
      }
      return allHC.iterator();
    }

    public static Iterator<String> parseBufferReaderForGlideGridIterator(
        final ExecutionContext exec, final BufferedReader br, File inf, 
        final boolean importAllStructures, final boolean importToEnd, 
        final int startLigand, final int totalLigand) {

      String lineStr = null;
      Vector<String> allHC = new Vector<String>();

      try {
        // A read failure is ignored and the lines read so far are returned.
        while( (lineStr = br.readLine()) != null) {
          allHC.add(lineStr);
        }
      }
      catch (Exception ex) {
        // do nothing
      }
      return allHC.iterator();
    }

    public static Iterator<String> parseBufferReaderForTextIterator(
        final ExecutionContext exec, final BufferedReader br, File inf,
        final boolean importAllStructures,
        final boolean importToEnd,
        final int startLigand, final int totalLigand) {
  
      // Input is split only at lines containing a NUL character. When there are none, the only
      // buffer is the final flush, so the result holds at most one entry with the whole text.
      return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("\0", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand, -1).iterator();
    }


    public static Iterator<String> parseBufferReaderForTextIterator(
        final ExecutionContext exec, final BufferedReader br, 
        final boolean importAllStructures,
        final boolean importToEnd, 
        final int startLigand, final int totalLigand) {
  
      return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("\0", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand, -1).iterator();
    }
  

  public static Vector<String>  parseBufferReaderWithMatchString(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand) {

    String line;
    int numCT = 0;
    // Three flags drive the split. waitToStart skips leading structures when startLigand > 1,
    // started allows emitting, and waitToTotal caps the count at totalLigand. The cap starts armed
    // only when emitting from the first structure and neither importAllStructures nor importToEnd
    // is set.
    boolean waitToStart = (!importAllStructures) && (startLigand > 1);
    boolean started = importAllStructures || (startLigand == 1);
    boolean waitToTotal = (!importAllStructures) && (!importToEnd) &&
      (startLigand == 1);

    Vector<String> allLines = new Vector<String>();
    Vector<String> allCts = new Vector<String>();

    int totalLength = 0;
    int lineNumber = 0;
     
    try {
      while ((line=br.readLine())!=null) {
        // readLine strips the terminator, so '\n' is put back. This keeps line breaks inside each
        // structure and counts them in totalLength. The SDF match string "$$$$\n" relies on it to
        // match lines that end in "$$$$".
        line += '\n';

        // before adding the line, we check for a match
        if (line.indexOf(matchString) >= 0) {
          // With nothing buffered, for example a match on the very first line, no structure is
          // closed and numCT is not advanced.
          if (totalLength > 0) {
            if (waitToStart) {
              // we have buffered up CT's, and have previously finished
              //  reading a structure
              if (numCT >= startLigand) {
                waitToStart = false;
                started = true;
                // allCts is still empty here because nothing is added while waiting, so this arms
                // the cap exactly when totalLigand > 0.
                waitToTotal = (!importToEnd) && (totalLigand > allCts.size());
              }
            }

            if (!waitToStart) {
              // we are past the start, so we must have found matchString
              if(started) {            
                createAndAddBufferWithMatchString( matchString, allCts, 
                  totalLength, allLines);
              }
            }

            // Clearing must follow the emit, because the helper reads allLines and totalLength.
            allLines.clear();
            totalLength = 0;
            
            // now we check if we only need the first 'x' molecules
            if (waitToTotal)  {
              // With totalLigand = 2, reading stops right after the second emitted structure. The
              // current matching line is dropped.
              if (totalLigand <= allCts.size()) {
                // Clearing started keeps the final flush after the loop from adding the partly
                // read buffer.
                started = false;
                break;
              }
            }
            // Incremented after the start check, so the check sees only buffers closed before this
            // one.
            numCT++;
          }
        }

        allLines.add(line);
        totalLength += line.length();
        lineNumber++;

        // Progress is reported every 10240 lines with a fixed fraction; only the message changes.
        if ((lineNumber%10240)==0) {
          exec.setProgress(0.01,"Parsing row #"+lineNumber);
        } 
      }
    } 
    catch (IOException ex) {
      ex.printStackTrace();
      exec.setProgress(1.0, "Error parsing input");
      ex.printStackTrace();
      return new Vector<String>();
    }    
    // The last structure has no following match to close it, so it is flushed here, unless reading
    // stopped at the totalLigand cap.
    if (started) {
      createAndAddBufferWithMatchString(matchString, allCts, 
        totalLength, allLines);
    }     
    allLines.clear();
    totalLength = 0;
    return allCts;
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec,
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand) throws Exception {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString,
      exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, -1);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand)
    throws IOException {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString,
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, -1);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIteratorWithSize(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput) throws Exception {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString, 
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, 
      sizeOfInput);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput) throws Exception {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString, 
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, 
      sizeOfInput);
  }
    
  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec, 
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures, final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput) throws IOException { 

    // Defaults numDone = 0 and numTotal = 1, treating the input as a single item of a batch.
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString,
      exec, bcs, br, importAllStructures, importToEnd, 
      startLigand, totalLigand, sizeOfInput, 0, 1);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec, 
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures, final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput,
    int numDone, int numTotal) throws IOException { 

    MatchStringFileIterator it = new MatchStringFileIterator(matchString, bcs, br, importAllStructures, 
      importToEnd, startLigand, totalLigand, numDone, numTotal);
    // Progress is tied to size only when reading to the end with a known positive size. Otherwise
    // it is tied to totalLigand when the count is capped. In all other cases the iterator gets no
    // ExecutionContext.
    if ((importAllStructures || importToEnd) && (sizeOfInput > 0)) {
      it.exec = exec;
      it.sizeBuffer = sizeOfInput;
    }
    else if (!importToEnd) {
      int ntl = totalLigand;
      if (ntl > 0) {
        it.exec = exec;
        it.setProgressByTotalLigand = true;
      }
    }
    return it;
  }

  /**
   * Splits the input into structures at lines holding the matchString; the
   * structures are built by createAndAddBufferWithMatchStringDoNotInclude.
   */
  public static Vector<String>  parseBufferReaderWithMatchStringDoNotInclude(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand) {

    String line;
    int numCT = 0;
    boolean waitToStart = (!importAllStructures) && (startLigand > 1);
    boolean started = importAllStructures || (startLigand == 1);
    boolean waitToTotal = (!importAllStructures) && (!importToEnd) &&
      (startLigand == 1);

    Vector<String> allLines = new Vector<String>();
    Vector<String> allCts = new Vector<String>();

    int totalLength = 0;
    int lineNumber = 0;
     
    try {
      // The terminator is put back as in parseBufferReaderWithMatchString, so lengths and matches
      // include '\n'.
      while ((line=br.readLine())!=null) {
        line += '\n';

        // before adding the line, we check for a match
        if (line.indexOf(matchString) >= 0) {
          if (totalLength > 0) {
            if (waitToStart) {
              // we have buffered up CT's, and have previously finished
              //  reading a structure
              if (numCT >= startLigand) {
                waitToStart = false;
                started = true;
                // allCts is still empty here, so this arms the cap exactly when totalLigand > 0.
                waitToTotal = (!importToEnd) && (totalLigand > allCts.size());
              }
            }

            if (!waitToStart) {
              // we are past the start, so we must have found matchString
              if(started) {            
                createAndAddBufferWithMatchStringDoNotInclude( matchString, 
                  allCts, totalLength, allLines);
              }
            }

            // Reset buffers
            allLines.clear();
            totalLength = 0;
            
            // now we check if we only need the first 'x' molecules
            if (waitToTotal)  {
              if (totalLigand <= allCts.size()) {
                started = false;
                // Clearing started keeps the final flush from adding the partly read buffer.
                break;
              }
            }
            numCT++;
          }
        }

        allLines.add(line);
        totalLength += line.length();
        lineNumber++;

        if ((lineNumber%10240)==0) {
          exec.setProgress(0.01,"Parsing row #"+lineNumber);
        } 
      }
    } 
    catch (IOException ex) {
      ex.printStackTrace();
      exec.setProgress(1.0, "Error parsing input");
      ex.printStackTrace();
      return new Vector<String>();
    }    
    // The last structure has no closing match, so it is flushed here unless the cap stopped
    // reading.
    if (started) {
      createAndAddBufferWithMatchStringDoNotInclude(matchString, allCts, 
        totalLength, allLines);
    }     
    allLines.clear();
    totalLength = 0;
    return allCts;
  }  

  /**
   * Overload without a byte counter; progress then comes from the characters read divided by
   * sizeOfInput.
   */
  public static Vector<String>  parseBufferReaderWithMatchStringIncludeAtEnd(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand, long sizeOfInput) {
    return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd(matchString,
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, 
      sizeOfInput);
  }

  /**
   * Same progress wiring as parseBufferReaderWithMatchStringIterator, but with an iterator that
   * builds structures through the IncludeAtEnd rule.
   */
  public static Iterator<String>  parseBufferReaderWithMatchStringIncludeAtEndIterator(
    final String matchString,
    final ExecutionContext exec,
    final ByteCountingStream bcs,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand, 
    long sizeOfInput,
    int numDone, int numTotal) {
    MatchStringAtEndFileIterator it = new MatchStringAtEndFileIterator(matchString,
      bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, numDone, numTotal);
    if ((importAllStructures || importToEnd) && (sizeOfInput > 0)) {
      it.exec = exec;
      it.sizeBuffer = sizeOfInput;
    }
    else if (!importToEnd) {
      int ntl = totalLigand;
      if (ntl > 0) {
        it.exec = exec;
        it.setProgressByTotalLigand = true;
      }
    }
    return it;
  }
 
  /**
   * Splits at matching lines like parseBufferReaderWithMatchString, with each structure built by
   * createAndAddBufferWithMatchStringIncludeAtEnd. Progress is reported on every line.
   */
  public static Vector<String>  parseBufferReaderWithMatchStringIncludeAtEnd(
    final String matchString,
    final ExecutionContext exec,
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand, long sizeOfInput) {

    String line;
    int numCT = 0;
    boolean waitToStart = (!importAllStructures) && (startLigand > 1);
    boolean started = importAllStructures || (startLigand == 1);
    boolean waitToTotal = (!importAllStructures) && (!importToEnd) &&
      (startLigand == 1);

    Vector<String> allLines = new Vector<String>();
    Vector<String> allCts = new Vector<String>();

    int totalLength = 0;
    // completeLength runs across the whole input and is never reset, unlike totalLength, which
    // covers only the current buffer. It is the numerator for progress when no byte counter is
    // given.
    long completeLength = 0;
    int lineNumber = 0;
     
    try {
      while ((line=br.readLine())!=null) {
        line += '\n';

        // before adding the line, we check for a match
        if (line.indexOf(matchString) >= 0) {

          if (totalLength > 0) {
            if (waitToStart) {
              // we have buffered up CT's, and have previously finished
              //  reading a structure
              if (numCT >= startLigand) {
                waitToStart = false;
                started = true;
                // allCts is still empty here, so this arms the cap exactly when totalLigand > 0.
                waitToTotal = (!importToEnd) && (totalLigand > allCts.size());
              }
            }

            if (!waitToStart) {
              // we are past the start, so we must have found matchString
              if(started) {            
                createAndAddBufferWithMatchStringIncludeAtEnd( matchString, 
                  allCts, totalLength, allLines);
              }
            }

            // Reset buffers
            allLines.clear();
            totalLength = 0;
            
            // now we check if we only need the first 'x' molecules
            if (waitToTotal)  {
              if (totalLigand <= allCts.size()) {
                // Clearing started keeps the final flush from adding the partly read buffer.
                started = false;
                break;
              }
            }
            numCT++;
          }
        }

        allLines.add(line);
        totalLength += line.length();
        completeLength += line.length();
        lineNumber++;

        // The byte counter, when present, reports bytes actually consumed from the source.
        // Otherwise the count of characters read, including the re-added '\n', stands in for it.
        if(bcs != null) {
          exec.setProgress((double)bcs.bytesRead()/sizeOfInput, "Parsing row #"+lineNumber);
        }
        else {
          exec.setProgress((double)completeLength/sizeOfInput, "Parsing row #"+lineNumber);
        }
      }
    } 
    catch (IOException ex) {
      ex.printStackTrace();
      exec.setProgress(1.0, "Error parsing input");
      ex.printStackTrace();
      return new Vector<String>();
    }    
    // The last structure is flushed here, since no later match closes it.
    if (started) {
      createAndAddBufferWithMatchStringIncludeAtEnd(matchString, allCts, 
        totalLength, allLines);
    }     
    allLines.clear();
    totalLength = 0;
    return allCts;
  }
}
