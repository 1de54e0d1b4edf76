/*
 * Serializes a Hashtable of Byte keys and typed values into a request message, and parses a
 * response in the same layout back into a caller's table. Both directions begin with the HEADER
 * bytes, then a short serial and a flags byte, then a short entry count. Each entry is a key byte,
 * a one-character type tag and the value. encodeRequest and readResponse use the same six tags, so
 * anything one encodes the other can decode past the header.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/** Wire format of the scores client (and its stand-in server): HEADER, serial, flags, then typed values under Byte keys. */
public final class Builder {
    public static short nextSerial;
    /**
     * These are value-equal Byte keys, so they find entries that readResponse stores under freshly
     * created Byte objects.
     */
    public static final Byte statusKey = new Byte((byte) 0), fieldsKey = new Byte((byte) 1);
    public static boolean keepAlive;
    public static short lastElapsed;
    /** HttpRequest.HEADER's bytes; a copy, since the stand-in server runs without the MIDP classes HttpRequest needs. */
    static final byte[] HEADER = {69, 71, 78, 1, 3, 1, 4, 0, 0, 6};

    public static byte[] encodeRequest(Hashtable h, boolean b, byte flags, short serial) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(HEADER);
        out.writeShort(serial);
        out.writeByte(flags);
        out.writeShort(h.size());
        // Entries follow the Hashtable's unspecified enumeration order, so readers must match
        // entries by key, not by position. A key that is not a Byte throws ClassCastException.
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            Byte key = (Byte) e.nextElement();
            Object v = h.get(key);
            out.writeByte(key.byteValue());
            if (v instanceof Byte) {
                out.writeByte('B');
                out.writeByte(((Byte) v).byteValue());
            } else if (v instanceof Integer) {
                out.writeByte('I');
                out.writeInt(((Integer) v).intValue());
            } else if (v instanceof Long) {
                out.writeByte('L');
                out.writeLong(((Long) v).longValue());
            } else if (v instanceof String) {
                out.writeByte('S');
                // writeUTF prefixes a two-byte length and uses modified UTF-8, which matches
                // readUTF on the reading side.
                out.writeUTF((String) v);
            } else if (v instanceof String[]) {
                String[] a = (String[]) v;
                out.writeByte('A');
                out.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    out.writeUTF(a[i]);
                }
            } else if (v instanceof byte[]) {
                out.writeByte('X');
                // Raw bytes carry an int length prefix rather than the short prefix that writeUTF
                // uses.
                out.writeInt(((byte[]) v).length);
                out.write((byte[]) v);
            } else {
                // An unsupported value type aborts the whole encoding, and no partial array is
                // returned.
                throw new IOException("type");
            }
        }
        return bytes.toByteArray();
    }

    public static void readResponse(InputStream in, Hashtable into, boolean b) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int i = 0; i < HEADER.length; i++) {
            if (data.readByte() != HEADER[i]) {
                throw new IOException("header");
            }
        }
        // Skips the serial short and flags byte that encodeRequest writes after the header;
        // neither value is checked.
        data.skipBytes(3);
        for (int n = data.readUnsignedShort(); n > 0; n--) {
            // put replaces any entry already in the table under the same key, so a key repeated in
            // the stream keeps its last value.
            Byte key = new Byte(data.readByte());
            // The tag is read as a signed byte; all six ASCII tags are positive, so comparing it
            // with chars works.
            int type = data.readByte();
            if (type == 'B') {
                into.put(key, new Byte(data.readByte()));
            } else if (type == 'I') {
                into.put(key, new Integer(data.readInt()));
            } else if (type == 'L') {
                into.put(key, new Long(data.readLong()));
            } else if (type == 'S') {
                into.put(key, data.readUTF());
            } else if (type == 'A') {
                String[] a = new String[data.readUnsignedShort()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = data.readUTF();
                }
                into.put(key, a);
            } else if (type == 'X') {
                byte[] a = new byte[data.readInt()];
                data.readFully(a);
                into.put(key, a);
            } else {
                // Entries decoded before an unknown tag stay in the table when this throws.
                throw new IOException("type");
            }
        }
    }
}
