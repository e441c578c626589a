/*
 * Tests BackgroundVoiceService as the BackgroundService plugin drives it through calls posted with
 * AppHost. enterBackground makes the service load the page into a hidden WebView with a
 * YolcuNativeBridge interface and take voice-communication audio focus; enterForeground destroys
 * that view and abandons the same focus request. Focus losses and telephony call states are
 * checked through the JavaScript last evaluated in the hidden view. The notification's stop action
 * and onTaskRemoved both end the service, and onTaskRemoved reports a leave to a local YolcuServer
 * only while a user id is stored.
 */
package eu.lantaren.yolcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import eu.lantaren.yolcu.server.YolcuServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** The service as the plugin drives it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundVoiceServiceTest {

    private static final String PLUGIN = "BackgroundService";

    @Rule
    public final AppHost app = new AppHost();

    private AudioManager audio() {
        return (AudioManager) app.activity().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reads only the latest evaluated script, so each check must come right after the event it
     * expects.
     */
    private static String lastJs(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void backgroundLoadsTheHiddenWebViewWithAudioFocusAndForegroundTearsItDown() throws Exception {
        app.call(PLUGIN, "enterBackground", "{}");

        WebView hidden = app.hiddenWebView();
        assertEquals("https://voice-app.example", shadowOf(hidden).getLastLoadedUrl());
        assertNotNull(shadowOf(hidden).getJavascriptInterface("YolcuNativeBridge"));
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio()).getLastAudioFocusRequest();
        // Full gain with voice-communication usage; this same request object has to be abandoned
        // later.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
            focus.audioFocusRequest.getAudioAttributes().getUsage());

        app.call(PLUGIN, "enterForeground", "{}");
        assertNull(app.hiddenWebView());
        assertTrue(shadowOf(hidden).wasDestroyCalled());
        // The abandoned request must be the very one requested, or the focus would stay held.
        assertEquals(focus.audioFocusRequest, shadowOf(audio()).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void realCallStateReachesTheHiddenWebView() throws Exception {
        // Granted before entering the background, so the service can follow call states in the
        // check further down.
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.call(PLUGIN, "enterBackground", "{}");
        WebView hidden = app.hiddenWebView();

        // Calls the focus listener directly instead of having another app take focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        // Even a transient loss that allows ducking counts as a real call, and regaining focus
        // clears it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(lastJs(hidden).contains("window.__yolcuRealCallState(true)"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(lastJs(hidden).contains("window.__yolcuRealCallState(false)"));

        TelephonyManager telephony =
            (TelephonyManager) app.activity().getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK counts as a call too; settle() lets the telephony callback run before the check.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.settle();
        assertTrue(lastJs(hidden).contains("window.__yolcuRealCallState(true)"));
    }

    @Test
    public void notificationStopsTheServiceAndOpensTheApp() throws Exception {
        app.call(PLUGIN, "start", "{\"micReady\":true}");
        BackgroundVoiceService service = app.service();
        // The latest wake lock is the service's; it must be held while the service runs and
        // released once it stops.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The ongoing flag keeps the notification from being swiped away while the service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification.Action stop = notification.actions[0];
        assertEquals("Beenden", stop.title.toString());

        // Sending the action's PendingIntent delivers the stop; settle() then runs it and destroys
        // the service once it has stopped itself.
        stop.actionIntent.send();
        app.settle();
        assertNull(app.service());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void taskRemovedReportsTheLeaveAndStops() throws Exception {
        // The stored user id is what the leave report sends, so the server records "42".
        app.call(PLUGIN, "setCurrentUserId", "{\"userId\":42}");
        assertEquals(List.of("42"), leaveReportsWhenTaskRemoved());
    }

    @Test
    public void taskRemovedAfterClearSendsNothingButStops() throws Exception {
        app.call(PLUGIN, "setCurrentUserId", "{\"userId\":42}");
        app.call(PLUGIN, "clearCurrentUserId", "{}");
        // After clearing, the removed task reports nobody, but the service still stops.
        assertEquals(List.of(), leaveReportsWhenTaskRemoved());
    }

    /**
     * Runs the YOLCU server stand-in with the build's key (which the tests trust), puts the app in
     * the background, removes its task, waits for the service to stop; returns who was reported.
     */
    private List<String> leaveReportsWhenTaskRemoved() throws Exception {
        // Both system properties must be set, or getProperty returns null and toCharArray throws
        // before the server starts.
        YolcuServer server = new YolcuServer(System.getProperty("javax.net.ssl.trustStore"),
            System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        try {
            app.call(PLUGIN, "enterBackground", "{}");
            // Called directly with a null intent, as when the app's task is removed.
            app.service().onTaskRemoved(null);
            // Stopping follows work off the main thread, so await() keeps settling for up to 5 s
            // until the service is gone.
            assertTrue(app.await(() -> app.service() == null));
            // Copied so the returned list no longer depends on the server once it is stopped.
            return List.copyOf(server.left());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into the
            // next test.
            server.stop();
        }
    }
}
