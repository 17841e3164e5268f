package at.ixdavan.spsc.transcriber.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title: TranscriptionSuggestion</p>
 *
 * <p>Description: This is the object to hold suggestions for the phone transcription.</p>
 *
 */

public class TranscriptionSuggestion {
    /**
     * One row per phone position. A triphone added at position p fills rows p, p+1 and p+2.
     */
    private List<List<PhonemeSuggestion>> phone_table = new ArrayList<List<PhonemeSuggestion>>();

    /**
     * addTriphone adds a triphone to the phone_table.
     * @param triphone DatabaseEntry
     * @param position The frame number.
     */
    public void addTriphone(DatabaseEntry triphone, int position) {
        String[] phones = triphone.getTranscription().split(" ");
        if (triphone.getTranscription().equals(""))
            return;
        for (int i = 0; i < phones.length; i++) {
            // Rows are appended one at a time, so position must not exceed the current row count.
            if ((position + i) >= phone_table.size()) {
                phone_table.add(new ArrayList<PhonemeSuggestion>());
            }
            List<PhonemeSuggestion> candidates = phone_table.get(position + i);
            PhonemeSuggestion phoneme = new PhonemeSuggestion();
            phoneme.setPhoneme(phones[i]);
            phoneme.setPositionNumber(position + i);
            // Integer division: a match over 0..10 with 3 phones gives length 3, so the segments
            // are 0-3, 3-6 and 6-9, and the remainder is dropped.
            int length_of_one_phone = (triphone.getMatchEnd() -
                                       triphone.getMatchStart()) /
                                      phones.length;
            phoneme.setMatchPositionBegin(triphone.getMatchStart() +
                                          i * length_of_one_phone);
            phoneme.setMatchPositionEnd(triphone.getMatchStart() +
                                        (i + 1) * length_of_one_phone);
            phoneme.setAbsoluteDistance(triphone.getDistance());
            candidates.add(phoneme);
            phone_table.set(position + i, candidates);
        }
    }

    /**
     * getBestSuggestion returns the phones which are in most triphones.
     * @return String
     */
    public String getBestSuggestion() {
        // Picks the most frequent phone in each row. Ties depend on HashMap iteration order. An
        // empty row contributes "", and the result ends with a space.
        String transcription = new String("");
        for (List<PhonemeSuggestion> candidates : phone_table) {
            Map<String, Integer> phone_occurance = new HashMap<String, Integer>();
            for (PhonemeSuggestion phone : candidates) {
                Integer count = phone_occurance.get(phone.getPhoneme());
                if (count == null)
                    count = 0;
                phone_occurance.put(phone.getPhoneme(), count + 1);
            }
            int maximum = 0;
            String best_phone = "";
            for (Map.Entry<String, Integer> entry : phone_occurance.entrySet()) {
                if (entry.getValue() > maximum) {
                    maximum = entry.getValue();
                    best_phone = entry.getKey();
                }
            }
            transcription = transcription + best_phone + " ";
        }
        return transcription;
    }

    /**
     * getSuggestionsForPhoneNr returns a list of PhonemeSuggestion that give suggestions for
     * this frame number.
     * @param number int - frame number
     * @return List<PhonemeSuggestion>
     */
    public List<PhonemeSuggestion> getSuggestionsForPhoneNr(int number) {
        return phone_table.get(number);
    }

    /**
     * getUniqueSuggestionsForPhoneNr returns a unique list of PhonemeSuggestion that give unique
     * suggestions for this frame number.
     * @param number int - frame number
     * @return List<PhonemeSuggestion>
     */
    public List<PhonemeSuggestion> getUniqueSuggestionsForPhoneNr(int number) {
        List<PhonemeSuggestion> suggestions = phone_table.get(number);
        // Duplicates are removed through PhonemeSuggestion's equals and hashCode. The original
        // order is not kept.
        Set<PhonemeSuggestion> suggestions_set = new HashSet<PhonemeSuggestion>(suggestions);
        suggestions = new ArrayList<PhonemeSuggestion>(suggestions_set);
        return suggestions;
    }

    /**
     * getOverlapPosition returns the average overlap position of the phone.
     * @param phone_number int - frame number
     * @param phoneme String - phoneme you want to ask about
     * @return int
     */
    public int getOverlapPosition(int phone_number, String phoneme) {
        List<PhonemeSuggestion> phoneme_list = phone_table.get(phone_number);
        double sum = 0;
        int count = 0;
        for (PhonemeSuggestion phoneme_suggestion : phoneme_list) {
            if (phoneme_suggestion.getPhoneme().equals(phoneme)) {
                count++;
                sum += phoneme_suggestion.getMatchPositionBegin();
                sum += phoneme_suggestion.getMatchPositionEnd();
            }
        }
        // Averages begin and end over matching suggestions, e.g. 3-6 and 4-8 give 21 / 4 = 5.25,
        // rounded to 5. With no match 0.0 / 0 is NaN, and Math.round returns 0.
        return (int) Math.round((sum / (2 * count)));
    }
}
