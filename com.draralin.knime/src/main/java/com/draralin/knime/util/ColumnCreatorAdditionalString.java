package com.draralin.knime.util;

import org.knime.core.data.DataColumnSpecCreator;

/**
 * This class contains a DataColumnSpecCreator and additional Strings
 * for column names .
 */
public class ColumnCreatorAdditionalString {
    
    /**
     * The fields are public and mutable. The constructor sets all three without null checks.
     */
    public String columnName = null;
    public String addString = null;
    public DataColumnSpecCreator dcsc;
    
    /**
     * @param dc the column spec creator
     * @param cN the column name
     * @param aS the additional string
     */
    public ColumnCreatorAdditionalString(DataColumnSpecCreator dc, String cN, String aS) {
        dcsc = dc;
        columnName = cN;
        addString = aS;
    }
}
