/*
 * Drives ElanTranscriber through a TestHost that records the tiers and progress values handed
 * back. A synthesized utterance is written as a WAV file and two overlapping selections are
 * offered. Each selection must yield one tier of IPA-labelled segments that covers it without
 * gaps. A second run calls stop from inside getSelections, so the recognizer is stopped as it
 * fetches its work and must hand back no tier and no progress.
 */
package at.ixdavan.spsc.transcriber.elan_transcriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import at.ixdavan.spsc.transcriber.core.SyntheticSpeech;
import mpi.eudico.client.annotator.recognizer.api.RecognizerHost;
import mpi.eudico.client.annotator.recognizer.data.RSelection;
import mpi.eudico.client.annotator.recognizer.data.Segment;
import mpi.eudico.client.annotator.recognizer.data.Segmentation;

/** Runs the plug-in as the host does, against the shipped resources/sqlitedb.db. */
public class ElanTranscriberTest {

    /**
     * The fields are package-visible, so the tests fill the selections and read the results
     * directly.
     */
    private static class TestHost implements RecognizerHost {
        ArrayList<RSelection> selections = new ArrayList<RSelection>();
        List<Segmentation> tiers = new ArrayList<Segmentation>();
        List<Float> progress = new ArrayList<Float>();
        /**
         * When set, getSelections stops this recognizer before returning the selections.
         */
        ElanTranscriber stop_on_start;

        public ArrayList<RSelection> getSelections() {
            if (stop_on_start != null) {
                stop_on_start.stop();
            }
            return selections;
        }

        public void addSegmentation(Segmentation segmentation) {
            tiers.add(segmentation);
        }

        public void setProgress(float value) {
            progress.add(value);
        }
    }

    private static TestHost run(boolean stop) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        SyntheticSpeech.writeWav(wav.getPath(), SyntheticSpeech.synthesize(7, "sil", "a:", "S", "E", "sil", "u:", "E", "sil"));
        TestHost host = new TestHost();
        // The selections, 0–500 ms and 400–800 ms, overlap by 100 ms.
        host.selections.add(new RSelection(0, 500));
        host.selections.add(new RSelection(400, 800));
        ElanTranscriber recognizer = new ElanTranscriber();
        if (stop) {
            host.stop_on_start = recognizer;
        }
        recognizer.setRecognizerHost(host);
        assertTrue(recognizer.setMedia(Collections.singletonList(wav.getPath())));
        recognizer.start();
        return host;
    }

    @Test
    public void transcribesEachSelectionIntoATier() throws Exception {
        TestHost host = run(false);
        // Expected IPA labels per selection: the first spans sil a: S E sil, the second sil u: E
        // sil.
        List<List<String>> spoken = Arrays.asList(Arrays.asList("sil", "a\u02d0", "\u0283", "\u025b", "sil"),
                Arrays.asList("sil", "u\u02d0", "\u025b", "sil"));
        assertEquals(2, host.tiers.size());
        for (int i = 0; i < 2; i++) {
            Segmentation tier = host.tiers.get(i);
            RSelection selection = host.selections.get(i);
            // Each tier is named after the index of its selection.
            assertEquals("Transcription (IPA) " + i, tier.getName());
            List<String> labels = new ArrayList<String>();
            // Segments must chain from the selection's begin, each one starting where the previous
            // one ended.
            long previous_end = selection.beginTime;
            for (RSelection segment : tier.getSegments()) {
                assertEquals(previous_end, segment.beginTime);
                assertTrue(segment.endTime > segment.beginTime);
                previous_end = segment.endTime;
                labels.add(((Segment) segment).label);
            }
            // The last segment must end exactly at the selection's end.
            assertEquals(selection.endTime, previous_end);
            assertEquals(spoken.get(i), labels);
        }
        // One progress value of 1.0 is reported after all selections, with none in between.
        assertEquals(Arrays.asList(1.0f), host.progress);
    }

    @Test
    public void stopDropsTheSelectionInHandAndFullProgress() throws Exception {
        TestHost host = run(true);
        assertTrue(host.tiers.isEmpty());
        assertTrue(host.progress.isEmpty());
    }

    @Test
    public void controlPanelIsOnePanel() {
        ElanTranscriber recognizer = new ElanTranscriber();
        assertTrue(recognizer.getControlPanel() instanceof ElanTranscriberPanel);
        // Repeated calls return the same panel instance.
        assertSame(recognizer.getControlPanel(), recognizer.getControlPanel());
    }
}
