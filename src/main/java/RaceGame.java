/*
 * Runs the in-race part of the game as one static state machine: enterScreen sets up each race
 * screen, handleInput and onKey advance the simulation and the dialogs once per update, and paint
 * draws whichever screen is current. loadTrack reads a list of segments, and buildSections turns
 * it, eight sub-steps per section, into a ten-slot ring of 8192-unit road sections ahead of the
 * rider. Track objects move into a twenty-slot obstacle ring as their sections are generated.
 * updateRace moves the rider through that ring in fixed-point units and runs the trick, rail and
 * balance modes, while checkObstacles resolves contacts against the obstacle ring. Drawing walks
 * both rings from far to near through projectPoint, so loadCourses and loadTrack must run before
 * the first section is built.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame {
    /**
     * Prefix of the track resource name; loadTrack appends an underscore and the track index to it
     * to form the resource path.
     */
    public static String resourcePrefix = "";
    public static int worldIndex;
    /**
     * Horizontal scroll of the background strip, changed each update by the current curve.
     * enterScreen starts it at a large positive value so it stays far from zero, and the remainder
     * taken in drawSky then gives a tile offset in a predictable range.
     */
    public static int skyScroll;
    /**
     * RGB triples for the top of the sky gradient, one row per sky; drawSky blends six bands from
     * a row here toward the same row of skyColorsBottom.
     */
    public static int[][] skyColorsTop = {{40, 90, 170}, {70, 120, 200}, {120, 70, 140}, {20, 40, 90}, {200, 110, 60}};
    public static int[][] skyColorsBottom = {{180, 210, 240}, {220, 230, 250}, {240, 180, 150}, {110, 130, 190}, {250, 220, 160}};
    /**
     * Maps worldIndex to a row of the two sky colour tables, so each pair of consecutive worlds
     * shares one sky.
     */
    public static final byte[] skyPalette = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    public static final int bgImageId;
    /**
     * Per-segment track data. These arrays start with 100 placeholder entries and loadTrack
     * replaces them with arrays of segmentCount entries. Lengths use the same distance units as
     * distance, where one road section is 8192.
     */
    public static int[] segmentStart;
    public static int[] segmentLength;
    /**
     * For each segment, buildSections adds slopeAccel to the running slope eight times per
     * section, clamps the slope to slopeMin..slopeMax, and adds it to the running height each
     * time, so height changes smoothly between segments.
     */
    public static int[] slopeMax;
    public static int[] slopeMin;
    public static int[] slopeAccel;
    /**
     * Curve amount per segment. buildSections integrates it twice into the sideways road offset.
     * updateRace uses its magnitude as an index into speedSteps, so its magnitude must stay within
     * 0..5.
     */
    public static int[] segmentCurve;
    /**
     * Two scenery codes per segment, one for the left layer and one for the right. buildSections
     * uses the high byte to pick sectionSpriteA and the low byte to pick sectionSpriteB.
     */
    public static short[][] segmentLayers;
    public static int segmentCount;
    /**
     * Sum of all segment lengths, computed in enterScreen. distance carries this value as an
     * offset, and buildSections reduces section starts modulo it before comparing them with
     * object, rail and challenge positions.
     */
    public static int trackLength;
    /**
     * Sideways drift per tick at full speed, indexed by the magnitude of the current segment's
     * curve. For example, a curve of 2 at speed 833 and frameSkip 1 gives speedSteps[2] = 6, so
     * the rider is pushed 6 units per tick against the bend.
     */
    public static final int[] speedSteps;
    /**
     * Ring of ten road sections, each 8192 distance units deep and indexed by slot. buildSections
     * fills the slot after currentSection, and the drawing code walks the ring backwards from it.
     */
    public static int[] sectionHeight;
    public static int[] sectionStart;
    public static int[] sectionSegment;
    public static int[] sectionOffsetX;
    public static int[] sectionDeltaX;
    public static int[] sectionWorldX;
    public static int[][] sectionSpriteA;
    public static int[][] sectionSpriteB;
    public static int[] sectionRailX;
    public static int[] sectionRailY;
    public static byte[] sectionFlags;
    public static byte[] sectionChallenge;
    /**
     * Slot of the most recently generated section, which is the farthest one ahead of the rider.
     */
    public static int currentSection;
    public static int currentSegment;
    /**
     * Distance already generated inside currentSegment. When it reaches that segment's length,
     * buildSections moves on to the next segment.
     */
    public static int segmentProgress;
    public static int slope;
    public static int height;
    /**
     * Double integrator for the road's sideways shape: roadAccel accumulates the segment curve and
     * roadVelocity accumulates roadAccel. The value of roadVelocity at each section edge becomes
     * that section's sideways offset.
     */
    public static int roadVelocity;
    public static int roadAccel;
    /**
     * Index of the rail currently being laid out in railTable, and the distance already covered
     * along it. buildSections advances the distance by one section length per generated section.
     */
    public static int railIndex;
    public static int railProgress;
    public static int cameraOffset;
    /**
     * Vertical offset added to every projected height; updateRace sets it to 160 minus groundY
     * each update so the road follows the rider's ground height.
     */
    public static int roadBaseY;
    /**
     * Target and eased camera tilt, in 1/256 units. projectPoint scales the eased value by depth,
     * so near points barely move while far points shift most.
     */
    public static int targetCameraY;
    public static int cameraYCurrent;
    /**
     * Output of projectPoint. Callers read both values right after each call, because the next
     * projection overwrites them.
     */
    public static int projectedX;
    public static int projectedY;
    /**
     * Depth relative to the camera at or below which drawSegment clips a section's near edge
     * instead of projecting it directly.
     */
    public static int nearLimitZ;
    /**
     * Rider position along the track plus trackLength. prevDistance holds the value from the start
     * of the update, so checkObstacles and the rail steering can use the span crossed in one
     * update.
     */
    public static int distance;
    public static int prevDistance;
    /**
     * Segment of the section under the rider. updateRace reads it for the curve drift, the sky
     * scroll and the end-of-track check.
     */
    public static int currentSegmentIndex;
    /**
     * Slot of the section containing distance and the slot right after it. buildSections
     * interpolates between these two to get ground height, road offset and rail position at the
     * rider.
     */
    public static int nearSection;
    public static int farSection;
    /**
     * Sideways road offset at the rider's distance; riderX is measured from it.
     */
    public static int trackX;
    /**
     * Sideways camera position. It follows the rider by only three quarters of riderX, so the
     * rider sprite moves across the screen when steering toward a road edge.
     */
    public static int cameraX;
    public static int roadSlope;
    /**
     * Ground height at the rider's distance, interpolated between the near and far sections;
     * larger values are lower on screen.
     */
    public static int groundY;
    /**
     * Height difference across the section under the rider; it drives the camera tilt target.
     */
    public static int heightDelta;
    public static final int[] objectBaseColors;
    /**
     * Row n holds 14 colours that Renderer.lerpColor blends from objectBaseColors[n] toward white
     * with a growing amount. Drawing indexes a row by depth step, so farther shapes use later
     * entries.
     */
    public static final int[][] colorPalette;
    public static final int[] groundBaseColors;
    /**
     * 24 blends of the ground colour toward white. drawSegment indexes it with a slope band of up
     * to 10 plus a depth step of up to 13, which stays within the 24 entries.
     */
    public static final int[][] groundPalette;
    /**
     * Per object kind, the model vertices as x, y and depth offset. A depth offset of 8192 lies
     * one section further on. Kinds with null entries are never drawn as models.
     */
    public static final int[][][] objectVerts;
    /**
     * Per object kind, a list of face orders. Each face holds three vertex indices and a
     * colorPalette row.
     */
    public static final int[][][][] objectFaces;
    /**
     * Per scenery code, vertices as x, y and depth offset from the section's near edge.
     * drawSectionSprite mirrors x for the right side of the road.
     */
    public static final int[][][] sceneryVerts;
    /**
     * Per scenery code, a list of primitives: type 0 is a line, type 1 a filled rectangle and type
     * 2 a triangle, with the colour row last. Vertex indices 0 and 1 mean the two road-edge points
     * passed to drawSectionSprite, and higher indices mean sceneryVerts entries shifted by two.
     */
    public static final int[][][] sceneryShapes;
    /**
     * Scratch buffer for projected screen points, shared by drawSectionSprite and
     * drawSectionObjects.
     */
    public static final int[][] projectedVerts;
    /**
     * Rider state read by updateRace: 0 riding on the ground, 1 airborne, 2 spinning, 3 flipping,
     * 4 holding a trick, 5 thrown by a crash, 6 recovering after landing from it, 7 and 8 locked
     * to a rail, 10 balancing on the meter, and 11 charging a jump.
     */
    public static int gameMode;
    public static final short[] riderImageIds;
    public static final short[] riderSprites;
    /**
     * Frame offset added to the rider's base sprite. drawRider treats bit 0x100 as a mirror flag
     * and the low byte as the frame, so animTable entries such as 266 mean frame 10 mirrored.
     */
    public static int riderFrame;
    public static int riderFlip;
    public static int crouchCharge;
    /**
     * Vertical speed in 1/256 units per tick, negative upward. Gravity adds 341 per tick while
     * airborne, so a jump at -2560 reaches its apex after 8 ticks.
     */
    public static int verticalSpeed;
    /**
     * Sideways speed in 1/256 units per tick. The steering code clamps it to ±2560, and riderFrame
     * is derived from it while riding.
     */
    public static int steerSpeed;
    public static int riderX;
    public static int riderPrevX;
    /**
     * Forward speed in distance units per tick, from 0 up to 833.
     */
    public static int speed;
    /**
     * Rider height in the same downward-positive units as groundY. riderPrevY keeps the value from
     * before the update for the swept rail and obstacle tests.
     */
    public static int riderY;
    public static int riderPrevY;
    public static boolean airborne;
    /**
     * Three quarters of the rider's height above the ground. It is subtracted from every projected
     * height, so the camera rises with the rider during a jump.
     */
    public static int cameraShift;
    /**
     * Ticks the rider keeps the stumble frame after a rough landing.
     */
    public static int penaltyTimer;
    public static boolean spinFrontside;
    public static boolean flipForward;
    /**
     * spinCount counts completed spin loops in the current jump. spinTotal counts all spins, and
     * its parity picks the animation a new spin starts with and whether drawRider mirrors the
     * rider.
     */
    public static int spinCount;
    public static int spinTotal;
    public static int flipCount;
    public static int riderScreenX;
    public static int riderScreenY;
    /**
     * Each row is one animation: entry 0 is the number of ticks per frame and the remaining
     * entries are riderFrame values. enterScreen rewrites entry 0 of the spin and flip rows from
     * the upgrade levels.
     */
    public static final int[][] animTable;
    public static int animIndex;
    public static int animTicks;
    public static int animStep;
    public static boolean animDone;
    /**
     * Sprite size level for each 1024 units of depth beyond the drawing start, built once by
     * buildDepthFrames and indexed by depth shifted right by 10.
     */
    public static int[] depthFrames;
    /**
     * Apparent-size thresholds, in thousandths of the size at the rider's depth. buildDepthFrames
     * steps to the next level each time the projected size falls to the next threshold.
     */
    public static final int[] depthFrameRatios;
    /**
     * Rails read by loadTrack, six ints each: start depth, length, start x, end x, start height
     * and end height.
     */
    public static int[][] railTable;
    /**
     * Rail position interpolated at the rider's distance. The value 321, one past the road
     * half-width of 320, means there is no rail there.
     */
    public static int railX;
    public static int railY;
    public static int prevRailY;
    /**
     * Gates the rail catch test in updateRace. It is cleared after falling off a rail and set
     * again once the rider is falling and crashTicks has run out.
     */
    public static boolean canCollide;
    /**
     * Ticks after leaving a rail before canCollide may be set again, so the rider cannot be caught
     * by the rail just left.
     */
    public static int crashTicks;
    /**
     * Whether a spin, flip or trick may still start in the current jump. It is cleared near the
     * ground while falling.
     */
    public static boolean canTrick;
    /**
     * True during an update in which the section under the rider belongs to a challenge zone;
     * drawHud flashes a warning while it holds.
     */
    public static boolean inChallengeZone;
    /**
     * Half-width of each object kind for the sideways test in checkObstacles. The value 320 for
     * kinds 7 and 10 covers the whole road width.
     */
    public static final int[] obstacleWidths;
    /**
     * Height of each object kind above its base for the vertical test. The value 5000 makes kinds
     * 7 and 10 reachable at any jump height.
     */
    public static final int[] obstacleHeights;
    /**
     * Rows of six ints: field 0 is the kind, 2 the depth, 3 the sideways position in percent of
     * the road width, 4 the challenge the object belongs to, and 5 a height offset. buildSections
     * consumes the rows in order, so they need ascending depths that fall on section edges.
     */
    public static int[][] trackObjects;
    public static int nextObjectIdx;
    /**
     * Twenty-slot ring of objects inside the generated sections. Each slot holds the index into
     * trackObjects, the far-edge distance, the sideways offset, the base height, the challenge id
     * and a hit flag.
     */
    public static int[] obstacleIndex;
    public static int[] obstacleDistance;
    public static int[] obstacleOffset;
    public static int[] obstacleY;
    public static byte[] obstacleChallenge;
    public static boolean[] obstacleHit;
    /**
     * Slot of the newest and farthest object. New entries go one slot before it, so walking
     * forward from the head visits objects in decreasing distance.
     */
    public static int obstacleHead;
    /**
     * Shared cursor over the obstacle ring. checkObstacles uses it for its walk, and during
     * drawing it advances in step with drawSegment's back-to-front walk.
     */
    public static int obstacleLoop;
    public static int currentTrick;
    /**
     * Points per trick index. The same index selects the trick name at string 58 plus the index,
     * and the bit tested against bonusMask.
     */
    public static final int[] trickPoints;
    public static final int digitHeight;
    public static String[] hudMessages;
    /**
     * Points of the current combo before the multiplier is applied; finishRun banks it into score
     * and runScore.
     */
    public static int scoreAccum;
    public static int scoreDisplay;
    /**
     * Combo multiplier in tenths, where 10 means 1.0. pushMessage raises it for each chained
     * trick, up to 30.
     */
    public static int comboMultiplier;
    public static int comboCount;
    /**
     * messageVisible shows the combo text and digits. messageEnded marks a combo that has been
     * closed, so its digits blink until they time out and the next message starts a fresh combo.
     */
    public static boolean messageVisible;
    public static boolean messageEnded;
    public static long messageTime;
    public static int score;
    /**
     * Set to -1 when idle. After a clean landing it counts up in mode 0, and at 30 ticks the combo
     * is banked, which leaves a short window to chain the next trick.
     */
    public static int cheerTimer;
    /**
     * Ticks after a rough landing during which key 0 cannot start the balance mode.
     */
    public static int cooldown;
    /**
     * Marker pushed into commandHistory to break a key sequence, so one sequence cannot trigger
     * two tricks.
     */
    public static int noCommand;
    /**
     * The last five keys, newest at index 0, matched against trickKeys.
     */
    public static int[] commandHistory;
    public static long lastCommandTime;
    /**
     * Key sequence for each trick index, newest key first. Only indices 0 to 4 and 23 have
     * sequences, and matchCommand is called only with those.
     */
    public static final int[][] trickKeys;
    /**
     * Per world, one row per challenge: field 0 type, 1 reward, 2 time in seconds, 3 start
     * position (already multiplied by 8192), 4 target, and for some types a field 5.
     */
    public static int[][][] courseLayouts;
    public static int[][] bestChallengeScores;
    public static int[] bestScores;
    public static int[] targetScores;
    /**
     * Per world and challenge, set once the challenge has been won. A challenge not yet won is
     * offered as soon as its zone is entered; a won one is offered only when key 5 is pressed.
     */
    public static boolean[][] unlocked;
    /**
     * Challenge offered in the current zone and challenge being played; -1 means none.
     */
    public static int offeredChallenge;
    public static int activeChallenge;
    public static int[] currentCourse;
    public static int courseType;
    /**
     * Ticks left in the active challenge, at 30 ticks per second.
     */
    public static int courseTimeLeft;
    /**
     * Committed bonus points for course type 1. bonusDone also includes points from the running
     * combo, and endMessage drops the uncommitted part when a combo ends without being banked.
     */
    public static int bonusCounter;
    public static int itemsCollected;
    public static int objectives;
    public static int targetPoints;
    public static int targetObjectives;
    public static int targetItems;
    public static int gatesPassed;
    /**
     * Bit n set means that points scored under trick index n count toward the bonus.
     */
    public static int bonusMask;
    public static int bonusLabel;
    public static int bonusDone;
    public static int[][] freeRideBest;
    /**
     * Offset added to text 338 to choose the message on the fail screen.
     */
    public static int failReason;
    public static final int[] bonusMasks;
    public static final int[] bonusLabels;
    public static final int hudGap;
    /**
     * 0 for the career run, with challenges and the run score bar; 1 for free ride, which only
     * shows the score.
     */
    public static int gameLevelMode;
    public static final int hudHeight;
    public static final int hudTotal;
    public static final int hudTop;
    public static final int hudLabelY;
    public static final int hudBottom;
    public static final int hudStart;
    public static final int hudRowH;
    public static final int hudRowHalf;
    public static final int hudSum;
    public static final int hudStart2;
    public static final int hudRow3;
    public static final int hudRow4Total;
    public static final int hudTotal2;
    public static final int hudStart3;
    public static int lastScore;
    /**
     * Four upgrade levels. Entry 0 shortens spin frames, entry 1 shortens flip frames, and entries
     * 2 and 3 index balanceCorrection for rail balance and meter balance.
     */
    public static int[] upgradeLevels;
    public static final short[] resumeIcon;
    public static final short[] soundIcon;
    public static final short[] vibrationIcon;
    public static final short[] quitIcon;
    public static final short[] stopIcon;
    public static final short[] trickListIcon;
    public static int resumeIdx;
    public static int soundIdx;
    public static int vibrationIdx;
    public static int quitIdx;
    public static int stopIdx;
    public static int trickListIdx;
    public static int dialogHeight;
    public static int dialogY;
    public static short[][] menuEntries;
    /**
     * Balance from 0 to 4096, starting at 2048. Leaving that range ends a rail ride, or crashes
     * the rider in balance mode.
     */
    public static int balance;
    /**
     * Per-tick change of balance. Without the correcting key it grows by 6 per tick away from
     * centre, up to 96.
     */
    public static int balanceDrift;
    /**
     * Per-tick correction applied against the drift while the correcting key is held, chosen by
     * upgrade level.
     */
    public static final int[] balanceCorrection;
    public static final int pressBarH;
    public static final int pressBarW;
    public static final int grindBarW;
    public static final int grindBarH;
    public static final int hudPadding;
    /**
     * Slide-in offsets of the challenge HUD. resetHudSlide sets them and drawHud halves them on
     * every call, so 480 reaches 0 after nine paints.
     */
    public static int hudSlideX;
    public static int hudSlideY;
    public static int hudSlideZ;
    public static final int hudHalf;
    public static int rewardLineCount;
    public static int labelTotal;
    public static int labelY;
    public static int tricksUnlocked;
    /**
     * Career stage reached; screen 114 raises it up to 4 once both sides of the selected slope
     * meet their targets.
     */
    public static int raceStage;
    public static final short[] textIds;
    public static final byte[] lineCounts;
    public static boolean yesSelected;
    public static final int freeRideCardHeight;
    public static final int freeRideCardTop;
    public static int bestScoreDisplay;
    public static int tipLineCount;
    public static int tipY;
    public static int runScore;
    public static int runScoreAtOffer;
    public static final int statusBarY;
    public static final int panelTop;
    public static final int panelHeight;
    public static final int panelTotal;
    public static final int panelRow;
    public static final int careerCardHeight;
    public static final int careerCardTop;
    public static int[][] auxTable;
    public static final char[] challengeTypeChars;
    public static final int[] challengeFieldCounts;
    public static final char[] rewardChars;

    static {
        bgImageId = Renderer.metrics[32][0];
        // Placeholder track arrays; loadTrack replaces them with arrays sized to the loaded track.
        segmentStart = new int[100];
        segmentLength = new int[100];
        slopeMax = new int[100];
        slopeMin = new int[100];
        slopeAccel = new int[100];
        segmentCurve = new int[100];
        segmentLayers = new short[100][2];
        // Indexed by the magnitude of segmentCurve, so curves stay within -5..5.
        speedSteps = new int[]{0, 3, 6, 8, 10, 12};
        sectionHeight = new int[10];
        sectionStart = new int[10];
        sectionSegment = new int[10];
        sectionOffsetX = new int[10];
        sectionDeltaX = new int[10];
        sectionWorldX = new int[10];
        sectionSpriteA = new int[10][2];
        sectionSpriteB = new int[10][2];
        sectionRailX = new int[10];
        sectionRailY = new int[10];
        sectionFlags = new byte[10];
        sectionChallenge = new byte[10];
        objectBaseColors = new int[]{0x7890B0, 0x4068B0, 0x2C4878, 0x2C6030, 0xC02828, 0x505860, 0x6C4828, 0xA0A8B0};
        colorPalette = new int[objectBaseColors.length][14];
        groundBaseColors = new int[]{10526880};
        groundPalette = new int[groundBaseColors.length][24];
        // Each of the 14 steps passes a larger blend amount toward white, so step 0 is the least
        // pale.
        for (int row = 0; row < colorPalette.length; row++) {
            for (int step = 0; step < 14; step++) {
                colorPalette[row][step] = Renderer.lerpColor(objectBaseColors[row], 16777215, 128 * step / 14);
            }
        }
        // The ground ramp uses 24 steps and a wider blend range than the object palettes.
        for (int row = 0; row < groundPalette.length; row++) {
            for (int step = 0; step < 24; step++) {
                groundPalette[row][step] = Renderer.lerpColor(groundBaseColors[row], 16777215, 219 * step / 24);
            }
        }
        objectVerts = new int[][][]{null, {{-60, 0, 0}, {60, 0, 0}, {-60, -40, 8192}, {60, -40, 8192}, {-60, 0, 8192}, {60, 0, 8192}}, null, null, {{-60, 0, 0}, {60, 0, 0}, {-60, -70, 8192}, {60, -70, 8192}, {-60, 0, 8192}, {60, 0, 8192}}, null, null, {{-200, 0, 0}, {-190, 0, 0}, {-200, -120, 0}, {-190, -120, 0}, {190, 0, 0}, {200, 0, 0}, {190, -120, 0}, {200, -120, 0}, {-200, -100, 0}, {200, -100, 0}}, null, null, {{-200, 0, 0}, {-190, 0, 0}, {-200, -120, 0}, {-190, -120, 0}, {190, 0, 0}, {200, 0, 0}, {190, -120, 0}, {200, -120, 0}, {-200, -100, 0}, {200, -100, 0}}};
        objectFaces = new int[][][][]{null, {{{0, 2, 4, 2}, {1, 3, 5, 2}, {0, 1, 3, 1}, {0, 3, 2, 1}}}, null, null, {{{0, 2, 4, 2}, {1, 3, 5, 2}, {0, 1, 3, 1}, {0, 3, 2, 1}}}, null, null, {{{0, 1, 3, 6}, {0, 3, 2, 6}, {4, 5, 7, 6}, {4, 7, 6, 6}, {2, 7, 9, 1}, {2, 9, 8, 1}}}, null, null, {{{0, 1, 3, 6}, {0, 3, 2, 6}, {4, 5, 7, 6}, {4, 7, 6, 6}, {2, 7, 9, 4}, {2, 9, 8, 4}}}};
        sceneryVerts = new int[][][]{null, null, {{-40, 0, 512}, {-120, 0, 512}, {-80, -160, 512}}, {{-30, 0, 512}, {-90, 0, 512}, {-60, -100, 512}}, {{-50, 0, 512}, {-50, -60, 512}}, null, {{-60, -40, 0}, {-60, -40, 1024}}, {{-20, 0, 0}, {-20, -80, 0}}, null, null, {{-30, 0, 512}, {-30, -100, 512}, {-70, -85, 512}, {-30, -70, 512}}, {{-100, -90, 512}, {-40, -50, 512}, {-70, 0, 512}, {-70, -50, 512}}};
        // depth values of the part vertices are stored in 1/8 units
        for (int part = 0; part < sceneryVerts.length; part++) {
            if (sceneryVerts[part] != null) {
                for (int vertex = 0; vertex < sceneryVerts[part].length; vertex++) {
                    sceneryVerts[part][vertex][2] <<= 3;
                }
            }
        }
        // Line and triangle shapes reference vertex slots counted from the two road-edge points,
        // which is why index 2 is the first sceneryVerts entry.
        sceneryShapes = new int[][][]{null, null, {{2, 2, 3, 4, 3}}, {{2, 2, 3, 4, 3}}, {{0, 2, 3, 6}}, null, {{2, 1, 0, 3, 0}, {2, 1, 3, 2, 0}}, {{0, 2, 3, 6}}, null, null, {{0, 2, 3, 6}, {2, 3, 4, 5, 4}}, {{0, 4, 5, 6}, {1, 2, 3, 4}}};
        // Twenty slots cover the largest model, ten vertices, and the scenery vertices plus two
        // road-edge points.
        projectedVerts = new int[20][2];
        riderImageIds = new short[]{23, 19};
        riderSprites = new short[]{265, 58};
        // Mirrored frames appear here as 256 plus the frame, for example 266 for frame 10
        // mirrored.
        animTable = new int[][]{{3, 7, 8}, {3, 8, 7}, {3, 266, 267, 268, 269, 270, 271}, {3, 10, 11, 12, 13, 14, 15}, {3, 7, 10, 11, 12, 13, 14, 15, 10, 11, 12, 13, 8}, {3, 8, 15, 14, 13, 12, 11, 10, 15, 14, 13, 12, 7}, {3, 8, 7}, {3, 12, 12, 8}, {3, 13, 13, 8}, {3, 14, 14, 8}, {3, 15, 15, 8}, {3, 11, 11, 8}, {3, 16}, {3, 16, 16, 3}, {3, 266, 267, 268, 269, 270, 271}, {3, 10, 11, 12, 13, 14, 15}, {3, 7}, {3, 10, 11, 12, 13, 14, 15, 9}};
        depthFrameRatios = new int[]{1000, 900, 760, 640, 540, 450, 380, 320, 260, 210, 170, 130};
        obstacleWidths = new int[]{30, 60, 60, 60, 60, 60, 60, 320, 40, 90, 320};
        obstacleHeights = new int[]{40, 40, 40, 40, 40, 40, 40, 5000, 80, 180, 5000};
        // Obstacle ring of 20 slots, which all wrap with the same modulo in buildSections,
        // checkObstacles and drawSegment.
        obstacleIndex = new int[20];
        obstacleDistance = new int[20];
        obstacleOffset = new int[20];
        obstacleY = new int[20];
        obstacleChallenge = new byte[20];
        obstacleHit = new boolean[20];
        trickPoints = new int[]{10, 10, 10, 10, 5, 100, 250, 500, 800, 1200, 100, 250, 500, 800, 1200, 300, 800, 1500, 300, 800, 1500, 3, 4, 500};
        digitHeight = Renderer.metrics[196][4];
        hudMessages = new String[2];
        noCommand = -1;
        commandHistory = new int[5];
        // Index 23 is the rail trick; indices 5 to 22 have no key sequence and are reached only
        // through pushMessage.
        trickKeys = new int[][]{{4, 0}, {4, 1}, {4, 2}, {4, 3}, {4}, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, {0, 1}};
        bestScores = new int[10];
        targetScores = new int[10];
        freeRideBest = new int[5][2];
        bonusMasks = new int[]{0x7FE0};
        bonusLabels = new int[]{90};
        // Dialog layouts: each total is a sum of font heights from Renderer.sizes, and each start
        // centres that total on the 320-pixel-high screen, for example hudStart = (320 -
        // hudBottom) / 2.
        hudGap = Renderer.sizes[0];
        hudHeight = Renderer.sizes[1] / 2;
        hudTotal = Renderer.sizes[1] * 5 + hudHeight;
        hudTop = Renderer.sizes[0] + hudTotal;
        hudLabelY = Renderer.sizes[1] / 2;
        hudBottom = hudTop + hudLabelY + Renderer.sizes[0] + Renderer.sizes[1];
        hudStart = (320 - hudBottom) / 2;
        hudRowH = Renderer.sizes[1] * 2;
        hudRowHalf = Renderer.sizes[1] / 2;
        hudSum = Renderer.sizes[0] + hudRowH + hudRowHalf + Renderer.sizes[0] + Renderer.sizes[1];
        hudStart2 = (320 - hudSum) / 2;
        hudRow3 = Renderer.sizes[1] / 2;
        hudRow4Total = Renderer.sizes[1] * 2 + Renderer.sizes[0] + hudRow3;
        hudTotal2 = Renderer.sizes[0] + hudRow4Total;
        hudStart3 = (320 - hudTotal2) / 2;
        upgradeLevels = new int[4];
        resumeIcon = new short[]{320};
        soundIcon = new short[]{53, 52};
        vibrationIcon = new short[]{50, 51};
        quitIcon = new short[]{321};
        stopIcon = new short[]{366};
        trickListIcon = new short[]{127};
        menuEntries = new short[][]{{322}, {321}};
        balanceCorrection = new int[]{6, 8, 10};
        pressBarH = Renderer.metrics[220][4];
        pressBarW = Renderer.metrics[220][3] + Renderer.metrics[220][3] / 2;
        grindBarW = Renderer.metrics[221][3];
        grindBarH = Renderer.metrics[221][4] + Renderer.metrics[221][4] / 2;
        hudPadding = Renderer.sizes[1] * 2;
        hudHalf = Renderer.sizes[1] / 2;
        textIds = new short[1];
        lineCounts = new byte[1];
        // Free-ride and career result cards are centred the same way as the dialog layouts above.
        freeRideCardHeight = 80 + Renderer.sizes[0] * 2 + Renderer.sizes[1] * 2;
        freeRideCardTop = (320 - freeRideCardHeight) / 2;
        statusBarY = SceneManager.tripleUnit - 7;
        panelTop = Math.max(Renderer.sizes[1], Renderer.metrics[57][4] + 6);
        panelHeight = Math.max(Renderer.sizes[1] * 4, Renderer.metrics[57][4] + 6);
        panelTotal = panelTop + panelHeight;
        panelRow = panelTop + (panelHeight - Renderer.sizes[1] * 4) / 2;
        careerCardHeight = panelTotal + Renderer.sizes[0] + 40;
        careerCardTop = (320 - careerCardHeight) / 2;
        auxTable = new int[][]{};
        challengeTypeChars = new char[]{'S', 'T', 'C', 'R', 'H'};
        challengeFieldCounts = new int[]{3, 4, 3, 3, 4};
        rewardChars = new char[]{'O', 'T', 'U', 'N'};
    }

    public static void enterScreen() {
        // Reset for every screen entered here, before any case runs.
        GameMain.lastFocusTime = -1L;
        switch (GameMain.screen) {
            case 100:
                GameMain.firstRun = false;
                GameMain.lastFocusTime = -1L;
                // Courses are parsed once and kept across races. buildSections reads courseLayouts
                // for zone flags, so this must come before the first section build.
                if (courseLayouts == null) {
                    loadCourses();
                }
                GameData.loadScreenTexts((byte) 2);
                // loadTrack must run before the trackLength sum and buildSections below, which
                // read the freshly loaded segment arrays.
                loadTrack(worldIndex);
                ((Image) Renderer.imageTable[bgImageId][0]).getWidth();
                ((Image) Renderer.imageTable[bgImageId][0]).getHeight();
                // Large positive start for the sky scroll; updateRace only adds or subtracts small
                // per-tick amounts.
                skyScroll = 1073741823;
                messageVisible = false;
                activeChallenge = -1;
                runScore = 0;
                spinTotal = 0;
                cooldown = 0;
                gameMode = 0;
                roadBaseY = 160;
                targetCameraY = 0;
                cameraYCurrent = 0;
                steerSpeed = 0;
                verticalSpeed = 0;
                speed = 0;
                penaltyTimer = 0;
                airborne = false;
                canCollide = true;
                crashTicks = 0;
                inChallengeZone = false;
                railX = 0;
                prevRailY = 0;
                railY = 0;
                riderFrame = 3;
                currentSegmentIndex = 0;
                trackLength = 0;
                // trackLength is the lap length used for wrapping section depths in buildSections.
                for (int seg = 0; seg < segmentCount; seg++) {
                    trackLength += segmentLength[seg];
                }
                // buildSections starts the ring one section before trackLength, and the section
                // starting at trackLength wraps to depth 0, so the rider begins 2000 units into
                // the first segment with one section of the last segment behind.
                distance = trackLength + 2000;
                prevDistance = distance;
                trackX = 0;
                riderX = 0;
                riderPrevX = riderX;
                riderY = 0;
                riderPrevY = riderY;
                // A zero distance in a slot ends the walk in checkObstacles, so an empty ring
                // yields no contacts.
                for (int k = 0; k < obstacleIndex.length; k++) {
                    obstacleIndex[k] = 0;
                }
                for (int k = 0; k < obstacleDistance.length; k++) {
                    obstacleDistance[k] = 0;
                }
                // The head starts at the last slot, so the first object added goes into slot 18.
                obstacleHead = 19;
                obstacleDistance[obstacleHead] = 0;
                nextObjectIdx = 0;
                railIndex = 0;
                railProgress = 0;
                score = 0;
                gameMode = 0;
                startAnim(0, 0);
                // Each level of upgrade 0 cuts spin frames by one tick from 3, but never below 2.
                // Each level of upgrade 1 cuts flip frames by one tick.
                animTable[2][0] = Math.max(2, 3 - upgradeLevels[0]);
                animTable[3][0] = Math.max(2, 3 - upgradeLevels[0]);
                animTable[14][0] = Math.max(2, 3 - upgradeLevels[0]);
                animTable[15][0] = Math.max(2, 3 - upgradeLevels[0]);
                animTable[4][0] = 3 - upgradeLevels[1];
                animTable[5][0] = 3 - upgradeLevels[1];
                if (depthFrames == null) {
                    buildDepthFrames();
                }
                // Builds the section ring from the reset state; the rider's distance must already
                // be set here.
                buildSections(true);
                GameMain.setScreen(101);
                // resetScoreState runs after setScreen(101) so the combo state starts clean on the
                // race screen.
                resetScoreState();
                GameMain.setFps(30);
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 3;
                GameMain.firstRun = true;
                return;

            case 101:
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 3;
                return;

            case 102:
                // Entering the offer dialog banks the current combo first, so runScoreAtOffer
                // includes it.
                finishRun();
                textIds[0] = (short) (351 + courseLayouts[worldIndex][offeredChallenge][0]);
                lineCounts[0] = 0;
                yesSelected = true;
                Renderer.layoutText(textIds, lineCounts, 225, 1, -1);
                // Saved so that a retry through selectCourse can restore the run score from the
                // moment of the offer.
                runScoreAtOffer = runScore;
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 0;
                return;

            case 103:
                textIds[0] = (short) (338 + failReason);
                lineCounts[0] = 0;
                yesSelected = true;
                Renderer.layoutText(textIds, lineCounts, 225, 1, -1);
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 0;
                return;

            case 104:
                // The old best is kept in lastScore before any update, so the result screen can
                // show it and flash when score beats it.
                lastScore = bestChallengeScores[worldIndex][activeChallenge];
                if (score > bestChallengeScores[worldIndex][activeChallenge]) {
                    bestChallengeScores[worldIndex][activeChallenge] = score;
                }
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 0;
                return;

            case 105:
                setupMenu();
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 2;
                return;

            case 106:
                SceneManager.setupCard(160, 365, 0, 1, false, false);
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 2;
                return;

            case 110:
                SceneManager.setupCard(160, 364, 0, 1, false, false);
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 2;
                return;

            case 111:
                // Reward text selected by the challenge's reward field; its line count sizes the
                // reward panel.
                textIds[0] = (short) (39 + currentCourse[1] + GameData.textOffsets[3]);
                lineCounts[0] = 0;
                rewardLineCount = Renderer.layoutText(textIds, lineCounts, 225, 1, -1);
                labelTotal = Renderer.sizes[0] + hudHalf + rewardLineCount * Renderer.sizes[1];
                if (currentCourse[1] == 1) {
                    labelTotal += Renderer.sizes[1];
                }
                labelY = (320 - labelTotal) / 2;
                // Applies the reward: reward 0 adds an outfit, reward 1 unlocks one more trick up
                // to five, and reward 2 raises an upgrade and saves.
                switch (currentCourse[1]) {
                    case 0:
                        SceneManager.outfitCount++;
                        break;
                    case 1:
                        if (tricksUnlocked < 5) {
                            tricksUnlocked++;
                        }
                        break;
                    case 2:
                        int level;
                        // Raises the first entry that is lower than its successor. If no entry is,
                        // entry 0 is raised, up to 3.
                        for (level = 1; level < 4; level++) {
                            if (upgradeLevels[level] > upgradeLevels[level - 1]) {
                                upgradeLevels[level - 1]++;
                                break;
                            }
                        }
                        if (level == 4 && upgradeLevels[0] < 3) {
                            upgradeLevels[0]++;
                        }
                        GameData.save(1);
                        break;
                    default:
                        break;
                }
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 0;
                return;

            case 112:
                SceneManager.setupList(30, 53, 180, 213, 0, 1);
                SceneManager.setupTrickList();
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 2;
                return;

            case 114:
                if (runScore > bestScores[worldIndex]) {
                    bestScores[worldIndex] = runScore;
                }
                GameData.save(0);
                GameData.save(1);
                MusicPlayer.stop();
                MusicPlayer.play((byte) 1, false, 0);
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 0;
                return;

            case 115:
                // worldIndex packs slope and side as slope * 2 + side, so this splits it back into
                // the two free-ride indices.
                bestScoreDisplay = freeRideBest[worldIndex / 2][worldIndex % 2];
                if (score > freeRideBest[worldIndex / 2][worldIndex % 2]) {
                    freeRideBest[worldIndex / 2][worldIndex % 2] = score;
                }
                GameData.save(0);
                GameData.save(1);
                MusicPlayer.stop();
                MusicPlayer.play((byte) 1, false, 0);
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 0;
                break;

            case 116:
                GameCanvas.leftIconIndex = 0;
                GameCanvas.rightIconIndex = 0;
                Renderer.clearSprites();
                Renderer.loadSprite(4);
                Renderer.loadSprite(5);
                Renderer.loadSprite(6);
                Renderer.loadSprite(7);
                Renderer.loadSpriteWith(4, new byte[]{});
                Renderer.loadSpriteWith(5, new byte[]{});
                Renderer.commit();
                Renderer.clearSprites();
                Renderer.loadSprite(4);
                Renderer.loadSprite(5);
                Renderer.loadSprite(6);
                Renderer.loadSprite(7);
                Renderer.loadSpriteWith(4, new byte[]{});
                Renderer.loadSpriteWith(5, new byte[]{});
                // Race sprites: background, three sheets for the selected rider, and the track and
                // HUD sprites. The rider sheets are loaded again with the outfit byte when an
                // outfit other than 0 is selected.
                Renderer.loadSprite(bgImageId);
                Renderer.loadSprite(riderImageIds[SceneManager.riderIndex]);
                Renderer.loadSprite(riderImageIds[SceneManager.riderIndex] + 1);
                Renderer.loadSprite(riderImageIds[SceneManager.riderIndex] + 2);
                Renderer.loadSprite(28);
                Renderer.loadSprite(29);
                Renderer.loadSprite(31);
                Renderer.loadSprite(32);
                Renderer.loadSprite(33);
                Renderer.loadSprite(34);
                Renderer.loadSprite(42);
                Renderer.loadSprite(8);
                Renderer.loadSpriteWith(8, new byte[]{});
                if (SceneManager.outfitIndex > 0) {
                    Renderer.loadSpriteWith(riderImageIds[SceneManager.riderIndex], new byte[]{(byte) (1 + SceneManager.outfitIndex)});
                    Renderer.loadSpriteWith(riderImageIds[SceneManager.riderIndex] + 1, new byte[]{(byte) (1 + SceneManager.outfitIndex)});
                    Renderer.loadSpriteWith(riderImageIds[SceneManager.riderIndex] + 2, new byte[]{(byte) (1 + SceneManager.outfitIndex)});
                }
                // Picks one of five consecutive tip texts at random.
                int tipIndex = GameCanvas.nextRandom(5);
                textIds[0] = (short) (113 + tipIndex);
                tipLineCount = Renderer.layoutText(textIds, lineCounts, 225, 1, -1);
                int logoHeight;
                if (Renderer.imageTable[7][0] == null) {
                    logoHeight = 0;
                } else {
                    logoHeight = ((Image) Renderer.imageTable[7][0]).getHeight();
                }
                // Centres the tip text, plus one title line, between 20 pixels below the logo and
                // y 300.
                tipY = 20 + logoHeight + (300 - logoHeight - 20 - Renderer.sizes[0] - tipLineCount * Renderer.sizes[1]) / 2;
                GameMain.loading = false;
                Renderer.commit();
                return;

            case 117:
                OptionMenu.reset(menuEntries, 120, 100, Renderer.sizes[0], 0, -1, 17, 1, 1, 0);
                // Height of the retry dialog: one row per menu item plus a title line and margins,
                // centred on the screen; the menu starts below the title.
                dialogHeight = OptionMenu.itemCount * Renderer.sizes[1] + 40 + (20 + Renderer.sizes[0]);
                dialogY = (320 - dialogHeight) / 2;
                OptionMenu.menuY = (short) (dialogY + 20 + Renderer.sizes[0] + 20);
                MusicPlayer.stop();
                MusicPlayer.play((byte) 2, false, 0);
                GameCanvas.leftIconIndex = 1;
                GameCanvas.rightIconIndex = 0;
                return;

            default:
                break;
        }
    }

    /**
     * Runs one update for the current screen. Dialog screens call updateRace too, which there only
     * rebuilds sections because those screens count as paused.
     */
    public static void handleInput() {
        switch (GameMain.screen) {
            case 102:
                updateRace();
                // A challenge already won can be declined with a yes/no choice; an unwon one can
                // only be accepted.
                if (unlocked[worldIndex][offeredChallenge]) {
                    if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 3, true)) {
                        yesSelected = !yesSelected;
                    } else if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) {
                        if (yesSelected) {
                            // Called while the screen is still 102, so selectCourse starts the
                            // challenge from the current position without resetting the run.
                            selectCourse(offeredChallenge, false);
                            GameMain.setScreen(101);
                        } else {
                            offeredChallenge = -1;
                            activeChallenge = -1;
                            GameMain.setScreen(101);
                        }
                    }
                } else if (GameCanvas.consumeKey((byte) 4, false) || GameCanvas.consumeKey((byte) 5, true)) {
                    selectCourse(offeredChallenge, false);
                    GameMain.setScreen(101);
                }
                break;

            case 103:
                updateRace();
                if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 3, true)) {
                    yesSelected = !yesSelected;
                } else if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) {
                    if (yesSelected) {
                        // Retrying from screen 103 restarts the challenge at its start position,
                        // because selectCourse resets the run on any screen other than 102.
                        selectCourse(activeChallenge, false);
                        GameMain.setScreen(101);
                    } else {
                        activeChallenge = -1;
                        GameMain.setScreen(101);
                    }
                }
                break;

            case 104:
                updateRace();
                if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) {
                    // First wins of challenges whose reward field is not 3 go through the reward
                    // screen 111; the challenge is marked won in both branches.
                    if (!unlocked[worldIndex][activeChallenge] && currentCourse[1] != 3) {
                        GameMain.setScreen(111);
                        unlocked[worldIndex][activeChallenge] = true;
                        activeChallenge = -1;
                    } else {
                        unlocked[worldIndex][activeChallenge] = true;
                        activeChallenge = -1;
                        GameMain.setScreen(101);
                    }
                }
                break;

            case 111:
                updateRace();
                if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) {
                    activeChallenge = -1;
                    GameMain.setScreen(101);
                }
                break;

            case 113:
                updateRace();
                // Crash recovery continues on the coasting screen 113, where updateRace skips the
                // mode switch.
                if (gameMode == 6) {
                    advanceAnim();
                    for (int step = 0; step < GameMain.frameSkip; step++) {
                        steerSpeed = steerSpeed * 3 / 4;
                        speed = speed * 3 / 4;
                    }
                    if (animDone) {
                        gameMode = 0;
                    }
                }
                break;

            case 115:
                updateRace();
                if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) {
                    SceneManager.pendingScene = 5;
                    GameMain.setScreen(99);
                }
                break;

            case 116:
                // The loading screen waits until every queued sprite is loaded before key 4 starts
                // the race.
                if (GameCanvas.consumeKey((byte) 4, true) && Renderer.loadedCount == Renderer.totalCount) {
                    GameMain.setScreen(100);
                    MusicPlayer.stop();
                }
                break;

            default:
                updateRace();
                break;
        }
        // Projects the rider at depth 5096, where projectPoint's tilt term is zero, to get the
        // rider sprite position used by drawRider.
        projectPoint(trackX + riderX, roadBaseY + riderY - cameraShift, 5096);
        riderScreenX = projectedX;
        riderScreenY = projectedY;
        if (airborne || gameMode == 7 || gameMode == 8) {
            projectPoint(trackX + riderX, roadBaseY + groundY - cameraShift, 5096);
        }
    }

    private static void updateRace() {
        // Only the race screen 101 and the coasting screen 113 advance the simulation. The other
        // screens just keep the sections built so the scene behind them still draws.
        boolean paused = GameMain.screen != 101 && GameMain.screen != 113;
        if (!paused) {
            if (GameCanvas.consumeKey((byte) 6, false)) {
                GameMain.setScreen(105);
                return;
            }
            if (activeChallenge != -1) {
                courseTimeLeft -= GameMain.frameSkip;
                if (courseTimeLeft <= 0) {
                    courseTimeLeft = 0;
                    // On timeout, types 0, 1 and 2 compare points, bonus or items with their
                    // targets. Types 3 and 4 always fail here, because they are won only through
                    // objects in checkObstacles.
                    switch (courseType) {
                        case 0:
                            if (score >= targetPoints) {
                                GameMain.setScreen(104);
                            } else {
                                GameMain.setScreen(103);
                                failReason = 1;
                            }
                            break;

                        case 1:
                            if (bonusCounter < targetPoints) {
                                GameMain.setScreen(103);
                                failReason = 4;
                            } else {
                                GameMain.setScreen(104);
                            }
                            break;

                        case 2:
                            if (itemsCollected >= targetItems) {
                                GameMain.setScreen(104);
                            } else {
                                GameMain.setScreen(103);
                                failReason = 2;
                            }
                            break;

                        case 3:
                            failReason = 0;
                            GameMain.setScreen(103);
                            break;

                        case 4:
                            GameMain.setScreen(103);
                            failReason = 0;
                            break;

                        default:
                            break;
                    }
                }
            }
            // Previous values are saved before any movement, so the swept collision tests cover
            // exactly this update.
            prevDistance = distance;
            riderPrevX = riderX;
            // Airborne and trick modes keep their speed unchanged; mode 7 keeps accelerating, so
            // riding a rail never slows the rider.
            if (gameMode != 0 && gameMode != 10) {
                if (gameMode == 7) {
                    for (int step = GameMain.frameSkip; step > 0; step--) {
                        speed += 40;
                        if (speed > 833) {
                            speed = 833;
                        }
                        distance += speed;
                    }
                } else {
                    distance += speed * GameMain.frameSkip;
                }
            } else {
                // On the ground and in balance mode the rider speeds up by 40 per tick to 833
                // unless key 1 is held. In mode 10 key 1 is reserved for balancing and never
                // brakes. Screen 113 always brakes, by 33 per tick, so the rider coasts to a stop
                // after the track end.
                for (int step = GameMain.frameSkip; step > 0; step--) {
                    if (GameMain.screen != 113 && (!GameCanvas.consumeKey((byte) 1, false) || gameMode == 10)) {
                        speed += 40;
                        if (speed > 833) {
                            speed = 833;
                        }
                        distance += speed;
                    } else {
                        speed -= 33;
                        if (speed < 0) {
                            speed = 0;
                            steerSpeed = 0;
                        }
                        distance += speed;
                    }
                }
            }
        }
        // Extends the section ring and recomputes near and far sections, ground height and rail
        // for the new distance.
        buildSections(false);
        if (!paused) {
            if (GameMain.screen == 101) {
                // Reaching the last segment ends the run and switches to the coasting screen.
                if (currentSegmentIndex >= segmentCount - 1) {
                    GameMain.setScreen(113);
                }
            } else if (GameMain.screen == 113 && speed == 0) {
                // Once stopped, the career mode shows the run result (114) and free ride shows its
                // score card (115).
                if (gameLevelMode == 0) {
                    GameMain.setScreen(114);
                } else {
                    GameMain.setScreen(115);
                }
            }
            // Camera tilt follows the slope under the rider, eased by 256 per tick. For example, a
            // heightDelta of 400 gives a target of -12800, reached from 0 after 50 ticks.
            roadBaseY = 160 - groundY;
            targetCameraY = -(heightDelta / 2 / 4) << 8;
            if (cameraYCurrent < targetCameraY) {
                cameraYCurrent += 256 * GameMain.frameSkip;
                if (cameraYCurrent > targetCameraY) {
                    cameraYCurrent = targetCameraY;
                }
            } else if (cameraYCurrent > targetCameraY) {
                cameraYCurrent -= 256 * GameMain.frameSkip;
                if (cameraYCurrent < targetCameraY) {
                    cameraYCurrent = targetCameraY;
                }
            }
            // Sum of per-tick vertical speeds for this update, applied to riderY in one step
            // below.
            int jumpStep = 0;
            inChallengeZone = false;
            if (GameMain.screen != 113) {
                switch (gameMode) {
                    // Mode 0, riding on the ground: steering, starting the balance meter,
                    // crouching, and challenge offers.
                    case 0:
                        canCollide = true;
                        crouchCharge = 0;
                        // Counts the post-landing window; when it reaches 30 ticks the combo is
                        // banked.
                        if (cheerTimer >= 0) {
                            cheerTimer += GameMain.frameSkip;
                            if (cheerTimer >= 30) {
                                cheerTimer = -1;
                                endMessage(true);
                            }
                        }
                        if (GameCanvas.consumeKey((byte) 2, false)) {
                            // frameSkip * 30 / 30 equals frameSkip, so the steering change scales
                            // with the number of ticks in this update.
                            steerSpeed -= 170 * (GameMain.frameSkip * 30 / 30);
                            if (steerSpeed < -2560) {
                                steerSpeed = -2560;
                            }
                        } else if (GameCanvas.consumeKey((byte) 3, false)) {
                            steerSpeed += 170 * (GameMain.frameSkip * 30 / 30);
                            if (steerSpeed > 2560) {
                                steerSpeed = 2560;
                            }
                        } else if (GameCanvas.consumeKey((byte) 0, true) && cooldown == 0) {
                            gameMode = 10;
                            balanceDrift = GameCanvas.random.nextInt() > 0 ? 1 : -1;
                            balance = 2048;
                            startAnim(16, 0);
                            pushCommand(noCommand);
                            if (comboCount == 0) {
                                resetScoreState();
                            }
                            currentTrick = 21;
                            pushMessage(currentTrick, false);
                        }
                        // Holding key 4 crouches to charge a jump. Any open combo message is
                        // banked first.
                        if (GameCanvas.consumeKey((byte) 4, false)) {
                            if (!messageEnded && gameMode != 10) {
                                endMessage(true);
                            }
                            crouchCharge = 0;
                            gameMode = 11;
                            pushCommand(noCommand);
                        }
                        // A challenge already won is offered only when key 5 is pressed inside its
                        // zone.
                        if (activeChallenge == -1 && gameLevelMode == 0 && (sectionFlags[nearSection % 10] & 4) != 0) {
                            inChallengeZone = true;
                            if (unlocked[worldIndex][sectionChallenge[nearSection % 10]] && gameMode == 0) {
                                if (GameCanvas.consumeKey((byte) 5, true)) {
                                    GameMain.setScreen(102);
                                    offeredChallenge = sectionChallenge[nearSection % 10];
                                } else {
                                    offeredChallenge = -1;
                                }
                            }
                        }
                        break;

                    // Mode 1, airborne: the direction keys start spins (keys 2 and 3) or flips
                    // (keys 1 and 0), and a key sequence ending in key 4 starts a held trick.
                    case 1:
                        advanceAnim();
                        // Within 100 units above the ground while falling, no new trick may start.
                        if (groundY - riderY < 100 && verticalSpeed > 0) {
                            canTrick = false;
                        }
                        if (canTrick) {
                            if (GameCanvas.consumeKey((byte) 2, false)) {
                                gameMode = 2;
                                spinCount = 0;
                                spinFrontside = false;
                                startAnim(spinTotal % 2 == 0 ? 3 : 14, 0);
                            } else if (GameCanvas.consumeKey((byte) 3, false)) {
                                gameMode = 2;
                                spinCount = 0;
                                spinFrontside = true;
                                startAnim(spinTotal % 2 == 0 ? 14 : 3, 0);
                            } else if (GameCanvas.consumeKey((byte) 1, false)) {
                                gameMode = 3;
                                flipCount = 0;
                                flipForward = false;
                                startAnim(5, 0);
                            } else if (GameCanvas.consumeKey((byte) 0, false)) {
                                gameMode = 3;
                                flipCount = 0;
                                flipForward = true;
                                startAnim(4, 0);
                            } else if (commandHistory[0] == 4) {
                                for (int cmd = 0; cmd < 5; cmd++) {
                                    if (matchCommand(cmd)) {
                                        if (cmd == 4 || tricksUnlocked > cmd) {
                                            gameMode = 4;
                                            currentTrick = cmd;
                                            startAnim(7 + currentTrick, 0);
                                            pushCommand(noCommand);
                                            pushMessage(currentTrick, false);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;

                    // Mode 2, spinning: a trick sequence can interrupt the spin, and completed
                    // loops are counted while the spin key is held.
                    case 2:
                        if (commandHistory[0] == 4) {
                            for (int cmd = 0; cmd < 5; cmd++) {
                                if (matchCommand(cmd) && (cmd == 4 || tricksUnlocked > cmd)) {
                                    gameMode = 4;
                                    currentTrick = cmd;
                                    // The spin is credited only if it has passed its first
                                    // animation steps.
                                    if (animStep > 1) {
                                        pushMessage((spinFrontside ? 5 : 10) + spinCount, true);
                                    }
                                    pushMessage(currentTrick, false);
                                    startAnim(7 + currentTrick, 0);
                                    pushCommand(noCommand);
                                    spinTotal++;
                                    break;
                                }
                            }
                        } else {
                            currentTrick = -1;
                        }
                        if (currentTrick == -1) {
                            advanceAnim();
                            if (animDone) {
                                spinCount++;
                                spinTotal++;
                                // Holding the spin key when a loop completes continues the spin
                                // with the partner animation. The leftover animTicks are kept so
                                // the timing does not jump.
                                if (spinFrontside ? GameCanvas.consumeKey((byte) 3, false) : GameCanvas.consumeKey((byte) 2, false)) {
                                    animDone = false;
                                    final int savedTicks = animTicks;
                                    switch (animIndex) {
                                        case 2:
                                            startAnim(15, 0);
                                            break;

                                        case 3:
                                            startAnim(14, 0);
                                            break;

                                        case 14:
                                            startAnim(3, 0);
                                            break;

                                        case 15:
                                            startAnim(2, 0);
                                            break;

                                        default:
                                            break;
                                    }
                                    animTicks = savedTicks;
                                } else {
                                    // Releasing the key ends the spin and credits the loops
                                    // completed.
                                    gameMode = 1;
                                    startAnim(1, 1);
                                    pushMessage((spinFrontside ? 5 : 10) + spinCount - 1, true);
                                }
                            }
                        }
                        break;

                    // Mode 3, flipping: like mode 2, but a trick may interrupt only before the
                    // flip starts or from step 8 on, and after step 9 the flip can turn into a
                    // spin.
                    case 3:
                        if (commandHistory[0] == 4) {
                            for (int cmd = 0; cmd < 5; cmd++) {
                                if (matchCommand(cmd) && (cmd == 4 || tricksUnlocked > cmd)) {
                                    // A trick can interrupt only at the very start of the flip or
                                    // once the flip is nearly complete; the flip itself is
                                    // credited only in the late case.
                                    if (animStep >= 8 || animStep < 1) {
                                        gameMode = 4;
                                        currentTrick = cmd;
                                        if (animStep >= 8) {
                                            pushMessage(flipForward ? 15 : 18, true);
                                        }
                                        pushMessage(currentTrick, true);
                                        startAnim(7 + currentTrick, 0);
                                        pushCommand(noCommand);
                                    }
                                    break;
                                }
                            }
                        } else {
                            currentTrick = -1;
                        }
                        if (groundY - riderY < 100 && verticalSpeed > 0) {
                            canTrick = false;
                        }
                        if (currentTrick == -1) {
                            advanceAnim();
                            if (animDone) {
                                flipCount++;
                                if (flipForward ? GameCanvas.consumeKey((byte) 0, false) : GameCanvas.consumeKey((byte) 1, false)) {
                                    animDone = false;
                                } else {
                                    gameMode = 1;
                                    startAnim(1, 1);
                                    if (flipForward) {
                                        pushMessage(15 + flipCount - 1, true);
                                    } else {
                                        pushMessage(18 + flipCount - 1, true);
                                    }
                                }
                            } else if (animStep > 9 && canTrick) {
                                if (GameCanvas.consumeKey((byte) 2, false)) {
                                    gameMode = 2;
                                    spinCount = 0;
                                    spinFrontside = false;
                                    if (flipForward) {
                                        pushMessage(15, true);
                                    } else {
                                        pushMessage(18, true);
                                    }
                                    startAnim(spinTotal % 2 == 0 ? 3 : 14, 0);
                                } else if (GameCanvas.consumeKey((byte) 3, false)) {
                                    gameMode = 2;
                                    spinCount = 0;
                                    spinFrontside = true;
                                    if (flipForward) {
                                        pushMessage(15, true);
                                    } else {
                                        pushMessage(18, true);
                                    }
                                    startAnim(spinTotal % 2 == 0 ? 14 : 3, 0);
                                }
                            }
                        }
                        break;

                    // Mode 4, holding a trick: pressing key 4 exactly when the animation loops
                    // restarts it and adds points, so the trick can be extended.
                    case 4:
                        if (animTicks == 0 && GameCanvas.consumeKey((byte) 4, false)) {
                            startAnim(7 + currentTrick, 0);
                            addScore(currentTrick, trickPoints[currentTrick] * GameMain.frameSkip);
                        } else {
                            advanceAnim();
                        }
                        // When the trick animation ends, the rider returns to plain airborne mode
                        // with the landing animation.
                        if (animDone) {
                            gameMode = 1;
                            pushCommand(noCommand);
                            startAnim(6, 0);
                        }
                        break;

                    // Mode 6, recovering after a crash landing: steering and speed decay to three
                    // quarters per tick until the animation ends.
                    case 6:
                        advanceAnim();
                        for (int step = 0; step < GameMain.frameSkip; step++) {
                            steerSpeed = steerSpeed * 3 / 4;
                            speed = speed * 3 / 4;
                        }
                        if (animDone) {
                            gameMode = 0;
                        }
                        break;

                    // Rail balance: while drift pushes one way, holding the opposite direction key
                    // (2 or 3) pulls it back. Otherwise drift grows by 6 per tick up to 96. For
                    // example, starting at drift 1 with no key, three ticks give drifts 7, 13 and
                    // 19 and move balance from 2048 to 2087.
                    case 7:
                    case 8:
                        if (balanceDrift > 0) {
                            if (GameCanvas.consumeKey((byte) 2, false)) {
                                for (int step = 0; step < GameMain.frameSkip; step++) {
                                    balanceDrift -= balanceCorrection[upgradeLevels[2]];
                                    balance += balanceDrift;
                                }
                            } else {
                                for (int step = 0; step < GameMain.frameSkip; step++) {
                                    balanceDrift += 6;
                                    balance += balanceDrift;
                                    if (balanceDrift > 96) {
                                        balanceDrift = 96;
                                    }
                                }
                            }
                        } else if (GameCanvas.consumeKey((byte) 3, false)) {
                            for (int step = 0; step < GameMain.frameSkip; step++) {
                                balanceDrift += balanceCorrection[upgradeLevels[2]];
                                balance += balanceDrift;
                            }
                        } else {
                            for (int step = 0; step < GameMain.frameSkip; step++) {
                                balanceDrift -= 6;
                                balance += balanceDrift;
                                if (balanceDrift < -96) {
                                    balanceDrift = -96;
                                }
                            }
                        }
                        // Leaving either end of the balance range throws the rider off the rail
                        // sideways, with no tricks, and blocks an immediate re-catch for 10 ticks.
                        if (balance >= 4096) {
                            steerSpeed = 640;
                            endMessage(true);
                            gameMode = 1;
                            pushCommand(noCommand);
                            airborne = true;
                            verticalSpeed = 0;
                            canCollide = false;
                            canTrick = false;
                            crashTicks = 10;
                            break;
                        }
                        if (balance <= 0) {
                            steerSpeed = -640;
                            endMessage(true);
                            gameMode = 1;
                            pushCommand(noCommand);
                            airborne = true;
                            verticalSpeed = 0;
                            canCollide = false;
                            canTrick = false;
                            crashTicks = 10;
                            break;
                        }
                        // On the rail, trick 23 starts from its key sequence once all five tricks
                        // are unlocked. Mode 8 plays it and returns to mode 7 when it ends.
                        if (gameMode == 7) {
                            if (tricksUnlocked > 4 && matchCommand(23)) {
                                gameMode = 8;
                                pushMessage(23, true);
                                startAnim(17, 0);
                                pushCommand(noCommand);
                                currentTrick = 23;
                            }
                        } else {
                            advanceAnim();
                            if (animDone) {
                                airborne = false;
                                gameMode = 7;
                                startAnim(16, 0);
                                pushMessage(currentTrick, true);
                            }
                        }
                        // Key 4 jumps off the rail with tricks enabled. Otherwise the rail awards
                        // trick 22's points for every tick.
                        if (GameCanvas.consumeKey((byte) 4, true)) {
                            gameMode = 1;
                            verticalSpeed = -2560;
                            pushCommand(noCommand);
                            airborne = true;
                            canTrick = true;
                            canCollide = false;
                            startAnim(0, 0);
                            MusicPlayer.play((byte) 4, false, 0);
                        } else {
                            addScore(22, trickPoints[22] * GameMain.frameSkip);
                        }
                        break;

                    // Mode 10, balance meter: the same drift logic as the rail, but with keys 0
                    // and 1, the upgrade level at index 3, and steering allowed at half rate.
                    case 10:
                        canCollide = true;
                        if (balanceDrift > 0) {
                            if (GameCanvas.consumeKey((byte) 0, false)) {
                                for (int step = 0; step < GameMain.frameSkip; step++) {
                                    balanceDrift -= balanceCorrection[upgradeLevels[3]];
                                    balance += balanceDrift;
                                }
                            } else {
                                for (int step = 0; step < GameMain.frameSkip; step++) {
                                    balanceDrift += 6;
                                    balance += balanceDrift;
                                    if (balanceDrift > 96) {
                                        balanceDrift = 96;
                                    }
                                }
                            }
                        } else if (GameCanvas.consumeKey((byte) 1, false)) {
                            for (int step = 0; step < GameMain.frameSkip; step++) {
                                balanceDrift += balanceCorrection[upgradeLevels[3]];
                                balance += balanceDrift;
                            }
                        } else {
                            for (int step = 0; step < GameMain.frameSkip; step++) {
                                balanceDrift -= 6;
                                balance += balanceDrift;
                                if (balanceDrift < -96) {
                                    balanceDrift = -96;
                                }
                            }
                        }
                        // While balance stays inside 0..4096, key 4 jumps; otherwise trick 21's
                        // points accrue every tick. Leaving the range crashes the rider.
                        if (balance < 4096 && balance > 0) {
                            if (GameCanvas.consumeKey((byte) 2, false)) {
                                steerSpeed -= 170 * GameMain.frameSkip >> 1;
                                if (steerSpeed < -2560) {
                                    steerSpeed = -2560;
                                }
                            } else if (GameCanvas.consumeKey((byte) 3, false)) {
                                steerSpeed += 170 * GameMain.frameSkip >> 1;
                                if (steerSpeed > 2560) {
                                    steerSpeed = 2560;
                                }
                            }
                            if (GameCanvas.consumeKey((byte) 4, true)) {
                                gameMode = 1;
                                verticalSpeed = -2560;
                                pushCommand(noCommand);
                                airborne = true;
                                canTrick = true;
                                canCollide = true;
                                startAnim(0, 0);
                                MusicPlayer.play((byte) 4, false, 0);
                            } else {
                                addScore(21, trickPoints[21] * GameMain.frameSkip);
                            }
                            break;
                        }
                        endMessage(false);
                        startCrash();
                        break;

                    // Mode 11, crouching: releasing key 4 launches a plain jump. The charge only
                    // boosts launches from ramps in checkObstacles.
                    case 11:
                        if (!GameCanvas.consumeKey((byte) 4, false)) {
                            gameMode = 1;
                            verticalSpeed = -2560;
                            pushCommand(noCommand);
                            airborne = true;
                            canTrick = true;
                            canCollide = true;
                            startAnim(0, 0);
                            MusicPlayer.play((byte) 4, false, 0);
                        }
                        break;

                    default:
                        break;
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                // An unwon challenge is offered automatically as soon as its zone is entered.
                if (activeChallenge == -1 && gameLevelMode == 0 && (sectionFlags[nearSection % 10] & 4) != 0) {
                    inChallengeZone = true;
                    if (!unlocked[worldIndex][sectionChallenge[nearSection % 10]]) {
                        GameMain.setScreen(102);
                        offeredChallenge = sectionChallenge[nearSection % 10];
                    }
                }
                // Rail catch test while falling or level, when a rail exists here and the rider is
                // riding, airborne or spinning.
                if (canCollide && verticalSpeed >= 0 && railX != 321 && (gameMode == 0 || gameMode == 2 || gameMode == 1)) {
                    int riderLeft;
                    int riderRight;
                    if (riderX < riderPrevX) {
                        riderLeft = riderX;
                        riderRight = riderPrevX;
                    } else {
                        riderLeft = riderPrevX;
                        riderRight = riderX;
                    }
                    // Caught when the rider's sideways sweep comes within 40 of the rail and the
                    // rider's height crosses the rail's height between the previous and current
                    // update. An open spin or flip is credited first.
                    if (railX + 40 >= riderLeft && railX - 40 <= riderRight && (riderPrevY >= prevRailY && riderY <= railY || riderPrevY <= prevRailY && riderY >= railY)) {
                        if (gameMode == 2 && spinCount > 0) {
                            if (spinFrontside) {
                                pushMessage(5 + spinCount - 1, true);
                            } else {
                                pushMessage(10 + spinCount - 1, true);
                            }
                        } else if (gameMode == 3 && flipCount > 0) {
                            if (flipForward) {
                                pushMessage(15 + flipCount - 1, true);
                            } else {
                                pushMessage(18 + flipCount - 1, true);
                            }
                        }
                        airborne = false;
                        gameMode = 7;
                        balanceDrift = GameCanvas.random.nextInt() > 0 ? 1 : -1;
                        balance = 2048;
                        pushMessage(22, true);
                    }
                    // Riding into the rail's side pushes the rider away from it at 1280.
                    if (railX + 20 >= riderLeft && railX - 20 <= riderRight && (gameMode == 0 || gameMode == 10 || gameMode == 11)) {
                        if (riderX > railX && steerSpeed <= 0) {
                            steerSpeed = 1280;
                        } else if (riderX < railX && steerSpeed >= 0) {
                            steerSpeed = -1280;
                        }
                    }
                }
            }
            riderPrevY = riderY;
            // On the rail the rider takes the rail's height and x. When the rail ends, the rider
            // drops to the ground if already at or below it, or otherwise falls without tricks.
            if (gameMode == 7 || gameMode == 8) {
                if (gameMode == 7) {
                    riderFrame = 9;
                }
                riderY = railY;
                if (railX == 321) {
                    if (riderY >= groundY) {
                        riderY = groundY;
                        gameMode = 0;
                        airborne = false;
                        verticalSpeed = 0;
                    } else {
                        gameMode = 1;
                        pushCommand(noCommand);
                        airborne = true;
                        canTrick = false;
                        verticalSpeed = 0;
                    }
                } else {
                    riderX = railX;
                    // Sideways speed equal to the rail's x change over the distance moved, in
                    // 1/256 units, so leaving the rail keeps the sideways motion.
                    steerSpeed = (distance - prevDistance) * (sectionRailX[farSection] - sectionRailX[nearSection]) >> 13 << 8;
                }
            }
            if (gameMode != 7 && gameMode != 8) {
                // steerSpeed is in 1/256 units per tick, hence the shift after scaling by
                // frameSkip.
                riderX += steerSpeed * GameMain.frameSkip >> 8;
                if (segmentCurve[currentSegmentIndex] != 0) {
                    // Drift against the bend, scaled linearly by speed: at half speed the rider
                    // drifts half as much.
                    int drift = speedSteps[Math.abs(segmentCurve[currentSegmentIndex])] * GameMain.frameSkip * speed / 833;
                    if (segmentCurve[currentSegmentIndex] > 0) {
                        riderX -= drift;
                    } else {
                        riderX += drift;
                    }
                }
            }
            // The background scrolls with the bend in proportion to speed, so it turns with the
            // road.
            skyScroll -= (segmentCurve[currentSegmentIndex] << 4) * GameMain.frameSkip * speed / 833;
            // The road spans ±320. The rider is kept 10 units inside it, and on the ground bounces
            // back at half speed but at least 640.
            if (riderX - 10 < -320) {
                riderX = -310;
                if (gameMode == 0) {
                    steerSpeed = -steerSpeed >> 1;
                    if (steerSpeed < 640) {
                        steerSpeed = 640;
                    }
                } else {
                    steerSpeed = 0;
                }
            } else if (riderX + 10 > 320) {
                riderX = 310;
                if (gameMode == 0) {
                    steerSpeed = -steerSpeed >> 1;
                    if (steerSpeed > -640) {
                        steerSpeed = -640;
                    }
                } else {
                    steerSpeed = 0;
                }
            }
            // Gravity of 341 per tick in 1/256 units. crashTicks counts down, and canCollide comes
            // back once the rider is falling and the count has run out.
            if (airborne) {
                for (int step = GameMain.frameSkip; step > 0; step--) {
                    verticalSpeed += 341;
                    jumpStep += verticalSpeed;
                    crashTicks--;
                    if (crashTicks < 0) {
                        crashTicks = 0;
                    }
                    if (verticalSpeed >= 0 && crashTicks <= 0) {
                        canCollide = true;
                    }
                }
                riderY += jumpStep >> 8;
                if (riderY >= groundY) {
                    // A crash launch (mode 5) lands into the recovery animation.
                    if (gameMode == 5) {
                        riderY = groundY;
                        gameMode = 6;
                        airborne = false;
                        startAnim(13, 0);
                    } else if (gameMode == 2 && animStep < 3 || gameMode == 3 && animStep < 8 || gameMode == 4 && animStep < animTable[7 + currentTrick].length - 3) {
                        endMessage(false);
                        startCrash();
                    } else {
                        // Slightly early landings are still accepted: an early spin shoves the
                        // rider sideways, and an early flip or trick gives a 12-tick stumble that
                        // breaks the combo. A clean landing stumbles for 4 ticks.
                        if (gameMode == 2 && animStep < 5) {
                            if (spinTotal % 2 == 1 && animIndex == 14 || spinTotal % 2 == 0 && animIndex == 3) {
                                steerSpeed = 1280;
                            } else {
                                steerSpeed = -1280;
                            }
                        } else if (gameMode == 3 && animStep < 10 || gameMode == 4 && animStep < animTable[7 + currentTrick].length - 1) {
                            penaltyTimer = 12;
                            cooldown = 12;
                            comboCount = 0;
                        } else {
                            penaltyTimer = 4;
                        }
                        riderY = groundY;
                        // Credits the spin or flip at the count reached on landing.
                        if (gameMode == 2) {
                            spinTotal++;
                            if (spinFrontside) {
                                pushMessage(5 + spinCount, true);
                            } else {
                                pushMessage(10 + spinCount, true);
                            }
                        } else if (gameMode == 3) {
                            if (flipForward) {
                                pushMessage(15 + flipCount, true);
                            } else {
                                pushMessage(18 + flipCount, true);
                            }
                        }
                        // A combo still open after a landing starts the 30-tick chaining window.
                        if (!messageEnded) {
                            cheerTimer = 0;
                        }
                        markMessageTime();
                        gameMode = 0;
                        airborne = false;
                    }
                }
            } else if (gameMode != 7 && gameMode != 8) {
                riderY = groundY;
            }
            cameraX = trackX + riderX - riderX / 4;
            // Camera rises with three quarters of the rider's height above the ground.
            cameraShift = (riderY - groundY) * 3 / 4;
            switch (gameMode) {
                case 0:
                    if (penaltyTimer > 0) {
                        penaltyTimer -= GameMain.frameSkip;
                        riderFrame = 16;
                    } else if (riderFlip == 0) {
                        // Maps steerSpeed -2560..2560 onto frames 0..6. For example, steerSpeed 0
                        // gives 2560 * 7 / 5120 = 3, the upright frame. Mirrored riding reverses
                        // the order.
                        riderFrame = (steerSpeed + 2560) * 7 / 5120;
                        if (riderFrame >= 7) {
                            riderFrame = 6;
                        }
                    } else {
                        riderFrame = 6 - (steerSpeed + 2560) * 7 / 5120;
                        if (riderFrame < 0) {
                            riderFrame = 0;
                        }
                        if (riderFrame >= 7) {
                            riderFrame = 6;
                        }
                    }
                    break;

                case 11:
                    // The crouch charge grows by 75 per update up to 2133. Beyond the first step
                    // it shows the crouch frame.
                    crouchCharge += 75;
                    if (crouchCharge > 75) {
                        riderFrame = 16;
                    }
                    if (crouchCharge > 2133) {
                        crouchCharge = 2133;
                    }
                    break;

                default:
                    break;
            }
            checkObstacles();
            // A key older than 350 ms breaks the sequence, so trick combos must be entered
            // quickly.
            if (commandHistory[0] != noCommand && System.currentTimeMillis() - lastCommandTime > 350L) {
                pushCommand(noCommand);
            }
            // A closed combo's digits vanish 1750 ms after the combo ended.
            if (messageEnded && System.currentTimeMillis() - messageTime > 1750L) {
                messageVisible = false;
            }
        }
    }

    /**
     * Throws the rider up at -3413 and halves speed to at most 333. It plays the crash sound and
     * vibrates, and the landing leads into the recovery mode in updateRace.
     */
    private static void startCrash() {
        // A combo still in its chaining window is banked rather than lost.
        if (gameMode == 0 && cheerTimer > 0) {
            endMessage(true);
        }
        gameMode = 5;
        verticalSpeed = -3413;
        speed /= 2;
        if (speed > 333) {
            speed = 333;
        }
        riderY = groundY;
        airborne = true;
        messageVisible = false;
        startAnim(12, 0);
        MusicPlayer.play((byte) 3, false, 0);
        GameCanvas.vibrate();
    }

    /**
     * Walks the ring from the newest object toward older ones and stops at the first object behind
     * prevDistance. It handles each object whose far edge was crossed during this update.
     */
    private static void checkObstacles() {
        obstacleLoop = obstacleHead;
        while (obstacleDistance[obstacleLoop] >= prevDistance) {
            if (obstacleDistance[obstacleLoop] <= distance) {
                int halfW = obstacleWidths[trackObjects[obstacleIndex[obstacleLoop]][0]];
                int obsX = obstacleOffset[obstacleLoop];
                int riderLeft;
                int riderRight;
                if (riderX < riderPrevX) {
                    riderLeft = riderX;
                    riderRight = riderPrevX;
                } else {
                    riderLeft = riderPrevX;
                    riderRight = riderX;
                }
                // The object's span is its offset ± half-width, tested against the sideways sweep
                // of the rider in this update.
                if (obsX + halfW > riderLeft && obsX - halfW < riderRight) {
                    int kind = trackObjects[obstacleIndex[obstacleLoop]][0];
                    int obsH = obstacleHeights[trackObjects[obstacleIndex[obstacleLoop]][0]];
                    int obsY = obstacleY[obstacleLoop];
                    int riderTop;
                    int riderBottom;
                    if (riderY < riderPrevY) {
                        riderTop = riderY;
                        riderBottom = riderPrevY;
                    } else {
                        riderTop = riderPrevY;
                        riderBottom = riderY;
                    }
                    int riderYBase = riderY;
                    // Kind 9 is tested at its own base height only, ignoring the rider's height.
                    if (kind == 9) {
                        riderYBase = 0;
                    }
                    if (obsY + riderYBase >= riderTop && obsY - obsH <= riderBottom) {
                        // Kind 0 crashes the rider. Kinds 1 to 6 launch the rider, with kinds 4 to
                        // 6 harder, and a crouch charge adds to the launch.
                        if (kind == 0) {
                            endMessage(false);
                            startCrash();
                        } else if (kind <= 6) {
                            // Hitting a ramp banks the open combo and starts a new one, except in
                            // balance mode.
                            if (!messageEnded && gameMode != 10) {
                                endMessage(true);
                                resetScoreState();
                            }
                            if (kind <= 3) {
                                verticalSpeed = -4266;
                            } else {
                                verticalSpeed = -5973;
                            }
                            if (gameMode == 11) {
                                verticalSpeed -= crouchCharge;
                                crouchCharge = 0;
                            }
                            gameMode = 1;
                            airborne = true;
                            canTrick = true;
                            canCollide = true;
                            startAnim(0, 0);
                            MusicPlayer.play((byte) 4, false, 0);
                        } else if (obstacleChallenge[obstacleLoop] == activeChallenge && !obstacleHit[obstacleLoop]) {
                            if (kind == 7) {
                                obstacleHit[obstacleLoop] = true;
                                courseTimeLeft += 90;
                                objectives++;
                                GameCanvas.vibrate();
                                MusicPlayer.play((byte) 7, false, 0);
                            } else if (kind == 10) {
                                if (activeChallenge != -1) {
                                    obstacleHit[obstacleLoop] = true;
                                    objectives++;
                                    GameMain.setScreen(104);
                                }
                                GameCanvas.vibrate();
                                MusicPlayer.play((byte) 7, false, 0);
                            } else if (kind == 9) {
                                obstacleHit[obstacleLoop] = true;
                                objectives++;
                                gatesPassed++;
                                if (gatesPassed >= targetObjectives) {
                                    if (score < targetPoints) {
                                        GameMain.setScreen(103);
                                        failReason = 1;
                                    } else {
                                        GameMain.setScreen(104);
                                    }
                                }
                                GameCanvas.vibrate();
                                MusicPlayer.play((byte) 6, false, 0);
                            } else if (kind == 8) {
                                obstacleHit[obstacleLoop] = true;
                                itemsCollected++;
                                GameCanvas.vibrate();
                                MusicPlayer.play((byte) 5, false, 0);
                            }
                        }
                    } else {
                        int kindAgain = trackObjects[obstacleIndex[obstacleLoop]][0];
                        // A gate of the active challenge that was passed over or under fails the
                        // challenge.
                        if (obstacleChallenge[obstacleLoop] == activeChallenge && !obstacleHit[obstacleLoop] && kindAgain == 9) {
                            GameMain.setScreen(103);
                            failReason = 3;
                        }
                    }
                } else {
                    // Sideways misses: kinds 7 and 10 still count as objectives, and missing kind
                    // 10 still completes the challenge, adding the open combo points if the rider
                    // is on the ground. A missed gate fails.
                    int kindMiss = trackObjects[obstacleIndex[obstacleLoop]][0];
                    if (obstacleChallenge[obstacleLoop] == activeChallenge && !obstacleHit[obstacleLoop]) {
                        if (kindMiss == 7 || kindMiss == 10) {
                            objectives++;
                            if (kindMiss == 10) {
                                obstacleHit[obstacleLoop] = true;
                                if (gameMode == 0) {
                                    score += scoreAccum;
                                }
                                GameMain.setScreen(104);
                            }
                        } else if (kindMiss == 9) {
                            GameMain.setScreen(103);
                            failReason = 3;
                        }
                    }
                }
            }
            obstacleLoop++;
            if (obstacleLoop >= 20) {
                obstacleLoop = 0;
            }
        }
    }

    // Fixed-point perspective projection onto the 240x320 screen.
    private static void projectPoint(final int worldX, final int worldY, final int worldZ) {
        // The tilt term is zero at depth 5096, the rider's depth, and grows with depth. The scale
        // is 4096 / worldZ. For example, an x of 100 relative to the camera at depth 8192 gives
        // 100 * 4096 / 8192 = 50, so projectedX is 170.
        int scaleOffset = (cameraYCurrent >> 8) * (worldZ - 5096) >> 10;
        projectedX = 120 + (worldX - cameraX << 12) / worldZ;
        projectedY = 160 + (worldY + scaleOffset << 12) / worldZ;
    }

    /**
     * Generates sections ahead of the rider into the ring and then interpolates the rider's ground
     * height, road offset and rail. With reset set, it first restarts the ring one section before
     * the track end.
     */
    private static void buildSections(final boolean reset) {
        try {
            if (reset) {
                int sectionEnd = 0;
                currentSection = 0;
                slope = 0;
                height = 0;
                roadVelocity = 0;
                railIndex = 0;
                railProgress = 0;
                roadAccel = 0;
                // sectionEnd becomes the smallest multiple of 8192 not below 1000, that is 8192.
                while (sectionEnd < 1000) {
                    sectionEnd += 8192;
                }
                currentSegment = segmentCount - 1;
                segmentProgress = segmentLength[currentSegment] - sectionEnd;
                sectionStart[0] = trackLength - sectionEnd;
                sectionOffsetX[0] = 0;
                sectionHeight[0] = 0;
                sectionFlags[0] = 0;
                sectionChallenge[0] = -1;
                sectionSegment[0] = segmentCount - 1;
                // No slot has a rail until the generator lays one.
                for (int slot = 0; slot < sectionRailX.length; slot++) {
                    sectionRailX[slot] = 321;
                }
            }
            // Sections are generated until the newest one starts at least 54904 units past the
            // rider, about seven sections. Together with the section drawn behind the rider, this
            // fits in the ten slots.
            int aheadLimit = distance - 1000 + 55904;
            while (sectionStart[currentSection] < aheadLimit) {
                int next = currentSection + 1;
                if (next >= 10) {
                    next = 0;
                }
                // Eight sub-steps per section integrate slope into height and curve into sideways
                // offset. The last sub-step's offset becomes the new section's offset.
                for (int sub = 8; sub > 0; sub--) {
                    slope += slopeAccel[currentSegment];
                    if (slope > slopeMax[currentSegment]) {
                        slope = slopeMax[currentSegment];
                    }
                    if (slope < slopeMin[currentSegment]) {
                        slope = slopeMin[currentSegment];
                    }
                    height += slope;
                    roadAccel += segmentCurve[currentSegment];
                    roadVelocity += roadAccel;
                    sectionOffsetX[next] = roadVelocity;
                }
                int worldZ = sectionStart[currentSection];
                // Reduces the ever-growing section start to a position within one lap.
                while (worldZ >= trackLength) {
                    worldZ -= trackLength;
                }
                // An object joins the ring when its depth equals this section's far edge exactly.
                // Several objects on the same edge are all taken, and the index wraps to 0 for the
                // next lap.
                while (worldZ + 8192 == trackObjects[nextObjectIdx][2]) {
                    obstacleHead--;
                    if (obstacleHead < 0) {
                        obstacleHead = 19;
                    }
                    obstacleIndex[obstacleHead] = nextObjectIdx;
                    obstacleHit[obstacleHead] = false;
                    obstacleDistance[obstacleHead] = sectionStart[currentSection] + 8192;
                    // Converts percent of road width to the ±320 range. For example, 75 gives 75 *
                    // 640 / 100 - 320 = 160.
                    obstacleOffset[obstacleHead] = trackObjects[nextObjectIdx][3] * 640 / 100 - 320;
                    obstacleY[obstacleHead] = sectionHeight[currentSection] - trackObjects[nextObjectIdx][5];
                    obstacleChallenge[obstacleHead] = (byte) trackObjects[nextObjectIdx][4];
                    nextObjectIdx++;
                    if (nextObjectIdx >= trackObjects.length) {
                        nextObjectIdx = 0;
                    }
                }
                // Inside the current rail's span the new section gets the interpolated rail point.
                // For example, a rail from depth 16384 of length 32768 going from x -100 to 100
                // gives 0 at depth 32768. The rail height is added on top of the ground height.
                if (railIndex < railTable.length && worldZ >= railTable[railIndex][0] && worldZ <= railTable[railIndex][0] + railTable[railIndex][1]) {
                    int deltaX = railTable[railIndex][3] - railTable[railIndex][2];
                    int deltaY = railTable[railIndex][5] - railTable[railIndex][4];
                    sectionRailX[next] = railTable[railIndex][2] + deltaX * (worldZ - railTable[railIndex][0]) / railTable[railIndex][1];
                    sectionRailY[next] = height + railTable[railIndex][4] + deltaY * (worldZ - railTable[railIndex][0]) / railTable[railIndex][1];
                    // When the covered distance equals the rail's length the rail is finished. A
                    // next rail starting at this same depth continues at once with one section
                    // already covered.
                    if (railProgress == railTable[railIndex][1]) {
                        railIndex++;
                        if (railIndex < railTable.length && worldZ == railTable[railIndex][0]) {
                            railProgress = 8192;
                        } else {
                            railProgress = 0;
                        }
                    } else {
                        railProgress += 8192;
                    }
                } else {
                    railProgress = 0;
                    sectionRailX[next] = 321;
                }
                sectionHeight[next] = height;
                sectionDeltaX[currentSection] = sectionOffsetX[next] - sectionOffsetX[currentSection];
                sectionStart[next] = sectionStart[currentSection] + 8192;
                segmentProgress += 8192;
                // Crossing a segment end resets progress. Wrapping past the last segment starts
                // the next lap and restarts the rails from the first entry.
                if (segmentProgress >= segmentLength[currentSegment]) {
                    currentSegment++;
                    if (currentSegment >= segmentCount) {
                        currentSegment = 0;
                        railIndex = 0;
                        railProgress = 0;
                    }
                    segmentProgress = 0;
                }
                sectionSegment[next] = currentSegment;
                // For each side, the high byte of the segment's scenery code picks scenery A and
                // the low byte picks scenery B; 255 means nothing is drawn.
                for (int layer = 0; layer < 2; layer++) {
                    switch (segmentLayers[currentSegment][layer] >> 8) {
                        case 0:
                            sectionSpriteA[next][layer] = 6;
                            break;

                        case 3:
                            if (segmentProgress % 16384 == 0) {
                                sectionSpriteA[next][layer] = 6;
                            } else {
                                sectionSpriteA[next][layer] = 6;
                            }
                            break;

                        case 4:
                            sectionSpriteA[next][layer] = 6;
                            break;

                        default:
                            sectionSpriteA[next][layer] = 255;
                            break;
                    }
                    switch (segmentLayers[currentSegment][layer] & 0xff) {
                        case 1:
                            int phase;
                            // Low byte 1 cycles through codes 2, 3 and 4 over four sections and
                            // leaves the fourth section empty.
                            if ((phase = segmentProgress % 32768 >> 13) == 3) {
                                sectionSpriteB[next][layer] = 255;
                                break;
                            }
                            sectionSpriteB[next][layer] = 2 + phase;
                            break;

                        case 2:
                            if (segmentProgress == 0 && segmentLayers[sectionSegment[currentSection]][layer] >> 8 != 2) {
                                sectionSpriteB[next][layer] = 7;
                            } else {
                                sectionSpriteB[next][layer] = 6;
                            }
                            break;

                        case 5:
                            sectionSpriteB[next][layer] = 10;
                            break;

                        case 6:
                            sectionSpriteB[next][layer] = 11;
                            break;

                        case 7:
                            sectionSpriteB[next][layer] = 255;
                            break;

                        default:
                            sectionSpriteB[next][layer] = 255;
                            break;
                    }
                }
                // Flag 1 marks the section ending exactly at a challenge start, and flag 2 the
                // section ending 32768 units (four sections) later. Flag 4 with sectionChallenge
                // marks every section ending in that span except the last. Only the first matching
                // challenge counts.
                sectionFlags[next] = 0;
                sectionChallenge[next] = -1;
                for (int objIndex = 0; objIndex < courseLayouts[worldIndex].length; objIndex++) {
                    if (courseLayouts[worldIndex][objIndex][3] > worldZ + 8192 || courseLayouts[worldIndex][objIndex][3] + 32768 < worldZ + 8192) {
                        continue;
                    }
                    if (courseLayouts[worldIndex][objIndex][3] == worldZ + 8192) {
                        sectionFlags[next] |= 1;
                        sectionFlags[next] |= 4;
                        sectionChallenge[next] = (byte) objIndex;
                    } else if (courseLayouts[worldIndex][objIndex][3] + 32768 == worldZ + 8192) {
                        sectionFlags[next] |= 2;
                    } else {
                        sectionFlags[next] |= 4;
                        sectionChallenge[next] = (byte) objIndex;
                    }
                    break;
                }
                currentSection = next;
            }
            farSection = currentSection;
            nearSection = currentSection;
            // Walks back from the newest slot to the section whose start is not past distance;
            // farSection is the slot right after it.
            while (sectionStart[nearSection] > distance) {
                farSection = nearSection;
                nearSection--;
                if (nearSection < 0) {
                    nearSection = 9;
                }
            }
            if (GameMain.screen == 101 || GameMain.screen == 113) {
                cameraShift = 0;
            }
            // Linear interpolation across the near section, where shifting by 13 divides by the
            // section length. For example, halfway through a section with heightDelta 100, groundY
            // is the near height plus 50.
            trackX = sectionOffsetX[nearSection] + (sectionDeltaX[nearSection] * (distance - sectionStart[nearSection]) >> 13);
            roadSlope = sectionDeltaX[nearSection] + ((sectionDeltaX[farSection] - sectionDeltaX[nearSection]) * (distance - sectionStart[nearSection]) >> 13);
            heightDelta = sectionHeight[farSection] - sectionHeight[nearSection];
            groundY = sectionHeight[nearSection] + (heightDelta * (distance - sectionStart[nearSection]) >> 13);
            // The road's current heading is extrapolated from the rider to the newest section's
            // start. drawSegment removes roadSlope once per section while walking back, so
            // sections are drawn relative to the rider's heading.
            cameraOffset = roadSlope * (sectionStart[currentSection] - distance) >> 13;
            sectionWorldX[currentSection] = sectionOffsetX[currentSection] - cameraOffset;
            currentSegmentIndex = sectionSegment[nearSection];
            prevRailY = railY;
            // A rail exists at the rider only if both bounding sections have one.
            if (sectionRailX[nearSection] != 321 && sectionRailX[farSection] != 321) {
                railX = sectionRailX[nearSection] + ((sectionRailX[farSection] - sectionRailX[nearSection]) * (distance - sectionStart[nearSection]) >> 13);
                railY = sectionRailY[nearSection] + ((sectionRailY[farSection] - sectionRailY[nearSection]) * (distance - sectionStart[nearSection]) >> 13);
            } else {
                railX = 321;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the current screen. Most screens draw the live scene first with drawSky and then
     * overlay their panel.
     */
    public static void paint(final Graphics graphics) {
        switch (GameMain.screen) {
            case 101:
            case 113:
                drawSky(graphics);
                drawMessages(graphics);
                drawHud(graphics);
                break;

            case 102:
                drawSky(graphics);
                graphics.setColor(0);
                // Black band behind the offer text, sized by the precomputed layout.
                graphics.fillRect(0, hudStart + Renderer.sizes[0] / 2, 240, hudTotal + Renderer.sizes[0] / 2);
                Renderer.drawText(graphics, 0, GameMain.strings[350], 7, hudStart, -1, 20, -1);
                Renderer.drawText(graphics, 0, GameMain.strings[72 + courseLayouts[worldIndex][offeredChallenge][0] + GameData.textOffsets[1]], 233, hudStart, -1, 24, -1);
                Renderer.drawTextBlock(graphics, textIds, lineCounts, 120, hudStart + Renderer.sizes[0], 225, 1, -1, Renderer.sizes[1], 17, false);
                int lineH = Renderer.sizes[1];
                Renderer.drawText(graphics, 1, new StringBuffer().append(GameMain.strings[335]).append(bestChallengeScores[worldIndex][offeredChallenge]).toString(), 7, hudStart + hudTop - lineH, -1, 532, -1);
                if (courseLayouts[worldIndex][offeredChallenge][0] == 0) {
                    lineH += Renderer.sizes[1];
                    Renderer.drawText(graphics, 1, new StringBuffer().append(GameMain.strings[88]).append(": ").append(courseLayouts[worldIndex][offeredChallenge][4]).toString(), 7, hudStart + hudTop - lineH, -1, 532, -1);
                }
                int lineH2 = lineH + Renderer.sizes[1];
                Renderer.drawText(graphics, 1, new StringBuffer().append(GameMain.strings[334]).append(GameMain.strings[77 + courseLayouts[worldIndex][offeredChallenge][1] + GameData.textOffsets[1]]).toString(), 7, hudStart + hudTop - lineH2, -1, 276, -1);
                if (unlocked[worldIndex][offeredChallenge]) {
                    Renderer.drawSprite(57, 225, hudStart + hudTop - Renderer.sizes[1], 0, 0);
                }
                if (unlocked[worldIndex][offeredChallenge]) {
                    Renderer.drawText(graphics, 0, GameMain.strings[336], 120, hudStart + hudBottom - Renderer.sizes[0] - Renderer.sizes[1], -1, 17, -1);
                    Renderer.drawText(graphics, 1, GameMain.strings[48], 80, hudStart + hudBottom - Renderer.sizes[1], -1, 17, -1);
                    Renderer.drawText(graphics, 1, GameMain.strings[49], 160, hudStart + hudBottom - Renderer.sizes[1], -1, 17, -1);
                    int arrowX = yesSelected ? 80 : 160;
                    // Arrows and flashing text are shown for 4 of every 6 logic ticks.
                    if (GameMain.logicTicks % 6 >= 2) {
                        Renderer.drawSprite(14, arrowX - 30, hudStart + hudBottom - Renderer.sizes[1] + Renderer.sizes[1] / 2, 0, 0);
                        Renderer.drawSprite(15, arrowX + 30, hudStart + hudBottom - Renderer.sizes[1] + Renderer.sizes[1] / 2, 0, 0);
                    }
                } else {
                    Renderer.drawText(graphics, 0, GameMain.strings[329], 120, hudStart + hudBottom - Renderer.sizes[0] - Renderer.sizes[1], -1, 273, -1);
                    Renderer.drawText(graphics, 0, GameMain.strings[330], 120, hudStart + hudBottom - Renderer.sizes[1], -1, 273, -1);
                }
                break;

            case 103:
                drawSky(graphics);
                drawHud(graphics);
                graphics.setColor(0);
                int topY = hudStart2;
                graphics.fillRect(0, topY + 1, 240, hudRowH);
                Renderer.drawText(graphics, 0, GameMain.strings[337], 120, topY, -1, 3, -1);
                Renderer.drawTextBlock(graphics, textIds, lineCounts, 120, topY + Renderer.sizes[1], 225, 1, -1, Renderer.sizes[1], 3, false);
                int bottomY = hudStart2 + hudSum - Renderer.sizes[0] - Renderer.sizes[1];
                graphics.fillRect(0, bottomY + 1, 240, hudRowH);
                Renderer.drawText(graphics, 0, GameMain.strings[344], 120, bottomY, -1, 3, -1);
                Renderer.drawText(graphics, 1, GameMain.strings[48], 80, bottomY + Renderer.sizes[1], -1, 3, -1);
                Renderer.drawText(graphics, 1, GameMain.strings[49], 160, bottomY + Renderer.sizes[1], -1, 3, -1);
                int arrowX = yesSelected ? 80 : 160;
                if (GameMain.logicTicks % 6 >= 2) {
                    Renderer.drawSprite(14, arrowX - 30, bottomY + Renderer.sizes[1] + 1, 0, 0);
                    Renderer.drawSprite(15, arrowX + 30, bottomY + Renderer.sizes[1] + 1, 0, 0);
                }
                break;

            case 104:
                drawSky(graphics);
                drawHud(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, hudStart3 + Renderer.sizes[0] / 2, 240, hudRow4Total + Renderer.sizes[0] / 2);
                Renderer.drawText(graphics, 0, GameMain.strings[345], 120, hudStart3, -1, 17, -1);
                Renderer.drawText(graphics, 1, new StringBuffer().append(GameMain.strings[335]).append(lastScore).toString(), 120, hudStart3 + Renderer.sizes[0], -1, 17, -1);
                Renderer.drawText(graphics, 1, new StringBuffer().append(GameMain.strings[346]).append(score).toString(), 120, hudStart3 + Renderer.sizes[0] + Renderer.sizes[1], -1, 17, -1);
                // A new best flashes; otherwise the line stays steady.
                if (score <= lastScore || GameMain.logicTicks % 6 >= 2) {
                    Renderer.drawText(graphics, 0, GameMain.strings[347], 120, hudStart3 + Renderer.sizes[0] + 2 * Renderer.sizes[1] + hudRow3, -1, 17, -1);
                }
                break;

            case 105:
                drawSky(graphics);
                drawMessages(graphics);
                drawHud(graphics);
                graphics.setColor(0);
                SceneManager.paintPanel(graphics, OptionMenu.menuY, OptionMenu.menuHeight);
                OptionMenu.drawItems(graphics);
                break;

            case 106:
            case 109:
            case 110:
                drawSky(graphics);
                drawMessages(graphics);
                drawHud(graphics);
                SceneManager.paintCard(graphics);
                break;

            case 111:
                drawSky(graphics);
                drawHud(graphics);
                graphics.setColor(0);
                SceneManager.paintPanel(graphics, labelY, labelTotal);
                int offsetY = 0;
                if (GameMain.logicTicks % 6 >= 2) {
                    Renderer.drawText(graphics, 0, GameMain.strings[356 + currentCourse[1]], 120, labelY + 0, -1, 17, -1);
                }
                if (currentCourse[1] == 1) {
                    offsetY = 0 + Renderer.sizes[1];
                    Renderer.drawText(graphics, 0, GameMain.strings[SceneManager.trickListIds[5 + tricksUnlocked - 1][0]], 120, labelY + offsetY, -1, 17, -1);
                }
                Renderer.drawTextBlock(graphics, textIds, lineCounts, 120, labelY + Renderer.sizes[0] + offsetY + hudHalf, 225, 1, -1, Renderer.sizes[1], 17, false);
                break;

            case 112:
                drawSky(graphics);
                drawHud(graphics);
                SceneManager.paintPanel(graphics, 53, 213);
                SceneManager.paintList(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 320 - Renderer.sizes[1], 240, Renderer.sizes[1]);
                Renderer.drawText(graphics, 1, new StringBuffer().append(tricksUnlocked * 100 / 5).append(GameMain.strings[111]).toString(), 120, 320, -1, 321, -1);
                break;

            case 114:
                drawSky(graphics);
                graphics.setColor(0);
                SceneManager.paintPanel(graphics, careerCardTop, careerCardHeight);
                int titleLine = 325;
                // The title line depends on the run score: above half the target, and above the
                // full target, each pick a later text.
                if (runScore > targetScores[worldIndex] / 2) {
                    titleLine = 326;
                }
                if (runScore > targetScores[worldIndex]) {
                    titleLine = 327;
                }
                Renderer.drawText(graphics, 0, GameMain.strings[titleLine], 120, careerCardTop + 20 + Renderer.sizes[0] * 0, -1, 17, -1);
                drawResultCard(graphics, 0, careerCardTop + 20 + Renderer.sizes[0]);
                break;

            case 115:
                drawSky(graphics);
                graphics.setColor(0);
                SceneManager.paintPanel(graphics, freeRideCardTop, freeRideCardHeight);
                int lineA = freeRideCardTop + 20 + Renderer.sizes[1] + 20;
                Renderer.drawText(graphics, 1, new StringBuffer().append(GameMain.strings[335]).append(bestScoreDisplay).toString(), 120, lineA, -1, 17, -1);
                int lineB = lineA + Renderer.sizes[1];
                Renderer.drawText(graphics, 1, new StringBuffer().append(GameMain.strings[346]).append(score).toString(), 120, lineB, -1, 17, -1);
                int lineC = lineB + (Renderer.sizes[1] + 20);
                if (score <= bestScoreDisplay || GameMain.logicTicks % 6 >= 2) {
                    Renderer.drawText(graphics, 0, GameMain.strings[(score > bestScoreDisplay ? 27 : 28) + GameData.textOffsets[3]], 120, lineC, -1, 17, -1);
                }
                break;

            case 116:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Renderer.drawSprite(7, 120, 20, 0, 0);
                Renderer.drawTextBlock(graphics, textIds, lineCounts, 120, tipY, 225, 1, -1, Renderer.sizes[1], 17, false);
                graphics.setColor(32768);
                graphics.fillRect(8 + 12, 290, 240 - 30, 10);
                graphics.setColor(65280);
                // Green progress bar 210 pixels wide. For example, 3 of 6 sprites loaded gives a
                // 105-pixel fill.
                graphics.fillRect(8 + 12, 290, (240 - 30) * Renderer.loadedCount / Renderer.totalCount, 10);
                if (Renderer.loadedCount == Renderer.totalCount) {
                    if (GameMain.logicTicks % 10 < 7) {
                        Renderer.drawText(graphics, 0, GameMain.strings[112], 120, 290 - Renderer.sizes[0], -1, 17, -1);
                    }
                } else {
                    Renderer.drawText(graphics, 0, GameMain.strings[46], 120, 290 - Renderer.sizes[0], -1, 17, -1);
                }
                break;

            case 117:
                drawSky(graphics);
                graphics.setColor(0);
                SceneManager.paintPanel(graphics, dialogY, dialogHeight);
                Renderer.drawText(graphics, 0, GameMain.strings[332], 120, dialogY + 20 - Renderer.sizes[0] / 2, -1, 17, -1);
                Renderer.drawText(graphics, 0, GameMain.strings[333], 120, dialogY + 20 + Renderer.sizes[0] / 2, -1, 17, -1);
                OptionMenu.drawItems(graphics);
                break;

            default:
                break;
        }
    }

    /**
     * Draws sky, horizon and background, then all sections from far to near, then the rider on
     * top.
     */
    private static void drawSky(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        projectPoint(0, 0, 1048576);
        // The horizon is the projection of a very distant point, raised by 50 pixels.
        final int skyHorizon = projectedY - 40 - 10;
        int skyOffset = skyScroll - (riderX << 2);
        int skyRow = skyPalette[worldIndex];
        // Six gradient bands start 20 pixels apart, each filling down to the horizon, so each band
        // overwrites the lower part of the previous one. The colour moves a sixth of the way from
        // top to bottom per band, and the loop stops once a band starts 40 pixels past the
        // horizon.
        for (int color = 0; color < 6; color++) {
            graphics.setColor(skyColorsTop[skyRow][0] + (skyColorsBottom[skyRow][0] - skyColorsTop[skyRow][0]) / 6 * color, skyColorsTop[skyRow][1] + (skyColorsBottom[skyRow][1] - skyColorsTop[skyRow][1]) / 6 * color, skyColorsTop[skyRow][2] + (skyColorsBottom[skyRow][2] - skyColorsTop[skyRow][2]) / 6 * color);
            graphics.fillRect(0, 20 * color, 240, skyHorizon + 1);
            if (20 * color > skyHorizon + 40) {
                break;
            }
        }
        graphics.setColor(skyColorsBottom[skyRow][0], skyColorsBottom[skyRow][1], skyColorsBottom[skyRow][2]);
        graphics.fillRect(0, skyHorizon, 240, 40);
        // Background tiles are 240 pixels wide and scroll at a 24th of skyOffset, which includes
        // the rider's sideways position.
        for (int tileX = skyOffset / 24 % 240 - 240; tileX < 240; tileX += 240) {
            Renderer.drawSprite(32, tileX, skyHorizon, 0, 0);
        }
        int sceneStart = distance - 1000 - 0;
        int drawIdx = currentSection;
        // drawSegment consumes the obstacle ring from the head as it walks back, so the ring order
        // must match the drawing order.
        obstacleLoop = obstacleHead;
        // sections are drawn back to front
        while (sectionStart[drawIdx] > sceneStart) {
            int prevIdx = drawIdx;
            if (--drawIdx < 0) {
                drawIdx = 9;
            }
            drawSegment(graphics, drawIdx, prevIdx);
        }
        drawRider(graphics);
    }

    /**
     * Draws one section between its near and far edges: ground fill, scenery, challenge stripes,
     * objects on the far edge, and the rail. Called far to near, so nearer parts paint over
     * farther ones.
     */
    private static void drawSegment(final Graphics graphics, final int near, final int far) {
        int nearRailBottom = 0;
        // Each step back toward the rider removes one section's worth of heading, matching the
        // extrapolation set up in buildSections.
        cameraOffset -= roadSlope;
        sectionWorldX[near] = sectionOffsetX[near] - cameraOffset;
        // Depths relative to the camera, which sits 5096 units behind the rider.
        int nearDeltaZ = sectionStart[near] - (distance - 5096);
        int farDeltaZ = sectionStart[far] - (distance - 5096);
        int nearLeftX;
        int nearLeftY;
        int nearRightX;
        if (nearDeltaZ > nearLimitZ) {
            projectPoint(sectionWorldX[near] - 320, roadBaseY + sectionHeight[near] - cameraShift, nearDeltaZ);
            nearLeftX = projectedX;
            nearLeftY = projectedY;
            projectPoint(sectionWorldX[near] + 320, roadBaseY + sectionHeight[near] - cameraShift, nearDeltaZ);
            nearRightX = projectedX;
        } else {
            // clip the near edge to the near plane
            int clipT = nearLimitZ - nearDeltaZ;
            int clipX = sectionWorldX[near] + (clipT * (sectionWorldX[far] - sectionWorldX[near]) >> 13);
            int clipY = sectionHeight[near] + (clipT * (sectionHeight[far] - sectionHeight[near]) >> 13);
            projectPoint(clipX - 320, roadBaseY + clipY - cameraShift, nearLimitZ + 1);
            nearLeftX = projectedX;
            nearLeftY = projectedY;
            projectPoint(clipX + 320, roadBaseY + clipY - cameraShift, nearLimitZ + 1);
            nearRightX = projectedX;
        }
        projectPoint(sectionWorldX[far] - 320, roadBaseY + sectionHeight[far] - cameraShift, farDeltaZ);
        int farLeftX = projectedX;
        int farLeftY = projectedY;
        projectPoint(sectionWorldX[far] + 320, roadBaseY + sectionHeight[far] - cameraShift, farDeltaZ);
        int farRightX = projectedX;
        // The ground fill is drawn only when the far edge is above the near edge on screen. It
        // spans from the far edge to 100 pixels below the near edge to cover gaps.
        if (farLeftY < nearLeftY) {
            // Steeper sections use paler bands; for example, a height change of 150 gives band 7.
            // Depth adds one step per 4096 units.
            int bandIdx = 10 - Math.abs(sectionHeight[far] - sectionHeight[near]) / 50;
            if (bandIdx < 0) {
                bandIdx = 0;
            }
            if (nearDeltaZ > nearLimitZ) {
                int shadeIdx = bandIdx + (sectionStart[near] - (distance - 1000 - 0) >> 12);
                if (shadeIdx < 0) {
                    shadeIdx = 0;
                }
                graphics.setColor(groundPalette[0][shadeIdx]);
            } else {
                graphics.setColor(groundPalette[0][bandIdx]);
            }
            graphics.fillRect(0, farLeftY, 240, nearLeftY - farLeftY + 100);
        }
        // The sign of the section's sideways change decides which side's scenery is drawn before
        // the objects and rail; the other side is drawn after them.
        if (nearDeltaZ > nearLimitZ) {
            if (sectionDeltaX[near] > 0) {
                if (sectionSpriteA[near][0] != 255) {
                    drawSectionSprite(graphics, sectionSpriteA[near][0], true, near, far, farLeftX, farLeftY, nearLeftX, nearLeftY);
                }
                if (sectionSpriteB[near][0] != 255) {
                    drawSectionSprite(graphics, sectionSpriteB[near][0], true, near, far, farLeftX, farLeftY, nearLeftX, nearLeftY);
                }
            } else {
                if (sectionSpriteA[near][1] != 255) {
                    drawSectionSprite(graphics, sectionSpriteA[near][1], false, near, far, farRightX, farLeftY, nearRightX, nearLeftY);
                }
                if (sectionSpriteB[near][1] != 255) {
                    drawSectionSprite(graphics, sectionSpriteB[near][1], false, near, far, farRightX, farLeftY, nearRightX, nearLeftY);
                }
            }
        } else {
            projectedVerts[0][1] = farLeftY;
        }
        // Career runs draw animated stripes across the road at challenge starts (forward) and ends
        // (backward).
        if (gameLevelMode == 0) {
            if ((sectionFlags[far] & 1) != 0) {
                int shadeIdx = sectionStart[far] - distance + 1000 + 0 >> 10;
                if (shadeIdx < 0) {
                    shadeIdx = 0;
                } else if (shadeIdx > depthFrames.length - 1) {
                    shadeIdx = depthFrames.length - 1;
                }
                drawRoadStripes(farLeftX, farRightX, farLeftY, depthFrames[shadeIdx], true);
            } else if ((sectionFlags[far] & 2) != 0) {
                int shadeIdx = sectionStart[far] - distance + 1000 + 0 >> 10;
                if (shadeIdx < 0) {
                    shadeIdx = 0;
                } else if (shadeIdx > depthFrames.length - 1) {
                    shadeIdx = depthFrames.length - 1;
                }
                drawRoadStripes(farLeftX, farRightX, farLeftY, depthFrames[shadeIdx], false);
            }
        }
        // Draws every ring object lying on this section's far edge, advancing the shared cursor.
        while (sectionStart[near] + 8192 == obstacleDistance[obstacleLoop]) {
            projectPoint(sectionWorldX[far] + obstacleOffset[obstacleLoop], roadBaseY - cameraShift + obstacleY[obstacleLoop], farDeltaZ);
            // Kind 0 is drawn as a sprite plus its mirrored copy one pixel to the right, sized by
            // depth.
            if (trackObjects[obstacleIndex[obstacleLoop]][0] == 0) {
                int shadeIdx = sectionStart[far] - distance + 1000 + 0 >> 10;
                if (shadeIdx < 0) {
                    shadeIdx = 0;
                } else if (shadeIdx > depthFrames.length - 1) {
                    shadeIdx = depthFrames.length - 1;
                }
                int depthFrame = depthFrames[shadeIdx];
                Renderer.drawSprite(148 + depthFrame, projectedX, projectedY, 0, 0);
                Renderer.drawSprite(148 + depthFrame, projectedX + 1, projectedY, 0, 2);
            } else if (trackObjects[obstacleIndex[obstacleLoop]][0] == 9) {
                if (obstacleChallenge[obstacleLoop] == activeChallenge) {
                    int keepX = projectedX;
                    int keepY = projectedY;
                    projectPoint(sectionWorldX[far] + obstacleOffset[obstacleLoop] + 90, roadBaseY - cameraShift - 180 + obstacleY[obstacleLoop], farDeltaZ);
                    int shadeIdx = sectionStart[far] - distance + 1000 + 0 >> 10;
                    if (shadeIdx < 0) {
                        shadeIdx = 0;
                    } else if (shadeIdx > depthFrames.length - 1) {
                        shadeIdx = depthFrames.length - 1;
                    }
                    drawGate(depthFrames[shadeIdx], keepX, keepY, projectedY);
                }
            } else if (trackObjects[obstacleIndex[obstacleLoop]][0] == 8) {
                if (obstacleChallenge[obstacleLoop] == activeChallenge && !obstacleHit[obstacleLoop]) {
                    int shadeIdx = sectionStart[far] - distance + 1000 + 0 >> 10;
                    if (shadeIdx < 0) {
                        shadeIdx = 0;
                    } else if (shadeIdx > depthFrames.length - 1) {
                        shadeIdx = depthFrames.length - 1;
                    }
                    Renderer.drawSprite(250 + depthFrames[shadeIdx], projectedX, projectedY, 0, 0);
                }
            } else if (trackObjects[obstacleIndex[obstacleLoop]][0] <= 10 && far != currentSection && (trackObjects[obstacleIndex[obstacleLoop]][0] != 7 && trackObjects[obstacleIndex[obstacleLoop]][0] != 10 || obstacleChallenge[obstacleLoop] == activeChallenge)) {
                int nextIdx = far + 1;
                if (nextIdx >= 10) {
                    nextIdx = 0;
                }
                drawSectionObjects(graphics, trackObjects[obstacleIndex[obstacleLoop]][0], far, nextIdx, obstacleOffset[obstacleLoop]);
            }
            obstacleLoop++;
            if (obstacleLoop >= 20) {
                obstacleLoop = 0;
            }
        }
        // A rail is drawn as a 10-unit-wide top made of two triangles, with supports from the rail
        // height down to the ground at each end.
        if (sectionRailX[near] <= 320 && sectionRailX[far] <= 320) {
            projectPoint(sectionWorldX[far] + sectionRailX[far] - 5, roadBaseY - cameraShift + sectionRailY[far], farDeltaZ);
            int ax1 = projectedX;
            int ay1 = projectedY;
            projectPoint(sectionWorldX[far] + sectionRailX[far] + 5, roadBaseY - cameraShift + sectionRailY[far], farDeltaZ);
            int ax2 = projectedX;
            projectPoint(sectionWorldX[far] + sectionRailX[far] - 5, roadBaseY - cameraShift + sectionHeight[far], farDeltaZ);
            int ay2 = projectedY;
            if (ay1 < 320) {
                int bx1;
                int by1;
                int bx2;
                if (nearDeltaZ > nearLimitZ) {
                    projectPoint(sectionWorldX[near] + sectionRailX[near] - 5, roadBaseY - cameraShift + sectionRailY[near], nearDeltaZ);
                    bx1 = projectedX;
                    by1 = projectedY;
                    projectPoint(sectionWorldX[near] + sectionRailX[near] + 5, roadBaseY - cameraShift + sectionRailY[near], nearDeltaZ);
                    bx2 = projectedX;
                    projectPoint(sectionWorldX[near] + sectionRailX[near] - 5, roadBaseY - cameraShift + sectionHeight[near], nearDeltaZ);
                    nearRailBottom = projectedY;
                } else {
                    int clipD = nearLimitZ - nearDeltaZ;
                    int clipXa = sectionWorldX[near] + sectionRailX[near] + (clipD * (sectionRailX[far] - sectionRailX[near]) >> 13);
                    int clipYa = sectionRailY[near] + (clipD * (sectionRailY[far] - sectionRailY[near]) >> 13);
                    projectPoint(clipXa - 5, roadBaseY + clipYa - cameraShift, nearLimitZ + 1);
                    bx1 = projectedX;
                    by1 = projectedY;
                    projectPoint(clipXa + 5, roadBaseY + clipYa - cameraShift, nearLimitZ + 1);
                    bx2 = projectedX;
                    if (ay1 < by1) {
                        int gap = 320 - ay1;
                        int span = by1 + gap;
                        by1 = 320;
                        bx2 = ax2 + bx2 * gap / span;
                        bx1 = ax1 + bx1 * gap / span;
                    }
                }
                // Rail colours use the same depth step as the scenery.
                int stripeIdx = sectionStart[near] - (distance - 1000 - 0) >> 12;
                if (stripeIdx < 0) {
                    stripeIdx = 0;
                }
                int paletteRow;
                if (nearDeltaZ > nearLimitZ) {
                    paletteRow = colorPalette[7][stripeIdx];
                } else {
                    paletteRow = colorPalette[7][0];
                }
                Renderer.fillTriangle(graphics, ax1, ay1, ax2, ay1, bx1, by1, paletteRow);
                Renderer.fillTriangle(graphics, ax2, ay1, bx1, by1, bx2, by1, paletteRow);
                if (nearDeltaZ > nearLimitZ) {
                    graphics.setColor(colorPalette[5][stripeIdx]);
                    graphics.fillRect(ax1, ay1, ax2 - ax1, ay2 - ay1);
                    graphics.fillRect(bx1, by1, bx2 - bx1, nearRailBottom - by1);
                } else {
                    graphics.setColor(colorPalette[5][0]);
                    graphics.fillRect(ax1, ay1, ax2 - ax1, ay2 - ay1);
                }
            }
        }
        if (nearDeltaZ > nearLimitZ) {
            if (sectionDeltaX[near] > 0) {
                if (sectionSpriteA[near][1] != 255) {
                    drawSectionSprite(graphics, sectionSpriteA[near][1], false, near, far, farRightX, farLeftY, nearRightX, nearLeftY);
                }
                if (sectionSpriteB[near][1] != 255) {
                    drawSectionSprite(graphics, sectionSpriteB[near][1], false, near, far, farRightX, farLeftY, nearRightX, nearLeftY);
                }
            } else {
                if (sectionSpriteA[near][0] != 255) {
                    drawSectionSprite(graphics, sectionSpriteA[near][0], true, near, far, farLeftX, farLeftY, nearLeftX, nearLeftY);
                }
                if (sectionSpriteB[near][0] != 255) {
                    drawSectionSprite(graphics, sectionSpriteB[near][0], true, near, far, farLeftX, farLeftY, nearLeftX, nearLeftY);
                }
            }
        }
    }

    /**
     * Projects a scenery shape on one road edge of a section. Slots 0 and 1 of projectedVerts hold
     * the far and near edge points, and the shape's own vertices follow from slot 2.
     */
    private static void drawSectionSprite(final Graphics graphics, final int spriteIdx, final boolean leftSide, final int near, final int far, final int ptAX, final int ptAY, final int ptBX, final int ptBY) {
        projectedVerts[0][0] = ptAX;
        projectedVerts[0][1] = ptAY;
        projectedVerts[1][0] = ptBX;
        projectedVerts[1][1] = ptBY;
        for (int v = sceneryVerts[spriteIdx].length - 1; v >= 0; v--) {
            // A vertex's depth offset interpolates the section's sideways offset and height. Its x
            // is mirrored on the right side and then pushed out to the road edge at ±320.
            int px = ((sectionWorldX[far] - sectionWorldX[near]) * sceneryVerts[spriteIdx][v][2] >> 13) + sectionWorldX[near] + (leftSide ? sceneryVerts[spriteIdx][v][0] : -sceneryVerts[spriteIdx][v][0]);
            int py = ((sectionHeight[far] - sectionHeight[near]) * sceneryVerts[spriteIdx][v][2] >> 13) + sectionHeight[near] + sceneryVerts[spriteIdx][v][1];
            projectPoint(px + (leftSide ? -320 : 320), roadBaseY + py - cameraShift, sectionStart[near] - (distance - 5096) + sceneryVerts[spriteIdx][v][2]);
            projectedVerts[v + 2][0] = projectedX;
            projectedVerts[v + 2][1] = projectedY;
        }
        int shade = sectionStart[near] - (distance - 1000 - 0) >> 12;
        if (shade < 0) {
            shade = 0;
        }
        for (int line = 0; line < sceneryShapes[spriteIdx].length; line++) {
            switch (sceneryShapes[spriteIdx][line][0]) {
                case 0:
                    graphics.setColor(colorPalette[sceneryShapes[spriteIdx][line][3]][shade]);
                    graphics.drawLine(projectedVerts[sceneryShapes[spriteIdx][line][1]][0], projectedVerts[sceneryShapes[spriteIdx][line][1]][1], projectedVerts[sceneryShapes[spriteIdx][line][2]][0], projectedVerts[sceneryShapes[spriteIdx][line][2]][1]);
                    break;

                case 1:
                    graphics.setColor(colorPalette[sceneryShapes[spriteIdx][line][3]][shade]);
                    // Rectangle corners swap on the right side because x is mirrored there.
                    if (leftSide) {
                        graphics.fillRect(projectedVerts[sceneryShapes[spriteIdx][line][1]][0], projectedVerts[sceneryShapes[spriteIdx][line][1]][1], projectedVerts[sceneryShapes[spriteIdx][line][2]][0] - projectedVerts[sceneryShapes[spriteIdx][line][1]][0] + 1, projectedVerts[sceneryShapes[spriteIdx][line][2]][1] - projectedVerts[sceneryShapes[spriteIdx][line][1]][1] + 1);
                    } else {
                        graphics.fillRect(projectedVerts[sceneryShapes[spriteIdx][line][2]][0], projectedVerts[sceneryShapes[spriteIdx][line][1]][1], projectedVerts[sceneryShapes[spriteIdx][line][1]][0] - projectedVerts[sceneryShapes[spriteIdx][line][2]][0] + 1, projectedVerts[sceneryShapes[spriteIdx][line][2]][1] - projectedVerts[sceneryShapes[spriteIdx][line][1]][1] + 1);
                    }
                    break;

                case 2:
                    Renderer.fillTriangle(graphics, projectedVerts[sceneryShapes[spriteIdx][line][1]][0], projectedVerts[sceneryShapes[spriteIdx][line][1]][1], projectedVerts[sceneryShapes[spriteIdx][line][2]][0], projectedVerts[sceneryShapes[spriteIdx][line][2]][1], projectedVerts[sceneryShapes[spriteIdx][line][3]][0], projectedVerts[sceneryShapes[spriteIdx][line][3]][1], colorPalette[sceneryShapes[spriteIdx][line][4]][shade]);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Projects and fills an object model placed shiftX from the road centre, interpolating each
     * vertex across the section by its depth offset.
     */
    private static void drawSectionObjects(final Graphics graphics, final int spriteIdx, final int near, final int far, final int shiftX) {
        for (int v = 0; v < objectVerts[spriteIdx].length; v++) {
            int px = ((sectionWorldX[far] - sectionWorldX[near]) * objectVerts[spriteIdx][v][2] >> 13) + sectionWorldX[near] + objectVerts[spriteIdx][v][0];
            int py = ((sectionHeight[far] - sectionHeight[near]) * objectVerts[spriteIdx][v][2] >> 13) + sectionHeight[near] + objectVerts[spriteIdx][v][1];
            projectPoint(shiftX + px, roadBaseY + py - cameraShift, sectionStart[near] - (distance - 5096) + objectVerts[spriteIdx][v][2]);
            projectedVerts[v][0] = projectedX;
            projectedVerts[v][1] = projectedY;
        }
        int shade = sectionStart[near] - (distance - 1000 - 0) >> 12;
        if (shade < 0) {
            shade = 0;
        }
        int order;
        // With two face orders, the order drawn first depends on the screen order of vertices 0
        // and 1; the passes then alternate between the orders.
        if (objectFaces[spriteIdx].length == 2) {
            if (projectedVerts[0][0] < projectedVerts[1][0]) {
                order = 1;
            } else {
                order = 0;
            }
        } else {
            order = 0;
        }
        for (int pass = objectFaces[spriteIdx].length; pass > 0; pass--) {
            for (int k = 0; k < objectFaces[spriteIdx][order].length; k++) {
                Renderer.fillTriangle(graphics, projectedVerts[objectFaces[spriteIdx][order][k][0]][0], projectedVerts[objectFaces[spriteIdx][order][k][0]][1], projectedVerts[objectFaces[spriteIdx][order][k][1]][0], projectedVerts[objectFaces[spriteIdx][order][k][1]][1], projectedVerts[objectFaces[spriteIdx][order][k][2]][0], projectedVerts[objectFaces[spriteIdx][order][k][2]][1], colorPalette[objectFaces[spriteIdx][order][k][3]][shade]);
            }
            order = 1 - order;
        }
    }

    /**
     * Draws the rider and, in balance or rail mode, the balance meter with a marker at the current
     * balance.
     */
    private static void drawRider(final Graphics graphics) {
        riderFlip = (riderFrame & 0x100) == 0 ? 0 : 2;
        // Odd spin counts leave the rider turned around, so the mirror flag is inverted.
        if (spinTotal % 2 == 1) {
            riderFlip = (riderFrame & 0x100) == 0 ? 2 : 0;
        }
        Renderer.drawSprite(riderSprites[SceneManager.riderIndex] + (riderFrame & 0xff), riderScreenX, riderScreenY, 0, riderFlip);
        if (gameMode == 10) {
            // Vertical meter marker; for example, balance 2048 places it halfway down the bar.
            int fill = pressBarH * balance / 4096;
            // Near the right screen edge the meter moves to the rider's left.
            if (riderScreenX > 185) {
                Renderer.drawSprite(220, riderScreenX - 30, riderScreenY - pressBarH / 2, 0, 0);
                graphics.setColor(0);
                graphics.fillRect(riderScreenX - 30 - pressBarW / 2, riderScreenY - pressBarH + fill, pressBarW, 3);
                graphics.setColor(0xffff00);
                graphics.fillRect(riderScreenX - 30 - pressBarW / 2 + 1, riderScreenY - pressBarH + fill + 1, pressBarW - 2, 1);
            } else {
                Renderer.drawSprite(220, riderScreenX + 30, riderScreenY - pressBarH / 2, 0, 0);
                graphics.setColor(0);
                graphics.fillRect(riderScreenX + 30 - pressBarW / 2, riderScreenY - pressBarH + fill, pressBarW, 3);
                graphics.setColor(0xffff00);
                graphics.fillRect(riderScreenX + 30 - pressBarW / 2 + 1, riderScreenY - pressBarH + fill + 1, pressBarW - 2, 1);
            }
        } else if (gameMode == 7 || gameMode == 8) {
            // Horizontal rail meter below the rider, with the marker positioned the same way.
            int fill = grindBarW * balance / 4096;
            Renderer.drawSprite(221, riderScreenX, riderScreenY + 20, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(riderScreenX - grindBarW / 2 + fill, riderScreenY + 20 - grindBarH / 2, 3, grindBarH);
            graphics.setColor(0xffff00);
            graphics.fillRect(riderScreenX - grindBarW / 2 + fill + 1, riderScreenY + 20 - grindBarH / 2 + 1, 1, grindBarH - 2);
        }
    }

    /**
     * Starts an animation on its first frame; animDone stays false until advanceAnim wraps past
     * the last frame.
     */
    private static void startAnim(final int anim, final int steps) {
        animIndex = anim;
        animTicks = 0;
        animStep = steps;
        animDone = false;
        riderFrame = animTable[animIndex][1];
    }

    /**
     * Advances by the ticks of this update and wraps at the end, setting animDone. For example,
     * row {3, 7, 8} shows frame 7 for ticks 0 to 2 and frame 8 for ticks 3 to 5; at tick 6 it
     * wraps to frame 7 with animDone set.
     */
    private static void advanceAnim() {
        animTicks += GameMain.frameSkip * 30 / 30;
        animStep = animTicks / animTable[animIndex][0];
        if (animStep >= animTable[animIndex].length - 1) {
            animDone = true;
            animTicks -= (animTable[animIndex].length - 1) * animTable[animIndex][0];
            animStep = animTicks / animTable[animIndex][0];
        }
        riderFrame = animTable[animIndex][animStep + 1];
    }

    /**
     * Samples the projected size of a fixed offset every 1024 units of depth from the rider's
     * depth. Each sample is compared with the rider-depth size to pick a level. For example, at
     * depth 10216 the size ratio is about 498 per thousand, which gives level 4.
     */
    private static void buildDepthFrames() {
        int sampleZ = 5096;
        int slot = 0;
        depthFrames = new int[55];
        projectPoint(1000, 0, 5096);
        int baseX = projectedX - 120;
        int level = 0;
        while (sampleZ <= 60000) {
            // Levels stop updating once level 10 is reached; the last level can still reach 11
            // from the step before.
            if (level < 10) {
                projectPoint(1000, 0, sampleZ);
                int ratio = (projectedX - 120) * 1000 / baseX;
                while (level < 11 && ratio <= depthFrameRatios[level + 1]) {
                    level++;
                }
            }
            sampleZ += 1024;
            depthFrames[slot] = level;
            slot++;
        }
        // Slots beyond the last sample repeat its level.
        while (slot < depthFrames.length) {
            depthFrames[slot] = depthFrames[slot - 1];
            slot++;
        }
    }

    /**
     * Reads a track: an ignored int, the segment count and segments (six ints and two shorts
     * each), then the object rows and rail rows, each list preceded by its short count.
     */
    private static void loadTrack(int trackIndex) {
        DataInputStream dataInputStream = null;
        try {
            InputStream inputStream = Amped.instance.getClass()
                    .getResourceAsStream(new StringBuffer().append(resourcePrefix).append("_").append(trackIndex).toString());
            dataInputStream = new DataInputStream(inputStream);
            dataInputStream.readInt();
            segmentCount = dataInputStream.readShort();
            segmentStart = new int[segmentCount];
            segmentLength = new int[segmentCount];
            segmentCurve = new int[segmentCount];
            slopeAccel = new int[segmentCount];
            slopeMin = new int[segmentCount];
            slopeMax = new int[segmentCount];
            segmentLayers = new short[segmentCount][2];
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentStart[seg] = dataInputStream.readInt();
                segmentLength[seg] = dataInputStream.readInt();
                segmentCurve[seg] = dataInputStream.readInt();
                slopeAccel[seg] = dataInputStream.readInt();
                slopeMin[seg] = dataInputStream.readInt();
                slopeMax[seg] = dataInputStream.readInt();
                segmentLayers[seg][0] = dataInputStream.readShort();
                segmentLayers[seg][1] = dataInputStream.readShort();
            }
            short segCount;
            trackObjects = new int[segCount = dataInputStream.readShort()][6];
            for (int s = 0; s < segCount; s++) {
                for (int f = 0; f < 6; f++) {
                    trackObjects[s][f] = dataInputStream.readInt();
                }
            }
            short curveCount;
            railTable = new int[curveCount = dataInputStream.readShort()][6];
            for (int c = 0; c < curveCount; c++) {
                for (int f = 0; f < 6; f++) {
                    railTable[c][f] = dataInputStream.readInt();
                }
            }
        } catch (Exception e) {
            try {
                dataInputStream.close();
            } catch (Exception e2) {
            }
        }
        try {
            dataInputStream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Shifts the key history by one, drops the oldest key and stamps the time used for the 350 ms
     * expiry.
     */
    private static void pushCommand(int command) {
        for (int k = commandHistory.length - 1; k > 0; k--) {
            commandHistory[k] = commandHistory[k - 1];
        }
        commandHistory[0] = command;
        lastCommandTime = System.currentTimeMillis();
    }

    /**
     * True when the newest keys equal the trick's sequence, newest first. For example, {4, 0}
     * matches when key 4 was pressed last and key 0 just before it.
     */
    private static boolean matchCommand(int cmd) {
        boolean matched = true;
        for (int k = 0; k < trickKeys[cmd].length; k++) {
            if (commandHistory[k] != trickKeys[cmd][k]) {
                matched = false;
                break;
            }
        }
        return matched;
    }

    /**
     * Handles a key event for the current screen; on the race screen, keys 0 to 4 feed the trick
     * key history.
     */
    public static void onKey(int key) {
        switch (GameMain.screen) {
            case 101:
                if (key >= 0 && key <= 4) {
                    pushCommand(key);
                }
                break;

            case 105:
                if (key == 6) {
                    GameMain.setScreen(101);
                } else {
                    OptionMenu.handleInput();
                    if (OptionMenu.done) {
                        if (OptionMenu.selected == resumeIdx) {
                            GameMain.setScreen(101);
                            GameData.save(2);
                        } else if (OptionMenu.selected == quitIdx) {
                            GameMain.setScreen(106);
                        } else if (OptionMenu.selected == stopIdx) {
                            GameMain.setScreen(110);
                        } else if (OptionMenu.selected == trickListIdx) {
                            GameMain.setScreen(112);
                        }
                    } else if (OptionMenu.changed) {
                        if (OptionMenu.selected == soundIdx) {
                            MusicPlayer.musicEnabled = OptionMenu.itemIndices[soundIdx] != 0;
                        } else if (GameCanvas.hapticsEnabled && OptionMenu.selected == vibrationIdx) {
                            // Vibration option index 1 means off; turning it on vibrates once as
                            // feedback.
                            GameCanvas.vibrationEnabled = OptionMenu.itemIndices[vibrationIdx] != 1;
                            GameData.save(2);
                            if (GameCanvas.vibrationEnabled) {
                                GameCanvas.vibrate();
                            }
                        }
                    }
                }
                break;

            case 106:
                if (key == 6) {
                    GameMain.setScreen(101);
                } else {
                    SceneManager.handleCardInput();
                    if (SceneManager.cardConfirmed) {
                        if (SceneManager.cardSelectYes) {
                            SceneManager.pendingScene = 3;
                            GameMain.setScreen(99);
                        } else {
                            GameMain.setScreen(101);
                        }
                    }
                }
                break;

            case 109:
                if (key == 6) {
                    GameMain.setScreen(101);
                } else {
                    SceneManager.handleCardInput();
                    if (SceneManager.cardConfirmed) {
                        if (SceneManager.cardSelectYes) {
                            selectCourse(activeChallenge, false);
                            GameMain.setScreen(101);
                        } else {
                            GameMain.setScreen(101);
                        }
                    }
                }
                break;

            case 110:
                if (key == 6) {
                    GameMain.setScreen(101);
                } else {
                    SceneManager.handleCardInput();
                    if (SceneManager.cardConfirmed) {
                        if (SceneManager.cardSelectYes) {
                            activeChallenge = -1;
                            offeredChallenge = -1;
                            GameMain.setScreen(101);
                        } else {
                            GameMain.setScreen(101);
                        }
                    }
                }
                break;

            case 112:
                if (key == 6) {
                    GameMain.setScreen(101);
                } else {
                    SceneManager.scrollList();
                }
                break;

            case 114:
                if (GameCanvas.consumeKey((byte) 4, false) || GameCanvas.consumeKey((byte) 5, false)) {
                    // Clearing both sides of the current slope at the current stage advances the
                    // stage. Past stage 4, it leads to the scene reserved for the last stage.
                    if (allRaceStagesCleared() && raceStage == SceneManager.selectedSlope) {
                        raceStage++;
                        if (raceStage > 4) {
                            raceStage = 4;
                            SceneManager.pendingScene = 20;
                        } else {
                            SceneManager.pendingScene = 19;
                        }
                        GameMain.setScreen(99);
                    } else if (currentCourseCleared()) {
                        SceneManager.pendingScene = 4;
                        SceneManager.slopeChanged = true;
                        GameMain.setScreen(99);
                    } else {
                        GameMain.setScreen(117);
                    }
                }
                break;

            case 117:
                OptionMenu.handleInput();
                if (OptionMenu.done) {
                    // Option 0 restarts the track from its beginning; option 1 returns to the
                    // slope scene, or to the free-ride scene.
                    if (OptionMenu.selected == 0) {
                        resetScoreState();
                        activeChallenge = -1;
                        offeredChallenge = -1;
                        runScore = 0;
                        resetRun(0, false);
                        GameMain.setScreen(101);
                    } else if (OptionMenu.selected == 1) {
                        if (gameLevelMode == 0) {
                            SceneManager.pendingScene = 4;
                            SceneManager.slopeChanged = true;
                        } else {
                            SceneManager.pendingScene = 5;
                        }
                        GameMain.setScreen(99);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts challenge course: loads its type, timer and targets, resets score and HUD slide, and
     * restores the run score saved at the offer.
     */
    private static void selectCourse(int course, boolean resetCar) {
        activeChallenge = course;
        currentCourse = courseLayouts[worldIndex][course];
        courseType = currentCourse[0];
        // The time field is in seconds; the timer runs at 30 ticks per second.
        courseTimeLeft = currentCourse[2] * 30;
        score = 0;
        switch (courseType) {
            case 0:
                targetPoints = currentCourse[4];
                break;

            case 1:
                bonusMask = 0;
                bonusCounter = 0;
                bonusDone = 0;
                bonusMask = bonusMasks[currentCourse[5]];
                bonusLabel = bonusLabels[currentCourse[5]];
                targetPoints = currentCourse[4];
                break;

            case 2:
                itemsCollected = 0;
                targetItems = currentCourse[4];
                break;

            case 3:
                objectives = 0;
                targetObjectives = currentCourse[4];
                break;

            case 4:
                objectives = 0;
                targetPoints = currentCourse[4];
                targetObjectives = currentCourse[5];
                gatesPassed = 0;
                break;

            default:
                break;
        }
        resetScoreState();
        resetHudSlide();
        if (resetCar) {
            offeredChallenge = course;
        }
        runScore = runScoreAtOffer;
        // From the offer dialog the run continues in place. Otherwise the run restarts two
        // sections past the challenge's start position.
        if (GameMain.screen != 102) {
            resetRun(currentCourse[3] + 16384, resetCar);
        }
    }

    /**
     * Restarts the rider at startPos along the lap, clearing motion, rails and the obstacle ring
     * before rebuilding the sections.
     */
    private static void resetRun(int startPos, boolean resetCar) {
        currentSegmentIndex = 0;
        int segIdx = 0;
        // Finds the segment containing startPos so currentSegmentIndex is right before the first
        // update.
        while (segmentStart[segIdx] + segmentLength[segIdx] <= startPos) {
            segIdx++;
            currentSegmentIndex++;
        }
        steerSpeed = 0;
        verticalSpeed = 0;
        speed = 0;
        penaltyTimer = 0;
        airborne = false;
        canCollide = true;
        inChallengeZone = false;
        gameMode = 0;
        startAnim(0, 0);
        railX = 0;
        prevRailY = 0;
        railY = 0;
        riderFrame = 3;
        distance = startPos + trackLength;
        prevDistance = distance;
        trackX = 0;
        riderX = 0;
        riderPrevX = riderX;
        for (int k = 0; k < obstacleIndex.length; k++) {
            obstacleIndex[k] = 0;
        }
        for (int k = 0; k < obstacleDistance.length; k++) {
            obstacleDistance[k] = 0;
        }
        obstacleHead = 19;
        // The head slot starts at the largest distance, so the ring walk in checkObstacles passes
        // it without a contact until new objects fill the slots before it.
        obstacleDistance[obstacleHead] = Integer.MAX_VALUE;
        nextObjectIdx = 0;
        railIndex = 0;
        railProgress = 0;
        score = 0;
        buildSections(true);
        // With resetCar the camera tilt and rider height snap to the ground at once instead of
        // easing.
        if (resetCar) {
            cameraYCurrent = 0;
            roadBaseY = 160 - groundY;
            riderY = groundY;
            riderPrevY = riderY;
        }
    }

    /**
     * Clears the open combo. For bonus courses the committed bonus is reset to what has been
     * banked.
     */
    private static void resetScoreState() {
        currentTrick = -1;
        scoreAccum = 0;
        comboCount = 0;
        cheerTimer = -1;
        scoreDisplay = 0;
        if (courseType == 1) {
            bonusCounter = bonusDone;
        }
    }

    /**
     * Adds points to the open combo. For bonus courses, tricks whose bit is set in bonusMask also
     * add to the pending bonus.
     */
    private static void addScore(int bit, int amount) {
        scoreAccum += amount;
        scoreDisplay = scoreAccum;
        if (courseType == 1 && (bonusMask & 1 << bit) != 0) {
            bonusDone += amount;
        }
    }

    /**
     * Adds a trick name to the two-line combo text and raises the multiplier. The first trick sets
     * 1.0, and each later one adds a tenth of the gap to 4.0, capped at 3.0: 10, 13, 15, 17 and so
     * on.
     */
    private static void pushMessage(int messageIndex, boolean addAmount) {
        cheerTimer = -1;
        if (comboCount == 0) {
            comboMultiplier = 10;
        } else {
            comboMultiplier += (40 - comboMultiplier) / 10;
        }
        if (comboMultiplier > 30) {
            comboMultiplier = 30;
        }
        // A new trick after a closed combo starts from empty text and zero points.
        if (messageEnded) {
            scoreAccum = 0;
            for (int k = 0; k < 2; k++) {
                hudMessages[k] = null;
            }
        }
        int slot;
        // The older line moves up and the new text takes the bottom line, prefixed with "+ " when
        // chaining.
        for (slot = 0; slot < 1; slot++) {
            hudMessages[slot] = hudMessages[slot + 1];
        }
        if (comboCount == 0) {
            hudMessages[slot] = GameMain.strings[58 + messageIndex];
        } else {
            hudMessages[slot] = new StringBuffer().append("+ ").append(GameMain.strings[58 + messageIndex]).toString();
        }
        comboCount++;
        messageVisible = true;
        messageEnded = false;
        if (addAmount) {
            addScore(messageIndex, trickPoints[messageIndex]);
        }
    }

    private static void markMessageTime() {
        if (!messageEnded) {
            messageTime = System.currentTimeMillis();
        }
    }

    /**
     * Banks the open combo: points times the multiplier in tenths. For example, 500 points at
     * multiplier 15 adds 750. Records for combo length, combo points and score are updated here.
     */
    private static void finishRun() {
        int gained = scoreAccum * comboMultiplier / 10;
        score += gained;
        runScore += gained;
        if (courseType == 1) {
            bonusCounter = bonusDone;
        }
        if (comboCount > SceneManager.longestCombo) {
            SceneManager.longestCombo = comboCount;
        }
        if (gained > SceneManager.bestCombo) {
            SceneManager.bestCombo = gained;
        }
        if (comboCount >= 12) {
            SceneManager.recordFlags[1] = true;
        }
        if (score >= 25000) {
            SceneManager.recordFlags[2] = true;
        }
    }

    /**
     * Closes the combo, banking it only when finish is true. For bonus courses an unbanked pending
     * bonus is dropped.
     */
    private static void endMessage(boolean finish) {
        if (finish) {
            finishRun();
        }
        if (!messageEnded) {
            messageTime = System.currentTimeMillis();
        }
        messageEnded = true;
        comboCount = 0;
        cheerTimer = -1;
        if (courseType == 1) {
            bonusDone = bonusCounter;
        }
    }

    /**
     * Draws the open combo's points as digit sprites centred on the screen, with the trick lines
     * above and the multiplier after them.
     */
    private static void drawMessages(final Graphics graphics) {
        int[] digits = new int[8];
        if (messageVisible && scoreDisplay > 0) {
            int digitIdx = 0;
            int totalWidth = 0;
            int scoreLeft = scoreDisplay;
            // Digits fill the eight-slot array from the right, so scores up to eight digits fit.
            while (scoreLeft > 0) {
                digits[7 - digitIdx] = scoreLeft % 10;
                totalWidth += Renderer.metrics[digits[7 - digitIdx] + 196][3];
                scoreLeft /= 10;
                digitIdx++;
            }
            int drawX = (240 - totalWidth) / 2;
            if (cheerTimer == -1) {
                for (int k = 0; k < digitIdx; k++) {
                    // Digits of a closed combo blink between two styles each tick.
                    Renderer.drawSpriteClipped(196 + digits[8 - digitIdx + k], drawX, 101, messageEnded ? GameMain.logicTicks & 1 : 1, 0, 0, 320);
                    drawX += Renderer.metrics[196 + digits[8 - digitIdx + k]][3];
                }
            } else {
                // During the chaining window, the dividing line between the two digit styles
                // slides down over the digit height in 30 ticks.
                int slide = digitHeight * cheerTimer / 30;
                for (int k = 0; k < digitIdx; k++) {
                    Renderer.drawSpriteClipped(196 + digits[8 - digitIdx + k], drawX, 101, 1, 0, 0, 101 + slide);
                    Renderer.drawSpriteClipped(196 + digits[8 - digitIdx + k], drawX, 101, 0, 0, 101 + slide, 320);
                    drawX += Renderer.metrics[196 + digits[8 - digitIdx + k]][3];
                }
            }
            int lineY = 97 - Renderer.sizes[0] * 2;
            for (int k = 0; k < 2; k++) {
                // During a challenge only the newest trick line is shown.
                if (hudMessages[k] != null && (activeChallenge == -1 || k == 1)) {
                    Renderer.drawText(graphics, 0, hudMessages[k], 120, lineY, 0, 17, -1);
                }
                lineY += Renderer.sizes[0];
            }
            if (comboMultiplier > 10) {
                // The multiplier is shown as whole and tenths; for example, 15 becomes 1.5.
                Renderer.drawText(graphics, 0, new StringBuffer().append("").append(comboMultiplier / 10).append(".").append(comboMultiplier % 10).toString(), drawX, 101 + digitHeight - 2, 0, 68, -1);
            }
        }
    }

    private static void drawHud(final Graphics graphics) {
        if (GameMain.screen == 101 || GameMain.screen == 113) {
            if (gameLevelMode == 1) {
                drawHudLabel(graphics, 5, 5, 0, String.valueOf(score), 0, 0, true, true);
            } else {
                drawRunScoreBar(graphics);
                if (gameLevelMode == 0 && GameMain.screen == 101 && inChallengeZone && offeredChallenge == -1 && (GameMain.logicTicks & 3) != 0) {
                    drawWarning(graphics);
                }
                if (activeChallenge != -1) {
                    if (courseType == 4 || courseType == 3) {
                        drawHudLabel(graphics, 231 + hudSlideY, hudPadding, 0, new StringBuffer().append(objectives).append(" / ").append(targetObjectives).toString(), 305, 0, false, false);
                    }
                    if (courseType == 4 || courseType == 0) {
                        drawHudLabel(graphics, 9 - hudSlideY, hudPadding, 0, String.valueOf(targetPoints), 304, 256, true, false);
                    }
                    if (courseType == 2) {
                        drawHudLabel(graphics, 9 - hudSlideY, hudPadding, 0, new StringBuffer().append(itemsCollected).append(" / ").append(targetItems).toString(), 304, 0, true, false);
                    }
                    drawHudLabel(graphics, 5 - hudSlideX, 5, 0, String.valueOf(score), 0, 0, true, true);
                    // Seconds are rounded up and padded to two digits. For example, 75 ticks left
                    // gives 105 / 30 = 3, shown as 0:03.
                    if (courseTimeLeft + 30 >= 300) {
                        drawHudLabel(graphics, 240 + hudSlideX - 5, 5, 0, new StringBuffer().append("0:").append((courseTimeLeft + 30) / 30).toString(), 306, 0, false, true);
                    } else {
                        drawHudLabel(graphics, 240 + hudSlideX - 5, 5, 0, new StringBuffer().append("0:0").append((courseTimeLeft + 30) / 30).toString(), 306, 0, false, true);
                    }
                    if (courseType == 1) {
                        drawBonusBar(graphics, 45 - hudSlideZ);
                    }
                }
            }
        }
        // Halving on every paint slides the HUD in quickly without a separate timer.
        if (hudSlideX > 0) {
            hudSlideX /= 2;
        }
        if (hudSlideY > 0) {
            hudSlideY /= 2;
        }
        if (hudSlideZ > 0) {
            hudSlideZ /= 2;
        }
    }

    private static void drawBonusBar(final Graphics graphics, final int barY) {
        Renderer.drawSprite(264, 120, barY, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(92, barY, 55, 3);
        graphics.setClip(92, barY, 55, 3);
        graphics.setColor(6316128);
        // Grey shows the pending bonus and yellow the committed bonus, both scaled to 55 pixels.
        // For example, 300 of 600 fills 27 pixels.
        graphics.fillRect(92, barY, bonusDone * 55 / targetPoints, 3);
        graphics.setColor(0xffff00);
        graphics.fillRect(92, barY, bonusCounter * 55 / targetPoints, 3);
        graphics.setClip(0, 0, 240, 320);
        Renderer.drawText(graphics, 1, GameMain.strings[bonusLabel], 120, barY - Renderer.sizes[1], 0, 17, -1);
    }

    private static void drawHudLabel(final Graphics graphics, final int x, final int y, final int unit, final String text, final int iconId, final int anchor, final boolean leftAlign, final boolean bigFont) {
        int fontId = bigFont ? 262 : 263;
        byte gap = Renderer.sizes[unit];
        int textW = Renderer.metrics[fontId][3] - Renderer.metrics[fontId][5] - 7;
        Renderer.drawSprite(fontId, x, y, 0, leftAlign ? 0 : 2);
        Renderer.drawText(graphics, unit, text, leftAlign ? x + textW : x - 21, y + (Renderer.offsets[unit] >> 2), 0, 24 | anchor, -1);
        if (iconId > 0) {
            Renderer.drawSprite(iconId, leftAlign ? x + textW + 15 : x - textW - 15, y + gap, 0, 0);
        }
    }

    /**
     * Draws ten stripe sprites evenly across the road in 8.8 fixed point. The animation phase
     * steps every 5 ticks and runs forward or backward. For example, edges 20 to 130 give a
     * spacing of 10 pixels, with the first sprite at 30.
     */
    private static void drawRoadStripes(int startX, int endX, int y, int spriteBase, boolean forward) {
        int step;
        int stepX = step = (endX - startX << 8) / 11;
        int phase = GameMain.elapsedTicks / 5 % 3;
        for (int k = 0; k < 10; k++) {
            Renderer.drawSprite(206 + spriteBase + phase * 1, startX + (stepX >> 8), y, 0, 0);
            stepX += step;
            if (forward) {
                phase++;
                if (phase >= 3) {
                    phase = 0;
                }
            } else {
                phase--;
                if (phase < 0) {
                    phase = 2;
                }
            }
        }
    }

    /**
     * A black speech-bubble panel near the bottom-left with the zone warning text.
     */
    private static void drawWarning(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(15, 300 - hudGap, 60, hudGap);
        Renderer.fillTriangle(graphics, 15, 300 - hudGap, 90, 300 - hudGap - 7, 75, 300 - hudGap, 0);
        Renderer.fillTriangle(graphics, 90, 300 - hudGap - 7, 75, 300 - hudGap, 75, 300, 0);
        Renderer.fillTriangle(graphics, 15, 300 - hudGap, 0, 307, 15, 300, 0);
        Renderer.fillTriangle(graphics, 0, 307, 15, 300, 75, 300, 0);
        Renderer.fillTriangle(graphics, 38, 300, 52, 300, 30, 319, 0);
        Renderer.drawText(graphics, 0, GameMain.strings[349], 45, 300 - hudGap, 0, 17, -1);
    }

    /**
     * Eight sprites in a ring whose radius is half the gate's screen height. Diagonals sit at
     * three eighths of the height: for example, base 200 and top 120 give radius 40 and diagonal
     * 30. The two sprite kinds swap every 8 ticks.
     */
    private static void drawGate(int frame, int centerX, int baseY, int topY) {
        int radius = baseY - topY >> 1;
        int diag = (baseY - topY) * 3 >> 3;
        int midY = baseY - radius;
        int leftSprite;
        int rightSprite;
        if ((GameMain.elapsedTicks & 0xf) > 7) {
            leftSprite = 222;
            rightSprite = 236;
        } else {
            leftSprite = 236;
            rightSprite = 222;
        }
        Renderer.drawSprite(leftSprite + frame, centerX - radius, midY, 0, 0);
        Renderer.drawSprite(rightSprite + frame, centerX + radius, midY, 0, 0);
        Renderer.drawSprite(leftSprite + frame, centerX, midY - radius, 0, 0);
        Renderer.drawSprite(rightSprite + frame, centerX, midY + radius, 0, 0);
        Renderer.drawSprite(rightSprite + frame, centerX - diag, midY - diag, 0, 0);
        Renderer.drawSprite(rightSprite + frame, centerX + diag, midY - diag, 0, 0);
        Renderer.drawSprite(leftSprite + frame, centerX - diag, midY + diag, 0, 0);
        Renderer.drawSprite(leftSprite + frame, centerX + diag, midY + diag, 0, 0);
    }

    private static void setupMenu() {
        // Indices start at -1 so absent items never match in onKey.
        resumeIdx = -1;
        trickListIdx = -1;
        stopIdx = -1;
        soundIdx = -1;
        vibrationIdx = -1;
        quitIdx = -1;
        OptionMenu.configure(120, 160, true, Renderer.sizes[0], -1, 17, 0, 1, 0);
        resumeIdx = OptionMenu.addItem(resumeIcon);
        if (gameLevelMode == 0 && activeChallenge != -1) {
            // The stop-challenge item appears only during a career challenge.
            stopIdx = OptionMenu.addItem(stopIcon);
        }
        trickListIdx = OptionMenu.addItem(trickListIcon);
        soundIdx = OptionMenu.addItem(soundIcon);
        OptionMenu.setItemIndex(OptionMenu.itemCount - 1, MusicPlayer.musicEnabled ? 1 : 0);
        if (GameCanvas.hapticsEnabled) {
            vibrationIdx = OptionMenu.addItem(vibrationIcon);
            OptionMenu.setItemIndex(OptionMenu.itemCount - 1, GameCanvas.vibrationEnabled ? 0 : 1);
        }
        quitIdx = OptionMenu.addItem(quitIcon);
    }

    /**
     * Parses the text course file for ten worlds. Each world has a single-digit course count, a
     * target score after '*', and for each course a type letter after '#', a reward letter after
     * '$', and that type's numeric fields. Parsing stops at the first read failure.
     */
    public static void loadCourses() {
        int[] digitScratch = new int[10];
        courseLayouts = new int[10][][];
        InputStream is = Amped.instance.getClass().getResourceAsStream("/courses.txt");
        DataInputStream dis = new DataInputStream(is);
        int parsedCount = 0;
        try {
            for (int w = 0; w < 10; w++) {
                char ch = (char) dis.readByte();
                while (ch < '0' || ch > '9') {
                    ch = (char) dis.readByte();
                }
                int courseCount = ch - '0';
                courseLayouts[w] = new int[courseCount][];
                int digits = 0;
                int mag = 1;
                ch = (char) dis.readByte();
                targetScores[w] = 0;
                while (ch != '*') {
                    ch = (char) dis.readByte();
                }
                ch = (char) dis.readByte();
                while (ch < '0' || ch > '9') {
                    ch = (char) dis.readByte();
                }
                while (ch >= '0' && ch <= '9') {
                    mag *= 10;
                    digitScratch[digits] = ch - '0';
                    digits++;
                    ch = (char) dis.readByte();
                }
                // Decimal digits are weighted by falling powers of ten. For example, "1250" gives
                // mag 10000, so the weights run 1000, 100, 10 and 1, totalling 1250.
                int factor = mag / 10;
                for (int k2 = 0; k2 < digits; k2++) {
                    targetScores[w] += digitScratch[k2] * factor;
                    factor /= 10;
                }
                for (int c = 0; c < courseCount; c++) {
                    ch = (char) dis.readByte();
                    while (ch != '#') {
                        ch = (char) dis.readByte();
                    }
                    ch = (char) dis.readByte();
                    int typeIdx = 0;
                    // The letter's position in challengeTypeChars becomes the type; the type sets
                    // how many numeric fields follow.
                    while (ch != challengeTypeChars[typeIdx]) {
                        typeIdx++;
                    }
                    courseLayouts[w][c] = new int[2 + challengeFieldCounts[typeIdx]];
                    courseLayouts[w][c][0] = typeIdx;
                    ch = (char) dis.readByte();
                    while (ch != '$') {
                        ch = (char) dis.readByte();
                    }
                    ch = (char) dis.readByte();
                    int labelIdx = 0;
                    while (ch != rewardChars[labelIdx]) {
                        labelIdx++;
                    }
                    courseLayouts[w][c][1] = labelIdx;
                    for (int field = 0; field < challengeFieldCounts[typeIdx]; field++) {
                        courseLayouts[w][c][field + 2] = 0;
                        int fieldDigits = 0;
                        int fieldMag = 1;
                        ch = (char) dis.readByte();
                        while (ch < '0' || ch > '9') {
                            ch = (char) dis.readByte();
                        }
                        while (ch >= '0' && ch <= '9') {
                            fieldMag *= 10;
                            digitScratch[fieldDigits] = ch - '0';
                            fieldDigits++;
                            ch = (char) dis.readByte();
                        }
                        int fieldFactor = fieldMag / 10;
                        for (int k2 = 0; k2 < fieldDigits; k2++) {
                            courseLayouts[w][c][field + 2] += digitScratch[k2] * fieldFactor;
                            fieldFactor /= 10;
                        }
                        // the start position is stored in whole sections
                        if (field + 2 == 3) {
                            courseLayouts[w][c][field + 2] *= 8192;
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
        try {
            is.close();
        } catch (Exception exception1) {
        }
        // Best scores and won flags are sized per world to match the parsed course counts.
        bestChallengeScores = new int[courseLayouts.length][];
        unlocked = new boolean[courseLayouts.length][];
        for (int w = 0; w < courseLayouts.length; w++) {
            bestChallengeScores[w] = new int[courseLayouts[w].length];
            unlocked[w] = new boolean[courseLayouts[w].length];
        }
    }

    /**
     * Starting offsets that drawHud halves back to zero, sliding the challenge HUD in from the
     * screen edges.
     */
    private static void resetHudSlide() {
        hudSlideX = 60;
        hudSlideY = 480;
        hudSlideZ = 90;
    }

    private static boolean allRaceStagesCleared() {
        boolean allDone = true;
        // Checks both sides of the slope that contains worldIndex; for example, world 5 checks
        // worlds 4 and 5.
        int baseIdx = worldIndex / 2 * 2;
        for (int k = 0; k < 2; k++) {
            if (bestScores[baseIdx + k] < targetScores[baseIdx + k]) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    private static boolean currentCourseCleared() {
        boolean cleared = true;
        if (bestScores[worldIndex] < targetScores[worldIndex]) {
            cleared = false;
        }
        return cleared;
    }

    private static void drawRunScoreBar(Graphics graphics) {
        // Run score bar up to 160 pixels, clamped when the target is exceeded. For example, 3000
        // of 6000 fills 80 pixels. The bar blinks between two colours once the target is reached.
        int fill = Math.min(160, runScore * 160 / targetScores[worldIndex]);
        int baseY = 320 - statusBarY - Renderer.metrics[10][4] - 2;
        Renderer.drawSprite(44, 226, baseY - 160 - 2, 0, 0);
        graphics.setColor(0);
        graphics.drawRect(224, baseY - 160, 7, 161);
        graphics.setColor(16777215);
        graphics.drawRect(223, baseY - 160 - 1, 7, 161);
        int barColor = -2130745856;
        if (runScore >= targetScores[worldIndex]) {
            barColor = GameMain.logicTicks % 2 == 0 ? -2130771968 : -2130706688;
        }
        graphics.setColor(barColor);
        graphics.fillRect(224, baseY - fill, 6, fill);
    }

    /**
     * Career result card showing done runs, target, run score and best score for the selected
     * slope and side. The run score rows flash when this run set the best, and check marks show
     * full completion and a reached target.
     */
    private static void drawResultCard(Graphics graphics, int x, int y) {
        int length = courseLayouts[SceneManager.selectedSlope * 2 + SceneManager.selectedSide].length;
        graphics.setColor(0);
        graphics.fillRect(15 + x, y, 210, panelTotal);
        Renderer.drawText(graphics, 1, GameMain.strings[85], 21 + x, y + panelTop / 2, -1, 6, -1);
        Renderer.drawText(graphics, 1, new StringBuffer().append(SceneManager.countDoneRuns(SceneManager.selectedSlope, SceneManager.selectedSide)).append("/").append(length).toString(), 15 + x + 210 - 26 - 6, y + panelTop / 2, -1, 10, -1);
        int isBest = 0;
        if (bestScores[worldIndex] == runScore) {
            isBest = 1;
        }
        int rowA = panelRow + (Renderer.offsets[1] >> 2);
        Renderer.drawText(graphics, 1, GameMain.strings[86], 21 + x, y + rowA, -1, 20, -1);
        int rowB = rowA + Renderer.sizes[1];
        Renderer.drawText(graphics, 1, GameMain.strings[88], 21 + x, y + rowB, -1, 20, -1);
        Renderer.drawText(graphics, 1, String.valueOf(targetScores[SceneManager.selectedSlope * 2 + SceneManager.selectedSide]), 15 + x + 210 - 26 - 6, y + rowB, -1, 24, -1);
        int rowC = rowB + Renderer.sizes[1];
        Renderer.drawText(graphics, 1, GameMain.strings[87], 21 + x, y + rowC, -1, 20 | (isBest != 0 && GameMain.logicTicks % 10 >= 6 ? 256 : 0), -1);
        Renderer.drawText(graphics, 1, String.valueOf(runScore), 15 + x + 210 - 26 - 6, y + rowC, -1, 24 | (isBest != 0 && GameMain.logicTicks % 10 >= 6 ? 256 : 0), -1);
        int rowD = rowC + Renderer.sizes[1];
        Renderer.drawText(graphics, 1, GameMain.strings[89], 21 + x, y + rowD, -1, 20 | (isBest != 0 && GameMain.logicTicks % 10 >= 6 ? 256 : 0), -1);
        Renderer.drawText(graphics, 1, String.valueOf(bestScores[SceneManager.selectedSlope * 2 + SceneManager.selectedSide]), 15 + x + 210 - 26 - 6, y + rowD, -1, 24 | (isBest != 0 && GameMain.logicTicks % 10 >= 6 ? 256 : 0), -1);
        if (SceneManager.countDoneRuns(SceneManager.selectedSlope, SceneManager.selectedSide) == length) {
            Renderer.drawSprite(57, 212 + x, y + panelTop / 2, 0, 0);
        }
        if (bestScores[SceneManager.selectedSlope * 2 + SceneManager.selectedSide] >= targetScores[SceneManager.selectedSlope * 2 + SceneManager.selectedSide]) {
            Renderer.drawSprite(57, 212 + x, y + panelTop + panelHeight / 2, 0, 0);
        }
        graphics.setColor(8421504);
        graphics.drawRect(15 + x, y, 209, panelTotal - 1);
        graphics.fillRect(15 + x, y + panelTop, 210, 1);
        graphics.fillRect(15 + x + 210 - 26, y, 1, panelTotal);
    }
}
