package eu.lantaren.yolcu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Android foreground service that keeps the YOLCU sprechfunk alive while the
 * app is backgrounded.
 *
 * - ACTION_ENTER_BACKGROUND loads the web app in a hidden WebView and, if the
 *   user enabled it and the overlay permission is granted, shows the floating
 *   push-to-talk button.
 * - ACTION_ENTER_FOREGROUND hides the floating button and tears the hidden
 *   WebView down again.
 * - ACTION_STOP (or its notification action) stops the service.
 * - onTaskRemoved() reports a best-effort leave for the signed-in user and
 *   stops the service.
 */
public class BackgroundVoiceService extends Service {

    /** LogCat tag. */
    private static final String TAG = "YolcuBackground";

    public static final String ACTION_ENTER_BACKGROUND = "eu.lantaren.yolcu.action.ENTER_BACKGROUND";
    public static final String ACTION_ENTER_FOREGROUND = "eu.lantaren.yolcu.action.ENTER_FOREGROUND";
    public static final String ACTION_STOP = "eu.lantaren.yolcu.action.STOP_BACKGROUND_VOICE";

    /** Foreground-service (persistent) notification, channel + id. */
    private static final String CHANNEL_ID = "yolcu_background_voice";
    /**
     * startForeground rejects an id of 0. The same id is used for every call, so the one
     * notification is updated in place.
     */
    private static final int NOTIFICATION_ID = 4210;

    public static final String PREFS_NAME = "yolcu_background_prefs";
    public static final String PREF_FLOATING_PTT_ENABLED = "floating_ptt_enabled";
    /** Gemerkte Hardware-PTT-Adresse ("" = keine gewaehlt). */
    public static final String PREF_FUNKTASTE_ADRESSE = "funktaste_adresse";
    /**
     * Numeric ID of the signed-in user. onTaskRemoved() reads it to best-effort
     * report POST /api/users/:id/leave for a swiped-away app.
     */
    public static final String PREF_CURRENT_USER_ID = "current_user_id";

    /** The currently running service instance, or null. */
    private static BackgroundVoiceService laufenderDienst = null;

    /** @return the running service instance, or null. */
    public static BackgroundVoiceService laufender() {
        // This stays non-null from the first onStartCommand until onDestroy().
        return laufenderDienst;
    }

    /** Main-looper handler. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Hardware-Funktaste (see FunkTaste). */
    private FunkTaste funkTaste;

    /** The floating push-to-talk overlay, or null while it is hidden. */
    private FloatingPttOverlay floatingOverlay = null;

    /** Partial wake lock keeping the CPU alive. */
    private PowerManager.WakeLock wakeLock;

