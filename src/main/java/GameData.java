/*
 * Saves progress, profile and settings in MIDP record stores, and loads localized text blocks from
 * a packed resource into GameMain.strings. save writes fields into the shared buffer in a fixed
 * big-endian order, and writeRecord replaces the store's contents with that one record. load reads
 * the last record back in the same order, so the two sides must change together. loadScreenTexts
 * picks which text sections a screen needs and uses currentScreen and loadedLanguage to skip
 * reloading what is already in place.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameData {
    public static byte[] buffer;
    private static RecordStore recordStore = null;
    public static boolean ready = false;
    public static byte currentScreen = -1;
    public static int loadedLanguage = 0;
    /**
     * Start index in GameMain.strings for each text section. Each equals the sum of the sizes
     * before it; for example, 132 = 46 + 86.
     */
    public static final int[] textOffsets = {0, 46, 132, 320};
    public static final int[] sectionSizes = {46, 86, 188, 50};
    /**
     * 46 + 86 + 188 + 50 = 370 strings in all.
     */
    public static final int textCount = sectionSizes[0] + sectionSizes[1] + sectionSizes[2] + sectionSizes[3];

    /**
     * Big-endian read. Each byte is masked with 255 so that its sign does not spread; for example,
     * bytes 0,0,1,2 give 258.
     */
    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 255) << 24) + ((data[pos + 1] & 255) << 16) + ((data[pos + 2] & 255) << 8) + (data[pos + 3] & 255);
    }

    /**
     * Returns the 4 bytes written, so callers can add the result straight to their position.
     */
    private static int writeInt(int value, byte[] data, int pos) {
        data[pos++] = (byte) ((value >> 24) & 255);
        data[pos++] = (byte) ((value >> 16) & 255);
        data[pos++] = (byte) ((value >> 8) & 255);
        data[pos] = (byte) (value & 255);
        return 4;
    }

    /**
     * Opening with create=true means the delete also works when the store did not exist. Returns
     * true on success or on a RecordStoreException, and false only on other exceptions.
     * writeRecord goes ahead only on true.
     */
    private static boolean deleteStore(String recordName) {
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore != null) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordName);
                recordStore = null;
            }
            return true;
        } catch (RecordStoreException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Screen 0 loads section 0 once, only while slot 0 is still empty. Language 9999 is passed
     * because section 0 ignores the language. Screens 1 and 2 clear the earlier texts, then load
     * section 1 plus section 2 or 3 in the current language.
     */
    public static void loadScreenTexts(byte screenType) {
        if (screenType == currentScreen && SceneManager.languageIndex == loadedLanguage) {
            return;
        }
        switch (screenType) {
            case 0:
                if (GameMain.strings[0] == null) {
                    loadTexts(9999, 0, new short[][]{{0, (short) sectionSizes[0]}});
                }
                break;
            case 1:
                clearTexts();
                loadTexts(SceneManager.languageIndex, 1, new short[][]{{0, (short) sectionSizes[1]}});
                loadTexts(SceneManager.languageIndex, 2, new short[][]{{0, (short) sectionSizes[2]}});
                // Slot 34 is set to "v" followed by the app's MIDlet-Version property. clearTexts
                // keeps indices below 46, so this value survives later screen changes.
                GameMain.strings[34] = new StringBuffer().append("v").append(Amped.instance.getAppProperty("MIDlet-Version")).toString();
                break;
            case 2:
                clearTexts();
                loadTexts(SceneManager.languageIndex, 1, new short[][]{{0, (short) sectionSizes[1]}});
                loadTexts(SceneManager.languageIndex, 3, new short[][]{{0, (short) sectionSizes[3]}});
                break;
        }
        currentScreen = screenType;
    }

    /**
     * Nulls every slot from index 46 up and keeps section 0. When the previous screen was 0,
     * nothing is cleared.
     */
    private static void clearTexts() {
        if (currentScreen == 0) return;
        for (int i = textOffsets[1]; i < GameMain.strings.length; i++) {
            GameMain.strings[i] = null;
        }
    }

    // Text resource layout: an offset table, then per block a count, a buffer size,
    // the string lengths (one or two bytes each) and the raw 8-bit characters.
    private static void loadTexts(int language, int section, short[][] ranges) {
        // Index into the resource's offset table. Section 0 always uses entry 0; otherwise the
        // index is language*3 + section. For example, language 2 with section 3 gives entry 9.
        int header = section == 0 ? 0 : language * (sectionSizes.length - 1) + section;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(Amped.instance.getClass().getResourceAsStream(GameMain.resourcePaths[0]));
            // Skips to the table entry, reads the absolute offset of the block, then skips only
            // the bytes still ahead. For entry 9: skip 36 bytes and read 4, so 40 bytes are
            // consumed and skipBytes(offset - 40) follows.
            dis.skip(header * 4);
            dis.skipBytes(dis.readInt() - header * 4 - 4);
            // The block's string count and the size of the shared character buffer.
            int[] lengths = new int[dis.readShort()];
            char[] chars = new char[dis.readShort()];
            for (int i = 0; i < lengths.length; i++) {
                // A length byte with its high bit set continues into a second byte. Example: 0x85
                // then 0x02 gives 5 | (2 << 7) = 261.
                lengths[i] = dis.readByte();
                if ((lengths[i] & 128) != 0) {
                    lengths[i] = (lengths[i] & 127) | (dis.readByte() << 7);
                }
            }
            for (int i = 0; i < lengths.length; i++) {
                for (int j = 0; j < lengths[i]; j++) {
                    int ch = dis.readByte();
                    // readByte is signed, so values are moved to 0..255 and each byte becomes one
                    // 8-bit character.
                    if (ch < 0) {
                        ch = 256 + ch;
                    }
                    chars[j] = (char) ch;
                }
                // Keeps only strings whose index falls within some [start, end) range, and stores
                // each at its index plus the section offset. Current callers pass the whole
                // section.
                for (int r = 0; r < ranges.length; r++) {
                    if (i >= ranges[r][0] && i < ranges[r][1]) {
                        GameMain.strings[i + textOffsets[section]] = new String(chars, 0, lengths[i]);
                        // One exact stored string is swapped for a replacement text as it is
                        // loaded.
                        if (GameMain.strings[i + textOffsets[section]].equals("www.stormcloudmoible.example")) {
                            GameMain.strings[i + textOffsets[section]] = "www.stormcloudmobile.example";
                            System.out.println("Stormcloud URL updated");
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // If opening the stream failed, dis is null, and the resulting exception is swallowed
        // here.
        try {
            dis.close();
        } catch (Exception e) {
        }
        // loadedLanguage is updated even when reading failed part way.
        loadedLanguage = language;
        System.gc();
    }

    /**
     * Opens without creating the store. An empty store is deleted and null is returned. Otherwise
     * the loop leaves data holding record id count, the last of ids 1..count. Any exception
     * deletes the store and returns null.
     */
    private static byte[] readRecord(String name) {
        byte[] data = null;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            int count = recordStore.getNumRecords();
            if (count == 0) {
                recordStore.closeRecordStore();
                deleteStore(name);
                return null;
            }
            for (int i = 0; i < count; i++) {
                data = recordStore.getRecord(i + 1);
            }
            recordStore.closeRecordStore();
            return data;
        } catch (Exception e) {
            deleteStore(name);
            return null;
        }
    }

    /**
     * Deleting first leaves the store with only this one record. When length is more than the
     * space available, nothing is written.
     */
    private static void writeRecord(String name, int length) {
        if (deleteStore(name)) {
            recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                if (length > recordStore.getSizeAvailable()) {
                    recordStore.closeRecordStore();
                    return;
                }
                recordStore.addRecord(buffer, 0, length);
                recordStore.closeRecordStore();
            } catch (Exception e) {
                deleteStore(name);
            }
        }
    }

    /**
     * Each type reads its own store and returns false when there is no record. Type 0 holds
     * progress: three ints, then for each of 10 entries a best score, a free-ride best and
     * per-challenge (flag, int) pairs. Type 1 holds the profile: five ints, three flags, four
     * upgrade ints, then a length byte and the name bytes. Any other type holds the vibration
     * setting.
     */
    public static boolean load(int type) {
        int pos = 0;
        if (type == 0) {
            byte[] data = readRecord("AMP_C");
            if (data != null) {
                RaceGame.raceStage = readInt(data, 0);
                pos += 4;
                RaceGame.tricksUnlocked = readInt(data, 4);
                pos += 4;
                SceneManager.outfitCount = readInt(data, 8);
                pos += 4;
                for (int t = 0; t < 10; t++) {
                    RaceGame.bestScores[t] = readInt(data, pos);
                    pos += 4;
                    // The 10 entries map onto a 5x2 table; for example, t=5 goes to [2][1].
                    RaceGame.freeRideBest[t / 2][t % 2] = readInt(data, pos);
                    pos += 4;
                    for (int e = 0; e < RaceGame.bestChallengeScores[t].length; e++) {
                        RaceGame.unlocked[t][e] = data[pos++] != 0;
                        RaceGame.bestChallengeScores[t][e] = readInt(data, pos);
                        pos += 4;
                    }
                }
                return true;
            }
            return false;
        } else if (type == 1) {
            byte[] data = readRecord("AMP_P");
            if (data != null) {
                SceneManager.elapsedFrames = readInt(data, 0);
                pos += 4;
                SceneManager.outfitIndex = readInt(data, 4);
                pos += 4;
                SceneManager.riderIndex = readInt(data, 8);
                pos += 4;
                SceneManager.longestCombo = readInt(data, 12);
                pos += 4;
                SceneManager.bestCombo = readInt(data, 16);
                pos += 4;
                for (int f = 0; f < 3; f++) {
                    SceneManager.recordFlags[f] = data[pos++] != 0;
                }
                for (int f = 0; f < 4; f++) {
                    RaceGame.upgradeLevels[f] = readInt(data, pos);
                    pos += 4;
                }
                byte nameLen = data[pos++];
                // The name bytes are decoded with the platform's default character encoding.
                SceneManager.playerName = new String(data, pos, nameLen);
                return true;
            }
            return false;
        } else {
            byte[] data = readRecord("AMP_S");
            if (data != null) {
                GameCanvas.vibrationEnabled = data[0] == 1;
                return true;
            }
            return false;
        }
    }

    public static void save(int type) {
        int pos = 0;
        if (type == 0) {
            // Fixed-size buffer. writeRecord stores only the pos bytes actually filled.
            buffer = new byte[253];
            pos += writeInt(RaceGame.raceStage, buffer, pos);
            pos += writeInt(RaceGame.tricksUnlocked, buffer, pos);
            pos += writeInt(SceneManager.outfitCount, buffer, pos);
            for (int t = 0; t < 10; t++) {
                pos += writeInt(RaceGame.bestScores[t], buffer, pos);
                pos += writeInt(RaceGame.freeRideBest[t / 2][t % 2], buffer, pos);
                for (int e = 0; e < RaceGame.bestChallengeScores[t].length; e++) {
                    buffer[pos++] = (byte) (RaceGame.unlocked[t][e] ? 1 : 0);
                    pos += writeInt(RaceGame.bestChallengeScores[t][e], buffer, pos);
                }
            }
            writeRecord("AMP_C", pos);
        } else if (type == 1) {
            buffer = new byte[47];
            pos += writeInt(SceneManager.elapsedFrames, buffer, pos);
            pos += writeInt(SceneManager.outfitIndex, buffer, pos);
            pos += writeInt(SceneManager.riderIndex, buffer, pos);
            pos += writeInt(SceneManager.longestCombo, buffer, pos);
            pos += writeInt(SceneManager.bestCombo, buffer, pos);
            for (int f = 0; f < 3; f++) {
                buffer[pos++] = (byte) (SceneManager.recordFlags[f] ? 1 : 0);
            }
            for (int f = 0; f < 4; f++) {
                pos += writeInt(RaceGame.upgradeLevels[f], buffer, pos);
            }
            // One length byte, then one byte per character. Only the low 8 bits of each char are
            // kept.
            buffer[pos++] = (byte) SceneManager.playerName.length();
            for (int i = 0; i < SceneManager.playerName.length(); i++) {
                buffer[pos++] = (byte) SceneManager.playerName.charAt(i);
            }
            // The record length is padded as if the name had 6 characters. For a 4-character name,
            // pos is 44 and 46 bytes are stored, and the extra bytes are zeros.
            writeRecord("AMP_P", pos + (6 - SceneManager.playerName.length()));
        } else if (type == 2) {
            buffer = new byte[1];
            buffer[0] = (byte) (GameCanvas.vibrationEnabled ? 1 : 0);
            writeRecord("AMP_S", 1);
        }
        // The shared buffer is only needed while writing, so it is released after each save.
        buffer = null;
    }
}
