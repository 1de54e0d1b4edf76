import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class RideTest {
    public static int z() {
        // One section is 8192 units, e.g. distance 3 * 8192 past trackLength is section 3.
        return (RaceGame.distance - RaceGame.trackLength) / 8192;
    }

    /** Starts a ride on a world the way scenes 4/5 do, and passes the loading screen. */
    public static void ride(int world, int levelMode) throws Exception {
        GameDriver.toMainMenu();
        SceneManager.selectedSlope = world / 2;
        SceneManager.selectedSide = world % 2;
        RaceGame.gameLevelMode = levelMode;
        RaceGame.worldIndex = world;
        // Screen 116 is the loading screen. FIRE passes it to 101, the ride.
        GameMain.setScreen(116);
        GameDriver.waitScreen(116);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(101);
    }

    /** Steers back to the middle of the run, as a player would, until the rider reaches section zEnd. */
    public static void steerToMiddle(int zEnd) throws Exception {
        steerTo(0, zEnd);
    }

    /** Steers towards x, holding against a bend's drift, until the rider reaches section zEnd. */
    public static void steerTo(int x, int zEnd) throws Exception {
        int held = 0;
        // Also stops once the ride leaves screen 101, for a card or the end.
        while (z() < zEnd && GameMain.screen == 101) {
            int curve = RaceGame.segmentCurve[RaceGame.currentSegmentIndex];
            // Wanted steer speed: the bend's drift, speedSteps of the curve scaled by speed * 256
            // / 833, plus 12 per unit off x, capped at ±1200.
            int want = Integer.signum(curve) * RaceGame.speedSteps[Math.abs(curve)] * RaceGame.speed * 256 / 833
                    + Math.max(-1200, Math.min(1200, (x - RaceGame.riderX) * 12));
            // A dead band of 170 either side keeps the key from flipping every tick.
            int key = RaceGame.steerSpeed < want - 170 ? GameDriver.RIGHT : RaceGame.steerSpeed > want + 170 ? GameDriver.LEFT : 0;
            // Presses or lets go only on a change, so a key stays held rather than being tapped
            // each tick.
            if (key != held) {
                if (held != 0) GameDriver.release(held);
                if (key != 0) GameDriver.hold(key);
                held = key;
            }
            GameDriver.waitTicks(1);
        }
        // Lets go, so no key stays down into the next step.
        if (held != 0) GameDriver.release(held);
    }

    /** Spins a full turn off the first kicker: hold RIGHT through one half turn, let go in the second. */
    public static void spinOffTheFirstKicker() throws Exception {
        GameDriver.waitFor(() -> RaceGame.gameMode == 1, 20000);
        GameDriver.hold(GameDriver.RIGHT);
        // RIGHT must be held until the first half turn counts. Letting go then finishes the spin
        // before landing.
        GameDriver.waitFor(() -> RaceGame.gameMode == 2 && RaceGame.spinCount == 1, 5000);
        GameDriver.release(GameDriver.RIGHT);
        GameDriver.waitFor(() -> RaceGame.gameMode == 0, 5000);
    }

    /** Paints the ride as the canvas does, over magenta, through RendererTest's paint on the event thread, and returns the pixels. */
    static int[] paintRide() throws Exception {
        RendererTest.paint(() -> {
            // Any magenta pixel left afterwards is one the ride did not paint.
            RendererTest.g.setColor(0xff00ff);
            RendererTest.g.fillRect(0, 0, 240, 320);
            RaceGame.paint(RendererTest.g);
        });
        int[] px = new int[240 * 320];
        RendererTest.screen.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    @Test
    public void aCareerRunJumpsTricksGrindsCrashesTakesChallengesAndEndsOnItsResult() throws Exception {
        ride(0, 0);
        RaceGame.tricksUnlocked = 5; // all tricks won before (saved progress)
        GameDriver.waitFor(() -> RaceGame.gameMode == 1, 20000); // the kicker at section 2
        // LEFT, then FIRE held, picks trick 2, as the wait below checks.
        GameDriver.key(GameDriver.LEFT);
        GameDriver.hold(GameDriver.FIRE);
        GameDriver.waitFor(() -> RaceGame.gameMode == 4 && RaceGame.currentTrick == 2, 5000);
        int before = RaceGame.scoreAccum;
        // Holding FIRE four more ticks must pay trick 2's points at least three more times.
        GameDriver.waitTicks(4);
        GameDriver.release(GameDriver.FIRE);
        assertTrue(RaceGame.scoreAccum >= before + 3 * RaceGame.trickPoints[2]);
        assertEquals(GameMain.strings[60], RaceGame.hudMessages[1]);
        GameDriver.waitFor(() -> RaceGame.gameMode == 5, 5000); // the rock at section 11
        GameDriver.waitFor(() -> RaceGame.gameMode == 7, 5000); // the kicker at 14 lifts onto the rail
        GameDriver.waitFor(() -> RaceGame.gameMode == 0, 5000);
        GameDriver.waitScreen(102); // the score challenge at section 22
        assertEquals(0, RaceGame.offeredChallenge);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(103); // no tricks: too few points
        assertEquals(1, RaceGame.failReason);
        // LEFT, then FIRE, rides on instead of retrying.
        GameDriver.key(GameDriver.LEFT);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(101);
        assertTrue(Arrays.stream(paintRide()).allMatch(p -> (p & 0xffffff) != 0xff00ff)); // no row keeps the failed card
        steerToMiddle(41);
        GameDriver.waitScreen(102); // collect three tokens from section 44
        assertEquals(1, RaceGame.offeredChallenge);
        // The card is painted twice, before and after changing courseType, and both paints must
        // match.
        int[] card = paintRide();
        RaceGame.courseType = 2; // the card's own type, not the score challenge's
        assertArrayEquals(card, paintRide());
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(101);
        steerToMiddle(56);
        GameDriver.waitScreen(104);
        assertEquals(3, RaceGame.itemsCollected);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(111);
        assertEquals(1, RaceGame.upgradeLevels[0]); // the challenge's reward
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(101);
        GameDriver.waitScreen(113);
        GameDriver.waitScreen(114);
        assertTrue(RaceGame.unlocked[0][1] && !RaceGame.unlocked[0][0]);
        assertEquals(RaceGame.runScore, RaceGame.bestScores[0]);
        assertEquals(1, SceneManager.countDoneRuns(0, 0));
        int best = RaceGame.bestScores[0], combo = SceneManager.longestCombo, bestGain = SceneManager.bestCombo;
        assertTrue(combo > 0 && bestGain > 0);
        // Zeroed, so the asserts after the restart pass only if the ride saved these values.
        RaceGame.bestScores[0] = RaceGame.upgradeLevels[0] = SceneManager.longestCombo = SceneManager.bestCombo = 0;
        RaceGame.unlocked[0][1] = false;
        GameDriver.restart(); // what the ride saved is read back
        assertEquals(best, RaceGame.bestScores[0]);
        assertTrue(RaceGame.unlocked[0][1]);
        assertEquals(1, RaceGame.upgradeLevels[0]);
        assertEquals(combo, SceneManager.longestCombo);
        assertEquals(bestGain, SceneManager.bestCombo);
        SceneManager.cheatOn = true; // the key sequence's cheat, then the mountain skip on the last mountain
        RaceGame.raceStage = 4;
        GameMain.setScreen(4);
        GameDriver.waitReady(4);
        // 35 is the MIDP key code of #.
        GameDriver.key(35);
        GameDriver.waitScreen(20);
        // Cleared, so the assert after the restart proves the award was saved.
        SceneManager.recordFlags[0] = false;
        GameDriver.restart(); // the Champion award is read back
        assertTrue(SceneManager.recordFlags[0]);
    }

    @Test
    public void aHoopsChallengeIsWonWithATrickBankedBeforeTheHoop() throws Exception {
        ride(8, 0);
        for (int c = 0; c < 4; c++) {
            RaceGame.unlocked[8][c] = c < 3; // its first three runs won before (saved progress): only its card stops the ride
        }
        steerTo(-130, 92); // to the inside of the bend that starts at 92
        GameDriver.waitScreen(102); // hoops: 100 points, then one hoop
        assertEquals(3, RaceGame.offeredChallenge);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(101);
        steerTo(0, 95);
        GameDriver.key(GameDriver.FIRE); // an ollie over the kicker at 98
        spinOffTheFirstKicker(); // a 360, landed at 101 and not yet banked
        steerToMiddle(102); // the ramp at 102 banks it and lifts the rider through the hoop at 103
        GameDriver.waitScreen(104);
    }
}
