// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object handed to JavaScript; put throws nothing checked. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
