/*
 * Root of a node's XML configuration, bound by JAXB. The version comes from an attribute of the
 * root element, and every other field from the child element named in its annotation, including
 * the nested input, output, view, backend and description sections. Other classes read it only
 * through getters; JobFiles, for instance, asks getBackend for the job file list. A child element
 * absent from the XML leaves its field null, so any getter can return null.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class NodeConfig {
    @XmlAttribute
    private String version;
    
    @XmlElement
    private String id;
    
    @XmlElement
    private String category;
    
    @XmlElement
    private String name;
    
    /**
     * Several element names differ from the field names, such as internalname and panel_id, so the
     * XML must use the name given in the annotation.
     */
    @XmlElement(name = "internalname")
    private String internalName;
    
    @XmlElement(name = "flowvarprefix")
    private String flowVarPrefix;
    
    @XmlElement(name = "panel_class")
    private String panelClass;
    
    @XmlElement(name = "panel_id")
    private String panelId;

    @XmlElement(name = "inputconfig")
    private InputConfig inputConfig;
    
    @XmlElement(name = "outputconfig")
    private OutputConfig outputConfig;
    
    @XmlElement(name = "viewconfig")
    private ViewConfig viewConfig;

    /**
     * JobFiles reads getBackend().getJobFiles() when loading settings and when writing or reading
     * files, so those calls depend on a backend element being present.
     */
    @XmlElement
    private BackendConfig backend;
    
    @XmlElement
    private DescriptionConfig description;
    
    public String getVersion() {
        return version;
    }
    
    public String getId() {
        return id;
    }
    
    public String getCategory() {
        return category;
    }
    
    public String getName() {
        return name;
    }
    
    public String getInternalName() {
        return internalName;
    }

    public String getFlowvarPrefix() {
        return flowVarPrefix;
    }
    
    public String getPanelId() {
    	return panelId;
    }
    
    public String getPanelClass() {
    	return panelClass;
    }

    public InputConfig getInputConfig() {
        return inputConfig;
    }
    
    public OutputConfig getOutputConfig() {
        return outputConfig;
    }
    
    public ViewConfig getViewConfig() {
        return viewConfig;
    }
    
    public BackendConfig getBackend() {
        return backend;
    }
    
    public DescriptionConfig getDescription() {
        return description;
    }
}
