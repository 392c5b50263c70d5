/*
 * Loads and starts each of the seven levels straight from GameScreen, without the menus, and
 * requires each level to have a trigger script that contains op 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The seven level files load and start, and each has a script that completes it.
 */
public class LevelTest {
    @Test
    public void everyLevelLoadsStartsAndCanBeCompleted() throws Exception {
        GameHost.mainMenu();
        byte[] lengths = (byte[]) GameHost.get(GameScreen.class, "codeLengths");
        for (int level = 0; level < 7; level++) {
            GameScreen.loadLevelData(level);
            GameScreen.startLevel(level);
            assertEquals(0, GameScreen.currentArea);
            boolean completes = false;
            // Element 0 of a script counts its ops, and each op spans codeLengths[code] elements,
            // so the walk hops from op to op.
            for (short[] script : (short[][]) GameHost.get(GameScreen.class, "triggerScripts"))
                for (int at = 1, ops = 0; ops < script[0]; ops++, at += lengths[script[at]])
                    completes |= script[at] == 11;
            assertTrue("level " + level + " has the level-complete op", completes);
        }
    }
}
