import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Grenades, as the rank opens them: a level played at rank 1 (the rank the end of the training
 * stage gives) shows the squad's grenade count; a crate (key code 25) walked onto gives three, and
 * fire held throws one that bursts four tiles ahead of the leader; a tap of fire throws one too.
 */
public class GrenadeTest {
    Phone phone;

    @Test(timeout = 120000)
    public void aCrateGivesThreeAndFireThrowsOne() throws Exception {
        phone = Phone.mainMenu();
        // no sentry on the map, so the squad is not under fire; rank 1, as stage 0's end raises it
        phone.gameClass().getDeclaredField("enemiesOn").setBoolean(null, false);
        // Raised before newGame, since the level takes its rank when it starts.
        phone.call("raisePeakRank", Integer.valueOf(1));
        phone.newGame();
        Squad squad = new Squad(phone);
        assertEquals("the level is played at rank 1", 1, phone.number("skillLevel"));
        assertEquals("none carried", "0", phone.field("grenadeText"));

        // a crate two cells below the leader, as a level's key layer places one
        double[] start = squad.leader();
        int column = (int) start[0];
        int row = (int) start[1] + 2;
        byte[] keys = (byte[]) phone.field("keyBuffer");
        // The key layer is row-major: row 5, column 3 on a 20-wide map is index 103.
        keys[row * phone.number("mapWidth") + column] = 25;
        // +0.5 aims at the centre of the crate's cell.
        assertTrue(squad.walkTo(column + 0.5, row + 0.5));
        assertEquals("a crate gives three", 3, phone.number("grenades"));
        assertEquals("3", phone.field("grenadeText"));
        // The crate's cell changes to 49 once picked up.
        assertEquals("and is used up", 49, keys[row * phone.number("mapWidth") + column]);

        squad.hold(Phone.FIRE, 200);
        long end = System.currentTimeMillis() + 3000;
        // throwStartTime is -1 while no grenade is in flight.
        while (phone.number("throwStartTime") == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        double[] from = squad.leader();
        // The target is in pixels; dividing by TILE gives tiles, and a 0.3 tile margin is allowed.
        double x = phone.number("throwTargetX") / Squad.TILE;
        double y = phone.number("throwTargetY") / Squad.TILE;
        assertEquals("thrown four tiles ahead", 4, Math.hypot(x - from[0], y - from[1]), 0.3);
        assertEquals(2, phone.number("grenades"));
        assertEquals("2", phone.field("grenadeText"));
        // it flies 8 frames, then bursts
        while (phone.number("throwStartTime") != -1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("burst", -1, phone.number("throwStartTime"));

        // fire tapped quicker than a frame throws too
        phone.tap(Phone.FIRE, 0);
        end = System.currentTimeMillis() + 1000;
        while (phone.number("throwStartTime") == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("a tap throws", 1, phone.number("grenades"));
    }
}
