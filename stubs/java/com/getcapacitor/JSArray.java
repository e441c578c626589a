// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to JavaScript. */
public class JSArray extends JSONArray {
}
