import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A laid-out piece of text: its lines, size and font, drawn over a one-pixel shadow. The font
 * code (fontStyle) is 64 bold, 128 small, 256 large, as ListScreen's style bits; a negative code
 * is plain medium.
 */
public final class TextFormat {
    public int width;

    public int height;

    /** The width the selection pointer frames: the widest line. */
    public int cellWidth;

    public int fontStyle;

    /** A colour that overrides the one draw is given; -1 for none. */
    public int colorValue;

    /** Graphics.LEFT, HCENTER or RIGHT: how the lines align with each other. */
    public int anchor;

    private String[] lines;

    private Font font;

    /**
     * Breaks the text at '\n' and between words to fit maxWidth; flags is the font code.
     */
    public TextFormat(String text, int maxWidth, int flags) {
        this(text, -1, Graphics.HCENTER, flags, maxWidth);
    }

    public TextFormat(String text, int colour, int anchor, int fontStyle) {
        this(text, colour, anchor, fontStyle, Integer.MAX_VALUE);
    }

    private TextFormat(String text, int colour, int anchor, int fontStyle, int maxWidth) {
        this.colorValue = colour;
        this.anchor = anchor;
        this.fontStyle = fontStyle;
        int code = fontStyle < 0 ? 0 : fontStyle;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, (code & 64) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                (code & 128) != 0 ? Font.SIZE_SMALL : (code & 256) != 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        if (text == null)
            text = "";
        Vector found = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String line = text.substring(start, end < 0 ? text.length() : end);
            // A word wider than maxWidth stays whole on its own line.
            while (this.font.stringWidth(line) > maxWidth) {
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && this.font.substringWidth(line, 0, cut) > maxWidth)
                    cut = line.lastIndexOf(' ', cut - 1);
                if (cut <= 0)
                    break;
                found.addElement(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            found.addElement(line);
            if (end < 0)
                break;
            start = end + 1;
        }
        this.lines = new String[found.size()];
        found.copyInto(this.lines);
        for (int i = 0; i < this.lines.length; i++)
            this.width = Math.max(this.width, this.font.stringWidth(this.lines[i]));
        this.cellWidth = this.width;
        this.height = this.lines.length * this.font.getHeight();
    }

    /**
     * Draws the lines from the top-left corner (x, y) in colour, unless colorValue overrides it,
     * each over a copy in shadowColour one pixel down and right.
     */
    public void draw(Graphics g, int x, int y, int colour, int shadowColour) {
        g.setFont(this.font);
        for (int i = 0; i < this.lines.length; i++) {
            int lineX = x;
            if ((this.anchor & Graphics.HCENTER) != 0)
                lineX += this.width - this.font.stringWidth(this.lines[i]) >> 1;
            else if ((this.anchor & Graphics.RIGHT) != 0)
                lineX += this.width - this.font.stringWidth(this.lines[i]);
            int lineY = y + i * this.font.getHeight();
            g.setColor(shadowColour);
            g.drawString(this.lines[i], lineX + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(this.colorValue != -1 ? this.colorValue : colour);
            g.drawString(this.lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
