// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from JavaScript: its options, and the answer that goes back to the page. */
public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.options = options != null ? options : new JSONObject();
    }

    String getMethodName() {
        return methodName;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = options.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = options.opt(name);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        antworten(true, "data", data);
    }

    public void reject(String message) {
        antworten(false, "error", new JSObject().put("message", message));
    }

    private void antworten(boolean success, String key, JSObject value) {
        JSObject answer = new JSObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("success", success)
            .put(key, value);
        bridge.toPage(answer);
    }
}
