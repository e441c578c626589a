/*
 * Reads a stored login key, and optionally a phone number, from an older SQLite key/value database
 * in the app's own database directory and returns them to JavaScript. lesen opens the file
 * read-only and looks up the key by exact name, then falls back to a substring match. It resolves
 * with a "gefunden" flag plus either the values or a reason text. Every path, including
 * exceptions, resolves rather than rejects. Both lookup helpers pass raw values through sauber,
 * which trims them and strips one pair of surrounding double quotes.
 */
package eu.lantaren.yolcu;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "AlterZugang")
public class AlterZugangPlugin extends Plugin {

    private static final String TAG = "YolcuAlterZugang";

    /**
     * The database file name is resolved through getDatabasePath, and the table holds key/value
     * rows that both lookup helpers query by the key column.
     */
    private static final String DATENBANK = "RKStorage";
    private static final String TABELLE = "catalystLocalStorage";

    private static final String SCHLUESSEL_NAME = "@login_key";
    private static final String TELEFON_NAME = "@phone";

    @PluginMethod
    public void lesen(PluginCall call) {
        JSObject ergebnis = new JSObject();

        // A missing file is a normal outcome, not an error, so the call resolves with gefunden
        // false and a reason text.
        File datei = getContext().getDatabasePath(DATENBANK);
        if (datei == null || !datei.exists()) {
            ergebnis.put("gefunden", false);
            ergebnis.put("grund", "keine alte Ablage vorhanden");
            call.resolve(ergebnis);
            return;
        }

        SQLiteDatabase datenbank = null;
        try {
            // The database is opened read-only so the old data stays untouched, and the finally
            // block closes it on every path.
            datenbank = SQLiteDatabase.openDatabase(
                datei.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READONLY
            );

            String wert = wertZu(datenbank, SCHLUESSEL_NAME);
            if (wert == null) {
                // The fallback matches any key containing "login_key", so a row whose key carries
                // a different prefix is still found.
                wert = wertAehnlich(datenbank, "login_key");
            }

            // An empty value after cleaning counts as absent, so a stored value of two quote
            // characters yields gefunden false.
            if (wert == null || wert.isEmpty()) {
                ergebnis.put("gefunden", false);
                ergebnis.put("grund", "kein Schluessel in der alten Ablage");
                call.resolve(ergebnis);
                return;
            }

            ergebnis.put("gefunden", true);
            ergebnis.put("schluessel", wert);

            // The phone number is looked up by exact name only and added only when non-empty, so a
            // missing number leaves gefunden true.
            String telefon = wertZu(datenbank, TELEFON_NAME);
            if (telefon != null && !telefon.isEmpty()) {
                ergebnis.put("telefon", telefon);
            }

            // Only the key length is logged, never the key itself.
            Log.i(TAG, "Alter Anmeldeschluessel gefunden (" + wert.length() + " Zeichen).");
            call.resolve(ergebnis);
        } catch (Throwable e) {
            Log.w(TAG, "Alte Ablage nicht lesbar: " + e.getClass().getSimpleName());
            ergebnis.put("gefunden", false);
            ergebnis.put("grund", "alte Ablage nicht lesbar");
            call.resolve(ergebnis);
        } finally {
            if (datenbank != null) {
                try {
                    datenbank.close();
                } catch (Throwable ignorieren) {
                }
            }
        }
    }

    /**
     * Returns the cleaned value of the first row with exactly this key. It returns null both when
     * no row exists and when the query throws, so callers cannot tell the two apart.
     */
    private String wertZu(SQLiteDatabase datenbank, String name) {
        Cursor cursor = null;
        try {
            cursor = datenbank.rawQuery(
                "SELECT value FROM " + TABELLE + " WHERE key = ? LIMIT 1",
                new String[] { name }
            );
            if (cursor.moveToFirst()) {
                return sauber(cursor.getString(0));
            }
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Wraps teil in % wildcards, and because LIMIT 1 has no ORDER BY, whichever matching row
     * SQLite yields first is used.
     */
    private String wertAehnlich(SQLiteDatabase datenbank, String teil) {
        Cursor cursor = null;
        try {
            cursor = datenbank.rawQuery(
                "SELECT value FROM " + TABELLE + " WHERE key LIKE ? LIMIT 1",
                new String[] { "%" + teil + "%" }
            );
            if (cursor.moveToFirst()) {
                return sauber(cursor.getString(0));
            }
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For example, a raw value of  "abc"  with surrounding spaces trims to "abc" with quotes, and
     * stripping the quotes gives abc. A lone " character is kept because of the length check.
     */
    private String sauber(String wert) {
        if (wert == null) return null;
        String s = wert.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.trim();
    }
}
