/*
 * Saves and loads game progress in the RMS store rms_goldenball, laid out as five records: id 1
 * holds the profile name, avatar choice, highest unlocked level and campaign table, id 2 the quick
 * table, id 4 the moreGamesVisited flag and id 5 the profile name alone, while transferRecord has
 * no case for id 3. Each method that touches the store opens it itself and closes it in a finally
 * block through closeStore, so no handle outlives a call. openRecords sets up the five records the
 * others address by id. Storage errors are swallowed; only hasRecord and transferRecord report
 * them, as false.
 */
import javax.microedition.rms.RecordStore;

public final class SaveManager extends GameCanvas {
    // Set once the More games item has been opened; stored in record 4
    static boolean moreGamesVisited = false;

    /**
     * Needs to run before the others, since setRecord and getRecord fail on ids that do not exist;
     * afterwards a store holds records 1 to 5, either kept or freshly empty.
     */
    static void openRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rms_goldenball", true);

            int recordCount = store.getNumRecords();
            // The layout expects exactly five records with ids 1 to 5. Any other count clears the
            // store and adds five empty records; a store is deleted only while closed.
            if (recordCount != 5) {
                if (recordCount != 0) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("rms_goldenball");
                    store = RecordStore.openRecordStore("rms_goldenball", true);
                }

