import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Exit from the main menu (no demo): the quit confirmation (62), No back to the main menu, Yes
 * ends the MIDlet (destroyApp and notifyDestroyed: the emulator's launcher takes over).
 */
public class ExitTest {

    @Test(timeout = 120000)
    public void yesEndsTheMidletNoGoesBack() throws Exception {
        Phone phone = Phone.mainMenu();
        OptionsTest.choose(phone, 4);
        phone.waitForState(62, 5000);
        OptionsTest.choose(phone, 1);
        phone.waitForState(1, 5000);
        assertEquals("back on Exit", 4, phone.value());

        phone.press(Phone.FIRE);
        phone.waitForState(62, 5000);
        // Kept before Yes: once the MIDlet ends, the emulator's launcher loads other classes, so
        // gameClass() changes.
        Class<?> game = phone.gameClass();
        OptionsTest.choose(phone, 0);
        long end = System.currentTimeMillis() + 5000;
        while (phone.gameClass() == game && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the MIDlet ended: " + phone.gameClass(), phone.gameClass() != game);
        // Read through the old class, whose static state outlives the MIDlet.
        assertEquals("state 0: nothing acts while it shuts down", 0, ((Integer) game.getMethod("getCurrentState").invoke(null)).intValue());
    }
}
