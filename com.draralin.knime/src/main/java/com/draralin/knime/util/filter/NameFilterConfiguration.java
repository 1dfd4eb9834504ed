package com.draralin.knime.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Include/exclude filter over names, stored in the settings under its own key. Names listed in
 * neither list follow the enforce option: with EnforceInclusion only the included names pass,
 * with EnforceExclusion everything not excluded passes.
 */
public class NameFilterConfiguration {

	public enum EnforceOption {
		EnforceInclusion, EnforceExclusion
	}

	/**
	 * The names of one input split into included and excluded, in input order.
	 */
	public static class FilterResult {

		private final String[] m_includes;

		private final String[] m_excludes;

		FilterResult(String[] includes, String[] excludes) {
			m_includes = includes;
			m_excludes = excludes;
		}

		public String[] getIncludes() {
			return m_includes;
		}

		public String[] getExcludes() {
			return m_excludes;
		}
	}

	private static final String KEY_INCLUDED = "included_names";

	private static final String KEY_EXCLUDED = "excluded_names";

	private static final String KEY_ENFORCE = "enforce_option";

	private final String m_configRootName;

	private String[] m_includeList = new String[0];

	private String[] m_excludeList = new String[0];

	private EnforceOption m_enforceOption = EnforceOption.EnforceExclusion;

	public NameFilterConfiguration(String configRootName) {
		m_configRootName = configRootName;
	}

	public void loadDefaults(String[] includes, String[] excludes, EnforceOption enforceOption) {
		m_includeList = includes.clone();
		m_excludeList = excludes.clone();
		m_enforceOption = enforceOption;
	}

	public EnforceOption getEnforceOption() {
		return m_enforceOption;
	}

	/**
	 * @throws InvalidSettingsException if the settings hold no complete filter under the key
	 */
	public void loadConfigurationInModel(NodeSettingsRO settings) throws InvalidSettingsException {
		NodeSettingsRO sub = settings.getNodeSettings(m_configRootName);
		String[] includes = sub.getStringArray(KEY_INCLUDED);
		String[] excludes = sub.getStringArray(KEY_EXCLUDED);
		String option = sub.getString(KEY_ENFORCE);
		try {
			loadDefaults(includes, excludes, EnforceOption.valueOf(option));
		} catch (IllegalArgumentException | NullPointerException ex) {
			throw new InvalidSettingsException("Unknown enforce option: " + option);
		}
	}

	/**
	 * Like loadConfigurationInModel, but settings without a filter leave the current one.
	 */
	protected void loadConfigurationInDialog(NodeSettingsRO settings) {
		try {
			loadConfigurationInModel(settings);
		} catch (InvalidSettingsException ex) {
			// keep the defaults
		}
	}

	public void saveConfiguration(NodeSettingsWO settings) {
		NodeSettingsWO sub = settings.addNodeSettings(m_configRootName);
		sub.addStringArray(KEY_INCLUDED, m_includeList);
		sub.addStringArray(KEY_EXCLUDED, m_excludeList);
		sub.addString(KEY_ENFORCE, m_enforceOption.name());
	}

	protected FilterResult applyTo(String[] names) {
		List<String> includeList = Arrays.asList(m_includeList);
		List<String> excludeList = Arrays.asList(m_excludeList);
		List<String> includes = new ArrayList<String>();
		List<String> excludes = new ArrayList<String>();
		for (String name : names) {
			boolean included = includeList.contains(name)
					|| (!excludeList.contains(name) && m_enforceOption == EnforceOption.EnforceExclusion);
			(included ? includes : excludes).add(name);
		}
		return new FilterResult(includes.toArray(new String[0]), excludes.toArray(new String[0]));
	}
}
