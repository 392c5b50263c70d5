import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game once per JVM in MicroEmulator's headless host and waits on it.
 */
final class GameHost {
    interface Check {
        boolean holds() throws Exception;
    }

    private static boolean started;

    /**
     * Starts the MIDlet as the host does and walks a first start through the language menu, the
     * sound question (sound off) and the splash steps to the main menu.
     */
    static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        launch("memory");
        waitForMenu("the language menu", -1);
        key(7);
        waitForMenu("the sound question", 3);
        key(2);
        key(7);
        waitForMenu("the main menu", 0);
    }

    static void launch(String rms) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "ScreenManager"});
    }

    static ListScreen menu() {
        Screen s = ScreenManager.current();
        return s instanceof ListScreen ? (ListScreen) s : null;
    }

    /** Waits until the menu loaded from the screen with that id byte is current. */
    static void waitForMenu(String what, int screenId) throws Exception {
        waitFor(what, () -> menu() != null && menu().screenId == screenId);
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** A key press and release in the game's numbering, as the canvas hands it on. */
    static void key(int key) throws Exception {
        waitFor("the menu items to stop sliding", () -> !MenuItem.isLocked());
        Screen s = ScreenManager.current();
        s.keyPressed(key);
        s.keyReleased(key);
        // A menu takes one key a frame and drops others meanwhile.
        if (s instanceof ListScreen)
            waitFor("the menu to take the key", () -> ((Integer) get0(s, "pendingKey")).intValue() == -1);
        Thread.sleep(120);
    }

    /** Holds a key down for ms milliseconds of play. */
    static void hold(int key, int ms) throws Exception {
        ScreenManager.current().keyPressed(key);
        Thread.sleep(ms);
        ScreenManager.current().keyReleased(key);
    }

    /** Selects the item as the arrow keys would and presses fire on it. */
    static void choose(int index) throws Exception {
        waitFor("the menu items to stop sliding", () -> !MenuItem.isLocked());
        menu().setSelected(index);
        key(7);
    }

    /** Returns to the main menu as leaving a level does, with no level loaded. */
    static void mainMenu() throws Exception {
        start();
        GameMain.loaded = false;
        event(8, null);
        waitForMenu("the main menu", 0);
    }

    /** The lines of an item's text. */
    static String text(MenuItem item) throws Exception {
        Field f = TextFormat.class.getDeclaredField("lines");
        f.setAccessible(true);
        return String.join(" ", (String[]) f.get(item.format));
    }

    static int phase() throws Exception {
        return ((Byte) get(GameScreen.class, "phase")).intValue();
    }

    /** Chooses Play and then the level on the main menu. */
    static void startLevel(int level) throws Exception {
        mainMenu();
        choose(0);
        waitForMenu("the level menu", 7);
        choose(level);
        waitFor("the level", () -> ScreenManager.current() instanceof GameScreen);
    }

    /** Dispatches an event and waits until the event thread has handled it. */
    static void event(int event, Object source) throws Exception {
        int ticket = ScreenManager.dispatch(event, source);
        waitFor("event " + event, () -> ScreenManager.isHandled(ticket));
    }

    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    static void startApp() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get0(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
