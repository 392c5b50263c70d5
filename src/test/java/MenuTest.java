/*
 * Drives the menus through the headless game host, and each test first returns to the main menu
 * with no level loaded. The tests check item counts, targets and events, the sound toggle, locked
 * levels and their scores, the help texts, the records total and the version line. Some tests set
 * GameMain's static progress fields and rebuild a screen with ListScreen.loadScreen to see how
 * that data changes the items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menus as GameMain builds them from the screen data: items open screens or dispatch events,
 * disabled ones are skipped, and updateMenu fills in scores, records and the version.
 */
public class MenuTest {
    @Test
    public void mainMenuOffersContinueOnlyWhileALevelIsLoaded() throws Exception {
        GameHost.mainMenu();
        ListScreen menu = GameHost.menu();
        assertEquals(5, menu.itemCount());
        assertEquals(44, menu.getItem(0).targetScreen);
        // loaded is true only while screen 37 is built, so only this copy gets the extra item with
        // event 12, and later tests still see no level loaded.
        GameMain.loaded = true;
        menu = ListScreen.loadScreen(37);
        GameMain.loaded = false;
        assertEquals(6, menu.itemCount());
        assertEquals(12, menu.getItem(0).event);
    }

    @Test
    public void choosingAnItemOpensItsScreenOrDispatchesItsEvent() throws Exception {
        GameHost.mainMenu();
        GameHost.choose(1);
        GameHost.waitForMenu("the options", 1);
        // Sound is toggled twice so it ends as it began; after the first toggle the item reads
        // text 25 if sound had been on and text 24 if it had been off.
        boolean sound = Sound.isEnabled();
        GameHost.choose(1);
        GameHost.waitFor("the sound toggle", () -> Sound.isEnabled() != sound);
        ListScreen options = GameHost.menu();
        assertEquals(GameMain.loadText(sound ? 25 : 24, 23), GameHost.text(options.getItem(1)));
        GameHost.choose(1);
        GameHost.waitFor("the sound toggle", () -> Sound.isEnabled() == sound);
        GameHost.key(6);
        GameHost.waitForMenu("the main menu", 0);
    }

    @Test
    public void levelListDisablesLockedLevelsShowsScoresAndSkipsDisabledItems() throws Exception {
        GameHost.mainMenu();
        // With unlockedLevel 1, items 0 and 1 are enabled and 2 to 6 are not; item 0 shows its
        // name, then 300/450.
        GameMain.unlockedLevel = 1;
        GameMain.levelScores[0] = 300;
        GameMain.levelScores[1] = 0;
        ListScreen levels = ListScreen.loadScreen(44);
        assertEquals(7, levels.itemCount());
        assertEquals(Assets.getText(27) + "  300/450", GameHost.text(levels.getItem(0)));
        assertTrue(levels.getItem(1).enabled);
        for (int i = 2; i < 7; i++)
            assertFalse(levels.getItem(i).enabled);
        levels.setSelected(1);
        // Every item below item 1 is disabled, so scrolling down finds nothing to select and the
        // selection stays at 1.
        levels.scrollDown();
        assertEquals(1, levels.selected);

        // All six targets reached opens the bonus level, shown with its score alone.
        for (int i = 0; i < 6; i++)
            GameMain.levelScores[i] = GameMain.targetScores[i];
        GameMain.levelScores[6] = 80;
        GameMain.unlockedLevel = 5;
        levels = ListScreen.loadScreen(44);
        assertTrue(levels.getItem(6).enabled);
        assertEquals(Assets.getText(33) + "  80", GameHost.text(levels.getItem(6)));
        // unlockedLevel goes back to 0, but the scores set above stay in place.
        GameMain.unlockedLevel = 0;
    }

    @Test
    public void helpLoadsItsTexts() throws Exception {
        GameHost.mainMenu();
        GameHost.choose(2);
        GameHost.waitForMenu("the help", 4);
        ListScreen help = GameHost.menu();
        assertEquals(25, help.itemCount());
        // Help item i holds text 99 + i, so the 25 items hold texts 99 to 123.
        for (int i = 0; i < 25; i++)
            assertEquals(Assets.getText(99 + i), GameHost.text(help.getItem(i)));
        assertEquals("Quiz: choose a card with up and down, then press fire.", GameHost.text(help.getItem(16)));
    }

    @Test
    public void recordsShowTheScoreTotalAndAboutTheVersion() throws Exception {
        GameHost.mainMenu();
        // The first six scores are 0, 100, 200, 300, 400 and 500, which sum to 1500; level 6's 70
        // is listed apart as the bonus level.
        for (int i = 0; i < 6; i++)
            GameMain.levelScores[i] = (short) (100 * i);
        GameMain.levelScores[6] = 70;
        GameHost.choose(3);
        GameHost.waitForMenu("the records", 2);
        ListScreen records = GameHost.menu();
        assertEquals(2, records.itemCount());
        assertEquals("Total score 1500", GameHost.text(records.getItem(0)));
        assertEquals("Bonus level 70", GameHost.text(records.getItem(1)));
        GameHost.key(6);
        GameHost.waitForMenu("the main menu", 0);
        GameHost.choose(4);
        GameHost.waitForMenu("the about screen", 6);
        assertEquals("Version 1.13", GameHost.text(GameHost.menu().getItem(0)));
    }
}
