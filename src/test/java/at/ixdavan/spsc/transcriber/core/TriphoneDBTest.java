/*
 * Exercises TriphoneDB in memory and through SQLite. It covers comparing every template against
 * features, sorting by distance and averaging per transcription. It also covers queries by leading
 * phones, merging databases, and writing plain-text and SQLite files. A selection must limit the
 * next comparison until selectAll lifts it. An SQLite row whose feature blob was overwritten with
 * three bytes must be left out of the comparison result.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.junit.Test;

public class TriphoneDBTest {

    /**
     * Builds an entry with a one-row feature matrix, the same string as transcription and
     * intermediate transcription, and two fixed boundaries.
     */
    private static TriphoneDBEntry entry(String id, String transcription, double... frames) {
        return new TriphoneDBEntry(id, transcription, transcription, new Mfcc(new double[][] {frames}), new double[] {1000000, 2000000});
    }

    @Test
    public void comparesSortsAndFiltersInMemory() throws Exception {
        TriphoneDB db = new TriphoneDB();
        db.addEntry(entry("far", "a b c", 9, 9, 9, 9));
        db.addEntry(entry("near", "a b c", 1, 2, 3, 4));
        db.addEntry(entry("other", "b c d", 1, 2, 3, 3));
        db.addEntry(entry("last", "a c d", 5, 5, 5, 5));
        // The values 1 2 3 4 of "near" sit between zeros, so an open-begin-end match can align
        // them closely.
        Mfcc features = new Mfcc(new double[][] {{0, 0, 1, 2, 3, 4, 0, 0}});

        // Comparing stores a distance on each entry, and the sort and averages below read it.
        ComparisonResult result = db.compareAllEntries(features, new OpenBeginEndDtw());
        assertEquals(4, result.size());
        // Sorting is ascending by distance, so "near" comes first and "far" last.
        db.sortEntries();
        assertEquals("near", db.getEntryNr(0).getId());
        assertEquals("far", db.getEntryNr(3).getId());
        double mean = (db.getEntryNr(0).getDistance() + db.getEntryNr(3).getDistance()) / 2;
        // Only "near" and "far" carry "a b c", so their mean is the average for that
        // transcription.
        assertEquals(mean, db.getAverageDistance("a b c"), 1e-9);
        assertEquals(mean, db.getEntryNr(0).getAverageDistance(), 1e-9);
        assertEquals(2, db.getBest(2).size());
        // "far", "near" and "last" start with "a", giving 3.
        assertEquals(3, db.getTriphonesStartingWith("a").size());
        // Any entry starting with "a" or "b" matches, which is all four.
        assertEquals(4, db.getTriphonesStartingWith(new String[] {"a", "b"}).size());
        // "a b c" appears twice, more often than any other transcription.
        assertEquals("a b c", db.getMostFrequentTriphones(1)[0]);

        TriphoneDB more = new TriphoneDB();
        more.addEntry(entry("near", "a b c", 0, 0, 0, 0));
        more.addEntry(entry("new", "d e f", 0, 0, 0, 0));
        db.addDB(more);
        // 4 + 2 incoming entries give 5, so the merge does not keep all six.
        assertEquals(5, db.size());

        // a selection limits the next comparison
        db.selectTemplatesStartingWith("a c");
        result = db.compareAllEntries(features, new OpenBeginEndDtw());
        // Only "last" has a transcription starting with "a c".
        assertEquals(1, result.size());
        assertEquals("last", result.getEntryNr(0).getId());
        assertEquals(2, result.getEntryNr(0).getPhonemeBoundaries().length);
        db.selectAll();
        // selectAll lifts the limit, so all five entries are compared again.
        assertEquals(5, db.compareAllEntries(features, new OpenBeginEndDtw()).size());
    }

    @Test
    public void writesEveryFeatureValueToPlainText() throws Exception {
        TriphoneDB db = new TriphoneDB();
        db.addEntry(new TriphoneDBEntry("e1", "a-b+c", "a b c", new Mfcc(new double[][] {{1, 2, 3}, {4, 5, 6}}), new double[] {1, 2}));
        File file = File.createTempFile("triphonedb", ".txt");
        db.writeToPlainTextFile(file.getPath());
        // Each entry becomes one colon-separated line: id, transcription, intermediate
        // transcription, then the feature values row by row.
        assertEquals(Arrays.asList("e1:a-b+c:a b c:1.0:2.0:3.0:4.0:5.0:6.0"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void sqliteSelectionLimitsComparison() throws Exception {
        SqliteTriphoneDB db = new SqliteTriphoneDB();
        db.readFromFile(SyntheticSpeech.smallSqliteDb());
        db.selectTemplatesStartingWith("S a:");
        ComparisonResult result = db.compareAllEntries(SyntheticSpeech.features(SyntheticSpeech.synthesize(1, "S", "a:", "S")), new OpenBeginEndDtw());
        // Three templates in the synthetic database start with "S a: ".
        assertEquals(3, result.size());
        for (ComparisonResultEntry entry : result.getEntries()) {
            assertTrue(entry.getTranscription().startsWith("S a: "));
        }
    }

    @Test
    public void sqliteComparisonLeavesOutUnreadableFeatures() throws Exception {
        TriphoneDB db = new TriphoneDB();
        db.addEntry(entry("broken", "a b c", 1, 2, 3, 4));
        db.addEntry(entry("fine", "a b c", 1, 2, 3, 4));
        File file = File.createTempFile("triphonedb", ".db");
        // The empty temp file is removed, so the database is written to a path with no file at it.
        file.delete();
        db.writeToSQLiteDB(file.getPath());
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
                PreparedStatement update = conn.prepareStatement("UPDATE triphonedb SET features = ? WHERE id = ?")) {
            // Three bytes replace the serialized feature array of the "broken" row.
            update.setBytes(1, new byte[] {1, 2, 3});
            update.setString(2, "broken");
            update.executeUpdate();
        }
        SqliteTriphoneDB sqlite = new SqliteTriphoneDB();
        sqlite.readFromFile(file.getPath());
        sqlite.selectAll();
        ComparisonResult result = sqlite.compareAllEntries(new Mfcc(new double[][] {{0, 1, 2, 3, 4, 0}}), new OpenBeginEndDtw());
        // The unreadable row is left out rather than failing the whole comparison.
        assertEquals(1, result.size());
        assertEquals("fine", result.getEntryNr(0).getId());
    }
}
