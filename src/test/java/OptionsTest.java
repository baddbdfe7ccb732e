import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The options as a user sets them (sound, vibration, hard mode, with the language chosen at the
 * first start; the sound also at the start's question, which the level's music follows), saved in the record stores when the options are left and back at the next start,
 * which then skips the language choice. The two starts share record store files (Phone's file
 * rms under an id of this test's own, deleted at the end).
 */
public class OptionsTest {
    /**
     * The same property that Phone.mainMenu starts with.
     */
    static final String JAD = "Demo-Mode: FALSE\n";

    /** The durations the game asks the phone to vibrate: a stand-in for the emulator's device
     *  that notes vibrate calls and passes every call on. */
    static List<Integer> vibrations(Phone phone) throws Exception {
        // A Vector, because the game's thread adds to it while the test thread reads it.
        final List<Integer> calls = new Vector<Integer>();
        // Loaded through the emulator's loader, so the proxy implements the very Device type that
        // the emulator checks against.
        Class<?> type = phone.emulator.loadClass("org.microemu.device.Device");
        // The device is swapped in DeviceFactory's private static field, so every later lookup
        // gets the proxy.
        Field current = phone.emulator.loadClass("org.microemu.device.DeviceFactory").getDeclaredField("device");
        current.setAccessible(true);
        final Object device = current.get(null);
        current.set(null, Proxy.newProxyInstance(phone.emulator, new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    calls.add((Integer) args[0]);
                }
                try {
                    // Every call goes on to the real device, so the display and other devices keep
                    // working.
                    return method.invoke(device, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so the caller sees the device's own exception, not the reflection
                    // wrapper.
                    throw e.getCause();
                }
            }
        }));
        return calls;
    }

    /** Steps the current menu right to the item and selects it. */
    static void choose(Phone phone, int item) throws Exception {
        // At most 6 steps: a menu without the item ends in the assert below instead of looping
        // forever.
        for (int i = 0; i < 6 && phone.value() != item; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("menu item", item, phone.value());
        phone.press(Phone.FIRE);
    }

    static int choice(Phone phone) throws Exception {
        return ((Integer) phone.game("getCurrentChoice")).intValue();
    }

    static int soundOwner(Phone phone) throws Exception {
        // Channel 1 of channelSound. The asserts read -1 as no music playing.
        return ((int[]) phone.field("channelSound"))[1];
    }

    static void delete(File file) {
        File[] inside = file.listFiles();
        // listFiles is null for a plain file. Children go first, because a folder is only deleted
        // once it is empty.
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    @Test(timeout = 180000)
    public void optionsAreKeptAcrossARestart() throws Exception {
        // A fresh id on each run, so no earlier run's stores are read.
        String id = "options-test-" + System.nanoTime();
        String[] files = {"--rms", "file", "--id", id};
        try {
            Phone phone = new Phone().start(JAD, files);
            // With no saved language, the first start shows the language list (44).
            phone.waitForState(44, 40000);
            // Installed before any option changes, so the buzz on switching vibration on is
            // caught.
            List<Integer> buzzes = vibrations(phone);
            // The second language is chosen here; the restart expects "de".
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            phone.keepSound(30000);
            phone.waitForState(1, 5000);
            // Lets the menu music start before its channel is read.
            Thread.sleep(500);
            assertEquals("sound on at the first start: the menu music plays on its channel", 1, soundOwner(phone));
            choose(phone, 1);
            phone.waitForState(2, 5000);

            choose(phone, 0);
            phone.waitForState(70, 5000);
            assertEquals("the sound switch opens on On", 1, choice(phone));
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            phone.waitForState(2, 5000);
            assertEquals("sound off", Boolean.FALSE, phone.game("isChannel1On"));

            choose(phone, 1);
            assertEquals("vibration on, and a buzz tells it", "[500]", buzzes.toString());
            choose(phone, 1);
            assertEquals("vibration off: no buzz", "[500]", buzzes.toString());

            choose(phone, 2);
            phone.waitForState(18, 5000);
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            phone.waitForState(2, 5000);

            // a game in progress (as a played level leaves it), then Erase progress: No keeps it, Yes erases
            Field level = phone.gameClass().getDeclaredField("currentLevel");
            // A level above 0 makes hasSaveData true, as a played level would.
            level.setInt(null, 3);
            choose(phone, 4);
            phone.waitForState(63, 5000);
            // In the erase question, item 1 is No and item 0 is Yes.
            choose(phone, 1);
            phone.waitForState(2, 5000);
            assertEquals("No: kept", Boolean.TRUE, phone.game("hasSaveData"));
            choose(phone, 4);
            phone.waitForState(63, 5000);
            choose(phone, 0);
            phone.waitForState(2, 5000);
            assertEquals("Yes: erased", Boolean.FALSE, phone.game("hasSaveData"));
            // Leaving the options is what saves them; the restart below depends on it.
            phone.press(Phone.SOFT_RIGHT);
            phone.waitForState(1, 5000);

            // The same rms files, so this start reads what the first one saved.
            Phone again = new Phone().start(JAD, files);
            boolean chose = false;
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                // state() throws until the new MIDlet exists, so failures are ignored while
                // polling.
                try {
                    int state = again.state();
                    // Records whether the language list ever appeared, even for a moment.
                    chose |= state == 44;
                    if (state == 71) {
                        again.press(Phone.FIRE);
                    } else if (state == 1) {
                        break;
                    }
                } catch (Exception notStartedYet) {
                }
                Thread.sleep(50);
            }
            // With 0 ms this is one check, which fails if the loop ran out of time.
            again.waitForState(1, 0);
            assertFalse("the saved language: no language choice", chose);
            Thread.sleep(500);
            assertEquals("de", again.field("currentLanguage"));
            assertEquals("sound off: the menu music is dropped", -1, soundOwner(again));
            assertEquals("hard mode", 1, ((Byte) again.field("difficulty")).intValue());
            assertEquals("the progress erased", Boolean.FALSE, again.game("hasSaveData"));
            choose(again, 1);
            again.waitForState(2, 5000);
            choose(again, 0);
            again.waitForState(70, 5000);
            assertEquals("the sound switch opens on Off", 0, choice(again));
            again.press(Phone.SOFT_RIGHT);
            again.waitForState(2, 5000);
            choose(again, 2);
            again.waitForState(18, 5000);
            assertEquals("the hard mode switch opens on On", 1, choice(again));
        } finally {
            // In finally, so the record store folder is removed even when an assert fails.
            delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
        }
    }

    @Test(timeout = 180000)
    public void theStartsSoundQuestionSetsTheLevelsMusic() throws Exception {
        // kept on, as a fresh start opens it: the first level asks for its chapter's track
        Phone phone = Phone.mainMenu();
        phone.newGame();
        Thread.sleep(500);
        assertEquals("track 2 + the first chapter's tile set", 2, soundOwner(phone));

        // No rms files: the stores are in memory, so this is a fresh first start with the language
        // list again.
        Phone off = new Phone().start(JAD);
        off.waitForState(44, 40000);
        off.press(Phone.FIRE);
        off.waitForState(71, 30000);
        assertEquals("the question opens on the setting, On", 1, choice(off));
        // Left moves the question from On (1) to Off (0).
        off.press(Phone.LEFT);
        off.press(Phone.FIRE);
        off.waitForState(1, 5000);
        off.newGame();
        Thread.sleep(500);
        assertEquals("switched off: no music", -1, soundOwner(off));
    }
}
