/*
 * Holds an ordered list of ComparisonResultEntry objects and offers ways to merge, sort, trim,
 * filter and count them and to store them in an SQLite file. sortEntries orders the entries by
 * distance, because the entry class compares on distance alone, and getFirst then keeps the
 * leading ones. getEntries returns the internal list and getFirst returns a view onto it, not
 * copies, so changes made through one result can show up in another.
 */
package at.ixdavan.spsc.transcriber.core;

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

public class ComparisonResult {

    private List<ComparisonResultEntry> result_entries;

    public ComparisonResult(){
        result_entries = new ArrayList<ComparisonResultEntry>();
    }

    public static ComparisonResult newInstance(){
        return new ComparisonResult();
    }

    public void addEntry(ComparisonResultEntry entry){
        result_entries.add(entry);
    }

    /**
     * Entries are merged by id: an entry whose id is already present is skipped, so when two
     * entries share an id, the one already here wins whatever its distance. Entries are shared,
     * not copied, and an incoming entry with a null id throws NullPointerException in
     * containsEntry whenever this result is not empty.
     */
    public void addComparisonResult(ComparisonResult result){
        for(ComparisonResultEntry entry : result.result_entries){
            if(!containsEntry(entry)){
                addEntry(entry);
            }
        }
    }

    public boolean containsEntry(ComparisonResultEntry sample_entry){
        for(ComparisonResultEntry entry : result_entries){
            if(sample_entry.getId().equals(entry.getId())){
                return true;
            }
        }
        return false;
    }

    public void sortEntries(){
        Collections.sort(result_entries);
    }

    public long size(){
        return result_entries.size();
    }

    public void print(){
        for(ComparisonResultEntry entry : result_entries){
            System.out.println("distance: " + entry.getDistance() + ", transcription: " + entry.getTranscription() + ", position: " + entry.getMatchStart() + "-"+entry.getMatchEnd()+", Id: "+entry.getId());
        }
    }

    /**
     * return ComparisonResult containing a view of the first <code>num</code> entries
     * @param num  number of entries to return
     * @return     ComparisonResult with at most <code>num</code> entries
     */
    public ComparisonResult getFirst(int num){
        ComparisonResult new_result = new ComparisonResult();
        if(num > result_entries.size()){
            num = result_entries.size();
        }
        // subList gives a view backed by this result's list. Adding to the new result inserts into
        // this one, and changing the size of this list afterwards makes the view throw
        // ConcurrentModificationException when it is next used. A negative num throws
        // IndexOutOfBoundsException.
        new_result.result_entries = result_entries.subList(0, num);
        return new_result;
    }

    public List<ComparisonResultEntry> getEntries(){
        return result_entries;
    }

    public ComparisonResultEntry getEntryNr(int n){
        return result_entries.get(n);
    }

    /**
     * Returns the first entry, in list order, whose space-separated transcription has the given
     * phone at the given position, or null if none does. Any checked transcription shorter than
     * position+1 phones throws ArrayIndexOutOfBoundsException.
     */
    public ComparisonResultEntry getNextEntryWithPhoneAtPosition(String phone, int position){
        for(ComparisonResultEntry entry : result_entries){
            String[] phones = entry.getTranscription().split(" ");
            if(phones[position].equals(phone)){
                return entry;
            }
        }
        return null;
    }

    public ComparisonResult getTranscriptionsStartingWith(String str){
        ComparisonResult new_result = new ComparisonResult();
        for(ComparisonResultEntry entry : result_entries){
            // A space is added to str so that the prefix must match whole phones: "a" matches "a
            // b" but not "ab c", and it does not match a transcription that is just "a". contains
            // goes by equals, which the entry class does not override, so it only skips the very
            // same object seen twice.
            if(entry.getTranscription().startsWith(str+" ")){
                if(!new_result.result_entries.contains(entry)){
                    new_result.result_entries.add(entry);
                }
            }
        }
        return new_result;
    }

