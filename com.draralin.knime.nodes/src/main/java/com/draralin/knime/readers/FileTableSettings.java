/*
 * Holds the list of input file URLs for a reader node and moves it to and from node settings as
 * one string array under the DataURL key. The settings constructor parses every stored string and
 * fails on the first one it cannot parse. The String[] setter instead drops bad entries after
 * printing their stack trace. checkNewInputReaders opens and closes a stream on each URL to show
 * that it can be read.
 */
package com.draralin.knime.readers;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class FileTableSettings
{
 
	// member attached to constructor Key to store URL of file location.
	public static final String CFGKEY_DATAURL = "DataURL";

	// holds location for each of the input file(s)
	protected List<URL> m_dataFileLocations = new ArrayList<URL>();

	private static final NodeLogger logger = NodeLogger.getLogger(FileTableSettings.class);

	public FileTableSettings(NodeSettingsRO settings) throws InvalidSettingsException
	{
		// An exception here, from reading the array or from a bad URL, stops construction; the
		// dialog catches InvalidSettingsException and uses the empty constructor instead.
		for (String surl : settings.getStringArray(getDataURLConfigKey()))
		{
			URL url = null;
			try
			{
				url = MAEFileUtils.textToURL(surl);
				m_dataFileLocations.add(url);

			}
			catch (MalformedURLException ex)
			{
				throw new InvalidSettingsException("Unparseable URL: " + surl, ex);

			}

		}
	}
	
        public FileTableSettings()
        {
        }

	public String getDataURLConfigKey()
	{
		return CFGKEY_DATAURL;
	}


	public void saveToConfiguration(NodeSettingsWO settings)
	{
		// An empty list still writes the key, with a zero-length array.
		if(m_dataFileLocations != null){
			String[] fileLocations = new String[m_dataFileLocations.size()];
			for(int i = 0;i < fileLocations.length; i++){
				fileLocations[i] = m_dataFileLocations.get(i).toString();
			}
			settings.addStringArray(getDataURLConfigKey(), fileLocations);
		}
	}

	/**
	 * DataFileLocation getter/accessor method.
	 * @returns a List collection of the dataFileLocations
	 * */
	public List<URL> getDataFileLocations()
	{
		// The live list is returned, so a caller that changes it changes these settings.
		return m_dataFileLocations;
	}
	
	/**
	 * Mutator
	 * @param urls
	 */
	public void setDataFileLocations(List<URL> urls)
	{
		// Clearing first makes this a replacement rather than an append.
		m_dataFileLocations.clear();
		m_dataFileLocations.addAll(urls);

		return;
	}
	
        public void setDataFileLocations(String[] paths)
        {
                m_dataFileLocations.clear();
                for(String path : paths){
                        try {
                                m_dataFileLocations.add(MAEFileUtils.textToURL(path));

                        } catch (MalformedURLException e) {

                                // A malformed path is left out of the list and is not reported to
                                // the caller.
                                e.printStackTrace();
                        }
                }

                return;
        }

        
	public boolean checkNewInputReaders() throws IOException
	{
		if (this.getDataFileLocations() == null)
			throw new NullPointerException("Can't open a stream on a null location");

		for (URL url : this.getDataFileLocations())
		{
  		boolean createBR = true;
			// A name ending in .gz is first read through the multi-member gzip stream. If that
			// throws an IOException, the error is logged, createBR stays true, and the URL is then
			// opened as a plain stream.
			if (url.toString().endsWith(".gz"))
			{
				try
				{
  				InputStream in = url.openStream();
  				try
  				{
  					BufferedReader br = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(in),"ISO-8859-1"));
  					br.close();
  					createBR = false;
  				}
  				finally
  				{
  					in.close();
  				}
        }catch(IOException ioe)
        {
          logger.debug(ioe.getMessage());
          ioe.printStackTrace();
        }

			}
      if(createBR)
      {
        // An IOException here is not caught and reaches the caller; the dialog turns it into an
        // InvalidSettingsException.
        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        br.close();
      }
		}

		// Reaching this line means every URL opened.
		return true;
	}
}
