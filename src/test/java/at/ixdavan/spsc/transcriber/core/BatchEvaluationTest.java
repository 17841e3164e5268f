/*
 * Transcribes synthetic WAV files with BatchTranscriber against a small template database, then
 * gives hand-made dictionary and results files to Evaluator and checks its counts, its printed
 * report and what it writes under out/. The last two tests share the working directory's out/
 * folder: one reads the files evaluate leaves there, the other blocks one of their paths.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BatchEvaluationTest {

    @Test
    public void batchTranscribesListedWavFiles() throws Exception {
        Path dir = Files.createTempDirectory("batch");
        String first = dir.resolve("first.wav").toString();
        String second = dir.resolve("second.wav").toString();
        // Both recordings use only phones the small template set covers, sil, a: and S, each 1600
        // samples long.
        SyntheticSpeech.writeWav(first, SyntheticSpeech.synthesize(11, "sil", "a:", "S", "a:", "sil"));
        SyntheticSpeech.writeWav(second, SyntheticSpeech.synthesize(12, "sil", "S", "a:", "sil"));
        Path paths = dir.resolve("paths.txt");
        Files.write(paths, Arrays.asList(first + " one", second + " two"));

        SqliteTriphoneDB db = new SqliteTriphoneDB();
        db.readFromFile(SyntheticSpeech.smallSqliteDb());
        OpenBeginEndDtw dtw = new OpenBeginEndDtw();
        dtw.setWeights(new double[] {2.0, 1.0, 2.0});
        Transcriber transcriber = new Transcriber();
        transcriber.setCompareAlgorithm(dtw);
        transcriber.setDatabase(db);
        BatchTranscriber batch = new BatchTranscriber();
        batch.setTranscriber(transcriber);
        batch.setPathFile(paths.toString());
        batch.setOutFile(dir.resolve("results.txt").toString());
        batch.execute();

        // The test expects the sil at both ends dropped and the phones joined with dots, one line
        // per listed file in path file order.
        assertEquals(Arrays.asList("one a:.S.a:", "two S.a:"), Files.readAllLines(dir.resolve("results.txt")));
        // One list of two results, one per file; each result holds one entry per template, so its
        // size equals db.size().
        List<List<ComparisonResult>> results = batch.getComparisonResults();
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).size());
        for (ComparisonResult result : results.get(0)) {
            assertNotNull(result);
            assertEquals(db.size(), result.size());
        }
    }

    @Test
    public void evaluatorScoresResultsAgainstDictionary() throws Exception {
        Path dir = Files.createTempDirectory("evaluation");
        Path dictionary = dir.resolve("dictionary.txt");
        Path results = dir.resolve("results.txt");
        // Each word carries one edit: ins gains a c, del loses z, sub has r for q, and same
        // matches, so the Levenshtein distance totals 3.
        Files.write(dictionary, Arrays.asList("same a.b.c", "ins a.b", "del x.y.z", "sub p.q"));
        Files.write(results, Arrays.asList("same a.b.c", "ins a.b.c", "del x.y", "sub p.r"));
        // evaluate writes into out/ relative to the working directory, so the folder must exist
        // first.
        new File("out").mkdirs();

        Evaluator evaluator = new Evaluator();
        evaluator.readDictionary(dictionary.toString());
        evaluator.readResultsFile(results.toString());
        evaluator.evaluate();
        // printResults writes to System.out, which is swapped for a buffer and restored in finally
        // even if printing throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            evaluator.printResults();
        } finally {
            System.setOut(stdout);
        }

        assertEquals(1, evaluator.ins_count);
        assertEquals(1, evaluator.dels_count);
        assertEquals(1, evaluator.subs_count);
        assertEquals(3, evaluator.levenshtein_distance);
        // Both phone counts are 10: 3+2+3+2 in the dictionary and 3+3+2+2 in the results.
        assertEquals(10, evaluator.reference_phone_count);
        assertEquals(10, evaluator.result_phone_count);
        assertEquals(Collections.singletonMap("c", 1), evaluator.ins_map);
        assertEquals(Collections.singletonMap("z", 1), evaluator.dels_map);
        assertEquals(Collections.singletonMap("q/r", 1), evaluator.subs_map);
        String text = printed.toString();
        // One of four words right is 25.0%; PC is (10 − 1 deletion − 1 substitution) / 10 = 80.0,
        // and PA also subtracts the insertion, 70.0.
        assertTrue(text, text.contains("correct words: 1, 25.0%."));
        assertTrue(text, text.contains("PC: 80.0\n"));
        assertTrue(text, text.contains("PA: 70.0\n"));
        assertTrue(text, text.contains("\\textbf{Phoneme}    & \\textbf{\\# of substitutions}"));
        assertTrue(text, text.contains("q/r&1"));
        // lds.txt gives each word with its distance in dictionary order; lds2.txt has one line per
        // word and words.txt the words alone.
        assertEquals(Arrays.asList("same 0", "ins 1", "del 1", "sub 1"), Files.readAllLines(new File("out/lds.txt").toPath()));
        assertEquals(4, Files.readAllLines(new File("out/lds2.txt").toPath()).size());
        assertEquals(Arrays.asList("same", "ins", "del", "sub"), Files.readAllLines(new File("out/words.txt").toPath()));
    }

    @Test
    public void evaluatorPassesOnAFailedWrite() throws Exception {
        Path dir = Files.createTempDirectory("evaluation");
        Path lines = dir.resolve("lines.txt");
        Files.write(lines, Arrays.asList("w a.b"));
        Evaluator evaluator = new Evaluator();
        evaluator.readDictionary(lines.toString());
        evaluator.readResultsFile(lines.toString());
        // a directory where out/lds2.txt is to be written
        File blocked = new File("out/lds2.txt");
        // Removes the lds2.txt an earlier test may have left, so mkdirs can create the directory
        // in its place and return true.
        blocked.delete();
        assertTrue(blocked.mkdirs());
        try {
            // The failed write must come out of evaluate as an IOException rather than a normal
            // return.
            evaluator.evaluate();
            fail("evaluate returned as if out/lds2.txt was written");
        } catch (IOException expected) {
        } finally {
            // Removes the blocking directory so later runs can write out/lds2.txt again.
            blocked.delete();
        }
    }
}
