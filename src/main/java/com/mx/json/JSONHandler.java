package com.mx.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the parsed body of a JSON resource: an object or an array.
 */
public interface JSONHandler {
    void parse(JSONObject jo) throws JSONException;

    void parse(JSONArray ja) throws JSONException;
}
