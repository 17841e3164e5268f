package at.ixdavan.spsc.transcriber.core;

import java.io.IOException;

/**
 * This interface must be implemented for every class which encapsules the template-database.
 */
public interface Database {
    /**
     * Database constructor
     */
    abstract Database newInstance();

    /**
     * Loads templates from db_file. compareAllEntries only covers the entries picked by the latest
     * select call, which is why callers select again before every comparison.
     */
    public void readFromFile(String db_file) throws IOException;

    /**
     * Compares the passed feature set against all selected database entries
     * @param features  features to compare with the database entries
     * @param compare_algorithm     algorithm which is used to compare the features, e.g. normal dtw or open-end-dtw
     * @return      ComparisonResult object
     */
    public abstract ComparisonResult compareAllEntries(Features features, CompareAlgorithm compare_algorithm);

    /**
     * @return      the number of entries in the database
     */
    public long size();

    /**
     * This method selects all entries from the database.
     */
    public void selectAll() throws IOException;

    /**
     * This method selects all templates from the database which starts with the parameter "pattern".
     * @param pattern the search phrase for the selection.
     */
    public void selectTemplatesStartingWith(String pattern) throws IOException;
}
