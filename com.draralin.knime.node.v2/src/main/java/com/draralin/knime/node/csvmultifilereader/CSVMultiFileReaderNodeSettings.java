package com.draralin.knime.node.csvmultifilereader;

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
import java.util.Vector;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Each reader option is kept as its own array and stored under its own key. The arrays are read
 * and written separately from the file locations.
 */
public class CSVMultiFileReaderNodeSettings {

    /** Key for the string array of data file locations. */
    public static final String CFGKEY_DATAURL="DataURL";
    
    /** Key for boolean array indicating whether or not the headers of each 
     * column should be read. */
    public static final String CFGKEY_READ_COLUMN_HEADERS="readColumnHeaders";
    /** Key for boolean array indicating whether or not row header columns should 
     * be read */
    public static final String CFGKEY_READ_ROW_IDS="readRowIds";
    /** Key for string array indicating what column delimiter to use */
    public static final String CFGKEY_COLUMN_DELIMITERS="columnDelimiters";
    /** Key for boolean array indicating whether spaces and tabs should be
     * ignored when column delimiters are tab or space, respectively */
    public static final String CFGKEY_IGNORE_SPACES_AND_TABS="ignoreSpacesAndTabs";

    private String[] m_dataFileLocations;
    /**
     * Gets one flag per location; empty strings add neither a location nor a flag.
     */
    private Boolean[] m_dataFileLocationsExists;
    public boolean[] m_readColumnHeaders;
    public boolean[] m_readRowIds;
    public String[] m_columnDelimiter;
    public boolean[] m_ignoreSpacesAndTabs;
    
    @SuppressWarnings("unused")
    private static final NodeLogger LOGGER = NodeLogger.getLogger(CSVMultiFileReaderNodeSettings.class);
    /**
     * This class never changes it from -1, so toString appends no column entries.
     */
    private int m_numOfColumns = -1;

    public CSVMultiFileReaderNodeSettings(NodeSettingsRO cfg) throws InvalidSettingsException {
        Vector<String> allFL= new Vector<String>();
        Vector<Boolean>allFLExists = new Vector<Boolean>();
        Vector<Integer> kept = new Vector<Integer>();
        int numEntries = 0;
        // A missing key or a failure part way through keeps whatever was collected so far. Both
        // arrays are then built from that.
        try {
        	String[] dataURLs=cfg.getStringArray(CFGKEY_DATAURL);
        	numEntries = dataURLs.length;
        	for (int i=0;i<dataURLs.length;i++) {
        		boolean ex = false;
        		// An empty string adds neither a location nor an existence flag, and its per-file
        		// options are dropped below.
        		if (dataURLs[i].length()>0){
        			kept.add(i);
    	        	// An existing local path is used before any URL parsing and is stored in
    	        	// absolute form.
    	        	if (new File(dataURLs[i]).exists()) {
    	        		allFL.add(new File (dataURLs[i]).getAbsolutePath());
    	        		ex = true;
    	        	}
    	        	else {
    	        		try {
    	        			// A file: URL is stored as its path part, and existence is checked on
    	        			// that path. For example, "file:/data/a.csv" is stored as
    	        			// "/data/a.csv".
    	        			if (new URL(dataURLs[i]).getProtocol().equals("file")) {
    	        				String f = null;
    	        				allFL.add((f=new File(new URL(dataURLs[i]).toURI()).getPath()).toString());
    	        				ex = new  File(f).exists();
    	        			}
    	        			else {
    	        				// Other protocols are stored as given and are flagged as not
    	        				// existing.
    	        				allFL.add(dataURLs[i]);
    	        				ex = false;
    	        			}
    	        		} catch (Exception e) {
    	        			// not a URL, keep it as a plain path
    	        			allFL.add(new File (dataURLs[i]).getAbsolutePath());
    	    			}
    	        	}
    	        	allFLExists.add(new Boolean(ex));
        		}
        	}
    	} catch (Exception e) {
		}
    	m_dataFileLocations = allFL.toArray(new String[0]);
        m_dataFileLocationsExists = allFLExists.toArray(new Boolean[0]);

        // The keys are read in this order. The first one that fails leaves itself and all later
        // options null.
        try {
           	m_readColumnHeaders=cfg.getBooleanArray(CFGKEY_READ_COLUMN_HEADERS);
           	m_readRowIds=cfg.getBooleanArray(CFGKEY_READ_ROW_IDS);
        	m_columnDelimiter=cfg.getStringArray(CFGKEY_COLUMN_DELIMITERS);
        	m_ignoreSpacesAndTabs=cfg.getBooleanArray(CFGKEY_IGNORE_SPACES_AND_TABS);    	
		} catch (Exception e) {
		}
        if (kept.size() < numEntries) {
        	m_readColumnHeaders = GlobalUtils.keepEntries(m_readColumnHeaders, kept, numEntries);
        	m_readRowIds = GlobalUtils.keepEntries(m_readRowIds, kept, numEntries);
        	m_columnDelimiter = GlobalUtils.keepEntries(m_columnDelimiter, kept, numEntries);
        	m_ignoreSpacesAndTabs = GlobalUtils.keepEntries(m_ignoreSpacesAndTabs, kept, numEntries);
        }
    }
    
