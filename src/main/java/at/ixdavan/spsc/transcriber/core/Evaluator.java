/*
 * Scores recognized transcriptions against reference transcriptions by aligning their tokens with
 * Levenshtein distance. readDictionary and readResultsFile both load "ID tokens..." lines into an
 * ID map and a list in file order. evaluate needs both files loaded; it aligns each pair with one
 * shared LevenshteinDistance using the seperator pattern, writes per-entry distances under out/,
 * and sums error counts and per-phone tallies into the fields. printResults must follow evaluate:
 * it prints the totals, percent correct and accuracy, and the five most frequent inserted, deleted
 * and substituted phones as LaTeX tables.
 */
package at.ixdavan.spsc.transcriber.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Evaluator {

    /* stored as <ID>, <TRANSCRIPTION> */
    Map<String, String> dictionary;
    /**
     * Maps each ID to its result transcription; a repeated ID keeps only its last line, while
     * results_file_list keeps every line.
     */
    Map<String, String> results_file;

    /**
     * IDs of the dictionary file in file order, parallel by index to dictionary_list; evaluate
     * uses them to label the lines of lds.txt and words.txt.
     */
    List<String> words;
    
    /* transcriptions in file order */
    List<String> dictionary_list;
    List<String> results_file_list;
	
	
	// A regular expression, as String.split reads it: the default matches a literal dot.
	private String seperator = "\\.";
	
	/**
	 * Totals over all result IDs, summed by evaluate.
	 */
	int ins_count;
	int dels_count;
	int subs_count;
	
	int reference_phone_count;
	int result_phone_count;
	
	int levenshtein_distance;
	int correct_words_count;
	
	/**
	 * Maps a phone, or a "reference/result" pair for substitutions, to the number of IDs whose
	 * alignment had at least one such edit, not to the number of edits.
	 */
	Map<String, Integer> ins_map;
	Map<String, Integer> dels_map;
	Map<String, Integer> subs_map;
	
	/**
	 * Maps each phone key to the result (word_map) or reference (ref_word_map) transcription of
	 * each ID where that edit occurred, adding one entry per ID.
	 */
	Map<String, List<String>> ins_word_map;
	Map<String, List<String>> ins_ref_word_map;
	Map<String, List<String>> dels_word_map;
	Map<String, List<String>> dels_ref_word_map;
	Map<String, List<String>> subs_word_map;
	Map<String, List<String>> subs_ref_word_map;

	
	public void readDictionary(String filename) throws IOException {
		
        BufferedReader in = new BufferedReader(new FileReader(filename));
		
        dictionary = new HashMap<String, String>();
        words = new ArrayList<String>();
        
        dictionary_list = new ArrayList<String>();
		
		String str;
		
        while((str = in.readLine()) != null){
        	
        	// Splits on single spaces: the first token is the ID and the rest are joined with
        	// nothing between them, so "w a.b c" gives "a.bc". An empty line yields the ID "" with
        	// an empty transcription.
        	String[] line = str.split(" ");
        	
        	String transcription = "";
        	
        	/* join the remaining tokens */
        	for (int i = 1; i < line.length; i++) {
				transcription += line[i];
			}

        	// A repeated ID overwrites the map entry but still adds to both lists, so the map and
        	// list sizes then differ.
        	dictionary.put(line[0], transcription);
        	dictionary_list.add(transcription);
        	words.add(line[0]);
        }
        
        in.close();
    }

	
	public void readResultsFile(String filename) throws IOException {
		
        BufferedReader in = new BufferedReader(new FileReader(filename));
		
        results_file = new HashMap<String, String>();
        results_file_list = new ArrayList<String>();
		
		String str;
		
        while((str = in.readLine()) != null){
        	
        	// Same line format as readDictionary; no ID list is kept here, as evaluate takes its
        	// labels from the dictionary order.
        	String[] line = str.split(" ");
        	
        	String transcription = "";
        	
        	/* join the remaining tokens */
        	for (int i = 1; i < line.length; i++) {
				transcription += line[i];
			}

        	results_file.put(line[0], transcription);
        	results_file_list.add(transcription);
        }
        
		in.close();
    }

	
	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

	
	/**
	 * Requires both files to be loaded. Every total and map is reset first, so repeated calls do
	 * not accumulate.
	 */
	public void evaluate() throws IOException {
		
		ins_map = new HashMap<String, Integer>();
		dels_map = new HashMap<String, Integer>();
		subs_map = new HashMap<String, Integer>();
		ins_word_map = new HashMap<String, List<String>>();
		ins_ref_word_map = new HashMap<String, List<String>>();
		dels_word_map = new HashMap<String, List<String>>();
		dels_ref_word_map = new HashMap<String, List<String>>();
		subs_word_map = new HashMap<String, List<String>>();
		subs_ref_word_map = new HashMap<String, List<String>>();
		
		LevenshteinDistance ld = new LevenshteinDistance();
		ld.setSeperator(seperator);
		
		ins_count = 0;
		dels_count = 0;
		subs_count = 0;
		
		reference_phone_count = 0;
		result_phone_count = 0;
		
		levenshtein_distance = 0;
		correct_words_count = 0;
		
		FileWriter ld_file_writer = null;
		FileWriter ld2_file_writer = null;
		FileWriter word_file_writer = null;
		
		try {
			// The "out" directory must already exist. An IOException goes to the caller, as the
			// totals gathered so far are partial.
			ld_file_writer = new FileWriter("out/lds.txt");
			ld2_file_writer = new FileWriter("out/lds2.txt");
			word_file_writer = new FileWriter("out/words.txt");
			
			/* per-line distances in file order */
			for (int i = 0; i < results_file_list.size(); i++) {
				
				// Pairs lines by position, not by ID: line i of the results file is compared with
				// line i of the dictionary, which must have at least as many lines.
				String ref_transcription = dictionary_list.get(i);
				String transcription = results_file_list.get(i);
				
				// The result is the first string and the reference the second, so an insertion is
				// an extra result token and a deletion is a reference token missing from the
				// result.
				ld.setStrings(transcription, ref_transcription);
				ld_file_writer.write(words.get(i) + " " + ld.computeLevenshteinDistance()+ "\n");
				word_file_writer.write(words.get(i)+"\n");
			}
			
			// A list larger than its map shows that IDs were repeated.
			System.out.println("sizeof results_file: " + results_file.size());
			System.out.println("sizeof results_file_list: " + results_file_list.size());
			
			System.out.println("sizeof dictionary: " + dictionary.size());
			System.out.println("sizeof dictionary_list: " + dictionary_list.size());
			
			
			// Iterates in HashMap order, so lds2.txt lines follow no set order. Every result ID
			// must exist in the dictionary, or dictionary.get returns null and split throws a
			// NullPointerException.
			for (Entry<String, String> entry : results_file.entrySet()) {
			    String id = entry.getKey();
			    String transcription = entry.getValue();
			    String ref_transcription = dictionary.get(id);
			    
			    // Phones are counted with the same pattern as the alignment; with the default,
			    // "a.b.c" counts 3, and an empty transcription still counts 1 because split
			    // returns one empty string.
			    reference_phone_count += ref_transcription.split(seperator).length;
			    result_phone_count += transcription.split(seperator).length;
			    
			    /* compute Levenshtein distance */
			    ld.setStrings(transcription, ref_transcription);
			    int lev_dist = ld.computeLevenshteinDistance();
			    
			    ld2_file_writer.write(id + " " + lev_dist + "\n");
			    
			    levenshtein_distance += lev_dist;
			    ins_count += ld.getNumOfInsertions();
			    dels_count += ld.getNumOfDeletions();
			    subs_count += ld.getNumOfSubstitutions();
			    
			    
			    // Each computeLevenshteinDistance call creates these maps anew, so they must be
			    // read after it and before the next call.
			    Map<String, Integer> insertions = ld.getInsertions();
			    Map<String, Integer> deletions = ld.getDeletions();
			    Map<String, Integer> substitutions = ld.getSubstitutions();
			    
			    // Adds one per key, whatever that key's count was within this ID.
			    addToCountMap(ins_map, insertions);
			    addToCountMap(dels_map, deletions);
			    addToCountMap(subs_map, substitutions);
			    
			    addToWordMap(insertions, transcription, ins_word_map);
			    addToWordMap(insertions, ref_transcription, ins_ref_word_map);
			    addToWordMap(deletions, transcription, dels_word_map);
			    addToWordMap(deletions, ref_transcription, dels_ref_word_map);
			    addToWordMap(substitutions, transcription, subs_word_map);
			    addToWordMap(substitutions, ref_transcription, subs_ref_word_map);
			    
			    /* count correct words */
			    if (lev_dist == 0)
			    	correct_words_count++;
			}
			
			System.out.println("sizeof ins_word_map: " + ins_word_map.size());
			System.out.println("sizeof dels_word_map: " + dels_word_map.size());
			System.out.println("sizeof subs_word_map: " + subs_word_map.size());
			
			ld_file_writer.close();
			ld2_file_writer.close();
			word_file_writer.close();
			
		} catch (IOException e) {
			throw e;
		}		
	}
	

	/**
	 * Utility function to add values to a count map
	 * 
	 * @param count_map
	 * @param map_to_add
	 */
	private void addToCountMap(Map<String, Integer> count_map, Map<String, Integer> map_to_add) {
		
	    for (Entry<String, Integer> entry : map_to_add.entrySet()) {
	
	    	Integer count = count_map.get(entry.getKey());
			
	    	if (count == null)
	    		count = 0;
			
			count_map.put(entry.getKey(), count + 1);
		}
	}
	
	
	/**
	 * Utility function to add a transcription to the word list of every key in a count map
	 * 
	 * @param count_map
	 * @param transcription
	 * @param word_map
	 */
	private void addToWordMap(Map<String, Integer> count_map, String transcription, Map<String, List<String>> word_map) {
		
	    for (Entry<String, Integer> entry : count_map.entrySet()) {
	    	
			List<String> word_list = word_map.get(entry.getKey());
			
			if (word_list == null)
				word_list = new ArrayList<String>();
			
			word_list.add(transcription);
			// The put matters only for a newly created list; an existing list is already in the
			// map.
			word_map.put(entry.getKey(), word_list);
		}
	}
	
	
	public void printResults() {
		
		System.out.println("phones in reference transcriptions: " + reference_phone_count);
		System.out.println("phones in results transcriptions: " + result_phone_count);
		
		System.out.println("#ins: " + ins_count);
		System.out.println("#dels: " + dels_count);
		System.out.println("#subs: " + subs_count);
		
		System.out.println("ld: " + levenshtein_distance);
		// Percentage over result IDs; with no results it is NaN.
		System.out.println("correct words: " + correct_words_count + ", " + (100.0 * correct_words_count) / results_file.size() + "%.");
		
		int phone_count = reference_phone_count;
		
		// PC ignores insertions, while PA subtracts them: with 100 reference phones, 5 deletions,
		// 10 substitutions and 3 insertions, PC is 85.0 and PA is 82.0. With no reference phones,
		// both are NaN or infinite.
		double pc = (100.0 * (phone_count - dels_count - subs_count)) / phone_count;
		double pa = (100.0 * (phone_count - dels_count - subs_count - ins_count)) / phone_count;
		
		System.out.println("PC: " + pc);
		System.out.println("PA: " + pa);
		
		System.out.println("INSERTIONS");
		printSortedByValue(ins_map, "insertion");
		System.out.println("DELETIONS");
		printSortedByValue(dels_map, "deletion");
		System.out.println("SUBSTITUTIONS");
		printSortedByValue(subs_map, "substitution");
		
	}
	
	
	/**
	 * Print out the five largest entries of a map, sorted by values, as a LaTeX table
	 * 
	 * @param map
	 * @param action
	 */
	private void printSortedByValue(Map<String, Integer> map, String action) {
		
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>();
		list.addAll(map.entrySet());
		
		Collections.sort(
				list, 
				new Comparator<Map.Entry<String, Integer>>() { 
					public int compare(Map.Entry<String, Integer> entry1, Entry<String, Integer> entry2) {
						// Sorts ascending by count, so the subList below keeps the five largest,
						// printed smallest first.
						return (entry1.getValue() - entry2.getValue());
					} 
				}	
		);
		
		// With fewer than five entries all are kept; an empty map prints a table with only its
		// head and foot.
		list = list.subList(Math.max(0, list.size() - 5), list.size());
		
		// toString gives "[k1=v1, k2=v2]", and the replacements turn it into LaTeX: "[" becomes
		// the table head, "=" a column break, ", " a row break and "]" the table foot.
		String str = list.toString();
		
		// Underscores and hashes are escaped before the head is inserted, because the head holds
		// an already escaped "#" that must not be escaped twice. A key containing "=", ", " or
		// brackets would be rewritten as well.
		str = str.replaceAll("_", "\\\\_");
		str = str.replaceAll("#", "\\\\#");
		str = str.replaceAll("\\[", "\\\\begin{table}\n\\\\begin{center}\n\\\\begin{tabular}{|c|c|}\n"
									+ "\\\\hline\n\\\\textbf{Phoneme}    & \\\\textbf{\\\\# of "
									+ action 
									+ "s}\\\\\\\\\n\\\\hline ");
		
		str = str.replaceAll("=", "&");
		str = str.replaceAll(", ", "\\\\\\\\\n\\\\hline ");
		str = str.replaceAll("]", "\\\\\\\\\n\\\\hline\n"
								+ "\\\\end{tabular}\n"
								+ "\\\\caption[]{The five most frequent phonemes that were subject to "
								+ action
								+ ".}\n"
								+ "\\\\label{table:"
								+ action
								+ "_evaluation}\n"
								+ "\\\\end{center}\n"
								+ "\\\\end{table}");
		
		System.out.println(str);
	}

}
