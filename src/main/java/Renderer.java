import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text, sprite frames and shapes for every screen, and loads the images each screen wants.
 * The art is placeholder: each image is one flat colour (/id.png) and the fonts are system fonts.
 */
public final class Renderer {
    /**
     * Index 0 is the large bold font and 1 the medium plain one, the values of the font arguments.
     */
    private static final Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
    /**
     * Picked by bits 8 and up of drawText's anchor, so only 0 to 2 are valid there.
     */
    private static final int[] colors = {0xffffff, 0x999999, 0xffcc00};
    public static byte[] sizes = new byte[2];
    public static byte[] offsets = new byte[2];
    /**
     * Each row is {image, x, y, w, h, pivot x, pivot y}; frame ids missing from the table stay all
     * zero.
     */
    public static short[][] metrics = new short[307][7];
    public static Object[][] imageTable = new Object[48][1];
    private static boolean[] wanted = new boolean[imageTable.length];
    public static boolean needsRedraw;
    public static int loadedCount, totalCount;
    private static Graphics graphics;

    static {
        for (int f = 0; f < 2; f++) {
            offsets[f] = (byte) fonts[f].getHeight();
            // Stored as bytes, so a font height up to 123 fits.
            sizes[f] = (byte) (offsets[f] + 4);
        }
        // {first frame, last frame, image, image step, w, h, pivot x and y in half widths, shrink per frame}
        short[][] frames = {
            {0, 1, 0, 1, 120, 60, 0, 0, 0}, {7, 7, 7, 0, 160, 40, 1, 0, 0}, {10, 13, 6, 0, 20, 16, 1, 2, 0},
            {14, 15, 6, 0, 10, 10, 1, 1, 0}, {20, 24, 9, 0, 40, 30, 2, 1, 0}, {25, 26, 11, 1, 60, 80, 1, 1, 0},
            {30, 31, 6, 0, 12, 8, 1, 1, 0}, {32, 32, 30, 0, 240, 320, 0, 0, 0}, {37, 41, 43, 1, 176, 90, 0, 0, 0},
            {43, 43, 41, 0, 8, 8, 1, 1, 0}, {52, 54, 41, 0, 8, 8, 1, 1, 0}, {44, 44, 42, 0, 8, 8, 1, 1, 0},
            {46, 49, 10, 0, 40, 50, 2, 2, 0}, {55, 56, 9, 0, 16, 16, 0, 1, 0}, {57, 57, 6, 0, 16, 16, 1, 1, 0},
            {58, 96, 19, 0, 30, 40, 1, 2, 0}, {148, 159, 28, 0, 36, 48, 2, 2, 1}, {196, 205, 8, 0, 12, 16, 0, 0, 0},
            {206, 219, 29, 0, 16, 6, 1, 1, 1}, {220, 220, 42, 0, 8, 40, 1, 1, 0}, {221, 221, 42, 0, 40, 8, 1, 1, 0},
            {222, 233, 31, 0, 12, 12, 1, 1, 1}, {236, 247, 31, 0, 12, 12, 1, 1, 1}, {250, 261, 33, 0, 16, 16, 1, 2, 1},
            {262, 262, 42, 0, 80, 24, 0, 0, 0}, {263, 263, 42, 0, 60, 20, 0, 0, 0}, {264, 264, 42, 0, 60, 5, 1, 0, 0},
            {265, 303, 23, 0, 30, 40, 1, 2, 0}, {304, 306, 42, 0, 12, 12, 1, 1, 0}};
        for (int i = 0; i < frames.length; i++) {
            short[] r = frames[i];
            for (int k = 0; k <= r[1] - r[0]; k++) {
                // Each later frame shrinks by r[8]/16: row 148 gives frame 148 as 36×48 and frame
                // 150 as 31×42.
                int w = r[4] * (16 - k * r[8]) / 16, h = r[5] * (16 - k * r[8]) / 16;
                // An image step of 1 gives each frame its own image and 0 shares one. Pivot 0 is
                // the left or top edge, 1 the centre and 2 the right or bottom.
                metrics[r[0] + k] = new short[]{(short) (r[2] + k * r[3]), 0, 0, (short) w, (short) h, (short) (w * r[6] / 2), (short) (h * r[7] / 2)};
            }
        }
    }

