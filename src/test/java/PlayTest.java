import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level played and won with the keys: Play, New game, the intro slides, the first level (the
 * squad gets behind the sentry that sees its start, then round the walls to the marked area), the
 * level end screens, and the next level of the mission starts at once, its place saved.
 */
public class PlayTest {

    @Test(timeout = 150000)
    public void newGameLevelIsWonAndTheNextOneFollows() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.press(Phone.FIRE);
        phone.waitForState(60, 5000);
        // In the Play menu (60) right steps to its second item, New game, which fire then picks.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        // the first level's two intro slides, then the level
        phone.waitForState(77, 5000);
        phone.press(Phone.FIRE);
        assertEquals("the second slide", 77, phone.state());
        phone.press(Phone.FIRE);
        phone.waitForState(16, 5000);
        Squad squad = new Squad(phone);
        assertEquals("the first level", 0, phone.number("currentLevel"));
        int player = phone.number("playerGroup");
        assertEquals("the squad: six men", 6, ((byte[]) phone.field("groupSize"))[player]);
        assertEquals("one enemy group on the map", 1, phone.number("enemyGroupCount"));

        // Two waypoints lead round the walls and behind the sentry; each must be reached while the
        // level is still running.
        assertTrue(squad.walkTo(10.5, 12.5));
        assertTrue(squad.walkTo(10.5, 6.5));
        // the marked area: reaching it wins the level (stage code 5)
        assertFalse("the level ends on the way", squad.walkTo(5.5, 2.5));
        phone.waitForState(12, 5000);
        phone.press(Phone.FIRE);
        assertEquals("score", 35, phone.state());
        phone.press(Phone.FIRE);
        assertEquals("rank", 76, phone.state());
        // the rank's name, the score and the level's play time in seconds
        String rank = (String) phone.game("rankText");
        assertTrue(rank, rank.startsWith("Recruit|Score: " + phone.number("score") + "|Time: "));
        // The walk alone takes more than ten seconds, so a zero or reset time fails here.
        assertTrue(rank, phone.number("rankTime") > 10 && rank.endsWith(" " + phone.number("rankTime")));
        phone.press(Phone.FIRE);
        // inside a mission the next level follows, and the place to continue from is saved
        phone.waitForState(16, 5000);
        assertEquals("the mission's second level", 1, phone.number("currentLevel"));
        // Overwrite the level in memory, then read the settings back: only a saved 1 can bring it
        // back.
        phone.gameClass().getDeclaredField("currentLevel").setInt(null, 0);
        phone.game("loadSettings");
        assertEquals("saved", 1, phone.number("currentLevel"));
    }
}
