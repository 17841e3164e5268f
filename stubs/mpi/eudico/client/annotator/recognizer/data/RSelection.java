// Stand-in for ELAN, the host program that loads the recognizer plug-in: a selected time span in
// milliseconds. Not shipped in the plug-in's jar.
package mpi.eudico.client.annotator.recognizer.data;

public class RSelection {
	public long beginTime;
	public long endTime;

	public RSelection(long beginTime, long endTime) {
		this.beginTime = beginTime;
		this.endTime = endTime;
	}
}
