/*
 * Schedules and plays MIDI tracks through MMAPI players. play records a pending track, a loop flag
 * and a start time. update, once that time has passed, switches to the pending track or restarts a
 * looping one that is no longer playing. loadPlayers creates and realizes players ahead of time
 * for tracks whose playedFlags bit 0 is clear. Tracks with that bit set are created on demand and
 * closed when replaced. stop cancels pending and looping playback, and busy is true while update
 * runs.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    public static final int[] sectionStarts = new int[]{0, 30, 60, 90};
    public static final String[] midiPaths = new String[]{"/Intro.mid", "/Win.mid", "/Fail.mid", "/Beat.mid", "/Throw.mid", "/Coin.mid", "/Magic.mid", "/Gate.mid"};
    /**
     * Bit 0 of each entry makes that track's player on-demand: not cached by loadPlayers, and
     * closed and released when playback moves away from it.
     */
    public static final int[] playedFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean musicEnabled = true;
    public static final int trackCount = midiPaths.length;
    public static byte currentTrack = -1;
    public static boolean currentLooping;
    public static byte pendingTrack = -1;
    public static boolean pendingLooping;
    /**
     * Long.MAX_VALUE means nothing is scheduled, so update never reaches its start logic.
     */
    public static long nextPlayTime = Long.MAX_VALUE;
    public static boolean playPending;
    public static Player[] players = new Player[trackCount];
    public static boolean busy = false;

    /**
     * Realizing players up front lets later starts skip that step. A failure leaves the slot null,
     * and update then creates the player when it is needed.
     */
    public static void loadPlayers() {
        for (int i = 0; i < trackCount; i++) {
            if ((playedFlags[i] & 1) == 0) {
                try {
                    players[i] = Manager.createPlayer(Amped.instance.getClass().getResourceAsStream(midiPaths[i]), "audio/midi");
                    players[i].realize();
                } catch (Exception e) {
                }
            } else {
                players[i] = null;
                nextPlayTime = Long.MAX_VALUE;
            }
        }
        playPending = false;
        busy = false;
    }

    public static void update() {
        if (GameMain.paused) return;
        busy = true;
        if (System.currentTimeMillis() >= nextPlayTime) {
            if (musicEnabled && (playPending || currentLooping)) {
                // Starts something only when there is no current track or its player is not
                // STARTED. If the current player is still STARTED, nothing happens here, and
                // playPending is cleared below all the same.
                if (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != Player.STARTED) {
                    Player player = null;
                    if (playPending) {
                        // Before switching, an on-demand current track has its player closed and
                        // its slot cleared.
                        if (currentTrack != -1 && (playedFlags[currentTrack] & 1) != 0) {
                            try {
                                players[currentTrack].close();
                            } catch (Exception e) {
                            }
                            if ((playedFlags[currentTrack] & 1) != 0) {
                                players[currentTrack] = null;
                            }
                        }
                        currentTrack = pendingTrack;
                        currentLooping = pendingLooping;
                        player = players[currentTrack];
                    } else {
                        player = players[currentTrack];
                    }
                    // Creates the player from its resource when the slot is empty.
                    if (players[currentTrack] == null) {
                        try {
                            InputStream stream = Amped.instance.getClass().getResourceAsStream(midiPaths[currentTrack]);
                            player = players[currentTrack] = Manager.createPlayer(stream, "audio/midi");
                        } catch (Exception e) {
                        }
                    }
                    // A player that is not REALIZED is realized. If that throws, the player is
                    // rebuilt from the resource once and realized again.
                    if (player != null && player.getState() != Player.REALIZED) {
                        try {
                            player.realize();
                        } catch (Exception e) {
                            try {
                                player = players[currentTrack] = Manager.createPlayer(Amped.instance.getClass().getResourceAsStream(midiPaths[currentTrack]), "audio/midi");
                                player.realize();
                            } catch (Exception e2) {
                            }
                        }
                    }
                    try {
                        // Exceptions from start, including one caused by a null player, are
                        // swallowed.
                        player.start();
                    } catch (Exception e) {
                    }
                }
            }
            playPending = false;
        }
        busy = false;
    }

    /**
     * delay is in milliseconds from now. Calls are ignored while music is disabled and for tracks
     * 3 to 7.
     */
    public static void play(byte track, boolean looping, int delay) {
        if (!musicEnabled) return;
        // Tracks 3..7 are never scheduled.
        if (track <= 7 && track >= 3) return;
        pendingTrack = track;
        pendingLooping = looping;
        nextPlayTime = System.currentTimeMillis() + delay;
        playPending = true;
    }

    /**
     * A current player in any state other than REALIZED is closed, but its slot is cleared only
     * for on-demand tracks. currentTrack is left as it is, and resetting nextPlayTime keeps update
     * idle until the next play call.
     */
    public static void stop() {
        if (currentTrack == -1) return;
        playPending = false;
        if (currentTrack != -1 && players[currentTrack] != null && players[currentTrack].getState() != Player.REALIZED) {
            try {
                players[currentTrack].close();
            } catch (Throwable t) {
            } finally {
                if ((playedFlags[currentTrack] & 1) != 0) {
                    players[currentTrack] = null;
                }
            }
        }
        pendingLooping = false;
        currentLooping = false;
        nextPlayTime = Long.MAX_VALUE;
    }
}
