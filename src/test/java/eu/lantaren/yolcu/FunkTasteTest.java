/*
 * Pairs a fake Bluetooth key in Robolectric and writes text lines into the socket that the
 * plugin's RFCOMM connection receives, then checks where the key's messages arrive. pairKey runs
 * before each test: it grants BLUETOOTH_CONNECT, registers the bonded device and keeps its socket,
 * which keySends feeds. The first test checks listener events while the activity lives and the
 * hidden WebView call after it is destroyed. The second checks that a blank address disconnects
 * the key.
 */
package eu.lantaren.yolcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** The paired hardware key's presses reach JavaScript, or the hidden WebView. */
@RunWith(RobolectricTestRunner.class)
public class FunkTasteTest {

    private static final String PLUGIN = "BackgroundService";
    /**
     * Must match both the bonded device and the address handed to setFunkTaste, or the plugin
     * finds no key to connect to.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public final AppHost app = new AppHost();

    /** Robolectric hands every RFCOMM connection the same socket; the test is the key behind it. */
    private BluetoothSocket socket;

    @Before
    public void pairKey() throws IOException {
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice key = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(key));
        // The Serial Port Profile UUID; the socket kept here is the one the plugin's connection
        // reads from.
        socket = key.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private void keySends(String message) throws IOException {
        // Each message is one ASCII line ended by CR LF.
        shadowOf(socket).getInputStreamFeeder().write((message + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void keyReachesTheListenersThenTheHiddenWebView() throws Exception {
        app.call(PLUGIN, "enterBackground", "{}");
        String taste = app.post(PLUGIN, "addListener", new JSONObject().put("eventName", "funkTaste"));
        String gelb = app.post(PLUGIN, "addListener", new JSONObject().put("eventName", "funkGelb"));
        app.call(PLUGIN, "setFunkTaste", "{\"address\":\"" + ADDRESS + "\"}");

        // The press and release lines should give the two funkTaste events, the battery line
        // neither of the counted events, and the +PTTS line the one funkGelb answer.
        keySends("+PTT=P");
        keySends("+BATT=80");
        keySends("+PTT=R");
        keySends("+PTTS=P");
        // Waits on the event of the last line sent before counting the presses, since the lines
        // are read off the test thread.
        assertTrue(app.await(() -> app.answers(gelb).size() == 1));
        List<JSONObject> presses = app.answers(taste);
        assertEquals(2, presses.size());
        assertTrue(presses.get(0).getJSONObject("data").getBoolean("pressed"));
        assertFalse(presses.get(1).getJSONObject("data").getBoolean("pressed"));

        WebView hidden = app.hiddenWebView();
        // After the activity is gone, a press is expected as the floating-PTT hook in the hidden
        // WebView, so await polls until that script has been evaluated.
        app.activityController().destroy();
        keySends("+PTT=P");
        assertTrue(app.await(() -> "window.__yolcuFloatingPtt && window.__yolcuFloatingPtt(true)"
            .equals(shadowOf(hidden).getLastEvaluatedJavascript())));
    }

    @Test
    public void blankAddressStopsTheKey() throws Exception {
        app.call(PLUGIN, "enterBackground", "{}");
        app.call(PLUGIN, "setFunkTaste", "{\"address\":\"" + ADDRESS + "\"}");
        // The connection is made asynchronously, so the test polls until the socket reports it is
        // connected.
        assertTrue(app.await(socket::isConnected));

        app.call(PLUGIN, "setFunkTaste", "{\"address\":\"\"}");
        // Checked straight after the call, without await.
        assertFalse(socket.isConnected());
    }
}
