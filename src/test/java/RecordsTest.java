/*
 * Tests the game's save and load routines through reflection on one shared emulated phone. Each
 * test puts progress or settings into the game's fields, saves a module's store (named "swcw" plus
 * the module key), overwrites those fields, loads the store and compares. Progress is compared as
 * one space-separated line built by progress(), so a field that comes back wrong shows up in the
 * failure message. clear() deletes all three stores before each test or case, so the tests do not
 * depend on their order. store() builds the broken stores that the start-value test needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record stores the options and the progress rest on ("la" the language, "swcwgf" sound and
 * hard mode, "gd" the progress): each module's record reads back as it was written, and a store
 * that is missing, empty or holds no record 1 gives the module's start values, as does a saved
 * language the offered list does not have. One game (no demo) in the main menu serves the tests.
 */
public class RecordsTest {
    /**
     * Shared by all tests, so the game reaches the main menu only once for the class.
     */
    static Phone phone;

    @BeforeClass
    public static void mainMenu() throws Exception {
        phone = Phone.mainMenu();
    }

    /**
     * The array is fetched from the phone each time it is used rather than held in a field.
     */
    static int[] stats() throws Exception {
        return (int[]) phone.field("savedStats");
    }

    /** Progress that differs from the start values everywhere. */
    static void someProgress(int seed) throws Exception {
        phone.set("savedFlag", Boolean.TRUE);
        phone.set("currentLevel", Integer.valueOf(seed));
        phone.set("completedWorlds", Integer.valueOf(seed * 3));
        // Seed 5 gives stats 500, 501, 502 and so on, level 5, worlds 15, counter 12 and credits
        // 5001, all away from the zero start values.
        for (int i = 0; i < stats().length; i++) {
            stats()[i] = seed * 100 + i;
        }
        phone.set("selectedMode", Integer.valueOf(2));
        phone.set("savedCounter", Integer.valueOf(seed + 7));
        phone.set("credits", Integer.valueOf(seed * 1000 + 1));
    }

    static String progress() throws Exception {
        StringBuffer s = new StringBuffer();
        s.append(phone.field("savedFlag")).append(' ').append(phone.number("currentLevel")).append(' ')
                .append(phone.number("completedWorlds")).append(' ').append(phone.number("selectedMode")).append(' ')
                .append(phone.number("savedCounter")).append(' ').append(phone.number("credits")).append(" stats");
        // Only the first statCount entries are compared; the gd length check in the first test
        // counts 4 bytes for each of these.
        for (int i = 0; i < phone.number("statCount"); i++) {
            s.append(' ').append(stats()[i]);
        }
        return s.toString();
    }

