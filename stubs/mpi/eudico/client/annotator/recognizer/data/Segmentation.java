// Stand-in for ELAN, the host program that loads the recognizer plug-in: a tier of segments that
// the plug-in hands to the host. Not shipped in the plug-in's jar.
package mpi.eudico.client.annotator.recognizer.data;

import java.util.ArrayList;

public class Segmentation {
	private String name;
	private ArrayList<RSelection> segments;
	private String mediaPath;

	public Segmentation(String name, ArrayList<RSelection> segments, String mediaPath) {
		this.name = name;
		this.segments = segments;
		this.mediaPath = mediaPath;
	}

	public String getName() {
		return name;
	}

	public ArrayList<RSelection> getSegments() {
		return segments;
	}

	public String getMediaPath() {
		return mediaPath;
	}
}
