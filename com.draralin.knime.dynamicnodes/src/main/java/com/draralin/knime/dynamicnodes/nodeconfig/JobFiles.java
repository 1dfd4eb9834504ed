/*
 * Keeps the text of a node's job files in a map keyed by the job file names from the backend
 * configuration, with the placeholder left in each key. loadFromSettings and saveToSettings move
 * that map to and from node settings. writeJobFiles and readJobFiles move it to and from files in
 * a directory, where the placeholder in each name is replaced by the job name. setJobname must be
 * called before either file method, because String.replace rejects a null replacement.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import com.draralin.knime.util.MAEFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class JobFiles {
    private NodeLogger logger = NodeLogger.getLogger(getClass());
    
    private NodeConfig m_config;
    /**
     * The key is the configured file name, such as "${JOBNAME}.sh". The value is the file text, or
     * base64 text for base64 job files.
     */
    private Map<String, String> m_jobFiles = new HashMap<>();
    
    private String m_jobname;

    public JobFiles(final NodeConfig config) {
        m_config = config;
    }
    
    /**
     * Returns an empty string when no shell job file entry exists.
     */
    public String getCommand() {
        return m_jobFiles.getOrDefault(
                "${JOBNAME}.sh", "");
    }
    
    /**
     * Returns the job name for this node.
     * 
     * @return the job name
     */
    public String getJobname() {
        return m_jobname;
    }
    
    public void setJobname(final String jobname) {
        m_jobname = jobname;
    }
    
    public void saveToSettings(final NodeSettingsWO settings) {
        // Stores one string setting per entry, under the job file name itself.
        m_jobFiles.forEach((name, data) -> settings.addString(name, data));
    }
    
    public void loadFromSettings(final NodeSettingsRO settings) {
        // A configured file with no matching setting is skipped by the empty catch, so only keys
        // present in the settings enter the map.
        m_config.getBackend().getJobFiles().forEach(jobfile -> {
            String name = jobfile.getName();
            try {
                m_jobFiles.put(name, settings.getString(name));
            } catch (InvalidSettingsException e) {
            }
        });
        
        // No job files found: migrate older settings. The old 'command'
        // entry becomes '${JOBNAME}.sh' and the old 'config_in' entry
        // becomes '${JOBNAME}.in'.
        if (m_jobFiles.isEmpty()) {
            logger.info("jobfiles is empty. Trying to read older settings...");
            final String COMMAND = "command";
            final String CONFIG_IN = "config_in";
            try {
                // Each old key is read on its own, so a missing one does not block the other.
                m_jobFiles.put("${JOBNAME}.sh", settings.getString(COMMAND));
            } catch(InvalidSettingsException e) {} // ignore
            try {
                m_jobFiles.put("${JOBNAME}.in", settings.getString(CONFIG_IN));
            } catch(InvalidSettingsException e) {} // ignore
        }
    }
    
    public void writeJobFiles(final File tempDir) {
        m_config.getBackend().getJobFiles().forEach(jobfile -> {
            // A file with no entry, or with empty data, is not written at all.
            String jobData = m_jobFiles.getOrDefault(jobfile.getName(), "");
            if (jobData.isEmpty()) {
                return;
            }
            
            // With job name "run1", "${JOBNAME}.in" becomes tempDir/run1.in.
            File filename = new File(tempDir,
                    jobfile.getName().replace(ConfigConstants.JOBNAME_PLACEHOLDER,
                            getJobname()));
            
            // Chosen by the configured encoding, as readJobFiles does. Plain text migrated from
            // older settings into a base64 job file is still written as it is.
            if (jobfile.getEncoding().filter(e -> e.equals(ConfigConstants.BASE64)).isPresent()
                    && MAEFileUtils.isBase64(jobData)) {
                MAEFileUtils.writeBase64StringToFile(filename, jobData);
            } else {
                try {
                    MAEFileUtils.writeStringToFile(filename, jobData);
                } catch (Exception e) {
                    // A failed write is printed, and the loop goes on with the next job file.
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void readJobFiles(final File tempDir) {
        m_config.getBackend().getJobFiles().forEach(jobfile -> {
            File filename = new File(tempDir,
                    jobfile.getName().replace(ConfigConstants.JOBNAME_PLACEHOLDER,
                    		getJobname()));
            
            // A missing file leaves any earlier map entry for that name unchanged.
            if (!filename.exists()) {
                return;
            }
            
            Optional<String> encoding = jobfile.getEncoding(); 
            String jobdata;
            if (encoding.isPresent()
            		&& encoding.get().equals(ConfigConstants.BASE64)) {
            	// Base64 files come back as base64 text, the form that writeJobFiles checks with
            	// isBase64 before writing.
            	jobdata = MAEFileUtils.readFileIntoBase64String(filename);
            } else {
            	jobdata = MAEFileUtils.readFileIntoString(filename);
            }
            
            m_jobFiles.put(jobfile.getName(), jobdata);
        });
    }
}
