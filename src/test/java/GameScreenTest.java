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
        assertEquals(0, GameScreen.currentLevel);
        assertTrue(GameMain.loaded);
        assertEquals(GameMain.loadText(130, 24), GameHost.text(GameScreen.menu.getItem(0)));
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
        assertEquals(1, GameScreen.menu.selected);
        GameHost.key(7);
        GameHost.waitForMenu("the level menu", 7);
        assertFalse(GameMain.loaded);
    }

    @Test
    public void aLostLevelRespawnsForOneHundredPointsOrEnds() throws Exception {
        GameHost.startLevel(0);
        GameHost.waitFor("the first message", () -> GameHost.phase() == 18);
        GameHost.key(7);
        GameHost.set(GameScreen.class, "score", (short) 150);
        fireOnAHeroOutOfEnergy();
        GameHost.waitFor("the respawn", () -> (Short) GameHost.get(GameScreen.class, "score") == 50);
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
        assertEquals(12, first.event);
        GameHost.choose(0);
        GameHost.waitFor("the level", () -> ScreenManager.current() instanceof GameScreen);
        assertFalse((Boolean) GameHost.get(GameScreen.class, "paused"));
    }

    @Test
    public void aPushedObjectSetDownByFireSlidesIntoAUnitAndKnocksItDown() throws Exception {
        GameHost.startLevel(0);
        GameHost.waitFor("the first message", () -> GameHost.phase() == 18);
        GameHost.key(7);
        // Hero 0 steps down onto the row of the object (point 6) and unit 0, and pushes it right.
        short[] heroX = (short[]) GameHost.get(GameScreen.class, "heroX");
        short[] heroY = (short[]) GameHost.get(GameScreen.class, "heroY");
        ScreenManager.current().keyPressed(2);
        GameHost.waitFor("the object's row", () -> heroY[0] >= 1792);
        ScreenManager.current().keyReleased(2);
        ScreenManager.current().keyPressed(4);
        GameHost.waitFor("the push", () -> (Short) GameHost.get(GameScreen.class, "pendingCell") == 6);
        ScreenManager.current().keyReleased(4);
        GameHost.key(7);
        assertEquals((short) 6, GameHost.get(GameScreen.class, "grabSlot"));
        // Unit 0 comes along the row; fire sets the object down in front of the hero.
        short[] unitX = (short[]) GameHost.get(GameScreen.class, "unitX");
        GameHost.waitFor("the unit on the way", () -> unitX[0] - heroX[0] < 1536);
        short score = (Short) GameHost.get(GameScreen.class, "score");
        byte[] hitPoints = (byte[]) GameHost.get(GameScreen.class, "hitPoints");
        byte[] before = hitPoints.clone();
        GameHost.key(7);
        GameHost.waitFor("the unit hit", () -> hitPoints[0] == 0);
        // Out of reach of the hero's own blow (512 past its front).
        assertTrue(unitX[0] - heroX[0] > 768);
        byte[] state = (byte[]) GameHost.get(GameScreen.class, "unitState");
        GameHost.waitFor("the object to stop", () -> ((byte[]) GameHost.get(GameScreen.class, "cellFlags"))[6] == 5);
        // Each knocked-down unit's reward, and 10 + 20 + ... for the n units the object knocked
        // down (another unit may walk into its way), paid once their frames are over.
        byte[] price = (byte[]) GameHost.get(GameScreen.class, "characterPrice");
        byte[] kind = (byte[]) GameHost.get(GameScreen.class, "unitType");
        int expected = score;
        for (int i = 0, n = 0; i < before.length; i++)
            if (before[i] > 0 && hitPoints[i] <= 0) {
                final int unit = i;
                GameHost.waitFor("the unit knocked down", () -> state[unit] == 5);
                expected += price[kind[i]] + 10 * ++n;
            }
        int frame = GameScreen.levelTime;
        GameHost.waitFor("the next frame", () -> GameScreen.levelTime != frame);
        assertEquals(expected, (short) (Short) GameHost.get(GameScreen.class, "score"));
    }

    @Test
    public void aQuizListsItsPresentCardsFirstAndItsHelpTakesFireOverABlockedFirstCard() throws Exception {
        GameHost.startLevel(0);
        // Level one's quiz gets two missing cards, a blocked one, two answered no and one yes.
        short[][] bodies = (short[][]) GameHost.get(GameScreen.class, "triggerScripts");
        byte[] lengths = (byte[]) GameHost.get(GameScreen.class, "codeLengths");
        for (short[] body : bodies)
            for (int pos = 1; pos < body.length; pos += lengths[body[pos]])
                if (body[pos] == 3)
                    System.arraycopy(new short[] {-1, -1, 64, 0, 0, 32}, 0, body, pos + 1, 6);
        walkRightToTheQuiz();
        // Three pages of help; then the two cards after the blocked one, both answered no.
        int[] keys = {7, 7, 7, 2, 7, 2, 7, 2, 2, 7, 2, 7};
        for (int i = 0; i < keys.length; i++)
            GameHost.key(keys[i]);
        GameHost.waitFor("the quiz to end", () -> GameHost.phase() != 3);
        assertEquals((byte) 2, GameHost.get(GameScreen.class, "matchCount"));
    }

    @Test
    public void takingTheQuizHeadStartStartsTheQuizOneRightAnswerAhead() throws Exception {
        GameHost.start();
        GameMain.unlockedLevel = 4;
        GameHost.startLevel(4);
        // The top row passes the head start (411) on the way to the quiz.
        walkRightToTheQuiz();
        assertTrue((Boolean) GameHost.get(GameScreen.class, "quizHeadStart"));
        assertEquals((byte) 1, GameHost.get(GameScreen.class, "matchCount"));
    }

    @Test
    public void afterDoubleStrikeAUnitWithTwoHitPointsFallsToOneBlow() throws Exception {
        GameHost.start();
        GameMain.unlockedLevel = 5;
        GameHost.startLevel(5);
        // Hero 0's row passes double strike (440); then hero 0 walks into unit 0 (kind 6, two hit
        // points).
        short[] heroX = (short[]) GameHost.get(GameScreen.class, "heroX");
        short[] heroY = (short[]) GameHost.get(GameScreen.class, "heroY");
        short[] unitX = (short[]) GameHost.get(GameScreen.class, "unitX");
        short[] unitY = (short[]) GameHost.get(GameScreen.class, "unitY");
        byte[] hitPoints = (byte[]) GameHost.get(GameScreen.class, "hitPoints");
        assertEquals(2, hitPoints[0]);
        long end = System.currentTimeMillis() + 60000;
        while (hitPoints[0] == 2) {
            assertTrue("the unit is hit in time", System.currentTimeMillis() < end);
            int dx = unitX[0] - heroX[0], dy = unitY[0] - heroY[0];
            if (GameHost.phase() == 18)
                GameHost.key(7);
            else if (!(Boolean) GameHost.get(GameScreen.class, "doubleStrike") || Math.abs(dx) > Math.abs(dy))
                GameHost.hold(dx > 0 ? 4 : 3, 200);
            else
                GameHost.hold(dy > 0 ? 2 : 1, 200);
        }
        // Blows land at least 480 ms apart.
        Thread.sleep(100);
        assertEquals(0, hitPoints[0]);
    }

    /** Walks right, answering messages, until the level's quiz starts. */
    private static void walkRightToTheQuiz() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (GameHost.phase() != 3) {
            assertTrue("the quiz starts in time", System.currentTimeMillis() < end);
            if (GameHost.phase() == 18)
                GameHost.key(7);
            else
                GameHost.hold(4, 200);
        }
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
