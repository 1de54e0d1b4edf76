/*
 * Drives the online scores flow against a local HTTP server on port 8765 that speaks Builder's
 * wire format. confirm() opens a card, waits for its reveal to finish, answers LEFT then FIRE and
 * expects the next screen. The tests check a submitted total reaching the top ten, the failure
 * scene with no server or with no status, and the encoding of each value type.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import org.junit.Test;

public class ScoresTest {
    private static void confirm(int card, int next) throws Exception {
        GameMain.setScreen(card);
        GameDriver.waitScreen(card);
        GameDriver.waitFor(() -> SceneManager.sceneFrame > SceneManager.revealCount, 20000);
        GameDriver.key(GameDriver.LEFT);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(next);
    }

    @Test
    public void aSubmittedTotalShowsInTheTopTen() throws Exception {
        HttpServer server = ScoresServer.start(8765);
        try {
            GameDriver.toMainMenu();
            SceneManager.playerName = "ACE";
            // The game must send 5000 + 230 = 5230 as the total.
            RaceGame.bestScores[0] = 5000;
            RaceGame.bestScores[9] = 230;
            confirm(25, 26);
            GameDriver.waitScreen(27);
            // Stored as {id, score, name, info}; id 1 means this was the first entry the server
            // stored.
            assertArrayEquals(new String[]{"1", "5230", "ACE", "info_2"}, ScoresServer.scores.get(0));
            GameDriver.waitScreen(21);
            confirm(22, 23);
            GameDriver.waitScreen(24);
            assertArrayEquals(new String[]{"1.", "ACE", "5230"}, ScoresForm.scoreTable[0]);
            // Rows beyond the stored entries are filled with dashes.
            assertArrayEquals(new String[]{"2.", "-", "-"}, ScoresForm.scoreTable[1]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withNoServerOrAnAnswerWithoutStatusTheFlowEndsInTheFailureScene() throws Exception {
        GameDriver.toMainMenu();
        confirm(22, 23);
        GameDriver.waitScreen(28);
        assertEquals(203, ScoresForm.lastAction);
        GameDriver.waitScreen(21);
        HttpServer server = HttpServer.create(new InetSocketAddress(8765), 0);
        server.createContext("/", ex -> {
            // An encoded empty table has no status key, so the reply is well formed but carries no
            // status.
            byte[] body = Builder.encodeRequest(new Hashtable<>(), false, (byte) 0, (short) 0);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            confirm(22, 28);
            assertEquals(203, ScoresForm.lastAction);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachValueTypeRoundTripsAndAWrongHeaderIsRefused() throws Exception {
        Hashtable<Object, Object> h = new Hashtable<>(), back = new Hashtable<>();
        h.put(Config.opKey, (byte) -3);
        h.put(Config.startKey, -2);
        h.put(Config.scoreKey, 1L << 40);
        // A non-ASCII name, and an empty string inside the array below, test the string encoding.
        h.put(Config.tableKey, "Sch\u00e4fer");
        h.put(Config.infoKey, new String[]{"ACE", ""});
        h.put(Builder.fieldsKey, new byte[]{1, 2, 3});
        byte[] b = Builder.encodeRequest(h, false, (byte) 0, (short) 7);
        Builder.readResponse(new ByteArrayInputStream(b), back, true);
        assertEquals(6, back.size());
        assertEquals((byte) -3, back.get(Config.opKey));
        assertEquals(-2, back.get(Config.startKey));
        assertEquals(1L << 40, back.get(Config.scoreKey));
        assertEquals("Sch\u00e4fer", back.get(Config.tableKey));
        assertArrayEquals(new String[]{"ACE", ""}, (String[]) back.get(Config.infoKey));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) back.get(Builder.fieldsKey));
        // Changing one header byte makes the reader refuse the stream with an IOException.
        b[2]++;
        assertThrows(IOException.class, () -> Builder.readResponse(new ByteArrayInputStream(b), new Hashtable<>(), true));
        // A value of an unsupported type makes encodeRequest throw an IOException.
        h.put(Config.countKey, new Object());
        assertThrows(IOException.class, () -> Builder.encodeRequest(h, false, (byte) 0, (short) 7));
    }
}
