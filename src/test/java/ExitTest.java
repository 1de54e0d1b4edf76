/*
 * Opens the exit prompt from the main menu twice, answering FIRE the first time and RIGHT the
 * second, then checks that the final FIRE shuts the MIDlet down.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitNoReturnsToTheMainMenuAndYesEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        for (int answer : new int[]{GameDriver.FIRE, GameDriver.RIGHT}) {
            GameDriver.waitReady(3);
            GameDriver.key(GameDriver.UP);
            GameDriver.key(GameDriver.UP);
            GameDriver.key(GameDriver.FIRE);
            GameDriver.waitReady(10);
            GameDriver.key(answer);
        }
        // Uses tap rather than key, because key waits for logic ticks first.
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> Amped.game == null, 20000);
        assertNotSame(Amped.instance, MIDletBridge.getCurrentMIDlet());
    }
}
