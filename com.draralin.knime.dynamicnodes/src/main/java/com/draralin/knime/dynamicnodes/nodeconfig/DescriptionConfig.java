/*
 * Binds the shortdesc and intro child elements of a node description to two string fields by JAXB
 * field access; the fields have getters but no setters, and an element that is absent leaves its
 * field null.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The node description placed within <description>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DescriptionConfig {
    @XmlElement(name = "shortdesc")
    private String shortDesc;
    
    @XmlElement
    private String intro;
    
    public String getShortDesc() {
        return shortDesc;
    }
    
    public String getIntro() {
        return intro;
    }
}