                // In a newly created store addRecord hands out ids from 1, so these five calls
                // yield ids 1 to 5, each zero-length and so absent to hasRecord.
                for (int i = 0; i < 5; i++) {
                    store.addRecord(new byte[0], 0, 0);
                }
            }
        } catch (Exception e) {
            // ignore rms
        } finally {
            closeStore(store);
        }
    }

    /**
     * Opens with create set, so on a missing store it creates an empty one, then fails on the id
     * and returns false; any exception counts as no data.
     */
    static boolean hasRecord(int recordIndex) {
        boolean result = true;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("rms_goldenball", true);

            if ((store.getRecordSize(recordIndex) == 0) || (store.getRecord(recordIndex) == null)) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        } finally {
            closeStore(store);
        }

        return result;
    }

    /**
     * Resets only the in-memory profile, unlocked level and campaign table; clearRecord empties
     * the stored copy.
     */
    static void resetCampaignScores() {
        maxUnlockedLevel = 0;
        NameEntryScreen.committedText = "";
        NameEntryScreen.secondAvatar = false;

        for (int i = 0; i < 5; i++) {
            HighScoreScreen.campaignNames[i] = "NON";
            HighScoreScreen.campaignScores[i] = 0;
        }
    }

    static void resetQuickScores() {
        for (int i = 0; i < 5; i++) {
            HighScoreScreen.quickNames[i] = "NON";
            HighScoreScreen.quickScores[i] = 0;
        }
    }

    /**
     * Nothing happens for an empty record. For ids 1 and 2 the matching table returns to NON and 0
     * before the stored bytes are emptied; other ids only lose their stored bytes.
     */
    static void clearRecord(int recordIndex) {
        if (!SaveManager.hasRecord(recordIndex)) {
            return;
        }

        switch (recordIndex) {
            case 1:
                resetCampaignScores();
                break;
            case 2:
                resetQuickScores();
                break;
            default:
                break;
        }

        RecordStore store = null;
        try {
            // Opened without create, so a missing store throws; that is ignored and the in-memory
            // reset above still stands.
            store = RecordStore.openRecordStore("rms_goldenball", false);

            store.setRecord(recordIndex, new byte[0], 0, 0);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * write true saves the in-memory values for the id and false loads them. A load from an empty
     * record returns false and leaves memory untouched; any exception also gives false, and ids
     * other than 1, 2, 4 and 5 give true with no effect.
     */
    static boolean transferRecord(boolean write, int recordIndex) {
        if (!write && !SaveManager.hasRecord(recordIndex)) {
            return false;
        }

        boolean result = true;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("rms_goldenball", true);

            byte[] record;
            StringBuffer strBuffer = new StringBuffer();

            switch (recordIndex) {
                case 1:
                    // The record is 64 bytes. Bytes 0-6 hold the profile name, byte 7 the
                    // avatar choice and byte 8 maxUnlockedLevel. Bytes 9-43 hold five 7-byte names and
                    // bytes 44-63 five 4-byte scores.
                    record = new byte[8 + 35 + 1 + 20];

                    // Side effect: the selected high score arrays are pointed at the campaign table.
                    HighScoreScreen.names = HighScoreScreen.campaignNames;
                    HighScoreScreen.scores = HighScoreScreen.campaignScores;

                    if (write) {
                        // write profile name
                        for (int i = 0; i < NameEntryScreen.committedText.length() && i < 7; i++) {
                            // Names longer than 7 are cut and unused bytes stay 0; the byte cast
                            // keeps only the low 8 bits of each char, so only chars up to 255
                            // round-trip.
                            record[i + 0] = (byte) NameEntryScreen.committedText.charAt(i);
                        }

                        // write avatar choice
                        record[8 - 1] = (byte) (NameEntryScreen.secondAvatar ? 1 : 0);

                        // write highest unlocked level
                        record[8] = (byte) maxUnlockedLevel;

                        // write table names
                        for (int i = 0; i < 5; i++) {
                            // Name i fills bytes 9 + 7i to 15 + 7i; name 4 ends at byte 43, right
                            // before the scores.
                            for (int x = 0; x < 7 && x < HighScoreScreen.names[i].length(); x++) {
                                record[8 + 1 + i * 7 + x] = (byte) HighScoreScreen.names[i].charAt(x);
                            }
                        }

                        // write table scores
                        for (int i = 0; i < 5; i++) {
                            // Scores are stored little-endian: 70000, hex 00011170, is written as
                            // 70, 11, 01, 00 from byte 44 + 4i.
                            record[8 + 36 + (i << 2)] = (byte) (HighScoreScreen.scores[i]);
                            record[8 + 36 + (i << 2) + 1] = (byte) (HighScoreScreen.scores[i] >> 8);
                            record[8 + 36 + (i << 2) + 2] = (byte) (HighScoreScreen.scores[i] >> 16);
                            record[8 + 36 + (i << 2) + 3] = (byte) (HighScoreScreen.scores[i] >>> 24);
                        }

                        store.setRecord(recordIndex, record, 0, record.length);
                    } else {
                        // A stored record longer than 64 bytes throws here and the call returns
                        // false; a shorter one leaves the rest zero. Bytes read back signed, so
                        // maxUnlockedLevel round-trips only from 0 to 127.
                        store.getRecord(recordIndex, record, 0);

                        // read profile name
                        for (int i = 0; i < 7; i++) {
                            strBuffer.append((char) record[i + 0]);
                        }
                        // All seven bytes are appended, zeros included, and trim drops the
                        // trailing zero chars: ABC plus four zero bytes reads back as ABC.
                        NameEntryScreen.committedText = strBuffer.toString().trim();

                        // read avatar choice
                        NameEntryScreen.secondAvatar = (record[8 - 1] == 1);

                        // read highest unlocked level
                        maxUnlockedLevel = record[8];

                        // read table names
                        for (int i = 0; i < 5; i++) {
                            strBuffer.delete(0, strBuffer.length());

                            // Unlike the profile name, each table name stops at its first zero
                            // byte.
                            for (int x = 0; x < 7 && record[8 + 1 + i * 7 + x] != 0; x++) {
                                strBuffer.append((char) record[8 + 1 + i * 7 + x]);
                            }

                            HighScoreScreen.names[i] = strBuffer.toString().trim();
                        }

                        // read table scores
                        for (int i = 0; i < 5; i++) {
                            // Rebuilds the value from the top byte down; the & 0xFF masks stop a
                            // byte of 0x80 or more from sign-extending into the higher bits.
                            HighScoreScreen.scores[i] = record[8 + 36 + (i << 2) + 3] & 0x000000FF;
                            HighScoreScreen.scores[i] = (HighScoreScreen.scores[i] << 8) | (record[8 + 36 + (i << 2) + 2] & 0x000000FF);
                            HighScoreScreen.scores[i] = (HighScoreScreen.scores[i] << 8) | (record[8 + 36 + (i << 2) + 1] & 0x000000FF);
                            HighScoreScreen.scores[i] = (HighScoreScreen.scores[i] << 8) | (record[8 + 36 + (i << 2)] & 0x000000FF);
                        }
                    }

                    break;
                case 2:
                    // Same name and score encoding as record 1 with no profile bytes in front:
                    // names at bytes 0 to 34, scores at 35 to 54.
                    HighScoreScreen.names = HighScoreScreen.quickNames;
                    HighScoreScreen.scores = HighScoreScreen.quickScores;

                    record = new byte[35 + 20];

                    strBuffer = new StringBuffer();

                    if (write) {
                        // write table names
                        for (int i = 0; i < 5; i++) {
                            for (int x = 0; x < 7 && x < HighScoreScreen.names[i].length(); x++) {
                                record[0 + i * 7 + x] = (byte) HighScoreScreen.names[i].charAt(x);
                            }
                        }

                        // write table scores
                        for (int i = 0; i < 5; i++) {
                            record[35 + (i << 2)] = (byte) (HighScoreScreen.scores[i]);
                            record[35 + (i << 2) + 1] = (byte) (HighScoreScreen.scores[i] >> 8);
                            record[35 + (i << 2) + 2] = (byte) (HighScoreScreen.scores[i] >> 16);
                            record[35 + (i << 2) + 3] = (byte) (HighScoreScreen.scores[i] >>> 24);
                        }

                        store.setRecord(recordIndex, record, 0, record.length);
                    } else {
                        store.getRecord(recordIndex, record, 0);

                        // read table names
                        for (int i = 0; i < 5; i++) {
                            strBuffer.delete(0, strBuffer.length());

                            for (int x = 0; x < 7 && record[0 + i * 7 + x] != 0; x++) {
                                strBuffer.append((char) record[0 + i * 7 + x]);
                            }

                            HighScoreScreen.names[i] = strBuffer.toString().trim();
                        }

                        // read table scores
                        for (int i = 0; i < 5; i++) {
                            HighScoreScreen.scores[i] = record[35 + (i << 2) + 3] & 0x000000FF;
                            HighScoreScreen.scores[i] = (HighScoreScreen.scores[i] << 8) | (record[35 + (i << 2) + 2] & 0x000000FF);
                            HighScoreScreen.scores[i] = (HighScoreScreen.scores[i] << 8) | (record[35 + (i << 2) + 1] & 0x000000FF);
                            HighScoreScreen.scores[i] = (HighScoreScreen.scores[i] << 8) | (record[35 + (i << 2)] & 0x000000FF);
                        }
                    }

                    break;
                case 4:
                    // single flag
                    record = new byte[1];

                    if (write) {
                        record[0] = (byte) (moreGamesVisited ? 1 : 0);
                        store.setRecord(recordIndex, record, 0, record.length);
                    } else {
                        store.getRecord(recordIndex, record, 0);
                        // Any stored value other than 1 reads as false.
                        moreGamesVisited = (record[0] == 1);
                    }

                    break;
                case 5:
                    // profile name, only handled while campaignMode is set
                    record = new byte[7];

                    // When campaignMode is clear, record 5 is neither read nor written, yet the call
                    // still returns true.
                    if (campaignMode) {
                        // Same seven-byte name layout as bytes 0 to 6 of record 1, so both records
                        // carry committedText.
                        if (write) {
                            for (int i = 0; i < NameEntryScreen.committedText.length() && i < 7; i++) {
                                record[i + 0] = (byte) NameEntryScreen.committedText.charAt(i);
                            }

                            store.setRecord(recordIndex, record, 0, record.length);
                        } else {
                            store.getRecord(recordIndex, record, 0);

                            for (int i = 0; i < 7; i++) {
                                strBuffer.append((char) record[i + 0]);
                            }

                            NameEntryScreen.committedText = strBuffer.toString().trim();
                        }
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            result = false;
        } finally {
            closeStore(store);
        }

        return result;
    }

    /** Closes a store that was opened, on every path out of a call. */
    private static void closeStore(RecordStore store) {
        // A null store means the open failed, so there is nothing to close; errors while closing
        // are ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
