/*
 * Checks the Renderer on one 240x320 offscreen image shared by all tests, which boot the game,
 * draw into the image and read pixel bounds back with box(). Drawing that must run between the
 * game's own paints goes through paint(), which queues it on the display's event thread and waits.
 * colour() takes an image's top-left pixel, so box() can find where that image landed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu test runs first, before the others change the wanted images. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RendererTest {
    static Image screen;
    static Graphics g;

    /** Boots the game and blacks out the screen image. */
    static void clear() throws Exception {
        GameDriver.boot();
        // Created once and kept, so later tests and RideTest draw into the same image and
        // Graphics.
        if (screen == null) {
            screen = Image.createImage(240, 320);
            g = screen.getGraphics();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /** Runs r on the event thread, between the game's paints, on a black screen image. */
    static void paint(Runnable r) throws Exception {
        clear();
        CountDownLatch done = new CountDownLatch(1);
        // Renderer.draw(g) runs first, so the drawSprite calls inside r, which take no Graphics,
        // come after it.
        GameMain.display.callSerially(() -> {
            Renderer.draw(g);
            r.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** {minX, minY, maxX, maxY} of the pixels of colour rgb right of x0 and below y0. */
    static int[] box(int rgb, int x0, int y0) {
        int[] px = new int[240 * 320];
        screen.getRGB(px, 0, 240, 0, 0, 240, 320);
        // Starts inverted so any match lowers the minimums and raises the maximums; with no match
        // the result stays {999, 999, -1, -1}.
        int[] b = {999, 999, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == rgb && i % 240 >= x0 && i / 240 >= y0) {
                b[0] = Math.min(b[0], i % 240);
                b[1] = Math.min(b[1], i / 240);
                b[2] = Math.max(b[2], i % 240);
                b[3] = Math.max(b[3], i / 240);
            }
        }
        return b;
    }

    /**
     * Returns the top-left pixel of the image's frame 0, without alpha, as the colour box()
     * searches for.
     */
    static int colour(int image) {
        int[] px = new int[1];
        ((Image) Renderer.imageTable[image][0]).getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0] & 0xffffff;
    }

    @Test
    public void menusPaintTheirImagesAndSoftKeyIcon() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(8, Renderer.totalCount);
        assertEquals(8, Renderer.loadedCount);
        assertNull(Renderer.imageTable[7][0]);
        assertNotNull(Renderer.imageTable[41][0]);
        paint(() -> GameCanvas.instance.paint(g));
        // The soft-key icon in image 6's colour must span x 229..239 and y 303..318.
        assertArrayEquals(new int[]{229, 303, 239, 318}, box(colour(6), 200, 280));
    }

    @Test
    public void spriteFramesSitOnTheirPivotMirroredOrClipped() throws Exception {
        GameDriver.boot();
        Renderer.loadSet(new short[]{8, 28});
        Renderer.commit();
        paint(() -> {
            Renderer.drawSprite(148, 100, 100, 0, 0);
            Renderer.drawSprite(148, 101, 100, 0, 2);
            Renderer.drawSprite(37, 0, 0, 0, 0);
            Renderer.drawSprite(313, 0, 0, 0, 0);
            g.setClip(0, 0, 200, 320);
            Renderer.drawSpriteClipped(196, 10, 200, 1, 0, 0, 205);
            Renderer.drawSprite(196, 190, 10, 0, 0);
            g.setClip(0, 0, 240, 320);
        });
        // Sprite 148 at x 100 and its flag-2 copy at 101 together span x 64..136, a box centred on
        // 100.
        assertArrayEquals(new int[]{64, 52, 136, 99}, box(colour(28), 0, 0));
        // The clip at width 200 cuts sprite 196 at x 199; the bottom row 204 lies just above the
        // 205 passed to drawSpriteClipped.
        assertArrayEquals(new int[]{10, 10, 199, 204}, box(colour(8), 0, 0));
    }

    @Test
    public void textAnchorsCentreLeftAlignAndColour() throws Exception {
        clear();
        g.setColor(0x123456);
        int h = Renderer.offsets[0];
        // Anchor 3 | 256 centres the text on (120, 100) in 0x999999; 16 | 512 and plain 512 draw
        // it top-left in 0xffcc00.
        Renderer.drawText(g, 0, "WWW", 120, 100, -1, 3 | 256, -1);
        Renderer.drawText(g, 1, "WWW", 10, 200, 0, 16 | 512, -1);
        Renderer.drawText(g, 1, null, 10, 200, 0, 16, -1);
        Renderer.drawText(g, 1, "WWW", 10, 250, 0, 512, -1);
        // drawText must leave the caller's colour as it found it.
        assertEquals(0x123456, g.getColor());
        int[] c = box(0x999999, 0, 0), l = box(0xffcc00, 0, 0);
        assertTrue(c[1] >= 100 - h / 2 && c[3] < 100 + h / 2 && c[3] > 100);
        assertTrue(Math.abs(c[0] + c[2] - 240) <= 2 && c[2] - c[0] > 10);
        assertTrue(l[0] >= 10 && l[0] < 13 && l[1] >= 200 && l[1] < 220);
        // an anchor of colour bits only is the top left
        int[] t = box(0xffcc00, 0, 220);
        assertTrue(t[0] >= 10 && t[0] < 13 && t[1] >= 250 && t[3] < 250 + Renderer.offsets[1]);
    }

    @Test
    public void textWrapsAtSpacesCountingBlankAndLongWords() throws Exception {
        GameDriver.boot();
        GameMain.strings[360] = "aa bb cc";
        GameMain.strings[361] = "x verylongword y\nz";
        GameMain.strings[362] = null;
        int width = Renderer.measureText(1, "aa bb", 0);
        byte[] lines = new byte[4];
        // "aa bb cc" wraps to 2 lines at the width of "aa bb", id 0 takes 1, id 361 takes 4 from
        // the long word and the newline, and the null id 362 still counts 1: 2 + 1 + 4 + 1 = 8.
        assertEquals(8, Renderer.layoutText(new short[]{360, 0, 361, 362}, lines, width, 1, -1));
        assertArrayEquals(new byte[]{2, 1, 4, 1}, lines);
        // A one-entry lines array still gives the full total, 2 + 1 = 3.
        assertEquals(3, Renderer.layoutText(new short[]{360, 0}, new byte[1], width, 1, -1));
        clear();
        Renderer.drawTextBlock(g, new short[]{360, 0, 361}, lines, 20, 10, width, 1, -1, 30, 20, false);
        int[] b = box(0xffffff, 0, 0);
        assertTrue(b[0] == 20 || b[0] == 21);
        // Seven lines (2 + 1 + 4) at 30 pixels from y 10 put the lowest white pixel between 190
        // and 220.
        assertTrue(b[3] > 10 + 6 * 30 && b[3] < 10 + 7 * 30);
    }

    @Test
    public void wantedImagesLoadOnCommitAndTheRestAreFreed() throws Exception {
        GameDriver.boot();
        Renderer.loadSet(new short[]{6, 7, 30});
        Renderer.commit();
        Object kept = Renderer.imageTable[6][0];
        Renderer.clearSprites();
        Renderer.loadSprite(6);
        Renderer.loadSpriteWith(11, new byte[]{2});
        // Image 7 is no longer wanted but stays until commit.
        assertNotNull(Renderer.imageTable[7][0]);
        Renderer.commit();
        assertEquals(2, Renderer.totalCount);
        assertEquals(2, Renderer.loadedCount);
        assertSame(kept, Renderer.imageTable[6][0]);
        assertNotNull(Renderer.imageTable[11][0]);
        assertNull(Renderer.imageTable[7][0]);
        assertNull(Renderer.imageTable[30][0]);
    }
}
