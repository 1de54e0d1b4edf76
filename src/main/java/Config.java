/** SKELETON: to be written (issue 4). */
public final class Config {
    public static final Byte lobbyNameKey = new Byte((byte) 1), adminNameKey = new Byte((byte) 2), adminStatusKey = new Byte((byte) 3), modeKey = new Byte((byte) 4), maxPlayersKey = new Byte((byte) 5), lobbyLimitKey = new Byte((byte) 6), playersKey = new Byte((byte) 7), pollCountKey = new Byte((byte) 8);
    public static int pollInterval, pollFreq, pollIdle, pollMult, connectTimeout, readTimeout;
    public static void handleResponse(HttpRequest r) {}
    public static void save(boolean b) {}
    public static void poll() {}
}
