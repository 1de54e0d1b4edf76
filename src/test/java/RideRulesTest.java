/*
 * Tests RaceGame's private scoring, trick matching and course data through reflection. The combo
 * test feeds trick ids to pushMessage and banks or drops them with endMessage. The matcher test
 * writes commandHistory directly, and the course test loads each world's track and checks its
 * objects against its course rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class RideRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.boot(); // the renderer's fonts, which RaceGame's tables read, need the device
    }

    /**
     * Takes the first declared method with that name, whatever its parameters, and invokes it with
     * no receiver; the boxed arguments must fit its signature or invoke throws.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : RaceGame.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void aComboRaisesTheMultiplierUpToThreeAndACrashLosesIt() throws Exception {
        RaceGame.courseType = -1;
        call("endMessage", false);
        call("pushMessage", 5, true); // Frontside 180 alone: x1.0
        assertEquals(10, RaceGame.comboMultiplier);
        call("pushMessage", 0, true); // + Indy: x1.3
        assertEquals(13, RaceGame.comboMultiplier);
        call("endMessage", true);
        // The multiplier is in tenths: the two tricks' points times 13 / 10, rounded down, are
        // banked.
        assertEquals((RaceGame.trickPoints[5] + RaceGame.trickPoints[0]) * 13 / 10, RaceGame.score);
        for (int k = 0; k < 20; k++) {
            call("pushMessage", 22, true);
        }
        // Twenty more tricks stop the multiplier at 30, that is x3.0.
        assertEquals(30, RaceGame.comboMultiplier);
        int banked = RaceGame.score;
        call("endMessage", false); // a crash ends the combo unbanked
        assertEquals(banked, RaceGame.score);
        assertEquals(0, RaceGame.comboCount);
    }

    @Test
    public void theTrickMatcherReadsTheNewestKeysFirstAndEndsOnFire() throws Exception {
        int[][] histories = {{4, 2, -1, 0, 0}, {4, 3, 2, -1, 0}, {4, -1, 0, 0, 0}, {2, 4, -1, 0, 0}, {4, 0, 3, 1, 0}};
        // For each history, the first command from 0 to 4 that matches it, or -1 for none; the
        // loop below stops at the first match.
        int[] firstMatch = {2, 3, 4, -1, 0};
        for (int h = 0; h < histories.length; h++) {
            System.arraycopy(histories[h], 0, RaceGame.commandHistory, 0, 5);
            int found = -1;
            for (int cmd = 0; cmd < 5 && found < 0; cmd++) {
                if ((Boolean) call("matchCommand", cmd)) {
                    found = cmd;
                }
            }
            assertEquals(firstMatch[h], found);
        }
        System.arraycopy(new int[]{0, 1, -1, 0, 0}, 0, RaceGame.commandHistory, 0, 5);
        assertTrue((Boolean) call("matchCommand", 23)); // DOWN then UP on a rail
        System.arraycopy(new int[]{1, 0, -1, 0, 0}, 0, RaceGame.commandHistory, 0, 5);
        // The same two entries reversed fail, so their order matters to the matcher.
        assertFalse((Boolean) call("matchCommand", 23));
    }

    @Test
    public void theCourseListAndTracksGiveEveryWorldItsRunsAndTheirObjects() throws Exception {
        GameDriver.boot();
        RaceGame.loadCourses();
        // Positions count 8192 per section, so 68 * 8192 is section 68.
        assertArrayEquals(new int[]{3, 0, 6, 68 * 8192, 2}, RaceGame.courseLayouts[4][2]);
        assertArrayEquals(new int[]{4, 0, 6, 92 * 8192, 100, 1}, RaceGame.courseLayouts[8][3]);
        int types = 0, rewards = 0, total = 0;
        for (int w = 0; w < 10; w++) {
            int[][] courses = RaceGame.courseLayouts[w];
            // Each world has two fewer courses than its run route has entries.
            assertEquals(SceneManager.runRoutes[w / 2][w % 2].length - 2, courses.length);
            assertTrue(RaceGame.targetScores[w] > 0);
            call("loadTrack", w);
            int finish = RaceGame.segmentStart[RaceGame.segmentCount - 1];
            int[] found = new int[courses.length];
            for (int[] o : RaceGame.trackObjects) {
                if (o[0] >= 7) {
                    int type = courses[o[4]][0];
                    // Objects of kind 7 and up name their course in o[4]: kind 8 needs a type-2
                    // course, 9 a type-4 and the others a type-3; kind 7 is checked but not
                    // counted.
                    assertTrue(o[0] == 8 ? type == 2 : o[0] == 9 ? type == 4 : type == 3);
                    found[o[4]] += o[0] == 7 ? 0 : 1;
                }
            }
            for (int c = 0; c < courses.length; c++) {
                types |= 1 << courses[c][0];
                rewards |= 1 << courses[c][1];
                total++;
                // The course start plus three sections per courses[c][2] must come before the
                // start of the last segment.
                assertTrue(courses[c][3] + 3 * 8192 * courses[c][2] < finish);
                // Type 2 needs courses[c][4] objects, type 4 needs courses[c][5], type 3 needs one
                // and the other types none.
                int needed = courses[c][0] == 2 ? courses[c][4] : courses[c][0] == 4 ? courses[c][5] : courses[c][0] == 3 ? 1 : 0;
                assertTrue(found[c] >= needed);
            }
        }
        // 31 sets bits 0-4, so every course type 0-4 occurs; 15 means every reward 0-3 occurs.
        assertEquals(31, types);
        assertEquals(15, rewards);
        // At 92 plus 5 per course within 253, at most 32 courses fit.
        assertTrue(92 + 5 * total <= 253); // the career record GameData.save(0) writes
    }
}
