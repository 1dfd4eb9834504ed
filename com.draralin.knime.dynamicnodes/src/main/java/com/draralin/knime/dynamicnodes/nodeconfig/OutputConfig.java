/*
 * Holds the output port section of a node's XML configuration as bound by JAXB. It is a list of
 * ports, each with a label and a list of output types, and each type carries a file pattern.
 * getPatternForType looks up a pattern by type within one port.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class OutputConfig {
    @XmlElement(name = "port")
    List<OutPort> ports;
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OutPort {
        @XmlAttribute
        String text;
        
        @XmlElement(name = "output")
        List<Output> outputs;
        
        public String getText() {
            return text;
        }
        
        public List<Output> getOutputs() {
            return outputs;
        }
        
        /**
         * Keeps the order of the output elements, so index 0 is the first listed type.
         */
        public String[] getTypes() {
            return outputs.stream()
                    	  .map(Output::getType)
                    	  .toArray(String[]::new);
        }
        
        /**
         * Takes the first output whose type equals the argument, so a later duplicate type is
         * never reached. With outputs (csv, "*.csv") and (log, "*.log"), "log" gives "*.log" and
         * "xml" gives an empty string.
         */
        public String getPatternForType(final String type) {
        	Optional<Output> matched = outputs.stream()
        							   .filter((output) -> output.getType().equals(type))
        							   .findFirst();
        	
        	return matched.isPresent() ? matched.get().getPattern() : "";
        }
        
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Output {
            @XmlAttribute
            private String type;
            
            @XmlAttribute
            private String pattern;
            
            public String getType() {
                return type;
            }
            
            public String getPattern() {
                return pattern;
            }
        }
    }

    public List<OutPort> getPorts() {
        return ports;
    }
    
    public int getNumPorts() {
        return ports.size();
    }
}
