/*
 * Holds one template match: its id, its space-separated phone transcription, its distance, the
 * matched frame range, the frame path, the per-frame local distances, the phoneme boundary times
 * and a link record. Entries order by distance alone. getPhone and getPhoneDistance cut the
 * template into three phones at the two boundary times and find the phone a path position falls
 * in. So they need phoneme_boundaries and match_path set, and getPhoneDistance needs
 * local_distances too. The array fields keep the caller's arrays, not copies.
 */
package at.ixdavan.spsc.transcriber.core;

public class ComparisonResultEntry implements Comparable<ComparisonResultEntry> {

    private String id;
    private String transcription;
    private double distance;
    private int match_start, match_end;
    private int[] match_path;
    private double[] phoneme_boundaries;
    private double[] local_distances;
    private TemplateLinkRecord link_record;


    public ComparisonResultEntry(){}

    public ComparisonResultEntry(String id, String transcription, double distance, int match_start, int match_end, int[] match_path){
        this.id = id;
        this.transcription = transcription;
        this.distance = distance;
        this.match_start = match_start;
        this.match_end = match_end;
        this.match_path = match_path;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setTranscription(String transcription){
        this.transcription = transcription;
    }

    public void setDistance(double distance){
        this.distance = distance;
    }

    public void setMatchStart(int match_start){
        this.match_start = match_start;
    }

    public void setMatchEnd(int match_end){
        this.match_end = match_end;
    }

    public void setMatchPath(int[] match_path){
        this.match_path = match_path;
    }

    public void setLocalDistances(double[] distances){
        local_distances = distances;
    }

    public void setPhonemeBoundaries(double[] phoneme_boundaries){
        this.phoneme_boundaries = phoneme_boundaries;
    }

    public void setLinkRecord(TemplateLinkRecord record){
        link_record = record;
    }

    public String getId(){
        return id;
    }

    public String getTranscription(){
        return transcription;
    }

    public double getDistance(){
        return distance;
    }

    public int getMatchStart(){
        return match_start;
    }

    public int getMatchEnd(){
        return match_end;
    }

    public int[] getMatchPath(){
        return match_path;
    }

    public double[] getLocalDistances(){
        return local_distances;
    }

    public TemplateLinkRecord getLinkRecord(){
        return link_record;
    }

    public double getPhoneDistance(int position){
        int[] mfcc_boundaries = new int[2];
        // Each boundary time is scaled by 16000/10000000/160, which is one frame per 100000 time
        // units, and then rounded: 2500000 becomes frame 25.
        mfcc_boundaries[0] = (int) Math.round(phoneme_boundaries[0]*16000./10000000./160.);
        mfcc_boundaries[1] = (int) Math.round(phoneme_boundaries[1]*16000./10000000./160.);
        int from = 0;
        int to = match_path.length-1;
        // The phone is chosen by the path value at position, while from and to below are used as
        // indices into match_path itself. If from equals to, the average is 0/0 and gives NaN.
        if(match_path[position] < mfcc_boundaries[0]){ //phone 1
            to = mfcc_boundaries[0];
        }
        else if(match_path[position] < mfcc_boundaries[1]){ //phone 2
            from = mfcc_boundaries[0];
            to = mfcc_boundaries[1];
        }
        else{ //phone 3
            from = mfcc_boundaries[1];
        }
        double sum = 0;
        for(int i = from; i < to; i++){
            sum += local_distances[match_path[i]];
        }
        return sum/(to-from);
    }

    public double[] getPhonemeBoundaries(){
        return phoneme_boundaries;
    }

    // compare via distance.
    public int compareTo(ComparisonResultEntry o) {
        // Double.compare puts NaN after all numbers and -0.0 before 0.0, which gives
        // Collections.sort a consistent order.
        return Double.compare(distance, o.distance);
    }

    public String getPhone(int position){
        double[] mfcc_boundaries = new double[2];
        // Uses the same frame conversion as getPhoneDistance, rounded to an int and then stored as
        // a double.
        mfcc_boundaries[0] = (int) Math.round(phoneme_boundaries[0]*16000./10000000./160.);
        mfcc_boundaries[1] = (int) Math.round(phoneme_boundaries[1]*16000./10000000./160.);
        int x;
        if(match_path[position] < mfcc_boundaries[0]){
            x = 0;
        }
        else if(match_path[position] < mfcc_boundaries[1]){
            x = 1;
        }
        else{
            x = 2;
        }
        // Once the path value reaches the second boundary, the transcription needs at least three
        // phones, or the index throws.
        String[] phones = transcription.split(" ");
        return phones[x];
    }

}
