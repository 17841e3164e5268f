// Stand-in for ELAN, the host program that loads the recognizer plug-in: what the host offers the
// plug-in. Not shipped in the plug-in's jar.
package mpi.eudico.client.annotator.recognizer.api;

import java.util.ArrayList;

import mpi.eudico.client.annotator.recognizer.data.RSelection;
import mpi.eudico.client.annotator.recognizer.data.Segmentation;

public interface RecognizerHost {
	ArrayList<RSelection> getSelections();

	void addSegmentation(Segmentation segmentation);

	void setProgress(float progress);
}
