/*
 * Forms a backward chain of template matches. Each record holds a distance, a time and a
 * transcription and points at an earlier record, and next() follows that pointer, so the chain
 * ends where the pointer is null.
 */
package at.ixdavan.spsc.transcriber.core;

/**
 * Linked list for template containing their transcription and matching
 * distance. Can be used for backward-tracing when used for the one-pass DTW.
 */
public class TemplateLinkRecord {
	/**
	 * Shared counter that gives each new record the next id, so ids rise in creation order across
	 * all records.
	 */
	private static long next_id = 0;
	private long id;
	private TemplateLinkRecord pointer = null;
	private double distance;
	private int time;
	private String transcription;

	public TemplateLinkRecord() {
		this.id = next_id;
		next_id++;
		this.transcription = "-";
	}

	public TemplateLinkRecord(ComparisonResultEntry entry, int time) {
		this.id = next_id;
		next_id++;
		// The new record links back to whatever record the entry returns from getLinkRecord,
		// extending that chain by one.
		this.pointer = entry.getLinkRecord();
		this.distance = entry.getDistance();
		this.time = time;
		this.transcription = entry.getTranscription();
	}
	
	public void setPointer(TemplateLinkRecord value) {
		pointer = value;
	}
	
	public void setDistance(double value) {
		distance = value;
	}

	public void setTime(int value) {
		time = value;
	}

	public void setTranscription(String value) {
		transcription = value;
	}
	
	public TemplateLinkRecord getPointer() {
		return pointer;
	}
	
	public boolean hasNext() {
		return pointer != null;
	}
	
	public TemplateLinkRecord next() {
		return pointer;
	}

	public double getDistance() {
		return distance;
	}

	public int getTime() {
		return time;
	}

	public String getTranscription() {
		return transcription;
	}


}
