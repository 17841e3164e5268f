package at.ixdavan.spsc.transcriber.core;

import at.iem.tools.linguistic.IPA;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: Transcriber</p>
 *
 * <p>Description: This is the Transcriber class which implements the phone recognition
 * method. An object of this class can be used to extract phones from an utterance of speech.</p>
 *
 */

public class Transcriber implements TranscriberInterface {
    private Database database;
    private Features features;
    private List<List<Integer>> index_lists;
    private ComparisonResult result;
    private String transcription = "";
    private String transcription_ipa;
    private String transcription_sampa;
    private CompareAlgorithm compare_algorithm;
    private String[] phone_list_ipa;
    private String[] phone_list_sampa;
    private double[] begin_times;
    private double[] end_times;
    private int KNN_K = 10;
    /**
     * Minimum number of votes the winning phone needs among the KNN_K nearest candidates. It stays
     * 4 when setKNN changes KNN_K.
     */
    private int KNN_MIN = 4;// 40% of KNN_K

    /**
     * setCompareAlgorithm allow to set the inner compare algorithm.
     * @param compare_algorithm CompareAlgorithm
     */
    public void setCompareAlgorithm(CompareAlgorithm compare_algorithm) {
        this.compare_algorithm = compare_algorithm;
    }

    /**
     * setFeatures set the feature object in the current class.
     * @param features Features
     */
    public void setFeatures(Features features) {
        this.features = features;
    }

    /**
     * setDatabase set the database to the current class.
     * @param db Database
     */
    public void setDatabase(Database db) {
        this.database = db;
    }

    /**
     * setKNN just sets this.KNN_K.
     * @param k int
     */
    public void setKNN(int k) {
        this.KNN_K = k;
    }

