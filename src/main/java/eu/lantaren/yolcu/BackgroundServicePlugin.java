/*
 * Connects JavaScript in the WebView to Android features that a background service and the app
 * need. It starts and stops BackgroundVoiceService through intents and keeps a telephony
 * call-state listener that forwards call state to a global JavaScript function. It exposes
 * permission and system-settings helpers, audio routing for calls, a mock-location check, SIM
 * country and bonded Bluetooth devices. The static aktuell reference lets code outside the plugin
 * push funkTaste and funkGelb events while an instance is loaded. Several settings go into the
 * shared preferences file named by BackgroundVoiceService.PREFS_NAME.
 */
package eu.lantaren.yolcu;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;
import java.util.Locale;

@CapacitorPlugin(
    name = "BackgroundService",
    permissions = {
        @Permission(
            alias = "phoneState",
            strings = { Manifest.permission.READ_PHONE_STATE }
        )
    }
)
public class BackgroundServicePlugin extends Plugin {

    private static final String TAG = "YolcuBackground";

    /** Aktuelle Plugin-Instanz für Service → JS-Call. */
    private static BackgroundServicePlugin aktuell = null;

    // The telephony manager is created lazily on the first successful detection start and kept for
    // later unregistering.
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    // Prevents registering a second listener, and together with lastKnownOnRealCall lets a
    // repeated start replay the current state.
    private boolean phoneStateListenerActive = false;
    private boolean lastKnownOnRealCall = false;
    // Posts to the main looper because WebView.evaluateJavascript must run on the UI thread, while
    // the call-state callback and plugin methods may arrive on other threads.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Publishes this instance for the static funkTasteMelden and funkGelbMelden methods.
        aktuell = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the reference only if it still points to this instance, so a newer instance
        // registered in the meantime is not dropped.
        if (aktuell == this) {
            aktuell = null;
        }
        stopForegroundCallDetection();
        super.handleOnDestroy();
    }

    /**
     * Leitet Drücken oder Loslassen der Bluetooth-Funktaste an das JavaScript
     * (WebView) weiter.
     *
     * @param pressed true bei Tastendruck, false beim Loslassen
     * @return true wenn die Meldung angekommen ist
     */
    public static boolean funkTasteMelden(boolean pressed) {
        // Returns false when no plugin is loaded, so the caller knows the event reached no
        // JavaScript listener.
        BackgroundServicePlugin instanz = BackgroundServicePlugin.aktuell;
        if (instanz == null) {
            return false;
        }
        JSObject daten = new JSObject();
        daten.put("pressed", pressed);
        instanz.notifyListeners("funkTaste", daten);
        return true;
    }

    /** Bluetooth-Funktaste (gelb): meldet den Druck an das JavaScript. */
    public static boolean funkGelbMelden() {
        BackgroundServicePlugin instanz = BackgroundServicePlugin.aktuell;
        if (instanz == null) return false;
        instanz.notifyListeners("funkGelb", new JSObject());
        return true;
    }

    /**
     * Startet die echte Anruferkennung (Telefonie) im Vordergrund.
     * Benötigt READ_PHONE_STATE.
     */
    private void startForegroundCallDetection() {
        if (phoneStateListenerActive) {
            // A repeated start registers nothing new but re-sends the last known state, so
            // JavaScript returning to the foreground is brought up to date.
            notifyRealCallState(lastKnownOnRealCall);
            return;
        }

        // Without the permission this returns silently. phoneStatePermCallback calls it again once
        // the user grants access.
        if (getPermissionState("phoneState") != PermissionState.GRANTED) {
            Log.i(TAG, "READ_PHONE_STATE nicht erteilt - echte Anruferkennung im Vordergrund übersprungen");
            return;
        }

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager == null) {
            return;
        }

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Any state other than idle, that is ringing or off-hook, counts as a real call.
                lastKnownOnRealCall = (state != TelephonyManager.CALL_STATE_IDLE);
                Log.i(TAG, "Anrufstatus (Telefonie) geändert: " + state + " -> echter Anruf aktiv=" + lastKnownOnRealCall);
                notifyRealCallState(lastKnownOnRealCall);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        phoneStateListenerActive = true;
        Log.i(TAG, "Echte Anruferkennung (Telefonie, Vordergrund) gestartet");
    }

    private void stopForegroundCallDetection() {
        // LISTEN_NONE unregisters the listener. The flags are reset even when nothing was
        // registered, so the next start registers afresh.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = null;
        phoneStateListenerActive = false;
    }

    // --- Berechtigung für den Vordergrund ---

    @PluginMethod
    public void isPhoneStatePermissionGranted(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", getPermissionState("phoneState") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void requestPhoneStatePermission(PluginCall call) {
        // An already granted permission resolves immediately without starting detection; start and
        // enterForeground start it in that case.
        if (getPermissionState("phoneState") == PermissionState.GRANTED) {
            call.resolve();
            return;
        }
        requestPermissionForAlias("phoneState", call, "phoneStatePermCallback");
    }

    @PermissionCallback
    private void phoneStatePermCallback(PluginCall call) {
        // Detection starts only after a grant, and the call resolves either way, so JavaScript
        // must re-check the state with isPhoneStatePermissionGranted.
        if (getPermissionState("phoneState") == PermissionState.GRANTED) {
            startForegroundCallDetection();
        }
        call.resolve();
    }

    /**
     * Meldet den tatsächlichen Telefonieanrufstatus direkt an die Vordergrund-WebView.
     */
    private void notifyRealCallState(boolean onRealCall) {
        mainHandler.post(() -> {
            try {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv == null) return;
                // The script calls window.__yolcuRealCallState only if it is a function and
                // returns 'aufgerufen', 'FEHLT' or an error string. That result is logged, so a
                // missing handler shows up in the log instead of throwing.
                String js = "(function(){try{var has=typeof window.__yolcuRealCallState==='function';"
                          + "if(has)window.__yolcuRealCallState(" + (onRealCall ? "true" : "false") + ");"
                          + "return has?'aufgerufen':'FEHLT';}catch(e){return 'FEHLER:'+e;}})()";
                wv.evaluateJavascript(js, res -> Log.i(TAG, "__yolcuRealCallState(" + onRealCall + ") an Vordergrund-JS gesendet, Rückgabe=" + res));
            } catch (Exception e) {
                Log.e(TAG, "__yolcuRealCallState konnte nicht an Vordergrund-JS gesendet werden", e);
            }
        });
    }

    /**
     * Aufgerufen vom JavaScript; startet den Dienst, sofern das Mikrofon erlaubt
     * oder laut JS bereit ist.
     */
    @PluginMethod
    public void start(PluginCall call) {
        // Both flags default to false. locationReady is only logged and does not affect whether
        // the service starts.
        boolean micReady = call.getBoolean("micReady", false);
        boolean locationReady = call.getBoolean("locationReady", false);
        Log.i(TAG, "JS rief start() auf: micReady=" + micReady + " locationReady=" + locationReady);

        boolean needsMicPermission = ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED;

        // The service is skipped only when RECORD_AUDIO is not granted and JavaScript did not
        // report micReady. For example, permission missing with micReady true still starts it.
        if (needsMicPermission && !micReady) {
            Log.i(TAG, "Hintergrunddienst NICHT gestartet - Berechtigungen noch nicht geklärt");
            JSObject ret = new JSObject();
            ret.put("started", false);
            call.resolve(ret);
            return;
        }

        // A null action starts the service without an action string.
        startService(null);
        startForegroundCallDetection();

        JSObject ret = new JSObject();
        ret.put("started", true);
        call.resolve(ret);
    }

    /** Beendet die Anruferkennung und stoppt den Hintergrunddienst. */
    @PluginMethod
    public void stop(PluginCall call) {
        Log.i(TAG, "JS rief stop() auf");
        stopForegroundCallDetection();
        // The stop request is delivered to the running service as ACTION_STOP through
        // startService, and the service handles its own shutdown.
        Intent intent = new Intent(getContext(), BackgroundVoiceService.class);
        intent.setAction(BackgroundVoiceService.ACTION_STOP);
        getContext().startService(intent);
        call.resolve();
    }

    /**
     * Explizites Event vom JS bei echtem Wechsel in den Hintergrund.
     */
    @PluginMethod
    public void enterBackground(PluginCall call) {
        Log.i(TAG, "JS rief enterBackground() auf");
        // Call detection is not stopped here, so the telephony listener keeps running while the
        // app is in the background.
        startService(BackgroundVoiceService.ACTION_ENTER_BACKGROUND);
        call.resolve();
    }

    /** Explizites Event vom JS bei echtem Wechsel in den Vordergrund. */
    @PluginMethod
    public void enterForeground(PluginCall call) {
        Log.i(TAG, "JS rief enterForeground() auf");
        startService(BackgroundVoiceService.ACTION_ENTER_FOREGROUND);
        startForegroundCallDetection();
        call.resolve();
    }

    private void startService(String action) {
        try {
            Intent intent = new Intent(getContext(), BackgroundVoiceService.class);
            if (action != null) {
                intent.setAction(action);
            }
            // From API 26 a foreground-service start is required for a background start. A refused
            // start is caught and logged, so the plugin call still resolves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        } catch (Exception e) {
            // Lehnt das System den Start ab, laeuft die App ohne Hintergrunddienst weiter.
            Log.e(TAG, "Dienst konnte nicht gestartet werden (action=" + action + ")", e);
        }
    }

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as not ignoring.
        boolean ignoring = powerManager != null
            && powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
        JSObject ret = new JSObject();
        ret.put("ignoring", ignoring);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only opens the system dialog and resolves at once without waiting for the user's choice,
        // so JavaScript must query isIgnoringBatteryOptimizations afterwards.
        getContext().startActivity(intent);
        call.resolve();
    }

    /**
     * Prüft, ob der neueste bekannte Standort von einem Mock-Anbieter stammt.
     */
    @PluginMethod
    public void checkMockLocation(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Either fine or coarse location permission is enough to read last known locations.
            boolean canReadLocation = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;

            LocationManager locationManager = canReadLocation
                ? (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)
                : null;

            Location bestLocation = null;
            if (locationManager != null) {
                // Only enabled providers are asked, and the location with the largest getTime, the
                // newest, wins across them.
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers) {
                    try {
                        Location location = locationManager.getLastKnownLocation(provider);
                        if (location != null
                            && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
                            bestLocation = location;
                        }
                    } catch (SecurityException ignored) {
                        // Berechtigung wurde gerade entzogen.
                    }
                }
            }

            // With no location the isMock key is absent rather than false, so JavaScript must
            // treat a missing key as unknown. API 31 and later use isMock; older versions use
            // isFromMockProvider.
            if (bestLocation != null) {
                boolean isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? bestLocation.isMock()
                    : bestLocation.isFromMockProvider();
                ret.put("isMock", isMock);
            }
        } catch (Exception error) {
            Log.e(TAG, "checkMockLocation fehlgeschlagen", error);
        }
        // Errors are only logged, and the call always resolves, possibly with an empty object.
        call.resolve(ret);
    }

    // --- Einblenden ueber andere Apps (fuer den schwebenden PTT-Knopf) ---

    @PluginMethod
    public void isOverlayPermissionGranted(PluginCall call) {
        boolean granted = Settings.canDrawOverlays(getContext());
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        // Genau wie bei requestIgnoreBatteryOptimizations oben: einfach nur die
        // Einstellungsseite oeffnen.
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getContext().getPackageName())
        );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    /** Speichert die Benutzerkennung der aktuellen Sitzung. */
    @PluginMethod
    public void setCurrentUserId(PluginCall call) {
        // A missing userId stores -1 rather than removing the entry; clearCurrentUserId is the
        // method that removes it.
        int id = call.getInt("userId", -1);
        getContext().getSharedPreferences(
            BackgroundVoiceService.PREFS_NAME, Context.MODE_PRIVATE
        ).edit().putInt(BackgroundVoiceService.PREF_CURRENT_USER_ID, id).apply();
        call.resolve();
    }

    /**
     * Schaltet FLAG_KEEP_SCREEN_ON am Fenster der Activity ein oder aus.
     */
    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        Activity activity = getActivity();
        if (activity != null) {
            // The window flag must be changed on the UI thread, so the call resolves before the
            // change is applied. Without an activity, nothing changes but the call still resolves.
            activity.runOnUiThread(() -> {
                if (enabled) {
                    activity.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    );
                } else {
                    activity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    );
                }
            });
        }
        call.resolve();
    }

    @PluginMethod
    public void clearCurrentUserId(PluginCall call) {
        getContext().getSharedPreferences(
            BackgroundVoiceService.PREFS_NAME, Context.MODE_PRIVATE
        ).edit().remove(BackgroundVoiceService.PREF_CURRENT_USER_ID).apply();
        call.resolve();
    }

    /**
     * Legt fest, ob der schwebende Klick-Knopf über anderen Apps erscheinen darf.
     */
    @PluginMethod
    public void setFloatingPttEnabled(PluginCall call) {
        // A missing "enabled" value stores false, which disables the floating button.
        boolean enabled = call.getBoolean("enabled", false);
        getContext().getSharedPreferences(
            BackgroundVoiceService.PREFS_NAME,
            Context.MODE_PRIVATE
        ).edit().putBoolean(
            BackgroundVoiceService.PREF_FLOATING_PTT_ENABLED,
            enabled
        ).apply();
        call.resolve();
    }


    /**
     * Liefert das Land der SIM-Karte, ersatzweise das des Netzes, in Grossbuchstaben.
     */
    @PluginMethod
    public void getSimCountry(PluginCall call) {
        JSObject ret = new JSObject();
        // The SIM country is preferred and the network country is used only when the SIM value is
        // null or empty. For example, a SIM value "de" gives "DE"; with neither available, an
        // empty string is returned.
        String value = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String simCountry = telephonyManager.getSimCountryIso();
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (simCountry != null && !simCountry.isEmpty()) {
                    value = simCountry;
                } else if (networkCountry != null) {
                    value = networkCountry;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Land der SIM nicht lesbar: " + e.getMessage());
        }
        ret.put("country", value.toUpperCase(Locale.ROOT));
        call.resolve(ret);
    }

    /**
     * Listet die bereits per Bluetooth gekoppelten Geräte. Diese Liste speist den
     * Abschnitt "Funktaste" in den Einstellungen.
     */
    @PluginMethod
    public void listPairedBluetooth(PluginCall call) {
        JSObject ret = new JSObject();
        JSArray devices = new JSArray();
        try {
            // Android 12+ braucht BLUETOOTH_CONNECT, sonst kommt bei den
            // gekoppelten Geräten eine SecurityException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                // On Android 12 and later without BLUETOOTH_CONNECT, the result is permission
                // false with an empty list.
                ret.put("permission", false);
                ret.put("devices", devices);
                call.resolve(ret);
                return;
            }

            BluetoothManager btManager =
                (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = (btManager != null) ? btManager.getAdapter() : null;
            // A missing or disabled adapter gives permission true with an empty list. An exception
            // mid-loop also ends with permission true and the devices collected so far.
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice dev : adapter.getBondedDevices()) {
                    JSObject d = new JSObject();
                    // Devices without a readable name are shown by their address.
                    d.put("name", dev.getName() != null ? dev.getName() : dev.getAddress());
                    d.put("address", dev.getAddress());
                    devices.put(d);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Gekoppelte Geraete liessen sich nicht auflisten", e);
        }
        ret.put("permission", true);
        ret.put("devices", devices);
        call.resolve(ret);
    }

    // ---------------------------------------------------------------------
    // Bluetooth-Funktastenkopplung
    // ---------------------------------------------------------------------

    /**
     * Fordert die Android-Berechtigung für das Abfragen gekoppelter Geräte an.
     * Ab Android 12 ist BLUETOOTH_CONNECT ausreichend.
     */
    @PluginMethod
    public void requestBluetoothPermission(PluginCall call) {
        // Below Android 12, bonded devices need no runtime permission, so granted true is returned
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // Der Standard-Dialog der Systemberechtigung.
        getActivity().requestPermissions(
            new String[] { Manifest.permission.BLUETOOTH_CONNECT },
            7311
        );
        JSObject ret = new JSObject();
        ret.put("granted", false);
        ret.put("asked", true);
        call.resolve(ret);
    }

    /** Merkt sich die vom Funker gewählte Funktaste für den Hintergrunddienst. */
    @PluginMethod
    public void setFunkTaste(PluginCall call) {
        // A missing address stores an empty string. A running service, when laufender() yields
        // one, is then told to reload its stored button choice.
        String address = call.getString("address", "");
        getContext().getSharedPreferences(BackgroundVoiceService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(BackgroundVoiceService.PREF_FUNKTASTE_ADRESSE, address != null ? address : "")
            .apply();
        BackgroundVoiceService laufender = BackgroundVoiceService.laufender();
        if (laufender != null) {
            laufender.funkTasteAktualisieren();
        }
        call.resolve();
    }

    // ---------------------------------------------------------------------
    // Anrufmodus und Ausgabegerät steuern.
    // ---------------------------------------------------------------------

    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Setzt auf Android 12+ das Kommunikationsgerät des gewünschten Typs für den
     * aktiven Anruf, sofern verfügbar.
     *
     * @param audioType AudioDeviceInfo.TYPE_BUILTIN_SPEAKER (Lautsprecher) oder
     *                  TYPE_BUILTIN_EARPIECE (Hörmuschel).
     */
    private void selectCommunicationDevice(AudioManager audio, int audioType) {
        // Does nothing below API 31. It logs all available device types and then selects the first
        // device of the requested type, logging when none exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();
        StringBuilder sb = new StringBuilder();
        for (AudioDeviceInfo d : devices) sb.append(d.getType()).append(" ");
        Log.i(TAG, "Verfügbare Kommunikationsgeräte: " + sb);
        for (AudioDeviceInfo d : devices) {
            if (d.getType() == audioType) {
                boolean result = audio.setCommunicationDevice(d);
                Log.i(TAG, "setCommunicationDevice(" + audioType + ") -> " + result);
                return;
            }
        }
        Log.i(TAG, "Kein Kommunikationsgerät vom Typ " + audioType + " verfügbar");
    }

    /**
     * Schaltet den Audio-Modus auf ``MODE_IN_COMMUNICATION``.
     * Audioausgabe startet standardmäßig auf die Hörmuschel.
     */
    @PluginMethod
    public void startCallAudio(PluginCall call) {
        AudioManager audio = audioManager();
        if (audio != null) {
            // The communication mode is set first, then legacy speakerphone is turned off. On API
            // 31 and later the earpiece is also chosen explicitly as the communication device.
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audio.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                selectCommunicationDevice(audio, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            }
        }
        call.resolve();
    }

    /**
     * Schaltet zwischen Hörmuschel (false) und Lautsprecher (true) um.
     */
    @PluginMethod
    public void setSpeakerphoneOn(PluginCall call) {
        boolean on = call.getBoolean("enabled", false);
        Log.i(TAG, "setSpeakerphoneOn(" + on + ") aufgerufen, SDK=" + Build.VERSION.SDK_INT
                + " Hersteller=" + Build.MANUFACTURER);
        AudioManager audio = audioManager();
        if (audio != null) {
            audio.setSpeakerphoneOn(on);
            // Both the legacy speakerphone flag and, on API 31 and later, the communication device
            // are set, so routing follows the flag on old and new versions alike. A missing
            // "enabled" means earpiece.
            selectCommunicationDevice(audio, on
                ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        }
        call.resolve();
    }

    /**
     * Stellt den normalen Audio-Modus wieder her.
     */
    @PluginMethod
    public void endCallAudio(PluginCall call) {
        AudioManager audio = audioManager();
        if (audio != null) {
            Log.i(TAG, "endCallAudio() - Modus vorher: " + audio.getMode());
            // The speakerphone is turned off and the communication device cleared before
            // MODE_NORMAL is restored, so no call routing survives the mode change.
            audio.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice();
            }
            audio.setMode(AudioManager.MODE_NORMAL);
            Log.i(TAG, "endCallAudio() - Modus nachher: " + audio.getMode());
        }
        call.resolve();
    }
}
