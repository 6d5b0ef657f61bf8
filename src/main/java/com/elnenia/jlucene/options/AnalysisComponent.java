/*
 * Shared parser for one analysis component, such as a char filter. The component is given either
 * as a bare component name or as a one-key JSON object whose value holds string parameters.
 * Subclasses supply the name-to-component map and the option name used in errors. parseJson fills
 * component and params and returns this, so JsonOption.createJsonOption keeps that result and does
 * not run the generic field binder.
 */
package com.elnenia.jlucene.options;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AnalysisComponent implements JsonOption, OptionValidator {
    /**
     * Parameter values are stored as strings: for a known name N, {N: {k: 2}} yields k="2".
     */
    Map<String, String> params = new HashMap<>();
    AnalysisComponentEnum component;

    abstract Map<String, AnalysisComponentEnum> getComponentMap();
    abstract String getComponentName();

    @Override
    public JsonOption parseJson(String value) throws IOException {
        try {
            parserAnalysisComponent(value);
        } catch(JSONException e) {
            // The message names the option kind and quotes the raw value; the JSONException text
            // itself is not included.
            throw new IOException("%s: ['%s']".formatted(getParsingErrorMessage(e), value));
        }
        return this;
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Invalid '%s' configuration".formatted(getComponentName());
    }

    public void parserAnalysisComponent(String value) throws JSONException {

        Map<String, AnalysisComponentEnum> map = getComponentMap();

        // If no parameters then it's just the first arg
        if (map.containsKey(value)) {
            this.component = map.get(value);
            return;
        }

        var jsonObject = new JSONObject(value);
        Set<String> keys = jsonObject.keySet();
        // Exactly one key is accepted, so both {} and an object naming two components fail here.
        if (keys.size() != 1) {
            throw new JSONException("Invalid number (%d) of components found in '%s'".formatted(keys.size(), value));
        }
        String componentString = keys.iterator().next();

        if (!map.containsKey(componentString)) {
            throw new JSONException("Invalid analysis component '%s' found".formatted(componentString));
        }
        this.component = map.get(componentString);
        var nestedConfig = jsonObject.optJSONObject(componentString);
        // A key whose value is not an object, such as {N: 5}, is rejected.
        if (nestedConfig == null) {
            throw new JSONException("Invalid analyzer configuration: '%s' for '%s'".formatted(jsonObject, componentString));
        }
        for (String param: nestedConfig.keySet()) {
            // A single blocked parameter rejects the whole configuration rather than being
            // dropped.
            if (!this.component.isBlockedParam(param)) {
                this.params.put(param, nestedConfig.get(param).toString());
            } else {
                throw new JSONException("Invalid analyzer configuration: '%s' for '%s'".formatted(jsonObject, componentString));
            }
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public void validate() throws Exception {
        if (component == null) {
            throw new IOException("Invalid '%s' configuration".formatted(getComponentName()));
        }
    }
}
