// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's activity: a WebView as its content, the bridge, and the app's page loaded. */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    protected Bridge bridge;

    /** Call before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView, pluginClasses);
        webView.loadUrl(serverUrl());
    }

    /** server.url of capacitor.config.json; without one, the packaged page. */
    private String serverUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                .optJSONObject("server");
            if (server != null && server.has("url")) {
                return server.getString("url");
            }
        } catch (IOException | JSONException e) {
            Log.e("Capacitor", "capacitor.config.json not readable", e);
        }
        return "https://localhost/";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
