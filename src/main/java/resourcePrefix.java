import javax.microedition.midlet.MIDlet;

/** SKELETON: to be written (issue 4). */
public class resourcePrefix {
    public String serverUrl;
    public boolean failed = true;
    public resourcePrefix(MIDlet m, String connect, String secret, ScoresForm listener) {}
    public void fetch(String s) {}
    public void refresh() {}
    public void query(long score, byte[] params, byte type, String[] custom, String format) {}
    public void query(int start, int count, String format, String order, Object extra) {}
    public void query(String filter, int offset, int count, String format, String order, Object extra) {}
}
