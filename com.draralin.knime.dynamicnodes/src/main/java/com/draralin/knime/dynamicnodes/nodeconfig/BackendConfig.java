/*
 * Maps the backend section of a node's XML configuration onto plain objects through JAXB field
 * access. Each field is filled straight from the child element or attribute named in its
 * annotation, with no setters. The top-level class holds the backend name, its argument string,
 * the job file list and the command replacer list, and the nested classes describe one entry of
 * each list. Getters that return Optional mark values the XML may leave out.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The backend configuration placed within <backend>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BackendConfig {
    @XmlElement
    private String name;
    
    @XmlElement
    private String args;
    
    /**
     * Each jobfile element adds one entry, in document order. JobFiles walks this list to decide
     * which settings keys and files exist.
     */
    @XmlElement(name = "jobfile")
    private List<JobFile> jobfiles;
    
    @XmlElement(name = "replace")
    private List<CommandReplacer> cmdReplacers;
    
    public String getName() {
        return name;
    }
    
    public String getArgs() {
        return args;
    }

    public List<JobFile> getJobFiles() {
        return jobfiles;
    }
    
    /**
     * Optional.ofNullable turns an unset list into an empty Optional, whereas getJobFiles returns
     * the field as it is.
     */
    public Optional<List<CommandReplacer>> getCommandReplacers() {
    	return Optional.ofNullable(cmdReplacers);
    }
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class JobFile {
        @XmlAttribute
        private String name;
        
        @XmlAttribute
        private String encoding;
        
        public String getName() {
            return name;
        }
        
        public Optional<String> getEncoding() {
        	return Optional.ofNullable(encoding);
        }
    }
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CommandReplacer {
    	@XmlAttribute
    	private String type;
    	
    	@XmlAttribute
    	private String name;
    	
    	@XmlAttribute
    	private String value;
    	
    	@XmlAttribute(name = "value_type")
    	private String valueType;
    	
    	public String getType() {
    		return type;
    	}
    	
    	public String getName() {
    		return name;
    	}
    	
    	public String getValue() {
    		return value;
    	}

    	public Optional<String> getValueType() {
    		return Optional.ofNullable(valueType);
    	}
    }
}
