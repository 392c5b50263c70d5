import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The resource class: data/N.bin files, text tables, load groups and placeholder sprites. */
public final class Assets {
    public static String[][] stringTable = null;

    private static Hashtable data = new Hashtable();

    /**
     * Loaded texts: slot id to a table of text id to text.
     */
    private static Hashtable texts = new Hashtable();

    private static Hashtable requests = new Hashtable();

    private static Vector pending = new Vector();

    private static String language = null;

    /**
     * Sprite id to {width, height, x offset, y offset, frames, colour}, read on first use.
     */
    private static Hashtable sprites = null;

    private static Hashtable images = new Hashtable();

    private static final short[] noOffset = new short[2];

    private static byte[] read(String path) {
        try {
            InputStream in = Assets.class.getResourceAsStream(path);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The lines of a UTF-8 text resource, each cut into fields at sep; empty when it is missing.
     */
    private static Vector rows(String path, char sep) {
        Vector rows = new Vector();
        byte[] bytes = read(path);
        if (bytes == null)
            return rows;
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception ex) {
            return rows;
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            if (line.length() == 0)
                continue;
            Vector fields = new Vector();
            int from = 0;
            for (int to; (to = line.indexOf(sep, from)) >= 0; from = to + 1)
                fields.addElement(line.substring(from, to));
            fields.addElement(line.substring(from));
            String[] row = new String[fields.size()];
            fields.copyInto(row);
            rows.addElement(row);
        }
        return rows;
    }

    public static synchronized void loadGroup(int id) {
        pending.addElement(new Integer(id));
    }

    /**
     * A group is whatever resources carry its id: the data file and the text table.
     */
    public static synchronized void flushPending() {
        while (pending.size() > 0) {
            int id = ((Integer) pending.elementAt(0)).intValue();
            pending.removeElementAt(0);
            loadData(id);
            loadTexts(id, 0, Integer.MAX_VALUE);
        }
    }

    public static void unloadGroup(int id) {
        releaseData(id);
        texts.remove(new Integer(id));
    }

    public static Object getData(int id) {
        return data.get(new Integer(id));
    }

    public static void loadData(int id) {
        byte[] bytes = read("/data/" + id + ".bin");
        if (bytes != null)
            data.put(new Integer(id), bytes);
    }

    public static void releaseData(int id) {
        data.remove(new Integer(id));
    }

    public static Object loadResource(int id) {
        loadData(id);
        return getData(id);
    }

    /**
     * With stringTable set and a file text/ID.txt, stringTable is replaced by its rows (22 is the
     * language list: name, locale prefix, select label, title); otherwise text table id of the
     * current language is loaded.
     */
    public static void loadTable(int id) {
        Vector rows = rows("/text/" + id + ".txt", '\t');
        if (stringTable != null && rows.size() > 0) {
            stringTable = new String[rows.size()][];
            rows.copyInto(stringTable);
        } else {
            loadTexts(id, 0, Integer.MAX_VALUE);
        }
    }

    public static synchronized void setLanguage(int row) {
        Vector rows = rows("/text/22.txt", '\t');
        language = ((String[]) rows.elementAt(row < 0 ? 0 : row))[1];
    }

    /**
     * Adds the texts first to first + count - 1 of table id of the current language to slot id.
     * Locked with setLanguage, so start-up loading cannot put the old language's texts over those
     * of a language chosen meanwhile.
     */
    private static synchronized void loadTexts(int id, int first, int count) {
        if (language == null)
            setLanguage(-1);
        Vector rows = rows("/text/" + language + "/" + id + ".txt", '\t');
        if (rows.size() == 0)
            return;
        Hashtable slot = (Hashtable) texts.get(new Integer(id));
        if (slot == null)
            slot = new Hashtable();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            int textId = Integer.parseInt(row[0]);
            if (textId >= first && textId - first < count)
                slot.put(new Integer(textId), row[1]);
        }
        texts.put(new Integer(id), slot);
    }

    public static String getText(int id) {
        for (Enumeration e = texts.elements(); e.hasMoreElements(); ) {
            String text = (String) ((Hashtable) e.nextElement()).get(new Integer(id));
            if (text != null)
                return text;
        }
        return null;
    }

    public static void requestTexts(int first, int count, String key) {
        requests.put(key, new int[]{first, count});
    }

    /**
     * Loads the texts requested under key from text table slot into that slot.
     */
    public static void loadTextGroup(int slot, String key) {
        int[] request = (int[]) requests.get(key);
        requests.remove(key);
        if (request != null)
            loadTexts(slot, request[0], request[1]);
    }

    /**
     * Replaces each {n} in text id with args[n].
     */
    public static String formatText(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; text != null && i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            while ((at = text.indexOf(mark)) >= 0)
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
        }
        return text;
    }

    private static int[] sprite(int id) {
        if (sprites == null) {
            Hashtable table = new Hashtable();
            Vector rows = rows("/sprites.txt", ' ');
            for (int i = 0; i < rows.size(); i++) {
                String[] row = (String[]) rows.elementAt(i);
                int[] values = new int[6];
                for (int j = 0; j < 6; j++)
                    values[j] = Integer.parseInt(row[j + 1], j == 5 ? 16 : 10);
                table.put(new Integer(Integer.parseInt(row[0])), values);
            }
            sprites = table;
        }
        return (int[]) sprites.get(new Integer(id));
    }

    public static void drawSprite(int x, int y, int id, Graphics g) {
        drawSpriteFrame(x, y, id, 0, g);
    }

    /**
     * Draws the sprite with its top-left corner at x and y less its offsets; every frame is the
     * same blank image of the sprite's colour.
     */
    public static void drawSpriteFrame(int x, int y, int id, int frame, Graphics g) {
        int[] s = sprite(id);
        if (s == null)
            return;
        Image image = (Image) images.get(new Integer(id));
        if (image == null) {
            image = Image.createImage(s[0], s[1]);
            Graphics ig = image.getGraphics();
            ig.setColor(s[5]);
            ig.fillRect(0, 0, s[0], s[1]);
            images.put(new Integer(id), image);
        }
        g.drawImage(image, x - s[2], y - s[3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * n: 0 width, 1 height, 2 and 3 the point inside the sprite that drawSprite puts at x, y.
     */
    public static int spriteMetric(int id, int n) {
        int[] s = sprite(id);
        return s == null ? 0 : s[n];
    }

    public static int spriteFrameCount(int id) {
        int[] s = sprite(id);
        return s == null ? 1 : s[4];
    }

    /**
     * The point where an overlay attaches to a frame, relative to the sprite's own point: the
     * blank placeholders attach everything at that point.
     */
    public static short[] spriteOffset(int id, int frame) {
        return noOffset;
    }

    /**
     * No layout data ships: the all-zero layout makes showMenu's width layout[22] - layout[20] - 8
     * a -8, which ListScreen reads as its full content width less 8, 220 pixels.
     */
    public static short[] getLayout(int a, int b) {
        return new short[24];
    }
}
