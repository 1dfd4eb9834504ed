package com.draralin.knime.dynamicnodes.nodeconfig;

public class ConfigConstants {
    /** Placeholder which will be replaced by the job name. */
    public static final String JOBNAME_PLACEHOLDER = "${JOBNAME}";
    
    public static final String POS_ARG_1 = "%POS1%";
    
    /** Indicator for an input port. */
    public static final String INPORT = "inport";
    
    /** Indicator for an output port. */
    public static final String OUTPORT = "outport";
    
    /**
     * Job file encoding value that makes JobFiles read the file into a Base64 string instead of
     * plain text.
     */
    public static final String BASE64 = "base64";
    
    /** Indicator for a regular command line argument. */
    public static final String ARG = "arg";
    
    /** An argument option which will be connected to the next element. */
    public static final String OPTION = "option";
}
