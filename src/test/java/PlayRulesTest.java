import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a level rests on, run on the game's own methods while it waits in the main menu (the
 * level update runs only in state 16): each shipped stage code's objective completes its level
 * once the squad reaches its marked areas in turn, and the rank that the order stages raise is
 * announced by a slide at the level's end; the medal of a mission's last level and the stars of
 * its best; the enemy squad's sight, wider with Hard mode on; the missions a finished one unlocks
 * (any or all of the required ones), and that progress saved and read back; the leader stopped in
 * a corner, the objective's arrow on the screen's edge, the messages wrapped at their blanks, the
 * cheat codes of a build that enables them.
 */
public class PlayRulesTest {
    /**
     * One phone for the whole class, started once. The tests change the game's statics, and
     * restore in finally those that later tests depend on.
     */
    static Phone phone;

    @BeforeClass
    public static void mainMenu() throws Exception {
        // Left in the main menu so the game loop never runs the level update. The tests call
        // updateState themselves, one check at a time.
        phone = Phone.mainMenu();
    }

    static boolean locked(int mission) throws Exception {
        return ((Boolean) phone.call("isWorldLocked", Integer.valueOf(mission))).booleanValue();
    }

    /** The level started afresh, as the START script does. */
    static void start(int level) throws Exception {
        phone.set("currentLevel", level);
        phone.call("startLevel");
    }

    /** The squad's leader put on the marked area of the running step, then one objective check. */
    static void reachMarkedArea() throws Exception {
        // The leader's slot; anchorX and anchorY are the marked area of the running step.
        int slot = phone.number("playerUnit");
        ((int[]) phone.field("posX"))[slot] = phone.number("anchorX");
        ((int[]) phone.field("posY"))[slot] = phone.number("anchorY");
        phone.call("updateState");
    }

    @Test(timeout = 30000)
    public void eachStageCodeCompletesOnceItsAreasAreReached() throws Exception {
        // levels 1-4: stage codes 25, 26 (two areas), 27 (five areas), 5
        int[] levels = {1, 2, 3, 4};
        int[] codes = {25, 26, 27, 5};
        int[] areas = {1, 2, 5, 1};
        for (int i = 0; i < levels.length; i++) {
            start(levels[i]);
            // levelTypes is indexed by level and holds its stage code.
            assertEquals(codes[i], ((byte[]) phone.field("levelTypes"))[levels[i]]);
            assertEquals("its sentry stands", 1, phone.number("enemyGroupCount"));
            // One check before any area is reached must not complete the level.
            phone.call("updateState");
            assertFalse("not at its start", ((Boolean) phone.field("gameOver")).booleanValue());
            for (int area = 0; area < areas[i]; area++) {
                assertEquals("level " + levels[i] + ": an area to reach (mode 1)", 1, phone.number("actionMode"));
                assertFalse(((Boolean) phone.field("gameOver")).booleanValue());
                reachMarkedArea();
            }
            // the last area ends the stage's script (mode 0), which completes the level
            assertTrue("level " + levels[i] + " complete", ((Boolean) phone.field("gameOver")).booleanValue());
            assertEquals(levels[i], phone.number("finishedLevel"));
            assertEquals("the level end", 12, phone.state());
            // Back to the main menu (1), so the level update stays off before the next level
            // starts.
            phone.call("changeState", Integer.valueOf(1), Boolean.FALSE);
        }
    }

