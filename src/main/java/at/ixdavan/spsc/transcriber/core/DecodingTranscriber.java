package at.ixdavan.spsc.transcriber.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class DecodingTranscriber implements TranscriberInterface{

    private String transcription_sampa, transcription_ipa;
    private Features features;
    private Database database;
    private OpenEndDtw oe_dtw;
    private String[] phone_list_ipa, phone_list_sampa;
    private double[] begin_times, end_times;
    private List<TemplateLinkRecord> final_list = new ArrayList<TemplateLinkRecord>();

    public DecodingTranscriber(){

    }

    public void setFeatures(Features features){
        this.features = features;
    }

    public void setDatabase(Database db){
        this.database = db;
    }

    public void setCompareAlgorithm(CompareAlgorithm compare_algorithm){

    }

    /**
     * Beam search over template sequences. Starting from a dummy entry at frame 0 with cost 0,
     * each round extends every unfinished entry with its two closest templates, then keeps the
     * best two entries overall.
     */
    public void beamSearch(){
        boolean finished = false;
        ComparisonResult result = new ComparisonResult();
        ComparisonResultEntry init_entry = new ComparisonResultEntry();
        init_entry.setDistance(0);
        init_entry.setMatchEnd(0);
        init_entry.setLinkRecord(null);
        result.addEntry(init_entry);
        while(!finished){
            ComparisonResult new_result;
            ComparisonResult actual_round_result = new ComparisonResult();
            for(ComparisonResultEntry entry : result.getEntries()){
                // An entry counts as finished once its match reaches frame features.size()-2; a
                // record of its own template, pointing back along its chain, is stored in
                // final_list instead of being extended.
                if(entry.getMatchEnd() >= features.size()-2){
                    final_list.add(new TemplateLinkRecord(entry, entry.getMatchEnd()));
                    continue;
                }

                System.out.println("creating new link record.");
                TemplateLinkRecord link_record = new TemplateLinkRecord(entry, entry.getMatchEnd());
                // The open-end DTW starts where the predecessor ended and gets the predecessor's
                // distance as initial cost.
                oe_dtw.setStart(entry.getMatchEnd());
                System.out.println("setting start at "+entry.getMatchEnd());
                oe_dtw.setInitCosts(entry.getDistance());
                try{
                    // The very first step only considers templates starting with sil.
                    if(entry.getMatchEnd() == 0){
                        System.out.println("Selecting 'sil*' only.");
                        database.selectTemplatesStartingWith("sil");
                    }
                    else{
                        database.selectAll();
                    }
                }
                catch(IOException e){
                    System.err.println("Database select failed! "+e.getMessage());
                    throw new UncheckedIOException(e);
                }
                new_result = database.compareAllEntries(features, oe_dtw);
                new_result.sortEntries();
                new_result = new_result.getFirst(2);
                // No template fits the frames left (every distance is Double.MAX_VALUE), so the
                // entry is finished where it is.
                if(new_result.getEntryNr(0).getDistance() == Double.MAX_VALUE){
                    final_list.add(new TemplateLinkRecord(entry, entry.getMatchEnd()));
                    continue;
                }
                for(ComparisonResultEntry e : new_result.getEntries()){
                    e.setLinkRecord(link_record);
                }
                if(new_result.getEntryNr(0).getLinkRecord() == link_record){
                    System.out.println("ok");
                }
                else{
                    System.out.println("not ok");
                }
                // Merging is by template id, so the same template reached from two predecessors is
                // kept only from the first.
                actual_round_result.addComparisonResult(new_result);
            }
            //check whether all entries passed the limit
            actual_round_result.sortEntries();
            actual_round_result = actual_round_result.getFirst(2);
            finished = true;
            for(ComparisonResultEntry entry : actual_round_result.getEntries()){
                if(entry.getMatchEnd() < features.size()-2){
                    finished = false;
                }
            }
            result = actual_round_result;
        }
        // The loop ends when every kept entry has finished, so the last round's entries are
        // stored here.
        for(ComparisonResultEntry entry : result.getEntries()){
            final_list.add(new TemplateLinkRecord(entry, entry.getMatchEnd()));
        }
    }

    /**
     * This method does the transcription of all frames, iterating over all mfcc frames.
     */
    public void execute() {
        // oe_dtw is created here, so beamSearch must not run before execute.
        oe_dtw = new OpenEndDtw();
        beamSearch();
        System.out.println("finding best transcription...");
        double min = Double.MAX_VALUE;
        TemplateLinkRecord min_record = null;
        // Picks the stored chain with the lowest distance and prints it from that record onward
        // via next(). The transcription joins the chain's templates in time order, without the
        // empty starting record.
        for(TemplateLinkRecord record : final_list){
            if(record.getDistance() < min){
                min = record.getDistance();
                min_record = record;
            }
        }
        System.out.println(min_record.getTranscription());
        transcription_sampa = min_record.getTranscription();
        while(min_record.hasNext()){
            min_record = min_record.next();
            System.out.println(min_record.getTranscription());
            if(min_record.hasNext()){
                transcription_sampa = min_record.getTranscription() + " " + transcription_sampa;
            }
        }
        System.out.println("done.");
    }

    public String getTranscription(){
        return transcription_sampa;
    }
}
