/*
 * Walks the first career start from screen 3: on screen 12 it picks a rider and outfit and edits
 * the name, then SOFT_LEFT leads through the tutorial on screen 18 to screen 4. It then overwrites
 * the profile fields in memory and restarts, so the final asserts pass only if the choices were
 * stored and read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest {
    @Test
    public void firstCareerStartTakesTheProfileAndTutorialAndTheProfileIsReadBackAfterARestart() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.waitReady(3);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitReady(12);
        // rider J-DAWG, outfit 2, then the name: the rider sets its own name first
        GameDriver.key(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN);
        assertEquals("J-DAWG", SceneManager.playerName);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(SceneManager.editingName);
        int clear = -8;
        GameDriver.key(GameDriver.RIGHT, clear, GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.RIGHT, clear, GameDriver.UP, GameDriver.UP,
                GameDriver.RIGHT, clear, GameDriver.UP, GameDriver.RIGHT, clear, GameDriver.FIRE);
        assertEquals("J?!- G", SceneManager.playerName);
        assertEquals(0, SceneManager.riderIndex);
        assertEquals(1, SceneManager.outfitIndex);
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.waitScreen(18);
        // Each FIRE on screen 18 moves bubbleLineIndex on by one, from 1 to 3; the fourth FIRE
        // leaves for screen 4.
        for (int line = 1; line < 4; line++) {
            GameDriver.key(GameDriver.FIRE);
            assertEquals(line, SceneManager.bubbleLineIndex);
        }
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(4);

        // These changes are made in memory only, so the asserts after the restart can pass only
        // from saved data.
        SceneManager.playerName = "HUNTER";
        SceneManager.riderIndex = 1;
        SceneManager.outfitIndex = 0;
        SceneManager.tutorialSeen = false;
        GameDriver.restart();
        assertTrue(SceneManager.tutorialSeen);
        GameDriver.waitReady(3);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitReady(4);
        // Jumps straight to screen 12 to reopen the profile with the restored values.
        GameMain.setScreen(12);
        GameDriver.waitReady(12);
        assertEquals(0, SceneManager.riderIndex);
        assertEquals(1, SceneManager.outfitIndex);
        GameDriver.key(GameDriver.FIRE);
        // Once FIRE opens the name editor, nameLetters holds the saved six-character name as one
        // index per character.
        assertArrayEquals(new int[]{10, 27, 28, 29, 0, 7}, SceneManager.nameLetters);
    }
}
