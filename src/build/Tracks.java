/*
 * Compiles each *.txt track source in the directory args[0] into a binary file with the same base
 * name in args[1], creating that directory if needed. Each source line is a keyword followed by
 * integers, and the lines are sorted into segment, object and rail lists. The output is a leading
 * zero int and then three blocks, each prefixed by a short count. Section counts are scaled by
 * 8192 into track units, and segment start positions accumulate in file order.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;

/** Build tool: turns each readable track source NAME.txt into the binary track file NAME that RaceGame.loadTrack reads. */
public class Tracks {
    public static void main(String[] args) throws IOException {
        Files.createDirectories(Paths.get(args[1]));
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(args[0]), "*.txt")) {
            for (Path src : dir) {
                List<int[]> segs = new ArrayList<>(), objs = new ArrayList<>(), rails = new ArrayList<>();
                for (String line : Files.readAllLines(src)) {
                    String[] t = line.trim().split("\\s+");
                    // A blank line splits to a single empty token, so this skips blank lines as
                    // well as # comments.
                    if (t[0].isEmpty() || t[0].startsWith("#")) continue;
                    int[] v = new int[t.length - 1];
                    // Integer.decode also accepts hex such as 0x1F and negative numbers; a bad
                    // token throws and stops the whole build.
                    for (int i = 1; i < t.length; i++) v[i - 1] = Integer.decode(t[i]);
                    (t[0].equals("seg") ? segs : t[0].equals("obj") ? objs : rails).add(v);
                }
                String name = src.getFileName().toString().replace(".txt", "");
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(Paths.get(args[1], name).toFile()))) {
                    out.writeInt(0);
                    out.writeShort(segs.size());
                    int start = 0;
                    for (int[] s : segs) { // sections curve accel min max layerLeft layerRight
                        out.writeInt(start);
                        out.writeInt(s[0] * 8192);
                        for (int i = 1; i < 5; i++) out.writeInt(s[i]);
                        out.writeShort(s[5]);
                        out.writeShort(s[6]);
                        // Running start: segments of 2 and then 3 sections get starts 0 and 16384,
                        // with lengths 16384 and 24576.
                        start += s[0] * 8192;
                    }
                    out.writeShort(objs.size());
                    for (int[] o : objs) { // kind section xPercent course elevation
                        for (int f : new int[]{o[0], 0, o[1] * 8192, o[2], o[3], o[4]}) out.writeInt(f);
                    }
                    out.writeShort(rails.size());
                    for (int[] r : rails) { // section sections x0 x1 y0 y1
                        for (int f : new int[]{r[0] * 8192, r[1] * 8192, r[2], r[3], r[4], r[5]}) out.writeInt(f);
                    }
                }
            }
        }
    }
}
