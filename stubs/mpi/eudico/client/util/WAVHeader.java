// Stand-in for ELAN, the host program that loads the recognizer plug-in: the header facts of a
// WAV file. Not shipped in the plug-in's jar.
package mpi.eudico.client.util;

public class WAVHeader {
	private int numberOfChannels;

	public WAVHeader(int numberOfChannels) {
		this.numberOfChannels = numberOfChannels;
	}

	public int getNumberOfChannels() {
		return numberOfChannels;
	}
}
