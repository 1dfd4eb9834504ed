package com.draralin.knime.node.glideliganddocking;

/**
 * This class provides common constants needed to be shared by node model and dialog
 *  
 */
public class GlideLigandDockingConstants {

    /**
     * Glide input text with one keyword and value per line; every line, including the last, ends
     * in a newline.
     */
    public static String DEFAULT_INPUT =     "GRIDFILE    defaultjob_grid.zip\n" +
                                         "LIGANDFILE    defaultjob_ligs.maegz\n" +
                                             "PRECISION    SP\n";
   
}
