/*
 * Connects to a bonded Bluetooth key over an RFCOMM socket on a thread of its own and turns each
 * line it reads into a listener call. start() first runs stop() and then spawns a reader thread.
 * Before publishing its socket, that thread checks under the object's lock that it is still the
 * current reader, so a stop() or newer start() that wins the race makes it exit. stop() interrupts
 * the thread and closes the published socket, which ends a blocking connect or read. Unknown lines
 * are ignored, and connection errors are only logged.
 */
package eu.lantaren.yolcu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Hardware push-to-talk key: a paired Bluetooth key that speaks serial (RFCOMM) and sends
 * "+PTT=P" on press, "+PTT=R" on release and "+PTTS=P" for its yellow key, one message a line.
 * The listener is called from FunkTaste's own thread.
 */
public class FunkTaste {

    private static final String TAG = "YolcuBackground";

    /** Serial port profile. */
    private static final UUID SERIELL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Called on the reader thread, not the main thread, in the order the lines arrive.
     */
    public interface Listener {
        void onPress();

        void onRelease();

        void onGelb();
    }

    private final Listener listener;
    /**
     * The current reader thread; a running thread compares itself with this field to learn whether
     * it is still wanted.
     */
    private Thread leser;
    /**
     * Holds the current reader's socket so that stop() can close it from another thread.
     */
    private BluetoothSocket socket;

    public FunkTaste(Listener listener) {
        this.listener = listener;
    }

    /** Ends a running connection, then connects to the bonded key with this address. */
    public synchronized void start(String adresse) {
        // Stopping first closes the old connection before the new thread starts; the old thread
        // then sees it is no longer current.
        stop();
        leser = new Thread(() -> verbinden(adresse), "FunkTaste");
        leser.start();
    }

    /** Closes the connection; its thread ends. */
    public synchronized void stop() {
        if (leser != null) {
            // An interrupt alone does not end a blocking read on the socket's stream; closing the
            // socket below does, and the thread leaves through its IOException.
            leser.interrupt();
            leser = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "Funktaste: Schliessen fehlgeschlagen", e);
            }
            socket = null;
        }
    }

    private void verbinden(String adresse) {
        BluetoothSocket s = null;
        try {
            BluetoothDevice taste = gekoppeltesGeraet(adresse);
            // An address missing from the bonded devices, or no adapter at all, ends the thread
            // without any listener call.
            if (taste == null) {
                Log.w(TAG, "Funktaste " + adresse + " ist nicht gekoppelt");
                return;
            }
            s = taste.createRfcommSocketToServiceRecord(SERIELL);
            synchronized (this) {
                // A stop() or a newer start() came first: this connection is no longer wanted.
                if (leser != Thread.currentThread()) {
                    return;
                }
                socket = s;
            }
            // connect() blocks outside the lock, so stop() can still take the lock and close the
            // socket to abort the attempt.
            s.connect();
            Log.i(TAG, "Funktaste " + adresse + " verbunden");
            BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            String meldung;
            // null means the key closed the link; the interrupt check ends the loop after the next
            // line once stop() has run.
            while ((meldung = in.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                // Tolerates stray spaces around a message; anything unrecognised is skipped.
                switch (meldung.trim()) {
                    case "+PTT=P":
                        listener.onPress();
                        break;
                    case "+PTT=R":
                        listener.onRelease();
                        break;
                    case "+PTTS=P":
                        listener.onGelb();
                        break;
                    default:
                        break;
                }
            }
            Log.i(TAG, "Funktaste " + adresse + " getrennt");
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Funktaste " + adresse + ": keine Verbindung", e);
        } finally {
            if (s != null) {
                synchronized (this) {
                    // Clears the field only if it still holds this socket, so a newer connection's
                    // socket is left alone.
                    if (socket == s) {
                        socket = null;
                    }
                }
                try {
                    // Closes even when stop() already has, and swallows the error because the
                    // thread is ending anyway.
                    s.close();
                } catch (IOException ignorieren) {
                }
            }
        }
    }

    private static BluetoothDevice gekoppeltesGeraet(String adresse) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        for (BluetoothDevice geraet : adapter.getBondedDevices()) {
            // Addresses compare without regard to case, so lower-case and upper-case hex forms
            // find the same key.
            if (geraet.getAddress().equalsIgnoreCase(adresse)) {
                return geraet;
            }
        }
        return null;
    }
}
