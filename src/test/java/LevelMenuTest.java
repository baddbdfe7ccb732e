import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The level menu: Play, Missions, a chapter, its missions. A mission still locked (the next one
 * before the first is done, every mission of a later chapter) refuses to start; an open one shows
 * its name and starts. Back goes up the same way.
 */
public class LevelMenuTest {

    @Test(timeout = 120000)
    public void lockedMissionsRefuseAndAnOpenOneStarts() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.press(Phone.FIRE);
        phone.waitForState(60, 5000);
        // One step left from the item the menu opens on must land on Missions (2). The assert
        // fails if the start item or the order changes.
        phone.press(Phone.LEFT);
        assertEquals("Missions, the third item", 2, phone.value());
        phone.press(Phone.FIRE);
        phone.waitForState(48, 5000);

        // the second chapter: its first mission waits for the first chapter's last
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        // No wait here: the chapter's missions are expected within the pause that press already
        // makes.
        assertEquals(11, phone.state());
        assertEquals(1, ((Number) phone.field("currentChapter")).intValue());
        // Fire on a locked mission must leave the menu in state 11.
        phone.press(Phone.FIRE);
        assertEquals("locked: refused", 11, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the chapters", 48, phone.state());

        // the first chapter: mission 2 waits for mission 1, mission 1 is open
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals(11, phone.state());
        assertEquals(0, ((Number) phone.field("currentChapter")).intValue());
        phone.press(Phone.RIGHT);
        assertEquals(1, ((Number) phone.field("selectedMission")).intValue());
        phone.press(Phone.FIRE);
        assertEquals("locked: refused", 11, phone.state());
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals("the mission's name", 29, phone.state());
        phone.press(Phone.FIRE);
        // its first level: the intro slides, skipped, then the game
        phone.waitForState(77, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(16, 5000);
        // Level 0 is the first chapter's first mission's first level.
        assertEquals(0, ((Number) phone.field("currentLevel")).intValue());
    }
}
