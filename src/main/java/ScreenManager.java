import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the host starts: shows one Screen at a time on a full-screen canvas, runs the frame
 * loop, queues events for GameMain on one event thread and keeps the record stores.
 */
public final class ScreenManager extends MIDlet implements Runnable {
    private static GameMain game;

    private static View view;

    private static volatile Screen current;

    /** Events waiting for the event thread, each an Integer and its source. */
    private static final Vector queue = new Vector();

    private static int queued;

    private static int handled;

    protected void startApp() {
        if (game != null) {
            game.onLifecycle(3);
            return;
        }
        game = new GameMain();
        view = new View();
        view.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(view);
        new Thread(this).start();
        new Thread(view).start();
        // Start-up blocks until the sound choice, which the event thread handles meanwhile.
        new Thread() {
            public void run() {
                game.onLifecycle(1);
            }
        }.start();
    }

    protected void pauseApp() {
        game.onLifecycle(2);
    }

    protected void destroyApp(boolean unconditional) {
        game.onLifecycle(4);
    }

    /**
     * The event thread: hands each queued event to GameMain.handleEvent, in order.
     */
    public void run() {
        while (true) {
            Object[] event;
            synchronized (queue) {
                while (queue.isEmpty())
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                event = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            game.handleEvent(((Integer) event[0]).intValue(), event[1]);
            synchronized (queue) {
                handled++;
            }
        }
    }

    /**
     * Queues the event for GameMain.handleEvent and returns its ticket.
     */
    public static int dispatch(int event, Object source) {
        synchronized (queue) {
            queue.addElement(new Object[]{new Integer(event), source});
            queue.notify();
            return ++queued;
        }
    }

    /**
     * True once the ticket's event has been handled; always true for -1.
     */
    public static boolean isHandled(int ticket) {
        synchronized (queue) {
            return ticket <= handled;
        }
    }

    /**
     * Makes the screen current (null shows nothing); wait returns only once it is painted.
     */
    public static void show(Screen screen, boolean wait) {
        current = screen;
        view.repaint();
        if (wait)
            view.serviceRepaints();
    }

    public static void push(Screen screen, boolean wait) {
        show(screen, wait);
    }

    public static Screen current() {
        return current;
    }

    public static void refreshCurrent() {
        view.repaint();
    }

    /**
     * Record 1 of the store with that name; throws when there is none.
     */
    public static byte[] readRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Replaces record 1 of the store with that name, creating both as needed.
     */
    public static void writeRecord(byte[] data, String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Items have no box of their own in this game: ListScreen marks the selected one with its
     * highlight or GameMain's pointer, so nothing is drawn.
     */
    public static void drawMenuBox(Graphics g, int x, int y, int w, int h, int[] scratch) {
    }

    /**
     * The canvas: paints the current screen and its soft key labels, runs the frame loop and
     * passes keys on in the game's numbering.
     */
    static final class View extends Canvas implements Runnable {
        /** The font of ListScreen's soft key bar, which the labels are drawn in. */
        private static final Font font = Font.getFont(32, 0, 0);

        protected void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            Screen screen = current;
            if (screen == null)
                return;
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            screen.paint(g);
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            g.setFont(font);
            g.setColor(0xFFFFFF);
            if (screen.labels[0] != null)
                g.drawString(screen.labels[0], 2, Screen.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            if (screen.labels[1] != null)
                g.drawString(screen.labels[1], Screen.screenWidth - 2, Screen.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

        /**
         * The frame loop: ticks the current screen with the milliseconds since the last frame and
         * repaints, a frame about every 40 ms.
         */
        public void run() {
            long last = System.currentTimeMillis();
            while (true) {
                long now = System.currentTimeMillis();
                Screen screen = current;
                if (screen != null)
                    screen.tick((int) (now - last));
                last = now;
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
                } catch (InterruptedException ex) {
                }
            }
        }

        protected void keyPressed(int keyCode) {
            int key = gameKey(keyCode);
            Screen screen = current;
            if (key != 0 && screen != null)
                screen.keyPressed(key);
        }

        protected void keyReleased(int keyCode) {
            int key = gameKey(keyCode);
            Screen screen = current;
            if (key != 0 && screen != null)
                screen.keyReleased(key);
        }

        /**
         * 1 up, 2 down, 3 left, 4 right, 5 and 6 the left and right soft keys, 7 fire, 10 to 19
         * the digits 0 to 9; 0 for any other key.
         */
        private int gameKey(int keyCode) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                return keyCode - KEY_NUM0 + 10;
            if (keyCode == -6)
                return 5;
            if (keyCode == -7)
                return 6;
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 7;
            }
            return 0;
        }
    }
}
