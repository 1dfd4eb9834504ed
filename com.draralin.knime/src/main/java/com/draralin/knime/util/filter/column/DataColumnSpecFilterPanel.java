/*
 * Feeds the columns of a table spec into the generic include/exclude panel, naming and showing
 * each column by its column name.
 */
package com.draralin.knime.util.filter.column;

import java.util.LinkedHashMap;
import java.util.Map;

import com.draralin.knime.util.filter.NameFilterPanel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;

/**
 * Include/exclude panel over the columns of a table spec.
 */
public class DataColumnSpecFilterPanel extends NameFilterPanel<DataColumnSpec> {

	/**
	 * A LinkedHashMap keeps the column order, so both lists follow the spec. The key is taken from
	 * the display spec, and a later column with the same name replaces an earlier one.
	 */
	public void loadConfiguration(DataColumnSpecFilterConfiguration config, DataTableSpec spec) {
		Map<String, DataColumnSpec> entries = new LinkedHashMap<String, DataColumnSpec>();
		for (DataColumnSpec cspec : spec) {
			DataColumnSpec displaySpec = getDisplaySpec(cspec);
			entries.put(getNameForT(displaySpec), displaySpec);
		}
		loadConfiguration(config, entries);
	}

	public void saveConfiguration(DataColumnSpecFilterConfiguration config) {
		super.saveConfiguration(config);
	}

	/**
	 * @return the spec the lists hold for a column of the input
	 */
	protected DataColumnSpec getDisplaySpec(DataColumnSpec cspec) {
		return cspec;
	}

	@Override
	protected String getNameForT(DataColumnSpec dcs) {
		return dcs.getName();
	}

	@Override
	protected String getDisplayNameForT(DataColumnSpec dcs) {
		return dcs.getName();
	}
}
