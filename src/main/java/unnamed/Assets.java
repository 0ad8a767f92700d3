package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Resource manager: the numbered tables of /tables.txt, the texts of /texts.txt and the images
 * /img/&lt;id&gt;.png, plus the rect helpers the clip code shares. Rects hold left, top, right,
 * bottom.
 */
public final class Assets {
    public static Player clickSound;
    public static Player pressSound;

    // Indexed by table id: a byte[] or int[] of rows laid end to end, and its column count.
    private static final Object[] tables = new Object[128];
    private static final int[] columns = new int[128];
    private static final Hashtable texts = new Hashtable();
    private static final Image[] images = new Image[128];
    private static final boolean[] imageChecked = new boolean[128];
    private static final Hashtable registeredRects = new Hashtable();

    private Assets() {}

    /**
     * Reads both data files. A table starts with "table &lt;id&gt; &lt;columns&gt;", optionally
     * followed by "bytes", and its values follow; '#' starts a comment. A text line is "&lt;id&gt;
     * &lt;text&gt;".
     */
    public static final void load() {
        String data = readResource("/tables.txt");
        int pos = 0;
        int table = -1;
        int[] values = new int[64];
        int count = 0;
        boolean bytes = false;
        while (true) {
            // Skips blanks and comments, then takes one word.
            while (pos < data.length() && (data.charAt(pos) <= ' ' || data.charAt(pos) == '#')) {
                if (data.charAt(pos) == '#') {
                    while (pos < data.length() && data.charAt(pos) != '\n') {
                        ++pos;
                    }
                } else {
                    ++pos;
                }
            }
            int start = pos;
            while (pos < data.length() && data.charAt(pos) > ' ' && data.charAt(pos) != '#') {
                ++pos;
            }
            String word = data.substring(start, pos);
            if (word.length() == 0 || word.equals("table")) {
                if (table >= 0) {
                    store(table, values, count, bytes);
                }
                if (word.length() == 0) {
                    break;
                }
                table = -2;
                count = 0;
                bytes = false;
            } else if (word.equals("bytes")) {
                bytes = true;
            } else if (table == -2) {
                table = Integer.parseInt(word);
            } else if (columns[table] == 0) {
                columns[table] = Integer.parseInt(word);
            } else {
                if (count == values.length) {
                    int[] grown = new int[count * 2];
                    System.arraycopy(values, 0, grown, 0, count);
                    values = grown;
                }
                values[count++] = Integer.parseInt(word);
            }
        }

        String lines = readResource("/texts.txt");
        int lineStart = 0;
        while (lineStart < lines.length()) {
            int end = lines.indexOf('\n', lineStart);
            if (end < 0) {
                end = lines.length();
            }
            String line = lines.substring(lineStart, end).trim();
            int space = line.indexOf(' ');
            if (space > 0 && line.charAt(0) != '#') {
                setText(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
            }
            lineStart = end + 1;
        }
    }

    private static void store(int table, int[] values, int count, boolean bytes) {
        if (bytes) {
            byte[] row = new byte[count];
            for (int i = 0; i < count; ++i) {
                row[i] = (byte) values[i];
            }
            tables[table] = row;
        } else {
            int[] copy = new int[count];
            System.arraycopy(values, 0, copy, 0, count);
            tables[table] = copy;
        }
    }

    private static String readResource(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = Assets.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
        } catch (Exception ex) {
            throw new RuntimeException(name + ": " + ex);
        }
        return text.toString();
    }

    public static final int readValue(int table, int row, int column) {
        return readValue(table, row * columns[table] + column);
    }

    /**
     * Reads a table as one run of values: for a one-row table, index is the column.
     */
    public static final int readValue(int table, int index) {
        Object data = tables[table];
        if (data instanceof byte[]) {
            return ((byte[]) data)[index];
        }
        return ((int[]) data)[index];
    }

    public static final byte[] getTable(int table) {
        return (byte[]) tables[table];
    }

    public static final int[] frameTable(int table) {
        return (int[]) tables[table];
    }

    public static final int countOf(int table) {
        Object data = tables[table];
        int length = data instanceof byte[] ? ((byte[]) data).length : ((int[]) data).length;
        return length / columns[table];
    }

    /**
     * Reads the 16-bit value stored big-endian at offset.
     */
    public static final int readInt(byte[] row, int offset) {
        return (row[offset] & 0xFF) << 8 | row[offset + 1] & 0xFF;
    }

    public static final String getText(int id) {
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    public static final void setText(int id, String text) {
        texts.put(new Integer(id), text);
    }

    public static final synchronized Image getImage(int id) {
        if (!imageChecked[id]) {
            imageChecked[id] = true;
            try {
                images[id] = Image.createImage("/img/" + id + ".png");
            } catch (Exception ex) {
                images[id] = null;
            }
        }
        return images[id];
    }

    /**
     * 1 for an image, 5 for an id without one. Pixel data (type 4) is not shipped.
     */
    public static final int getImageType(int id) {
        return getImage(id) != null ? 1 : 5;
    }

    public static final int[] getImagePixels(int id) {
        Image image = getImage(id);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    public static final int getImageWidth(int id) {
        Image image = getImage(id);
        return image == null ? 0 : image.getWidth();
    }

    public static final int getImageHeight(int id) {
        Image image = getImage(id);
        return image == null ? 0 : image.getHeight();
    }

    public static final int fontHeight(Font font) {
        return font.getHeight();
    }

    public static final int stringWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    public static final void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;
    }

    public static final void copyRect(int[] target, int[] source) {
        System.arraycopy(source, 0, target, 0, 4);
    }

    /**
     * Narrows target to its overlap with other; without overlap the result is empty.
     */
    public static final void intersectRect(int[] target, int[] other) {
        target[0] = Math.max(target[0], other[0]);
        target[1] = Math.max(target[1], other[1]);
        target[2] = Math.min(target[2], other[2]);
        target[3] = Math.min(target[3], other[3]);
    }

    public static final void clipToRect(int[] rect, int x, int y, int width, int height) {
        int[] other = new int[4];
        setRect(other, x, y, width, height);
        intersectRect(rect, other);
    }

    public static final boolean isRectEmpty(int[] rect) {
        return rect[2] <= rect[0] || rect[3] <= rect[1];
    }

    /**
     * Keeps the rect and its tag until it is unregistered.
     */
    public static final void registerRect(int[] rect, int tag) {
        registeredRects.put(rect, new Integer(tag));
    }

    public static final void unregisterRect(int[] rect) {
        registeredRects.remove(rect);
    }

    public static final void stopSound(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Gives the screen's rows these labels, in order, and shows it in place of the current one.
     */
    public static final void showOptions(int screen, String[] labels) {
        GameLoop.labels[screen] = labels;
        GameLoop.showScreen(screen);
    }

    /**
     * Shows a text screen with this title and text in place of the current one.
     */
    public static final void showText(int screen, String title, String text) {
        GameLoop.labels[screen] = new String[] {title, text};
        GameLoop.showScreen(screen);
    }
}
