import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * The start as a user sees it: GameMidlet runs in MicroEmulator (headless, large 240x320 device,
 * in this JVM) from the shipped data, through the splash and the language choice (several
 * languages, none saved), the loading and the demo note, to the main menu; there the keypad steps
 * the menu, fire selects and the right soft key goes back. Keys go in through the emulator's
 * display, so the canvas hands them to the program as a phone would.
 */
public class StartTest {
    // MicroEmulator's key codes on the large device.
    static final int UP = -1, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    ClassLoader emulator;

    @Test(timeout = 120000)
    public void startReachesTheMainMenuAndItsKeysWork() throws Exception {
        start();
        // splash (47) for the 12 s initGame holds it, then the language choice
        waitForState(44, 40000);
        press(UP);
        press(RIGHT);
        assertEquals("left/right step the language back to the first", 44, state());
        press(FIRE);
        // the load (20) ends in the demo note (Demo-Mode TRUE), its OK on the left soft key
        waitForState(3, 30000);
        press(SOFT_LEFT);
        waitForState(1, 5000);
        assertEquals("the main menu opens on its first item, Play", 0, value());
        press(RIGHT);
        assertEquals("right steps to Options", 1, value());
        press(FIRE);
        waitForState(2, 5000);
        press(SOFT_RIGHT);
        waitForState(1, 5000);
        assertEquals("back on the item chosen", 1, value());
    }

    /**
     * Headless.main in a daemon thread. The emulator gets a loader of its own jars and the built
     * classes only: the MIDP/CLDC API jars the code compiles against (also on this class path)
     * would hide the emulator's own javax.microedition classes.
     */
    void start() throws Exception {
        ClassLoader here = StartTest.class.getClassLoader();
        URL[] urls = {
            jarOf(here.getResource("org/microemu/app/Headless.class")),
            jarOf(here.getResource("org/microemu/device/large/device.xml")),
            new File("target/classes").toURI().toURL(),
        };
        emulator = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        File jad = new File("target/start-test.jad");
        OutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: GameMidlet, , GameMidlet\nMIDlet-Name: GameMidlet\n"
                + "MIDlet-Vendor: GameMidlet\nMIDlet-Version: 1.0.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Demo-Mode: TRUE\nDemo-Mode-Game-Url: http://localhost/\n").getBytes("UTF-8"));
        out.close();
        final String[] args = {"--usesystemclassloader", "--rms", "memory",
            "--device", "org/microemu/device/large/device.xml",
            "GameMidlet", "--propertiesjad", jad.getPath()};
        final Method main = emulator.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    main.invoke(null, new Object[] {args});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setContextClassLoader(emulator);
        thread.setDaemon(true);
        thread.start();
    }

    static URL jarOf(URL resource) throws Exception {
        String s = resource.toString();
        return new URL(s.substring("jar:".length(), s.indexOf("!/")));
    }

    int state() throws Exception {
        return ((Integer) game("getCurrentState")).intValue();
    }

    int value() throws Exception {
        return ((Integer) game("getCurrentValue")).intValue();
    }

    /** A static method of the running MIDlet's class (an exception until the MIDlet exists). */
    Object game(String method) throws Exception {
        Object midlet = emulator.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        return midlet.getClass().getMethod(method).invoke(null);
    }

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
        assertEquals("state", expected, state());
    }

    /** A key pressed and released on the emulator's display, then a few frames to show it. */
    void press(int key) throws Exception {
        Object access = emulator.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        Object display = emulator.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(access);
        assertTrue(display != null);
        Class<?> displayAccess = emulator.loadClass("org.microemu.DisplayAccess");
        displayAccess.getMethod("keyPressed", int.class).invoke(display, Integer.valueOf(key));
        Thread.sleep(100);
        displayAccess.getMethod("keyReleased", int.class).invoke(display, Integer.valueOf(key));
        Thread.sleep(300);
    }
}
