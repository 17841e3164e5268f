/*
 * One triphone template: source file name, which also serves as its id, two transcriptions, MFCC
 * features and phoneme boundaries, plus match results that TriphoneDB.compareAllEntries writes in.
 * compareTo orders entries by ascending distance, which TriphoneDB.sortEntries relies on.
 */
package at.ixdavan.spsc.transcriber.core;

public class TriphoneDBEntry implements DatabaseEntry {

  private String filename;
  private String intermediate_transcription;
  private String transcription;
  private Mfcc mfccs;
  /**
   * Zero until a comparison sets it.
   */
  private double distance;
  // NOTE: Average distance is set for whole database if requested!
  private double average_distance;
  private int match_start;
  private int match_end;
  /**
   * Two values, start and end, taken from the second row of the source boundary matrix.
   */
  private double[] phoneme_boundaries;
  /**
   * Trace from the compare algorithm, kept as the array it returned.
   */
  private int[] match_path;

  public TriphoneDBEntry() {

  }

  public TriphoneDBEntry (String filename, String intermediate_transcription, String transcription, Mfcc mfccs, double[] phoneme_boundaries) {
    this.filename = filename;
    this.intermediate_transcription = intermediate_transcription;
    this.transcription = transcription;
    this.mfccs = mfccs;
    this.phoneme_boundaries = phoneme_boundaries;
  }

  public void setFilename (String filename) {
    this.filename = filename;
  }

  public void setIntermediateTranscription (String intermediate_transcription) {
    this.intermediate_transcription = intermediate_transcription;
  }

  public void setTranscription (String transcription) {
    this.transcription = transcription;
  }

  public void setMFCCs (Mfcc mfccs) {
    this.mfccs = mfccs;
  }

  public void setDistance (double distance) {
    this.distance = distance;
  }

  public void setAverageDistance (double distance) {
    this.average_distance = distance;
  }

  public void setPhonemeBoundaries (double[] boundaries) {
    this.phoneme_boundaries = boundaries;
  }

  public void setMatchPath (int[] path) {
    this.match_path = path;
  }

  public String getId() {
    return this.filename;
  }

  public String getFilename() {
    return this.filename;
  }

  public String getIntermediateTranscription() {
    return this.intermediate_transcription;
  }

  public String getTranscription() {
    return this.transcription;
  }

  /**
   * The same object as getMFCCs, seen through the Features type.
   */
  public Features getFeatures() {
    return this.mfccs;
  }
  public Mfcc getMFCCs() {
    return this.mfccs;
  }

  public double[] getPhonemeBoundaries() {
    return this.phoneme_boundaries;
  }

  public double getDistance() {
    return this.distance;
  }

  public double getAverageDistance() {
    return this.average_distance;
  }

  public void setMatchStart (int match_start) {
    this.match_start = match_start;
  }

  public void setMatchEnd (int match_end) {
    this.match_end = match_end;
  }

  public int getMatchStart () {
    return this.match_start;
  }

  public int getMatchEnd () {
    return this.match_end;
  }

  public int[] getMatchPath() {
    return this.match_path;
  }

  /**
   * Casts, so comparing with another DatabaseEntry type throws ClassCastException; equal distances
   * give 0, and Double.compare puts NaN after every number.
   */
  public int compareTo(DatabaseEntry o) {
    return Double.compare(distance, ((TriphoneDBEntry)o).distance);
  }

}
