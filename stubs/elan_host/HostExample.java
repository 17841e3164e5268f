// Stand-in for ELAN, the host program that loads the recognizer plug-in: it plays the host's part
// for the real ElanTranscriber. Not shipped in the plug-in's jar.
// Arguments: a WAV file, then one or more selections as begin-end in milliseconds.
package elan_host;

import java.util.ArrayList;
import java.util.Collections;

import at.ixdavan.spsc.transcriber.elan_transcriber.ElanTranscriber;
import mpi.eudico.client.annotator.recognizer.api.RecognizerHost;
import mpi.eudico.client.annotator.recognizer.data.RSelection;
import mpi.eudico.client.annotator.recognizer.data.Segment;
import mpi.eudico.client.annotator.recognizer.data.Segmentation;

public class HostExample implements RecognizerHost {
	private ArrayList<RSelection> selections = new ArrayList<RSelection>();

	public ArrayList<RSelection> getSelections() {
		return selections;
	}

	public void addSegmentation(Segmentation segmentation) {
		System.out.println("tier: " + segmentation.getName());
		for (RSelection segment : segmentation.getSegments()) {
			System.out.println(segment.beginTime + "\t" + segment.endTime + "\t" + ((Segment) segment).label);
		}
	}

	public void setProgress(float progress) {
		System.out.println("progress: " + progress);
	}

	public static void main(String[] args) {
		HostExample host = new HostExample();
		for (int i = 1; i < args.length; i++) {
			String[] span = args[i].split("-");
			host.selections.add(new RSelection(Long.parseLong(span[0]), Long.parseLong(span[1])));
		}
		ElanTranscriber recognizer = new ElanTranscriber();
		recognizer.setRecognizerHost(host);
		if (!recognizer.setMedia(Collections.singletonList(args[0]))) {
			System.exit(1);
		}
		recognizer.start();
	}
}
