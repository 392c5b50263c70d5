/*
 * Launches the game twice in child JVMs that share one fresh home directory, with records kept in
 * files, and compares what each run prints. The first run sees the language menu (screen -1),
 * picks the second language, turns sound off and saves unlocked level 3 and a level 3 score of
 * 777. The second run must open at the sound question, show the same text, and read that progress
 * back.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Start-up as a player sees it, each start in a JVM of its own with records kept on disk: a
 * first start asks for the language, a restart keeps the language and the progress.
 */
public class StartTest {
    /** One start of the game; prints what it saw, one line each. */
    public static final class Run {
        public static void main(String[] args) {
            try {
                run();
            } catch (Throwable t) {
                // A failure is printed rather than thrown so that it shows up in the output the
                // parent compares, and System.exit ends the child JVM whatever threads are left
                // running.
                System.out.println("first start failed: " + t);
            }
            System.exit(0);
        }

        private static void run() throws Exception {
            GameHost.launch("file");
            GameHost.waitFor("a menu", () -> GameHost.menu() != null);
            ListScreen first = GameHost.menu();
            System.out.println("first screen " + first.screenId + " with " + first.itemCount() + " items");
            if (first.screenId == -1) {
                // The second language.
                GameHost.key(2);
                GameHost.key(7);
                GameHost.waitForMenu("the sound question", 3);
            }
            System.out.println("sound question says " + Assets.getText(24));
            // Down then fire answers the sound question with its second item, which leaves sound
            // off.
            GameHost.key(2);
            GameHost.key(7);
            GameHost.waitForMenu("the main menu", 0);
            System.out.println("sound " + Sound.isEnabled() + ", unlocked " + GameMain.unlockedLevel + ", level 3 score " + GameMain.levelScores[2]);
            if (first.screenId == -1) {
                GameMain.unlockedLevel = 3;
                GameMain.levelScores[2] = 777;
                GameMain.saveProgress();
            }
        }
    }

    private static String start(File home) throws Exception {
        // user.home points both runs at the same directory, so the second run finds the first
        // run's records.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), Run.class.getName()).redirectErrorStream(true).start();
        StringBuilder seen = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        // Output is merged with stderr, so only lines that start with first or sound are kept for
        // the comparison.
        for (String line; (line = in.readLine()) != null; )
            if (line.startsWith("first") || line.startsWith("sound"))
                seen.append(line).append('\n');
        p.waitFor();
        return seen.toString();
    }

    @Test
    public void firstStartAsksLanguageAndRestartKeepsLanguageAndProgress() throws Exception {
        File home = Files.createTempDirectory("game").toFile();
        assertEquals("first screen -1 with 2 items\nsound question says Ton: an\nsound false, unlocked 0, level 3 score 0\n", start(home));
        assertEquals("first screen 3 with 2 items\nsound question says Ton: an\nsound false, unlocked 3, level 3 score 777\n", start(home));
    }
}
