/*
 * Packs text files into one binary resource: section 0 comes from 0.txt, then sections 1 to 3 come
 * from each of five language files, in that order. The output is a table of sixteen big-endian int
 * offsets, one per section block, followed by the blocks that writeBlock writes. args[0] is the
 * input directory and args[1] is the output file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Builds the /lng text resource that GameData.loadTexts reads from src/main/lng (0.txt = section 0, then one file per language). */
public class Lng {
    /**
     * Section bounds: section s holds ids FIRST[s] up to FIRST[s+1]-1, so section 1 is ids 46 to
     * 131, and FIRST[4] is the id count.
     */
    static final int[] FIRST = {0, 46, 132, 320, 370};

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(table);
        for (String name : new String[]{"0", "en", "fr", "de", "it", "es"}) {
            String[] texts = new String[FIRST[4]];
            for (String line : Files.readAllLines(Paths.get(args[0], name + ".txt"))) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    int space = line.indexOf(' ');
                    // The id is the text before the first space. An id absent from a file stays
                    // null and is written as an empty text; a line with no space, or an id of 370
                    // or more, throws here.
                    texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
                }
            }
            for (int section = name.equals("0") ? 0 : 1; section < (name.equals("0") ? 1 : 4); section++) {
                // Offsets count from the start of the output, because the 64-byte table (16 ints)
                // is written first; the first block is at 64.
                offsets.writeInt(16 * 4 + blocks.size());
                writeBlock(new DataOutputStream(blocks), texts, FIRST[section], FIRST[section + 1]);
            }
        }
        Path out = Paths.get(args[1]);
        Files.createDirectories(out.getParent());
        blocks.writeTo(table);
        Files.write(out, table.toByteArray());
    }

    /** A count, a buffer size, the lengths (one byte, or two with the high bit set), then the Latin-1 characters. */
    static void writeBlock(DataOutputStream out, String[] texts, int from, int to) throws Exception {
        ByteArrayOutputStream lengths = new ByteArrayOutputStream();
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        int longest = 0;
        for (int i = from; i < to; i++) {
            byte[] text = (texts[i] == null ? "" : texts[i]).getBytes(StandardCharsets.ISO_8859_1);
            if (text.length > 127) {
                // The long form keeps the low seven bits with the high bit set, then the rest: 300
                // becomes 172 then 2, read back as 44 + 2 * 128.
                lengths.write(text.length & 127 | 128);
                lengths.write(text.length >> 7);
            } else {
                lengths.write(text.length);
            }
            chars.write(text);
            longest = Math.max(longest, text.length);
        }
        out.writeShort(to - from);
        out.writeShort(longest);
        lengths.writeTo(out);
        chars.writeTo(out);
    }
}
