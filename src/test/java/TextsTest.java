/*
 * Checks the language texts against the source files in src/main/lng: source() parses one file
 * into a map from id to text, and choose() moves OptionMenu to a row and presses FIRE. The tests
 * switch to French and back through the menus, compare each language's loaded texts for screen
 * sets 1 and 2 with the files, and read back a long German text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TextsTest {
    static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};
    /** Every id the code reaches (strings.md, checked against the code). */
    static final String REACHED = "1-53,58-81,85-127,133-141,144-145,147-151,153-161,164-167,169-171,173-176,178-189,191-196,"
            + "210-217,219-222,227-229,231-235,237-240,242-248,250-259,261-264,266-268,270-272,274-276,278-279,281-287,"
            + "291-303,305-318,320-322,325-327,329-330,332-342,344-361,364-366";

    static Map<Integer, String> source(String name) throws Exception {
        Map<Integer, String> texts = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("src/main/lng", name + ".txt"))) {
            // Blank and '#' lines are skipped; the id runs up to the first space and the text is
            // the rest. A line with no space makes substring throw.
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                texts.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
            }
        }
        return texts;
    }

    static void choose(int row) throws Exception {
        // UP is pressed only for row 0; every other row is reached with DOWN.
        while (OptionMenu.selected != row) {
            GameDriver.key(row == 0 ? GameDriver.UP : GameDriver.DOWN);
        }
        GameDriver.key(GameDriver.FIRE);
    }

    @Test
    public void frenchFromTheLanguageMenuAndEnglishBackFromOptions() throws Exception {
        GameDriver.boot();
        GameDriver.waitReady(1);
        assertEquals(5, OptionMenu.itemCount);
        // Row 1 picks French, as the assertions on screen 2 then require.
        choose(1);
        GameDriver.waitReady(2);
        Map<Integer, String> fr = source("fr");
        assertEquals("Activer le son ?", GameMain.strings[178]);
        assertEquals(fr.get(53), GameMain.strings[53]);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitReady(3);
        assertEquals("Carrière", GameMain.strings[133]);
        choose(4);
        GameDriver.waitReady(7);
        assertEquals("Langue", GameMain.strings[144]);
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitReady(13);
        choose(0);
        GameDriver.waitReady(7);
        assertEquals("Language", GameMain.strings[144]);
        assertEquals("Career", GameMain.strings[133]);
    }

    @Test
    public void everyLanguageLoadsEveryReachedIdForMenusAndRide() throws Exception {
        GameDriver.boot();
        GameDriver.waitFor(() -> GameMain.strings[0] != null, 20000);
        boolean[] reached = new boolean[370];
        for (String range : REACHED.split(",")) {
            String[] ends = range.split("-");
            // Ranges are inclusive; because the end is ends[ends.length - 1], a single id would
            // also parse.
            for (int id = Integer.parseInt(ends[0]); id <= Integer.parseInt(ends[ends.length - 1]); id++) {
                reached[id] = true;
            }
        }
        Map<Integer, String> common = source("0");
        for (int language = 0; language < 5; language++) {
            Map<Integer, String> own = source(LANGUAGES[language]);
            // Texts in file 0 are shared by all languages and replace a language's own text for
            // the same id.
            own.putAll(common);
            own.put(34, "v1.0.0");
            SceneManager.languageIndex = language;
            for (byte screen = 1; screen <= 2; screen++) {
                GameData.loadScreenTexts(screen);
                for (int id = 0; id < 370; id++) {
                    String text = own.getOrDefault(id, "");
                    assertFalse(LANGUAGES[language] + " " + id, reached[id] && text.isEmpty());
                    // Set 2 leaves ids 132..319 unloaded and set 1 leaves 320 and up, so those
                    // must be null; every other id must equal its file text, or "" when no file
                    // has it.
                    if (screen == 2 && id >= 132 && id < 320) {
                        assertNull(GameMain.strings[id]);
                    } else if (screen == 1 && id >= 320) {
                        assertNull(GameMain.strings[id]);
                    } else {
                        assertEquals(LANGUAGES[language] + " " + id, text, GameMain.strings[id]);
                    }
                }
            }
        }
    }

    @Test
    public void aTextOf128CharactersOrMoreReadsBackWhole() throws Exception {
        GameDriver.boot();
        GameDriver.waitFor(() -> GameMain.strings[0] != null, 20000);
        SceneManager.languageIndex = 2;
        GameData.loadScreenTexts((byte) 1);
        Map<Integer, String> de = source("de");
        // 303 is checked too, to show the long text did not spill into the next id.
        assertTrue(de.get(302).length() >= 128);
        assertEquals(de.get(302), GameMain.strings[302]);
        assertEquals(de.get(303), GameMain.strings[303]);
    }
}
