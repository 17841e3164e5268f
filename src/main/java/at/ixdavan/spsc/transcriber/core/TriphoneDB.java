/*
 * Holds an in-memory list of triphone templates loaded from a MATLAB cell array, can export them
 * to plain text or SQLite, and scores them against input features with a pluggable
 * CompareAlgorithm. Entries come in through readFromMatFile, addEntry or addDB. The select methods
 * choose which entries compareAllEntries scores, and compareAllEntries writes distance, match
 * bounds and per-transcription mean distance back into each entry. Entries order by ascending
 * distance, so calling sortEntries after a comparison and then getBest yields the closest
 * templates. Query methods such as getTriphonesStartingWith build new databases that share entry
 * objects with this one.
 */
package at.ixdavan.spsc.transcriber.core;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriphoneDB implements Database {

  /**
   * Master list; queries, exports and sorting work on it, and getBest returns views of it.
   */
  private List<TriphoneDBEntry> triphone_db_entries = new ArrayList<TriphoneDBEntry>();
  /**
   * Rebuilt from empty by each compareAllEntries call: number of compared entries per
   * transcription.
   */
  private Map<String, Integer> triphone_frequency = new HashMap<String, Integer>();
  /**
   * Rebuilt with the frequency map: running mean distance per transcription.
   */
  private Map<String, Double> average_distances = new HashMap<String, Double>();
  /**
   * Null until a select method runs, then the subset compareAllEntries scores; selectAll makes it
   * the very same list object as the master list.
   */
  private List<TriphoneDBEntry> selected_entries;

  public TriphoneDB() {

  }

  public Database newInstance() {
    return new TriphoneDB();
  }

  public void readFromFile (String filename) throws IOException {
    readFromMatFile (filename);

  }

  /**
   * Expects a variable named triphonedb holding a cell array with one row per template and five
   * columns: file name, transcription, intermediate transcription, feature matrix, and a boundary
   * matrix with at least two rows and two columns.
   */
  public void readFromMatFile (String mat_filename) throws IOException {
    MatFileReader matfilereader = new MatFileReader (mat_filename);

    MLCell cells = (MLCell) matfilereader.getContent().get("triphonedb");

    int num_of_triphones = cells.getM();

    for (int i=0; i<num_of_triphones; ++i) {
      String filename = ((MLChar) cells.get(i,0)).getString(0);
      String transcription = ((MLChar) cells.get(i,1)).getString(0);
      String intermediate_transcription = ((MLChar) cells.get(i,2)).getString(0);
      double[][] db_mfccs = ((MLDouble) cells.get(i,3)).getArray();
      double[][] boundaries = ((MLDouble) cells.get(i,4)).getArray();
      // Only the second row of the boundary matrix is kept, as the phoneme's start and end;
      // boundaries [[0,10],[3,7]] give [3,7].
      double[] phoneme_boundaries = new double[2];
      phoneme_boundaries[0] = boundaries[1][0];
      phoneme_boundaries[1] = boundaries[1][1];
      // The constructor takes the intermediate transcription before the transcription, the reverse
      // of the column order read above.
      TriphoneDBEntry entry = new TriphoneDBEntry(filename, intermediate_transcription, transcription, new Mfcc(db_mfccs), phoneme_boundaries);
      triphone_db_entries.add(entry);
    }
  }

  /**
   * Writes one line per entry, with colon-separated fields: id, intermediate transcription,
   * transcription, then every feature value, row by row.
   */
  public void writeToPlainTextFile (String filename) throws IOException {
    try (FileWriter writer = new FileWriter(filename)) {
      for (TriphoneDBEntry entry : triphone_db_entries) {
        writer.write (entry.getId()+":"+
                      entry.getIntermediateTranscription()+":"+
                      entry.getTranscription() + ":");
        double[][] features = entry.getFeatures().getAsArray();
        for (int i=0; i<features.length; ++i) {
          // A colon follows every value except the last, so a 2x2 matrix gives a:b:c:d; the row
          // width is taken from row 0.
          for (int j=0; j<features[0].length; ++j) {
            writer.write (Double.toString(features[i][j]));
            if (i<features.length-1 || j<features[0].length-1) writer.write (":");
          }
        }
        writer.write ("\n");
      }
    }

  }

  public void writeToSQLiteDB(String filename) throws SQLException, IOException, ClassNotFoundException {
    // Loads the SQLite JDBC driver, throwing ClassNotFoundException when it is not on the
    // classpath; the create statement below fails if the file already has a triphonedb table.
    Class.forName("org.sqlite.JDBC");
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:"+filename)) {
      Statement stat = conn.createStatement();
      stat.executeUpdate("create table triphonedb (nr INTEGER PRIMARY KEY, id VARCHAR(255), int_transcription VARCHAR(255), transcription VARCHAR(255), features TEXT, phoneme_limits VARCHAR(32));");
      conn.setAutoCommit(false);
      PreparedStatement prep = conn.prepareStatement("insert into triphonedb values (?, ?, ?, ?, ?, ?);");
      int count = 0;
      for (TriphoneDBEntry entry : triphone_db_entries) {
        ++count;
        prep.setString(2, entry.getId());
        prep.setString(3, entry.getIntermediateTranscription());
        prep.setString(4, entry.getTranscription());
        // Features are stored as a Java-serialized double[][], which Tools.blobToDoubleMatrix reads
        // back.
        prep.setBytes(5, Tools.toByteArray(entry.getFeatures().getAsArray()));
        // Turns [0.12, 0.34] into "0.12 0.34": brackets and commas are removed, leaving the values
        // separated by one space.
        String str = Arrays.toString(entry.getPhonemeBoundaries());
        str = str.replace("[","");
        str = str.replace("]","");
        str = str.replace(",","");
        str = str.trim();
        prep.setString(6, str);
        prep.addBatch();
        // Prints progress every 10 entries and sends the queued batch every 100, so at most 100
        // inserts wait at a time.
        if (count%10 == 0) System.out.println (count);
        if (count%100 == 0) {
          conn.setAutoCommit(false);
          prep.executeBatch();
          conn.setAutoCommit(true);
        }
      }
      // Sends whatever follows the last multiple of 100, e.g. the final 50 of 250 entries.
      prep.executeBatch();
      conn.setAutoCommit(true);
    }
  }

  public void addEntry(DatabaseEntry entry) {
    triphone_db_entries.add((TriphoneDBEntry)entry);
  }

  /**
   * Skips entries whose file name is already present here; each check scans the whole list, so
   * merging costs the product of both sizes.
   */
  public void addDB (TriphoneDB db) {
    for (TriphoneDBEntry entry : db.triphone_db_entries) {
      if (!containsEntry(entry)) addEntry(entry);
    }
  }

  /**
   * Identity here is the file name alone, not transcription or features.
   */
  public boolean containsEntry (TriphoneDBEntry sample_entry) {
    for (TriphoneDBEntry entry : triphone_db_entries) {
      if (sample_entry.getFilename().equals(entry.getFilename())) return true;
    }
    return false;

  }

  /**
   * Compares the entries picked by the latest select call (all, when nothing was selected). Sets
   * distance, match bounds and path on each, records each transcription's running mean distance,
   * and returns one ComparisonResultEntry per compared entry.
   */
  public ComparisonResult compareAllEntries(Features features, 
                                              CompareAlgorithm compare_algorithm) {
    List<TriphoneDBEntry> entries = selected_entries == null ? triphone_db_entries : selected_entries;
    ComparisonResult result = new ComparisonResult();
    int num_of_triphones = entries.size();
    // for printing
    int percentage_level = 10;
    // Starting from empty maps means the means reflect only the entries compared in this call.
    triphone_frequency = new HashMap<String, Integer>();
    average_distances = new HashMap<String, Double>();
	for (int i=0; i<num_of_triphones; ++i) {
      TriphoneDBEntry entry = entries.get(i);
      Features db_mfccs = entry.getFeatures();
      // The algorithm keeps its results internally, so its getters must be read right after
      // execute, before the next entry overwrites them.
      compare_algorithm.execute(features, db_mfccs);
      entry.setDistance(compare_algorithm.getMinimumDistance());
      entry.setMatchStart(compare_algorithm.getMatchStart());
      entry.setMatchEnd(compare_algorithm.getMatchEnd());
      entry.setMatchPath(compare_algorithm.getTrace());
      Integer count = triphone_frequency.get(entry.getTranscription());
      Double distance = average_distances.get(entry.getTranscription());
      if (count == null) count = 0;
      if (distance == null) distance = 0.0;
      triphone_frequency.put(entry.getTranscription(), count+1);
      // Running mean per transcription: distances 4 then 6 give (0*0+4)/1 = 4, then (4*1+6)/2 = 5.
      // A distance not below Double.MAX_VALUE overwrites the mean with that distance instead of
      // averaging.
      if (entry.getDistance() < Double.MAX_VALUE) {
        average_distances.put(entry.getTranscription(),
          (distance * count + entry.getDistance())/(count+1));
      }
      else {
        average_distances.put(entry.getTranscription(), entry.getDistance());
      }
      ComparisonResultEntry result_entry = new ComparisonResultEntry(entry.getId(), entry.getTranscription(),
          entry.getDistance(), entry.getMatchStart(), entry.getMatchEnd(), entry.getMatchPath());
      result_entry.setPhonemeBoundaries(entry.getPhonemeBoundaries());
      result.addEntry(result_entry);
      // Prints 10%, 20%, ... as the index passes each level; with 50 entries, 10% prints at i=6,
      // since 100*6/50 = 12 > 10.
      if (100.0*i/num_of_triphones > percentage_level) {
        System.out.print (percentage_level+"% ");
        percentage_level+=10;
      }
    }
	// A second pass is needed because a transcription's mean is final only after every entry is
	// compared; each entry then gets its transcription's final mean.
	for (int i=0; i<num_of_triphones; ++i) {
      TriphoneDBEntry entry = entries.get(i);
      entry.setAverageDistance(average_distances.get(entry.getTranscription()));
    }
    return result;
  }

  /**
   * Orders by ascending distance via TriphoneDBEntry.compareTo, so it is meaningful after
   * compareAllEntries.
   */
  public void sortEntries() {
    Collections.sort(triphone_db_entries);
  }

  public long size() {
    return triphone_db_entries.size();
  }


  public void print() {
    for (int i=0; i<triphone_db_entries.size(); ++i) {
      TriphoneDBEntry entry = triphone_db_entries.get(i);
      System.out.println ("distance: "+entry.getDistance()
                          + ", avg. distance: "+entry.getAverageDistance()
                          + ", transcription: " +entry.getTranscription()
                          + ", position: "
                          +entry.getMatchStart()+"-"+entry.getMatchEnd()
                          + ", size: "+entry.getMFCCs().size()
                          + ", File: "+entry.getFilename()
                          + " "+entry.getPhonemeBoundaries()[0] +"-"+entry.getPhonemeBoundaries()[1]);
    }
  }

  public void printTriphones() {
    for (int i=0; i<triphone_db_entries.size(); ++i) {
      TriphoneDBEntry entry = triphone_db_entries.get(i);
      System.out.println (entry.getTranscription());
    }


  }

  /**
   * Takes the first num entries, capped at the size; sort first to get the lowest distances. The
   * result is a subList view sharing this database's backing list.
   */
  public TriphoneDB getBest(int num) {
    TriphoneDB new_db = new TriphoneDB();
    if (num > triphone_db_entries.size()) num = triphone_db_entries.size();
    new_db.triphone_db_entries = triphone_db_entries.subList(0, num);
    return new_db;
  }

  public List<? extends DatabaseEntry> getEntries() {
    return triphone_db_entries;
  }

  public TriphoneDBEntry getEntryNr(int n) {
    return triphone_db_entries.get(n);
  }

  /**
   * position indexes the space-split transcription; returns the first match in list order, or null
   * if none. A transcription with fewer parts than position+1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public TriphoneDBEntry getNextEntryWithPhoneAtPosition (String phone, int position) {
    String[] phones = new String[3];
    for (TriphoneDBEntry entry : triphone_db_entries) {
      phones = entry.getTranscription().split(" ");
      if (phones[position].equals(phone)) return entry;
    }
    return null;
  }

  /**
   * The trailing space makes the match cover the whole first phone: "a" matches "a b c" but not
   * "ab c".
   */
  public TriphoneDB getTriphonesStartingWith (String str) {
    TriphoneDB new_db = new TriphoneDB();
    for (TriphoneDBEntry entry : triphone_db_entries) {
      if (entry.getTranscription().startsWith (str+" ")) {
        if (!new_db.triphone_db_entries.contains(entry)) new_db.triphone_db_entries.add(entry);
      }
    }
    return new_db;
  }

  public TriphoneDB getTriphonesStartingWith (List<String> phone_list) {
    TriphoneDB new_db = new TriphoneDB();
    for (TriphoneDBEntry entry : triphone_db_entries) {
      for (String str : phone_list) {
        if (entry.getTranscription().startsWith (str+" ")) {
          // The contains check keeps an entry that matches several listed phones from being added
          // more than once.
          if (!new_db.triphone_db_entries.contains(entry)) new_db.triphone_db_entries.add(entry);
        }
      }
    }
    return new_db;
  }

  public TriphoneDB getTriphonesStartingWith (String[] phone_list) {
    return getTriphonesStartingWith(Arrays.asList(phone_list));
  }

  /**
   * Counts entries per transcription, then picks the highest count num times, removing each
   * winner; counts {"a b c":3, "x y z":2} with num 2 give both in that order. Ties go to whichever
   * key the HashMap yields first, and once the map is empty the remaining slots hold "".
   */
  public String[] getMostFrequentTriphones(int num) {
    Map<String, Integer> triphone_frequency = new HashMap<String, Integer>();
    for (TriphoneDBEntry entry : triphone_db_entries) {
      Integer count = triphone_frequency.get(entry.getTranscription());
      if (count == null) count = 0;
      triphone_frequency.put(entry.getTranscription(), count+1);
    }
    List<String> most_frequent_triphones = new ArrayList<String>();
    String most_frequent_triphone = "";
    String[] rval = new String[num];
    for (int i=0; i<num; ++i) {
      int max = 0;
      most_frequent_triphone = "";
      for (Map.Entry<String,Integer> entry : triphone_frequency.entrySet()) {
        if (entry.getValue() > max) {
          max = entry.getValue();
          most_frequent_triphone = entry.getKey();
        }
      }
      most_frequent_triphones.add (most_frequent_triphone);
      triphone_frequency.remove(most_frequent_triphone);
    }
    return most_frequent_triphones.toArray(rval);
  }

  /**
   * Recomputes the same running mean as compareAllEntries from the distances now stored, over all
   * entries rather than the selected ones; returns null for an unknown transcription.
   */
  public Double getAverageDistance (String triphone) {
    Map<String, Integer> triphone_frequency = new HashMap<String, Integer>();
    Map<String, Double> average_distances = new HashMap<String, Double>();
    for (TriphoneDBEntry entry : triphone_db_entries) {
      Integer count = triphone_frequency.get(entry.getTranscription());
      Double distance = average_distances.get(entry.getTranscription());
      if (count == null) count = 0;
      if (distance == null) distance = 0.0;
      triphone_frequency.put(entry.getTranscription(), count+1);
      if (entry.getDistance() < Double.MAX_VALUE) {
        average_distances.put(entry.getTranscription(),
          (distance * count + entry.getDistance())/(count+1));
      }
      else {
        average_distances.put(entry.getTranscription(), entry.getDistance());
      }
    }
    return average_distances.get(triphone);
  }

  public void selectAll() throws IOException {
    selected_entries = triphone_db_entries;
  }

  /**
   * Picks the entries whose transcription starts with start, as SqliteTriphoneDB's LIKE 'start%'.
   */
  public void selectTemplatesStartingWith (String start) throws IOException {
    // No trailing space is added, so "a" also picks "ab c".
    selected_entries = new ArrayList<TriphoneDBEntry>();
    for (TriphoneDBEntry entry : triphone_db_entries) {
      if (entry.getTranscription().startsWith(start)) selected_entries.add(entry);
    }
  }

}
