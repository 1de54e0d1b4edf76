/*
 * A Form that runs an online score exchange through ScoresSession and Config, and reports results
 * through static fields the game reads. The constructor sets network timeouts, creates the
 * session, starts a polling thread and requests a fetch. Action 0 then starts a score submission
 * in mode 0 or a top-ten query in mode 1. The callbacks onAction, updateScoreTable, onStatus and
 * onMessage record outcomes in lastAction, lastStatus and resultCode, with 203 used for failures.
 * shutdown closes the session and nulls pollThread, which ends the polling loop.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class ScoresForm extends Form implements Runnable {
    public ScoresSession session;
    private final MIDlet midlet;
    private long submittedScore = 0L;
    private byte[] paramBytes = new byte[]{1, 2, 3};
    public static String[] infoLabels = new String[]{"info1", "info2"};
    public volatile Thread pollThread;
    public int phase;
    public static int mode;
    public char marker = '$';
    public static int lastAction = -1;
    public static int lastStatus = -1;
    public static String[][] scoreTable = new String[10][3];
    public static int resultCode = -1;
    public static int keyAction = -1;

    /**
     * Resetting the static result fields to -1 keeps an earlier form's results from carrying over.
     * Connect timeout is 15 s and read timeout is 5 s.
     */
    public ScoresForm(int i) {
        super("Shadow Demo");
        pollThread = new Thread(this);
        this.midlet = Amped.instance;
        lastAction = -1;
        resultCode = -1;
        lastStatus = -1;
        keyAction = -1;
        mode = i;
        Config.connectTimeout = 15000;
        Config.readTimeout = 5000;
        session = new ScoresSession(this.midlet, "cns2://a=YOUR_APP_ID;b=None-UK;", "YOUR_APP_SECRET", this);
        if (session == null) {
            throw new IllegalStateException("no neutron session created - check setup");
        } else {
            pollThread.start();
            fetchRemote();
        }
    }

    private void fetchRemote() {
        session.fetch("de-");
    }

    /**
     * Refreshes the session only after action 0 has been reported.
     */
    public final void refresh() {
        if (lastAction == 0) {
            session.refresh();
        }
    }

    /**
     * Nulling pollThread makes run's loop condition false, so polling stops.
     */
    public final void shutdown() {
        Config.closeSession(true);
        session = null;
        pollThread = null;
        System.gc();
    }

    /**
     * phase 2 marks a submission, so onStatus can turn a nonzero status into 203. The first label
     * is the player name, or a fixed word when the name is null or empty.
     */
    private void submitScore() {
        phase = 2;
        infoLabels[0] = "Inverse";
        if (SceneManager.playerName != null && !SceneManager.playerName.equals("")) {
            infoLabels[0] = SceneManager.playerName;
        }
        submittedScore = SceneManager.getTotalScore();
        infoLabels[1] = "info_2";
        session.serverUrl = "hts://YOUR_APP_ID-scores_arc";
        session.query(submittedScore, paramBytes, (byte) 3, infoLabels, new StringBuffer().append("{cs0}").append(marker).append(marker).append("{cs1}").toString());
    }

    /**
     * Asks for 10 entries. With a filter, a different query overload is used with -2 as its second
     * argument. The format string puts the marker character twice between the index field and the
     * rank, name and score fields.
     */
    private void fetchScores(String filter) {
        session.serverUrl = "hts://YOUR_APP_ID-scores_arc";
        if (filter == null) {
            session.query(1, 10, new StringBuffer().append("{i}").append(marker).append(marker).append("{p,2}.{cs0} ({s})").toString(), "o", null);
        } else {
            session.query(filter, -2, 10, new StringBuffer().append("{i}").append(marker).append(marker).append("{p,2}.{cs0} ({s})").toString(), "o", null);
        }
    }

    /**
     * Action 202 adds a connection hint to the form only when session.failed is set. Every action,
     * handled or not, is stored in lastAction.
     */
    public final void onAction(int action) {
        switch (action) {
            case 0:
                if (mode == 1) {
                    fetchScores(null);
                } else if (mode == 0) {
                    submitScore();
                }
                break;
            case 202:
                if (session.failed) {
                    append("\nYou never had a successful connection - check phone settings.");
                }
                break;
        }
        lastAction = action;
    }

    /**
     * Statuses 0, 68 and 114 rebuild all 10 rows as "n.", "-", "-", then fill the first
     * value.length/2 rows from the odd entries. Each entry is split at '(' (char 40). For "01.Bob
     * (1200)", '(' is at 7, the name is substring(3, 6) = "Bob" and the score is substring(8, 12)
     * = "1200".
     */
    public final void updateScoreTable(int status, String[] value) {
        lastStatus = status;
        switch (status) {
            case 0:
            case 68:
            case 114:
                for (int i = 0; i < scoreTable.length; i++) {
                    scoreTable[i][0] = new StringBuffer().append(i + 1).append(".").toString();
                    scoreTable[i][1] = "-";
                    scoreTable[i][2] = "-";
                }
                if (value != null) {
                    // Entries alternate; each odd one holds "name (score)".
                    for (int i = 0; i < scoreTable.length; i++) {
                        if (i < value.length / 2) {
                            int parenPos;
                            for (parenPos = 0; parenPos < value[(2 * i) + 1].length() && value[(2 * i) + 1].charAt(parenPos) != 40; parenPos++) {
                            }
                            scoreTable[i][1] = value[(2 * i) + 1].substring(3, parenPos - 1);
                            scoreTable[i][2] = value[(2 * i) + 1].substring(parenPos + 1, value[(2 * i) + 1].length() - 1);
                        }
                    }
                }
                break;
            case 101:
                break;
        }
    }

    /**
     * The raw status is always kept. Phase 1 stops there. Phase 2 ends the submission by returning
     * to phase 0, and any nonzero status becomes 203.
     */
    public final void onStatus(int status) {
        resultCode = status;
        if (phase == 1) {
            return;
        }
        if (phase == 2) {
            phase = 0;
            if (status != 0) {
                resultCode = 203;
            }
        }
    }

    public final void setKey(int key) {
        keyAction = key;
    }

    /**
     * Log lines for an HTTP response code or an IOException mark lastAction, resultCode and
     * lastStatus as failed (203).
     */
    public final void onMessage(String msg) {
        if (msg.startsWith(">> HTTP-ResponseCode") || msg.startsWith("<> IOException")) {
            lastAction = 203;
            resultCode = 203;
            lastStatus = 203;
        }
    }

    /**
     * Polls Config every 500 ms while the game is not paused, until shutdown nulls pollThread. Any
     * exception marks all three result fields as 203 and shuts the session down.
     */
    public final void run() {
        try {
            while (pollThread != null) {
                if (!GameMain.paused) {
                    Config.poll();
                    Thread.sleep(500L);
                }
            }
        } catch (Exception e) {
            lastAction = 203;
            resultCode = 203;
            lastStatus = 203;
            shutdown();
        }
    }
}
