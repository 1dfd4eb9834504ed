/*
 * Holds the Mol2 reader's file locations and per-file import options and converts them to and from
 * KNIME node settings. The reading constructor turns stored strings into resolved locations with
 * exists flags and loads four option arrays indexed like the locations. saveToConfiguration writes
 * them back under the same keys. The node model reads the public option arrays directly by file
 * index. The two reader methods open every location as a URL or a file path, trying gzip first for
 * names ending in .gz.
 */
package com.draralin.knime.node.mol2reader;

import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class Mol2FileReaderNodeSettings {
    
    /**
     * Config keys shared by the reading constructor and saveToConfiguration; renaming one stops
     * settings saved under the old name from loading.
     */
    public static final String CFGKEY_DATAURL = "DataURL";
    public static final String CFGKEY_IMPORT_ALL = "importAll";
    public static final String CFGKEY_IMPORT_TO_END = "importToEnd";
    public static final String CFGKEY_START_LIGAND = "startLigand";
    public static final String CFGKEY_TOTAL_LIGAND = "totalLigand";
    
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(Mol2FileReaderNodeSettings.class);
    
    /**
     * Private and assigned only here, so getNumberOfColumns returns -1 and toString appends no
     * column lines.
     */
    private int m_numOfColumns = -1;
    private String[] m_dataFileLocations;
    /**
     * One flag per kept location, true only when the resolved local file existed at the time the
     * settings were read.
     */
    private Boolean[] m_dataFileLocationsExists;
    /**
     * Per-file options, public and indexed like m_dataFileLocations: import every structure, read
     * to the end, first structure to read (default 1), and number to read (default 1).
     */
    public boolean m_importAllStructures[];
    public boolean m_importToEnd[];
    public int m_startLigand[];
    public int m_totalLigand[];
    
    /**
     * Resolution order per entry: an existing path becomes its absolute path; otherwise a file:
     * URL becomes its path part; another URL is kept as given; anything else becomes an absolute
     * path. Empty entries add neither a location nor an exists flag, and their per-file options
     * are dropped, so all arrays stay in line with the locations.
     */
    public Mol2FileReaderNodeSettings(final NodeSettingsRO cfg)
            throws InvalidSettingsException {
        // kept records the original index of each non-empty entry; e.g. entries "a.mol2", "",
        // "b.mol2" give kept = [0, 2] and numEntries 3, so only two locations and two exists flags
        // result.
        Vector<String> allFL = new Vector<String>();
        Vector<Boolean> allFLExists = new Vector<Boolean>();
        Vector<Integer> kept = new Vector<Integer>();
        int numEntries = 0;
        boolean ex = false;
        try {
            String[] dataURLs = cfg.getStringArray(CFGKEY_DATAURL);
            numEntries = dataURLs.length;
            for (int i = 0; i < dataURLs.length; i++) {
                ex = false;
                if (dataURLs[i].length() > 0) {
                    kept.add(i);
                    if (new File(dataURLs[i]).exists()) {
                        allFL.add(new File(dataURLs[i]).getAbsolutePath());
                        ex = true;
                    } else {
                        try {
                            if (new URL(dataURLs[i]).getProtocol().equals("file")) {
                                String f = null;
                                // Percent-escapes are decoded, so "file:/a%20b.mol2" gives
                                // "/a b.mol2".
                                allFL.add((f = new File(new URL(dataURLs[i]).toURI()).getPath()).toString());
                                // ex follows whether the decoded path exists, so a file: URL
                                // pointing to a missing file keeps its location with flag false.
                                ex = new File(f).exists();
                            } else {
                                allFL.add(dataURLs[i]);
                                ex = false;
                            }
                        } catch (Exception e) {
                            // A string that is neither an existing path nor a valid URL falls back
                            // to an absolute path, and its flag stays false because ex was reset
                            // at the top of the loop.
                            allFL.add(new File(dataURLs[i]).getAbsolutePath());
                        }
                    }
                    allFLExists.add(new Boolean(ex));
                }
            }
        } catch (Exception e) {}
        m_dataFileLocations = allFL.toArray(new String[0]);
        m_dataFileLocationsExists = allFLExists.toArray(new Boolean[0]);
        // A stored null array is replaced by defaults sized to the locations; a missing key throws
        // out of this try, leaving that array and any read after it null.
        try {
            m_importAllStructures = cfg.getBooleanArray(CFGKEY_IMPORT_ALL);
            if (m_importAllStructures == null) {
                m_importAllStructures = new boolean[m_dataFileLocations.length];
                Arrays.fill(m_importAllStructures, true);
            }
            m_importToEnd = cfg.getBooleanArray(CFGKEY_IMPORT_TO_END);
            if (m_importToEnd == null) {
                m_importToEnd = new boolean[m_dataFileLocations.length];
                Arrays.fill(m_importToEnd, true);
            }
            m_startLigand = cfg.getIntArray(CFGKEY_START_LIGAND);
            if (m_startLigand == null) {
                m_startLigand = new int[m_dataFileLocations.length];
                Arrays.fill(m_startLigand, 1);
            }
            m_totalLigand = cfg.getIntArray(CFGKEY_TOTAL_LIGAND);
            if (m_totalLigand == null) {
                m_totalLigand = new int[m_dataFileLocations.length];
                Arrays.fill(m_totalLigand, 1);
            }
        } catch (Exception e) {}
        // Runs only when empty entries were dropped; with kept = [0, 2] out of 3 entries, each
        // stored option array of length 3 is cut to its elements 0 and 2.
        if (kept.size() < numEntries) {
            m_importAllStructures = GlobalUtils.keepEntries(m_importAllStructures, kept, numEntries);
            m_importToEnd = GlobalUtils.keepEntries(m_importToEnd, kept, numEntries);
            m_startLigand = GlobalUtils.keepEntries(m_startLigand, kept, numEntries);
            m_totalLigand = GlobalUtils.keepEntries(m_totalLigand, kept, numEntries);
        }
    }

    /**
     * Leaves every array null; the model saves such an object when no settings have been loaded.
     */
    public Mol2FileReaderNodeSettings() {
    }
    
   public void saveToConfiguration(final NodeSettingsWO cfg) {
       // Null locations write no DataURL key; the option arrays are written even when null, and
       // any exception is swallowed so saving does not fail here.
       if (m_dataFileLocations != null) {
           String[] fileLocations = new String[m_dataFileLocations.length];
           for (int i = 0; i < fileLocations.length; i++) {
               fileLocations[i] = m_dataFileLocations[i].toString();
           }
           cfg.addStringArray(CFGKEY_DATAURL, fileLocations);
       }
       try {
           cfg.addBooleanArray(CFGKEY_IMPORT_ALL, m_importAllStructures);
           cfg.addBooleanArray(CFGKEY_IMPORT_TO_END, m_importToEnd);
           cfg.addIntArray(CFGKEY_START_LIGAND, m_startLigand);
           cfg.addIntArray(CFGKEY_TOTAL_LIGAND, m_totalLigand);
       } catch (Exception e) {}
   }
    
   /**
    * @return The number of columns that this file reader node can create.
    */
   public int getNumberOfColumns() {
       return m_numOfColumns;
   }
   
   public Boolean[] getDataFileLocationsExists() {
       return m_dataFileLocationsExists;
   }
   
   /**
    * @return The array of objects (files) that this file reader node can read.
    */
   public String[] getDataFileLocations() {
       return m_dataFileLocations;
   }

   /**
    * Each entry must be an absolute file: URI. Spaces are encoded as %20 so the URI parses.
    * Entries that fail are printed and kept as given, and the rest are stored as escaped file: URL
    * strings.
    */
   public void setDataFileLocations(final String[] url) {
       // Only the locations change; the exists flags and option arrays keep their old values and
       // lengths, so callers must keep the counts matching.
       m_dataFileLocations = new String[url.length];
       for (int i = 0; i < m_dataFileLocations.length; i++) {
            try {
                File f = new File(
                        new URI(url[i].replace(" ", "%20")));
                m_dataFileLocations[i] = f.toURI().toURL().toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                m_dataFileLocations[i] = url[i];
            }

       }
   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
       StringBuffer res = new StringBuffer(super.toString());
       
       for (int c = 0; c < getNumberOfColumns(); c++) {
           res.append("\nCol_No." + c + ":");
       }
       return res.toString();
   }

   

   /**
    * A plain path such as "/tmp/a.mol2" has no protocol, so new URL throws MalformedURLException
    * and the path is opened as a file instead.
    */
   private static InputStream openLocation(final String loc) throws IOException {
       try {
           return new URL(loc).openStream();
       } catch (MalformedURLException e) {
           return new FileInputStream(loc);
       }
   }

   /**
    * Always returns an empty array. A location is opened as a URL, or as a local path when it
    * does not parse as a URL.
    */
   public BufferedReader[] createNewInputReaders() throws IOException {
       if (getDataFileLocations() == null) {
           throw new NullPointerException("Can't open a stream on a null "
                   + "location");
       }
       // only checks that each location can be opened; the readers are closed again
       for (int i = 0; i < getDataFileLocations().length; i++) {
           boolean createBR = true;
           // If opening or the gzip wrapper fails, createBR stays true and the location is opened
           // again as plain text, so an uncompressed file named .gz still passes; a location that
           // cannot be opened at all throws from the plain open.
           if (getDataFileLocations()[i].toString().endsWith(".gz")) {
               try {
                   InputStream in = openLocation(getDataFileLocations()[i]);
                   BufferedReader br;
                   try {
                       br = new BufferedReader(new InputStreamReader(
                               new MultiMemberGZIPInputStream(in), "ISO-8859-1"));
                   } catch (IOException gzex) {
                       // No reader owns the raw stream yet when the gzip wrapper fails, so it is
                       // closed here.
                       in.close();
                       throw gzex;
                   }
                   br.close();
                   createBR = false;
               } catch (IOException ioe) {
                   ;
               }
           }
           if (createBR) {
               BufferedReader br = new BufferedReader(new InputStreamReader(
                       openLocation(getDataFileLocations()[i])));
               br.close();
           }
       }
       return new BufferedReader[0];
   }

   /**
    * Each location is opened as a URL, a .gz one as gzip first; the readers stay open and the
    * caller owns closing them.
    */
   public BufferedReader[] createNewInputReadersOLD() throws IOException {
       if (getDataFileLocations() == null) {
           throw new NullPointerException("Can't open a stream on a null "
                   + "location");
       }

       Vector<BufferedReader> allRes = new Vector<BufferedReader>();
       for (int i = 0; i < getDataFileLocations().length; i++) {
           boolean createBR = true;
           if (getDataFileLocations()[i].toString().endsWith(".gz")) {
               try {
                   allRes.add(new BufferedReader(new InputStreamReader(
                           new MultiMemberGZIPInputStream( 
                                   new URL(getDataFileLocations()[i]).openStream()), "ISO-8859-1")));
                   createBR = false;
               } catch (IOException ioe) {
                   ;
               }
           }
           // Unlike createNewInputReaders there is no path fallback, so a location that is not a
           // URL throws MalformedURLException here; gzip readers decode as ISO-8859-1, plain ones
           // use the platform default charset.
           if (createBR) {
               allRes.add(new BufferedReader(new InputStreamReader(
                       new URL(getDataFileLocations()[i]).openStream())));
           }   
       }
       return allRes.toArray(new BufferedReader[0]);
   }
}