    /** Sets the renderer up; the tables are built when the class loads. */
    public static void init() {
    }

    /** Keeps the paint's Graphics for the sprite calls. */
    public static void draw(Graphics g) {
        graphics = g;
    }

    /** Dims a region with the shade tile. */
    public static void drawRegion(Graphics g, int x, int y, int w, int h) {
        Image s = GameCanvas.shadeImage;
        if (s == null) {
            return;
        }
        for (int j = y; j < y + h; j += s.getHeight()) {
            for (int i = x; i < x + w; i += s.getWidth()) {
                g.drawImage(s, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x999999);
        // drawRect covers width + 1 pixels, so w - 1 keeps the outline to exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws a string; the anchor's low byte is a MIDP anchor (VCENTER allowed), bits 8 and up a colour. */
    public static void drawText(Graphics g, int font, String s, int x, int y, int maxWidth, int anchor, int wobble) {
        if (s == null) {
            return;
        }
        int c = g.getColor();
        Font f = g.getFont();
        int a = anchor & 0xff;
        // MIDP drawString does not accept VCENTER, so it becomes TOP with y moved up half the font
        // height.
        if ((a & Graphics.VCENTER) != 0) {
            a = a & ~Graphics.VCENTER | Graphics.TOP;
            y -= fonts[font].getHeight() / 2;
        }
        // drawString needs both a horizontal and a vertical flag; a lone HCENTER becomes HCENTER |
        // TOP.
        if ((a & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            a |= Graphics.LEFT;
        }
        if ((a & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            a |= Graphics.TOP;
        }
        g.setFont(fonts[font]);
        g.setColor(colors[anchor >> 8]);
        g.drawString(s, x, y, a);
        // Puts back the caller's colour and font.
        g.setColor(c);
        g.setFont(f);
    }

    public static int measureText(int font, String s, int maxWidth) {
        return s == null ? 0 : fonts[font].stringWidth(s);
    }

    /** Wraps each string id to width and returns the line count; id 0 is a blank line. */
    public static byte layoutText(short[] ids, byte[] lineBuffer, int width, int font, int unused) {
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            // With no Graphics, wrap only counts lines. Only the first lineBuffer.length counts
            // are kept, but all of them add to the total.
            int k = wrap(null, font, ids[i], width, 0, 0, 0, 0);
            if (i < lineBuffer.length) {
                lineBuffer[i] = (byte) k;
            }
            n += k;
        }
        return (byte) n;
    }

    public static void drawTextBlock(Graphics g, short[] ids, byte[] lineBuffer, int x, int y, int width, int font, int unused, int lineHeight, int anchor, boolean unusedFlag) {
        for (int i = 0; i < ids.length; i++) {
            // Each id moves y down by its line count, so a blank id takes one line.
            y += lineHeight * wrap(g, font, ids[i], width, x, y, lineHeight, anchor);
        }
    }

    /** Breaks a string greedily at spaces and newlines, draws the lines when g is set, and returns their count. */
    private static int wrap(Graphics g, int font, int id, int width, int x, int y, int lineHeight, int anchor) {
        // Id 0 and missing strings count as one blank line; an empty string also gives one line.
        String s = id == 0 ? null : GameMain.strings[id];
        if (s == null) {
            return 1;
        }
        int n = 0, i = 0, len = s.length();
        do {
            int end = i, j = i;
            while (j < len && s.charAt(j) != '\n') {
                int k = j;
                while (k < len && s.charAt(k) != ' ' && s.charAt(k) != '\n') {
                    k++;
                }
                // The first word of a line is always taken, even when wider than width, so every
                // pass makes progress.
                if (end > i && fonts[font].substringWidth(s, i, k - i) > width) {
                    break;
                }
                end = k;
                j = k < len && s.charAt(k) == ' ' ? k + 1 : k;
            }
            if (g != null) {
                drawText(g, font, s.substring(i, end), x, y + n * lineHeight, -1, anchor, -1);
            }
            n++;
            // A newline is consumed; a string ending in one gets no extra blank line.
            i = j < len && s.charAt(j) == '\n' ? j + 1 : j;
        } while (i < len);
        return n;
    }

    /** Draws a frame with its pivot at (x, y); transform is a Sprite.TRANS_* code. */
    public static void drawSprite(int frame, int x, int y, int palette, int transform) {
        if (frame >= metrics.length) {
            return;
        }
        short[] m = metrics[frame];
        Image img = (Image) imageTable[m[0]][0];
        if (img == null) {
            return;
        }
        // Bit 2 flips the pivot across the width and bit 1 across the height, matching
        // TRANS_MIRROR (2), TRANS_MIRROR_ROT180 (1) and TRANS_ROT180 (3).
        int px = m[5], py = m[6];
        if ((transform & 2) != 0) {
            px = m[3] - px;
        }
        if ((transform & 1) != 0) {
            py = m[4] - py;
        }
        // Uses the Graphics kept by draw, so draw must have run first.
        graphics.drawRegion(img, m[1], m[2], m[3], m[4], transform, x - px, y - py, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a frame inside the rows clipTop to clipBottom, then restores the clip. */
    public static void drawSpriteClipped(int frame, int x, int y, int palette, int transform, int clipTop, int clipBottom) {
        Graphics g = graphics;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect intersects with the current clip, so this only narrows it to the band across
        // the 240-pixel width.
        g.clipRect(0, clipTop, 240, clipBottom - clipTop);
        drawSprite(frame, x, y, palette, transform);
        g.setClip(cx, cy, cw, ch);
    }

    /** Fills a triangle and leaves its colour set. */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int rgb) {
        g.setColor(rgb);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Mixes two colours; t is in 256ths. */
    public static int lerpColor(int from, int to, int t) {
        int c = 0;
        for (int s = 0; s < 24; s += 8) {
            int a = from >> s & 255;
            // Per channel, top byte dropped: 0x000000 to 0xffffff at t = 128 gives 0x7f7f7f.
            c |= a + ((to >> s & 255) - a) * t / 256 << s;
        }
        return c;
    }

    /** Wants a new set of images from the next commit. */
    public static void loadSet(short[] ids) {
        // Replaces the wanted set rather than adding to it.
        clearSprites();
        for (int i = 0; i < ids.length; i++) {
            loadSprite(ids[i]);
        }
    }

    public static void loadSprite(int id) {
        // Ids must be below 48, the size of imageTable.
        wanted[id] = true;
    }

    /** Palette variants of a placeholder are the image itself. */
    public static void loadSpriteWith(int id, byte[] palettes) {
        loadSprite(id);
    }

    /** Forgets the wanted images; nothing is freed before the commit. */
    public static void clearSprites() {
        // A new array, so nothing in imageTable changes before commit.
        wanted = new boolean[imageTable.length];
    }

    /** Frees the images no longer wanted and loads the wanted ones. */
    public static void commit() {
        totalCount = 0;
        for (int i = 0; i < wanted.length; i++) {
            if (wanted[i]) {
                totalCount++;
            }
        }
        loadedCount = 0;
        for (int i = 0; i < wanted.length; i++) {
            if (!wanted[i]) {
                // Images no longer wanted are dropped here.
                imageTable[i][0] = null;
            } else {
                if (imageTable[i][0] == null) {
                    try {
                        // A failed load stays null, which drawSprite skips, and still counts
                        // toward loadedCount.
                        imageTable[i][0] = Image.createImage(new StringBuffer("/").append(i).append(".png").toString());
                    } catch (Exception e) {
                    }
                }
                loadedCount++;
            }
        }
    }
}
