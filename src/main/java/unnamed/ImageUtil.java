/*
 * Wraps small MIDP calls. The main helper draws only the part of an ARGB array that falls inside
 * the current clip, working in untranslated coordinates.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageUtil {
    private static final int[] clipBuffer = new int[4];

    public static final boolean launchUrl(MIDlet midlet, String url) throws ConnectionNotFoundException {
        return midlet.platformRequest(url);
    }

    public static final Image createImage(int[] data, int width, int height, boolean processAlpha) {
        // The processAlpha argument is ignored; alpha is always processed.
        return Image.createRGBImage(data, width, height, true);
    }

    public static final void drawRgbClipped(Graphics graphicsParam, int[] rgbData, int x, int y, int width, int height, int scanlength, boolean processAlpha, int anchor) {
        // Anchor bits: 8 = RIGHT, 32 = BOTTOM, 1 = HCENTER, 2 = VCENTER
        if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 32) != 0) {
            y -= height;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        }
        int tx = graphicsParam.getTranslateX();
        int ty = graphicsParam.getTranslateY();
        // The translation is removed so that the clip and the position share absolute coordinates,
        // and it is restored after drawing.
        graphicsParam.translate(-tx, -ty);
        int x1 = x + tx;
        int y1 = y + ty;
        int[] clip = clipBuffer;
        Assets.setRect(clip, graphicsParam.getClipX(), graphicsParam.getClipY(), graphicsParam.getClipWidth(), graphicsParam.getClipHeight());
        Assets.clipToRect(clip, x1, y1, width, height);
        if (!Assets.isRectEmpty(clip)) {
            int cx = clip[0];
            int cy = clip[1];
            int cw = clip[2] - cx;
            int ch = clip[3] - cy;
            // Start index in rgbData of the clipped area: for a clip 3 pixels right of and 2 rows
            // below the image origin, with scanlength 20, the index is 3 + 40 = 43.
            int opl = cx - x1;
            opl += (cy - y1) * scanlength;
            try {
                graphicsParam.drawRGB(rgbData, opl, scanlength, cx, cy, cw, ch, processAlpha);
            } catch (Exception ex) {}
        }
        graphicsParam.translate(tx, ty);
    }
}
