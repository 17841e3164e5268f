/*
 * Builds compare-algorithm and database objects by reflection from a simple class name in this
 * package. If the class lookup or instantiation fails, it falls back to OpenBeginEndDtw or
 * TriphoneDB. Both methods are static and share no state; createDatabase also loads the chosen
 * database from a file before returning it.
 */
package at.ixdavan.spsc.transcriber.core;

import java.io.IOException;

public class TranscriberFactory {
    /**
     * name is a simple class name resolved in package at.ixdavan.spsc.transcriber.core and needs a
     * public no-argument constructor. Lookup or instantiation failures fall back to
     * OpenBeginEndDtw after a message on stderr.
     */
    public static CompareAlgorithm createAlgorithm(String name) {
        CompareAlgorithm algorithm;
        try {
            // Only these three reflective exceptions lead to the fallback below; for example, the
            // name "Foo" with no class Foo in this package yields OpenBeginEndDtw.
            algorithm = (CompareAlgorithm) Class.
                               forName("at.ixdavan.spsc.transcriber.core." + name).
                               newInstance();
        } catch (ClassNotFoundException e) {
            System.err.println(
                    "Error: Illegal algorithm name: " + name +
                    " DEFAULTING TO OpenBeginEndDtw!");
            algorithm = new OpenBeginEndDtw();
        } catch (InstantiationException e) {
            System.err.println("Error instantiating algorithm " + name +
                               "! DEFAULTING TO OpenBeginEndDtw!");
            algorithm = new OpenBeginEndDtw();
        } catch (IllegalAccessException e) {
            System.err.println("Error accessing algorithm class: " + name +
                               "! DEFAULTING TO OpenBeginEndDtw!");
            algorithm = new OpenBeginEndDtw();
        }
        return algorithm;
    }

    /**
     * Resolves name the same way createAlgorithm does, so the class needs a public no-argument
     * constructor, and falls back to TriphoneDB after a stderr message; an IOException from
     * reading the file passes to the caller.
     */
    public static Database createDatabase(String name, String filename) throws IOException {
        Database database;
        try {
            database = (Database) Class.forName("at.ixdavan.spsc.transcriber.core." +
                                                name).newInstance();
        } catch (ClassNotFoundException e) {
            System.err.println(
                    "Error: Illegal database class name: " + name +
                    " DEFAULTING TO TriphoneDB!");
            database = new TriphoneDB();
        } catch (InstantiationException e) {
            System.err.println(
                    "Error instantiating database class " + name +
                    "! DEFAULTING TO TriphoneDB!");
            database = new TriphoneDB();
        } catch (IllegalAccessException e) {
            System.err.println("Error accessing database class: " + name +
                               "! DEFAULTING TO TriphoneDB!");
            database = new TriphoneDB();
        }
        // The file is read whichever class was chosen, including the fallback, so a bad name still
        // gives a loaded TriphoneDB.
        database.readFromFile(filename);
        return database;
    }
}
