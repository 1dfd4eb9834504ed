/*
 * Adds one new column to a table by asking a SchroNodeModel for each row's cell, using the name of
 * the new column's spec to say which value is wanted.
 */
package com.draralin.knime.util;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.container.SingleCellFactory;

	public class SchrodSingleCellFactory extends SingleCellFactory {
		SchroNodeModel model = null;
		String columnName = null;
		
		public SchrodSingleCellFactory(SchroNodeModel model, DataColumnSpec newColSpec) {
			super(false /* not processed concurrently */, newColSpec);
			this.model = model;
			columnName = newColSpec.getName();
		}
		
		/**
		 * Each row is passed on with the column name saved from the spec in the constructor, so
		 * the model decides every cell's value.
		 */
		public DataCell getCell(DataRow row) {
			return this.model.getCell(row, this.columnName);				
		}
	}
