package at.ixdavan.spsc.transcriber.example;

import at.ixdavan.spsc.transcriber.core.BatchTranscriber;
import at.ixdavan.spsc.transcriber.core.Dtw;
import at.ixdavan.spsc.transcriber.core.Evaluator;
import at.ixdavan.spsc.transcriber.core.SqliteTriphoneDB;
import at.ixdavan.spsc.transcriber.core.Transcriber;
import at.ixdavan.spsc.transcriber.core.TranscriberFactory;

import java.io.File;

/**
 * The library's example: transcribes the WAV files of a path file ("file word" lines) against
 * resources/sqlitedb.db into out/results.txt, then scores that file against a dictionary ("word
 * p.h.o.n.e.s" lines).
 */
public class BatchExample {
    public static void main(String[] args) throws Exception {
        SqliteTriphoneDB triphone_db = new SqliteTriphoneDB();
        triphone_db.readFromFile("resources/sqlitedb.db");

        // the set-up ElanTranscriber uses
        Dtw dtw = (Dtw) TranscriberFactory.createAlgorithm("OpenBeginEndDtw");
        dtw.setWeights(new double[] { 2.0, 1.0, 2.0 });
        Transcriber transcriber = new Transcriber();
        transcriber.setCompareAlgorithm(dtw);
        transcriber.setDatabase(triphone_db);

        // Evaluator writes its files to out/
        new File("out").mkdirs();
        BatchTranscriber batch = new BatchTranscriber();
        batch.setTranscriber(transcriber);
        batch.setPathFile(args[0]);
        batch.setOutFile("out/results.txt");
        batch.execute();

        Evaluator evaluator = new Evaluator();
        evaluator.readDictionary(args[1]);
        evaluator.readResultsFile("out/results.txt");
        evaluator.evaluate();
        evaluator.printResults();
    }
}
