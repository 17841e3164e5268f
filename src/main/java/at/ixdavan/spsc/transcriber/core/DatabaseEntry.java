/*
 * Declares read access to a stored template: id, two transcriptions, features and phoneme
 * boundaries, plus match data such as distances, frame range and path.
 */
package at.ixdavan.spsc.transcriber.core;

public interface DatabaseEntry extends Comparable<DatabaseEntry>{
    public String getId();
    public String getIntermediateTranscription();
    public String getTranscription();
    public Features getFeatures();
    public double[] getPhonemeBoundaries();
    public double getDistance();
    public double getAverageDistance();
    public int getMatchStart();
    public int getMatchEnd();
    public int[] getMatchPath();
    public int compareTo(DatabaseEntry o);
}
