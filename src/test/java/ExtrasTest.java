/*
 * Drives the extras menu in the emulator and checks three paths: the about text must start with
 * the MIDlet's name and version, the credits must scroll more than 300 pixels on their own and
 * then reach the closing message, and the story can be skipped to that same message. scroll()
 * reads the current text box's scroll offset by reflection.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The extras: about with the MIDlet's name and version, the credits scrolling by themselves to the
 * closing message (75) and its OK back to the main menu, the story skipped to the same message.
 */
public class ExtrasTest {

    /**
     * Gets the box that findFont() returns and reads its private scroll field, which is why
     * setAccessible is needed.
     */
    static int scroll(Phone phone) throws Exception {
        Object box = phone.gameClass().getMethod("findFont").invoke(null);
        Field scroll = box.getClass().getDeclaredField("scroll");
        scroll.setAccessible(true);
        return scroll.getInt(box);
    }

    @Test(timeout = 120000)
    public void creditsScrollToTheClosingMessage() throws Exception {
        Phone phone = Phone.mainMenu();
        OptionsTest.choose(phone, 3);
        phone.waitForState(4, 5000);

        OptionsTest.choose(phone, 0);
        phone.waitForState(54, 5000);
        String about = LanguageTest.text(phone);
        assertTrue(about, about.startsWith("GameMidlet|Version 1.0.0|"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(4, 5000);

        OptionsTest.choose(phone, 1);
        phone.waitForState(52, 5000);
        // Keeps the largest offset seen, sampled every 100 ms until the state leaves 52 or 40
        // seconds pass.
        int scrolled = 0;
        long end = System.currentTimeMillis() + 40000;
        while (phone.state() == 52 && System.currentTimeMillis() < end) {
            scrolled = Math.max(scrolled, scroll(phone));
            Thread.sleep(100);
        }
        assertTrue("the credits scrolled", scrolled > 300);
        phone.waitForState(75, 0);
        phone.press(Phone.FIRE);
        phone.waitForState(1, 5000);

        OptionsTest.choose(phone, 3);
        phone.waitForState(4, 5000);
        OptionsTest.choose(phone, 2);
        phone.waitForState(23, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(75, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(1, 5000);
    }
}
