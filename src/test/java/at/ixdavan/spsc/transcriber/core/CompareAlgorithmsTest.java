/*
 * Checks the DTW variants on a template cut from a random feature sequence and on a tiny sequence
 * holding an exact copy, then the factory's choice of algorithm and database by name. The static
 * sequence and template are built once from a fixed seed, so every run sees the same numbers.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class CompareAlgorithmsTest {

    /** A 60-frame sequence and a template copied from its frames 20 to 39, slightly changed. */
    private static Mfcc sequence = new Mfcc(new double[3][60]);
    private static Mfcc template = new Mfcc(new double[3][20]);

    static {
        // Seed 3 fixes the values; the copied frames get noise of standard deviation 0.1 against
        // values between 0 and 10, so the embedded copy stays the best match.
        Random random = new Random(3);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 60; j++) {
                sequence.getAsArray()[i][j] = 10 * random.nextDouble();
            }
            for (int j = 0; j < 20; j++) {
                template.getAsArray()[i][j] = sequence.getAsArray()[i][20 + j] + 0.1 * random.nextGaussian();
            }
        }
    }

    /** The match ends at frame 39 and starts within three frames of start. */
    private static void assertFinds(CompareAlgorithm algorithm, int start) {
        algorithm.execute(sequence, template);
        assertEquals(39, algorithm.getMatchEnd());
        assertEquals(start, algorithm.getMatchStart(), 3);
        // The trace has one entry per frame of the sequence, not of the template.
        assertEquals(sequence.size(), algorithm.getTrace().length);
    }

    @Test
    public void algorithmsFindEmbeddedTemplate() {
        assertFinds(new OpenBeginEndDtw(), 20);
        assertFinds(new ExperimentalDtw2(), 20);
        assertFinds(new ExperimentalDtw3(), 20);
        // ExperimentalDtw1 anchors its path at frame 0, so only its end is sought
        ExperimentalDtw1 anchored = new ExperimentalDtw1();
        anchored.execute(sequence, template);
        assertEquals(39, anchored.getMatchEnd());
        // OpenEndDtw starts where it is told; its match start counts from there
        OpenEndDtw open_end = new OpenEndDtw();
        open_end.setStart(20);
        open_end.execute(sequence, template);
        assertEquals(0, open_end.getMatchStart());
        assertEquals(39, open_end.getMatchEnd());
        assertTrue(open_end.getMinimumDistance() < 0.1);
    }

    @Test
    public void spanCostNeverFallsBelowZero() {
        // the template is frames 1 to 3 of the sequence
        Mfcc sequence = new Mfcc(new double[][] {{0, 3, 2, 0, 2, 2, 0, 1, 1}});
        Mfcc template = new Mfcc(new double[][] {{3, 2, 0}});
        for (Dtw dtw : new Dtw[] {new OpenBeginEndDtw(), new ExperimentalDtw2(), new ExperimentalDtw3()}) {
            dtw.setWeights(new double[] {2.0, 1.0, 2.0});
            dtw.execute(sequence, template);
            assertTrue(dtw.getClass().getSimpleName(), dtw.getMinimumDistance() >= 0);
            if (dtw instanceof OpenBeginEndDtw) {
                // For OpenBeginEndDtw the exact copy at frames 1 to 3 costs 0.0 and ends at frame
                // 3; the other variants need only keep the cost non-negative.
                assertEquals(0.0, dtw.getMinimumDistance(), 0);
                assertEquals(3, dtw.getMatchEnd());
            }
        }
    }

    @Test
    public void factoryFallsBackToOpenBeginEndDtw() throws Exception {
        assertTrue(TranscriberFactory.createAlgorithm("ExperimentalDtw3") instanceof ExperimentalDtw3);
        // Both an unknown name and the name Dtw fall back to OpenBeginEndDtw instead of failing.
        assertTrue(TranscriberFactory.createAlgorithm("NoSuchDtw") instanceof OpenBeginEndDtw);
        assertTrue(TranscriberFactory.createAlgorithm("Dtw") instanceof OpenBeginEndDtw);
        Database db = TranscriberFactory.createDatabase("SqliteTriphoneDB", SyntheticSpeech.smallSqliteDb());
        assertTrue(db instanceof SqliteTriphoneDB);
        // 27 entries are the 3 × 3 × 3 triphones of sil, a: and S that smallTemplates builds, one
        // take each.
        assertEquals(27, db.size());
    }
}
