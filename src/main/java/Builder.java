import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** SKELETON: to be written (issue 4). */
public final class Builder {
    public static short nextSerial;
    public static final Byte fieldsKey = new Byte((byte) 20), statusKey = new Byte((byte) 21);
    public static boolean keepAlive;
    public static short lastElapsed;
    public static byte[] encodeRequest(Hashtable h, boolean b, byte flags, short serial) throws IOException { return new byte[0]; }
    public static void readResponse(InputStream in, Hashtable into, boolean b) throws IOException {}
}
