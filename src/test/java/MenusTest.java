/*
 * Drives the main menu's options, extras, help, credits and pause flows with GameDriver key
 * presses. It then checks the game's static state and what a restart reads back from the record
 * stores. Each test starts at the main menu through menu(), and open presses DOWN a given number
 * of times before FIRE and waits for the target screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE;

    /** From the main menu, moves down to an entry and opens it. */
    static void open(int downs, int screen) throws Exception {
        for (int i = 0; i < downs; i++) {
            GameDriver.key(DOWN);
        }
        GameDriver.key(FIRE);
        GameDriver.waitReady(screen);
    }

    static void menu() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.waitReady(3);
    }

    static boolean musicPlaying() {
        return MusicPlayer.currentTrack == 0 && MusicPlayer.players[0].getState() == Player.STARTED;
    }

    @Test
    public void optionsTurnMusicOffAndOnAndKeepVibrationAcrossARestart() throws Exception {
        menu();
        assertFalse(GameCanvas.hapticsEnabled);
        // Four entries down is options screen 7, which offers two items while haptics are off.
        open(4, 7);
        assertEquals(2, OptionMenu.itemCount);
        GameDriver.key(RIGHT);
        GameDriver.waitFor(MenusTest::musicPlaying, 5000);
        GameDriver.key(RIGHT);
        assertFalse(MusicPlayer.musicEnabled);
        assertFalse(musicPlaying());
        GameDriver.key(RIGHT);
        GameDriver.waitFor(MenusTest::musicPlaying, 5000);

        // With haptics on, re-entering screen 7 rebuilds the menu with a third item, the vibration
        // toggle that DOWN then reaches.
        GameCanvas.hapticsEnabled = true;
        GameMain.setScreen(7);
        GameDriver.waitReady(7);
        assertEquals(3, OptionMenu.itemCount);
        GameDriver.key(DOWN, RIGHT);
        assertFalse(GameCanvas.vibrationEnabled);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitScreen(3);
        // Set true only in memory, so after the restart a false value shows that the off setting
        // was stored.
        GameCanvas.vibrationEnabled = true;
        GameDriver.restart();
        assertFalse(GameCanvas.vibrationEnabled);
        // each save replaces the settings' one record
        RecordStore settings = RecordStore.openRecordStore("AMP_S", false);
        assertEquals(1, settings.getNumRecords());
        settings.closeRecordStore();
    }

    @Test
    public void extrasListsShowTheSavedValuesAndScroll() throws Exception {
        menu();
        // At 30 frames a second, 3725 seconds is 1 h 2 min 5 s, the "1:2:5" expected first in list
        // 0; the "350" after it is 100 + 250.
        SceneManager.elapsedFrames = 30 * 3725;
        RaceGame.loadCourses();
        Arrays.fill(RaceGame.bestScores, 0);
        RaceGame.bestScores[0] = 100;
        RaceGame.bestScores[3] = 250;
        RaceGame.unlocked[2][0] = true;
        SceneManager.longestCombo = 7;
        SceneManager.bestCombo = 900;
        System.arraycopy(new int[]{2, 0, 0, 0}, 0, RaceGame.upgradeLevels, 0, 4);
        System.arraycopy(new boolean[]{false, true, false}, 0, SceneManager.recordFlags, 0, 3);
        RaceGame.tricksUnlocked = 2;
        String[] s = GameMain.strings;
        // Entries of extras screen 6 to open, in the order of list screens 14 to 17.
        int[] downs = {0, 2, 3, 1};
        String[][] shown = {
            {"1:2:5", "350", "1", "7", "900"},
            {s[112 + 132], s[110 + 132], s[110 + 132], s[110 + 132]},
            {"", s[62 + 132], ""},
            {s[91], s[93], s[95], s[105], s[109], s[97], s[99], s[110], s[110], s[110]}};
        for (int list = 0; list < 4; list++) {
            open(2, 6);
            open(downs[list], 14 + list);
            assertArrayEquals(shown[list], Arrays.copyOf(SceneManager.listRightTexts, SceneManager.listSize));
            // Eight DOWN presses must stop at the last scroll position, listSize minus the visible
            // rows, or at 0 when the list fits.
            int last = Math.max(0, SceneManager.listSize - SceneManager.listVisibleRows);
            for (int i = 0; i < 8; i++) {
                GameDriver.key(DOWN);
            }
            assertEquals(last, SceneManager.listScroll);
            GameDriver.key(UP);
            assertEquals(Math.max(0, last - 1), SceneManager.listScroll);
            // Two back presses return through extras to the main menu, so every round starts from
            // the same place.
            GameDriver.key(GameDriver.SOFT_RIGHT);
            GameDriver.waitReady(6);
            GameDriver.key(GameDriver.SOFT_RIGHT);
            GameDriver.waitReady(3);
        }
    }

    @Test
    public void helpPagesTurnBothWaysTheKeySequenceTurnsTheCheatOnAndCreditsShowTheVersion() throws Exception {
        menu();
        open(5, 8);
        int top = SceneManager.helpPageTextY;
        // Two FIREs forward and one LEFT back leave page 1; one more LEFT returns to the first
        // page, whose text y was saved as top.
        GameDriver.key(FIRE, FIRE, LEFT);
        assertEquals(1, SceneManager.helpPageIndex);
        GameDriver.key(LEFT);
        assertEquals(top, SceneManager.helpPageTextY);
        // The UP, DOWN, LEFT, RIGHT sequence turns the cheat on only after its third entry, and
        // the cheat sets raceStage to 4.
        for (int round = 0; round < 3; round++) {
            assertFalse(SceneManager.cheatOn);
            GameDriver.key(UP, DOWN, LEFT, RIGHT);
        }
        assertTrue(SceneManager.cheatOn);
        assertEquals(4, RaceGame.raceStage);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitReady(3);
        open(6, 9);
        assertEquals("v1.0.0", GameMain.strings[SceneManager.creditsPages[0][1]]);
        GameDriver.key(FIRE, FIRE, LEFT);
        assertEquals(1, SceneManager.creditsPageIndex);
    }

    @Test
    public void hidingTheGamePausesItAndTheResumeKeyGoesOnWhereItWas() throws Exception {
        menu();
        // Two DOWNs select entry 2, which must still be selected after the pause ends.
        GameDriver.key(DOWN, DOWN);
        GameCanvas.instance.hideNotify();
        GameDriver.waitFor(() -> GameMain.paused && GameMain.pauseState > 2, 5000);
        int ticks = GameMain.logicTicks;
        // showNotify alone does not resume: the game stays paused and no logic tick runs during
        // 300 ms.
        GameCanvas.instance.showNotify();
        Thread.sleep(300);
        assertTrue(GameMain.paused);
        assertEquals(ticks, GameMain.logicTicks);
        // Uses tap, because key waits for logic ticks, and they do not advance while the game is
        // paused.
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitTicks(3);
        assertEquals(0, GameMain.pauseState);
        assertEquals(3, GameMain.screen);
        assertEquals(2, OptionMenu.selected);
    }

    @Test
    public void careerProgressSavedAtARidesEndIsReadBackAfterARestart() throws Exception {
        menu();
        RaceGame.bestScores[3] = 4321;
        RaceGame.freeRideBest[1][1] = 777;
        RaceGame.unlocked[3][1] = true;
        RaceGame.bestChallengeScores[3][1] = 55;
        RaceGame.raceStage = 2;
        RaceGame.tricksUnlocked = 1;
        SceneManager.outfitCount = 3;
        // Saves slot 0, then changes the in-memory values so the assertions after the restart see
        // only what was read back.
        GameData.save(0);
        RaceGame.bestScores[3] = 0;
        RaceGame.freeRideBest[1][1] = 0;
        RaceGame.raceStage = 0;
        RaceGame.tricksUnlocked = 0;
        SceneManager.outfitCount = 2;
        GameDriver.restart();
        assertEquals(4321, RaceGame.bestScores[3]);
        assertEquals(777, RaceGame.freeRideBest[1][1]);
        assertTrue(RaceGame.unlocked[3][1]);
        // The unlock at [3][1] must not spill into its neighbour.
        assertFalse(RaceGame.unlocked[3][0]);
        assertEquals(55, RaceGame.bestChallengeScores[3][1]);
        assertEquals(1, RaceGame.tricksUnlocked);
        assertEquals(3, SceneManager.outfitCount);
        GameDriver.waitReady(3);
        open(0, 4);
        // The first entry opens screen 4, where the restored progress gives slope 2 and a nonzero
        // total score.
        assertEquals(2, SceneManager.selectedSlope);
        assertNotEquals(0, SceneManager.getTotalScore());
    }
}
