/*
 * Base screen holding the shared screen size, two soft-key labels and a kind tag, with empty
 * input, update and paint hooks for subclasses to override.
 */
import javax.microedition.lcdui.Graphics;

public class Screen {
    public static int screenWidth = 240;

    public static int screenHeight = 299;

    public String[] labels = new String[2];

    public int kind = 1;

    /**
     * softkey is 0 or 1; null hides that label.
     */
    public final void setLabel(String label, int softkey) {
        this.labels[softkey] = label;
    }

    public void paint(Graphics g) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void keyTyped(int keyCode, int isSpecialKey, char keyChar) {
    }

    public void update() {
    }

    public void tick(int ticks) {
    }
}