    /** No store of the three modules (one the game left open on a failed read is closed first). */
    static void clear() throws Exception {
        Class<?> type = phone.emulator.loadClass("javax.microedition.rms.RecordStore");
        for (String module : new String[] {"gd", "swcwgf", "la"}) {
            try {
                // For a missing store this open throws, so the closes are skipped and the delete
                // that follows throws too; both are ignored.
                Object rs = type.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "swcw" + module, Boolean.FALSE);
                // A MIDP store stays open until each open has been matched by a close, and
                // deleteRecordStore fails while it is open. The first close matches this open and
                // the second matches the game's; with no open left by the game, the second close
                // throws and is ignored.
                type.getMethod("closeRecordStore").invoke(rs);
                type.getMethod("closeRecordStore").invoke(rs);
            } catch (Exception none) {
            }
            try {
                type.getMethod("deleteRecordStore", String.class).invoke(null, "swcw" + module);
            } catch (Exception none) {
            }
        }
    }

    /** A store of the game's own naming ("swcw" + module) with the records given, record 1 deleted when asked. */
    static void store(String module, int records, boolean withoutFirst) throws Exception {
        Class<?> type = phone.emulator.loadClass("javax.microedition.rms.RecordStore");
        String name = "swcw" + module;
        Object rs = type.getMethod("openRecordStore", String.class, boolean.class).invoke(null, name, Boolean.TRUE);
        // Each record is 64 zero bytes.
        byte[] data = new byte[64];
        for (int i = 0; i < records; i++) {
            type.getMethod("addRecord", byte[].class, int.class, int.class).invoke(rs, data, 0, data.length);
        }
        // MIDP numbers a store's records from 1, so this leaves a store whose records start at 2.
        if (withoutFirst) {
            type.getMethod("deleteRecord", int.class).invoke(rs, 1);
        }
        type.getMethod("closeRecordStore").invoke(rs);
    }

    @Test(timeout = 30000)
    public void eachRecordReadsBackAsWritten() throws Exception {
        clear();
        byte[] buffer = new byte[256];
        someProgress(5);
        String saved = progress();
        // Writes into the 256-byte buffer from offset 0 and returns the number of bytes written.
        int length = ((Integer) phone.call("writeByKey", "gd", buffer, 0)).intValue();
        assertEquals("gd: flags, level, worlds, the stats, mode, counter, credits",
                3 + 4 + 4 * phone.number("statCount") + 1 + 4 + 4, length);
        phone.call("saveRecordStore", "gd");
        someProgress(9);
        // Seed 9 overwrites every field first, so the comparison proves that the load sets each
        // field rather than leaving the old seed-5 values in place.
        phone.call("loadRecordStore", "gd");
        assertEquals(saved, progress());
        // Loading also copies credits into startCredits.
        assertEquals("credits at load are the baseline", phone.number("credits"), phone.number("startCredits"));
        assertEquals("the reader takes what the writer wrote", length,
                ((Integer) phone.call("readByKey", "gd", buffer, 0)).intValue());

        // Sound off and hard mode on; the opposite values are set before the load.
        phone.call("setChannel1State", 0);
        phone.set("hardModeChoice", Integer.valueOf(1));
        assertEquals(2, ((Integer) phone.call("writeByKey", "swcwgf", buffer, 0)).intValue());
        phone.call("saveRecordStore", "swcwgf");
        phone.call("setChannel1State", 1);
        phone.set("hardModeChoice", Integer.valueOf(0));
        phone.call("loadRecordStore", "swcwgf");
        assertEquals("sound off", 0, ((Integer) phone.call("getChannel1State")).intValue());
        assertEquals("hard mode", 1, phone.number("hardModeChoice"));
        assertEquals("hard mode", 1, phone.number("difficulty"));
        assertFalse("freshly loaded: nothing changed to save", ((Boolean) phone.call("settingsChanged")).booleanValue());

        phone.set("languageIndex", Integer.valueOf(3));
        phone.call("saveRecordStore", "la");
        phone.set("languageIndex", Integer.valueOf(0));
        phone.call("loadRecordStore", "la");
        assertEquals(3, phone.number("languageIndex"));
        // Sound back on for the tests that follow, since the phone is shared.
        phone.call("setChannel1State", 1);
    }

    @Test(timeout = 30000)
    public void missingEmptyOrBadStoresGiveTheStartValues() throws Exception {
        // The second column is the record count for store(); -1 builds no store at all.
        String[][] cases = {{"missing", "-1"}, {"empty", "0"}, {"without record 1", "2"}};
        for (int c = 0; c < cases.length; c++) {
            int records = Integer.parseInt(cases[c][1]);
            clear();
            if (records >= 0) {
                // With 2 records, record 1 is deleted; with 0, the store exists but holds nothing.
                store("gd", records, records > 1);
                store("swcwgf", records, records > 1);
                store("la", records, records > 1);
            }
            someProgress(4);
            phone.call("loadRecordStore", "gd");
            // Every seed-4 value must be replaced by a start value: the flag false and all numbers
            // 0.
            assertEquals(cases[c][0], "false 0 0 0 0 0 stats" + zeros(phone.number("statCount")), progress());

            phone.call("setChannel1State", 0);
            phone.set("hardModeChoice", Integer.valueOf(1));
            // difficulty is set with a Byte, unlike the int fields set elsewhere.
            phone.set("difficulty", Byte.valueOf((byte) 1));
            phone.call("loadRecordStore", "swcwgf");
            assertEquals(cases[c][0] + ": hard mode off", 0, phone.number("hardModeChoice"));
            assertEquals(cases[c][0] + ": hard mode off", 0, phone.number("difficulty"));
            // A load that finds no usable settings clears hard mode but leaves the sound state set
            // just before it.
            assertEquals(cases[c][0] + ": the sound kept as it is", 0, ((Integer) phone.call("getChannel1State")).intValue());
            phone.call("setChannel1State", 1);

            // True means no usable saved language was read, so the language choice has to be
            // offered.
            assertTrue(cases[c][0] + ": the language still to choose", ((Boolean) phone.call("initLanguage")).booleanValue());
        }
    }

    static String zeros(int n) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++) {
            s.append(" 0");
        }
        return s.toString();
    }

    @Test(timeout = 30000)
    public void aSavedLanguageIsKeptOnlyWhileOffered() throws Exception {
        clear();
        phone.set("languageIndex", Integer.valueOf(4));
        phone.call("saveRecordStore", "la");
        // Index 4 loads as the code "it", and false means the choice screen is skipped.
        assertFalse("Italiano kept: no choice", ((Boolean) phone.call("initLanguage")).booleanValue());
        assertEquals("it", phone.field("currentLanguage"));
        phone.set("languageIndex", Integer.valueOf(5));
        phone.call("saveRecordStore", "la");
        assertTrue("an index past the five languages: the choice again", ((Boolean) phone.call("initLanguage")).booleanValue());
    }
}
