/*
 * Runs a Transcriber over a list of audio files and writes one line per file to an output file.
 * execute reads pathfile, where each line holds a file path and a word, and loads the features of
 * each file from an mfc file or a wav file. It hands those features to the single shared
 * transcriber and writes the word followed by the transcription. setPathFile, setOutFile and
 * setTranscriber must be called before execute, and each execute call appends one more result list
 * to comparison_results.
 */
package at.ixdavan.spsc.transcriber.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BatchTranscriber {

    private String pathfile, outfile;
    private Transcriber transcriber;
    private List<List<ComparisonResult>> comparison_results = new ArrayList<List<ComparisonResult>>();

    public BatchTranscriber(){}


    public void setPathFile(String filename){
        pathfile = filename;
    }

    public void setOutFile(String filename){
        outfile = filename;
    }

    public String getPathFile(){
        return pathfile;
    }

    public String getOutFile(){
        return outfile;
    }

    public void setTranscriber(Transcriber transcriber){
        this.transcriber = transcriber;
    }

    public Transcriber getTranscriber(){
        return transcriber;
    }

    /**
     * One list per execute call, holding the comparison result of each listed file in file order.
     */
    public List<List<ComparisonResult>> getComparisonResults(){
        return comparison_results;
    }

    public void execute() throws IOException {
        Tools.printMemUsage();

        try {
            String str;
            List<String> filelist = new ArrayList<String>();
            List<String> wordlist = new ArrayList<String>();
            String[] line;
            try (BufferedReader in = new BufferedReader(new FileReader(pathfile))) {
                while ((str = in.readLine()) != null) {
                    // Only the first two space-separated fields are used. An empty line, or a line
                    // without a space, throws ArrayIndexOutOfBoundsException, and any further
                    // fields are ignored.
                    line = str.split(" ");
                    filelist.add(line[0]);
                    wordlist.add(line[1]);
                }
            }

            Mfcc[] mfccs = new Mfcc[filelist.size()];
            FileWriter writer = new FileWriter(outfile);

            Tools.printMemUsage();

            List<ComparisonResult> results = new ArrayList<ComparisonResult>();
            // The list is registered before the loop runs, so a batch that fails partway leaves a
            // partial list behind in comparison_results.
            comparison_results.add(results);
            for (int i=0; i<mfccs.length; i++) {
                mfccs[i] = new Mfcc();
                try {
                    // endsWith tests only the final characters, so any path ending in "mfc" takes
                    // this branch, and Mfcc.analyseFile is run on it before it is read.
                    if (filelist.get(i).endsWith("mfc")) {
                        System.out.print("Extracting features from mfc file...");
                        Mfcc.analyseFile(filelist.get(i));
                        mfccs[i].readFromFile(filelist.get(i));
                    }
                    else {
                        mfccs[i].readFromWavFile(filelist.get(i));
                    }
                    System.out.println(" MFCCS: "+mfccs[i].size());
                } catch (IOException e) {
                    // The batch stops here; the lines written so far stay in the out file.
                    writer.close();
                    throw e;
                }
                transcriber.setFeatures(mfccs[i]);
                transcriber.execute();
                results.add(transcriber.getComparisonResult());

                Tools.printMemUsage();

                // Spaces in the transcription become dots, so the word and the transcription stay
                // two fields: word cat with transcription "k a t" is written as "cat k.a.t".
                // Flushing after each line keeps the finished lines if a later file fails.
                writer.write(wordlist.get(i) + " " + transcriber.getTranscription().replaceAll(" ", ".")+"\n");
                writer.flush();
            }

            writer.close();
        }
        catch (IOException e) {
            // Every IOException, including the one rethrown from inside the loop, is reported on
            // stderr and then passed on to the caller.
            System.err.println("IO Error!");
            System.err.println(e.getMessage());
            throw e;
        }
    }

}
