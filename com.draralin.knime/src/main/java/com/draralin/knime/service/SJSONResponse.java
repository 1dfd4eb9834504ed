/*
 * Parses a JSON reply text and offers typed accessors for its "status", "message" and "data"
 * fields. The constructor throws JSONException on text that cannot be parsed, while create()
 * prints the stack trace and returns an empty Optional instead. Each accessor reads its field on
 * call and throws JSONException when it is missing or of the wrong type, so callers pick the
 * accessor that matches the data shape of their request.
 */
package com.draralin.knime.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.knime.core.node.NodeLogger;

public class SJSONResponse {
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	public static final String DATA = "data";
	
	private static final NodeLogger logger = NodeLogger.getLogger(SJSONResponse.class);

	private JSONObject m_response;

	
	public SJSONResponse(String resposne) throws JSONException {
		m_response = new JSONObject(resposne);
	}
	

	public static Optional<SJSONResponse> create(String response) {
		SJSONResponse jsonResponse = null;
		try {
			jsonResponse = new SJSONResponse(response);
		} catch (JSONException jex) {
			jex.printStackTrace();
		}
		return Optional.ofNullable(jsonResponse);
	}
	
	
	public boolean success() {
		// Status 0 means success and 1 means failure; any other value makes both success() and
		// failure() false.
		if (this.status() == SUCCESS) {
			return true;
		}
		return false;
	}
	

	public boolean failure() {
		if (this.status() == FAILURE) {
			return true;
		}
		return false;
	}
	

	public int status() {
		return m_response.getInt(STATUS);
	}
	

	public String message() {
		return m_response.getString(MESSAGE);
	}
	

	public Object data() {
		return m_response.get(DATA);
	}
	

	public JSONObject jsonObjectData() {
		return m_response.getJSONObject(DATA);
	}
	

	public JSONArray jsonArrayData() {
		return m_response.getJSONArray(DATA);
	}
	
	/**
	 * Every array element must be a string; order is kept, so ["a","b"] gives the list [a, b].
	 */
	public List<String> stringListData() {
		JSONArray itemsArr = m_response.getJSONArray(DATA);
		List <String> items = new ArrayList<>();
		for(int idx=0; idx < itemsArr.length(); idx++) {
			items.add(itemsArr.getString(idx));
		}
		return items;
	}

	public String stringData() {
		return m_response.getString(DATA);
	}
	

	public int intData() {
		return m_response.getInt(DATA);
	}
	

	public boolean boolData() {
		return m_response.getBoolean(DATA);
	}
}