    public CSVMultiFileReaderNodeSettings() {
    }
    
    public void saveToConfiguration(NodeSettingsWO cfg) {    
    	if (m_dataFileLocations !=null) {
    		String[] fileLocations = new String[m_dataFileLocations.length];
        	for (int i=0; i<fileLocations.length;i++) {
        		fileLocations[i]=m_dataFileLocations[i].toString();
        	}
    		cfg.addStringArray(CFGKEY_DATAURL, fileLocations);
    	}
    	// If one key fails, the remaining option keys are not written.
    	try {
        	cfg.addBooleanArray(CFGKEY_READ_COLUMN_HEADERS, m_readColumnHeaders);
        	cfg.addBooleanArray(CFGKEY_READ_ROW_IDS, m_readRowIds);
        	cfg.addStringArray(CFGKEY_COLUMN_DELIMITERS, m_columnDelimiter);
        	cfg.addBooleanArray(CFGKEY_IGNORE_SPACES_AND_TABS, m_ignoreSpacesAndTabs);
    	}
        catch (Exception e){
        	// nothing to do
        }
    }

    public int getNumberOfColumns() {
        return m_numOfColumns;
    }

    public String[] getDataFileLocations() {
        return m_dataFileLocations;
    }

    public Boolean[] getDataFileLocationsExists() {
        return m_dataFileLocationsExists;
    }

    /**
     * Each entry is parsed as a URI after spaces are escaped, so "file:/a b.csv" becomes
     * "file:/a%20b.csv". An entry that fails is kept as given. The existence flags are not updated here.
     */
    public void setDataFileLocations(String[] url) {
        this.m_dataFileLocations = new String[url.length];

        for (int i=0; i<m_dataFileLocations.length; i++) {
        	try {
        		File f = new File(new URI(url[i].replace(" ", "%20")));
        		m_dataFileLocations[i] = f.toURI().toURL().toString();
        	}
        	catch(Exception ex) {
        		ex.printStackTrace();
        		m_dataFileLocations[i] = url[i];
        	}
        }
    }

    @Override
    public String toString() {
        StringBuffer res=new StringBuffer(super.toString());
        for (int c=0; c<getNumberOfColumns(); c++) {
            res.append("\nCol_No."+c+":");
        }
        return res.toString();
    }
    
    private static InputStream openLocation(String loc) throws IOException {
    	try {
    		return new URL(loc).openStream();
    	} catch (MalformedURLException e) {
    		return new FileInputStream(loc);
    	}
    }

    // opens and closes a reader on each location; the returned array is always empty
    public BufferedReader[] createNewInputReaders() throws IOException{

    	if (getDataFileLocations()==null)
            throw new NullPointerException("Can't open a stream on a null location");
    	Vector<BufferedReader>allRes = new Vector<BufferedReader>(); 

    	for (int i=0; i<getDataFileLocations().length; i++) {
    		boolean createBR = true;
    		// a .gz extension is tried as gzip first, falling back to plain text
    		if (getDataFileLocations()[i].toString().endsWith(".gz")){
    			// A location is opened as a URL, or as a local path when it does not parse as a URL.
    			try {// multi member gunzip format is allowed here
        			BufferedReader br = null;
        			InputStream in = openLocation(getDataFileLocations()[i]);
        			try {
        				allRes.add(br = new  BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(
        					in), "ISO-8859-1")));
        			} catch (IOException gzex) {
        				in.close();
        				throw gzex;
        			}

        			// Only opening is exercised here; the reader is closed straight away.
        			br.close();
        			// A successful gzip open skips the plain-text attempt.
        			createBR = false;
    			}
    			catch (IOException ioex) {
    			}
    		}
        	// Plain text is decoded with the platform default charset, while gzip uses ISO-8859-1.
        	if (createBR) {
    			BufferedReader br = null;
    			allRes.add(br = new  BufferedReader(new InputStreamReader(
    					openLocation(getDataFileLocations()[i]))));
    			br.close();
        	}
    	}
    	return new BufferedReader[0] ;
       
    }


}