    /**
     * Audio focus held while the hidden WebView is loaded. Losing it is
     * treated as a real phone call on the device.
     */
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        // Every kind of focus loss, including a duckable transient one, counts as a real call. Any
        // other change, such as regaining focus, reports false.
        boolean realCall = focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        Log.i(TAG, "Audiofokus geändert: " + focusChange + " -> echter Anruf aktiv=" + realCall);
        notifyRealCallState(realCall);
    };

    /**
     * Real-phone-call detection via the telephony call state (requires
     * READ_PHONE_STATE). The state is pushed into the hidden WebView.
     */
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private boolean phoneStateListenerActive = false;
    /** Last known real-call state from the telephony listener. */
    private boolean lastKnownOnRealCall = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, so a null action must be
        // handled here.
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "onStartCommand: action=" + action);
        // Mark this instance as running so the plugin can hand off to it.
        laufenderDienst = this;

        // Funktasten-Verbindung (neu) aufbauen.
        funkTasteAktualisieren();

        // Always enter the foreground state first.
        try {
            // startForeground runs before the ACTION_STOP check on purpose: a service started with
            // startForegroundService must enter the foreground state promptly or the system ends
            // the app, even when it is only being asked to stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+: declare only the service types whose permission is granted.
                startForeground(NOTIFICATION_ID, buildNotification(), erlaubteDienstTypen());
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } catch (Exception e) {
            // If the OS refuses, log it rather than crash.
            Log.e(TAG, "startForeground() fehlgeschlagen", e);
        }

        if (ACTION_STOP.equals(action)) {
            Log.i(TAG, "Beenden angefordert - stopSelf()");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Keep the CPU awake (partial wake lock) while the screen is off.
        acquireWakeLock();

        startCallStateDetection();

        if (ACTION_ENTER_BACKGROUND.equals(action)) {
            ensureBackgroundWebView();
            if (isFloatingPttEnabled() && Settings.canDrawOverlays(this)) {
                showFloatingOverlay();
            }
        } else if (ACTION_ENTER_FOREGROUND.equals(action)) {
            // App came back to the foreground: remove the floating button and tear
            // down the hidden WebView.
            hideFloatingOverlay();
            teardownBackgroundWebView();
        }

        // On a sticky restart the system passes a null intent, so action is null. The service then
        // re-enters the foreground, holds the wake lock and listens for calls, but creates no
        // WebView and no overlay.
        return START_STICKY;
    }

    /**
     * Builds the foreground-service types that can be declared right now,
     * based on the runtime permissions currently granted: microphone with
     * RECORD_AUDIO, location with fine or coarse location.
     */
    private int erlaubteDienstTypen() {
        // Starts empty and adds flags. For example, RECORD_AUDIO alone gives MICROPHONE, and
        // adding coarse location gives MICROPHONE | LOCATION.
        int typen = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            typen |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            typen |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        // Never return 0 - fall back to FOREGROUND_SERVICE_TYPE_MANIFEST (use
        // what the manifest declares).
        return typen != 0 ? typen : ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST;
    }

    /**
     * Starts listening for real phone calls (Telefonie). Gated behind
     * READ_PHONE_STATE: if it isn't granted, this only logs and returns.
     */
    private void startCallStateDetection() {
        // onStartCommand runs on every start request, and this guard keeps the listener from being
        // registered twice.
        if (phoneStateListenerActive) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "READ_PHONE_STATE nicht erteilt - echte Anruferkennung (Telefonie) übersprungen");
            return;
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Both RINGING and OFFHOOK count as a real call. Only IDLE clears the flag.
                lastKnownOnRealCall = state != TelephonyManager.CALL_STATE_IDLE;
                Log.i(TAG, "Anrufstatus (Telefonie) geändert: " + state + " -> echter Anruf aktiv="
                        + lastKnownOnRealCall);
                notifyRealCallState(lastKnownOnRealCall);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        phoneStateListenerActive = true;
        Log.i(TAG, "Echte Anruferkennung (Telefonie) gestartet");
    }

    /** Stops the PhoneStateListener registration, if active. */
    private void stopCallStateDetection() {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = null;
        phoneStateListenerActive = false;
    }

    // Funktaste ------------------------------------------------------------------

    /** Liest die gemerkte Funktasten-Adresse neu und verbindet die Empfangsseite. */
    public void funkTasteAktualisieren() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String adresse = prefs.getString(PREF_FUNKTASTE_ADRESSE, "");
        // A blank address stops any running FunkTaste but keeps the object, so a later address can
        // reuse it with start().
        if (adresse == null || adresse.isEmpty()) {
            if (funkTaste != null) funkTaste.stop();
            return;
        }
        // The listener is created only once. Each callback is posted to the main looper, where the
        // WebView and the plugin hand-off are driven.
        if (funkTaste == null) {
            funkTaste = new FunkTaste(new FunkTaste.Listener() {
                @Override
                public void onPress() {
                    mainHandler.post(() -> tasteWeitergeben(true));
                }

                @Override
                public void onRelease() {
                    mainHandler.post(() -> tasteWeitergeben(false));
                }

                @Override
                public void onGelb() {
                    mainHandler.post(() -> gelbWeitergeben());
                }
            });
        }
        // start() is called on every refresh, including when the stored address has not changed.
        funkTaste.start(adresse);
    }

    /** Taste bewegt: zuerst an das Plugin, sonst an die Hintergrund-WebView. */
    private void tasteWeitergeben(boolean down) {
        // A true result means the plugin handled the key, and the hidden WebView is left alone.
        if (BackgroundServicePlugin.funkTasteMelden(down)) {
            return; // Plugin hat die Taste verarbeitet
        }
        // Wie der schwebende PTT-Button die Hintergrund-WebView treiben.
        callFloatingPtt(down);
    }

    /** GELB: zuerst an das Plugin, sonst an die Hintergrund-WebView. */
    private void gelbWeitergeben() {
        if (BackgroundServicePlugin.funkGelbMelden()) {
            return; // Plugin hat GELB verarbeitet
        }
        if (backgroundWebView != null) {
            backgroundWebView.evaluateJavascript(
                    "window.__yolcuFunkGelb && window.__yolcuFunkGelb()", null);
        }
    }

    // ----------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // The static field is cleared only if it still points at this instance, so a newer
        // instance stays registered.
        if (laufenderDienst == this) {
            laufenderDienst = null;
        }
        // Teardown order: the key receiver, then the overlay, then the WebView and its audio
        // focus, then call detection, and finally the wake lock.
        if (funkTaste != null) funkTaste.stop();
        hideFloatingOverlay();
        teardownBackgroundWebView();
        stopCallStateDetection();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved: App-Karte wurde aus der Übersicht entfernt - "
                + "melde Server 'offline' und stoppe den Dienst");

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // -1 means no signed-in user is stored. The userId > 0 check below then skips the POST,
        // and the service still stops.
        final int userId = prefs.getInt(PREF_CURRENT_USER_ID, -1);

        // One best-effort POST from a background thread, then stop the service.
        new Thread(() -> {
            if (userId > 0) {
                reportLeaveBestEffort(userId);
            }
            stopSelf();
        }).start();
    }

    /**
     * Fires POST /api/users/:id/leave exactly once, with a short timeout,
     * swallowing any exception. Must be called off the main thread (it does
     * blocking network I/O).
     */
    private void reportLeaveBestEffort(int userId) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://voice-app.example/api/users/" + userId + "/leave");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // With 4000 ms to connect plus 4000 ms to read, a hanging server delays stopSelf() by
            // up to about 8 seconds.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setDoOutput(false);
            int code = connection.getResponseCode(); // forces the request to be sent
            Log.i(TAG, "reportLeaveBestEffort(" + userId + ") -> HTTP " + code);
        } catch (Exception e) {
            Log.e(TAG, "reportLeaveBestEffort(" + userId + ") fehlgeschlagen (best effort, kein weiterer Versuch)", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether the user opted into the floating push-to-talk button when backgrounded. */
    private boolean isFloatingPttEnabled() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getBoolean(PREF_FLOATING_PTT_ENABLED, false);
    }

    /** The hidden WebView running the web app in the background. */
    private WebView backgroundWebView = null;

    /**
     * Creates and loads the hidden background WebView, either from the
     * bundled assets or from the remote page. No-op if already created.
     */
    private void ensureBackgroundWebView() {
        if (backgroundWebView != null) {
            return;
        }
        Log.i(TAG, "Hintergrund-WebView wird geladen");
        // The WebView is built on the application context, not on the service itself.
        @SuppressLint("SetJavaScriptEnabled") WebView webView = new WebView(getApplicationContext());
        backgroundWebView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Allow media without a user gesture, which a hidden WebView cannot provide.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Geolocation + auto-grant permission prompts so they don't stall headless.
        settings.setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Grant all requested resources.
                request.grant(request.getResources());
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }
        });

        final boolean eingepackt = istEingepackt();
        webView.setWebViewClient(new WebViewClient() {
            // Serves the bundled public/ assets from https://localhost/.
            private final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                    .setDomain("localhost")
                    .addPathHandler("/", path -> {
                        try {
                            // Maps the path under the "/" prefix to an asset. For example "" or
                            // "/" gives "public/index.html", and "js/app.js" or "/js/app.js" gives
                            // "public/js/app.js".
                            String relative = path.isEmpty() || path.equals("/") ? "index.html"
                                    : (path.startsWith("/") ? path.substring(1) : path);
                            String assetPath = "public/" + relative;
                            // The encoding is left null. The WebView reads the asset stream and
                            // owns it from here.
                            return new WebResourceResponse(typVon(relative), null,
                                    getAssets().open(assetPath));
                        } catch (IOException e) {
                            // Returning null means the loader has no response, so the asset is not
                            // served from the APK.
                            return null; // missing asset
                        }
                    })
                    .build();

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // Only intercept on the packaged build.
                return eingepackt ? assetLoader.shouldInterceptRequest(request.getUrl()) : null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Push the real-call state again once the page has had time to
                // register its listener.
                mainHandler.postDelayed(() -> notifyRealCallState(lastKnownOnRealCall), 1500);
            }
        });
        // JS -> native callbacks (floating-PTT result and avatar state).
        webView.addJavascriptInterface(new JsBridge(), "YolcuNativeBridge");
        webView.loadUrl(eingepackt ? "https://localhost/index.html" : "https://voice-app.example");

        // Focus is requested each time a new hidden WebView is created and abandoned in
        // teardownBackgroundWebView(), so the two stay paired.
        requestCallAudioFocus();
    }

    /** True when running as the packaged APK (capacitor.config has no server.url). */
    private boolean istEingepackt() {
        try (java.io.InputStream in = getAssets().open("capacitor.config.json")) {
            // available() is used as the file size. read() returns -1 on an empty stream, so
            // Math.max clamps it to 0: an empty config yields "" and counts as packaged.
            byte[] buf = new byte[in.available()];
            int n = in.read(buf);
            String json = new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
            // This is a plain substring test. Any "url" key anywhere in the JSON, not only
            // server.url, selects the remote page.
            return !json.contains("\"url\"");
        } catch (IOException e) {
            // A missing or unreadable config means not packaged, so the remote page is loaded and
            // no requests are intercepted.
            return false;
        }
    }

    /**
     * The MIME type comes from a case-sensitive suffix, so for example "logo.PNG" is served as
     * application/octet-stream.
     */
    private static String typVon(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        if (path.endsWith(".ttf")) return "font/ttf";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** Destroys the hidden WebView. */
    private void teardownBackgroundWebView() {
        if (backgroundWebView == null) {
            return;
        }
        Log.i(TAG, "Hintergrund-WebView wird beendet");
        // Release audio focus first so other audio can resume.
        abandonCallAudioFocus();
        WebView webView = backgroundWebView;
        backgroundWebView = null;
        webView.destroy();
    }

    /**
     * Requests audio focus (AUDIOFOCUS_GAIN) for voice communication. No-op
     * when no AudioManager is available.
     *
     * API 26+ builds an AudioFocusRequest; older releases use the legacy
     * stream-based overload.
     */
    private void requestCallAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(audioFocusListener, mainHandler)
                    .build();
            int result = audioManager.requestAudioFocus(audioFocusRequest);
            Log.i(TAG, "Audiofokus angefordert (API " + Build.VERSION.SDK_INT + ") -> " + result);
        } else {
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            Log.i(TAG, "Audiofokus angefordert (Legacy-API " + Build.VERSION.SDK_INT + ") -> " + result);
        }
    }

    private void abandonCallAudioFocus() {
        if (audioManager == null) {
            return;
        }
        // If the request object is already null on API 26+, the legacy overload is used to abandon
        // focus instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        // Focus released: report no real call.
        notifyRealCallState(false);
    }

    /**
     * Pushes the current real-phone-call state into the hidden background
     * WebView via window.__yolcuRealCallState, if the page defines it.
     */
    private void notifyRealCallState(boolean realCall) {
        if (backgroundWebView == null) {
            return;
        }
        // The script returns 'aufgerufen', 'FEHLT' when the page has no handler, or 'FEHLER:' plus
        // the error. The callback only logs that value.
        String js = "(function(){try{var has=typeof window.__yolcuRealCallState==='function';"
                + "if(has)window.__yolcuRealCallState(" + realCall + ");"
                + "return has?'aufgerufen':'FEHLT';}catch(e){return 'FEHLER:'+e;}})()";
        // realCall is concatenated as the JS literal true or false.
        backgroundWebView.evaluateJavascript(js, value ->
                Log.i(TAG, "__yolcuRealCallState(" + realCall + ") an JS gesendet, Rückgabe=" + value));
    }

    /** Shows the floating push-to-talk overlay (requires the overlay permission). */
    private void showFloatingOverlay() {
        // The overlay only drives the hidden WebView, so without one it is not shown. The null
        // check also keeps a second overlay from being created.
        if (floatingOverlay != null || backgroundWebView == null) {
            return;
        }
        Log.i(TAG, "Schwebende PTT wird eingeblendet");
        floatingOverlay = new FloatingPttOverlay(this, new FloatingPttOverlay.Listener() {
            @Override
            public void onPress() {
                // Drive the hidden background WebView's JS PTT directly.
                callFloatingPtt(true);
            }

            @Override
            public void onRelease() {
                callFloatingPtt(false);
            }
        });
        try {
            floatingOverlay.show();
        } catch (Exception e) {
            Log.e(TAG, "Schwebende PTT konnte nicht eingeblendet werden", e);
            // The field is reset after a failed show() so a later ENTER_BACKGROUND can try again.
            floatingOverlay = null;
        }
    }

    /** Hides and discards the floating push-to-talk overlay, if shown. */
    private void hideFloatingOverlay() {
        if (floatingOverlay == null) {
            return;
        }
        Log.i(TAG, "Schwebende PTT wird ausgeblendet");
        try {
            floatingOverlay.hide();
        } catch (Exception e) {
            Log.e(TAG, "Schwebende PTT konnte nicht ausgeblendet werden", e);
        }
        // The field is cleared even if hide() threw, so the next show starts fresh.
        floatingOverlay = null;
    }

    /**
     * Drives the hidden background WebView's JavaScript PTT by calling the
     * page-global {@code window.__yolcuFloatingPtt(state)}, if defined. The
     * result is reported back through {@link JsBridge#onFloatingPttResult}.
     */
    private void callFloatingPtt(boolean active) {
        if (backgroundWebView == null) {
            Log.i(TAG, "callFloatingPtt(" + active + "): keine Hintergrund-WebView vorhanden");
            return;
        }
        // The && guard makes a missing page function a no-op that evaluates to undefined instead
        // of throwing.
        String js = "window.__yolcuFloatingPtt && window.__yolcuFloatingPtt(" + active + ")";
        backgroundWebView.evaluateJavascript(js, value ->
                Log.i(TAG, "callFloatingPtt(" + active + ") an JS gesendet, Rueckgabe=" + value));
    }

    /**
     * Bridge object injected into the hidden WebView as
     * {@code window.YolcuNativeBridge}. {@code onFloatingPttResult} reports
     * whether a floating-PTT press was granted; a denial is shown on the
     * overlay.
     */
    private class JsBridge {
        @JavascriptInterface
        public void onFloatingPttResult(boolean granted) {
            Log.i(TAG, "JS meldet Sende-Ergebnis: granted=" + granted);
            // JavascriptInterface methods are called on a WebView worker thread, not the main
            // thread, so the overlay is only touched after posting to the main looper.
            mainHandler.post(() -> {
                if (!granted && floatingOverlay != null) {
                    floatingOverlay.setDenied();
                }
            });
        }

        /** Forwards the page's avatar state and session flag to the floating overlay. */
        @JavascriptInterface
        public void onFloatingPttState(String state, boolean sessionActive) {
            mainHandler.post(() -> {
                if (floatingOverlay != null) {
                    floatingOverlay.setAvatarState(state, sessionActive);
                }
            });
        }
    }

    // ----------------------------------------------------------------------------

    /** Acquires a partial wake lock so the CPU keeps running while the screen is off. Idempotent. */
    private void acquireWakeLock() {
        // Repeated start commands reuse the held lock instead of creating another.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "yolcu:background-voice");
        // With reference counting off, one release() frees the lock however many times acquire()
        // ran.
        wakeLock.setReferenceCounted(false);
        // The lock is acquired without a timeout and stays held until releaseWakeLock() runs in
        // onDestroy().
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // not a bound service
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reuse the channel if it already exists, but recreate it when it
            // can still show a badge, so the app icon shows no notification dot.
            NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
            // After a channel is created its badge setting cannot be changed by the app, so a
            // channel that still shows a badge is deleted and built again.
            boolean stale = existing != null && existing.canShowBadge();
            if (stale) {
                nm.deleteNotificationChannel(CHANNEL_ID);
                existing = null;
            }
            if (existing == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Sprechfunk im Hintergrund",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(
                        "Zeigt an, wenn YOLCU im Hintergrund weiter Sprechfunk empfängt "
                                + "und deinen Standort teilt.");
                // No app-icon dot for the notification.
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }

        // "Stop" action -> onStartCommand sees ACTION_STOP and stopSelf()s.
        Intent stopIntent = new Intent(this, BackgroundVoiceService.class);
        stopIntent.setAction(ACTION_STOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing intent with the same request code 0.
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tapping the notification opens the YOLCU app.
        PendingIntent contentPendingIntent = null;
        // This may be null when the package has no launcher activity. The notification then has no
        // tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            contentPendingIntent = PendingIntent.getActivity(
                    this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Low priority, ongoing, no launcher badge.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("YOLCU · Sprechfunk aktiv")
                .setContentText("Läuft im Hintergrund weiter - tippen zum Öffnen")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .addAction(0, "Beenden", stopPendingIntent);
        if (contentPendingIntent != null) {
            builder.setContentIntent(contentPendingIntent);
        }
        return builder.build();
    }
}
