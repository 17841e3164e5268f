// Stand-in for ELAN, the host program that loads the recognizer plug-in: the part of its API the
// plug-in implements. Not shipped in the plug-in's jar.
package mpi.eudico.client.annotator.recognizer.api;

import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;

public interface Recognizer {
	boolean needsExamples();

	int getExamplesSupport();

	Object getParameterValue(String param);

	void setParameterValue(String param, String value);

	void setParameterValue(String param, float value);

	String getReport();

	int getRecognizerType();

	boolean canCombineMultipleFiles();

	boolean canHandleMedia(String mediaFilePath);

	String getName();

	void setName(String name);

	JPanel getControlPanel();

	boolean setMedia(List<String> mediaFilePaths);

	void setRecognizerHost(RecognizerHost host);

	void start();

	void stop();

	void updateLocale(Locale locale);

	void dispose();
}
