// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the page to the plugins: the page posts {callbackId, pluginId, methodName, options} to
 * window.androidBridge, the plugin's method runs on the main thread, and its answer goes back to
 * window.Capacitor.fromNative.
 */
public class Bridge {

    private static final String TAG = "Capacitor";

    private final Activity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final SparseArray<Runnable> permissionResults = new SparseArray<>();
    private int nextRequestCode = 9000;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + pluginClass.getName() + " can't be created", e);
            }
            plugin.attach(this);
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    Activity getActivity() {
        return activity;
    }

    /** Called by the page's JavaScript (on a WebView thread). */
    @JavascriptInterface
    public void postMessage(String json) {
        // Plugin methods run on the main thread in this stub, unlike Capacitor, which runs them on
        // its own background plugin thread.
        mainHandler.post(() -> {
            try {
                JSONObject message = new JSONObject(json);
                String pluginId = message.optString("pluginId");
                PluginCall call = new PluginCall(this, message.optString("callbackId"), pluginId,
                    message.optString("methodName"), message.optJSONObject("options"));
                run(plugins.get(pluginId), call);
            } catch (JSONException e) {
                Log.e(TAG, "message from the page is no JSON: " + json, e);
            }
        });
    }

    private void run(Plugin plugin, PluginCall call) {
        Method method = null;
        try {
            method = plugin != null ? plugin.getClass().getMethod(call.getMethodName(), PluginCall.class) : null;
        } catch (NoSuchMethodException e) {
            // answered below
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("not implemented: " + call.getMethodName());
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    void toPage(JSObject answer) {
        Log.d(TAG, "to page: " + answer);
        webView.evaluateJavascript("window.Capacitor.fromNative(" + answer + ")", null);
    }

    int awaitPermissionResult(Runnable onResult) {
        int requestCode = nextRequestCode++;
        permissionResults.put(requestCode, onResult);
        return requestCode;
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable onResult = permissionResults.get(requestCode);
        if (onResult != null) {
            permissionResults.remove(requestCode);
            onResult.run();
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