    /**
     * When the features and the compare algorithms are set, it starts the recognition process.
     */
    public void execute() {
        this.transcription = "";

        this.index_lists = new ArrayList<List<Integer>>();

        // One candidate list per feature frame, so index_lists.get(i) is valid for every frame
        // number i.
        for (int i = 0; i < this.features.size(); i++) {
            this.index_lists.add(new ArrayList<Integer>());
        }

        //comparing all entries
        System.out.println("Comparing all entries...");
        try {
            // A failed selectAll ends the run, as the comparison would use a stale selection.
            database.selectAll();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        result = database.compareAllEntries(this.features,
                                            this.compare_algorithm);
        // The numbers stored in index_lists are positions in this sorted order. Re-sorting result
        // later would make them point at other entries.
        result.sortEntries();
        System.out.println("done.");

        //adding to list structure
        System.out.println("Adding to list structure...");

        List<ComparisonResultEntry> entries = result.getEntries();
        int k = 0;
        for (ComparisonResultEntry entry : entries) {
            // The match range is inclusive: an entry matching frames 5..7 is added to frames 5, 6
            // and 7.
            for (int i = entry.getMatchStart(); i <= entry.getMatchEnd(); i++) {
                List<Integer> index_list = index_lists.get(i);
                if (index_list == null)
                    index_list = new ArrayList<Integer>();
                // Entries arrive in sorted order, so each frame keeps only the first 100 of them.
                if (index_list.size() < 100)
                    index_list.add(k);
                index_lists.set(i, index_list);
            }
            k++;
        }
        System.out.println("done.");

        //find transcription
        System.out.println("Find transcription...");

        List<Boolean> ambigious_frame_list = new ArrayList<Boolean>();

        // Every frame starts ambiguous and is cleared only once a phone is decided for it.
        for (int i = 0; i < index_lists.size(); i++)
            ambigious_frame_list.add(true);

        List<String> frame_phones = new ArrayList<String>();
        k = 0;
        for (List<Integer> list : index_lists) {
            //SEHR BASIC TRANSCRIPTION
            String phone = "sil"; //startup value
            if (list.size() == 0) {
                // frame_phones holds exactly k items at this point, so add(k, ...) appends.
                frame_phones.add(k, "amb");
                k++;
                continue;
            }
            ComparisonResultEntry entry = result.getEntryNr(list.get(0));
            if (entry != null) {
                int knn = kNN(list, k, KNN_K);
                // A value below 50 in row 12 of the features at this frame forces silence,
                // whatever the kNN vote gave.
                if (features.getAsArray()[12][k] < 50) {
                    phone = "sil";
                    frame_phones.add("sil");
                    ambigious_frame_list.set(k, false);
                } else if (knn != -1) {
                    // knn is a position within this frame's list, not an entry number, hence the
                    // list.get.
                    entry = result.getEntryNr(list.get(knn));
                    phone = entry.getPhone(k);
                    ambigious_frame_list.set(k, false);
                    frame_phones.add(phone);
                } else {
                    ambigious_frame_list.set(k, true);
                    phone = "amb";
                    frame_phones.add("amb");
                }
            } else {
                frame_phones.add(k, "amb");
                k++;
                continue;
            }

            this.transcription = this.transcription + phone + " ";
            k++;
        }

        //loesche amb bereiche und versuche phoneme zu finden anhand direkt benachbarter
        for (k = 0; k < index_lists.size(); k++) {
            if (ambigious_frame_list.get(k)) {
                int left = k, right = k;
                // left stops at the nearest decided frame, or at -1 when none lies to the left.
                while (--left >= 0 && ambigious_frame_list.get(left)) {
                }
                // right stops at the nearest decided frame, or at the end when none lies to the
                // right.
                while (++right < index_lists.size() &&
                       ambigious_frame_list.get(right)) {
                }
                String left_phone, right_phone;
                if (left < 0)
                    left_phone = "amb";
                else
                    left_phone = frame_phones.get(left);
                if (right >= index_lists.size())
                    right_phone = "amb";
                else
                    right_phone = frame_phones.get(right);
                // Votes among the first 20 candidates of frame k. A tie goes to the left
                // phone, and zero left votes leaves the frame "amb".
                int left_occurances = 0, right_occurances = 0;
                List<Integer> list = index_lists.get(k);
                for (int i = 0; i < 20 && i < list.size(); i++) {
                    ComparisonResultEntry entry = result.getEntryNr(list.
                            get(i));
                    if (entry.getPhone(k).equals(left_phone))
                        left_occurances++;
                    if (entry.getPhone(k).equals(right_phone))
                        right_occurances++;
                }
                if (right_occurances > left_occurances)
                    frame_phones.set(k, right_phone);
                else
                    frame_phones.set(k, left_phone);
                if (left_occurances == 0)
                    frame_phones.set(k, "amb");
            }
        }

        //tranfer frame_phones -> transcription
        List<String> corrected_frame_phones = new ArrayList<String>(
                frame_phones);

        // Fills each run of "amb" from its neighbours, read from the unmodified frame_phones so
        // filled values do not spread. Example: a run of 5 at pos 3 gives 5/2 = 2, so frames 3..5
        // take frame 2's phone and 6..7 take frame 8's. A run with no neighbour on either side
        // becomes "???".
        for (int pos = 0; pos < frame_phones.size(); pos++) {
            if (frame_phones.get(pos).equals("amb")) {
                int amb_count = 1;
                while (pos + amb_count < frame_phones.size() &&
                       frame_phones.get(pos + amb_count).equals("amb"))
                    amb_count++;
                for (int amb_pos = pos; amb_pos < pos + amb_count; amb_pos++) {
                    if (pos > 0 && amb_pos - pos <= amb_count / 2) {
                        corrected_frame_phones.set(amb_pos,
                                frame_phones.get(pos - 1));
                    } else if (pos + amb_count < frame_phones.size()) {
                        corrected_frame_phones.set(amb_pos,
                                frame_phones.get(pos + amb_count));
                    } else if (pos > 0) {
                        corrected_frame_phones.set(amb_pos,
                                frame_phones.get(pos - 1));
                    } else {
                        corrected_frame_phones.set(amb_pos, "???");
                    }
                }
                // This also skips the frame after the run, which already holds its value in the
                // copy.
                pos += amb_count;
            } else {
                corrected_frame_phones.set(pos, frame_phones.get(pos));
            }
        }

        frame_phones = corrected_frame_phones;
        transcription = "";
        for (String ph : frame_phones)
            transcription = transcription + ph + " ";
        System.out.println("done.");

        // original keeps one token per frame, sil and amb included. The timing below is derived
        // from it.
        String[] original = transcription.split(" ");
        // Collapses repeats, e.g. "a a b b a" becomes "a b a".
        this.transcription = original[0] + " ";

        for (int i = 1; i < original.length; i++) {
            if (!original[i].equals(original[i - 1])) {
                this.transcription = this.transcription + original[i] + " ";
            }
        }

        // The SAMPA string is taken before sil and amb are removed. Its tokens therefore match the
        // runs in original one to one, and so match begin_times and end_times.
        this.transcription_sampa = new String(transcription);

        // In a regex replacement "\\\\" is a single literal backslash.
        this.transcription_sampa = this.transcription_sampa.replaceAll("_bs",
                "\\\\");
        this.transcription_sampa = this.transcription_sampa.replaceAll("#2",
                "2");
        this.transcription_sampa = this.transcription_sampa.replaceAll("#3",
                "3");
        this.transcription_sampa = this.transcription_sampa.replaceAll("#6",
                "6");
        this.transcription_sampa = this.transcription_sampa.replaceAll("#9",
                "9");
        this.transcription_sampa = this.transcription_sampa.replaceAll("_pr",
                "_(");
        this.transcription_sampa = this.transcription_sampa.replaceAll("_pl",
                "_+");
        this.transcription_sampa = this.transcription_sampa.replaceAll("_sy",
                "_=");
        this.transcription_sampa = this.transcription_sampa.replaceAll("_ej",
                "_>");

        // Removing sil can bring equal phones together ("a sil a" becomes "a a"), hence the second
        // collapse below.
        this.transcription = this.transcription.replaceAll("sil ", "");
        this.transcription = this.transcription.replaceAll("amb ", "");

        this.transcription = this.transcription.trim();
        String[] tmp = this.transcription.split(" ");
        this.transcription = tmp[0] + " ";

        for (int i = 1; i < tmp.length; i++) {
            if (!tmp[i].equals(tmp[i - 1])) {
                this.transcription = this.transcription + tmp[i] + " ";
            }
        }

        this.transcription = this.transcription.trim();
        transcription_ipa = IPA.sampa2ipa(transcription_sampa);

        phone_list_sampa = transcription_sampa.split(" ");
        phone_list_ipa = transcription_ipa.split(" ");

        // With no frames the SAMPA string is " ", which splits into an empty array. One slot is
        // kept so the writes below stay in range.
        if (phone_list_sampa.length != 0) {
            begin_times = new double[phone_list_sampa.length];
            end_times = new double[phone_list_sampa.length];
        } else {
            begin_times = new double[1];
            end_times = new double[1];
        }

        k = 0;
        begin_times[k++] = 0;

        for (int i = 1; i < original.length; i++) {
            if (!original[i].equals(original[i - 1])) {
                // A phone boundary at frame i lies at i * 10 ms + 25 ms, e.g. a change at frame 30
                // gives 0.325 s.
                begin_times[k] = i * 0.01 + 0.025;
                end_times[k - 1] = i * 0.01 + 0.025;
                k++;
            }
        }

        // The last phone ends after all frames, e.g. 200 frames give 2.025 s.
        end_times[end_times.length - 1] = original.length * 0.01 +
                                          0.025;
    }

    /**
     * Votes among the first k candidates of the list. The phone with the most votes wins, and a
     * tie in count goes to the lower mean distance. Returns the list position of the first
     * candidate with that phone, or -1 when an entry is null or the winner has fewer than KNN_MIN
     * votes.
     */
    private int kNN(List<Integer> index_list, int current_feature_number,
                    int k) {
        Map<String, Integer> phone_frequency = new HashMap<String, Integer>();
        Map<String, Double> phone_distance = new HashMap<String, Double>();

        for (int i = 0; i < k && index_list.size() > i; i++) {
            ComparisonResultEntry entry = result.getEntryNr(index_list.get(i));
            if (entry == null) {
                System.err.println("entry == null: k" + k);
                return -1;
            }
            String phone = entry.getPhone(current_feature_number);
            Integer count = phone_frequency.get(phone);
            Double distance = phone_distance.get(phone);
            if (count == null)
                count = 0;
            if (distance == null)
                distance = 0.0;
            count = count + 1;
            distance = distance + entry.getDistance();
            phone_frequency.put(phone, count);
            phone_distance.put(phone, distance);
        }

        int max_count = 0;
        String max_phone = null;
        double min_distance = Double.MAX_VALUE;

        // Equal counts with equal mean distance are decided by HashMap iteration order.
        for (Map.Entry<String, Integer> map_entry : phone_frequency.entrySet()) {
            if (map_entry.getValue() > max_count) {
                max_count = map_entry.getValue();
                max_phone = map_entry.getKey();
                min_distance = phone_distance.get(map_entry.getKey());
            }
            if (map_entry.getValue() == max_count &&
                phone_distance.get(map_entry.getKey()).doubleValue() /
                map_entry.getValue().intValue() < min_distance) {
                max_count = map_entry.getValue();
                max_phone = map_entry.getKey();
                min_distance = phone_distance.get(map_entry.getKey()).
                               doubleValue() /
                               map_entry.getValue().intValue();
            }
        }
        if (max_count < KNN_MIN) {
            return -1;
        }
        for (int i = 0; i < k; i++) {
            ComparisonResultEntry entry = result.getEntryNr(index_list.get(i));
            if (entry.getPhone(current_feature_number).equals(max_phone)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getTranscriptionIPA returns the phones in IPA (International Phonetic Alphabet) notation.
     * @return String
     */
    public String getTranscriptionIPA() {
        return transcription_ipa;
    }

    /**
     * getTranscriptionSAMPA returns the phones in SAMPA (Speech Assessment Methods Phonetic Alphabet)
     * notation.
     * @return String
     */
    public String getTranscriptionSAMPA() {
        return transcription_sampa;
    }

    /**
     * getTranscription returns the default notation of the phone transcription.
     * @return String
     */
    public String getTranscription() {
        return this.transcription;
    }

    /**
     * getPhonesIPA returns a string array with the phones, each field in the array is a phone.
     * IPA notation.
     * @return String[]
     */
    public String[] getPhonesIPA() {
        return this.phone_list_ipa;
    }

    /**
     * getPhonesSAMPA returns a string array with the phones, each field in the array is a phone.
     * SAMPA notation.
     * @return String[]
     */
    public String[] getPhonesSAMPA() {
        return this.phone_list_sampa;
    }

    /**
     * getBeginTimes returns an array of the beginning times of the phones in seconds.
     * @return double[]
     */
    public double[] getBeginTimes() {
        return this.begin_times;
    }

    /**
     * getEndTimes returns an array of the end times of the phones in seconds.
     * @return double[]
     */
    public double[] getEndTimes() {
        return this.end_times;
    }

    /**
     * getComparisonResult returns an object of type ComparisonResult which
     * contains some information about the process of phone recognition.
     * The object also contains information regarding which triphones are possible for each frame.
     * @return ComparisonResult
     */
    public ComparisonResult getComparisonResult() {
        return this.result;
    }

    /**
     * getIndexLists returns a list structure which contains, for each frame, the
     * positions of the triphones that was/were assumed possible.
     * @return List<List<Integer>>
     */
    public List<List<Integer>> getIndexLists() {
        return this.index_lists;
    }
}
