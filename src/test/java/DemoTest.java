import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The shipped demo build (Demo-Mode TRUE): its note at the start, and the way out through the demo
 * texts and the full game's address, whose link goes to the Demo-Mode-Game-Url property's address
 * only; the quit confirmation's No and Back return to the main menu. MicroEmulator's headless
 * platformRequest only reports the address (Message.info) and returns false; the test listens for
 * that report, no network call is made.
 */
public class DemoTest {

    /** The addresses the emulator is asked to open, from its messages. */
    static List<String> requests(Phone phone) throws Exception {
        // A Vector, because the emulator reports messages from its own threads.
        final List<String> urls = new Vector<String>();
        Class<?> listener = phone.emulator.loadClass("org.microemu.app.ui.MessageListener");
        // A proxy, because MessageListener comes from the emulator's class loader and the test
        // cannot implement it directly.
        Object proxy = Proxy.newProxyInstance(phone.emulator, new Class<?>[] {listener}, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                // The message text is showMessage's third argument; other methods add nothing.
                String text = method.getName().equals("showMessage") ? String.valueOf(args[2]) : "";
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text.startsWith(prefix)) {
                    urls.add(text.substring(prefix.length()));
                }
                return null;
            }
        });
        // Registered before the game asks for anything, so no request is missed.
        phone.emulator.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, proxy);
        return urls;
    }

    /** Splash, the first language, the load, the sound kept, the demo note (3) and its OK: the main menu. */
    static void toMainMenu(Phone phone) throws Exception {
        phone.waitForState(44, 40000);
        phone.press(Phone.FIRE);
        phone.keepSound(30000);
        phone.waitForState(3, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForState(1, 5000);
        Thread.sleep(300);
    }

    /** Main menu: right to its fifth item, Exit, and select it. */
    static void exit(Phone phone) throws Exception {
        // At most eight presses; the loop stops once the selection is 4.
        for (int i = 0; i < 8 && phone.value() != 4; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("Exit", 4, phone.value());
        phone.press(Phone.FIRE);
    }

    /**
     * The requests noted from the start; the main menu, Exit, the demo's question and its OK: the
     * full game's address (36).
     */
    static List<String> toTheAddress(Phone phone) throws Exception {
        // Listening starts first, so the list holds every request from the start.
        List<String> urls = requests(phone);
        toMainMenu(phone);
        exit(phone);
        phone.waitForState(43, 5000);
        phone.press(Phone.FIRE);
        phone.waitForState(36, 5000);
        return urls;
    }

    @Test(timeout = 120000)
    public void exitGoesThroughTheDemoTextsAndTheLinkToTheQuitConfirmation() throws Exception {
        Phone phone = new Phone().start("Demo-Mode: TRUE\nDemo-Mode-Game-Url: http://localhost/\n");
        List<String> urls = toTheAddress(phone);
        assertTrue("the address is shown", ((String) phone.game("getGameUrl")).indexOf("http://localhost/") >= 0);
        assertTrue("nothing opened yet", urls.isEmpty());
        phone.press(Phone.FIRE);
        phone.waitForState(37, 5000);
        Thread.sleep(500);
        // Exactly one request, and only to the property's address.
        assertEquals("one request, to the property's address", "[http://localhost/]", urls.toString());
        assertEquals("buy choice not yet marked", Boolean.FALSE, phone.field("connected"));
        phone.press(Phone.FIRE);
        phone.waitForState(62, 5000);
        // connected turns true only after the second fire, at the quit confirmation.
        assertEquals("buy choice marked", Boolean.TRUE, phone.field("connected"));
        assertEquals("demo still on", Boolean.TRUE, phone.game("isDemoMode"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(1, 5000);
    }

    @Test(timeout = 120000)
    public void withoutTheAddressPropertyNoLinkIsOpened() throws Exception {
        Phone phone = new Phone().start("Demo-Mode: TRUE\n");
        List<String> urls = toTheAddress(phone);
        assertTrue("no address to show", ((String) phone.game("getGameUrl")).indexOf("N/A") >= 0);
        phone.press(Phone.FIRE);
        // condition 1 fails: back to the main menu, no request, nothing marked
        phone.waitForState(1, 5000);
        Thread.sleep(500);
        assertTrue("no request", urls.isEmpty());
        assertEquals("buy choice not marked", Boolean.FALSE, phone.field("connected"));
        // the demo's question, No, then No on the quit confirmation: the main menu
        exit(phone);
        phone.waitForState(43, 5000);
        // SOFT_RIGHT answers No to the demo's question, which still leads to the quit
        // confirmation.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(62, 5000);
        phone.press(Phone.RIGHT);
        assertEquals("No", 1, phone.value());
        phone.press(Phone.FIRE);
        phone.waitForState(1, 5000);
    }
}
