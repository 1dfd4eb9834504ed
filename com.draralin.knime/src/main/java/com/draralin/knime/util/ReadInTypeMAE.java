package com.draralin.knime.util;

import java.util.TreeMap;
import java.util.Vector;

/**
 * Plain holder with public fields that any caller may change. Every instance starts from the
 * defaults set in the constructor.
 */
public class ReadInTypeMAE  {
    public String typeName;
    public int outputNumber;
    public Vector<String> columnNames;
    public Object[] colNameArray;
    public Object[] colNumberArray;
    public Vector<Integer> colNumberList;
    public String createTableMapping;
    public int colPlace;
    /**
     * Created here, not in the constructor, so it is never null. The TreeMap iterates in ascending
     * key order.
     */
    public TreeMap<Integer,Object> columnData = new TreeMap<Integer,Object>();
    public Integer currUniqueVal;
    public TreeMap<Integer,String> currColumnData;
    public Integer parentReadInTypeMAEuniqueVal;
    
    /**
     * This class is used to store all the pertinent information related to each MAE file type 
     * that one either reads from an input port OR writes out from an output port.
     * 
     * Each ReadInTypeMAE object represents an MAE type required to read in from an input port.
     * Note that there can be multiple ReadInTypeMAEs read in from an input port.
     * 
     * In addition, there can be multiple ReadInTypeMAE objects required to write out to an output port.
     * Note that multiple ReadInTypeMAEs can write out to an output port.
     * 
     * Here is the available information this class will store:
     * - all the column Names for the typeName passed in
     * - all the column numbers for that column
     * - where to write it (if it is an output node)
     * - the default mapping (if not a given, the next available column number will be provided)
     * - actual data itself so that it can be written when needed to a file OR port
     * - a Current Column mapping which is used as a pointer to with each default/actual mapping
     * 
     */
    
    public ReadInTypeMAE()
    {
     // The vectors start empty so callers can append at once. The arrays, mapping, unique values
     // and currColumnData stay null until set, so check them before use. colPlace starts at -1
     // rather than 0.
     this.typeName = null;
     this.outputNumber = 0;
     this.columnNames = new Vector<String>();    
     this.colNameArray = null;
     this.colNumberArray = null;
     this.colNumberList = new Vector<Integer>();
     this.createTableMapping = null;
     this.colPlace = -1;
     this.currUniqueVal = null;
     this.currColumnData = null;
     this.parentReadInTypeMAEuniqueVal = null;
    }
    

}
