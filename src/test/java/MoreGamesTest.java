/*
 * Enters the main menu's UP-then-FIRE entry twice: answering its screen-11 question with FIRE must
 * bring back screen 3, and RIGHT then a tapped FIRE must end the game. The Message listener
 * appends every shown text, so the exact-match assert allows only the one URL notice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    static String shown = "";

    @Test
    public void moreGamesNoReturnsToTheMainMenuAndYesHandsTheAddressToThePlatformAndEnds() throws Exception {
        Message.addListener((level, title, text, error) -> shown += text);
        GameDriver.toMainMenu();
        for (int answer : new int[]{GameDriver.FIRE, GameDriver.RIGHT}) {
            GameDriver.waitReady(3);
            GameDriver.key(GameDriver.UP);
            GameDriver.key(GameDriver.FIRE);
            GameDriver.waitReady(11);
            GameDriver.key(answer);
        }
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> Amped.game == null && shown.length() > 0, 20000);
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost:8765/moregames", shown);
        assertNotSame(Amped.instance, MIDletBridge.getCurrentMIDlet());
    }
}
