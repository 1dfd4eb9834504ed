/*
 * Builds appended KNIME columns by passing each row, with the stored column names, to the model's
 * getCells; the false superclass flag turns off concurrent row processing.
 */
package com.draralin.knime.util;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.container.AbstractCellFactory;

public class SchrodMultiCellFactory extends AbstractCellFactory {
	
	SchroNodeModel model = null;
	List<String> colNames = new ArrayList<String>();
	
	public SchrodMultiCellFactory(SchroNodeModel model, DataColumnSpec[] specs, List<String> colNames) { 
		super(false, specs);
		this.model = model;
		// The caller's list is kept, not copied, so later changes to it alter every later getCells
		// call.
		this.colNames = colNames;
	}

    public DataCell[] getCells(DataRow row) {
        return this.model.getCells(row, colNames);
    }
}
