/*
 * Runs the transcription pipeline end to end on synthetic speech. Features of a synthesized
 * utterance are compared against template databases with an open-begin-end DTW. The Transcriber's
 * SAMPA labels, IPA labels and phone times are then checked against the spoken sequence. The same
 * check runs over an SQLite database and over a TriphoneDB loaded from a MATLAB cell array written
 * here. A hand-built Database checks how an ambiguous frame is settled, and a DecodingTranscriber
 * must chain templates whose phones follow the spoken order.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

public class TranscriberTest {
    /**
     * Phones of the synthesized utterance in SAMPA, with silence at both ends.
     */
    private static final String[] SPOKEN = {"sil", "a:", "S", "a:", "sil"};

    private static Transcriber transcribe(Database db) {
        // The algorithm, database and features must all be set before execute.
        Dtw dtw = (Dtw) TranscriberFactory.createAlgorithm("OpenBeginEndDtw");
        dtw.setWeights(new double[] {2.0, 1.0, 2.0});
        Transcriber transcriber = new Transcriber();
        transcriber.setCompareAlgorithm(dtw);
        transcriber.setDatabase(db);
        transcriber.setFeatures(SyntheticSpeech.features(SyntheticSpeech.synthesize(42, SPOKEN)));
        transcriber.execute();
        return transcriber;
    }

    private static void assertFollowsSpoken(Transcriber transcriber) {
        assertArrayEquals(SPOKEN, transcriber.getPhonesSAMPA());
        assertArrayEquals(new String[] {"sil", "a\u02d0", "\u0283", "a\u02d0", "sil"}, transcriber.getPhonesIPA());
        // The transcription string leaves out the leading and trailing sil.
        assertEquals("a: S a:", transcriber.getTranscription());
        double[] begin = transcriber.getBeginTimes();
        double[] end = transcriber.getEndTimes();
        assertEquals(SPOKEN.length, begin.length);
        assertEquals(SPOKEN.length, end.length);
        // Every begin time equals the previous end time, so the phones tile the utterance without
        // gaps.
        assertEquals(0.0, begin[0], 0);
        for (int i = 1; i < SPOKEN.length; i++) {
            assertEquals(end[i - 1], begin[i], 1e-9);
            // each phone lasts 100 ms; frames are 10 ms apart
            assertEquals(0.1 * i, begin[i], 0.04);
        }
        // The last end is a fixed 0.025 s plus 10 ms per index list; with 48 lists that would be
        // 0.025 + 0.48 = 0.505 s.
        assertEquals(0.025 + 0.01 * transcriber.getIndexLists().size(), end[SPOKEN.length - 1], 1e-9);
    }

    @Test
    public void transcribesThroughSqliteDatabase() throws Exception {
        SqliteTriphoneDB db = new SqliteTriphoneDB();
        db.readFromFile(SyntheticSpeech.smallSqliteDb());
        Transcriber transcriber = transcribe(db);
        assertFollowsSpoken(transcriber);
        // Every template in the database gets one comparison result.
        assertEquals(db.size(), transcriber.getComparisonResult().size());
    }

    @Test
    public void transcribesThroughTriphoneDbFromMatFile() throws Exception {
        List<? extends DatabaseEntry> entries = SyntheticSpeech.smallTemplates().getEntries();
        // There is one row per template and five columns: id, transcription, intermediate
        // transcription, feature matrix and phoneme boundaries.
        MLCell cells = new MLCell("triphonedb", new int[] {entries.size(), 5});
        for (int i = 0; i < entries.size(); i++) {
            DatabaseEntry entry = entries.get(i);
            cells.set(new MLChar(null, entry.getId()), i, 0);
            cells.set(new MLChar(null, entry.getTranscription()), i, 1);
            cells.set(new MLChar(null, entry.getIntermediateTranscription()), i, 2);
            cells.set(new MLDouble(null, entry.getFeatures().getAsArray()), i, 3);
            double[] bounds = entry.getPhonemeBoundaries();
            // The boundaries go in the second row of a two-row matrix whose first row is zeros.
            cells.set(new MLDouble(null, new double[][] {{0, 0}, bounds}), i, 4);
        }
        File mat = File.createTempFile("triphonedb", ".mat");
        // Constructing the writer writes the cell array to the file.
        new MatFileWriter(mat, new ArrayList<MLArray>(Arrays.asList(cells)));

        // The factory picks the database type by name and reads the given file.
        Database db = TranscriberFactory.createDatabase("TriphoneDB", mat.getPath());
        assertTrue(db instanceof TriphoneDB);
        assertEquals(entries.size(), db.size());
        assertFollowsSpoken(transcribe(db));
    }

    @Test
    public void ambiguousFrameTakesTheNeighbourItsCandidatesFavour() {
        // Frame 1 has no phone with 4 of its 10 nearest votes. Among its candidates b, the phone
        // of the right neighbour, outvotes a, the phone of the left one.
        final ComparisonResult result = new ComparisonResult();
        String[] transcriptions = {"a b b", "a b b", "a b b", "a a b", "a c b", "a d b", "a e b"};
        for (int i = 0; i < transcriptions.length; i++) {
            ComparisonResultEntry entry = new ComparisonResultEntry("t" + i, transcriptions[i], i, 0, 2, new int[] {0, 1, 2});
            entry.setPhonemeBoundaries(new double[] {100000, 200000});
            result.addEntry(entry);
        }
        // The stub returns the prepared result for any features and algorithm, so no DTW runs and
        // no algorithm needs to be set.
        Database db = new Database() {
            public Database newInstance() { return this; }
            public void readFromFile(String db_file) {}
            public ComparisonResult compareAllEntries(Features features, CompareAlgorithm compare_algorithm) { return result; }
            public long size() { return transcriptions.length; }
            public void selectAll() {}
            public void selectTemplatesStartingWith(String pattern) {}
        };
        double[][] features = new double[13][3];
        Arrays.fill(features[12], 100);
        Transcriber transcriber = new Transcriber();
        transcriber.setDatabase(db);
        transcriber.setFeatures(new Mfcc(features));
        transcriber.execute();
        assertArrayEquals(new String[] {"a", "b"}, transcriber.getPhonesSAMPA());
        // 0.035 = 0.025 + 0.01 × 1 fits the timing rule above with frame 1 as the start of b, so
        // the ambiguous frame joins b.
        assertEquals(0.035, transcriber.getBeginTimes()[1], 1e-9);
    }

    @Test
    public void decodesChainOfTemplates() throws Exception {
        SqliteTriphoneDB db = new SqliteTriphoneDB();
        db.readFromFile(SyntheticSpeech.smallSqliteDb());
        DecodingTranscriber decoder = new DecodingTranscriber();
        decoder.setDatabase(db);
        decoder.setFeatures(SyntheticSpeech.features(SyntheticSpeech.synthesize(42, SPOKEN)));
        decoder.execute();
        String chain = decoder.getTranscription();
        // The decoded chain begins with the silence template.
        assertTrue(chain, chain.startsWith("sil "));
        // phones of the joined triphones, repeats collapsed
        List<String> phones = new ArrayList<String>();
        for (String phone : chain.split(" ")) {
            if (phones.isEmpty() || !phones.get(phones.size() - 1).equals(phone)) {
                phones.add(phone);
            }
        }
        // the chain may stop before the last frames, where no template fits
        assertTrue(chain, phones.size() >= 4);
        // After repeats are collapsed, the phones must be a prefix of the spoken sequence.
        assertEquals(Arrays.asList(SPOKEN).subList(0, phones.size()), phones);
    }
}
