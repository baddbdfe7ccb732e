import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Test helper: GameMidlet running in MicroEmulator (headless, large 240x320 device, in this JVM)
 * from the built classes and the shipped data. Keys go in through the emulator's display, so the
 * canvas hands them to the program as a phone would; the program's statics are read through the
 * running MIDlet's class.
 */
public class Phone {
    // MicroEmulator's key codes on the large device.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The base jad lines; the caller's properties are appended after them.
     */
    static final String JAD = "MIDlet-1: GameMidlet, , GameMidlet\nMIDlet-Name: GameMidlet\n"
            + "MIDlet-Vendor: GameMidlet\nMIDlet-Version: 1.0.0\n"
            + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";

    ClassLoader emulator;

    /**
     * Headless.main in a daemon thread, with the jad properties given (one "Name: value" per
     * line). The emulator gets a loader of its own jars and the built classes only: the MIDP/CLDC
     * API jars the code compiles against (also on this class path) would hide the emulator's own
     * javax.microedition classes.
     */
    Phone start(String properties) throws Exception {
        return start(properties, new String[0]);
    }

    /**
     * As start, with more emulator arguments: {"--rms", "file", "--id", id} keeps the record
     * stores in files under ~/.microemulator/id/, so a second start with that id reads what the
     * first one saved (the tests that use it delete the folder).
     */
    Phone start(String properties, String[] more) throws Exception {
        ClassLoader here = Phone.class.getClassLoader();
        // The jars holding Headless and the large device description, taken from this class path,
        // plus the game's classes.
        URL[] urls = {
            jarOf(here.getResource("org/microemu/app/Headless.class")),
            jarOf(here.getResource("org/microemu/device/large/device.xml")),
            new File(System.getProperty("game.classes", "target/classes")).toURI().toURL(),
        };
        // Parent is the system loader's parent, so the MIDP/CLDC API jars on the test class path
        // stay out of sight.
        emulator = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        OutputStream out = new FileOutputStream(jad);
        // UTF-8, so property values beyond ASCII arrive intact.
        out.write((JAD + properties).getBytes("UTF-8"));
        out.close();
        // The in-memory rms is the default. The caller's extra arguments are placed after these,
        // so a --rms given there comes later.
        String[] common = {"--usesystemclassloader", "--rms", "memory",
            "--device", "org/microemu/device/large/device.xml",
            "GameMidlet", "--propertiesjad", jad.getPath()};
        final String[] args = new String[common.length + more.length];
        System.arraycopy(common, 0, args, 0, common.length);
        System.arraycopy(more, 0, args, common.length, more.length);
        final Method main = emulator.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        // Headless.main runs the MIDlet and does not return, so it gets its own thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    main.invoke(null, new Object[] {args});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Lookups that go through the context class loader then find the emulator's and the game's
        // classes.
        thread.setContextClassLoader(emulator);
        // Daemon, so the running emulator does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    static URL jarOf(URL resource) throws Exception {
        String s = resource.toString();
        // jar:file:/x/y.jar!/org/... becomes file:/x/y.jar.
        return new URL(s.substring("jar:".length(), s.indexOf("!/")));
    }

    int state() throws Exception {
        return ((Integer) game("getCurrentState")).intValue();
    }

    int value() throws Exception {
        return ((Integer) game("getCurrentValue")).intValue();
    }

    /** The running MIDlet's class (an exception until the MIDlet exists). */
    Class<?> gameClass() throws Exception {
        // Before the MIDlet exists this throws; waitForState polls through that.
        Object midlet = emulator.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        return midlet.getClass();
    }

    /** Started (Demo-Mode FALSE), the first language chosen, the sound kept: at the main menu (state 1). */
    static Phone mainMenu() throws Exception {
        Phone phone = new Phone().start("Demo-Mode: FALSE\n");
        phone.waitForState(44, 40000);
        // Fire takes the language list's first entry, English, as LanguageTest reads it.
        phone.press(FIRE);
        phone.keepSound(30000);
        phone.waitForState(1, 5000);
        return phone;
    }

    /** The sound question after each load (71), answered with fire on the setting it opens on. */
    void keepSound(long ms) throws Exception {
        waitForState(71, ms);
        press(FIRE);
    }

    /** From the main menu: Play, New game, its intro slides skipped: the first level (16). */
    void newGame() throws Exception {
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForState(77, 5000);
        press(SOFT_RIGHT);
        waitForState(16, 5000);
    }

    /** A static method of the running MIDlet's class, by its name and count of arguments. */
    Object call(String name, Object... args) throws Exception {
        // Declared methods, so private ones too. The first match by name and argument count is
        // taken, so overloads with the same count are not told apart.
        for (Method m : gameClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A static method without arguments of the running MIDlet's class. */
    Object game(String method) throws Exception {
        // getMethod finds public methods only.
        return gameClass().getMethod(method).invoke(null);
    }

    /** A static field of the running MIDlet's class. */
    Object field(String name) throws Exception {
        java.lang.reflect.Field f = gameClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A static number field of the running MIDlet's class. */
    int number(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    /** Sets a static field of the running MIDlet's class; a number given to a byte field is cut to it. */
    void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = gameClass().getDeclaredField(name);
        f.setAccessible(true);
        // Field.set does not narrow an Integer to a byte, so the cut is done here: for example,
        // 300 becomes 44.
        f.set(null, f.getType() == byte.class ? Byte.valueOf(((Number) value).byteValue()) : value);
    }

    /**
     * Polls every 50 ms. Exceptions while the MIDlet is not yet up are ignored.
     */
    void waitForState(int expected, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (state() == expected) {
                    return;
                }
            } catch (Exception notStartedYet) {
            }
            Thread.sleep(50);
        }
        // One last read after the time is up; this fails, or throws if the MIDlet never started.
        assertEquals("state", expected, state());
    }

    /** The screen as the emulator last showed it: 240x320 pixels, 0xRRGGBB, row by row. */
    int[] screen() throws Exception {
        Object device = emulator.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object display = emulator.loadClass("org.microemu.device.Device").getMethod("getDeviceDisplay").invoke(device);
        Object image = display.getClass().getMethod("getDisplayImage").invoke(display);
        return (int[]) image.getClass().getMethod("getData").invoke(image);
    }

    /** A key pressed and released on the emulator's display, then a few frames to show it. */
    void press(int key) throws Exception {
        // Held for 100 ms so that at least one frame sees the key down.
        tap(key, 100);
        Thread.sleep(300);
    }

    /** A key pressed, held for the given time (0: released at once, within a frame) and released. */
    void tap(int key, long ms) throws Exception {
        Object access = emulator.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        Object display = emulator.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(access);
        // The display access is missing until the MIDlet is shown; fail at once rather than lose
        // the key.
        assertTrue(display != null);
        Class<?> displayAccess = emulator.loadClass("org.microemu.DisplayAccess");
        displayAccess.getMethod("keyPressed", int.class).invoke(display, Integer.valueOf(key));
        Thread.sleep(ms);
        displayAccess.getMethod("keyReleased", int.class).invoke(display, Integer.valueOf(key));
    }
}
