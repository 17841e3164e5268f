// Stand-in for ELAN, the host program that loads the recognizer plug-in: a media file and the
// channel used. Not shipped in the plug-in's jar.
package mpi.eudico.client.annotator.recognizer.data;

public class MediaDescriptor {
	public String mediaURL;
	public int channel;

	public MediaDescriptor(String mediaURL, int channel) {
		this.mediaURL = mediaURL;
		this.channel = channel;
	}
}
