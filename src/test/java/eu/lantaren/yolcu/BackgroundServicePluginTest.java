/*
 * Tests the BackgroundService plugin by posting calls through the bridge with AppHost and checking
 * both the answers and the Android state the calls leave behind. Robolectric shadows supply the
 * system side: permissions, telephony, power, location, Bluetooth and audio state are set before a
 * call and read back after it. Service starts are run by AppHost.settle(), so app.service() and
 * app.hiddenWebView() show whether the service and its background WebView exist. Permission
 * prompts are answered by calling onRequestPermissionsResult on the activity directly.
 */
package eu.lantaren.yolcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/** The BackgroundService plugin's calls, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicePluginTest {

    private static final String PLUGIN = "BackgroundService";

    @Rule
    public final AppHost app = new AppHost();

    /**
     * Grants on the application, so permission checks made through the activity's context see them
     * too.
     */
    private void grant(String... permissions) {
        shadowOf(app.activity().getApplication()).grantPermissions(permissions);
    }

    private SharedPreferences prefs() {
        // Name and mode must match the plugin's own preferences file, or the user-id test would
        // read an empty one.
        return app.activity().getSharedPreferences("yolcu_background_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Generic cast, so each caller names the manager type once at the assignment; a wrong type
     * fails there with ClassCastException.
     */
    private <T> T system(String name) {
        @SuppressWarnings("unchecked")
        T service = (T) app.activity().getSystemService(name);
        return service;
    }

    @Test
    public void startSwitchesAndStopsTheService() throws Exception {
        // With RECORD_AUDIO granted, start answers started true even though the options carry no
        // micReady.
        grant(Manifest.permission.RECORD_AUDIO);

        assertTrue(app.call(PLUGIN, "start", "{}").getBoolean("started"));
        assertNotNull(app.service());
        // enterBackground makes the running service create its hidden WebView, and enterForeground
        // removes it again; hiddenWebView() reads it by reflection.
        app.call(PLUGIN, "enterBackground", "{}");
        assertNotNull(app.hiddenWebView());
        app.call(PLUGIN, "enterForeground", "{}");
        assertNull(app.hiddenWebView());
        // stop makes the service stop itself, AppHost then destroys it, and service() returns
        // null.
        app.call(PLUGIN, "stop", "{}");
        assertNull(app.service());
    }

    @Test
    public void startWaitsForMicrophoneOrMicReady() throws Exception {
        // locationReady alone is not enough: without the microphone permission or micReady the
        // answer is started false and no service runs.
        assertFalse(app.call(PLUGIN, "start", "{\"locationReady\":true}").getBoolean("started"));
        assertNull(app.service());

        // micReady lets the start through even though the permission was never granted.
        assertTrue(app.call(PLUGIN, "start", "{\"micReady\":true}").getBoolean("started"));
        assertNotNull(app.service());
    }

    @Test
    public void phoneStatePermissionStartsRealCallDetection() throws Exception {
        // Nothing has been granted yet in a fresh test, so the check answers false.
        assertFalse(app.call(PLUGIN, "isPhoneStatePermissionGranted", "{}").getBoolean("granted"));

        // post rather than call, because the answer arrives only after the permission result
        // below; it is read later by its callback id.
        String id = app.post(PLUGIN, "requestPhoneStatePermission", new JSONObject());
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, request.requestedPermissions);
        grant(Manifest.permission.READ_PHONE_STATE);
        // The grant comes before the result, just as the system has already updated the permission
        // when the activity is told.
        app.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        app.settle();
        assertTrue(app.answers(id).get(0).getBoolean("success"));
        assertTrue(app.call(PLUGIN, "isPhoneStatePermissionGranted", "{}").getBoolean("granted"));

        TelephonyManager telephony = system(Context.TELEPHONY_SERVICE);
        // A ringing call must reach the page as window.__yolcuRealCallState(true) and idle as
        // false; settle() lets the listener's evaluation run first.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.settle();
        assertTrue(shadowOf(app.webView()).getLastEvaluatedJavascript()
            .contains("window.__yolcuRealCallState(true)"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.settle();
        assertTrue(shadowOf(app.webView()).getLastEvaluatedJavascript()
            .contains("window.__yolcuRealCallState(false)"));
    }

    @Test
    public void refusedPhoneStateStillResolvesWithoutDetection() throws Exception {
        String id = app.post(PLUGIN, "requestPhoneStatePermission", new JSONObject());
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        // A denied result still resolves the call with success, but no telephony listener may be
        // registered.
        app.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        app.settle();

        assertTrue(app.answers(id).get(0).getBoolean("success"));
        TelephonyManager telephony = system(Context.TELEPHONY_SERVICE);
        assertNull(shadowOf(telephony).getListener());
    }

    @Test
    public void batteryOptimizations() throws Exception {
        PowerManager power = system(Context.POWER_SERVICE);
        // The package name must be the app's own, since the plugin asks PowerManager about that
        // package.
        shadowOf(power).setIgnoringBatteryOptimizations("eu.lantaren.yolcu", true);
        assertTrue(app.call(PLUGIN, "isIgnoringBatteryOptimizations", "{}").getBoolean("ignoring"));

        // The answer's data is not checked; the call's visible effect is the settings activity it
        // starts.
        app.call(PLUGIN, "requestIgnoreBatteryOptimizations", "{}");
        assertSettingsPageOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    private void assertSettingsPageOpened(String action) {
        // getNextStartedActivity consumes the intent, so each test checks only one opened page
        // this way.
        Intent settings = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(action, settings.getAction());
        // The settings page must target the app through a package: data URI.
        assertEquals("package:eu.lantaren.yolcu", settings.getDataString());
    }

    @Test
    public void mockLocationComesFromTheNewestKnownLocation() throws Exception {
        // Without a location permission the answer has no isMock key at all, rather than false.
        assertFalse(app.call(PLUGIN, "checkMockLocation", "{}").has("isMock"));

        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = system(Context.LOCATION_SERVICE);
        Location older = new Location(LocationManager.GPS_PROVIDER);
        older.setTime(1000);
        Location newer = new Location(LocationManager.NETWORK_PROVIDER);
        newer.setTime(2000);
        // The newer fix (time 2000) is the mock one and the older GPS fix (time 1000) is not, so
        // isMock true shows the plugin chose by time rather than by provider.
        newer.setMock(true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
        // Both providers are enabled, so the result does not depend on whether disabled ones are
        // read.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        assertTrue(app.call(PLUGIN, "checkMockLocation", "{}").getBoolean("isMock"));
    }

    @Test
    public void overlayPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(app.call(PLUGIN, "isOverlayPermissionGranted", "{}").getBoolean("granted"));

        app.call(PLUGIN, "requestOverlayPermission", "{}");
        assertSettingsPageOpened(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    }

    @Test
    public void currentUserIdIsStoredAndCleared() throws Exception {
        // userId arrives as a JSON number and is stored as an int under current_user_id.
        app.call(PLUGIN, "setCurrentUserId", "{\"userId\":42}");
        assertEquals(42, prefs().getInt("current_user_id", 0));

        app.call(PLUGIN, "clearCurrentUserId", "{}");
        // Clearing removes the key instead of writing 0, which contains() can tell apart.
        assertFalse(prefs().contains("current_user_id"));
    }

    @Test
    public void keepScreenOnSetsTheWindowFlag() throws Exception {
        app.call(PLUGIN, "setKeepScreenOn", "{\"enabled\":true}");
        // settle() inside call has run the main looper, so the window flag is already in place
        // when read.
        assertTrue((app.activity().getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        app.call(PLUGIN, "setKeepScreenOn", "{\"enabled\":false}");
        assertEquals(0, app.activity().getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void simCountryInCapitals() throws Exception {
        TelephonyManager telephony = system(Context.TELEPHONY_SERVICE);
        // A lower-case ISO code from the SIM must come back in capitals.
        shadowOf(telephony).setSimCountryIso("de");
        assertEquals("DE", app.call(PLUGIN, "getSimCountry", "{}").getString("country"));
    }

    @Test
    public void simCountryFallsBackToTheNetworkWhateverTheLocale() throws Exception {
        Locale before = Locale.getDefault();
        // Under a Turkish default locale a locale-free toUpperCase turns "it" into a dotted
        // capital İ, so the expected IT shows the plugin capitalises without depending on the
        // locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            TelephonyManager telephony = system(Context.TELEPHONY_SERVICE);
            // An empty SIM country falls through to the network country.
            shadowOf(telephony).setSimCountryIso("");
            shadowOf(telephony).setNetworkCountryIso("it");
            assertEquals("IT", app.call(PLUGIN, "getSimCountry", "{}").getString("country"));
        } finally {
            // Restores the locale so later tests in the same JVM are unaffected.
            Locale.setDefault(before);
        }
    }

    @Test
    public void pairedBluetoothDevicesAreListed() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        // One device with a name and one without, to cover the name fallback.
        BluetoothDevice named = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(named).setName("PTT-Taste");
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        // The adapter is enabled and given the bonded set, because the listing reads the adapter's
        // bonded devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter())
            .setBondedDevices(new HashSet<>(Arrays.asList(named, nameless)));

        JSONObject result = app.call(PLUGIN, "listPairedBluetooth", "{}");

        assertTrue(result.getBoolean("permission"));
        JSONArray devices = result.getJSONArray("devices");
        // Collected into a map because the bonded devices come from a set with no fixed order.
        Map<String, String> namesByAddress = new HashMap<>();
        for (int i = 0; i < devices.length(); i++) {
            namesByAddress.put(devices.getJSONObject(i).getString("address"),
                devices.getJSONObject(i).getString("name"));
        }
        // The nameless device is listed with its address as its name.
        assertEquals(Map.of("00:11:22:33:44:55", "PTT-Taste", "66:77:88:99:AA:BB", "66:77:88:99:AA:BB"),
            namesByAddress);
        // With the permission already held, requestBluetoothPermission answers granted true.
        assertTrue(app.call(PLUGIN, "requestBluetoothPermission", "{}").getBoolean("granted"));
    }

    @Test
    public void withoutBluetoothConnectNothingIsListedAndTheSystemIsAsked() throws Exception {
        // Without BLUETOOTH_CONNECT the call still succeeds, with permission false and an empty
        // list.
        JSONObject result = app.call(PLUGIN, "listPairedBluetooth", "{}");
        assertFalse(result.getBoolean("permission"));
        assertEquals(0, result.getJSONArray("devices").length());

        JSONObject asked = app.call(PLUGIN, "requestBluetoothPermission", "{}");
        assertFalse(asked.getBoolean("granted"));
        // asked true with granted false: the answer comes at once, while the system prompt has
        // only been started.
        assertTrue(asked.getBoolean("asked"));
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        // Request code and permission must match what the plugin sends, so its result can be
        // recognised.
        assertEquals(7311, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, request.requestedPermissions);
    }

    @Test
    public void callAudioModeAndSpeaker() throws Exception {
        AudioManager audio = system(Context.AUDIO_SERVICE);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Only these two devices are offered, so the chosen communication device shows which one
        // the plugin picked.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));

        app.call(PLUGIN, "startCallAudio", "{}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // The earpiece is expected over the speaker when both are available.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());

        // Turning the speaker on must set the flag and also move the communication device to the
        // speaker.
        app.call(PLUGIN, "setSpeakerphoneOn", "{\"enabled\":true}");
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());

        // Ending resets mode, speaker flag and communication device, so no call routing outlasts
        // the call.
        app.call(PLUGIN, "endCallAudio", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertNull(audio.getCommunicationDevice());
    }
}
