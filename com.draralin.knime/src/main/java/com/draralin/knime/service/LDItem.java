/*
 * Holds a name and an integer id read once from a JSON object; a missing key throws JSONException
 * in the constructor.
 */
package com.draralin.knime.service;

import org.json.JSONObject;

public class LDItem {
	
	public static final String NAME = "name";
	public static final String ID = "id";
	
	private String m_name;
	private int m_id;
	
	
	public LDItem(JSONObject ldItem) {
		m_name = ldItem.getString(NAME);
		m_id = ldItem.getInt(ID);
	}


	public String getName() {
		return m_name;
	}


	public int getId() {
		return m_id;
	}
	
}
