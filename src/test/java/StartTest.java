import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start as a user sees it, from the shipped data: the splash, the language choice (several
 * languages, none saved), the loading, the sound question and the demo note, then the main menu, where the keypad
 * steps the menu, fire selects and the right soft key goes back.
 */
public class StartTest {

    @Test(timeout = 120000)
    public void startReachesTheMainMenuAndItsKeysWork() throws Exception {
        // Demo-Mode TRUE in the descriptor brings the demo note after the sound question.
        Phone phone = new Phone().start("Demo-Mode: TRUE\nDemo-Mode-Game-Url: http://localhost/\n");
        // splash (47) for the 12 s initGame holds it, then the language choice
        phone.waitForState(44, 40000);
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT);
        assertEquals("left/right step the language back to the first", 44, phone.state());
        phone.press(Phone.FIRE);
        // the load (20) ends in the sound question, then the demo note (Demo-Mode TRUE), its OK on
        // the left soft key
        phone.keepSound(30000);
        phone.waitForState(3, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForState(1, 5000);
        // value() is the menu's selected index: 0 Play, 1 Options.
        assertEquals("the main menu opens on its first item, Play", 0, phone.value());
        phone.press(Phone.RIGHT);
        assertEquals("right steps to Options", 1, phone.value());
        phone.press(Phone.FIRE);
        phone.waitForState(2, 5000);
        // The right soft key leaves Options (2) for the main menu (1), whose cursor stays on
        // Options.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(1, 5000);
        assertEquals("back on the item chosen", 1, phone.value());
    }
}
