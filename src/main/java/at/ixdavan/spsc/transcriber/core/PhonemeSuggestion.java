package at.ixdavan.spsc.transcriber.core;

import java.util.Objects;

/**
 * Holds one suggested phoneme with its position number, its absolute and relative distance, and
 * the begin and end of its match; each field is set through a plain setter.
 */
public class PhonemeSuggestion {
	private String phoneme;
	private int position_number;
	private double absolute_distance;
	private double relative_distance;
	private int match_position_begin;
	private int match_position_end;
	
	public String getPhoneme() {
		return phoneme;
	}
	
	public void setPhoneme(String phoneme) {
		this.phoneme = phoneme;
	}
	
	public int getPositionNumber() {
		return position_number;
	}
	
	public void setPositionNumber(int position_number) {
		this.position_number = position_number;
	}
	
	public double getAbsoluteDistance() {
		return absolute_distance;
	}
	
	public void setAbsoluteDistance(double absolute_distance) {
		this.absolute_distance = absolute_distance;
	}
	
	public double getRelativeDistance() {
		return relative_distance;
	}
	
	public void setRelativeDistance(double relative_distance) {
		this.relative_distance = relative_distance;
	}
	
	public int getMatchPositionBegin() {
		return match_position_begin;
	}
	
	public void setMatchPositionBegin(int match_position_begin) {
		this.match_position_begin = match_position_begin;
	}
	
	public int getMatchPositionEnd() {
		return match_position_end;
	}
	
	public void setMatchPositionEnd(int match_position_end) {
		this.match_position_end = match_position_end;
	}

	/**
	 * Suggestions are equal when they suggest the same phoneme.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality and the hash use only the phoneme, so a hash set keeps one suggestion per
		// phoneme whatever distances they carry. Two suggestions with null phonemes are equal.
		return o instanceof PhonemeSuggestion && Objects.equals(phoneme, ((PhonemeSuggestion) o).phoneme);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(phoneme);
	}
}
