/*
 * Draws text from a sprite sheet whose glyphs are laid out in rows. loadFont turns the width
 * tables into a rectangle per character (sheet x, sheet y and width). It must run before
 * measureText, getLineHeight or drawText, because they read the tables it fills. measureText adds
 * up glyph widths. drawText clips the screen to each glyph's rectangle and draws the whole sheet
 * offset so that only that glyph shows. Spaces advance by a fixed amount, and characters without
 * metrics are skipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders text with a bitmap font taken from a sprite sheet.
 */
public final class BitmapFont {

    /**
     * Row 0 holds the number of glyph rows, the row height and the space advance. Row r + 1 lists
     * the widths of the glyphs in charRows[r], in the same order, so each row's length must match
     * the length of that string.
     */
    private static final int[][] layoutData = {{5,28,3,-5},
                                         {8,7,21,23,21,20,20,20,21,19,17,16,19,18,22},
                                         {20,18,19,19,20,18,18,21,18,22,18,19,20},
                                         {22,21,19,19,21,20,21,17,19,21,19,20,21,17},
                                         {19,21,21,21,17,16,19,20,19,21,21,20,23,21},
                                         {21,17,20,19,18,22,22}
                                        };
    /**
     * Holds sheet x, sheet y and width per character code. drawText subtracts element 3 from the
     * advance, but loadFont leaves it at 0, so the advance equals the width.
     */
    private static int[][] glyphMetrics;
    private static int[][] spacingTable;
    private static String[] glyphRows;
    private static int fontImageId;
    /**
     * Indexed by character code; codes from 380 on have no metrics.
     */
    private static int[][] glyphIndex = new int[380][];
    private static Integer fontImage = new Integer(21);
    /**
     * A character that appears more than once keeps the metrics of its last occurrence, because
     * loadFont overwrites the earlier entry for that code.
     */
    private static final String[] charRows = {
        "!\u00A1ABCDEFGHIJKLM", "NOPQRSTUVWXY-",
        "Z\u00C4\u00D6\u00DC\u00DF\u00C1\u00C9\u00CD\u00D3\u00DA\u00DA\u00C0\u00C8\u00CC",
        "\u00D2\u00DA\u00CB\u00CA\u00CF\u00CE\u00D4\u00DB\u00DB\u00C7\u00C7\u0104\u0104\u0106",
        "\u0118\u0141\u0143\u00D3\u015A\u017B\u0179"
    };
    private static Object[] tableSet;

    static {

        int[][] temp = {{4, 18, 0, 0}, {8, 8, 10, 10, 10, 10, 10, 10, 10, 10, 8, 10, 10, 10, 11},
                {11, 11, 10, 10, 10, 10, 10, 10, 10, 10, 11, 10, 10},
                {10, 10, 10, 10, 10, 10, 10, 8, 10, 10, 11, 10, 10, 8},
                {10, 10, 10, 10, 8, 8, 10, 10, 10, 10, 10, 10, 10, 10}, {10, 11, 11, 10, 10, 10, 10}};
        // Groups of four entries, in the order loadFont casts them: metrics array, width tables,
        // character rows and sheet image id.
        tableSet = new Object[]{glyphIndex,layoutData,charRows,fontImage};
    }
    public static final void loadFont() {
        // There is one font per group of four entries, so the four entries here give a count of 1.
        int count = tableSet.length / 4;
        int baseIndex;

        for (int n = 0; (n < count); n++) {
            baseIndex = n << 2;

            BitmapFont.glyphMetrics = ( int[][]) tableSet[baseIndex];
            BitmapFont.spacingTable = ( int[][]) tableSet[baseIndex + 1];
            BitmapFont.glyphRows = ( String[]) tableSet[baseIndex + 2];
            BitmapFont.fontImageId =
                    ( Integer) tableSet[baseIndex + 3];

            // A glyph's sheet y is its row times the line height, e.g. 28 for the row that starts
            // with N.
            for (int row = 0; (row < BitmapFont.spacingTable[0][0]); row = row + 1) {
                int x = 0;

                for (int col = 0; (col < BitmapFont.spacingTable[row + 1].length); col = col + 1) {
                    int code = BitmapFont.glyphRows[row].charAt(col);
                    BitmapFont.glyphMetrics[code] = new int[4];
                    // x accumulates widths within a row: the exclamation mark sits at 0 with width
                    // 8, the inverted exclamation mark at 8 with width 7, and A at 15 with width
                    // 21.
                    BitmapFont.glyphMetrics[code][0] = x;
                    BitmapFont.glyphMetrics[code][1] =
                                row * BitmapFont.spacingTable[0][1];
                    BitmapFont.glyphMetrics[code][2] =
                                BitmapFont.spacingTable[row + 1][col];
                    x = x + BitmapFont.spacingTable[row + 1][col];
                }
            }
        }
    }
    public static final int measureText(String value) {
        final int maxIndex = value.length();
        int width = 0;

        for (int i = 0; (i < maxIndex); i = i + 1) {
            if (value.charAt(i) != ' ') {
                // Characters beyond the metrics array, or without metrics, add nothing; e.g. "A!"
                // measures 21 + 8 = 29, and each space adds 3.
                if (value.charAt(i) < BitmapFont.glyphMetrics.length
                        && BitmapFont.glyphMetrics[value.charAt(i)] != null) width =
                                    width +
                                    BitmapFont.glyphMetrics[value.charAt(i)][2];
            } else {
                width = width + BitmapFont.spacingTable[0][2];
            }
        }
        return width;
    }
    public static final int getLineHeight() {
        return BitmapFont.spacingTable[0][1];
    }
    public static final void drawText(Graphics g, String value, int x,
                                      int y) {
        final int maxIndex = value.length();
        int sheetBottom;
        int sheetRight;
        int sheetY;
        int sheetX;
        int cursor = 0;
        int code;

        for (int i = 0; (i < maxIndex); i = i + 1) {
            // 32 is the space character.
            if ((code = value.charAt(i)) != 32) {
                if (code < BitmapFont.glyphMetrics.length && BitmapFont.glyphMetrics[code] != null) {
                    sheetX = BitmapFont.glyphMetrics[code][0];
                    sheetY = BitmapFont.glyphMetrics[code][1];
                    sheetRight = BitmapFont.glyphMetrics[code][2] +
                            BitmapFont.glyphMetrics[code][0];
                    sheetBottom = BitmapFont.spacingTable[0][1] +
                            BitmapFont.glyphMetrics[code][1];
                    // clipRect narrows the current clip to the glyph's width and the line height
                    // at the cursor. Drawing the sheet shifted back by the glyph's sheet position
                    // then lands that glyph in the clipped area.
                    g.clipRect(x + cursor, y, sheetRight - sheetX, sheetBottom - sheetY);
                    g.drawImage(Assets.getImage(BitmapFont.fontImageId),
                                               ((x + cursor) - sheetX),
                                               ((y) - sheetY), 0);
                    // The clip is reset to the full screen after each glyph, so any clip the
                    // caller set beforehand is not kept.
                    g.setClip(0, 0, GameController.screenWidth,
                                                 GameController.screenHeight);
                    cursor = cursor +
                            (BitmapFont.glyphMetrics[code][2] -
                             BitmapFont.glyphMetrics[code][3]);
                }
            } else {
                cursor = cursor + BitmapFont.spacingTable[0][2];
            }
        }
    }
}
