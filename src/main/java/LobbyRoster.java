import java.util.Hashtable;

/** Lobby roster: the player rows of the current lobby, updated from server messages. */
public final class LobbyRoster {
    // Player rows: 0 actor number, 1 user name, 2 status, 3 skill, 4 user id, 5 lobby.
    public static final Integer defaultLimit = new Integer(15);
    /**
     * In mode 1 a leaving player is moved out of the roster; in other modes the row stays with
     * status 3. Messages 3 and 4 switch to modes 3 and 2.
     */
    public byte mode = 1;
    public int maxPlayers;
    public String[][] players;
    public String[] scratchRow;
    public String lobbyName;

    public LobbyRoster(HttpRequest request, ScoresSession session) {
        lobbyName = (String) request.getResponseField(Config.lobbyNameKey);
        if (request.getResponseField(Config.adminStatusKey) != null) {
            ((Byte) request.getResponseField(Config.adminStatusKey)).byteValue();
        }

        if (request.getResponseField(Config.modeKey) != null) {
            mode = ((Byte) request.getResponseField(Config.modeKey)).byteValue();
        }
        // maxPlayers, lobby limit, player rows and poll count must be in the response; a missing
        // one throws NullPointerException on unboxing.
        maxPlayers = ((Integer) request.getResponseField(Config.maxPlayersKey)).intValue();

        ((Integer) request.getResponseField(Config.lobbyLimitKey)).intValue();

        String rows[] = (String[]) request.getResponseField(Config.playersKey);

        // One extra slot past maxPlayers holds the most recently removed row. Rows arrive flat,
        // six strings each, so 18 strings make 3 rows and a trailing partial group is ignored;
        // there may be at most maxPlayers + 1 rows.
        players = new String[maxPlayers + 1][];
        int size = rows.length / 6;
        for (int i = 0; i < size; i++) {
            players[i] = new String[6];
            System.arraycopy(rows, i * 6, players[i], 0, 6);
        }

        ((Integer) request.getResponseField(Config.pollCountKey)).intValue();
        // Resets the poll interval to the current poll frequency.
        Config.pollInterval = Config.pollFreq;

    }

    /** Returns the username for the given raw actor number, or null if not present. */
    private String getUsername(int actorNr) {
        return findField(actorNr, 1);
    }

    /**
     * Returns the string field {@code field} for the player with the given raw actor number.
     * Fields outside 0..5 and unknown actors give null.
     */
    private String findField(int actorNr, int field) {
        if (field > 5 || field < 0) {
            return null;
        }
        String key = String.valueOf(actorNr);
        // Covers all maxPlayers + 1 slots, so the spare slot with the last removed row is also
        // searched.
        for (int i = 0; i < players.length; i++) {
            scratchRow = players[i];
            if (scratchRow != null && key.equals(scratchRow[0])) {
                return scratchRow[field];
            }
        }
        return null;
    }

    /** Finds the first participant slot whose stored field {@code field} equals the value. */
    private int indexOf(String value, int field) {
        // Covers only participant slots; the spare last slot is never matched.
        for (int i = 0; i < maxPlayers; i++) {
            scratchRow = players[i];
            if (scratchRow != null && value.equals(scratchRow[field])) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a participant row into the first free slot, copying its six fields into a new row. */
    private void addPlayer(String[] row) {
        int i = 0;
        while (i < maxPlayers && players[i] != null) {
            i++;
        }
        // With no free participant slot, the row is dropped without notice.
        if (i == maxPlayers) {
            return;
        }
        players[i] = new String[6];
        System.arraycopy(row, 0, players[i], 0, 6);
        System.out.println("playerAdd done");
    }

    /** Marks the participant with the given actor number as left and moves the row to the spare last slot (no-op if absent). */
    private void removePlayer(Integer actorNr) {
        int i;
        if ((i = indexOf(actorNr.toString(), 0)) != -1) {
            // Each removal overwrites the spare slot, so only the latest removed row is kept.
            players[i][2] = String.valueOf(3);
            players[this.maxPlayers] = players[i];
            players[i] = null;
        }
    }

    /** Sets the given actor's status to {@code status} if present. */
    private void setPlayerStatus(Integer actorNr, int status) {
        int i;
        if ((i = indexOf(actorNr.toString(), 0)) != -1) {
            players[i][2] = String.valueOf(status);
        }
    }

    public final void handleMessage(int type, Hashtable hashtable) {
        Integer actorNr = (Integer) hashtable.get("ActorNr");
        switch (type) {
            // Types 0 and 1 set status 1 and 2; type 2 handles a leaving player according to mode.
            case 0:
                setPlayerStatus(actorNr, 1);
                return;
            case 0x01:
                setPlayerStatus(actorNr, 2);
                return;
            case 0x02:
                if (mode == 1) {
                    removePlayer(actorNr);
                } else {
                    setPlayerStatus(actorNr, 3);
                }
                return;
            case 0x03:
                mode = 3;
                return;
            case 0x04:
                mode = 2;
                return;
            case 0x05:// player joined
                String status;
                // A join without Status starts with status "1".
                if ((status = (String) hashtable.get("Status")) == null) {
                    status = String.valueOf(1);
                }
                // A join is ignored when that actor number is already found in any slot.
                if (getUsername(actorNr.intValue()) != null) {
                    return;
                } // already present
                addPlayer(new String[]{
                    actorNr.toString(),
                    (String) hashtable.get("Username"),
                    status,
                    hashtable.get("Skill").toString(),
                    (String) hashtable.get("UserID"),
                    (String) hashtable.get("Lobby")
                });
                return;
            case 53: // polling settings; negative values leave the current ones
                int freq;
                if ((freq = ((Integer) hashtable.get("PollFreq")).intValue()) >= 0) {
                    Config.pollFreq = freq;
                }
                int idle;
                if ((idle = ((Integer) hashtable.get("PollIdle")).intValue()) >= 0) {
                    Config.pollIdle = idle;
                }
                int mult;
                if ((mult = ((Integer) hashtable.get("PollMult")).intValue()) >= 0) {
                    Config.pollMult = mult;
                }
                return;
            default:
                return;
        }//endSwitch
    }
}
