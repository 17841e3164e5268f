/*
 * Computes a token-level edit distance between two strings split by a regular expression, then
 * walks back one minimal alignment to count and tally insertions, deletions and substitutions.
 * Call setStrings first, then computeLevenshteinDistance; the getters report that last
 * computation. Rows follow the first string and columns the second, so an insertion is a token
 * only in the first and a deletion is a token only in the second.
 */
package at.ixdavan.spsc.transcriber.core;

import java.util.HashMap;
import java.util.Map;

public class LevenshteinDistance {

	private String[] str1;
	private String[] str2;
	
	private String seperator = " ";	
	
	private int[][] distance;
	private int[][] pointer;
	
	private int ins_count;
	private int subs_count;
	private int dels_count;
	
	private Map<String, Integer> ins_map;
	private Map<String, Integer> dels_map;
	private Map<String, Integer> subs_map;
	private Map<String, Integer> match_map;
	
	private final static int INSERTION = 0;
	private final static int DELETION = 1;
	private final static int SUBSTITUTION = 2;
	private final static int MATCH = 3;
	
	
	public void setStrings(String string1, String string2) {
		
		// An empty string splits into one empty token, so it is not the same as zero tokens.
		str1 = string1.split(seperator);
		str2 = string2.split(seperator);
		
		ins_count = 0;
		subs_count = 0;
		dels_count = 0;
		
		distance = null;
		
	}
	
	
	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}
	
	
	public int computeLevenshteinDistance() {
		
		
		// distance[i][j] is the edit distance between the first i tokens of str1 and the first j
		// tokens of str2, and pointer records which step produced it.
		distance = new int[str1.length + 1][str2.length + 1];
		pointer = new int[str1.length + 1][str2.length + 1];
		
		ins_map = new HashMap<String, Integer>();
		dels_map = new HashMap<String, Integer>();
		subs_map = new HashMap<String, Integer>();
		
		for (int i = 0; i <= str1.length; i++) {
			distance[i][0] = i;
			pointer[i][0] = INSERTION;
		}
		
		for (int j = 0; j <= str2.length; j++) {
			distance[0][j] = j;
			pointer[0][j] = DELETION;
		}
		
		for (int i = 1; i <= str1.length; i++) {
			for (int j = 1; j <= str2.length; j++) {
				
				// Strict comparisons break ties as insertion, then deletion, then substitution or
				// match; for example, ["a"] against ["b"] gives ins 2, dels 2 and subs 1, so a
				// substitution of cost 1.
				int ins = distance[i-1][j] + 1;
				int dels = distance[i][j-1] + 1;
				int subs = distance[i-1][j-1] + (str1[i-1].equals(str2[j-1]) ? 0 : 1);
				
				int tmp_distance = ins;
				int tmp_pointer = INSERTION;
				
				if (dels < tmp_distance) {
					tmp_distance = dels;
					tmp_pointer = DELETION;
				}
				
				if (subs < tmp_distance) {
					tmp_distance = subs;
					
					if (str1[i-1].equals(str2[j-1])) {
						tmp_pointer = MATCH;
					}
					else {
						tmp_pointer = SUBSTITUTION;
					}
					
				}
				
				distance[i][j] = tmp_distance;
				pointer[i][j] = tmp_pointer;
			}
		}
		
		
		/* collect statistics */
		ins_count = 0;
		subs_count = 0;
		dels_count = 0;
		
        int row = str1.length;
        int col = str2.length;
        
        // Walks the pointers back from the bottom-right corner. The first row and column hold only
        // DELETION and INSERTION, so the walk always reaches [0][0], and the number of counted
        // edits equals the returned distance.
        while (row > 0 || col > 0) {
    
            switch (pointer[row][col]) {
                case DELETION:
                	
                	String del_str = str2[col-1];
                	Integer count = dels_map.get(del_str);
                	
                	if (count == null)
                		count = 0;
                	
                	dels_map.put(del_str, count + 1);
                	dels_count++;
                	col --;
                    break;
                    
                case INSERTION:
                	
                	String ins_str = str1[row-1];
                	count = ins_map.get(ins_str);
                	
                	if (count == null)
                		count = 0;
                	
                	ins_map.put(ins_str, count + 1);
                	ins_count++;
                	row --;
                    break;
                    
                case SUBSTITUTION:
                	
                	// The key is the reference token, a slash, then the result token: "b/a" means
                	// reference b was recognized as a.
                	String sub_str = str2[col-1] + "/" + str1[row-1];
                	count = subs_map.get(sub_str);
                	
                	if (count == null)
                		count = 0;
                	
                	subs_map.put(sub_str, count + 1);
                	subs_count++;
                	
                	row --;
                    col --;
                    break;
                    
                case MATCH:
                	row --;
                    col --;
                    break;
                    
                default:
            }
        }
		
		return distance[str1.length][str2.length];
	}


	public int getNumOfInsertions() {
		return ins_count;
	}


	public int getNumOfDeletions() {
		return dels_count;
	}


	public int getNumOfSubstitutions() {
		return subs_count;
	}
	
	
	/**
	 * Each computation replaces these maps rather than clearing them, so a map returned earlier
	 * keeps its contents; before the first computation they are null.
	 */
	public Map<String, Integer> getInsertions() {
		return ins_map;
	}

	
	public Map<String, Integer> getDeletions() {
		return dels_map;
	}

	
	public Map<String, Integer> getSubstitutions() {
		return subs_map;
	}

}
