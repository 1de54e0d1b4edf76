/*
 * Runs scores requests one at a time. ScoresSession appends requests to queue, poll moves the
 * oldest into inFlight and hands it to a fresh MessagePump, and handleResponse accepts only the
 * answer for that in-flight request. It then passes that answer to the session's listener
 * according to its operation code. closeSession empties the queue and clears inFlight so that no
 * later answer is delivered. All three entry points are synchronized on the class, so these fields
 * change under one lock.
 */
import java.util.Vector;

/** Scores client core: the request queue, one MessagePump per request, and the answers handed to the session's listener. */
public final class Config {
    public static final Byte lobbyNameKey = new Byte((byte) 32), adminNameKey = new Byte((byte) 33), adminStatusKey = new Byte((byte) 34), modeKey = new Byte((byte) 35), maxPlayersKey = new Byte((byte) 36), lobbyLimitKey = new Byte((byte) 37), playersKey = new Byte((byte) 38), pollCountKey = new Byte((byte) 39);
    // Keys shared with the scores server; statusKey (0) and fieldsKey (1) are Builder's.
    public static final Byte opKey = new Byte((byte) 2), appKey = new Byte((byte) 3), channelKey = new Byte((byte) 4), secretKey = new Byte((byte) 5), tableKey = new Byte((byte) 7), startKey = new Byte((byte) 8), countKey = new Byte((byte) 9), filterKey = new Byte((byte) 10), formatKey = new Byte((byte) 12), scoreKey = new Byte((byte) 13), typeKey = new Byte((byte) 14), infoKey = new Byte((byte) 15), rowsKey = new Byte((byte) 16);
    public static int pollInterval, pollFreq, pollIdle, pollMult, connectTimeout, readTimeout;
    static ScoresSession session;
    static final Vector queue = new Vector();
    /**
     * At most one request is out at a time; null lets poll start the next one.
     */
    static HttpRequest inFlight;
    static MessagePump pump;

    public static synchronized void handleResponse(HttpRequest r) {
        // Answers for requests that are no longer in flight, such as those cut off by
        // closeSession, are dropped here.
        if (r != inFlight) {
            return;
        }
        inFlight = null;
        pump.stop();
        ScoresForm l = session.listener;
        // A response with no status entry is reported as an I/O failure and leaves session.failed
        // as it was.
        if (r.responseData.get(Builder.statusKey) == null) {
            l.onMessage("<> IOException");
            return;
        }
        session.failed = false;
        byte op = ((Byte) r.requestParams.get(opKey)).byteValue();
        // Op 1 is LOGIN, 2 is LIST and 3 is SUBMIT, the codes that ScoresSession.request is given.
        if (op == 1) {
            l.onAction(r.status);
        } else if (op == 2) {
            l.updateScoreTable(r.status, r.status == 0 ? rows((String[]) r.responseData.get(rowsKey), (String) r.requestParams.get(formatKey)) : null);
        } else {
            l.onStatus(r.status);
        }
    }

    /** Expands the format for each server row (rank, id, score, cs0, cs1) and splits the results at "$$". */
    static String[] rows(String[] v, String format) {
        Vector parts = new Vector();
        // Only whole groups of five values are read; a trailing partial group is skipped.
        for (int i = 0; i + 4 < v.length; i += 5) {
            StringBuffer b = new StringBuffer();
            for (int p = 0; p < format.length(); p++) {
                int q = format.indexOf('}', p);
                if (format.charAt(p) != '{' || q < 0) {
                    b.append(format.charAt(p));
                    continue;
                }
                // Any name other than i, s, cs0 or cs1, a p,N width included, takes the rank. With
                // the format "{p,3}. {i}" and a row starting 7, bob, the text is "007. bob".
                String n = format.substring(p + 1, q), s = n.equals("i") ? v[i + 1] : n.equals("s") ? v[i + 2] : n.equals("cs0") ? v[i + 3] : n.equals("cs1") ? v[i + 4] : v[i];
                for (int k = s.length(); n.startsWith("p,") && k < Integer.parseInt(n.substring(2)); k++) {
                    b.append('0');
                }
                b.append(s);
                p = q;
            }
            String e = b.toString();
            int from = 0;
            // Each "$$" splits one expanded row into several output entries, so the result can be
            // longer than the row count.
            for (int at; (at = e.indexOf("$$", from)) >= 0; from = at + 2) {
                parts.addElement(e.substring(from, at));
            }
            parts.addElement(e.substring(from));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Detaches the session: queued and late answers reach no listener. */
    public static synchronized void closeSession(boolean b) {
        session = null;
        inFlight = null;
        queue.removeAllElements();
        if (pump != null) {
            pump.stop();
        }
    }

    /** Hands the next queued request to a new pump; reports a request that ended in status 42. */
    public static synchronized void poll() {
        if (inFlight == null && !queue.isEmpty()) {
            inFlight = (HttpRequest) queue.elementAt(0);
            queue.removeElementAt(0);
            pump = new MessagePump();
            pump.setTask(inFlight);
        } else if (inFlight != null && !pump.busy && inFlight.status == 42) {
            pump.stop();
            inFlight = null;
            session.listener.onMessage("<> IOException");
        }
    }
}
