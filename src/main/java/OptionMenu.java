/*
 * Holds a single static option menu, in which each row is an array of keys into GameMain.strings
 * and itemIndices tracks the option each row shows. A menu is built either by configure() followed
 * by addItem() calls into the shared 20-row pool, or by reset() with a ready array. Each frame,
 * handleInput() moves the selection or cycles the selected row's option and reports the result
 * through done and changed. drawItems() then draws the rows and the blinking arrows. Because all
 * state is static, only one menu exists at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    /**
     * Row r displays GameMain.strings[items[r][itemIndices[r]]].
     */
    public static short[][] items;
    public static byte itemCount;
    public static byte selected;
    /** Set to true by handleInput() when 4 or 5 is pressed on a row with a single option. */
    public static boolean done;
    /** Set to true by handleInput() when the option shown in the selected row changes. */
    public static boolean changed;
    public static int maxWidth;
    public static short menuX;
    public static short menuY;
    /**
     * When set, menuY moves up by half a row spacing once in configure() and again for each added
     * row: a startY of 100, a spacing of 20 and three rows put the rows at 60, 80 and 100.
     */
    public static boolean centered;
    public static byte rowSpacing;
    public static byte fontId;
    public static short style;
    public static byte selColor;
    public static byte altColor;
    public static int menuHeight;
    public static byte[] itemIndices;
    /**
     * Reset to 0 by any selection or option change, and incremented on each draw.
     */
    public static int frameCounter = 0;
    /**
     * configure() reuses this pool, so adding more than 20 rows throws
     * ArrayIndexOutOfBoundsException.
     */
    public static short[][] itemPool = new short[20][];

    public static void configure(int x, int startY, boolean centered, int spacing, int width, int style, int fontId, int altColor, int selColor) {
        items = itemPool;
        menuX = (short) x;
        menuY = (short) startY;
        OptionMenu.centered = centered;
        rowSpacing = (byte) spacing;
        menuHeight = 0;
        if (OptionMenu.centered) {
            menuY -= rowSpacing / 2;
        }
        itemCount = 0;
        selected = 0;
        maxWidth = width;
        done = false;
        changed = false;
        OptionMenu.style = (short) style;
        OptionMenu.fontId = (byte) fontId;
        OptionMenu.altColor = (byte) altColor;
        OptionMenu.selColor = (byte) selColor;
        // Every option index starts at 0, so each row first shows its first key.
        itemIndices = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                itemIndices[i] = 0;
            }
        }
    }

    public static int addItem(short[] option) {
        items[itemCount] = option;
        byte index = itemCount;
        itemCount++;
        if (centered) {
            menuY -= rowSpacing / 2;
        }
        // For example, three rows with a spacing of 20 give a height of 60.
        menuHeight = itemCount * rowSpacing;
        return index;
    }

    /**
     * Unlike configure(), this leaves centered unchanged and does not shift menuY, and it can
     * start on any selected row.
     */
    public static void reset(short[][] newItems, int x, int startY, int spacing, int defaultSelected, int width, int style, int fontId, int altColor, int selColor) {
        items = newItems;
        menuX = (short) x;
        menuY = (short) startY;
        rowSpacing = (byte) spacing;
        itemCount = (byte) newItems.length;
        selected = (byte) defaultSelected;
        maxWidth = width;
        done = false;
        changed = false;
        OptionMenu.style = (short) style;
        OptionMenu.fontId = (byte) fontId;
        OptionMenu.altColor = (byte) altColor;
        OptionMenu.selColor = (byte) selColor;
        itemIndices = new byte[newItems.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                itemIndices[i] = 0;
            }
        }
    }

    /** Poll for key presses. */
    public static void handleInput() {
        changed = false;
        if (!done) {
            if (GameCanvas.consumeKey((byte) 0, true)) {
                // The selection wraps around: with 4 rows, going up from 0 gives (4 + 0 - 1) % 4 =
                // 3. An empty menu makes the modulo throw ArithmeticException.
                selected = (byte) ((itemCount + selected - 1) % itemCount);
                frameCounter = 0;
            } else if (GameCanvas.consumeKey((byte) 1, true)) {
                selected = (byte) ((itemCount + selected + 1) % itemCount);
                frameCounter = 0;
            } else if (GameCanvas.consumeKey((byte) 2, true)) {
                byte oldIndex = itemIndices[selected];
                // For example, three options at index 0 go to (3 + 0 - 1) % 3 = 2. A single-option
                // row stays at 0, so changed stays false.
                itemIndices[selected] = (byte) ((items[selected].length + itemIndices[selected] - 1) % items[selected].length);
                if (oldIndex != itemIndices[selected]) {
                    changed = true;
                }
                frameCounter = 0;
            } else if (GameCanvas.consumeKey((byte) 3, true)) {
                byte oldIndex = itemIndices[selected];
                itemIndices[selected] = (byte) ((items[selected].length + itemIndices[selected] + 1) % items[selected].length);
                if (oldIndex != itemIndices[selected]) {
                    changed = true;
                }
                frameCounter = 0;
            } else if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)) {
                // A single-option row confirms the menu and sets done, which stops all later input
                // until the menu is rebuilt. A row with several options advances to its next
                // option instead.
                if (items[selected].length == 1) {
                    done = true;
                } else {
                    itemIndices[selected] = (byte) ((items[selected].length + itemIndices[selected] + 1) % items[selected].length);
                    changed = true;
                }
            }
        }
        if (changed) {
            frameCounter = 0;
        }
    }

    /** Render the menu, including the selected line's option text and arrow marker. */
    public static void drawItems(Graphics g) {
        frameCounter++;
        int curY = menuY;
        for (int i = 0; i < itemCount; i++) {
            if (items[i] != null) {
                // Because + binds tighter than |, the flags are 0x10 | (style + colour << 8), with
                // the selected or other colour placed from bit 8 up.
                Renderer.drawText(g, fontId, GameMain.strings[items[i][itemIndices[i]]],
                        menuX, curY, maxWidth, 0x10 | style
                        + (i == selected ? selColor << 8 : altColor << 8), -1);
                if (i == selected) {
                    if (items[i].length > 1) {
                        // The arrows show only when logicTicks & 7 is 0, 1 or 2, which is 3 of
                        // every 8 passes, so they blink.
                        if ((GameMain.logicTicks & 7) <= 2) {
                            // With style bit 0 clear, the arrows sit 4 px outside both ends of
                            // text that starts at menuX. With bit 0 set, they sit at menuX ± (4 +
                            // width / 2), so a 60 px text puts them 34 px either side of menuX.
                            if ((style & 1) == 0) {
                                Renderer.drawSprite(14,
                                        menuX - 4,
                                        curY + (Renderer.sizes[fontId] >> 1), 0, 0);
                                Renderer.drawSprite(
                                        15,
                                        menuX
                                        + 4
                                        + Renderer.measureText(fontId, GameMain.strings[items[i][itemIndices[i]]], maxWidth),
                                        curY + (Renderer.sizes[fontId] >> 1), 0, 0);
                            } else {
                                Renderer.drawSprite(
                                        14,
                                        menuX - 4
                                        - Renderer.measureText(fontId, GameMain.strings[items[i][itemIndices[i]]], maxWidth)
                                        / 2, curY + (Renderer.sizes[fontId] >> 1), 0, 0);
                                Renderer.drawSprite(
                                        15,
                                        menuX + 4
                                        + Renderer.measureText(fontId, GameMain.strings[items[i][itemIndices[i]]], maxWidth)
                                        / 2, curY + (Renderer.sizes[fontId] >> 1), 0, 0);
                            }
                        }
                    } else if ((style & 1) == 0) {
                        // A selected single-option row gets only sprite 15, placed left of the
                        // text and shifted by Renderer.metrics[15][3].
                        Renderer.drawSprite(15, menuX
                                - Renderer.metrics[15][3],
                                curY + (Renderer.sizes[fontId] >> 1), 0, 0);
                    } else {
                        Renderer.drawSprite(15, menuX
                                - Renderer.metrics[15][3]
                                - Renderer.measureText(fontId, GameMain.strings[items[i][itemIndices[i]]], maxWidth)
                                / 2, curY + (Renderer.sizes[fontId] >> 1), 0, 0);
                    }
                }
                // curY advances only for non-null rows, so null rows take no space.
                curY += rowSpacing;
            }
        }
    }

    public static void setItemIndex(int slot, int value) {
        // There is no range check here, and a value outside 0 to items[slot].length - 1 makes
        // drawItems() fail when it looks up the key.
        itemIndices[slot] = (byte) value;
    }
}
