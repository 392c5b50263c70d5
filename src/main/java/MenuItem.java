import javax.microedition.lcdui.Graphics;

/**
 * One line of a ListScreen: its text, its own style values over the screen's, and the event it
 * dispatches or the screen it opens when chosen.
 */
public class MenuItem {
    public ListScreen owner;

    public TextFormat format;

    public boolean enabled = true;

    public boolean selected;

    /** The event the item dispatches; -1 none. */
    public int event = -1;

    /** The screen the item opens; -1 none. */
    public int targetScreen = -1;

    /** Item flags; 16 makes a line choosable without an event or screen. */
    public int style;

    /** The item's own style values, as ListScreen.readStyleBits returns them; null for none. */
    public int[] styleBits;

    public MenuItem() {
    }

    /**
     * fontStyle is TextFormat's font code.
     */
    public MenuItem(String text, int fontStyle, ListScreen owner) {
        this.owner = owner;
        setText(text, fontStyle);
    }

    /**
     * Lays the text out to the owner's content width, less the 2-pixel margins getWidth adds.
     */
    public void setText(String text, int fontStyle) {
        this.format = new TextFormat(text, (this.owner != null) ? this.owner.getContentWidth() - 4 : Integer.MAX_VALUE, fontStyle);
    }

    public int getHeight() {
        return (this.format != null) ? this.format.height + 2 : 0;
    }

    public int getWidth() {
        return (this.format != null) ? this.format.width + 4 : 0;
    }

    public boolean isSelectable() {
        return this.enabled && ((this.style & 16) != 0 || this.event != -1 || this.targetScreen != -1);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A value the item does not set comes from its owner's style block, or the defaults.
     */
    public int getStyleValue(int id) {
        if (this.owner == null || ListScreen.hasStyleBit(id, this.styleBits))
            return ListScreen.decodeStyleValue(id, this.styleBits, 1);
        return this.owner.getStyleValue(id);
    }

    /**
     * Text and shadow colours are style values 12 and 13, 15 and 14 when selected, 16 and 17 when
     * disabled.
     */
    public void paint(Graphics g, int x, int y, boolean selected) {
        if (this.format == null)
            return;
        if (!this.enabled)
            this.format.draw(g, x + 2, y + 1, getStyleValue(16), getStyleValue(17));
        else if (selected)
            this.format.draw(g, x + 2, y + 1, getStyleValue(15), getStyleValue(14));
        else
            this.format.draw(g, x + 2, y + 1, getStyleValue(12), getStyleValue(13));
    }

    /**
     * The select soft key: dispatches the item's event and returns its ticket, or opens its screen
     * and returns -1.
     */
    public int activate() {
        if (this.event != -1)
            return ScreenManager.dispatch(this.event, this);
        if (this.targetScreen != -1)
            ScreenManager.push(ListScreen.loadScreen(this.targetScreen), false);
        return -1;
    }

    /**
     * True while sliding items are still moving in.
     */
    public static boolean isLocked() {
        return System.currentTimeMillis() < SlidingItem.slideEnd;
    }
}