    @Test(timeout = 30000)
    public void ordersWaitUntilReadAndTheLastFlagStageRaisesTheRank() throws Exception {
        // levels 5-7: stage codes 6, 37, 24; each sets one of the flags 0-2, the last the rank 4
        for (int level = 5; level <= 7; level++) {
            start(level);
            // At most 200 checks, so a stuck script ends in the asserts below instead of hanging.
            for (int i = 0; i < 200 && !((Boolean) phone.field("gameOver")).booleanValue(); i++) {
                phone.call("updateState");
                if (phone.number("pendingObjective") != -1) {
                    int area = phone.number("anchorX");
                    reachMarkedArea();
                    // While an order is pending, reaching the area must not move on to the next
                    // one.
                    assertEquals("the next area waits for the order", area, phone.number("anchorX"));
                    // read in the pause menu's Hint (34), whose OK carries it out
                    phone.call("changeState", Integer.valueOf(34), Boolean.FALSE);
                    // The OK of Hint must come as a real key press through the display, not as a
                    // direct call.
                    phone.press(Phone.FIRE);
                    assertEquals("carried out", -1, phone.number("pendingObjective"));
                } else if (phone.number("actionMode") == 1) {
                    reachMarkedArea();
                } else {
                    // an area held (mode 2): its time runs on
                    phone.set("frameTick", phone.number("frameTick") + 20);
                }
            }
            assertEquals("level " + level + " complete", level, phone.number("finishedLevel"));
            // The rank stays below 4 after levels 5 and 6 and reaches 4 only with level 7.
            assertEquals(level < 7 ? "not yet" : "all three flags", level < 7, phone.number("rank") < 4);
            if (level == 7) {
                // the level's end: its result, score and rank, then the promotion's slide, then on
                for (int state : new int[] {35, 76, 78}) {
                    phone.press(Phone.FIRE);
                    phone.waitForState(state, 5000);
                }
                // The slide shown at slideIndex must be text 379.
                assertEquals("Commander", 379, ((int[]) phone.field("slideTextIds"))[phone.number("slideIndex")]);
                phone.press(Phone.FIRE);
                assertTrue("on", phone.state() != 78);
            }
            // Back to the main menu before the next level.
            phone.call("changeState", Integer.valueOf(1), Boolean.FALSE);
        }
    }

    @Test(timeout = 30000)
    public void hardModeWidensTheEnemySquadsSight() throws Exception {
        // level 8's enemy squad (kind 1, E) with the squad's leader 8 and 11 tiles off (13.6):
        // beyond its sight (10 tiles) with Hard mode off, within it (20) with it on
        boolean[] moved = new boolean[2];
        for (int hard = 0; hard <= 1; hard++) {
            start(8);
            phone.set("difficulty", hard);
            // the groups placed on the map
            phone.call("updateActors", Boolean.TRUE);
            byte[] modes = (byte[]) phone.field("groupState");
            int group = 0;
            // Takes the first group in state 2 as the enemy squad.
            while (modes[group] != 2) {
                group++;
            }
            int leader = ((byte[]) phone.field("groupHead"))[group];
            int[] x = (int[]) phone.field("posX");
            int[] y = (int[]) phone.field("posY");
            int player = phone.number("playerUnit");
            // 49152 per tile (the corner test divides by it). Offsets of 8 and 11 tiles give √(64
            // + 121) ≈ 13.6 tiles: beyond 10, within 20.
            x[player] = x[leader] + 8 * 49152;
            y[player] = y[leader] + 11 * 49152;
            int x0 = x[leader], y0 = y[leader];
            for (int i = 0; i < 20; i++) {
                // Any change of the leader's position over 20 steps counts as moving.
                phone.call("moveUnitTowards", Integer.valueOf(group), Boolean.TRUE, Integer.valueOf(1), Boolean.FALSE);
            }
            moved[hard] = x[leader] != x0 || y[leader] != y0;
        }
        assertFalse("Off: it stands", moved[0]);
        assertTrue("On: it moves", moved[1]);
        // Restored because the phone is shared with the other tests.
        phone.set("difficulty", 0);
    }

    @Test(timeout = 30000)
    public void medalsTakeTheMissionsMarksStrictly() throws Exception {
        // mission 1's marks (table 8): 300 and 600; its last level is level 1
        int[][] scoreMedal = {{1, 0}, {2, 1}, {300, 1}, {301, 2}, {600, 2}, {601, 3}};
        for (int[] pair : scoreMedal) {
            // Started again each time, so every pair is judged on its own.
            start(1);
            assertEquals(600, phone.number("goldScore"));
            phone.call("setScore", Integer.valueOf(pair[0]));
            phone.call("recordVictory");
            assertEquals("score " + pair[0], pair[1], phone.number("medalRank"));
        }
        // the stars follow the mission's best in the same way
        int[] bests = (int[]) phone.field("bestScores");
        // The best is the highest of all the victories above, 601.
        assertEquals("the best kept", 601, bests[0]);
        assertEquals(3, ((Integer) phone.call("getStarRating", Integer.valueOf(0))).intValue());
        bests[0] = 600;
        assertEquals(2, ((Integer) phone.call("getStarRating", Integer.valueOf(0))).intValue());
        bests[0] = 1;
        assertEquals("none for no score", 0, ((Integer) phone.call("getStarRating", Integer.valueOf(0))).intValue());

        // a level inside a mission gives no medal; its score carries on into the next level
        phone.set("medalRank", -1);
        start(0);
        phone.call("setScore", Integer.valueOf(250));
        phone.call("recordVictory");
        assertEquals(-1, phone.number("medalRank"));
        // A victory on a level that is not the mission's last moves on to the next level.
        assertEquals(1, phone.number("currentLevel"));
        phone.call("startLevel");
        assertEquals("the mission's score goes on", 250, phone.number("score"));
        start(2);
        assertEquals("a mission starts from 0", 0, phone.number("score"));
    }

