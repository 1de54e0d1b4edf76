/*
 * Full-screen canvas that handles drawing and key input for the game. paint forces a pause when
 * repaints stop for a while, draws the scene through GameMain.render and Renderer, then adds
 * either a pause banner or the soft-key icons. keyPressed and keyReleased turn device key codes
 * and game actions into bits of the shared keyMask, and keyPressed also passes the matching index
 * to GameMain.handleKey. consumeKey lets game code test a held bit and clear it. The visibility
 * callbacks forward to GameMain's pause and resume requests, and vibrate drives the device
 * vibrator only when two flags allow it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Set by the constructor so that static code can reach the canvas.
     */
    public static GameCanvas instance = null;
    public static int numColors;
    public static boolean vibrationEnabled = true;
    public static boolean hapticsEnabled = true;
    /**
     * leftIconIndex and rightIconIndex index into this table. Index 0 means no icon is drawn, and
     * the pause banner always draws entry 2.
     */
    public static final byte[] iconIds = {0, 10, 11, 12, 13, 14, 15};
    public static byte leftIconIndex = 0;
    public static byte rightIconIndex = 0;
    public static Image shadeImage;
    public static int shadeHeight;
    /**
     * Fixed seed 0, so the same sequence of values comes out on every run.
     */
    public static Random random = new Random(0);

    /**
     * Takes the absolute value of the remainder, so the result lies in 0..|mod|-1. For example,
     * nextInt -7 with mod 5 gives -7 % 5 = -2, and the result is 2. A mod of 0 returns 0 instead
     * of dividing by zero.
     */
    public static int nextRandom(int mod) {
        if (mod == 0) return 0;
        return Math.abs(random.nextInt() % mod);
    }

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        // If the shade image fails to load, the exception is swallowed, shadeImage stays null and
        // shadeHeight stays 0.
        try {
            shadeImage = Image.createImage("/Shade.png");
            shadeHeight = shadeImage.getHeight();
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        // A gap of more than 2800 ms since the previous paint while GameMain.firstRun is set
        // counts as lost focus: music stops and the pause screen starts at state 1. A
        // lastFocusTime of 0 skips this check on the first paint.
        if (GameMain.lastFocusTime > 0
                && System.currentTimeMillis() - GameMain.lastFocusTime > 2800
                && GameMain.firstRun) {
            MusicPlayer.stop();
            GameMain.paused = true;
            GameMain.pauseState = 1;
        }
        // Stamping the time on every paint is what the gap check above measures against.
        GameMain.lastFocusTime = System.currentTimeMillis();
        Renderer.draw(g);
        // Any exception while drawing is swallowed, so the border masking at the end of paint
        // still runs.
        try {
            if (GameMain.pauseState > 0) {
                // State 1 is the first pause frame. The game scene is rendered once underneath and
                // the full 240x320 region is flushed. pauseState is incremented below, so later
                // frames redraw only the banner.
                if (GameMain.pauseState == 1) {
                    GameMain.render(g);
                    Renderer.drawRegion(g, 0, 0, 240, 320);
                }
                g.setColor(0);
                // The banner is centred on y=160 with half-height Renderer.sizes[0]. One-pixel
                // lines in colour 15663104 mark its top and bottom edges.
                g.fillRect(0, 160 - Renderer.sizes[0], 240, Renderer.sizes[0] * 2);
                g.setColor(15663104);
                g.fillRect(0, 160 - Renderer.sizes[0], 240, 1);
                g.fillRect(0, 160 + Renderer.sizes[0], 240, 1);
                // Before the text table is loaded, the platform font draws a fixed label.
                // Afterwards the loaded string at index 47 is drawn.
                if (!GameMain.textsLoaded) {
                    g.setColor(12632256);
                    g.drawString("GAME PAUSED", 120, 160 - g.getFont().getHeight() / 2, 17);
                } else {
                    Renderer.drawText(g, 1, GameMain.strings[47], 120, 159, 0, 3, -1);
                }
                Renderer.drawSprite(iconIds[2], 239, 319, 0, 0);
                GameMain.pauseState++;
            } else {
                GameMain.render(g);
                if (leftIconIndex != 0) {
                    Renderer.drawSprite(iconIds[leftIconIndex], 1, 319, 0, 0);
                }
                if (rightIconIndex != 0) {
                    Renderer.drawSprite(iconIds[rightIconIndex], 239, 319, 0, 0);
                }
            }
        } catch (Exception e) {
        }
        // The clip is widened beyond the screen, and the strips right of x=240 and below y=320 are
        // filled black. This masks anything drawn outside the 240x320 play area.
        g.setClip(0, 0, 260, 340);
        g.setColor(0);
        g.fillRect(0, 320, 245, 20);
        g.fillRect(240, 0, 20, 325);
    }

    // Bit set of held keys; bit n matches the key index passed to GameMain.handleKey.
    public static int keyMask;

    /**
     * Drops every held key at once, for example so that keys held across a screen change are not
     * seen as still pressed.
     */
    public static void clearKeys() {
        keyMask = 0;
    }

    /**
     * The order of the tests sets priority. Codes -6 and -7 (bits 5 and 6) come first, then pound,
     * star and -8, then the directional and fire game actions or keypad 2/8/4/6/5, then the other
     * digits. Each bit equals 1 << keyIndex; for example KEY_NUM1 sets 512 = 1 << 9. A key that
     * matches nothing leaves keyIndex at -1, and that value is still passed to handleKey.
     */
    public final void keyPressed(int keyCode) {
        int keyIndex = -1;
        int action = 0;
        try {
            // getGameAction can throw for codes the device does not map. action then stays 0,
            // which equals none of the MIDP action constants.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode != -6) {
            if (keyCode != -7) {
                if (keyCode == KEY_POUND) {
                    keyMask |= 128;
                    keyIndex = 7;
                } else if (keyCode == KEY_STAR) {
                    keyMask |= 256;
                    keyIndex = 8;
                } else if (keyCode == -8) {
                    keyMask |= 65536;
                    keyIndex = 16;
                } else if (action == UP || keyCode == KEY_NUM2) {
                    keyMask |= 1;
                    keyIndex = 0;
                } else if (action == DOWN || keyCode == KEY_NUM8) {
                    keyMask |= 2;
                    keyIndex = 1;
                } else if (action == LEFT || keyCode == KEY_NUM4) {
                    keyMask |= 4;
                    keyIndex = 2;
                } else if (action == RIGHT || keyCode == KEY_NUM6) {
                    keyMask |= 8;
                    keyIndex = 3;
                } else if (action == FIRE || keyCode == KEY_NUM5) {
                    keyMask |= 16;
                    keyIndex = 4;
                } else if (keyCode == KEY_NUM1) {
                    keyMask |= 512;
                    keyIndex = 9;
                } else if (keyCode == KEY_NUM2) {
                    keyMask |= 1024;
                    keyIndex = 10;
                } else if (keyCode == KEY_NUM3) {
                    keyMask |= 2048;
                    keyIndex = 11;
                } else if (keyCode == KEY_NUM4) {
                    keyMask |= 4096;
                    keyIndex = 12;
                } else if (keyCode == KEY_NUM7) {
                    keyMask |= 8192;
                    keyIndex = 13;
                } else if (keyCode == KEY_NUM9) {
                    keyMask |= 16384;
                    keyIndex = 14;
                } else if (keyCode == KEY_NUM0) {
                    keyMask |= 32768;
                    keyIndex = 15;
                }
            } else {
                keyMask |= 64;
                keyIndex = 6;
            }
        } else {
            keyMask |= 32;
            keyIndex = 5;
        }
        GameMain.handleKey(keyIndex);
    }

    /**
     * Mirrors keyPressed by ANDing with the complement of the same bit; for example, -129 is ~128
     * for pound. Nothing is forwarded to GameMain on release.
     */
    public final void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode != -6) {
            if (keyCode != -7) {
                if (keyCode == KEY_POUND) {
                    keyMask &= -129;
                    return;
                } else if (keyCode == KEY_STAR) {
                    keyMask &= -257;
                    return;
                } else if (keyCode == -8) {
                    keyMask &= -65537;
                    return;
                } else if (action == UP || keyCode == KEY_NUM2) {
                    keyMask &= -2;
                    return;
                } else if (action == DOWN || keyCode == KEY_NUM8) {
                    keyMask &= -3;
                    return;
                } else if (action == LEFT || keyCode == KEY_NUM4) {
                    keyMask &= -5;
                    return;
                } else if (action == RIGHT || keyCode == KEY_NUM6) {
                    keyMask &= -9;
                    return;
                } else if (action == FIRE || keyCode == KEY_NUM5) {
                    keyMask &= -17;
                    return;
                } else if (keyCode == KEY_NUM1) {
                    keyMask &= -513;
                    return;
                } else if (keyCode == KEY_NUM2) {
                    keyMask &= -1025;
                    return;
                } else if (keyCode == KEY_NUM3) {
                    keyMask &= -2049;
                    return;
                } else if (keyCode == KEY_NUM4) {
                    keyMask &= -4097;
                    return;
                } else if (keyCode == KEY_NUM7) {
                    keyMask &= -8193;
                    return;
                } else if (keyCode == KEY_NUM9) {
                    keyMask &= -16385;
                    return;
                } else {
                    if (keyCode == KEY_NUM0) {
                        keyMask &= -32769;
                        return;
                    }
                    return;
                }
            } else {
                keyMask &= -65;
                return;
            }
        } else {
            keyMask &= -33;
        }
    }

    /**
     * Reports whether bit number bit is held. When it is held and consume is true, the XOR clears
     * it, so one press is handled only once. Example: bit 4 with keyMask 0x11 returns true and
     * leaves keyMask at 0x01.
     */
    public static boolean consumeKey(byte bit, boolean consume) {
        boolean wasSet = (keyMask & (1 << bit)) != 0;
        if (wasSet && consume) {
            keyMask ^= 1 << bit;
        }
        return wasSet;
    }

    /**
     * The platform calls this when the canvas is hidden; pausing is left to GameMain.
     */
    public final void hideNotify() {
        GameMain.requestPause();
    }

    /**
     * Resuming is requested through GameMain, not done here directly.
     */
    public final void showNotify() {
        GameMain.requestResume();
    }

    /**
     * Vibrates for 200 ms only when both hapticsEnabled and vibrationEnabled are true. Exceptions
     * from the display are swallowed.
     */
    public static void vibrate() {
        try {
            if (hapticsEnabled && vibrationEnabled) {
                GameMain.display.vibrate(200);
            }
        } catch (Exception e) {
        }
    }
}
