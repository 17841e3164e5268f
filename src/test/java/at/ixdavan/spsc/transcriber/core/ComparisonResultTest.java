/*
 * Checks ComparisonResult's sorting, filtering, counting and merging on three entries, phone
 * lookup by frame, rows written to an SQLite results table, and TranscriptionSuggestion's vote and
 * overlap. Every entry comes from entry(), so only id, transcription and distance differ.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ComparisonResultTest {

    private static ComparisonResultEntry entry(String id, String transcription, double distance) {
        // The 3 and the int array come back as match_end and match_path in
        // writesRowsToResultsTable.
        ComparisonResultEntry entry = new ComparisonResultEntry(id, transcription, distance, 0, 3, new int[] {9, 10, 19, 20});
        entry.setPhonemeBoundaries(new double[] {1000000, 2000000});
        return entry;
    }

    private static ComparisonResult result() {
        ComparisonResult result = new ComparisonResult();
        result.addEntry(entry("1", "a b c", 3));
        result.addEntry(entry("2", "b c d", 1));
        result.addEntry(entry("3", "a b c", 2));
        return result;
    }

    @Test
    public void sortsFiltersAndMergesEntries() {
        ComparisonResult result = result();
        // Sorting is by ascending distance: entry 2 (distance 1) first, then 3 (2) and 1 (3).
        result.sortEntries();
        assertEquals("2", result.getEntryNr(0).getId());
        ComparisonResult first = result.getFirst(2);
        assertEquals(2, first.size());
        assertEquals("3", first.getEntryNr(1).getId());
        assertEquals(3, result.getFirst(5).size());
        assertEquals(2, result.getTranscriptionsStartingWith("a").size());
        assertEquals(3, result.getTranscriptionsStartingWith(new String[] {"a", "b"}).size());
        // A whole transcription as prefix matches nothing, so only the first phone is compared;
        // the array form counts entries starting with any listed phone.
        assertEquals(0, result.getTranscriptionsStartingWith("a b c").size());
        // Asked for three, it gives a b c first as it occurs twice, then b c d, and an empty
        // string for the missing third.
        assertArrayEquals(new String[] {"a b c", "b c d", ""}, result.getMostFrequentTriphones(3));
        // Entry 3 is the first in sorted order whose phone at position 2 is c; entry 2 has d
        // there.
        assertEquals("3", result.getNextEntryWithPhoneAtPosition("c", 2).getId());

        ComparisonResult other = new ComparisonResult();
        other.addEntry(entry("2", "x y z", 0));
        other.addEntry(entry("4", "c d e", 5));
        // The merged result has four entries and entry 0 is still b c d, though the incoming id 2
        // carries x y z at distance 0.
        result.addComparisonResult(other);
        assertEquals(4, result.size());
        assertEquals("b c d", result.getEntryNr(0).getTranscription());
    }

    @Test
    public void phoneAtFrameFollowsBoundaries() {
        // boundaries 1000000 and 2000000 (100 ns) fall on template frames 10 and 20
        ComparisonResultEntry entry = entry("1", "a b c", 0);
        // Path values 9, 10, 19, 20 are template frames: 9 lies before frame 10, and a frame on a
        // boundary already counts as the next phone.
        assertEquals("a", entry.getPhone(0));
        assertEquals("b", entry.getPhone(1));
        assertEquals("b", entry.getPhone(2));
        assertEquals("c", entry.getPhone(3));
    }

    @Test
    public void writesRowsToResultsTable() throws Exception {
        File file = File.createTempFile("results", ".db");
        // result() is unsorted here, so rows in nr order come back as ids 1, 2, 3, each under the
        // run label.
        result().writeToDB(file.getPath(), "run");
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
                ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM results ORDER BY nr")) {
            for (String id : new String[] {"1", "2", "3"}) {
                assertTrue(rs.next());
                assertEquals("run", rs.getString("result_id"));
                assertEquals(id, rs.getString("id"));
                assertEquals(3, rs.getInt("match_end"));
                assertArrayEquals(new int[] {9, 10, 19, 20}, Tools.blobToIntArray(rs.getBytes("match_path")));
            }
            assertTrue(!rs.next());
        }
    }

    @Test
    public void suggestionsVoteAndAverage() {
        TranscriptionSuggestion suggestion = new TranscriptionSuggestion();
        suggestion.addTriphone(triphone("a b c", 0, 9), 0);
        suggestion.addTriphone(triphone("a b c", 0, 12), 0);
        suggestion.addTriphone(triphone("x b c", 0, 9), 0);
        suggestion.addTriphone(triphone("c d e", 0, 9), 2);
        // Slot 0 votes a over x two to one, and c d e added at position 2 extends the b c with d
        // and e, each followed by a space.
        assertEquals("a b c d e ", suggestion.getBestSuggestion());
        // Slot 0 keeps all three votes; the unique list folds the two a votes into one.
        assertEquals(3, suggestion.getSuggestionsForPhoneNr(0).size());
        List<PhonemeSuggestion> unique = suggestion.getUniqueSuggestionsForPhoneNr(0);
        assertEquals(2, unique.size());
        assertEquals(new HashSet<String>(Arrays.asList("a", "x")),
                new HashSet<String>(Arrays.asList(unique.get(0).getPhoneme(), unique.get(1).getPhoneme())));
        // "b" lies at 3-6 and 4-8 in the two "a b c" matches and at 3-6 in "x b c"
        assertEquals(5, suggestion.getOverlapPosition(1, "b"));
        // A phone no triphone suggests for the slot gives 0.
        assertEquals(0, suggestion.getOverlapPosition(1, "z"));
    }

    private static TriphoneDBEntry triphone(String transcription, int start, int end) {
        TriphoneDBEntry entry = new TriphoneDBEntry();
        entry.setTranscription(transcription);
        entry.setMatchStart(start);
        entry.setMatchEnd(end);
        return entry;
    }
}
