/*
 * Boots the game and, on screens 1 and 2, waits until sceneFrame passes revealCount before
 * pressing FIRE, expecting to end on screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void keysTakeAPlayerFromTheIntroToTheMainMenu() throws Exception {
        GameDriver.boot();
        assertTrue(Amped.instance != null && Amped.game != null);
        GameDriver.waitScreen(1);
        GameDriver.waitFor(() -> SceneManager.sceneFrame > SceneManager.revealCount, 20000);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(2);
        GameDriver.waitFor(() -> SceneManager.sceneFrame > SceneManager.revealCount, 20000);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(3);
        assertEquals(3, GameMain.screen);
    }
}
