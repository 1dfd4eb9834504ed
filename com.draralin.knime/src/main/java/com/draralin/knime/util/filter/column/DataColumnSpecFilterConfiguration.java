package com.draralin.knime.util.filter.column;

import com.draralin.knime.util.filter.NameFilterConfiguration;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.NodeSettingsRO;

/**
 * Name filter over the columns of a table spec.
 */
public class DataColumnSpecFilterConfiguration extends NameFilterConfiguration {

	public DataColumnSpecFilterConfiguration(String configRootName) {
		super(configRootName);
	}

	/**
	 * Splits the column names of the spec into included and excluded.
	 */
	public FilterResult applyTo(DataTableSpec spec) {
		return applyTo(spec.getColumnNames());
	}

	public void loadConfigurationInDialog(NodeSettingsRO settings, DataTableSpec spec) {
		loadConfigurationInDialog(settings);
	}
}
