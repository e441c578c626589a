// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Base class of every plugin; the bridge creates it and hands it the context, activity and itself. */
public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Set<String> refusedAliases = new HashSet<>();

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    /** Keeps the call; every later event of that name answers it. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", "");
        // Listeners can only be added in this stub; Capacitor's Plugin also offers removeListener
        // and removeAllListeners to the page.
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null) {
            for (PluginCall call : calls) {
                call.resolve(data);
            }
        }
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Never gives PROMPT_WITH_RATIONALE, a state Capacitor also has.
                return refusedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer runs the named @PermissionCallback. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        int requestCode = bridge.awaitPermissionResult(() -> {
            if (getPermissionState(alias) != PermissionState.GRANTED) {
                refusedAliases.add(alias);
            }
            runPermissionCallback(callbackName, call);
        });
        getActivity().requestPermissions(permissionStrings(alias), requestCode);
    }

    private void runPermissionCallback(String callbackName, PluginCall call) {
        try {
            Method method = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!method.isAnnotationPresent(PermissionCallback.class)) {
                throw new NoSuchMethodException(callbackName + " is not a @PermissionCallback");
            }
            method.setAccessible(true);
            method.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("unknown permission alias " + alias);
    }
}
