import javax.microedition.midlet.MIDlet;

/** Scores session of one ScoresForm: queues LOGIN, LIST and SUBMIT requests to the URL-Scores-Server; Config sends them and answers the listener. */
public class ScoresSession {
    public String serverUrl;
    /**
     * Stays true until Config.handleResponse gets an answer carrying a status.
     */
    public boolean failed = true;
    final ScoresForm listener;
    private final String url, secret;
    private String app, channel;

    public ScoresSession(MIDlet m, String connect, String secret, ScoresForm listener) {
        this.listener = listener;
        this.secret = secret;
        // Every request of this session goes to the URL in the application property.
        url = m.getAppProperty("URL-Scores-Server");
        // "cns2://a=APP;b=CHANNEL;"
        for (int at, from = connect.indexOf("//") + 2; (at = connect.indexOf(';', from)) >= 0; from = at + 1) {
            if (connect.startsWith("a=", from)) {
                app = connect.substring(from + 2, at);
            } else if (connect.startsWith("b=", from)) {
                channel = connect.substring(from + 2, at);
            }
        }
        // The newest session is the one Config answers; an earlier one's listener gets no more
        // calls.
        Config.session = this;
    }

    private HttpRequest request(int op, byte[] fields) {
        HttpRequest r = new HttpRequest(url, fields, (byte) 0);
        r.setParam(Config.opKey, new Byte((byte) op));
        r.setParam(Config.appKey, app);
        r.setParam(Config.channelKey, channel);
        r.setParam(Config.secretKey, secret);
        if (op > 1) {
            r.setParam(Config.tableKey, serverUrl.substring(serverUrl.indexOf("//") + 2));
        }
        return r;
    }

    /** LOGIN; the answer calls onAction. */
    public void fetch(String s) {
        Config.queue.addElement(request(1, null));
    }

    public void refresh() {
    }

    /** SUBMIT; the answer calls onStatus. */
    public void query(long score, byte[] params, byte type, String[] custom, String format) {
        HttpRequest r = request(3, params);
        // A copy, so later changes to the caller's array do not reach the queued request.
        String[] info = new String[custom.length];
        System.arraycopy(custom, 0, info, 0, info.length);
        r.setParam(Config.scoreKey, new Long(score));
        r.setParam(Config.typeKey, new Byte(type));
        r.setParam(Config.infoKey, info);
        Config.queue.addElement(r);
    }

    /** LIST from rank start; the answer calls updateScoreTable. */
    public void query(int start, int count, String format, String order, Object extra) {
        query(null, start, count, format, order, extra);
    }

    /** LIST from offset ranks around the filter's entry (from start when filter is null). */
    public void query(String filter, int offset, int count, String format, String order, Object extra) {
        HttpRequest r = request(2, null);
        r.setParam(Config.startKey, new Integer(offset));
        r.setParam(Config.countKey, new Integer(count));
        r.setParam(Config.formatKey, format);
        // Without a filter the listing starts from the rank in offset.
        if (filter != null) {
            r.setParam(Config.filterKey, filter);
        }
        // Only queued; Config.poll sends it.
        Config.queue.addElement(r);
    }
}
