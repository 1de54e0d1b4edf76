/*
 * Rides world 1 with world 0's best score already at target, scores a spin, then answers every
 * card until screen 114: LEFT then FIRE on 103 to ride on, FIRE elsewhere. Reaching the target on
 * both sides must save the run score and, after screen 19, raise raceStage to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest {
    @Test
    public void reachingTheTargetOnBothSidesOfTheNewestMountainUnlocksTheNext() throws Exception {
        RideTest.ride(1, 0);
        RaceGame.bestScores[0] = RaceGame.targetScores[0]; // the other side, ridden before
        RideTest.spinOffTheFirstKicker();
        while (GameMain.screen != 114) {
            GameDriver.waitFor(() -> GameMain.screen != 101 && GameMain.screen != 113 && !GameMain.screenChanged && !GameMain.loading, 30000);
            if (GameMain.screen == 103) {
                GameDriver.key(GameDriver.LEFT); // ride on instead of a retry
            }
            if (GameMain.screen != 114) {
                GameDriver.key(GameDriver.FIRE);
            }
        }
        assertTrue(RaceGame.runScore >= RaceGame.targetScores[1]);
        assertEquals(RaceGame.runScore, RaceGame.bestScores[1]);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(19);
        assertEquals(1, RaceGame.raceStage);
    }
}
