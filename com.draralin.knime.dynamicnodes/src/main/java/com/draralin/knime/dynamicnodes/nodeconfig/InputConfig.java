/*
 * Holds the input port section of a node's XML configuration as bound by JAXB. It is a list of
 * ports, each with a label and the list of input types and file extensions it accepts.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class InputConfig {
    @XmlElement(name = "port")
    List<InPort> ports;
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class InPort {
        @XmlAttribute
        String text;
        
        @XmlElement(name = "input")
        List<Input> inputs;
        
        public String getText() {
            return text;
        }
        
        public List<Input> getInputs() {
            return inputs;
        }
        
        /**
         * Keeps the order of the input elements, so index 0 is the first listed type. For inputs
         * of type "csv" and "tsv" it returns ["csv", "tsv"].
         */
        public String[] getTypes() {
            return inputs.stream()
                         .map(Input::getType)
                         .toArray(String[]::new);
        }
        
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Input {
            @XmlAttribute
            private String type;
            
            @XmlAttribute
            private String ext;
            
            public String getType() {
                return type;
            }
            
            public String getExt() {
                return ext;
            }
        }
    }

    public List<InPort> getPorts() {
        return ports;
    }
    
    /**
     * Calls size() directly on the bound list, so at least one port element must have been read
     * for this to return a count.
     */
    public int getNumPorts() {
        return ports.size();
    }
}
