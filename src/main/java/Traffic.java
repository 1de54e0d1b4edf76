/** Traffic figures of the scores client. */
public final class Traffic {
    /**
     * Static, so one set of figures for the whole client.
     */
    public static long lastSendTime;
    public static long bytesTransferred;
}
