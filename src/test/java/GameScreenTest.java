import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game world as GameMain drives it: starting a level, its scripts, finishing, losing,
 * pausing.
 */
public class GameScreenTest {
    @Test
    public void aLevelStartsFromItsDataAndItsFirstScriptShowsItsMessage() throws Exception {
        GameHost.startLevel(0);
        GameHost.waitFor("the first message", () -> GameHost.phase() == 18);
        assertEquals(0, GameScreen.selectedIndex);
        assertTrue(GameMain.loaded);
        assertEquals(GameMain.loadText(130, 24), GameHost.text(GameScreen.assets.getItem(0)));
    }

    @Test
    public void levelOnePlaysToItsEndUnlockingTheNextAndSavingItsScore() throws Exception {
        GameMain.unlockedLevel = 0;
        GameMain.levelScores[0] = 0;
        GameHost.startLevel(0);
        long end = System.currentTimeMillis() + 60000;
        while (!(GameHost.menu() != null && GameHost.menu().screenId == 7)) {
            assertTrue("the level ends in time", System.currentTimeMillis() < end);
            int phase = GameHost.phase();
            if (phase == 18 || phase == 24) {
                GameHost.key(7);
            } else if (phase == 3) {
                // Three pages of quiz help, then Apple and Carrot: both grow on a plant.
                int[] keys = {7, 7, 7, 7, 7, 2, 2, 7, 7};
                for (int i = 0; i < keys.length; i++)
                    GameHost.key(keys[i]);
                GameHost.waitFor("the quiz to end", () -> GameHost.phase() != 3);
            } else if (ScreenManager.current() instanceof GameScreen) {
                GameHost.hold(4, 200);
            }
        }
        assertEquals(1, GameMain.unlockedLevel);
        assertFalse(GameMain.loaded);
        short score = GameMain.levelScores[0];
        // The quiz alone pays 2 * 50.
        assertTrue(score >= 100);
        byte[] record = ScreenManager.readRecord("j");
        assertEquals(1, record[0]);
        assertEquals(score, (short) ((record[1] & 0xff) << 8 | record[2] & 0xff));
    }

    @Test
    public void endingALevelFromTheGameMenuReturnsToTheLevelMenu() throws Exception {
        GameHost.startLevel(0);
        GameHost.waitFor("the first message", () -> GameHost.phase() == 18);
        GameHost.key(7);
        GameHost.key(6);
        assertEquals(32, GameHost.phase());
        // Item 1 ends the level.
        assertEquals(1, GameScreen.assets.selected);
        GameHost.key(7);
        GameHost.waitForMenu("the level menu", 7);
        assertFalse(GameMain.loaded);
    }

    @Test
    public void aLostLevelRespawnsForOneHundredPointsOrEnds() throws Exception {
        GameHost.startLevel(0);
        GameHost.waitFor("the first message", () -> GameHost.phase() == 18);
        GameHost.key(7);
        GameHost.set(GameScreen.class, "level", (short) 150);
        fireOnAHeroOutOfEnergy();
        GameHost.waitFor("the respawn", () -> (Short) GameHost.get(GameScreen.class, "level") == 50);
        assertEquals(-1, GameHost.phase());
        assertTrue(ScreenManager.current() instanceof GameScreen);
        assertFalse((Boolean) GameHost.get(GameScreen.class, "gameOver"));

        fireOnAHeroOutOfEnergy();
        GameHost.waitForMenu("the level menu", 7);
        assertFalse(GameMain.loaded);
    }

    @Test
    public void pauseAndResumeInALevelLeaveItThroughEvent8AndContinueGoesBack() throws Exception {
        GameHost.startLevel(0);
        GameHost.pauseApp();
        assertNull(ScreenManager.current());
        assertTrue((Boolean) GameHost.get(GameScreen.class, "paused"));
        GameHost.startApp();
        GameHost.waitForMenu("the main menu", 0);
        MenuItem first = GameHost.menu().getItem(0);
        assertEquals(12, first.type);
        GameHost.choose(0);
        GameHost.waitFor("the level", () -> ScreenManager.current() instanceof GameScreen);
        assertFalse((Boolean) GameHost.get(GameScreen.class, "paused"));
    }

    @Test
    public void aPushedObjectSetDownByFireSlidesIntoAUnitAndKnocksItDown() throws Exception {
        GameHost.start();
        GameMain.unlockedLevel = 1;
        GameHost.startLevel(1);
        GameHost.waitFor("the first message", () -> GameHost.phase() == 18);
        GameHost.key(7);
        // Hero 0 walks right into the object beside its start (point 10) and pushes it.
        ScreenManager.current().keyPressed(4);
        GameHost.waitFor("the push", () -> (Short) GameHost.get(GameScreen.class, "pendingCell") == 10);
        ScreenManager.current().keyReleased(4);
        GameHost.key(7);
        assertEquals((short) 10, GameHost.get(GameScreen.class, "grabSlot"));
        // The unit on the object's row (unit 4) comes up to the hero; fire sets the object down.
        short[] unitX = (short[]) GameHost.get(GameScreen.class, "ballX");
        short[] heroX = (short[]) GameHost.get(GameScreen.class, "spawnX");
        GameHost.waitFor("the unit in front", () -> unitX[4] - heroX[0] < 1024);
        GameHost.key(7);
        byte[] state = (byte[]) GameHost.get(GameScreen.class, "spriteType");
        GameHost.waitFor("the unit knocked down", () -> state[4] == 5);
        assertEquals(0, ((byte[]) GameHost.get(GameScreen.class, "hitPoints"))[4]);
        GameHost.waitFor("the object to stop", () -> ((byte[]) GameHost.get(GameScreen.class, "cellFlags"))[10] == 5);
    }

    @Test
    public void takingTheQuizHeadStartStartsTheQuizOneRightAnswerAhead() throws Exception {
        GameHost.start();
        GameMain.unlockedLevel = 4;
        GameHost.startLevel(4);
        // The top row passes the head start (411) on the way to the quiz.
        long end = System.currentTimeMillis() + 60000;
        while (GameHost.phase() != 3) {
            assertTrue("the quiz starts in time", System.currentTimeMillis() < end);
            if (GameHost.phase() == 18)
                GameHost.key(7);
            else
                GameHost.hold(4, 200);
        }
        assertTrue((Boolean) GameHost.get(GameScreen.class, "hardMode"));
        assertEquals((byte) 1, GameHost.get(GameScreen.class, "matchCount"));
    }

    /**
     * A hero out of energy: the message waits for fire with gameOver set; fire answers it. The
     * state is set once no script runs, phase first as the game does, so that the frame loop
     * never runs a script step on the sentinel entity.
     */
    private static void fireOnAHeroOutOfEnergy() throws Exception {
        GameHost.waitFor("no script to run", () -> GameHost.phase() == -1
                && (Integer) GameHost.get(GameScreen.class, "activeEntity") == -1);
        GameHost.set(GameScreen.class, "phase", (byte) 24);
        GameHost.set(GameScreen.class, "gameOver", true);
        GameHost.set(GameScreen.class, "activeEntity", 666);
        GameHost.key(7);
    }
}
