import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In a level: the pause menu (left soft key) and each of its items: Resume, Restart (the level
 * again, behind the continue label), Hint (the pending objective), Field guide (a topic's page),
 * Help, Quit level (the level menu); and the paused screen (right soft key) with Resume, the
 * level's time standing while it is paused.
 */
public class PauseMenuTest {

    /**
     * Static so that choose can reach it; each test assigns its own phone.
     */
    static Phone phone;

    /**
     * The pause menu opened (on the item last chosen), its selector stepped right to the item,
     * then chosen.
     */
    static void choose(int item) throws Exception {
        // The pause menu opens on the item last chosen, so the stepping starts from there and must
        // be able to reach any item.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the pause menu", 7, phone.state());
        for (int i = 0; i < 6 && phone.value() != item; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(item, phone.value());
        phone.press(Phone.FIRE);
    }

    @Test(timeout = 120000)
    public void pauseMenuItemsAndThePausedScreen() throws Exception {
        phone = Phone.mainMenu();
        phone.newGame();

        // the paused screen and back
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("paused", 24, phone.state());
        phone.press(Phone.FIRE);
        assertEquals("resumed", 16, phone.state());

        choose(0);
        assertEquals("Resume", 16, phone.state());

        // Taken before the restart: the restarted level's baseTime must be no earlier than this.
        int frame = ((Number) phone.field("frameTick")).intValue();
        choose(1);
        assertEquals("Restart: the continue label", 27, phone.state());
        assertTrue("the level's clock starts again", ((Number) phone.field("baseTime")).intValue() >= frame);
        phone.press(Phone.FIRE);
        assertEquals(16, phone.state());
        // Opens the pause menu; its Back (right soft key) must return to the running level.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("Back resumes", 16, phone.state());

        choose(2);
        assertEquals("Hint: the pending objective", 34, phone.state());
        phone.press(Phone.FIRE);
        assertEquals("OK goes back", 7, phone.state());
        // Back to the running level, because choose expects to open the pause menu from state 16.
        phone.press(Phone.SOFT_RIGHT);

        choose(3);
        assertEquals("Field guide", 73, phone.state());
        phone.press(Phone.FIRE);
        assertEquals("a topic's page", 38, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(73, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, phone.state());
        phone.press(Phone.SOFT_RIGHT);

        choose(4);
        assertEquals("Help", 26, phone.state());
        assertEquals("the help message", phone.gameClass().getMethod("getString", int.class).invoke(null, 75),
                phone.game("getMessage"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, phone.state());
        phone.press(Phone.SOFT_RIGHT);

        choose(5);
        assertEquals("Quit level: the level menu", 11, phone.state());
        assertEquals("on the mission played", 0, ((Number) phone.field("selectedMission")).intValue());
    }

    @Test(timeout = 120000)
    public void theLevelsTimeStandsWhilePaused() throws Exception {
        phone = Phone.mainMenu();
        phone.newGame();
        // 30 ticks of the level's time left, then paused for longer than that
        phone.set("baseTime", phone.number("frameTick") - phone.number("actionDuration") + 30);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("paused", 24, phone.state());
        int left = phone.number("actionDuration") - phone.number("frameTick") + phone.number("baseTime");
        int frame = phone.number("frameTick");
        // Waits 60 frame ticks, twice the time left, so a clock still running would run out.
        while (phone.number("frameTick") < frame + 60) {
            Thread.sleep(50);
        }
        // A tolerance of 1 allows one tick between the reads of the three fields.
        assertEquals("the time stands", left,
                phone.number("actionDuration") - phone.number("frameTick") + phone.number("baseTime"), 1);
        phone.press(Phone.FIRE);
        assertEquals("resumed, still running", 16, phone.state());
        assertTrue(phone.number("endReason") != 2);
    }
}
