package at.ixdavan.spsc.transcriber.core;

/**
 * <p>Title: Transcriber API</p>
 *
 * <p>Description: This interface is intended to be able to provide different kinds of transcribers.
 * If implemented correctly you can use a derived class like the main transcriber "Transcriber"
 * to perform transcription. It could be a transcriber based on Support Vectors or neural nets...</p>
 *
 */

public interface TranscriberInterface {
    /**
     * executes the Transcription.
     */
    public void execute();

    /**
     * sets the features to be used.
     */
    public void setFeatures(Features features);

    /**
     * sets the compare algorithm to be used.
     */
    public void setCompareAlgorithm(CompareAlgorithm compare_algorithm);

    /**
     * returns a string with the created phone transcription.
     */
    public String getTranscription();
}
