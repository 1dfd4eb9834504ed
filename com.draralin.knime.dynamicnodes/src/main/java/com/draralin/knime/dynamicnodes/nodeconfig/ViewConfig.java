/*
 * Holds the view section of a node's XML configuration as bound by JAXB: a list of views, each
 * with a display text and a pattern read from its attributes.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ViewConfig {
    @XmlElement(name = "view")
    List<View> views;
    
    public List<View> getViews() {
        return views;
    }
    
    /**
     * Calls size() directly on the list bound from the view elements, so at least one view element
     * must have been read.
     */
    public int getNumViews() {
        return views.size();
    }
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class View {
        @XmlAttribute
        private String text;
        
        @XmlAttribute
        private String pattern;
        
        public String getText() {
            return text;
        }
        
        public String getPattern() {
            return pattern;
        }
    }
}
