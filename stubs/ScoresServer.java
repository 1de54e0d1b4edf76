import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * STAND-IN for the game's online scores server, which cannot be had. It speaks the game's wire format through the
 * game's own Builder (keys from Config), keeps the submitted scores in memory, best first, and answers LOGIN, LIST
 * and SUBMIT; a bad request gets status 1. Run it beside the game:
 * java -cp target/classes stubs/ScoresServer.java [port]   (default 8765, as URL-Scores-Server in the manifest)
 */
public class ScoresServer {
    /** Entries {id, score, name, info}, best score first, ties in submit order. */
    static final List<String[]> scores = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            Hashtable<Object, Object> in = new Hashtable<>(), out = new Hashtable<>();
            int status;
            try {
                Builder.readResponse(ex.getRequestBody(), in, true);
                status = answer(in, out);
            } catch (Exception e) {
                status = 1;
            }
            out.put(Builder.statusKey, status);
            byte[] body = Builder.encodeRequest(out, false, (byte) 0, (short) 0);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    static synchronized int answer(Hashtable<Object, Object> in, Hashtable<Object, Object> out) {
        byte op = (Byte) in.get(Config.opKey);
        if (op == 1) {
            return 0;
        }
        if (op == 2) {
            int from = (Integer) in.get(Config.startKey), count = (Integer) in.get(Config.countKey);
            if (in.get(Config.filterKey) != null) {
                int rank = 0;
                while (rank < scores.size() && !scores.get(rank)[2].equals(in.get(Config.filterKey))) {
                    rank++;
                }
                from = rank < scores.size() ? Math.max(1, rank + 1 + from) : 1;
            }
            List<String> rows = new ArrayList<>();
            for (int r = Math.max(1, from); r < from + count && r <= scores.size(); r++) {
                String[] e = scores.get(r - 1);
                rows.addAll(List.of(String.valueOf(r), e[0], e[1], e[2], e[3]));
            }
            out.put(Config.rowsKey, rows.toArray(new String[0]));
            return 0;
        }
        if (op == 3) {
            long score = (Long) in.get(Config.scoreKey);
            String[] info = (String[]) in.get(Config.infoKey);
            int k = 0;
            while (k < scores.size() && Long.parseLong(scores.get(k)[1]) >= score) {
                k++;
            }
            scores.add(k, new String[]{String.valueOf(scores.size() + 1), String.valueOf(score), info[0], info[1]});
            return 0;
        }
        return 1;
    }
}