    @Test(timeout = 30000)
    public void missionsUnlockAsRequiredAndTheProgressIsSaved() throws Exception {
        // Clears the progress: only mission 0 stays open.
        phone.call("resetAll");
        assertFalse("the first mission is open", locked(0));
        for (int mission = 1; mission < 10; mission++) {
            assertTrue("mission " + mission + " waits", locked(mission));
        }
        // the first mission's last level won: the second mission opens, listed under its chapter
        start(1);
        phone.call("setScore", Integer.valueOf(700));
        phone.call("recordVictory");
        assertEquals(1, phone.number("completedWorlds"));
        assertFalse(locked(1));
        assertTrue(locked(2));
        assertEquals("newly open", 2, phone.number("newlyUnlockedWorlds"));
        phone.call("buildUnlockSummary");
        String chapter = (String) phone.call("getString", Integer.valueOf(357));
        // indexOf > 0: the chapter's name must appear in the summary, after its start.
        assertTrue((String) phone.field("unlockSummary"), ((String) phone.field("unlockSummary")).indexOf(chapter) > 0);
        assertEquals("play goes on with the mission opened", 2, phone.number("currentLevel"));

        // all of the listed missions (bit 28), or any one of them
        int[] requirements = (int[]) phone.field("worldRequirements");
        int kept = requirements[5];
        try {
            // The low bits list the required missions: 3 is missions 0 and 1, 1 is mission 0
            // alone. Only mission 0 is done, so "all of 3" stays locked.
            requirements[5] = 0x10000000 | 3;
            assertTrue("all of the first two: the second is not done", locked(5));
            requirements[5] = 3;
            assertFalse("any one of them", locked(5));
            requirements[5] = 0x10000000 | 1;
            assertFalse("all of them", locked(5));
        } finally {
            // Restored in finally, because the array is the game's own table.
            requirements[5] = kept;
        }

        // saved, lost, read back: the open missions and the best stay
        phone.call("saveSettings");
        phone.set("completedWorlds", 0);
        phone.set("currentLevel", 0);
        ((int[]) phone.field("bestScores"))[0] = 0;
        assertTrue(locked(1));
        phone.call("loadSettings");
        assertFalse("open again", locked(1));
        assertEquals(700, ((int[]) phone.field("bestScores"))[0]);
        assertEquals(2, phone.number("currentLevel"));
        assertTrue("Continue offered", ((Boolean) phone.call("hasSaveData")).booleanValue());
    }

    @Test(timeout = 30000)
    public void theLeaderStopsInACornerWhateverItsHeading() throws Exception {
        // the leader's cell walled round (key code 2); in each of its corners, heading out
        // diagonally (64 down-right, 192 down-left, 320 up-left, 448 up-right), the way and both
        // cells beside the corner are blocked: it stops (-2) rather than slide along
        start(0);
        int unit = phone.number("playerUnit");
        int[] x = (int[]) phone.field("posX");
        int[] y = (int[]) phone.field("posY");
        // 49152 per cell; keyBuffer is row by row, mapWidth cells wide.
        int column = x[unit] / 49152, row = y[unit] / 49152, width = phone.number("mapWidth");
        byte[] keys = (byte[]) phone.field("keyBuffer");
        // A copy, so the map can be put back after the walls are added.
        byte[] kept = keys.clone();
        try {
            for (int cell = 0; cell < 9; cell++) {
                // The 3x3 block around the leader: cell 0 is the row above and the column to the
                // left, and the middle cell 4 stays free.
                keys[(row + cell / 3 - 1) * width + column + cell % 3 - 1] = (byte) (cell == 4 ? 0 : 2);
            }
            for (int heading = 64; heading < 512; heading += 128) {
                // 512 makes a full turn: heading 64 is π/4, down and right, since y grows
                // downwards.
                double a = heading * Math.PI / 256;
                // Half a cell (24576) puts the leader at the cell's centre. The signs of cos and
                // sin then push it 20000 towards the corner of its heading.
                x[unit] = column * 49152 + 24576 + (int) Math.signum(Math.cos(a)) * 20000;
                y[unit] = row * 49152 + 24576 + (int) Math.signum(Math.sin(a)) * 20000;
                ((int[]) phone.field("unitAngle"))[unit] = heading;
                phone.set("stepOriginX", x[unit]);
                phone.set("stepOriginY", y[unit]);
                // A step of 9830 along the heading, from where the leader stands.
                phone.set("stepDeltaX", (int) (9830 * Math.cos(a)));
                phone.set("stepDeltaY", (int) (9830 * Math.sin(a)));
                assertEquals("heading " + heading, -2, ((Integer) phone.call("findFreeDirection",
                        Byte.valueOf((byte) 0), Integer.valueOf(unit), Boolean.FALSE)).intValue());
            }
        } finally {
            // Put back in finally, because the other tests use the same map.
            System.arraycopy(kept, 0, keys, 0, keys.length);
        }
    }

