import javax.microedition.lcdui.Graphics;

/** SKELETON: to be written (issue 3). */
public final class Renderer {
    public static byte[] sizes = {16, 14};
    public static byte[] offsets = {16, 14};
    public static short[][] metrics = new short[307][7];
    public static Object[][] imageTable = new Object[64][2];
    public static boolean needsRedraw;
    public static int loadedCount, totalCount;
    public static void init() {}
    public static void draw(Graphics g) {}
    public static void drawRegion(Graphics g, int x, int y, int w, int h) {}
    public static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {}
    public static void drawText(Graphics g, int font, String s, int x, int y, int maxWidth, int anchor, int wobble) {}
    public static int measureText(int font, String s, int maxWidth) { return 0; }
    public static byte layoutText(short[] ids, byte[] lineBuffer, int width, int font, int unused) { return 1; }
    public static void drawTextBlock(Graphics g, short[] ids, byte[] lineBuffer, int x, int y, int width, int font, int unused, int lineHeight, int anchor, boolean unusedFlag) {}
    public static void drawSprite(int frame, int x, int y, int palette, int transform) {}
    public static void drawSpriteClipped(int frame, int x, int y, int palette, int transform, int clipTop, int clipBottom) {}
    public static void drawQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int rgb) {}
    public static int lerpColor(int from, int to, int t) { return from; }
    public static void loadSet(short[] ids) {}
    public static void loadSprite(int id) {}
    public static void loadSpriteWith(int id, byte[] palettes) {}
    public static void clearSprites() {}
    public static void commit() {}
}
