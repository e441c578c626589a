/*
 * Tests the AlterZugang plugin's lesen call through the bridge against an RKStorage SQLite
 * database written beforehand. oldStore() creates that database in the activity's database path
 * with a catalystLocalStorage table. Each test then checks gefunden, schluessel, telefon or grund
 * in the single success answer that AppHost.call insists on. The cases cover quoted and padded
 * values, a differently named key used when @login_key is absent, an empty phone left out, an
 * empty key, no table, no database, and a path that cannot be opened.
 */
package eu.lantaren.yolcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AlterZugang.lesen reads the login key and phone from the old RKStorage store and never fails. */
@RunWith(RobolectricTestRunner.class)
public class AlterZugangPluginTest {

    /**
     * Launches the app before each test and shuts it down after.
     */
    @Rule
    public final AppHost app = new AppHost();

    /** Writes the old store with a table and the given key/value rows (null: no table). */
    private void oldStore(String... keysAndValues) {
        // openOrCreateDatabase creates the file even when no rows follow, so passing null still
        // leaves a store, only without the table.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
            app.activity().getDatabasePath("RKStorage"), null);
        if (keysAndValues != null) {
            db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT)");
            // Arguments must come in key/value pairs; each step of two reads one key and its
            // value.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                db.execSQL("INSERT INTO catalystLocalStorage (key, value) VALUES (?, ?)",
                    new Object[] { keysAndValues[i], keysAndValues[i + 1] });
            }
        }
        db.close();
    }

    @Test
    public void readsQuotedKeyAndPhone() throws Exception {
        // Values are stored as JSON strings, one padded with spaces; the expected key shows that
        // both the quotes and the padding are removed.
        oldStore("@login_key", " \"abc123\" ", "@phone", "\"+4915112345678\"");

        JSONObject result = app.call("AlterZugang", "lesen", "{}");

        assertTrue(result.getBoolean("gefunden"));
        assertEquals("abc123", result.getString("schluessel"));
        assertEquals("+4915112345678", result.getString("telefon"));
    }

    @Test
    public void withoutStoreNothingIsFound() throws Exception {
        JSONObject result = app.call("AlterZugang", "lesen", "{}");

        assertFalse(result.getBoolean("gefunden"));
        assertEquals("keine alte Ablage vorhanden", result.getString("grund"));
    }

    @Test
    public void similarKeyIsTheFallbackAndEmptyPhoneIsLeftOut() throws Exception {
        // No row is keyed exactly @login_key, so the value under a different key is taken; the
        // phone is a JSON empty string.
        oldStore("user@login_key_v2", "xyz", "@phone", "\"\"");

        JSONObject result = app.call("AlterZugang", "lesen", "{}");

        assertEquals("xyz", result.getString("schluessel"));
        assertFalse(result.has("telefon"));
    }

    @Test
    public void emptyKeyOrMissingTableCountsAsNoKey() throws Exception {
        oldStore("@login_key", "\"\"");
        assertEquals("kein Schluessel in der alten Ablage",
            app.call("AlterZugang", "lesen", "{}").getString("grund"));

        // Deleted first, so the next oldStore creates a fresh database without the table instead
        // of reusing the one above.
        app.activity().deleteDatabase("RKStorage");
        oldStore((String[]) null);
        assertEquals("kein Schluessel in der alten Ablage",
            app.call("AlterZugang", "lesen", "{}").getString("grund"));
    }

    @Test
    public void unopenableStoreResolvesToo() throws Exception {
        // A directory where the database file belongs makes opening fail, and the call must still
        // resolve with a reason instead of rejecting.
        assertTrue(app.activity().getDatabasePath("RKStorage").mkdirs());

        JSONObject result = app.call("AlterZugang", "lesen", "{}");

        assertFalse(result.getBoolean("gefunden"));
        assertEquals("alte Ablage nicht lesbar", result.getString("grund"));
    }
}