    /**
     * An entry that matches several prefixes is added once, and the results follow this result's
     * order, not the order of phone_list.
     */
    public ComparisonResult getTranscriptionsStartingWith(List<String> phone_list){
        ComparisonResult new_result = new ComparisonResult();
        for(ComparisonResultEntry entry : result_entries){
            for(String str : phone_list){
                if(entry.getTranscription().startsWith(str+" ")){
                    if(!new_result.result_entries.contains(entry)){
                        new_result.result_entries.add(entry);
                    }
                }
            }
        }
        return new_result;
    }

    public ComparisonResult getTranscriptionsStartingWith(String[] phone_list){
        return getTranscriptionsStartingWith(Arrays.asList(phone_list));
    }

    public String[] getMostFrequentTriphones(int num){
        // Counts how many entries share each whole transcription, then fills the top num by
        // repeatedly taking the largest count and removing it from the map. Ties go to whichever
        // key the HashMap yields first, so their order is not fixed. If num exceeds the number of
        // distinct transcriptions, the leftover slots hold empty strings, and a negative num
        // throws NegativeArraySizeException.
        Map<String, Integer> triphone_frequency = new HashMap<String, Integer>();
        for(ComparisonResultEntry entry : result_entries){
            Integer count = triphone_frequency.get(entry.getTranscription());
            if(count == null){
                count = 0;
            }
            triphone_frequency.put(entry.getTranscription(), count+1);
        }

        List<String> most_frequent_triphones = new ArrayList<String>();
        String most_frequent_triphone = "";
        String[] rval = new String[num];
        for(int i = 0; i < num; i++){
            int max = 0;
            most_frequent_triphone = "";
            for(Map.Entry<String, Integer> entry : triphone_frequency.entrySet()){
                if(entry.getValue() > max){
                    max = entry.getValue();
                    most_frequent_triphone = entry.getKey();
                }
            }
            most_frequent_triphones.add(most_frequent_triphone);
            triphone_frequency.remove(most_frequent_triphone);
        }

        return most_frequent_triphones.toArray(rval);
    }

    public void writeToDB(String filename, String result_id) throws SQLException, IOException{
        PreparedStatement prep;
        Connection conn = null;
        try{
            // When the driver class is absent, the method returns after printing the message,
            // having written nothing.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:"+filename);
            Statement stat = conn.createStatement();
            // The table is created only if it is absent, so repeated calls add rows to the same
            // table, and result_id tags which call wrote each row.
            stat.executeUpdate("CREATE TABLE IF NOT EXISTS results (nr INTEGER PRIMARY KEY, result_id VARCHAR(255), id VARCHAR(255), transcription VARCHAR(255), distance DOUBLE, match_start INTEGER, match_end INTEGER, match_path BLOB, phoneme_limits BLOB, local_distances BLOB);");
            stat.close();

            prep = conn.prepareStatement("INSERT INTO results VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

            // With autocommit off, all the rows go in as one transaction at the commit below. An
            // SQLException raised before that point leaves them uncommitted.
            conn.setAutoCommit(false);

            for(ComparisonResultEntry entry : result_entries){

                // Columns 2 to 10 are bound afresh for each entry. The path, the boundaries and
                // the local distances are stored as BLOBs through Tools.toByteArray.
                prep.setString(2, result_id);
                prep.setString(3, entry.getId());
                prep.setString(4, entry.getTranscription());
                prep.setDouble(5, entry.getDistance());
                prep.setInt(6, entry.getMatchStart());
                prep.setInt(7, entry.getMatchEnd());
                prep.setBytes(8, Tools.toByteArray(entry.getMatchPath()));
                prep.setBytes(9, Tools.toByteArray(entry.getPhonemeBoundaries()));
                prep.setBytes(10, Tools.toByteArray(entry.getLocalDistances()));

                prep.addBatch();
            }

            prep.executeBatch();
            conn.commit();

            prep.close();
        }
        catch(ClassNotFoundException e){
            // A missing driver is only printed to stderr; write errors go on to the caller.
            System.err.println(e.getMessage());
        }
        catch (SQLException e) {
            System.err.println(e.getMessage());
            System.err.println("SQL state: " + e.getSQLState());
            throw e;
        }
        catch (IOException e) {
            System.err.println("IO Exception!");
            System.err.println(e.getMessage());
            throw e;
        }
        finally{
            // closing the connection releases its statements and the database file
            if(conn != null) conn.close();
        }
    }

}
