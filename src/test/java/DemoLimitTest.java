import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The demo's limit: in demo mode a won level 1 (the end of the first mission) ends in "demo ends
 * here" (5) and play stays stopped, also after a restart, and the missions past the second stay
 * locked even when the saved progress has every mission done. Without Demo-Mode the same steps show no demo screen
 * and no lock. The saved progress is put in place at the main menu, as loading a record would.
 */
public class DemoLimitTest {

    static void setProgress(Phone phone, int level, int completedWorlds) throws Exception {
        // The fields are static, hence the null target.
        phone.gameClass().getDeclaredField("currentLevel").setInt(null, level);
        phone.gameClass().getDeclaredField("completedWorlds").setInt(null, completedWorlds);
    }

    static void press(Phone phone, int key, int expected) throws Exception {
        phone.press(key);
        phone.waitForState(expected, 5000);
        // A short pause after each change of state before the next key.
        Thread.sleep(300);
    }

    /**
     * Main menu: Play, Continue, then the level to its end: slides and result screens go on with
     * fire; in the game the level is won (event 69, as the game sends it when the goal is
     * reached). Returns the first state after the level's result screens.
     */
    static int playSavedLevel(Phone phone) throws Exception {
        OptionsTest.choose(phone, 0);
        phone.waitForState(60, 5000);
        Thread.sleep(300);
        OptionsTest.choose(phone, 0);
        boolean won = false;
        // At most 20 steps, so a cycle of screens cannot hang the test.
        for (int i = 0; i < 20; i++) {
            int state = phone.state();
            if (state == 16 && !won) {
                // The win is sent once; later passes only step through the result screens.
                phone.gameClass().getMethod("setPendingKey", int.class).invoke(null, Integer.valueOf(69));
                won = true;
                Thread.sleep(500);
            } else if (state == 77 || state == 47 || state == 12 || state == 35 || state == 76 || state == 32) {
                phone.press(Phone.FIRE);
            } else {
                return state;
            }
        }
        return phone.state();
    }

    /** Play, Missions, the first chapter, its third mission (global mission 2) and fire. */
    static void pickThirdMission(Phone phone) throws Exception {
        OptionsTest.choose(phone, 0);
        phone.waitForState(60, 5000);
        Thread.sleep(300);
        OptionsTest.choose(phone, 2);
        phone.waitForState(48, 5000);
        Thread.sleep(300);
        press(phone, Phone.FIRE, 11);
        for (int i = 0; i < 6 && ((Integer) phone.field("selectedMission")).intValue() != 2; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("third mission", 2, ((Integer) phone.field("selectedMission")).intValue());
        phone.press(Phone.FIRE);
    }

    /** The end of the demo holds after a restart with the same record store, which keeps the progress. */
    @Test(timeout = 240000)
    public void demoEndsAfterItsFirstMissionAndKeepsLaterMissionsLocked() throws Exception {
        String jad = "Demo-Mode: TRUE\nDemo-Mode-Game-Url: http://localhost/\n";
        // A new store id per run keeps earlier runs' progress out. The finally block deletes the
        // store.
        String id = "demo-limit-test-" + System.nanoTime();
        // Both starts share these arguments, so the second phone reads the record the first one
        // saved.
        String[] files = {"--rms", "file", "--id", id};
        try {
            Phone phone = new Phone().start(jad, files);
            DemoTest.toMainMenu(phone);
            setProgress(phone, 1, 0);
            assertEquals("demo ends here", 5, playSavedLevel(phone));
            press(phone, Phone.SOFT_RIGHT, 1);

            Phone again = new Phone().start(jad, files);
            again.keepSound(60000);
            // On the restart the test waits straight for the demo note (3).
            again.waitForState(3, 5000);
            press(again, Phone.SOFT_LEFT, 1);
            assertEquals("play stays stopped after a restart", 5, playSavedLevel(again));
            press(again, Phone.SOFT_RIGHT, 1);
            // 1023 sets the ten low bits of completedWorlds.
            setProgress(again, 2, 1023);
            pickThirdMission(again);
            Thread.sleep(500);
            // The state is still the mission list (11): fire did not open the mission.
            assertEquals("locked whatever the progress says", 11, again.state());
        } finally {
            OptionsTest.delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
        }
    }

    @Test(timeout = 150000)
    public void fullGameShowsNoDemoScreenAndNoDemoLock() throws Exception {
        // Without the Demo-Mode line the full game runs.
        Phone phone = new Phone().start("Demo-Mode-Game-Url: http://localhost/\n");
        phone.waitForState(44, 40000);
        phone.press(Phone.FIRE);
        phone.keepSound(30000);
        // no demo note: straight from the load to the main menu
        long end = System.currentTimeMillis() + 30000;
        int state;
        while ((state = phone.state()) != 1 && System.currentTimeMillis() < end) {
            assertTrue("no demo note", state != 3);
            Thread.sleep(50);
        }
        assertEquals(1, state);
        Thread.sleep(300);
        DemoTest.exit(phone);
        phone.waitForState(62, 5000);
        press(phone, Phone.SOFT_RIGHT, 1);
        setProgress(phone, 1, 1023);
        // In the full game the won level leads on to the mission list (11), not to state 5.
        assertEquals("the mission list, not the demo's end", 11, playSavedLevel(phone));
        press(phone, Phone.SOFT_RIGHT, 48);
        press(phone, Phone.SOFT_RIGHT, 60);
        press(phone, Phone.SOFT_RIGHT, 1);
        pickThirdMission(phone);
        // In the full game the third mission opens.
        phone.waitForState(29, 5000);
    }
}
