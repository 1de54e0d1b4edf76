import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RideResultsTest {
    /** Spins a full turn off the first kicker: hold RIGHT through one half turn, let go in the second. */
    static void spinOffTheFirstKicker() throws Exception {
        GameDriver.waitFor(() -> RaceGame.gameMode == 1, 20000);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor(() -> RaceGame.gameMode == 2 && RaceGame.choiceCount == 1, 5000);
        GameDriver.release(GameDriver.RIGHT);
        GameDriver.waitFor(() -> RaceGame.gameMode == 0, 5000);
    }

    @Test
    public void aFreeRideEndsOnItsResultAndKeepsItsBest() throws Exception {
        RideTest.ride(1, 1);
        spinOffTheFirstKicker();
        assertEquals(GameMain.strings[64], RaceGame.hudMessages[1]);
        GameDriver.waitFor(() -> RaceGame.score >= RaceGame.itemCost[6], 5000);
        GameDriver.waitFor(() -> GameMain.screen == 115, 40000);
        GameDriver.waitEntered(115);
        assertEquals(0, RaceGame.bestScoreDisplay);
        assertEquals(RaceGame.score, RaceGame.bestGrid[0][1]);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5);
    }

    @Test
    public void reachingTheTargetOnBothSidesOfTheNewestMountainUnlocksTheNext() throws Exception {
        RideTest.ride(1, 0);
        RaceGame.bestScores[0] = RaceGame.targetScores[0]; // the other side, ridden before
        spinOffTheFirstKicker();
        while (GameMain.screen != 114) {
            GameDriver.waitFor(() -> GameMain.screen != 101 && GameMain.screen != 113 && !GameMain.screenChanged && !GameMain.loading, 30000);
            if (GameMain.screen == 103) {
                GameDriver.key(GameDriver.LEFT); // ride on instead of a retry
            }
            if (GameMain.screen != 114) {
                GameDriver.key(GameDriver.FIRE);
            }
        }
        assertTrue(RaceGame.distanceScore >= RaceGame.targetScores[1]);
        assertEquals(RaceGame.distanceScore, RaceGame.bestScores[1]);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(19);
        assertEquals(1, RaceGame.raceStage);
    }
}
