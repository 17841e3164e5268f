package at.ixdavan.spsc.transcriber.core;

/**
 * This interface must be implemented by every class which is used to compare two features objects, e.g. dtw, open-end-dtw ...
 */
public interface CompareAlgorithm {
    /**
     * compare
     */
    public void execute(Features feature1, Features feature2);

    /**
     * Callers sort results ascending by this distance, so smaller counts as the better match.
     */
    public double getMinimumDistance();

    public int getMatchStart();

    public int getMatchEnd();

    public int[] getTrace();

}