    @Test(timeout = 30000)
    public void theObjectiveArrowStandsWhereTheWayMeetsTheEdge() throws Exception {
        // from (100, 150) to (-100, 50) the way leaves by the left edge at y 100; from (100, 200)
        // to (150, 400) by the bottom of the view (276) at x 119
        assertArrayEquals(new int[] {6, 100}, arrow(-100, 50, 100, 150));
        assertArrayEquals(new int[] {119, 270}, arrow(150, 400, 100, 200));
    }

    /** The centre of the arrow (animation 66, a white square) that drawOffscreenArrow draws. */
    static int[] arrow(int toX, int toY, int fromX, int fromY) throws Exception {
        int[] rgb = drawn("drawOffscreenArrow", toX, toY, fromX, fromY);
        // The box starts inverted, so the first white pixel sets all four sides. With no white
        // pixel at all, the result is (120, 160).
        int[] box = {240, 320, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xffffff) {
                box[0] = Math.min(box[0], i % 240);
                box[1] = Math.min(box[1], i / 240);
                box[2] = Math.max(box[2], i % 240);
                box[3] = Math.max(box[3], i / 240);
            }
        }
        // Rounds half up: a box from 4 to 8 gives 6.
        return new int[] {(box[0] + box[2] + 1) / 2, (box[1] + box[3] + 1) / 2};
    }

    /** The screen (240x320, 0xRRGGBB) that a painter of the game draws on black through its graphics. */
    static int[] drawn(String painter, Object... args) throws Exception {
        Class<?> image = phone.emulator.loadClass("javax.microedition.lcdui.Image");
        Object screen = image.getMethod("createImage", int.class, int.class).invoke(null, 240, 320);
        Object g = image.getMethod("getGraphics").invoke(screen);
        // A new mutable image is white and a new Graphics draws in black, so this clears it to
        // black; only the arrow stays white.
        g.getClass().getMethod("fillRect", int.class, int.class, int.class, int.class).invoke(g, 0, 0, 240, 320);
        // Held under the game's lock while its graphics field points at the test image.
        synchronized (phone.field("lock")) {
            Object kept = phone.field("graphics");
            phone.set("graphics", g);
            phone.call(painter, args);
            phone.set("graphics", kept);
        }
        int[] rgb = new int[240 * 320];
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(screen, rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test(timeout = 30000)
    public void messagesWrapAtTheBlanks() throws Exception {
        // a line that ends on the first of two blanks leaves the next word whole
        for (int width = 1; width < 100; width++) {
            phone.call("wrapLines", width, 1000, "aa  bb", 4, 4);
            assertTrue("width " + width, ((short[]) phone.field("lineWidths"))[0] != 5);
        }
    }

    @Test(timeout = 60000)
    public void cheatCodesRunTheirOwnCommands() throws Exception {
        // cheats on, as Enable-Cheats: TRUE in the .jad sets them: * 6636 # turns the enemies off,
        // * 7336 # on again
        phone.set("cheatsEnabled", Boolean.TRUE);
        try {
            for (char key : "*6636#".toCharArray()) {
                // A char widens to its own code, which is the MIDP key code for the digits, * and
                // #.
                phone.press(key);
            }
            assertFalse("off", ((Boolean) phone.field("enemiesOn")).booleanValue());
            for (char key : "*7336#".toCharArray()) {
                phone.press(key);
            }
            assertTrue("on", ((Boolean) phone.field("enemiesOn")).booleanValue());
        } finally {
            // Switched off in finally, so the other tests get the build's own setting.
            phone.set("cheatsEnabled", Boolean.FALSE);
        }
    }
}
