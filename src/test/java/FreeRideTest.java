/*
 * Plays a free ride to its result screen 115, checks that the run's score becomes its stored best,
 * and checks that the best combo survives a restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FreeRideTest {
    @Test
    public void aFreeRideEndsOnItsResultAndKeepsItsBest() throws Exception {
        RideTest.ride(1, 1);
        RideTest.spinOffTheFirstKicker();
        assertEquals(GameMain.strings[64], RaceGame.hudMessages[1]);
        GameDriver.waitFor(() -> RaceGame.score >= RaceGame.trickPoints[6], 5000);
        GameDriver.waitFor(() -> GameMain.screen == 115, 40000);
        GameDriver.waitScreen(115);
        assertEquals(0, RaceGame.bestScoreDisplay);
        assertEquals(RaceGame.score, RaceGame.freeRideBest[0][1]);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5);
        int bestGain = SceneManager.bestCombo;
        // Zeroed in memory so the assertion after the restart passes only if the value is read
        // back from the saved profile.
        SceneManager.bestCombo = 0;
        GameDriver.restart(); // the ride's stats are saved with the profile
        assertEquals(bestGain, SceneManager.bestCombo);
    }
}
