// Stand-in for ELAN, the host program that loads the recognizer plug-in: a labelled time span.
// Not shipped in the plug-in's jar.
package mpi.eudico.client.annotator.recognizer.data;

public class Segment extends RSelection {
	public String label;

	public Segment(long beginTime, long endTime, String label) {
		super(beginTime, endTime);
		this.label = label;
	}
}
