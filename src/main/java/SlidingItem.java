import javax.microedition.lcdui.Graphics;

/**
 * A MenuItem that slides in from startX pixels to the left, one pixel a millisecond from its
 * first paint.
 */
public final class SlidingItem extends MenuItem {
    /** True while an item is still moving, so the selection pointer is not drawn. */
    public static boolean pointerHidden;

    /** When the last item that has started moving arrives. */
    static long slideEnd;

    private int startX;

    private long startTime;

    public SlidingItem(TextFormat format, ListScreen owner, int startX) {
        this.format = format;
        this.owner = owner;
        this.startX = startX;
    }

    public void setValue(int id, int value) {
        this.styleBits = ListScreen.encodeStyleValue(id, value, this.styleBits, 1);
    }

    public void paint(Graphics g, int x, int y, boolean selected) {
        long now = System.currentTimeMillis();
        if (this.startTime == 0) {
            this.startTime = now;
            slideEnd = Math.max(slideEnd, now - this.startX);
        }
        pointerHidden = now < slideEnd;
        super.paint(g, x + (int) Math.min(0, this.startX + now - this.startTime), y, selected);
    }
}
