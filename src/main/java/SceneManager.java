/*
 * Runs the menu and front-end screens of a game from one set of static state: the timed intro
 * splash, language, sound and main menus, slope and run selection with a route map, help and
 * credits pages, rider options with six-letter name entry, stat lists, speech-bubble story scenes,
 * yes/no cards and online score screens. Screen numbers index shared tables for menu items, menu
 * targets, back targets, headings and stage layouts. enterScene prepares a screen's fields, loads
 * sprites and builds its menu. update advances timers and screen-specific keys each tick.
 * handleInput routes the remaining keys only after the current stage's shapes have all appeared
 * and no slide is still moving. paint draws the screen and also advances several easing
 * animations, so slide speeds depend on paint calls as well as on update. The shapes of a stage
 * appear one per update through sceneFrame, and headings, text and menus wait on the same counter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneManager {

    /**
     * Set by paint on screens 4 and 5 while menuY or cardX is still easing toward its target.
     * handleInput ignores every key while it is true, and enterScene clears it.
     */
    public static boolean scrolling = false;
    /**
     * Set by the main menu when career mode is chosen before the tutorial has been seen. The
     * options screen then shows right icon 4 and lets key 5 continue into the first story scene.
     */
    public static boolean careerUnlocked = false;
    /**
     * Taken from OptionMenu.selected on the language screens just before
     * GameData.loadScreenTexts((byte) 1) reloads the texts.
     */
    public static int languageIndex = 0;
    /**
     * Created on screens 23 and 26, refreshed on 24, 27 and 28, and shut down and cleared when 27
     * or 28 finishes. Screens 24, 27 and 28 call refresh on it without a null check, so 23 or 26
     * has to run first.
     */
    public static ScoresForm scoresForm;
    /**
     * Index into GameMain.strings of the blinking headline on screens 27 and 28. update sets it
     * together with subTextIndex from the result of the score request.
     */
    public static int messageTextIndex;
    public static int subTextIndex;

    /**
     * introStartTime is when the current intro image began to show. update moves to the next image
     * once nowTime is more than 2000 ms past it.
     */
    public static long introStartTime, nowTime;
    /**
     * Indexes both introImageIds and introBackgroundColors. Once it passes introLastIndex, update
     * ends the intro.
     */
    public static int introIndex = 0;
    /**
     * Half the width and height of the current intro image. They are read from the Image stored at
     * Renderer.imageTable[id][0] and used to centre the image on the 240 by 320 screen.
     */
    public static int introImageHalfW, introImageHalfH;

    /**
     * Renderer image-table ids shown one after another during the intro, each for about two
     * seconds.
     */
    public static final int[] introImageIds = {
        0,
        1,
        7 };
    /**
     * Fill colours for the intro steps before the last. The last step paints the animated
     * background and stage instead, so the final entry only sets the length that introLastIndex is
     * derived from.
     */
    public static final int[] introBackgroundColors = {
        16777215, 0, 56678 };
    /**
     * With three colours this is 2, so intro steps 0 and 1 use a flat fill and step 2 uses the
     * full menu backdrop.
     */
    public static final byte introLastIndex = (byte) (introBackgroundColors.length - 1);
    /**
     * Menu rows per screen number. Each row is a short[] of string ids handed to OptionMenu.reset.
     * Rows with several ids, on screens 7 and 12, are the rows whose current choice
     * OptionMenu.setItemIndex sets. A null entry means that screen builds no menu from this table.
     */
    public static final short[][][] menuItemSets = new short[][][]{
        null,
        {new short[]{1}, new short[]{2}, new short[]{3}, new short[]{4}, new short[]{5}},
        {new short[]{53}, new short[]{52}},
        {new short[]{133}, new short[]{134}, new short[]{135}, new short[]{136}, new short[]{137}, new short[]{138}, new short[]{139}, new short[]{140}, new short[]{141}},
        null,
        null,
        {new short[]{181}, new short[]{127}, new short[]{182}, new short[]{183}, new short[]{179}},
        {new short[]{53, 52}, new short[]{50, 51}, new short[]{144}},
        null,
        null,
        null,
        null,
        new short[][]{new short[]{149, 150}, new short[]{153, 154, 155, 156, 157, 158, 159, 160, 161}},
        new short[][]{new short[]{1}, new short[]{2}, new short[]{3}, new short[]{4}, new short[]{5}},
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        new short[][]{new short[]{211}, new short[]{212}},
        null
    };
    /**
     * Screen to switch to when a row is chosen, indexed like menuItemSets. A value of -1 keeps the
     * current screen: screens 6 and 21 clear OptionMenu.done so the menu stays active, and screen
     * 2 simply does not switch.
     */
    public static final short[][] menuTargetSets = new short[][]{
        null,
        {2, 2, 2, 2, 2},
        {3, 3, 3, 3},
        {4, 5, 6, 12, 7, 8, 9, 10, 11},
        null,
        null,
        {14, 17, 15, 16, 21},
        {-1, -1, -1, -1},
        null,
        null,
        null,
        null,
        {-1, -1, 3},
        {2, 2, 2, 2, 2},
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        {22, 25},
        null,
        null,
        null,
        null,
        null,
        null,
        null
    };
    /**
     * Screen that key 6 returns to, indexed by screen number. A value of -1 turns off the generic
     * back handling in handleInput. Screens 4 and 5 have -1 because they step back through their
     * own selection phases.
     */
    public static final short[] backSceneIds = new short[]{-1, -1, -1, -1, -1, -1, 3, 3, 3, 3, 3, 3, -1, 7, 6, 6, 6, 6, 3, -1, -1, 3, 21, 21, 21, 21, 21, 21, -1};
    /**
     * String id of the upper-cased heading that paintStage draws once sceneFrame reaches 9. A
     * value of -1 draws no heading.
     */
    public static final short[] sceneLabelIndices = new short[]{-1, -1, 178, -1, -1, -1, 135, 137, 138, 139, 147, 141, 189, 167, 181, 166, 183, 180, 133, 239, 238, 179, 179, 179, 179, 179, 179, 179, 179};
    /**
     * The active menu built by setupMenu. handleInput looks up menuTargets[OptionMenu.selected] to
     * pick the next screen. menuItemCount is set only in the branches for screens 3, 6 and 7.
     */
    public static short[][] menuItems;
    public static short[] menuTargets;
    public static byte menuItemCount;
    /**
     * Menu anchor x and y per screen for OptionMenu.reset. Screen 7 uses only x and computes y
     * from its row count. Screen 12 also uses these coordinates to place its option labels and
     * arrows.
     */
    public static final short[][] menuPositions = new short[][]{
        null,
        {126, 53},
        {112, 200},
        {80, (short) ((Renderer.sizes[1] >> 1) * 3)},
        null,
        null,
        {130, 128},
        {110, 200},
        null,
        null,
        null,
        null,
        {144, (short) (122 + Renderer.sizes[0] * 2)},
        {126, 96},
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        {80, 200},
        null
    };
    /**
     * Height of the header band, one line of font 0 plus one line of font 1. With font heights of
     * 20 and 16 it is 36, and most y layouts below are offset by 10 + rowHeight.
     */
    public static final int rowHeight = Renderer.sizes[0] + Renderer.sizes[1];
    /**
     * Vertical anchor for the screen heading: 10 plus half a font-1 line, to which paintStage adds
     * half of rowHeight.
     */
    public static final int labelOffsetY = 10 + Renderer.sizes[1] / 2;
    /**
     * Top of the content panel, 20 px below the header, which ends at 10 + rowHeight. With
     * rowHeight 36 this gives 66.
     */
    public static final int panelTop = 10 + rowHeight + 20;
    /**
     * Panel height that leaves 26 px at the bottom of the 320 px screen. With panelTop 66 it is
     * 228. Help and credits text is centred inside this panel.
     */
    public static final int panelHeight = 320 - panelTop - 26;
    /**
     * Counts update calls since resetStage. Stage shape k appears once it passes k, headings wait
     * for 9, help, credits and list text wait for 6, and input waits for it to pass revealCount.
     */
    public static int sceneFrame;
    /**
     * Number of shapes in the current stage. handleInput and paintStageOverlay wait until
     * sceneFrame exceeds it. enterScene zeroes it, so stages without shapes leave it at 0.
     */
    public static int revealCount;
    public static int currentStage;
    /**
     * Stage layout for each screen number, used as an index into stageShapes. Several screens
     * share a layout; for example screens 21 to 28 all use stage 10.
     */
    public static final byte[] stageOfScene = {0, 1, 2, 3, 4, 4, 5, 2, 6, 6, 7, 7, 8, 8, 9, 9, 9, 9, 10, 10, 10, 2, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Backdrop shapes per stage. Each shape is three rows: a header {kind, colour, shadow flag},
     * an x row and a y row. Kind 0 is a rounded rectangle and kind 1 a rectangle, both with x row
     * {x, width} and y row {y, height}; for kind 0 the y row also supplies the two arc arguments.
     * Kind 2 is a triangle whose three points are read column-wise from the x and y rows. Shadow
     * flag 1 adds a grey copy 8 px lower. Entry [1][20][1], the 290 px height of one stage-1
     * rectangle, is also the limit setupMenu fits the main menu into.
     */
    public static final int[][][] stageShapes = new int[][][]{
        null,
        {
            {0, 47940, 1},
            {56, 48},
            {242, 48},
            {2, 0, 1},
            {0, 0, 80},
            {240, 256, 266},
            {2, 0, 1},
            {0, 0, 30},
            {266, 298, 298},
            {2, 0, 1},
            {0, 30, 30},
            {298, 331, 298},
            {1, 0, 0},
            {30, 103},
            {298, 22},
            {2, 0, 1},
            {120, 120, 240},
            {298, 342, 298},
            {1, 0, 1},
            {120, 120},
            {8, 290},
            {2, 0, 0},
            {112, 120, 120},
            {8, 298, 8}
        },
        {
            {0, 47940, 1},
            {56, 48},
            {136, 48},
            {2, 0, 1},
            {0, 0, 80},
            {186, 176, 160},
            {1, 0, 1},
            {0, 240},
            {176, 106},
            {2, 0, 0},
            {0, 240, 240},
            {176, 176, 168},
            {2, 0, 0},
            {193, 192, 240},
            {136, 176, 168},
            {2, 0, 1},
            {200, 206, 240},
            {282, 319, 282},
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        },
        {
            {2, 0, 0},
            {120, 120, 180},
            {260, 320, 320},
            {2, 0, 1},
            {60, 120, 120},
            {260, 260, 320},
            {2, 0, 1},
            {0, 60, 60},
            {200, 200, 260},
            {1, 0, 1},
            {60, 120},
            {0, 260},
            {2, 0, 1},
            {60, 60, 30},
            {0, 40, 40},
            {2, 0, 1},
            {180, 180, 210},
            {0, 40, 40}
        },
        {
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        },
        {
            {0, 47940, 1},
            {24, 48},
            {243, 48},
            {2, 0, 1},
            {48, 120, 120},
            {267, 107, 267},
            {1, 0, 1},
            {120, 120},
            {107, 160},
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        },
        {
            {2, 0, 1},
            {0, 0, 240},
            {panelTop - 10, panelTop, panelTop},
            {1, 0, 1},
            {0, 240},
            {panelTop, panelHeight},
            {2, 0, 1},
            {0, 0, 240},
            {panelTop + panelHeight, panelTop + panelHeight + 10, panelTop + panelHeight},
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        },
        {
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        },
        {
            {0, 47940, 1},
            {56, 48},
            {242, 48},
            {2, 0, 1},
            {0, 0, 80},
            {240, 256, 266},
            {2, 0, 1},
            {0, 0, 30},
            {266, 298, 298},
            {2, 0, 1},
            {0, 30, 30},
            {298, 331, 298},
            {1, 0, 0},
            {30, 103},
            {298, 22},
            {1, 0, 1},
            {120, 120},
            {80, 298},
            {2, 0, 0},
            {120, 240, 240},
            {80, 72, 80},
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        },
        {
            {1, 0, 1},
            {0, 40},
            {106, 112},
            {2, 0, 1},
            {0, 40, 40},
            {218, 282, 218},
            {1, 0, 1},
            {40, 80},
            {106, 176},
            {2, 0, 1},
            {40, 80, 80},
            {106, 106, 90},
            {1, 0, 1},
            {80, 160},
            {90, 192},
            {2, 0, 1},
            {80, 240, 240},
            {282, 290, 282},
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        },
        {
            {2, 0, 1},
            {0, 15, 0},
            {0, 10, 10 + rowHeight - 5},
            {2, 0, 1},
            {15, 0, 15},
            {10, 10 + rowHeight - 5, 10 + rowHeight},
            {1, 0, 1},
            {15, 218},
            {10, rowHeight},
            {2, 0, 1},
            {233, 233, 240},
            {10, 10 + rowHeight, 15},
            {2, 0, 1},
            {233, 240, 240},
            {10 + rowHeight, 15, 10 + rowHeight + 5 + 8}
        }
    };
    /**
     * Help pages. Each page lists the string ids laid out and drawn together as one text block,
     * and paint shows the page count as "n/17".
     */
    public static short[][] helpPages = new short[][]{
        {291, 290, 292},
        {291, 290, 293},
        {291, 290, 294},
        {291, 290, 295},
        {291, 290, 296},
        {291, 290, 297},
        {298, 290, 299},
        {298, 290, 300},
        {315, 290, 316},
        {315, 290, 317},
        {315, 290, 318},
        {301, 290, 302},
        {301, 290, 303},
        {305, 290, 306, 307},
        {308, 290, 309, 310, 311, 312},
        {308, 290, 313},
        {308, 290, 314}
    };
    public static int helpPageIndex = 0;
    /**
     * Line count and top y of the laid-out help page, recomputed on every page change so the block
     * stays vertically centred in the panel.
     */
    public static int helpPageLineCount;
    public static int helpPageTextY;
    public static int creditsPageIndex = 0;
    public static int creditsPageLineCount;
    public static int creditsPageTextY;
    /**
     * Credits pages, each a list of string ids laid out as one block in the same way as the help
     * pages.
     */
    public static final short[][] creditsPages = new short[][]{
        {21, 34},
        {250, 22, 0, 251, 23, 0, 37, 38},
        {22, 24, 0, 23, 25},
        {35, 36, 37, 38},
        {39, 40, 41, 42, 43, 42},
        {44, 45, 41, 42},
        {258, 0, 252, 26},
        {259, 0, 253, 27},
        {259, 0, 254, 28, 29},
        {259, 0, 255, 30, 256, 31},
        {259, 0, 257, 32, 33}
    };
    /**
     * Height of font 1. It is the height of the ticker strip along the bottom of the screen.
     */
    public static final int smallUnit = Renderer.sizes[1];
    /**
     * Ticker state. tickerOffset scrolls the text left and wraps when it reaches tickerWidth,
     * which setTicker measures once whenever the text changes.
     */
    public static int tickerOffset;
    public static String tickerText;
    public static int tickerWidth;
    /**
     * Step of the slope-selection screens: 0 picks a slope, 1 picks side and run on the route map,
     * 2 shows the career result card, and 3 asks for confirmation in the footer. Key 6 in
     * handleInput walks back down these steps.
     */
    public static int selectPhase;
    public static int selectedSlope;
    public static int selectedSide;
    public static int selectedRun;
    /**
     * Passed as the last drawText argument for the phase hint under the title. paint adds 2 per
     * call, and every phase change resets it to 0.
     */
    public static int wobbleTimer;
    /**
     * Layout units derived from the font-1 height. With a height of 16: lineHeight 32, halfLine
     * 16, rowSpacing 24 and tripleUnit 48.
     */
    public static final short lineHeight = (short) (Renderer.sizes[1] * 2);
    public static final short halfLine = (short) (lineHeight / 2);
    public static final short rowSpacing = (short) (Renderer.sizes[1] * 3 / 2);
    public static final short tripleUnit = (short) (Renderer.sizes[1] * 3);
    /**
     * halfLine * 2 equals lineHeight, so this is 10 + rowHeight + lineHeight, for example 10 + 36
     * + 32 = 78. lineOffsetB adds another halfLine, giving 94.
     */
    public static final short lineOffsetA = (short) (10 + rowHeight + halfLine * 2);
    public static final short lineOffsetB = (short) (lineOffsetA + halfLine);
    /**
     * Target menuY for each selection phase. In phase 0 the slope band sits at the screen centre,
     * 160; in later phases it rises to lineOffsetA so the route map fits below it.
     */
    public static final short[] rowTargetYs = new short[]{
        160,
        lineOffsetA,
        lineOffsetA,
        lineOffsetA,
        lineOffsetA
    };
    /**
     * Centre y of the slope band, eased toward rowTargetYs[selectPhase] by paint.
     */
    public static int menuY;
    /**
     * Horizontal offset of the result card. At 240 it is off the right edge, at 0 it is in place,
     * and at -240 it is off the left edge. paint halves the gap each frame and snaps once within 2
     * px.
     */
    public static int cardX;
    public static int cardTargetX;
    /**
     * When true on entry to screen 4 or 5, enterScene clears it and opens directly in phase 1 with
     * the side flipped.
     */
    public static boolean slopeChanged;
    /**
     * labelHomeX is the slope label's x in phase 0, where the icon rests at 240. Phase 1 moves the
     * label to 135 and the icon to iconAwayX, which lies Renderer.metrics[20][3] beyond 240.
     */
    public static final int labelHomeX = 120 - Renderer.metrics[20][3] / 8;
    public static final int iconAwayX = 240 + Renderer.metrics[20][3];
    public static int labelX;
    public static int labelTargetX;
    public static int iconX;
    public static int iconTargetX;
    /**
     * In phase 3, marks which of the two footer choices is highlighted. Confirming with it true
     * starts the run; with it false the screen returns to phase 1.
     */
    public static boolean rightSide;
    /**
     * Offset under the slope band of the row naming the selected side. It eases from
     * rowSlideStartY, which is halfLine - rowSpacing, toward rowHomeY when phase 1 begins.
     */
    public static int rowSlideY;
    public static final int rowSlideStartY = halfLine - rowSpacing;
    public static final int rowHomeY = halfLine;
    public static int rowSlideTargetY;
    /**
     * Top of the 90 px route-map panel, centred in the space below the side row with smallUnit
     * kept for the ticker. With lineOffsetB 94, rowSpacing 24 and smallUnit 16 it is 10 + 118 +
     * (320 - 118 - 90 - 16) / 2 = 176.
     */
    public static final int panelY = 10 + lineOffsetB + rowSpacing + (320 - (lineOffsetB + rowSpacing) - 90 - smallUnit) / 2;
    /**
     * Centre line of the phase-3 confirmation footer, 45 px below the top of the map panel.
     */
    public static final short footerY = (short) (panelY + 45);
    /**
     * Route points on the map as runRoutes[slope][side][point] = {x, y}, relative to the panel
     * with 32 added to x. Point 0 is the start marker, middle points are run markers matched to
     * RaceGame.unlocked[slope * 2 + side][point - 1], and the last point only ends the line.
     * selectedRun can reach at most length - 2.
     */
    public static final int[][][][] runRoutes = new int[][][][]{
        {
            {{89, 18}, {72, 30}, {66, 49}, {45, 52}},
            {{114, 26}, {113, 43}, {117, 57}, {107, 78}}
        },
        {
            {{73, 14}, {67, 25}, {82, 50}, {49, 73}},
            {{98, 10}, {107, 19}, {97, 36}, {115, 68}}
        },
        {
            {{26, 23}, {30, 58}, {70, 62}, {74, 71}, {99, 81}},
            {{122, 21}, {118, 38}, {139, 50}, {154, 66}, {107, 82}}
        },
        {
            {{57, 13}, {49, 27}, {21, 38}, {13, 66}, {23, 89}},
            {{88, 7}, {97, 36}, {109, 59}, {74, 72}, {36, 80}}
        },
        {
            {{91, 19}, {71, 35}, {71, 45}, {62, 58}, {74, 76}, {100, 86}},
            {{128, 9}, {141, 29}, {136, 41}, {150, 62}, {129, 76}, {109, 88}}
        }
    };
    /**
     * Map cursor position and its target. paint moves the cursor a quarter of the way each
     * frameSkip step and snaps once both axes are within 4 px.
     */
    public static int aimX;
    public static int aimY;
    public static int aimTargetX;
    public static int aimTargetY;
    /**
     * Horizontal offset of the route-map panel. It slides in from 240 to 0 when phase 1 starts and
     * out from 0 to -240 when the player backs out of phase 1.
     */
    public static int panelX;
    public static int panelTargetX;
    /**
     * Line count and pixel height of the "runs remaining" text that enterScene lays out for career
     * mode.
     */
    public static int remainingLineCount;
    public static int remainingTextHeight;
    /**
     * Outfit choice on the options screen. Values above 0 load a sprite variant; the choice wraps
     * within outfitCount.
     */
    public static int outfitIndex = 0;
    public static int outfitCount;
    /**
     * Rider choice, 0 or 1. It selects sprites 11 + riderIndex and 25 + riderIndex, and switching
     * it also resets playerName.
     */
    public static int riderIndex = 1;
    /**
     * Focused row on the options screen: 0 is the name, 1 the rider and 2 the outfit. Up and down
     * keys wrap it modulo 3.
     */
    public static int optionRow;
    public static boolean editingName;
    /**
     * Distance above and below the centre line at which the name-entry arrows are drawn, equal to
     * one font-0 line.
     */
    public static final int arrowOffsetY = Renderer.sizes[0];
    /**
     * nameCursor is the slot, 0 to 5, being edited. nameKeyRepeat counts consecutive updates with
     * the up key held (positive) or the down key held (negative), and resets when neither is held.
     */
    public static int nameCursor;
    public static int nameKeyRepeat;
    public static String playerName = "HUNTER";
    /**
     * Letters available for name entry, filled by the static initialiser: index 0 is a blank, 1 to
     * 26 are A to Z, then '?', '!' and '-' at 27 to 29.
     */
    public static char[] nameAlphabet = new char[30];
    /**
     * Six indices into nameAlphabet, one for each name slot being edited.
     */
    public static int[] nameLetters = new int[6];
    /**
     * Screen that the loading screen 99 switches to after it has committed the loaded sprites.
     */
    public static int pendingScene;
    /**
     * Counted down once per update. When it reaches 1 music is re-enabled, and when it reaches 0
     * the menu track is played.
     */
    public static int fadeTimer;
    /**
     * Two-column list shown on screens 14 to 17. Each row draws its left text with one font and
     * its right text one left-font line lower, right-aligned at listX + listColumnGap.
     */
    public static String[] listLeftTexts;
    public static String[] listRightTexts;
    public static int listSize;
    public static int listVisibleRows;
    public static int listY;
    public static int listX;
    public static int listColumnGap;
    public static int listHeight;
    public static int listScroll;
    public static int listLeftFont;
    public static int listRightFont;
    public static int listRowHeight;
    /**
     * Three record flags. Screen 16 shows the name and description of each set flag and a
     * placeholder otherwise. Flag 0 is set by the final story scene and stops the career screen
     * from building its "runs remaining" text.
     */
    public static boolean[] recordFlags = new boolean[3];
    public static int longestCombo;
    public static int bestCombo;
    /**
     * Play time counter shown on the stats screen, converted to seconds at 30 per second.
     */
    public static int elapsedFrames;
    /**
     * Margin read from Renderer.metrics[47][5]. The bubble text wraps at 233 minus this margin.
     */
    public static final int pageMargin;
    /**
     * Smallest height of the bubble body: half of Renderer.metrics[47][6]. Shorter text is padded
     * equally above and below to reach it.
     */
    public static final int minPanelHeight = Renderer.metrics[47][6] / 2;
    public static final int textWrapWidth;
    /**
     * Story bubble state. bubbleSetIndex picks a row of bubbleLines and bubbleIconIds, and
     * bubbleLineIndex the page within it. bubbleHeight stays fixed for the whole set so pages do
     * not resize the bubble.
     */
    public static int bubbleSetIndex;
    public static int bubbleLineCount;
    public static int bubbleTop;
    public static int bubbleCenterY;
    public static int bubbleHeight;
    public static int bubbleTextY;
    public static int bubbleTextPad;
    public static int bubbleTextHeight;
    /**
     * Remaining gap while the bubble opens. It starts equal to bubbleHeight and shrinks by 7/8 per
     * frame, so the drawn height grows from 0.
     */
    public static int bubbleShrinkHeight;
    public static int bubbleLineIndex;
    /**
     * Horizontal offset of the speaker icon and text. Text sits at 7 - bubbleSlide and the icon at
     * 240 + bubbleSlide, so at 240 both are off screen and at 0 both are in place.
     */
    public static int bubbleSlide;
    public static boolean bubbleOpening;
    public static boolean bubbleClosing;
    public static short[][][] bubbleLines;
    public static short[][] bubbleIconIds;
    // Key sequence on the How to play screen that turns the cheat mode on
    public static final int[] cheatCode = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    /**
     * Number of cheatCode keys matched in a row on the help screen. Any update without the next
     * expected key resets it to 0.
     */
    public static int cheatProgress = 0;
    public static boolean cheatArmed = true;
    /**
     * Once on, the help screen shows a notice instead of its pages, and key 7 on the career screen
     * jumps to the next mountain.
     */
    public static boolean cheatOn = false;
    /**
     * Yes/no card state. cardConfirmed is set by handleCardInput, cardSelectYes is the highlighted
     * answer, and cardLeftIsYes chooses which answer string goes on the left.
     */
    public static boolean cardConfirmed;
    public static boolean cardLeftIsYes;
    public static boolean cardSelectYes;
    /**
     * Card layout from setupCard: top edge, y of the answer row, the label and answer fonts, and
     * the total height.
     */
    public static int cardTop;
    public static int cardTextY;
    public static int cardFontA;
    public static int cardFontB;
    public static int cardHeight;
    /**
     * One-slot list of string ids for Renderer.layoutText and drawTextBlock, shared by the card
     * label and the career "runs remaining" text.
     */
    public static final short[] textIds = new short[1];
    /**
     * Per-string line counts that Renderer.layoutText writes and drawTextBlock reads. Help,
     * credits, cards and bubbles all share it, so whichever screen laid out text last owns its
     * contents, and help, credits and bubbles zero it before laying out.
     */
    public static final byte[] lineCounts = new byte[15];
    /**
     * Loaded from save slot 0 during the intro and set by the tutorial story. Career mode goes
     * straight to slope selection only when it is true.
     */
    public static boolean tutorialSeen;
    /**
     * Frame within the current colour blend, 0 to 80. Starting at 80 makes the first
     * paintBackground call load the first colour pair at once.
     */
    public static int bgPhase = 80;
    public static int bgIndex;
    /**
     * Nine backdrop colours as {r, g, b}, cycled in order and wrapping from the last back to the
     * first. The blend between neighbours takes 80 paint calls.
     */
    public static final short[][] bgColors = new short[][]{
        {150, 0, 80},
        {150, 40, 40},
        {150, 80, 0},
        {80, 150, 0},
        {40, 150, 40},
        {0, 150, 80},
        {0, 80, 150},
        {40, 40, 150},
        {80, 0, 150}
    };
    /**
     * bgR, bgG and bgB hold the blended base colour. The Start and End triples are the pair
     * currently being blended.
     */
    public static short bgR;
    public static short bgG;
    public static short bgB;
    public static short bgStartR;
    public static short bgStartG;
    public static short bgStartB;
    public static short bgEndR;
    public static short bgEndG;
    public static short bgEndB;
    public static final byte[] trickTypeIds = new byte[]{
        0, 1, 2, 3, 0, 0, 4, 4, 5, 5, 6, 6, 7, 8, 6, 6, 6, 6, 0, 0, 0, 4, 9, 0, 0, 9, 0, 0, 0
    };
    /**
     * Backdrop band settings chosen in the static initialiser from GameCanvas.numColors. With 4096
     * colours there are 5 bands brightening by 16 per band; otherwise 10 bands brightening by 8,
     * since 10 - 10 % 8 = 8.
     */
    public static final int bandCount;
    public static final int bandStep;
    public static final int bandHeightRounded;
    public static final int bandColorStep;
    /**
     * Pairs of {name, description} string ids for the trick list. The first five are always shown,
     * the next four show their description only when RaceGame.tricksUnlocked exceeds their
     * position, and the last needs more than 4.
     */
    public static final int[][] trickListIds = new int[][]{{90, 91},
        {92, 93},
        {94, 95},
        {104, 105},
        {108, 109},
        {96, 97},
        {98, 99},
        {100, 101},
        {102, 103},
        {106, 107}};
    /**
     * Result-card metrics set in the static initialiser. The header row and the three-line body
     * are each at least as tall as Renderer.metrics[57][4] + 6, because sprite 57 is drawn in
     * them. cardY centres the card within the 90 px map panel.
     */
    public static final int headerHeight;
    public static final int rowHeightB;
    public static final int blockHeight;
    public static final int bodyOffset;
    public static final int cardY;

    /**
     * Prepares everything a screen needs when it becomes current: soft-key icons, music, stage
     * layout, texts, sprites and per-screen state. Screen numbers here match those that update,
     * paint and handleInput switch on.
     */
    public static void enterScene(int sceneIndex) {
        GameMain.lastFocusTime = -1L;
        // Default soft-key icons, right 1 and left 2. Most cases below override one or both.
        GameCanvas.rightIconIndex = 1;
        GameCanvas.leftIconIndex = 2;
        revealCount = 0;
        scrolling = false;
        // Screens 3 to 98 restart the menu track on entry; the intro, the first two menus and the
        // loading screen leave the music alone.
        if (sceneIndex > 2 && sceneIndex < 99) {
            MusicPlayer.play((byte) 0, true, 0);
        }

        // Screen 99 keeps the previous stage and its reveal progress; every other screen restarts
        // the shape reveal from frame 0.
        if (sceneIndex < 99) {
            resetStage(sceneIndex);
        }

        // Coming back from a screen numbered above 99, such as 116 which a confirmed run switches
        // to, reloads screen text set 1.
        if (GameMain.previousScreen > 99) {
            GameData.loadScreenTexts((byte) 1);
        }

        switch (sceneIndex) {
            // Intro setup. It loads and commits the intro images, measures the first one, and uses
            // Display.vibrate(0), which reports whether vibration is available, to fill
            // hapticsEnabled. It then loads the courses and save slots 0 to 2. The intro timer
            // starts only after this loading, so load time does not shorten the first image.
            case 0:
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 0;
                Renderer.loadSet(new short[]{4, 5, 6, 0, 1, 7, 8, 9, 32});
                Renderer.commit();
                introImageHalfW = ((Image) Renderer.imageTable[introImageIds[introIndex]][0]).getWidth() / 2;
                introImageHalfH = ((Image) Renderer.imageTable[introImageIds[introIndex]][0]).getHeight() / 2;
                GameCanvas.hapticsEnabled = GameMain.display.vibrate(0);
                RaceGame.loadCourses();
                tutorialSeen = GameData.load(0);
                GameData.load(1);
                GameData.load(2);
                introStartTime = System.currentTimeMillis();
                return;
            // The language menu reads from screen text set 0, which is loaded before its menu is
            // built.
            case 1:
                GameData.loadScreenTexts((byte) 0);
                Renderer.needsRedraw = true;
                setupMenu(sceneIndex);
                GameCanvas.leftIconIndex = 0;
                return;
            case 2:
                setupMenu(sceneIndex);
                GameCanvas.rightIconIndex = 1;
                GameCanvas.leftIconIndex = 0;
                return;
            // Main menu. Save slot 2 is written on every arrival here.
            case 3:
                setupMenu(sceneIndex);
                GameData.save(2);
                GameCanvas.rightIconIndex = 1;
                GameCanvas.leftIconIndex = 0;
                return;
            // Slope selection, career on 4 and free ride on 5. Every case begins in phase 0 with
            // the band centred, the label at home, the icon at 240, the side row hidden and the
            // card off the right edge.
            case 4:
            case 5:
                selectPhase = 0;
                menuY = rowTargetYs[selectPhase];
                labelTargetX = labelHomeX;
                iconTargetX = 240;
                labelX = labelTargetX;
                iconX = iconTargetX;
                rowSlideY = rowSlideStartY;
                rowSlideTargetY = rowSlideStartY;
                wobbleTimer = 0;
                cardTargetX = 240;
                cardX = 240;
                selectedSide = 0;
                selectedRun = 0;
                // selectedSide was just set to 0, so the flip always gives side 1. The screen then
                // starts in phase 1 with the map sprite for the current slope loaded, the cursor
                // flying from (240, 45) to run 0, and the panel sliding in.
                if (slopeChanged) {
                    slopeChanged = false;
                    labelTargetX = 135;
                    iconTargetX = iconAwayX;
                    labelX = labelTargetX;
                    iconX = iconTargetX;
                    wobbleTimer = 0;
                    selectedSide = 1 - selectedSide;
                    loadMenuSprites();
                    Renderer.loadSprite(43 + selectedSlope);
                    Renderer.commit();
                    selectPhase = 1;
                    aimX = 240;
                    aimY = 45;
                    aimTargetX = runRoutes[selectedSlope][selectedSide][selectedRun][0];
                    aimTargetY = runRoutes[selectedSlope][selectedSide][selectedRun][1];
                    panelTargetX = 0;
                    panelX = 240;
                } else {
                    // Shows the newest reached slope, capped at 4 because runRoutes has five
                    // slopes.
                    selectedSlope = Math.min(RaceGame.raceStage, 4);
                }

                // Career mode writes "runs remaining" text into strings[230] and lays it out 226
                // px wide unless record flag 0 is set. It then shows the total score in the
                // ticker. Free ride only switches RaceGame.gameLevelMode to 1.
                if (GameMain.screen == 4) {
                    if (!recordFlags[0]) {
                        GameMain.strings[230] = (new StringBuffer()).append(GameMain.strings[228]).append(countRemainingRuns()).append(GameMain.strings[229]).toString();
                        textIds[0] = 230;
                        remainingLineCount = Renderer.layoutText(textIds, lineCounts, 226, 1, -1);
                        remainingTextHeight = remainingLineCount * Renderer.sizes[1];
                    }

                    RaceGame.gameLevelMode = 0;
                    setTicker((new StringBuffer()).append(GameMain.strings[235]).append(" ").append(getTotalScore()).toString());
                } else {
                    RaceGame.gameLevelMode = 1;
                }

                return;
            case 6:
            case 13:
                setupMenu(sceneIndex);
                return;
            case 7:
                setupMenu(sceneIndex);
                GameCanvas.rightIconIndex = 1;
                GameCanvas.leftIconIndex = 2;
                return;
            // Help opens at page 0 with cheat progress cleared. lineCounts is zeroed before the
            // first layout.
            case 8:
                cheatProgress = 0;
                helpPageIndex = 0;

                for (int i = 0; i < lineCounts.length; ++i) {
                    lineCounts[i] = 0;
                }

                helpPageLineCount = Renderer.layoutText(helpPages[helpPageIndex], lineCounts, 226, 1, -1);
                // Centres the block in the panel with a line pitch of sizes[1] - 1. For example, 5
                // lines of a 16 px font take 5 * 15 + 1 = 76 px, so with panelTop 66 and
                // panelHeight 228 the text starts at 66 + (228 - 76) / 2 = 142.
                helpPageTextY = panelTop + (panelHeight - (helpPageLineCount * (Renderer.sizes[1] - 1) + 1)) / 2;
                GameCanvas.rightIconIndex = 4;
                GameCanvas.leftIconIndex = 2;
                return;
            case 9:
                creditsPageIndex = 0;

                for (int i = 0; i < lineCounts.length; ++i) {
                    lineCounts[i] = 0;
                }

                creditsPageLineCount = Renderer.layoutText(creditsPages[creditsPageIndex], lineCounts, 226, 1, -1);
                creditsPageTextY = panelTop + (panelHeight - (creditsPageLineCount * (Renderer.sizes[1] - 1) + 1)) / 2;
                GameCanvas.rightIconIndex = 4;
                GameCanvas.leftIconIndex = 2;
                return;
            // Yes/no cards are centred between the bottom of the header, 10 + rowHeight, and the
            // bottom of the screen. With rowHeight 36 the centre is 46 + 274 / 2 = 183. Each card
            // starts with the left answer highlighted.
            case 10:
                setupCard(10 + rowHeight + (320 - (10 + rowHeight)) / 2, 145, 0, 1, false, false);
                return;
            case 11:
                setupCard(10 + rowHeight + (320 - (10 + rowHeight)) / 2, 210, 0, 1, false, false);
                return;
            // Options screen. Row 0's choice is set to 1 - riderIndex and row 1's to outfitIndex,
            // then the rider sprite is loaded, with its outfit variant when outfitIndex is above
            // 0. Editing starts closed with the name row focused.
            case 12:
                setupMenu(sceneIndex);
                OptionMenu.setItemIndex(0, 1 - riderIndex);
                OptionMenu.setItemIndex(1, outfitIndex);
                loadMenuSprites();
                Renderer.loadSprite(11 + riderIndex);
                if (outfitIndex > 0) {
                    Renderer.loadSpriteWith(11 + riderIndex, new byte[]{(byte) (1 + outfitIndex)});
                }

                Renderer.commit();
                editingName = false;
                optionRow = 0;
                GameCanvas.rightIconIndex = careerUnlocked ? (byte) 4 : (byte) 0;
                GameCanvas.leftIconIndex = 2;
                return;
            // Play time is shown as h:m:s without zero padding. For example, 113400 frames make
            // 3780 s, shown as "1:3:0".
            case 14: // Stats
                int playtimeSeconds = elapsedFrames / 30;
                setupList(40, 106, 193, 176, 0, 1);
                addListEntry(GameMain.strings[184], (new StringBuffer()).append(playtimeSeconds / 3600).append(":").append(playtimeSeconds % 3600 / 60).append(":").append(playtimeSeconds % 60).toString());
                addListEntry(GameMain.strings[185], String.valueOf(getTotalScore()));
                addListEntry(GameMain.strings[186], String.valueOf(countDoneChallenges()));
                addListEntry(GameMain.strings[187], String.valueOf(longestCombo));
                addListEntry(GameMain.strings[188], String.valueOf(bestCombo));
                GameCanvas.rightIconIndex = 0;
                return;
            // Four upgrade rows. The value string is 110 plus the upgrade level, offset by
            // GameData.textOffsets[2] like the name string.
            case 15:
                setupList(40, 106, 193, 176, 0, 1);

                for (int i = 0; i < 4; ++i) {
                    addListEntry(GameMain.strings[113 + i + GameData.textOffsets[2]], GameMain.strings[110 + RaceGame.upgradeLevels[i] + GameData.textOffsets[2]]);
                }

                GameCanvas.rightIconIndex = 0;
                return;
            // Each of the three records shows its own name and description once its flag is set,
            // and string 165 with an empty right column until then.
            case 16:
                setupList(40, 106, 193, 176, 0, 1);

                for (int i = 0; i < 3; ++i) {
                    if (recordFlags[i]) {
                        addListEntry(GameMain.strings[59 + i * 2 + GameData.textOffsets[2]], GameMain.strings[60 + i * 2 + GameData.textOffsets[2]]);
                    } else {
                        addListEntry(GameMain.strings[165], "");
                    }
                }

                GameCanvas.rightIconIndex = 0;
                return;
            // The trick list adds ten rows, which fits the 15-slot list arrays.
            case 17:
                setupList(40, 106, 193, 176, 0, 1);
                setupTrickList();
                GameCanvas.rightIconIndex = 0;
                return;
            // The tutorial story uses bubble set 0, and marking it seen is saved at once to slot
            // 0.
            case 18:
                GameCanvas.rightIconIndex = 4;
                GameCanvas.leftIconIndex = 2;
                startBubble(0);
                tutorialSeen = true;
                GameData.save(0);
                return;
            // The story for the next mountain uses the bubble set matching RaceGame.raceStage, 1
            // to 4.
            case 19:
                GameCanvas.rightIconIndex = 4;
                GameCanvas.leftIconIndex = 0;
                startBubble(RaceGame.raceStage);
                GameData.save(0);
                return;
            // The final story marks record 0, saves slot 1 and plays bubble set 5.
            case 20:
                GameCanvas.rightIconIndex = 4;
                GameCanvas.leftIconIndex = 0;
                recordFlags[0] = true;
                GameData.save(1);
                startBubble(5);
                return;
            case 21:
                setupMenu(sceneIndex);
                setTicker((new StringBuffer()).append(GameMain.strings[235]).append(" ").append(getTotalScore()).toString());
                return;
            case 22:
                setupCard(10 + rowHeight + (320 - (10 + rowHeight)) / 2, 217, 1, 1, false, false);
                return;
            // Any earlier score form is shut down and released, with a garbage collection, before
            // a new one is created. Screen 23 passes 1 and screen 26 passes 0.
            case 23:
            case 26:
                if (scoresForm != null) {
                    scoresForm.shutdown();
                    scoresForm = null;
                    System.gc();
                }

                scoresForm = new ScoresForm(sceneIndex == 23 ? 1 : 0);
                GameCanvas.rightIconIndex = 0;
                GameCanvas.leftIconIndex = 2;
                return;
            case 24:
                GameCanvas.rightIconIndex = 0;
                GameCanvas.leftIconIndex = 2;
                scoresForm.refresh();
                return;
            case 25:
                setupCard(10 + rowHeight + (320 - (10 + rowHeight)) / 2, 213, 1, 1, false, false);
                return;
            case 27:
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 0;
                scoresForm.refresh();
                return;
            case 28:
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 0;
                scoresForm.refresh();
                break;
            // Loading screen. Menu sprites are queued here and update commits them before
            // switching to pendingScene.
            case 99:
                loadMenuSprites();
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 0;
                return;
            default:
                break;
        }

    }

    /**
     * Builds menuItems and menuTargets and resets OptionMenu. It picks its branch from
     * GameMain.screen but reads the tables at sceneIndex. The main menu (3) drops its last row
     * unless GameMain.hasMoreGames, screen 6 drops its last row unless GameMain.hasScores, screen
     * 7 includes the vibration row only with haptics, and every other screen uses the tables
     * directly.
     */
    private static void setupMenu(int sceneIndex) {
        int xOffset;
        if (GameMain.screen == 3) {
            // The main-menu table has nine rows, so this keeps eight, or all nine when the extra
            // entry is available.
            menuItemCount = (byte) (menuItemSets[sceneIndex].length - 1);
            if (GameMain.hasMoreGames) {
                ++menuItemCount;
            }

            menuItems = new short[menuItemCount][];
            menuTargets = new short[menuItemCount];
            xOffset = 0;
            menuItems[xOffset] = menuItemSets[sceneIndex][0];
            menuTargets[0] = menuTargetSets[sceneIndex][0];
            menuItems[1] = menuItemSets[sceneIndex][1];
            menuTargets[1] = menuTargetSets[sceneIndex][1];
            menuItems[2] = menuItemSets[sceneIndex][2];
            menuTargets[2] = menuTargetSets[sceneIndex][2];
            menuItems[3] = menuItemSets[sceneIndex][3];
            menuTargets[3] = menuTargetSets[sceneIndex][3];
            menuItems[4] = menuItemSets[sceneIndex][4];
            menuTargets[4] = menuTargetSets[sceneIndex][4];
            menuItems[5] = menuItemSets[sceneIndex][5];
            menuTargets[5] = menuTargetSets[sceneIndex][5];
            menuItems[6] = menuItemSets[sceneIndex][6];
            menuTargets[6] = menuTargetSets[sceneIndex][6];
            menuItems[7] = menuItemSets[sceneIndex][7];
            menuTargets[7] = menuTargetSets[sceneIndex][7];
            if (GameMain.hasMoreGames) {
                menuItems[8] = menuItemSets[sceneIndex][8];
                menuTargets[8] = menuTargetSets[sceneIndex][8];
            }

            // Shrink the row spacing until all entries fit the frame
            for (xOffset = 0; (xOffset + Renderer.sizes[0]) * (menuItemCount + 3) > stageShapes[1][20][1]; --xOffset) {
            }

            // Row spacing is font-0 height plus the non-positive xOffset from the loop above,
            // which shrinks it until (spacing) * (rows + 3) fits in 290 px. For example, with a 28
            // px font and 9 rows, 28 * 12 = 336 is too much, and the loop stops at 24 * 12 = 288,
            // so the spacing is 24.
            OptionMenu.reset(menuItems, menuPositions[sceneIndex][0], menuPositions[sceneIndex][1], Renderer.sizes[0] + xOffset, 0, -1, 0, 1, 1, 0);
        } else if (GameMain.screen == 6) {
            // The row count comes from table 6 and the copy from sceneIndex, so screen 6 shows all
            // its rows only when scores are available.
            menuItemCount = (byte) (menuItemSets[6].length - 1);
            if (GameMain.hasScores) {
                ++menuItemCount;
            }

            menuItems = new short[menuItemCount][];
            menuTargets = new short[menuItemCount];
            xOffset = 0;

            while (true) {
                if (xOffset >= menuItemCount) {
                    OptionMenu.reset(menuItems, menuPositions[sceneIndex][0], menuPositions[sceneIndex][1], Renderer.sizes[0], 0, -1, 0, 1, 1, 0);
                    break;
                }

                menuItems[xOffset] = menuItemSets[sceneIndex][xOffset];
                menuTargets[xOffset] = menuTargetSets[sceneIndex][xOffset];
                ++xOffset;
            }
        } else if (GameMain.screen == 7) {
            // The sound settings menu has the music row, an optional vibration row, and a final
            // row. That gives 3 rows with haptics and 2 without.
            menuItemCount = 0;
            menuItemCount++;
            if (GameCanvas.hapticsEnabled) {
                ++menuItemCount;
            }

            ++menuItemCount;
            menuItems = new short[menuItemCount][];
            menuTargets = new short[menuItemCount];
            xOffset = -1;
            xOffset++;
            menuItems[xOffset] = menuItemSets[sceneIndex][0];
            menuTargets[xOffset] = menuTargetSets[sceneIndex][0];
            if (GameCanvas.hapticsEnabled) {
                ++xOffset;
                menuItems[xOffset] = menuItemSets[sceneIndex][1];
                menuTargets[xOffset] = menuTargetSets[sceneIndex][1];
            }

            ++xOffset;
            menuItems[xOffset] = menuItemSets[sceneIndex][2];
            menuTargets[xOffset] = menuTargetSets[sceneIndex][2];
            // The y is pulled up by half the rows' height so the block keeps a steady place. For
            // example, 3 rows of a 20 px font give 229 - 30 = 199.
            OptionMenu.reset(menuItems, menuPositions[sceneIndex][0], 229 - menuItemCount * Renderer.sizes[0] / 2, Renderer.sizes[0], 0, -1, 0, 1, 1, 0);
            // Music on selects choice 1, while vibration on selects choice 0. handleInput reads
            // these choices back with the same mapping.
            OptionMenu.setItemIndex(0, MusicPlayer.musicEnabled ? 1 : 0);
            if (GameCanvas.hapticsEnabled) {
                OptionMenu.setItemIndex(1, GameCanvas.vibrationEnabled ? 0 : 1);
            }
        } else {
            // These screens share the table arrays themselves rather than copies, so they must not
            // be modified.
            menuItems = menuItemSets[sceneIndex];
            menuTargets = menuTargetSets[sceneIndex];
            OptionMenu.reset(menuItems, menuPositions[sceneIndex][0], menuPositions[sceneIndex][1], Renderer.sizes[0], 0, -1, 0, 1, 1, 0);
        }

    }

    /**
     * Switches to the screen's stage layout and restarts the reveal. revealCount becomes the shape
     * count, for example 24 rows / 3 = 8 shapes for stage 1, and is left as enterScene set it when
     * the stage has no shapes.
     */
    private static void resetStage(int sceneIndex) {
        currentStage = stageOfScene[sceneIndex];
        sceneFrame = 0;
        if (stageShapes[currentStage] != null) {
            revealCount = stageShapes[currentStage].length / 3;
        }

    }

    /**
     * Per-tick logic for the current screen: timers, key handling that does not depend on the
     * reveal, and polling of the score form. It ends by advancing sceneFrame and the music fade.
     */
    public static void update() {
        switch (GameMain.screen) {
            case 0:
                // After the last intro image, the loading screen is entered with the first menu
                // queued as the next screen.
                if (introIndex > introLastIndex) {
                    pendingScene = 1;
                    GameMain.setScreen(99);
                    return;
                } else {
                    nowTime = System.currentTimeMillis();
                    if (nowTime - introStartTime > 2000L) {
                        ++introIndex;
                        // Only real images are measured; the step past the last index only ends
                        // the intro on the next update.
                        if (introIndex <= introLastIndex) {
                            introImageHalfW = ((Image) Renderer.imageTable[introImageIds[introIndex]][0]).getWidth() / 2;
                            introImageHalfH = ((Image) Renderer.imageTable[introImageIds[introIndex]][0]).getHeight() / 2;
                        }

                        introStartTime = System.currentTimeMillis();
                    }
                }
                break;
            case 4:
            case 5:
                // Confirming in phase 0 opens phase 1. It loads the map sprite 43 + selectedSlope,
                // starts the cursor at (240, 45) heading for run 0 on side 0, slides the side row
                // and map in, and in free ride shows the best score for that side in the ticker.
                if (selectPhase == 0 && (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true))) {
                    loadMenuSprites();
                    Renderer.loadSprite(43 + selectedSlope);
                    Renderer.commit();
                    selectPhase = 1;
                    wobbleTimer = 0;
                    selectedSide = 0;
                    selectedRun = 0;
                    aimX = 240;
                    aimY = 45;
                    aimTargetX = runRoutes[selectedSlope][selectedSide][selectedRun][0];
                    aimTargetY = runRoutes[selectedSlope][selectedSide][selectedRun][1];
                    rowSlideTargetY = rowHomeY;
                    if (GameMain.screen == 5) {
                        setTicker((new StringBuffer()).append(GameMain.strings[237]).append(RaceGame.freeRideBest[selectedSlope][selectedSide]).toString());
                    }

                    labelTargetX = 135;
                    iconTargetX = iconAwayX;
                    panelTargetX = 0;
                    panelX = 240;
                }

                // With cheat mode on, key 7 in career mode moves to the next mountain's story, or
                // to the final story once the stage would pass 4.
                if (cheatOn && GameMain.screen == 4 && GameCanvas.consumeKey((byte) 7, true)) {
                    ++RaceGame.raceStage;
                    if (RaceGame.raceStage > 4) {
                        RaceGame.raceStage = 4;
                        GameMain.setScreen(20);
                    } else {
                        GameMain.setScreen(19);
                    }
                }
                break;
            case 8:
                // Keys 4, 5 and 3 turn to the next help page, and on the last page they leave to
                // backSceneIds[8]. Key 2 goes back a page but stops at page 0.
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 3, true)) {
                    if (GameCanvas.consumeKey((byte) 2, true)) {
                        if (helpPageIndex > 0) {
                            --helpPageIndex;
                            helpPageLineCount = Renderer.layoutText(helpPages[helpPageIndex], lineCounts, 226, 1, -1);
                            helpPageTextY = panelTop + (panelHeight - (helpPageLineCount * (Renderer.sizes[1] - 1) + 1)) / 2;
                        }

                        GameCanvas.rightIconIndex = 4;
                    }
                } else if (helpPageIndex + 1 >= helpPages.length) {
                    GameMain.setScreen(backSceneIds[GameMain.screen]);
                } else {
                    ++helpPageIndex;
                    helpPageLineCount = Renderer.layoutText(helpPages[helpPageIndex], lineCounts, 226, 1, -1);
                    helpPageTextY = panelTop + (panelHeight - (helpPageLineCount * (Renderer.sizes[1] - 1) + 1)) / 2;
                    // The right icon switches to 1 once the last page is showing.
                    if (helpPageIndex + 1 >= helpPages.length) {
                        GameCanvas.rightIconIndex = 1;
                    }
                }
                break;
            case 9:
                // Works like the help pages. Here the icon check runs after every forward key,
                // including the one that leaves from the last page.
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 3, true)) {
                    if (GameCanvas.consumeKey((byte) 2, true)) {
                        if (creditsPageIndex > 0) {
                            --creditsPageIndex;
                            creditsPageLineCount = Renderer.layoutText(creditsPages[creditsPageIndex], lineCounts, 226, 1, -1);
                            creditsPageTextY = panelTop + (panelHeight - (creditsPageLineCount * (Renderer.sizes[1] - 1) + 1)) / 2;
                        }

                        GameCanvas.rightIconIndex = 4;
                    }
                } else {
                    if (creditsPageIndex + 1 >= creditsPages.length) {
                        GameMain.setScreen(backSceneIds[GameMain.screen]);
                    } else {
                        ++creditsPageIndex;
                        creditsPageLineCount = Renderer.layoutText(creditsPages[creditsPageIndex], lineCounts, 226, 1, -1);
                        creditsPageTextY = panelTop + (panelHeight - (creditsPageLineCount * (Renderer.sizes[1] - 1) + 1)) / 2;
                    }

                    if (creditsPageIndex + 1 >= creditsPages.length) {
                        GameCanvas.rightIconIndex = 1;
                    }
                }
                break;
            case 10:
                // Confirming yes sets GameMain.exitRequested; no returns to the main menu.
                if (cardConfirmed) {
                    if (cardSelectYes) {
                        GameMain.exitRequested = true;
                    } else {
                        GameMain.setScreen(3);
                    }
                }
                break;
            case 11:
                if (cardConfirmed) {
                    // Confirming yes passes GameMain.moreGamesUrl to GameMain.openUrl and stays on
                    // this screen; no returns to the main menu.
                    if (cardSelectYes) {
                        GameMain.openUrl(GameMain.moreGamesUrl);
                    } else {
                        GameMain.setScreen(3);
                    }
                }
                break;
            case 12:
                boolean needRedraw = false;
                if (editingName) {
                    // Key 16 clears the letter under the cursor to a blank. Keys 0 and 1 are read
                    // with false as the second argument, unlike most keys here, and build up
                    // nameKeyRepeat while held.
                    if (GameCanvas.consumeKey((byte) 16, true)) {
                        nameLetters[nameCursor] = 0;
                    } else if (GameCanvas.consumeKey((byte) 0, false)) {
                        ++nameKeyRepeat;
                    } else if (GameCanvas.consumeKey((byte) 1, false)) {
                        --nameKeyRepeat;
                    } else {
                        nameKeyRepeat = 0;
                    }

                    // A letter changes on the first held update and then, after 10 updates, on
                    // every third GameMain.updateCount. Up steps backward through the 30 letters,
                    // so 'A' (1) goes to blank (0) and then wraps to '-' (29). Down steps forward.
                    if (nameKeyRepeat == 1 || nameKeyRepeat > 10 && GameMain.updateCount % 3 == 0) {
                        nameLetters[nameCursor] = (nameLetters[nameCursor] + (nameAlphabet.length - 1)) % nameAlphabet.length;
                    } else if (nameKeyRepeat == -1 || nameKeyRepeat < -10 && GameMain.updateCount % 3 == 0) {
                        nameLetters[nameCursor] = (nameLetters[nameCursor] + 1) % nameAlphabet.length;
                    }

                    int nameLetterCount;
                    // The first loop reaches slot 5 only when all six letters are blank, and then
                    // restores the normal right icon if it was showing 1. The loop after it shows
                    // icon 1 as soon as any slot holds a letter.
                    for (nameLetterCount = 0; nameLetterCount < 6 && nameLetters[nameLetterCount] == 0; ++nameLetterCount) {
                        if (nameLetterCount == 5 && GameCanvas.rightIconIndex == 1) {
                            GameCanvas.rightIconIndex = careerUnlocked ? (byte) 4 : (byte) 0;
                        }
                    }

                    nameLetterCount = 0;

                    while (true) {
                        if (nameLetterCount >= 6) {
                            break;
                        }

                        if (nameLetters[nameLetterCount] != 0) {
                            GameCanvas.rightIconIndex = 1;
                            break;
                        }

                        ++nameLetterCount;
                    }
                } else {
                    if (GameCanvas.consumeKey((byte) 0, true)) {
                        // Adding 3 before the modulo keeps the result positive, so row 0 wraps up
                        // to row 2.
                        optionRow = (optionRow + 3 - 1) % 3;
                    } else if (GameCanvas.consumeKey((byte) 1, true)) {
                        optionRow = (optionRow + 3 + 1) % 3;
                    }

                    if (optionRow == 1) {
                        if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 3, true)) {
                            needRedraw = true;
                            // (riderIndex + 3) % 2 swaps 0 and 1, since 3 % 2 = 1 and 4 % 2 = 0.
                            // Each rider also resets the name to its own default.
                            riderIndex = (riderIndex + 3) % 2;
                            playerName = riderIndex == 1 ? "HUNTER" : "J-DAWG";
                        }
                    } else if (optionRow == 2) {
                        if (GameCanvas.consumeKey((byte) 2, true)) {
                            needRedraw = true;
                            --outfitIndex;
                            if (outfitIndex < 0) {
                                outfitIndex = outfitCount - 1;
                            }
                        } else if (GameCanvas.consumeKey((byte) 3, true)) {
                            needRedraw = true;
                            ++outfitIndex;
                            if (outfitIndex > outfitCount - 1) {
                                outfitIndex = 0;
                            }
                        }
                    }

                    // A rider or outfit change reloads the menu sprites and the chosen rider and
                    // outfit sprites. GameMain.loading is raised for the duration of the reload.
                    if (needRedraw) {
                        GameMain.loading = true;
                        loadMenuSprites();
                        Renderer.loadSprite(11 + riderIndex);
                        if (outfitIndex > 0) {
                            Renderer.loadSpriteWith(11 + riderIndex, new byte[]{(byte) (1 + outfitIndex)});
                        }

                        Renderer.commit();
                        GameMain.loading = false;
                    }
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                scrollList();
                break;
            case 18:
            case 19:
            case 20:
                // Keys 5 or 4 turn to the bubble's next page, or start the closing animation after
                // the last page.
                if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)) {
                    if (bubbleLineIndex + 1 >= bubbleLines[bubbleSetIndex].length) {
                        bubbleClosing = true;
                    } else {
                        ++bubbleLineIndex;
                        layoutBubble(bubbleSetIndex, false);
                    }
                }

                // paintBubble shrinks bubbleHeight to 0 while closing. The final story then
                // returns to the main menu, and the other stories go to slope selection.
                if (bubbleHeight <= 0) {
                    if (GameMain.screen == 20) {
                        GameMain.setScreen(3);
                    } else {
                        GameMain.setScreen(4);
                    }
                }
                break;
            case 23:
                // Polls the score form after sending. The first check switches to screen 28 when
                // lastAction is 203 without setting the message indices.
                if (ScoresForm.lastAction == 203) {
                    GameCanvas.rightIconIndex = 1;
                    GameMain.setScreen(28);
                }

                // Any error status or positive action or status shows message 222 with 220 on
                // screen 28. A status of 0 shows the score table on screen 24.
                if (ScoresForm.lastStatus == 203 || ScoresForm.lastAction > 0 || ScoresForm.lastStatus > 0) {
                    messageTextIndex = 222;
                    subTextIndex = 220;
                    GameMain.setScreen(28);
                } else if (ScoresForm.lastStatus == 0) {
                    GameMain.setScreen(24);
                }

                // Once GameMain.updateCount passes 900, the request is given up with the same
                // message.
                if (GameMain.updateCount > 900) {
                    messageTextIndex = 222;
                    subTextIndex = 220;
                    GameMain.setScreen(28);
                }
                break;
            case 26:
                if (ScoresForm.lastAction == 203) {
                    GameCanvas.rightIconIndex = 1;
                    GameMain.setScreen(28);
                }

                // Screen 26 reads resultCode instead of lastStatus. A result of 0 reports success
                // with message 216 on screen 27, other negative results keep waiting, and the rest
                // show message 222.
                if (ScoresForm.resultCode != 203 && ScoresForm.lastAction <= 0 && ScoresForm.resultCode <= 0) {
                    if (ScoresForm.resultCode == 0) {
                        messageTextIndex = 216;
                        subTextIndex = 220;
                        GameMain.setScreen(27);
                    }
                } else {
                    messageTextIndex = 222;
                    subTextIndex = 220;
                    GameMain.setScreen(28);
                }

                if (GameMain.updateCount > 900) {
                    messageTextIndex = 222;
                    subTextIndex = 220;
                    GameMain.setScreen(28);
                }
                break;
            case 27:
            case 28:
                // The message stays for 160 updates or until ScoresForm.keyAction records a key.
                // The form is then shut down and released, the online menu 21 is entered, and
                // keyAction is reset to -1.
                if (GameMain.updateCount > 160 || ScoresForm.keyAction != -1) {
                    scoresForm.shutdown();
                    scoresForm = null;
                    System.gc();
                    GameMain.setScreen(21);
                    ScoresForm.keyAction = -1;
                }
                break;
            case 99:
                // Sprites queued by enterScene for screen 99 are committed before the queued
                // screen is entered.
                Renderer.commit();
                GameMain.setScreen(pendingScene);
                break;
            default:
                break;
        }

        // Counted after the screen logic, so the first update of a new screen sees sceneFrame 0
        // and reveals the first shape from the next paint onward.
        ++sceneFrame;
        if (fadeTimer > 0) {
            --fadeTimer;
            if (fadeTimer == 1) {
                MusicPlayer.musicEnabled = true;
            }

            if (fadeTimer == 0) {
                MusicPlayer.play((byte) 0, true, 0);
            }
        }

    }

    /**
     * Draws the current screen. For screens 4 and 5 it also eases menuY, labelX, iconX, rowSlideY,
     * panelX, the map cursor and cardX, and sets scrolling, so those animations advance once per
     * paint.
     */
    public static void paint(Graphics graphics) {
        switch (GameMain.screen) {
            case 0:
                // Intro steps before the last use a flat colour behind a centred image. The last
                // step draws the full backdrop, and its image is drawn at x 120 without
                // subtracting half its width.
                if (introIndex <= introLastIndex) {
                    if (introIndex <= introLastIndex - 1) {
                        graphics.setColor(introBackgroundColors[introIndex]);
                        graphics.fillRect(0, 0, 240, 320);
                    } else {
                        paintBackground(graphics);
                        paintStage(graphics);
                        paintStageOverlay(graphics);
                    }

                    if (introIndex == introLastIndex) {
                        Renderer.drawSprite(introImageIds[introIndex], 120, 160 - introImageHalfH, 0, 0);
                    } else {
                        Renderer.drawSprite(introImageIds[introIndex], 120 - introImageHalfW, 160 - introImageHalfH, 0, 0);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 13:
                paintBackground(graphics);
                paintStage(graphics);
                paintStageOverlay(graphics);
                break;
            case 4:
            case 5:
                paintBackground(graphics);
                // menuY moves half the remaining distance plus 1 px, so it never stalls and lands
                // exactly. For example, from 160 toward 78 it goes 118, 97, 86, 81, 79, 78.
                if (menuY < rowTargetYs[selectPhase]) {
                    menuY += (rowTargetYs[selectPhase] - menuY) / 2 + 1;
                    scrolling = true;
                } else if (menuY > rowTargetYs[selectPhase]) {
                    menuY += (rowTargetYs[selectPhase] - menuY) / 2 - 1;
                    scrolling = true;
                } else {
                    scrolling = false;
                }

                // Integer averaging moves the label and icon halfway to their targets on each
                // paint.
                if (labelX != labelTargetX) {
                    labelX = (labelX + labelTargetX) / 2;
                }

                if (iconX != iconTargetX) {
                    iconX = (iconX + iconTargetX) / 2;
                }

                // The side row's slide repeats once per skipped frame, so its speed does not drop
                // when frames are skipped.
                for (int i = 0; i < GameMain.frameSkip; ++i) {
                    if (rowSlideY != rowSlideTargetY) {
                        rowSlideY = (rowSlideTargetY + rowSlideY) / 2;
                    }
                }

                if (panelX != panelTargetX) {
                    panelX = (panelX + panelTargetX) / 2;
                }

                // The map is drawn from phase 1 on, and also while the band is still moving. The
                // cursor moves a quarter of the gap per step; from 240 toward 89 that is 240, 203,
                // 175 and so on, until both axes are within 4 px and it snaps.
                if (selectPhase >= 1 || scrolling) {
                    for (int i = 0; i < GameMain.frameSkip; ++i) {
                        if (aimX != aimTargetX) {
                            aimX += (aimTargetX - aimX) * 1 / 4;
                        }

                        if (aimY != aimTargetY) {
                            aimY += (aimTargetY - aimY) * 1 / 4;
                        }

                        if (Math.abs(aimX - aimTargetX) <= 4 && Math.abs(aimY - aimTargetY) <= 4) {
                            aimX = aimTargetX;
                            aimY = aimTargetY;
                        }
                    }

                    paintRouteMap(graphics);
                }

                graphics.setColor(0);
                // The black band widens by 80 px per GameMain.updateCount until it covers the full
                // 240 px, so it wipes in over three updates.
                graphics.fillRect(0, menuY - halfLine, Math.min(80 * GameMain.updateCount, 240), lineHeight);
                graphics.setColor(10066329);
                graphics.drawRect(-2, menuY - halfLine, Math.min(80 * GameMain.updateCount, 240) + 3, lineHeight - 1);
                Renderer.drawSprite(55, 7, menuY, 0, 0);
                if (GameMain.updateCount > 3) {
                    Renderer.drawSprite(20 + selectedSlope, iconX, menuY, 0, 0);
                    Renderer.drawText(graphics, 0, GameMain.strings[6 + selectedSlope], labelX, menuY, -1, 3, -1);
                    Renderer.drawText(graphics, 1, (new StringBuffer()).append(GameMain.strings[227]).append(" ").append(selectedSlope + 1).toString(), labelX, menuY - halfLine, -1, 3, -1);
                }

                // In phase 0, when more than one slope is available, the left and right arrows
                // blink, showing on 4 of every 6 logic ticks.
                if (selectPhase == 0 && RaceGame.raceStage > 0 && GameMain.logicTicks % 6 >= 2) {
                    Renderer.drawSprite(14, 7, menuY, 0, 0);
                    Renderer.drawSprite(15, 233, menuY, 0, 0);
                }

                if (selectPhase >= 1) {
                    paintSideRow(graphics, selectedSide, menuY + rowSlideY, false);
                }

                paintStage(graphics);
                if (sceneFrame >= 3) {
                    // The title string is screen - 3, plus the offset, so 1 for career and 2 for
                    // free ride. The hint below it is 41 + selectPhase, and both wait for
                    // sceneFrame 3.
                    Renderer.drawText(graphics, 0, (GameMain.strings[GameMain.screen - 3 + GameData.textOffsets[2]]).toUpperCase(), 120, 10 + (Renderer.offsets[1] >> 2), -1, 17, -1);
                    Renderer.drawText(graphics, 1, GameMain.strings[41 + selectPhase + GameData.textOffsets[2]], 120, 10 + (Renderer.offsets[1] >> 2) + Renderer.sizes[0], -1, 17, wobbleTimer);
                }

                // The card eases only from phase 1 on and is drawn only in career mode. Free ride
                // moves straight to phase 3, where it stays hidden.
                if (selectPhase >= 1) {
                    if (Math.abs(cardX - cardTargetX) > 2) {
                        cardX = (cardTargetX + cardX) / 2;
                        scrolling = true;
                    } else {
                        cardX = cardTargetX;
                        scrolling = false;
                    }

                    if (GameMain.screen == 4) {
                        paintResultCard(graphics, cardX, cardY);
                    }
                }

                if (selectPhase == 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, footerY - Renderer.sizes[0], 240, Renderer.sizes[0] * 2);
                    Renderer.drawText(graphics, 0, GameMain.strings[240], 120, footerY - (Renderer.offsets[1] >> 2), -1, 65, -1);
                    Renderer.drawText(graphics, 0, GameMain.strings[170], 80, footerY + (Renderer.offsets[1] >> 2), -1, 17, -1);
                    Renderer.drawText(graphics, 0, GameMain.strings[169], 160, footerY + (Renderer.offsets[1] >> 2), -1, 17, -1);
                    // The arrows bracket whichever footer choice rightSide marks: x 160 when true,
                    // 80 when false.
                    int arrowX = rightSide ? 160 : 80;
                    if (GameMain.logicTicks % 6 >= 2) {
                        Renderer.drawSprite(14, arrowX - 30, footerY + (Renderer.offsets[0] >> 1) + (Renderer.offsets[1] >> 2), 0, 0);
                        Renderer.drawSprite(15, arrowX + 30, footerY + (Renderer.offsets[0] >> 1) + (Renderer.offsets[1] >> 2), 0, 0);
                    }
                }

                wobbleTimer += 2;
                // The ticker shows all the time in career mode, and in free ride only once a
                // side's best score is on it.
                if (selectPhase != 0 || GameMain.screen == 4) {
                    paintTicker(graphics);
                }
                break;
            case 8:
                paintBackground(graphics);
                paintStage(graphics);
                // Help text waits for sceneFrame 6 and the page counter sits at the bottom edge.
                // Cheat mode replaces both with a fixed notice.
                if (!cheatOn) {
                    if (sceneFrame >= 6) {
                        Renderer.drawTextBlock(graphics, helpPages[helpPageIndex], lineCounts, 120, helpPageTextY, 226, 1, -1, Renderer.sizes[1] - 1, 17, false);
                    }

                    Renderer.drawText(graphics, 0, (new StringBuffer()).append(helpPageIndex + 1).append("/").append(helpPages.length).toString(), 120, 320, -1, 65, -1);
                } else {
                    Renderer.drawText(graphics, 1, "CHEAT ON!!!", 120, 160 - Renderer.sizes[1], -1, 3, -1);
                    Renderer.drawText(graphics, 1, "-Skip mountain: // in career mode", 120, 160, -1, 3, -1);
                    Renderer.drawText(graphics, 1, "-All tricks and costumes unlocked", 120, 160 + Renderer.sizes[1], -1, 3, -1);
                }
                break;
            case 9:
                paintBackground(graphics);
                paintStage(graphics);
                if (sceneFrame >= 6) {
                    Renderer.drawTextBlock(graphics, creditsPages[creditsPageIndex], lineCounts, 120, creditsPageTextY, 226, 1, -1, Renderer.sizes[1] - 1, 17, false);
                }
                break;
            case 10:
            case 11:
                paintBackground(graphics);
                paintStage(graphics);
                paintCard(graphics);
                break;
            case 12:
                paintBackground(graphics);
                paintStage(graphics);
                // The rider sprite and option rows appear once the stage is fully revealed.
                if (sceneFrame > revealCount) {
                    Renderer.drawSprite(25 + riderIndex, 60, 180, 0, 3);
                }

                if (!editingName) {
                    short labelX0 = menuPositions[12][0];
                    int labelY0 = menuPositions[12][1] - Renderer.sizes[0] * 3;
                    String valueText = "";
                    if (sceneFrame > revealCount) {
                        // Each option is a label with its value on the next font-0 line. Rows
                        // other than optionRow get flag 256 added to their anchor value.
                        Renderer.drawText(graphics, 1, GameMain.strings[171], labelX0, labelY0, 0, 20 | (optionRow == 0 ? 0 : 256), -1);
                        Renderer.drawText(graphics, 1, playerName, labelX0, labelY0 + Renderer.sizes[0], 0, 20 | (optionRow == 0 ? 0 : 256), -1);
                        int riderRowY = labelY0 + Renderer.sizes[0] * 2;
                        valueText = riderIndex == 0 ? GameMain.strings[150] : GameMain.strings[149];
                        Renderer.drawText(graphics, 1, GameMain.strings[148], labelX0, riderRowY, 0, 20 | (optionRow == 1 ? 0 : 256), -1);
                        Renderer.drawText(graphics, 1, valueText, labelX0, riderRowY + Renderer.sizes[0], 0, 20 | (optionRow == 1 ? 0 : 256), -1);
                        int outfitRowY = riderRowY + Renderer.sizes[0] * 2;
                        Renderer.drawText(graphics, 1, GameMain.strings[151], labelX0, outfitRowY, 0, 20 | (optionRow == 2 ? 0 : 256), -1);
                        Renderer.drawText(graphics, 1, String.valueOf(outfitIndex + 1), labelX0, outfitRowY + Renderer.sizes[0], 0, 20 | (optionRow == 2 ? 0 : 256), -1);
                        if (optionRow == 2) {
                            valueText = String.valueOf(outfitIndex + 1);
                        }
                    }

                    // The name row shows blinking string 164 at the bottom. The other rows show
                    // blinking arrows around the value, sized by valueText, which holds the rider
                    // name or the outfit number.
                    if (optionRow == 0) {
                        Renderer.drawText(graphics, 1, GameMain.strings[164], 120, 318, 0, 65 | ((GameMain.logicTicks & 7) > 2 ? 256 : 0), -1);
                    } else if ((GameMain.logicTicks & 7) <= 2) {
                        Renderer.drawSprite(14, labelX0 - 4, menuPositions[12][1] + Renderer.sizes[0] * 2 * (optionRow - 1) + Renderer.sizes[0] / 2, 0, 0);
                        Renderer.drawSprite(15, labelX0 + 4 + Renderer.measureText(0, valueText, 0), menuPositions[12][1] + Renderer.sizes[0] * 2 * (optionRow - 1) + Renderer.sizes[0] / 2, 0, 0);
                    }
                } else if (editingName) {
                    // Name editor. Six letters are drawn 30 px apart from x 46 on a black band,
                    // with arrows above and below the cursor slot and an underline as wide as "W"
                    // under each letter.
                    graphics.setColor(0);
                    graphics.fillRect(0, 160 - Renderer.sizes[0] * 2, 240, Renderer.sizes[0] * 4);
                    graphics.setColor(10066329);
                    graphics.fillRect(0, 160 + Renderer.sizes[0] * 2, 240, 8);
                    if (GameMain.logicTicks % 6 != 1) {
                        Renderer.drawSprite(30, 45 + 30 * nameCursor, 160 - arrowOffsetY, 0, 0);
                    }

                    if (GameMain.logicTicks % 6 != 1) {
                        Renderer.drawSprite(31, 45 + 30 * nameCursor, 160 + arrowOffsetY, 0, 0);
                    }

                    graphics.setColor(16777215);
                    int letterWidth = Renderer.measureText(0, "W", 0);

                    for (int i = 0; i < 6; ++i) {
                        Renderer.drawText(graphics, 0, String.valueOf(nameAlphabet[nameLetters[i]]), 46 + 30 * i, 160, 0, 3, -1);
                        graphics.fillRect(46 + 30 * i - letterWidth / 2, 160 + Renderer.sizes[0] / 2 + 1, letterWidth, 1);
                    }
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                paintBackground(graphics);
                paintStage(graphics);
                if (sceneFrame >= 6) {
                    paintList(graphics);
                }

                // The trick list adds a completion line: tricksUnlocked * 100 / 5, so 3 unlocked
                // tricks show 60 followed by string 111.
                if (GameMain.screen == 17) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 320 - Renderer.sizes[1], 240, Renderer.sizes[1]);
                    Renderer.drawText(graphics, 1, (new StringBuffer()).append(RaceGame.tricksUnlocked * 100 / 5).append(GameMain.strings[111]).toString(), 120, 320, -1, 321, -1);
                }
                break;
            case 18:
            case 19:
            case 20:
                paintBackground(graphics);
                paintStage(graphics);
                paintBubble(graphics);
                break;
            case 21:
                paintBackground(graphics);
                paintStage(graphics);
                paintStageOverlay(graphics);
                paintTicker(graphics);
                break;
            case 22:
            case 25:
                paintBackground(graphics);
                paintStage(graphics);
                paintCard(graphics);
                paintTicker(graphics);
                break;
            case 23:
            case 26:
                paintBackground(graphics);
                paintStage(graphics);
                String headline;
                // String 219 shows until the form reports an action, then the screen's own
                // headline. The note below it shows for 12 of every 20 updates.
                if (ScoresForm.lastAction == -1) {
                    headline = GameMain.strings[219];
                } else {
                    headline = GameMain.screen == 26 ? GameMain.strings[215] : GameMain.strings[214];
                }

                Renderer.drawText(graphics, 0, headline, 120, 159, 0, 65, -1);
                if (GameMain.updateCount % 20 < 12) {
                    Renderer.drawText(graphics, 1, GameMain.strings[221], 120, 161, 0, 17, -1);
                }

                paintTicker(graphics);
                break;
            case 24:
                paintBackground(graphics);
                paintStage(graphics);
                // The player's row is found by matching both the name and the total score as text,
                // and that row blinks.
                String scoreText = String.valueOf(getTotalScore());

                for (int i = 0; i < 10; ++i) {
                    boolean playerEntry = false;
                    String rowName = ScoresForm.scoreTable[i][1];
                    String rowScore = ScoresForm.scoreTable[i][2];
                    if (rowName.equals(playerName) && rowScore.equals(scoreText)) {
                        playerEntry = true;
                    }

                    Renderer.drawText(graphics, 0, ScoresForm.scoreTable[i][0], 26, (i + 3) * Renderer.sizes[0], 0, 10, -1);
                    Renderer.drawText(graphics, 1, (new StringBuffer()).append(" ").append(rowName).toString(), 26, (i + 3) * Renderer.sizes[0], 0, 6 | (playerEntry && GameMain.logicTicks % 4 < 2 ? 256 : 0), -1);
                    Renderer.drawText(graphics, 0, rowScore, 225, (i + 3) * Renderer.sizes[0], 0, 10, -1);
                    // Rows sit at (i + 3) font-0 lines. Drawing stops once the row two lines
                    // further down would pass 320. With a 28 px font it stops after row 7, so
                    // eight rows show.
                    if ((i + 5) * Renderer.sizes[0] > 320) {
                        break;
                    }
                }

                paintTicker(graphics);
                break;
            case 27:
            case 28:
                paintBackground(graphics);
                paintStage(graphics);
                if (GameMain.updateCount % 10 < 6) {
                    Renderer.drawText(graphics, 0, GameMain.strings[messageTextIndex], 120, 158, 0, 65, -1);
                }

                Renderer.drawText(graphics, 1, GameMain.strings[subTextIndex], 120, 162, 0, 17, -1);
                paintTicker(graphics);
                break;
            case 99:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                break;
            default:
                break;
        }

    }

    /**
     * Blends the base colour between two neighbouring bgColors entries over 80 paint calls. It
     * then paints matching bands outward from y 160, each band bandColorStep brighter per channel
     * than the one inside it.
     */
    private static void paintBackground(Graphics graphics) {
        ++bgPhase;
        // Past 80 the next pair is loaded and the blend restarts at 0. At exactly 80 the colour
        // from step 79 is kept. For example, from {150, 0, 80} to {150, 40, 40} at step 40 the
        // colour is {150, 20, 60}.
        if (bgPhase > 80) {
            bgStartR = bgColors[bgIndex][0];
            bgStartG = bgColors[bgIndex][1];
            bgStartB = bgColors[bgIndex][2];
            ++bgIndex;
            if (bgIndex >= bgColors.length) {
                bgIndex = 0;
            }

            bgEndR = bgColors[bgIndex][0];
            bgEndG = bgColors[bgIndex][1];
            bgEndB = bgColors[bgIndex][2];
            bgPhase = 0;
        } else if (bgPhase < 80) {
            bgR = (short) (bgStartR + (bgEndR - bgStartR) * bgPhase / 80);
            bgG = (short) (bgStartG + (bgEndG - bgStartG) * bgPhase / 80);
            bgB = (short) (bgStartB + (bgEndB - bgStartB) * bgPhase / 80);
        }

        for (int i = 0; i < bandCount; ++i) {
            graphics.setColor(bgR + i * bandColorStep, bgG + i * bandColorStep, bgB + i * bandColorStep);
            // Each band is 160 / bandCount + 1 px tall, 33 px with 5 bands or 17 px with 10, so
            // the bands fully cover both halves of the screen.
            graphics.fillRect(0, 160 + i * (160 / bandCount + 1), 240, 160 / bandCount + 1);
            graphics.fillRect(0, 160 - (i + 1) * (160 / bandCount + 1), 240, 160 / bandCount + 1);
        }

    }

    /**
     * Draws the revealed stage shapes in two passes. All shadows go down first and fills second,
     * so a shadow never covers a neighbouring shape. Shape k becomes visible once sceneFrame
     * exceeds k.
     */
    private static void paintStage(Graphics graphics) {
        if (stageShapes[currentStage] != null) {
            int i;
            for (i = 0; i < stageShapes[currentStage].length; i += 3) {
                if (sceneFrame > i / 3 && stageShapes[currentStage][i][2] == 1) {
                    graphics.setColor(10066329);
                    if (stageShapes[currentStage][i][0] == 0) {
                        graphics.fillRoundRect(stageShapes[currentStage][i + 1][0], stageShapes[currentStage][i + 2][0] + 8, stageShapes[currentStage][i + 1][1], stageShapes[currentStage][i + 2][1], stageShapes[currentStage][i + 2][0], stageShapes[currentStage][i + 2][1]);
                    } else if (stageShapes[currentStage][i][0] == 1) {
                        // A rectangle's shadow is an 8 px strip just below its bottom edge rather
                        // than a full offset copy.
                        graphics.fillRect(stageShapes[currentStage][i + 1][0], stageShapes[currentStage][i + 2][0] + stageShapes[currentStage][i + 2][1], stageShapes[currentStage][i + 1][1], 8);
                    } else if (stageShapes[currentStage][i][0] == 2) {
                        Renderer.fillTriangle(graphics, stageShapes[currentStage][i + 1][0], stageShapes[currentStage][i + 2][0] + 8, stageShapes[currentStage][i + 1][1], stageShapes[currentStage][i + 2][1] + 8, stageShapes[currentStage][i + 1][2], stageShapes[currentStage][i + 2][2] + 8, 10066329);
                    }
                }
            }

            for (i = 0; i < stageShapes[currentStage].length; i += 3) {
                if (sceneFrame > i / 3) {
                    graphics.setColor(stageShapes[currentStage][i][1]);
                    if (stageShapes[currentStage][i][0] == 1) {
                        graphics.fillRect(stageShapes[currentStage][i + 1][0], stageShapes[currentStage][i + 2][0], stageShapes[currentStage][i + 1][1], stageShapes[currentStage][i + 2][1]);
                    } else if (stageShapes[currentStage][i][0] == 2) {
                        Renderer.fillTriangle(graphics, stageShapes[currentStage][i + 1][0], stageShapes[currentStage][i + 2][0], stageShapes[currentStage][i + 1][1], stageShapes[currentStage][i + 2][1], stageShapes[currentStage][i + 1][2], stageShapes[currentStage][i + 2][2], stageShapes[currentStage][i][1]);
                        // On stage 2 a black rectangle is painted after every triangle at the same
                        // place.
                        if (currentStage == 2) {
                            graphics.setColor(0);
                            graphics.fillRect(192, 165, 70, 50);
                        }
                    } else if (stageShapes[currentStage][i][0] == 0) {
                        graphics.fillRoundRect(stageShapes[currentStage][i + 1][0], stageShapes[currentStage][i + 2][0], stageShapes[currentStage][i + 1][1], stageShapes[currentStage][i + 2][1], stageShapes[currentStage][i + 2][0], stageShapes[currentStage][i + 2][1]);
                    }
                }
            }
        }

        // The heading waits for sceneFrame 9 and is centred across the header band.
        if (sceneLabelIndices[GameMain.screen] != -1 && sceneFrame >= 9) {
            Renderer.drawText(graphics, 0, (GameMain.strings[sceneLabelIndices[GameMain.screen]]).toUpperCase(), 120, labelOffsetY + (rowHeight >> 1) - 10, -1, 3, -1);
        }

    }

    /**
     * Draws the OptionMenu rows only after the whole stage is revealed, and never on stages
     * without shapes.
     */
    private static void paintStageOverlay(Graphics graphics) {
        if (stageShapes[currentStage] != null && sceneFrame > revealCount) {
            OptionMenu.drawItems(graphics);
        }

    }

    /**
     * Handles menu keys and per-screen actions, but only once the stage reveal is complete and
     * nothing is sliding. Key 6 returns to backSceneIds[screen] wherever that is not -1, before
     * any per-screen handling.
     */
    public static void handleInput() {
        if (sceneFrame > revealCount && !scrolling) {
            if (backSceneIds[GameMain.screen] != -1 && GameCanvas.consumeKey((byte) 6, true)) {
                GameMain.setScreen(backSceneIds[GameMain.screen]);
            } else {
                switch (GameMain.screen) {
                    case 1:
                        OptionMenu.handleInput();
                        if (OptionMenu.done) {
                            languageIndex = OptionMenu.selected;
                            GameData.loadScreenTexts((byte) 1);
                            GameMain.setScreen(2);
                            GameMain.lastFocusTime = -1L;
                        }
                        break;
                    case 2:
                        OptionMenu.handleInput();
                        OptionMenu.handleInput();
                        if (OptionMenu.done) {
                            // Choosing row 0 turns music off and any other row turns it on. Both
                            // rows lead to the main menu.
                            MusicPlayer.musicEnabled = OptionMenu.selected != 0;
                            if (menuTargets[OptionMenu.selected] != -1) {
                                GameMain.setScreen(menuTargets[OptionMenu.selected]);
                            }
                        }
                        break;
                    case 3:
                        OptionMenu.handleInput();
                        if (OptionMenu.done && menuTargets[OptionMenu.selected] != -1) {
                            // Career mode starts on slope selection only after the tutorial.
                            // Otherwise it unlocks the options screen, which leads into the
                            // tutorial story.
                            if (menuTargets[OptionMenu.selected] == 4) {
                                if (tutorialSeen) {
                                    GameMain.setScreen(4);
                                } else {
                                    careerUnlocked = true;
                                    GameMain.setScreen(12);
                                }
                            } else {
                                GameMain.setScreen(menuTargets[OptionMenu.selected]);
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        // Key 6 steps back one phase. From 0 it returns to the main menu, from 1
                        // it slides the map out to the left, from 2 it hides the card to the
                        // right, and from 3 it returns to phase 1 with rightSide reset. Because
                        // this consumes key 6, the phase-0 key 6 check below does not fire for the
                        // same press.
                        if (GameCanvas.consumeKey((byte) 6, true)) {
                            switch (selectPhase) {
                                case 0:
                                    GameMain.setScreen(3);
                                    break;
                                case 1:
                                    selectPhase = 0;
                                    wobbleTimer = 0;
                                    labelTargetX = labelHomeX;
                                    iconTargetX = 240;
                                    rowSlideTargetY = rowSlideStartY;
                                    panelX = 0;
                                    panelTargetX = -240;
                                    break;
                                case 2:
                                    selectPhase = 1;
                                    wobbleTimer = 0;
                                    if (GameMain.screen == 5) {
                                        setTicker((new StringBuffer()).append(GameMain.strings[237]).append(RaceGame.freeRideBest[selectedSlope][selectedSide]).toString());
                                    }

                                    cardTargetX = 240;
                                    break;
                                case 3:
                                    selectPhase = 1;
                                    wobbleTimer = 0;
                                    rightSide = true;
                                    if (GameMain.screen == 5) {
                                        setTicker((new StringBuffer()).append(GameMain.strings[237]).append(RaceGame.freeRideBest[selectedSlope][selectedSide]).toString());
                                    }
                                    break;
                                default:
                                    --selectPhase;
                                    wobbleTimer = 0;
                            }
                        }

                        if (selectPhase == 0) {
                            if (GameCanvas.consumeKey((byte) 2, true)) {
                                // Cycles through slopes 0 to raceStage. With raceStage 2, pressing
                                // left on slope 0 gives (0 - 1 + 3) % 3 = 2.
                                selectedSlope = (selectedSlope - 1 + (RaceGame.raceStage + 1)) % (RaceGame.raceStage + 1);
                            } else if (GameCanvas.consumeKey((byte) 3, true)) {
                                selectedSlope = (selectedSlope + 1 + (RaceGame.raceStage + 1)) % (RaceGame.raceStage + 1);
                            } else if (GameCanvas.consumeKey((byte) 6, true)) {
                                GameMain.setScreen(3);
                            }
                        } else if (selectPhase == 1) {
                            // Left and right choose side 0 or 1 and re-aim the cursor at the same
                            // run. In free ride the ticker is updated with that side's best.
                            if (GameCanvas.consumeKey((byte) 2, true)) {
                                selectedSide = 0;
                                aimTargetX = runRoutes[selectedSlope][selectedSide][selectedRun][0];
                                aimTargetY = runRoutes[selectedSlope][selectedSide][selectedRun][1];
                                if (GameMain.screen == 5) {
                                    setTicker((new StringBuffer()).append(GameMain.strings[237]).append(RaceGame.freeRideBest[selectedSlope][selectedSide]).toString());
                                }
                            } else if (GameCanvas.consumeKey((byte) 3, true)) {
                                selectedSide = 1;
                                aimTargetX = runRoutes[selectedSlope][selectedSide][selectedRun][0];
                                aimTargetY = runRoutes[selectedSlope][selectedSide][selectedRun][1];
                                if (GameMain.screen == 5) {
                                    setTicker((new StringBuffer()).append(GameMain.strings[237]).append(RaceGame.freeRideBest[selectedSlope][selectedSide]).toString());
                                }
                            } else if (GameCanvas.consumeKey((byte) 0, true)) {
                                if (selectedRun > 0) {
                                    --selectedRun;
                                    aimTargetX = runRoutes[selectedSlope][selectedSide][selectedRun][0];
                                    aimTargetY = runRoutes[selectedSlope][selectedSide][selectedRun][1];
                                }
                            } else if (GameCanvas.consumeKey((byte) 1, true)) {
                                // Down stops at length - 2, so the cursor never rests on the last
                                // route point, which only ends the line.
                                if (selectedRun < runRoutes[selectedSlope][selectedSide].length - 2) {
                                    ++selectedRun;
                                    aimTargetX = runRoutes[selectedSlope][selectedSide][selectedRun][0];
                                    aimTargetY = runRoutes[selectedSlope][selectedSide][selectedRun][1];
                                }
                            } else if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)) {
                                // Confirming skips the card in free ride and goes straight to the
                                // footer, with the confirm choice highlighted. In career mode the
                                // card slides in from the right.
                                if (GameMain.screen == 5) {
                                    selectPhase = 3;
                                    cardX = 0;
                                    cardTargetX = -240;
                                    rightSide = true;
                                } else {
                                    selectPhase = 2;
                                    wobbleTimer = 0;
                                    cardX = 240;
                                    cardTargetX = 0;
                                }
                            }
                        } else if (selectPhase == 2) {
                            if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)) {
                                selectPhase = 3;
                                cardX = 0;
                                cardTargetX = -240;
                                rightSide = true;
                            }
                        } else if (selectPhase == 3) {
                            if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 3, true)) {
                                rightSide = !rightSide;
                            } else if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)) {
                                // Confirming starts the run. The course index is slope * 2 + side,
                                // for example slope 3 side 1 gives 7. Music stops before switching
                                // to screen 116.
                                if (rightSide) {
                                    Thread.yield();
                                    MusicPlayer.stop();
                                    RaceGame.worldIndex = selectedSlope * 2 + selectedSide;
                                    GameMain.setScreen(116);
                                } else {
                                    selectPhase = 1;
                                    wobbleTimer = 0;
                                }
                            }
                        }
                        break;
                    case 6:
                        OptionMenu.handleInput();
                        if (OptionMenu.done) {
                            // Rows with target -1 clear OptionMenu.done so the menu keeps taking
                            // input.
                            if (menuTargetSets[GameMain.screen][OptionMenu.selected] == -1) {
                                OptionMenu.done = false;
                            } else {
                                GameMain.setScreen(menuTargetSets[GameMain.screen][OptionMenu.selected]);
                            }
                        }
                        break;
                    case 7:
                        OptionMenu.handleInput();
                        if (OptionMenu.done) {
                            // The last row opens the language menu. Other rows act as soon as
                            // their choice changes.
                            if (OptionMenu.selected == menuItemCount - 1) {
                                GameMain.setScreen(13);
                            }
                        } else {
                            if (OptionMenu.changed) {
                                if (OptionMenu.selected == 0) {
                                    // Music follows row 0's choice. Turning it on restarts the
                                    // track, passing 1000 as the last argument instead of the 0
                                    // used elsewhere.
                                    MusicPlayer.musicEnabled = OptionMenu.itemIndices[0] != 0;
                                    if (MusicPlayer.musicEnabled) {
                                        MusicPlayer.stop();
                                        MusicPlayer.play((byte) 0, true, 1000);
                                    } else {
                                        MusicPlayer.stop();
                                    }
                                }

                                // Vibration is on when choice 0 is selected. While it is on, any
                                // choice change gives a short vibration.
                                if (GameCanvas.hapticsEnabled) {
                                    if (OptionMenu.selected == 1) {
                                        GameCanvas.vibrationEnabled = OptionMenu.itemIndices[1] == 0;
                                    }

                                    if (GameCanvas.vibrationEnabled) {
                                        GameCanvas.vibrate();
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                        if (cheatArmed) {

                            // Each call must report the next key of cheatCode, read without
                            // consuming it; any other call resets the count. After all twelve keys
                            // match, cheat mode starts.
                            if (GameCanvas.consumeKey((byte) 0, false) && cheatCode[cheatProgress] == 0 || GameCanvas.consumeKey((byte) 1, false) && cheatCode[cheatProgress] == 1 || GameCanvas.consumeKey((byte) 2, false) && cheatCode[cheatProgress] == 2 || GameCanvas.consumeKey((byte) 3, false) && cheatCode[cheatProgress] == 3) {
                                ++cheatProgress;
                            } else {
                                cheatProgress = 0;
                            }

                            if (cheatProgress == cheatCode.length) {
                                startCheatMode();
                            }
                        }
                        break;
                    case 10:
                    case 11:
                        handleCardInput();
                        break;
                    case 12:
                        if (editingName) {
                            if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)) {
                                // Confirming rebuilds the name from the six letters and trims
                                // blanks from both ends. Key 6 cancels and keeps the previous
                                // name. Left and right move the cursor around all six slots.
                                char[] nameChars = new char[6];

                                for (int i = 0; i < 6; ++i) {
                                    nameChars[i] = nameAlphabet[nameLetters[i]];
                                }

                                playerName = (new String(nameChars)).trim();
                                GameCanvas.rightIconIndex = careerUnlocked ? (byte) 4 : (byte) 0;
                                GameCanvas.leftIconIndex = 2;
                                editingName = false;
                            } else if (GameCanvas.consumeKey((byte) 6, true)) {
                                GameCanvas.rightIconIndex = careerUnlocked ? (byte) 4 : (byte) 0;
                                GameCanvas.leftIconIndex = 2;
                                editingName = false;
                            } else if (GameCanvas.consumeKey((byte) 2, true)) {
                                --nameCursor;
                                if (nameCursor < 0) {
                                    nameCursor = 5;
                                }
                            } else if (GameCanvas.consumeKey((byte) 3, true)) {
                                ++nameCursor;
                                if (nameCursor > 5) {
                                    nameCursor = 0;
                                }
                            }
                        } else if (GameCanvas.consumeKey((byte) 6, true)) {
                            // Key 6 saves slot 1 before returning to the main menu.
                            GameData.save(1);
                            GameMain.setScreen(3);
                        } else if (GameCanvas.consumeKey((byte) 4, true)) {
                            // Key 4 starts editing only on the name row, but the letters are
                            // reloaded from playerName for every row.
                            if (optionRow == 0) {
                                editingName = true;
                                nameCursor = 0;
                                GameCanvas.rightIconIndex = 0;
                                GameCanvas.leftIconIndex = 2;
                            }

                            for (int i = 0; i < 6; ++i) {
                                // Names shorter than six letters are padded with blanks
                                char letter = i < playerName.length() ? playerName.charAt(i) : ' ';
                                // A to Z map to 1 to 26 by subtracting 64, so 'H' (72) gives 8. A
                                // blank gives 0, and the three symbols are set separately to 27,
                                // 28 and 29.
                                nameLetters[i] = letter == ' ' ? 0 : letter - 64;
                                if (letter == '?') {
                                    nameLetters[i] = 27;
                                }

                                if (letter == '!') {
                                    nameLetters[i] = 28;
                                }

                                if (letter == '-') {
                                    nameLetters[i] = 29;
                                }
                            }
                        } else if (GameCanvas.consumeKey((byte) 5, true) && careerUnlocked) {
                            GameData.save(1);
                            GameMain.setScreen(18);
                        }
                        break;
                    case 13:
                        OptionMenu.handleInput();
                        if (OptionMenu.done) {
                            languageIndex = OptionMenu.selected;
                            GameData.loadScreenTexts((byte) 1);
                            GameMain.setScreen(7);
                        }
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 23:
                    case 24:
                    case 26:
                    case 27:
                    case 28:
                    default:
                        break;
                    case 21:
                        OptionMenu.handleInput();
                        if (OptionMenu.done) {
                            if (menuTargetSets[GameMain.screen][OptionMenu.selected] != -1) {
                                GameMain.setScreen(menuTargetSets[GameMain.screen][OptionMenu.selected]);
                            } else {
                                OptionMenu.done = false;
                            }
                        }
                        break;
                    // Confirming yes goes on to the matching score request screen; no goes back
                    // through backSceneIds.
                    case 22:
                        handleCardInput();
                        if (cardConfirmed) {
                            if (cardSelectYes) {
                                GameMain.setScreen(23);
                            } else {
                                GameMain.setScreen(backSceneIds[GameMain.screen]);
                            }
                        }
                        break;
                    case 25:
                        handleCardInput();
                        if (cardConfirmed) {
                            if (cardSelectYes) {
                                GameMain.setScreen(26);
                            } else {
                                GameMain.setScreen(backSceneIds[GameMain.screen]);
                            }
                        }
                }
            }

        }
    }

    /**
     * Draws the band naming one side of the selected slope, using string 11 + slope * 2 + side.
     * The border alternates between two colours when selected is true.
     */
    private static void paintSideRow(Graphics graphics, int side, int y, boolean selected) {
        graphics.setColor(0);
        graphics.fillRect(0, y, 240, rowSpacing);
        Renderer.drawSprite(56, 7, y + rowSpacing / 2, 0, 0);
        graphics.setColor(selected && (GameMain.logicTicks & 3) > 1 ? 16777215 : 10066329);
        graphics.drawRect(-2, y, 243, rowSpacing - 1);
        Renderer.drawText(graphics, 1, GameMain.strings[11 + selectedSlope * 2 + side], 135, y + rowSpacing / 2, -1, 3, -1);
    }

    /**
     * Starts an empty list and works out how many rows fit in 120 px. For example, with a row
     * height of 36 that is 3 rows. The 15-slot text arrays are created once and reused by every
     * list.
     */
    public static void setupList(int x, int y, int columnGap, int height, int leftFont, int rightFont) {
        listY = y;
        listX = x;
        listColumnGap = columnGap;
        listHeight = height;
        listLeftFont = leftFont;
        listRightFont = rightFont;
        listSize = 0;
        listScroll = 0;
        listRowHeight = Renderer.sizes[leftFont] + Renderer.sizes[rightFont];
        listVisibleRows = 120 / listRowHeight;
        listY = y;
        if (listLeftTexts == null) {
            listLeftTexts = new String[15];
        }

        if (listRightTexts == null) {
            listRightTexts = new String[15];
        }

    }

    /**
     * Appends one row at listSize. setupList must run first, because it resets the count.
     */
    private static void addListEntry(String leftText, String rightText) {
        listLeftTexts[listSize] = leftText;
        listRightTexts[listSize] = rightText;
        ++listSize;
    }

    /**
     * Keeps listScroll between 0 and listSize - listVisibleRows, so 10 rows with 3 visible scroll
     * from 0 to 7.
     */
    public static void scrollList() {
        if (GameCanvas.consumeKey((byte) 0, true)) {
            --listScroll;
            if (listScroll < 0) {
                listScroll = 0;
            }
        } else if (GameCanvas.consumeKey((byte) 1, true)) {
            ++listScroll;
            if (listScroll >= listSize - listVisibleRows) {
                listScroll = listSize - listVisibleRows;
            }
        }

    }

    public static void paintList(Graphics graphics) {
        int i = listScroll;
        // The visible rows are centred in listHeight. For example, (176 - 3 * 36) / 2 = 34 px of
        // top padding. Rows at index 5 and beyond get flag 256 on their right text.
        for (int topPad = (listHeight - listVisibleRows * listRowHeight) / 2, rowY = listY + topPad, j = 0; j < listVisibleRows; ++j) {
            Renderer.drawText(graphics, listLeftFont, listLeftTexts[i], listX, rowY, -1, 20, -1);
            Renderer.drawText(graphics, listRightFont, listRightTexts[i], listX + listColumnGap, rowY + Renderer.sizes[listLeftFont], -1, 24 | (i >= 5 ? 256 : 0), -1);
            rowY += listRowHeight;
            ++i;
        }

        // Up and down arrows blink only when there are rows above or below the visible window.
        if (GameMain.logicTicks % 6 >= 2) {
            if (listScroll > 0) {
                Renderer.drawSprite(30, listX + listColumnGap / 2, listY + 3, 0, 0);
            }

            if (listScroll + listVisibleRows < listSize) {
                Renderer.drawSprite(31, listX + listColumnGap / 2, listY + listHeight - 3, 0, 0);
            }
        }

    }

    /**
     * Lays out the card label 225 px wide and sizes the card: 40 px above the text, one answer
     * line, and 40 px below. With 2 label lines of 20 px and a 16 px answer font, the height is
     * 136. At centre 183 that gives top 115 and an answer row at 115 + 136 - 20 - 16 = 215.
     */
    public static void setupCard(int centerY, int labelId, int fontA, int fontB, boolean leftIsYes, boolean selectYes) {
        cardFontA = fontA;
        cardFontB = fontB;
        cardConfirmed = false;
        cardSelectYes = selectYes;
        cardLeftIsYes = leftIsYes;
        textIds[0] = (short) labelId;
        lineCounts[0] = 0;
        byte lineCount = Renderer.layoutText(textIds, lineCounts, 225, fontA, -1);
        cardHeight = 40 + Renderer.sizes[fontA] * lineCount + Renderer.sizes[fontB] + 40;
        cardTop = centerY - cardHeight / 2;
        cardTextY = cardTop + cardHeight - 20 - Renderer.sizes[cardFontB];
    }

    public static void handleCardInput() {
        // Left or right swaps the highlighted answer, and keys 4 or 5 confirm it. The caller reads
        // cardConfirmed and cardSelectYes afterward.
        if (!GameCanvas.consumeKey((byte) 2, true) && !GameCanvas.consumeKey((byte) 3, true)) {
            if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) {
                cardConfirmed = true;
            }
        } else {
            cardSelectYes = !cardSelectYes;
        }

    }

    public static void paintCard(Graphics graphics) {
        paintPanel(graphics, cardTop, cardHeight);
        Renderer.drawTextBlock(graphics, textIds, lineCounts, 120, cardTop + 20 + (Renderer.offsets[1] >> 2), 225, cardFontA, -1, Renderer.sizes[cardFontA], 17, false);
        // The left answer is highlighted when cardLeftIsYes equals cardSelectYes. The left slot
        // shows string +2 when cardLeftIsYes is true and +3 otherwise, and the right slot the
        // other one.
        boolean leftSelected = cardLeftIsYes && cardSelectYes || !cardLeftIsYes && !cardSelectYes;
        Renderer.drawText(graphics, cardFontB, GameMain.strings[GameData.textOffsets[1] + (cardLeftIsYes ? 2 : 3)].toUpperCase(), 60, cardTextY + Renderer.offsets[cardFontB], -1, 3 | (leftSelected ? 256 : 0), -1);
        boolean rightSelected = !leftSelected;
        Renderer.drawText(graphics, cardFontB, GameMain.strings[GameData.textOffsets[1] + (!cardLeftIsYes ? 2 : 3)].toUpperCase(), 180, cardTextY + Renderer.offsets[cardFontB], -1, 3 | (rightSelected ? 256 : 0), -1);
        // Blinking arrows sit 30 px either side of the highlighted answer, which is centred at x
        // 60 on the left or 180 on the right.
        if (GameMain.logicTicks % 6 >= 2) {
            Renderer.drawSprite(14, 60 + (rightSelected ? 120 : 0) - 30, cardTextY + Renderer.offsets[cardFontB], 0, 0);
            Renderer.drawSprite(15, 60 + (rightSelected ? 120 : 0) + 30, cardTextY + Renderer.offsets[cardFontB], 0, 0);
        }

    }

    /**
     * Draws a full-width panel with a top edge rising 20 px from left to right and a bottom edge
     * dropping 10 px toward the right, both as triangles in colour 0.
     */
    public static void paintPanel(Graphics graphics, int top, int height) {
        Renderer.fillTriangle(graphics, 0, top, 240, top - 20, 240, top, 0);
        graphics.fillRect(0, top, 240, height);
        Renderer.fillTriangle(graphics, 0, top + height, 240, top + height + 10, 240, top + height, 0);
    }

    /**
     * Adds the ten trick rows after setupList. Locked tricks show string 110 in place of their
     * description, so with 2 tricks unlocked the sixth and seventh are described and the rest are
     * hidden.
     */
    public static void setupTrickList() {
        for (int i = 0; i < 5; ++i) {
            addListEntry(GameMain.strings[trickListIds[i][0]], GameMain.strings[trickListIds[i][1]]);
        }

        for (int i = 0; i < 4; ++i) {
            if (RaceGame.tricksUnlocked > i) {
                addListEntry(GameMain.strings[trickListIds[5 + i][0]], GameMain.strings[trickListIds[5 + i][1]]);
            } else {
                addListEntry(GameMain.strings[trickListIds[5 + i][0]], GameMain.strings[110]);
            }
        }

        if (RaceGame.tricksUnlocked > 4) {
            addListEntry(GameMain.strings[106], GameMain.strings[107]);
        } else {
            addListEntry(GameMain.strings[106], GameMain.strings[110]);
        }

    }

    /**
     * Queues the shared menu sprites and a variant of sprite 5. Callers follow this with
     * Renderer.commit, either directly or through the loading screen.
     */
    private static void loadMenuSprites() {
        Renderer.loadSet(new short[]{4, 5, 6, 8, 9, 10, 32, 41});
        Renderer.loadSpriteWith(5, new byte[]{0, 1, -1});
    }

    /**
     * Draws the route-map panel: a black box, the slope's map sprite offset 32 px, both routes as
     * 2 px thick lines, their markers, and thin edge lines at the top and bottom.
     */
    private static void paintRouteMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY, 240, 90);
        Renderer.drawPanelFrame(graphics, panelX, panelY, 240, 90);
        Renderer.drawSprite(37 + selectedSlope, panelX + 32, panelY, 0, 0);

        for (int side = 0; side < 2; ++side) {
            for (int seg = 0; seg < runRoutes[selectedSlope][side].length - 1; ++seg) {
                // The selected side's segments cycle from white toward red. The blend value is
                // ((ticks + 6 - seg) & 7) * 32, from 0 to 224, and it is offset per segment so a
                // pulse runs along the route.
                graphics.setColor(side == selectedSide ? Renderer.lerpColor(16777215, 16711680, ((GameMain.logicTicks + (6 - seg) & 7) * 32)) : 16777215);
                graphics.drawLine(runRoutes[selectedSlope][side][seg][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][seg][1], runRoutes[selectedSlope][side][seg + 1][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][seg + 1][1]);
                graphics.drawLine(runRoutes[selectedSlope][side][seg][0] + 1 + panelX + 32, panelY + runRoutes[selectedSlope][side][seg][1], runRoutes[selectedSlope][side][seg + 1][0] + 1 + panelX + 32, panelY + runRoutes[selectedSlope][side][seg + 1][1]);
                graphics.drawLine(runRoutes[selectedSlope][side][seg][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][seg][1] + 1, runRoutes[selectedSlope][side][seg + 1][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][seg + 1][1] + 1);
                graphics.drawLine(runRoutes[selectedSlope][side][seg][0] + 1 + panelX + 32, panelY + runRoutes[selectedSlope][side][seg][1] + 1, runRoutes[selectedSlope][side][seg + 1][0] + 1 + panelX + 32, panelY + runRoutes[selectedSlope][side][seg + 1][1] + 1);
            }
        }

        for (int side = 0; side < 2; ++side) {
            for (int point = 0; point < runRoutes[selectedSlope][side].length; ++point) {
                // The start point shows sprite 43 once the course's best score has reached its
                // target and 54 otherwise. In career mode the middle points show 53 or 52 by their
                // unlocked flag, and the last point gets no marker.
                if (point == 0) {
                    if (RaceGame.bestScores[selectedSlope * 2 + side] >= RaceGame.targetScores[selectedSlope * 2 + side]) {
                        Renderer.drawSprite(43, runRoutes[selectedSlope][side][point][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][point][1], 0, 0);
                    } else {
                        Renderer.drawSprite(54, runRoutes[selectedSlope][side][point][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][point][1], 0, 0);
                    }
                } else if (point != runRoutes[selectedSlope][side].length - 1 && GameMain.screen != 5) {
                    if (RaceGame.unlocked[selectedSlope * 2 + side][point - 1]) {
                        Renderer.drawSprite(53, runRoutes[selectedSlope][side][point][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][point][1], 0, 0);
                    } else {
                        Renderer.drawSprite(52, runRoutes[selectedSlope][side][point][0] + panelX + 32, panelY + runRoutes[selectedSlope][side][point][1], 0, 0);
                    }
                }
            }
        }

        graphics.setColor(16777215);
        graphics.fillRect(panelX, panelY, 240, 1);
        graphics.fillRect(panelX, panelY + 90 - 1, 240, 1);
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY + 1, 240, 1);
        graphics.fillRect(panelX, panelY + 90 - 2, 240, 1);
    }

    /**
     * Opens story set setIndex at its first page. lineCounts is cleared first, and
     * bubbleShrinkHeight starts equal to the full height so the opening animation grows the bubble
     * from nothing.
     */
    private static void startBubble(int setIndex) {
        for (int i = 0; i < lineCounts.length; ++i) {
            lineCounts[i] = 0;
        }

        bubbleOpening = true;
        bubbleClosing = false;
        bubbleSetIndex = setIndex;
        bubbleLineIndex = 0;
        layoutBubble(setIndex, true);
        bubbleShrinkHeight = bubbleHeight;
    }

    /**
     * On the first call it measures every page of the set and sizes the bubble for the longest, so
     * the bubble keeps one size. Later calls only lay out the current page and re-centre its text
     * vertically.
     */
    private static void layoutBubble(int setIndex, boolean first) {
        int maxLineCount = -1;
        if (first) {
            // Pages are measured from last to first, so lineCounts ends up holding page 0's
            // layout, which is the page shown first.
            for (int i = bubbleLines[setIndex].length - 1; i >= 0; --i) {
                bubbleLineCount = Renderer.layoutText(bubbleLines[setIndex][i], lineCounts, textWrapWidth, 1, -1);
                if (bubbleLineCount > maxLineCount) {
                    maxLineCount = bubbleLineCount;
                }
            }

            // Text height uses a pitch of font-1 height minus 4. For example, 3 lines of a 16 px
            // font take 3 * 12 + 4 = 40 px. With a minimum of 50 the bubble becomes 50 with 5 px
            // of padding, plus 30 px of margin, giving 80.
            bubbleTextHeight = maxLineCount * (Renderer.sizes[1] - 4) + 4;
            if (bubbleTextHeight < minPanelHeight) {
                bubbleHeight = minPanelHeight;
                bubbleTextPad = (minPanelHeight - bubbleTextHeight) / 2;
            } else {
                bubbleHeight = bubbleTextHeight;
                bubbleTextPad = 0;
            }

            bubbleHeight += 30;
            bubbleTop = rowHeight + 10 + (320 - (10 + rowHeight) - bubbleHeight) / 2;
            bubbleCenterY = bubbleTop + bubbleHeight / 2;
            bubbleSlide = 240;
        } else {
            bubbleLineCount = Renderer.layoutText(bubbleLines[setIndex][bubbleLineIndex], lineCounts, textWrapWidth, 1, -1);
        }

        int textHeight = bubbleLineCount * (Renderer.sizes[1] - 4) + 4;
        bubbleTextY = bubbleTop + 15 + bubbleTextPad + (bubbleTextHeight - textHeight) / 2;
    }

    /**
     * Animates and draws the bubble. Opening grows it from the centre, closing first slides the
     * text and icon out and then shrinks the body, and otherwise the text and icon slide in. It
     * then draws the speaker icon and name and, once open, the page text.
     */
    private static void paintBubble(Graphics graphics) {
        graphics.setColor(0);
        int bubbleBottom;
        if (bubbleOpening) {
            int shown = bubbleHeight - bubbleShrinkHeight;
            graphics.fillRect(0, bubbleCenterY - shown / 2, 240, shown);

            for (int i = 0; i < GameMain.frameSkip; ++i) {
                // Shrinks the remaining gap by 7/8 per skipped frame. Integer division reaches 0,
                // for example 80, 70, 61 and so on, and at 0 the opening ends.
                bubbleShrinkHeight = bubbleShrinkHeight * 7 / 8;
            }

            if (bubbleShrinkHeight <= 0) {
                bubbleOpening = false;
            }

            bubbleBottom = bubbleCenterY + shown / 2;
        } else if (bubbleClosing) {
            int bubbleH = bubbleHeight;
            graphics.fillRect(0, bubbleCenterY - bubbleH / 2, 240, bubbleH);
            // While closing, the slide doubles from 1 up to 240, giving 1, 2, 4 and so on up to
            // 128 and then 240. The body only starts shrinking once the slide reaches 120.
            if (bubbleSlide >= 120) {
                for (int i = 0; i < GameMain.frameSkip; ++i) {
                    bubbleHeight = bubbleHeight * 7 / 8;
                }
            }

            bubbleBottom = bubbleCenterY + bubbleH / 2;
            if (bubbleSlide == 0) {
                bubbleSlide = 1;
            } else {
                bubbleSlide = Math.min(240, bubbleSlide *= 2);
            }
        } else {
            graphics.fillRect(0, bubbleTop, 240, bubbleHeight);
            bubbleBottom = bubbleCenterY + bubbleHeight / 2;
            // While open, the slide halves toward 0, for example 240, 120, 60 and so on, bringing
            // the text in from the left and the icon in from the right.
            bubbleSlide /= 2;
            if (bubbleSlide < 0) {
                bubbleSlide = 0;
            }
        }

        int iconId;
        // Speaker ids 0 to 3 pick sprites 46 to 49 and names 231 to 234. The speaker matching the
        // chosen rider is labelled with playerName instead.
        Renderer.drawSprite(iconId = 46 + bubbleIconIds[bubbleSetIndex][bubbleLineIndex], 240 + bubbleSlide, bubbleBottom, 0, 0);
        String bubbleText = GameMain.strings[231 + bubbleIconIds[bubbleSetIndex][bubbleLineIndex]];
        if (iconId == 46 && riderIndex == 1 || iconId == 47 && riderIndex == 0) {
            bubbleText = playerName;
        }

        Renderer.drawText(graphics, 1, bubbleText, 240 + bubbleSlide - 1, bubbleBottom - 1, -1, 584, -1);
        if (!bubbleOpening) {
            Renderer.drawTextBlock(graphics, bubbleLines[bubbleSetIndex][bubbleLineIndex], lineCounts, 7 - bubbleSlide, bubbleTextY, textWrapWidth, 1, -1, Renderer.sizes[1] - 4, 20, false);
        }

    }

    /**
     * Replaces the ticker text, restarts its scroll, and measures its width once in font 1.
     */
    private static void setTicker(String text) {
        tickerOffset = 0;
        tickerText = text;
        tickerWidth = Renderer.measureText(1, tickerText, -1);
    }

    private static void paintTicker(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 320 - smallUnit, 240, smallUnit);
        // Text narrower than 200 px is centred. Wider text scrolls left by 2 px per frame step and
        // wraps after its full width, while 20 px black masks at each end hide it past the
        // margins.
        if (tickerWidth < 200) {
            Renderer.drawText(graphics, 1, tickerText, 120, 320 - (smallUnit >> 1), -1, 3, -1);
        } else {
            Renderer.drawText(graphics, 1, tickerText, 20 - tickerOffset, 320 - (smallUnit >> 1), -1, 6, -1);
            tickerOffset += GameMain.frameSkip * 2;

            while (tickerOffset >= tickerWidth) {
                tickerOffset -= tickerWidth;
            }
        }

        graphics.fillRect(0, 320 - smallUnit, 20, smallUnit);
        graphics.fillRect(220, 320 - smallUnit, 20, smallUnit);
    }

    /**
     * Adds the best scores of the ten courses, two sides for each of five slopes. This is the
     * total shown in tickers, on the stats screen and used to find the player's row in the score
     * table.
     */
    public static int getTotalScore() {
        int total = 0;

        for (int i = 0; i < 10; ++i) {
            total += RaceGame.bestScores[i];
        }

        return total;
    }

    /**
     * Counts unlocked run flags over all ten courses. The number of slots per course comes from
     * the length of RaceGame.bestChallengeScores.
     */
    private static int countDoneChallenges() {
        int count = 0;

        for (int i = 0; i < 10; ++i) {
            for (int slot = 0; slot < RaceGame.bestChallengeScores[i].length; ++slot) {
                if (RaceGame.unlocked[i][slot]) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Counts unlocked runs on the course slope * 2 + side, with the slot count taken from
     * RaceGame.bestChallengeScores as in the total count.
     */
    public static int countDoneRuns(int slope, int side) {
        int count = 0;

        for (int run = 0; run < RaceGame.bestChallengeScores[slope * 2 + side].length; ++run) {
            if (RaceGame.unlocked[slope * 2 + side][run]) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Counts runs still locked on both sides of the selected slope, using the lengths of
     * RaceGame.unlocked itself.
     */
    private static int countRemainingRuns() {
        int remaining = 0;

        for (int side = 0; side < 2; ++side) {
            for (int run = 0; run < RaceGame.unlocked[selectedSlope * 2 + side].length; ++run) {
                if (!RaceGame.unlocked[selectedSlope * 2 + side][run]) {
                    ++remaining;
                }
            }
        }

        return remaining;
    }

    /**
     * Draws the career result card at offset x. The header row shows runs done out of the course
     * length, and the body shows string 86 and the target and best scores. Sprite 57 marks a fully
     * completed course and a best score that has reached its target. The card has a frame, a
     * header separator and a 26 px right column.
     */
    private static void paintResultCard(Graphics graphics, int x, int y) {
        int length = RaceGame.courseLayouts[selectedSlope * 2 + selectedSide].length;
        graphics.setColor(0);
        graphics.fillRect(15 + x, y, 210, blockHeight);
        Renderer.drawText(graphics, 1, GameMain.strings[85], 21 + x, y + headerHeight / 2, -1, 6, -1);
        Renderer.drawText(graphics, 1, (new StringBuffer()).append(countDoneRuns(selectedSlope, selectedSide)).append("/").append(length).toString(), 15 + x + 210 - 26 - 6, y + headerHeight / 2, -1, 10, -1);
        int rowA = bodyOffset + (Renderer.offsets[1] >> 2);
        Renderer.drawText(graphics, 1, GameMain.strings[86], 21 + x, y + rowA, -1, 20, -1);
        int rowB = rowA + Renderer.sizes[1];
        Renderer.drawText(graphics, 1, GameMain.strings[88], 21 + x, y + rowB, -1, 20, -1);
        Renderer.drawText(graphics, 1, String.valueOf(RaceGame.targetScores[selectedSlope * 2 + selectedSide]), 15 + x + 210 - 26 - 6, y + rowB, -1, 24, -1);
        int rowC = rowB + Renderer.sizes[1];
        Renderer.drawText(graphics, 1, GameMain.strings[89], 21 + x, y + rowC, -1, 20, -1);
        Renderer.drawText(graphics, 1, String.valueOf(RaceGame.bestScores[selectedSlope * 2 + selectedSide]), 15 + x + 210 - 26 - 6, y + rowC, -1, 24, -1);
        if (countDoneRuns(selectedSlope, selectedSide) == length) {
            Renderer.drawSprite(57, 212 + x, y + headerHeight / 2, 0, 0);
        }

        if (RaceGame.bestScores[selectedSlope * 2 + selectedSide] >= RaceGame.targetScores[selectedSlope * 2 + selectedSide]) {
            Renderer.drawSprite(57, 212 + x, y + headerHeight + rowHeightB / 2, 0, 0);
        }

        graphics.setColor(8421504);
        graphics.drawRect(15 + x, y, 209, blockHeight - 1);
        graphics.fillRect(15 + x, y + headerHeight, 210, 1);
        graphics.fillRect(15 + x + 210 - 26, y, 1, blockHeight);
    }

    /**
     * Unlocks all five slopes, all tricks and nine outfits, and clears tutorialSeen so career mode
     * begins again from the options screen.
     */
    private static void startCheatMode() {
        RaceGame.raceStage = 4;
        tutorialSeen = false;
        RaceGame.tricksUnlocked = 5;
        outfitCount = 9;
        cheatOn = true;
    }

    static {
        // Fills the name alphabet: blank, then 'A' to 'Z' from character code 65, then '?', '!'
        // and '-'. This matches the reverse mapping in handleInput.
        nameAlphabet[0] = ' ';
        int letter;
        for (letter = 1; letter < 27; letter++) {
            nameAlphabet[letter] = (char) (65 + (letter - 1));
        }
        nameAlphabet[letter++] = '?';
        nameAlphabet[letter++] = '!';
        nameAlphabet[letter] = '-';
        pageMargin = Renderer.metrics[47][5];
        textWrapWidth = 233 - pageMargin;
        // Six story sets. Each row of bubbleIconIds has one speaker id for every page of the
        // matching bubbleLines row.
        bubbleLines = new short[][][]{{{261}, {262}, {263}, {264}}, {{266}, {267}, {268}}, {{270}, {271}, {272}}, {{274}, {275}, {276}}, {{278}, {279}}, {{281}, {282}, {283}, {284}, {285}, {286}, {287}}};
        bubbleIconIds = new short[][]{{1, 1, 1, 2}, {3, 0, 0}, {0, 3, 0}, {2, 1, 2}, {3, 1}, {0, 3, 1, 2, 1, 0, 3}};
        // GameCanvas.numColors decides the band count and brightness step used by paintBackground.
        // bandStep is rounded down to a multiple of 8 to get the per-band colour step.
        bandCount = GameCanvas.numColors == 4096 ? 5 : 10;
        bandStep = GameCanvas.numColors == 4096 ? 16 : 100 / bandCount;
        bandHeightRounded = bandStep - bandStep % 8;
        bandColorStep = bandHeightRounded;
        // Result-card rows are sized so sprite 57 fits with 6 px to spare. The body text starts
        // centred within the three-line body row.
        headerHeight = Math.max(Renderer.sizes[1], Renderer.metrics[57][4] + 6);
        rowHeightB = Math.max(Renderer.sizes[1] * 3, Renderer.metrics[57][4] + 6);
        blockHeight = headerHeight + rowHeightB;
        bodyOffset = headerHeight + (rowHeightB - Renderer.sizes[1] * 3) / 2;
        cardY = panelY + (90 - blockHeight) / 2;
    }
}
