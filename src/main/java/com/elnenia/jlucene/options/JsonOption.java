/*
 * Contract for options given as JSON text, plus the two helpers that parse them. createJsonOption
 * instantiates the class and keeps whatever its parseJson returns. If parseJson returns null, it
 * parses the text as a JSON object and binds its keys to fields through handleJSON and
 * JLuceneOptions.setOptions.
 */
package com.elnenia.jlucene.options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

interface JsonOption {
    String getParsingErrorMessage(JSONException ex);
    JsonOption parseJson(String value) throws Exception;

    static JsonOption createJsonOption(Class<?> jsonOptionClass, String value) throws Exception {
        JsonOption option = null;
        try {
            // The class needs a public no-arg constructor; reflective failures become an
            // IOException.
            option = (JsonOption) jsonOptionClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException(e);
        }
        var parsedOption = option.parseJson(value);
        if (parsedOption == null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(value);
            } catch (JSONException ex) {
                throw new IOException(option.getParsingErrorMessage(ex));
            }
            JsonOption.handleJSON(option, jsonObject);
        } else {
            option = parsedOption;
        }
        return option;
    }

    static void handleJSON(JsonOption obj, JSONObject jsonObject) throws Exception {
        Map<String, List<String>> values = new HashMap<>();
        for (String key : jsonObject.keySet()) {
            List<String> value = new ArrayList<>();
            // Arrays become one string per element, and nested objects are serialised again. For
            // example, token_filters: [a, {b: {k: 1}}] gives the strings a and {"b":{"k":1}}, so
            // each element can be parsed again on its own.
            if (jsonObject.optJSONArray(key) != null) {
                JSONArray array = jsonObject.getJSONArray(key);
                for (int i = 0; i < array.length(); ++i) {
                    value.add(array.get(i).toString());
                }
            } else {
                value.add(jsonObject.get(key).toString());
            }
            values.put(key, value);
        }
        JLuceneOptions.setOptions(obj, values, false, true);
    }
}
