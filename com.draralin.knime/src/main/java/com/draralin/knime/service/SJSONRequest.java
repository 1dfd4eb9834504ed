/*
 * Builds a JSON request holding a "name" and optional "data", sends its text through PythonService
 * and wraps the reply. send() gives an empty Optional, after logging a warning, when the reply is
 * blank or is not parseable JSON. A parsed reply whose status marks failure is logged but still
 * returned, so callers check the status themselves.
 */
package com.draralin.knime.service;

import com.draralin.knime.util.PythonService;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.knime.core.node.NodeLogger;

public class SJSONRequest {
    public static final NodeLogger logger = NodeLogger.getLogger(SJSONRequest.class);

    public static final String NAME = "name";
    public static final String DATA = "data";

    private JSONObject m_request;
    private JSONObject m_data;


    public SJSONRequest(String name) {
        this.m_request = new JSONObject();
        this.m_request.put(NAME, name);
        this.m_data = null;
    }


    public static SJSONRequest create(String name) {
        return new SJSONRequest(name);
    }


    public void addData(String data) {
        m_request.put(DATA, data);
    }


    public void addData(String key, String value) {
        if (m_data == null) {
            m_data = new JSONObject();
            // The nested object is put into the request only on the first keyed call; later keys
            // go into that same object, while addData(String) sets "data" to a plain string
            // instead.
            m_request.put(DATA, m_data);
        }
        m_data.put(key, value);
    }


    public Optional<SJSONResponse> send() {
        return send(true, true);
    }


    public Optional<SJSONResponse> send(boolean logRequest, boolean logResponse) {
        SJSONResponse response;
        String request = m_request.toString();
        String responseStr = PythonService.sendRequest(request, logRequest, logResponse);
        // With request logging off, warnings show only the request name rather than the whole
        // request body.
        String requestToLog = logRequest ? request : m_request.getString(NAME);
        if (responseStr.isBlank()) {
            logger.warnWithFormat("Request \'%s\' got an empty response", requestToLog);
            return Optional.empty();
        }
        
        try {
            response = new SJSONResponse(responseStr);
        } catch (JSONException jEx) {
            logger.warnWithFormat("Request \'%s\': %s", requestToLog, jEx.getMessage());
            return Optional.empty();
        }
        // failure() matches status 1 only, so any other non-zero status is returned with no
        // warning.
        if (response.failure()) {
            logger.warn(response.message());
        }
        return Optional.of(response);
    }
}
