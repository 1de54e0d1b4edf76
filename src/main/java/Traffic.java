/** SKELETON: to be written (issue 4). */
public final class Traffic {
    public static long lastSendTime;
    public static long bytesTransferred;
}
