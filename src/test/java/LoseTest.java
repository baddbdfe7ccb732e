import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level lost: on the first level the sentry beside the squad's start sees it and stands firing
 * while it stays there; the squad, left standing, is wiped out. The result screen offers Retry (the
 * level again from its start, the squad whole) and Quit level (the level menu, on the mission
 * played), its labels in view below the result's box.
 */
public class LoseTest {

    /** The squad left standing in the sentry's sight at the first level's start. */
    static void loseTheSquad(Phone phone) throws Exception {
        phone.waitForState(25, 25000);
        // Waits for the result screen (25). playerGroup reads -128 once no squad is left.
        assertEquals("the squad is gone", -128, phone.number("playerGroup"));
    }

    @Test(timeout = 150000)
    public void theSentryWipesOutTheSquadThenRetryAndQuit() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.newGame();
        loseTheSquad(phone);
        // the result's box ends in its frame: the soft keys' labels (yellow) show in their row
        Thread.sleep(1000);
        int[] screen = phone.screen();
        int[] yellow = new int[2];
        // The bottom 21 rows, x 11 to 229. x / 120 splits them into the left half (0, Retry) and
        // the right half (1, Quit level): for example, x 130 counts for Quit level.
        for (int y = 299; y < 320; y++) {
            for (int x = 11; x < 230; x++) {
                yellow[x / 120] += (screen[y * 240 + x] & 0xffffff) == 0xffff00 ? 1 : 0;
            }
        }
        // More than 10 pure yellow pixels on each side count as the label shown.
        assertTrue("Retry shows", yellow[0] > 10);
        assertTrue("Quit level shows", yellow[1] > 10);

        // Retry: the level from its start, shown behind the continue label until fire
        phone.press(Phone.FIRE);
        phone.waitForState(27, 5000);
        phone.press(Phone.FIRE);
        phone.waitForState(16, 5000);
        assertEquals("the same level", 0, phone.number("currentLevel"));
        int player = phone.number("playerGroup");
        // groupSize is indexed by the squad's group; 6 is the squad whole.
        assertEquals("the squad whole again", 6, ((byte[]) phone.field("groupSize"))[player]);
        assertEquals("and the sentry back", 1, phone.number("enemyGroupCount"));

        // The retried level is lost the same way, with the squad left standing in the sentry's
        // sight.
        loseTheSquad(phone);
        // Quit level: the level menu on the first chapter's first mission
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(11, 5000);
        assertEquals(0, phone.number("currentChapter"));
        assertEquals(0, phone.number("selectedMission"));
    }
}
