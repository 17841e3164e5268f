/*
 * Runs speech transcription inside ELAN through the Recognizer interface. setMedia opens a WAV
 * file and stores its format. start then calls recog, which for each host selection reads
 * channel-one samples, turns them into MFCC features and waits for the triphone database that the
 * constructor began loading on a background thread. It compares the features against that database
 * with an open-begin-end DTW and hands the result back to the host as a segmentation of IPA
 * phones. setMedia must run before start, because recog relies on the sampler and sample rate it
 * sets.
 */
package at.ixdavan.spsc.transcriber.elan_transcriber;

import at.ixdavan.spsc.transcriber.core.Dtw;
import at.ixdavan.spsc.transcriber.core.MfcExtraction;
import at.ixdavan.spsc.transcriber.core.Mfcc;
import at.ixdavan.spsc.transcriber.core.SqliteTriphoneDB;
import at.ixdavan.spsc.transcriber.core.Transcriber;
import at.ixdavan.spsc.transcriber.core.TranscriberFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mpi.eudico.client.annotator.recognizer.api.Recognizer;
import mpi.eudico.client.annotator.recognizer.api.RecognizerHost;
import mpi.eudico.client.annotator.recognizer.data.RSelection;
import mpi.eudico.client.annotator.recognizer.data.Segment;
import mpi.eudico.client.annotator.recognizer.data.Segmentation;
import mpi.eudico.client.util.WAVSampler;

public class ElanTranscriber implements Recognizer {
	
	private RecognizerHost host;
	private String id = "ELAN-EXTRA";
	private ElanTranscriberPanel controlPanel;
	/**
	 * stop writes this flag and recog reads it, possibly on another thread, so it is volatile to
	 * make the change visible.
	 */
	private volatile boolean keepRunning;
	private String currentMediaFilePath;
	private WAVSampler sampler;
	private float duration;
	private int nr_of_channels;
	private int sample_frequency;
	private long nr_of_samples;
	/**
	 * Set only by getSamples, which always starts the read buffer at the requested begin time.
	 */
	private long sample_buffer_begin_time;
	private int sample_buffer_duration;
	private SqliteTriphoneDB triphone_db;
	private TriphoneDBLoader triphone_db_loader;

	/**
	 * Loading begins here so that it can overlap with the user's setup; recog joins the thread
	 * before it needs the database.
	 */
	public ElanTranscriber() {
		triphone_db_loader = new TriphoneDBLoader();
		triphone_db_loader.start();
	}

	public boolean needsExamples() {
		return true;
	}

	public int getExamplesSupport() {
		return 1;
	}

	public Object getParameterValue(String param) {
		return param;
	}

	public void setParameterValue(String param, String value) {
	}

	public String getReport() {
		return "not implemented.";
	}

	public void setParameterValue(String param, float value) {
	}

	public int getRecognizerType() {
		return 0;
	}

	public boolean canCombineMultipleFiles() {
		return false;
	}

	public boolean canHandleMedia(String mediaFilePath) {
		return true;
	}

	public String getName() {
		return id;
	}

	public void setName(String name) {
		id = name;
	}

	public JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new ElanTranscriberPanel();
		}

		return controlPanel;
	}

	public boolean setMedia(List<String> mediaFilePaths) {
		if (mediaFilePaths == null) {
			return false;
		}

		// Only the first path is used, which matches canCombineMultipleFiles returning false.
		currentMediaFilePath = mediaFilePaths.get(0);
		
		// Any failure while opening or reading the header makes setMedia return false, and the
		// format fields keep their old values.
		try {
			sampler = new WAVSampler(currentMediaFilePath);
			nr_of_channels = sampler.getWavHeader().getNumberOfChannels();
			duration = sampler.getDuration();
			sample_frequency = sampler.getSampleFrequency();
			nr_of_samples = sampler.getNrOfSamples();
			System.out.println("[transcriber] nr. of channels: " + nr_of_channels);
			System.out.println("[transcriber] sample frequency " + sample_frequency);
			System.out.println("[transcriber] nr. of samples " + nr_of_samples);
			System.out.println("[transcriber] duration " + duration);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setRecognizerHost(RecognizerHost host) {
		this.host = host;
	}

	/**
	 * Times are in milliseconds. The read window starts at 10000 ms and grows in 1000 ms steps
	 * until it covers to - from; a 12500 ms span, for example, gets a 13000 ms window. Because the
	 * buffer begins at from, srcPos is always 0. length uses the same formula as the array size in
	 * recog, so the copy exactly fills samples. Any channel other than 1 reads the second channel.
	 */
	private void getSamples(long from, long to, int channel, int [] samples) {
		try {
			sample_buffer_duration = 10000;

			while (to - from > sample_buffer_duration) {
				sample_buffer_duration += 1000;
			}

			// The long cast keeps duration times rate from overflowing int; for example, 13000 ms
			// at 16000 Hz gives 208000 samples.
			int n_samples = (int) ((long) sample_buffer_duration * sample_frequency / 1000);
			sample_buffer_begin_time = from;
			sampler.seekTime(sample_buffer_begin_time);
			sampler.readInterval(n_samples, nr_of_channels);
			
			Arrays.fill(samples, 0);

			int srcPos = (int) ((from - sample_buffer_begin_time) * sample_frequency / 1000);
			int length = (int) ((to - from) * sample_frequency / 1000);

			if (channel == 1) {
				if (sampler.getFirstChannelArray() == null) {
					throw new IllegalStateException("first channel array == null!!");
				}

				System.arraycopy(sampler.getFirstChannelArray(), srcPos, samples, 0, length);
			} else {
				System.arraycopy(sampler.getSecondChannelArray(), srcPos, samples, 0, length);
			}
		} catch (Exception e) {
			// A selection without its samples can't be transcribed.
			throw new IllegalStateException("Reading samples failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Transcription runs synchronously on the calling thread, so start returns only after recog
	 * finishes.
	 */
	public void start() {
		keepRunning = true;
		recog();
	}

	public void stop() {
		// interrupt and finish transcription task
		keepRunning = false;
	}

	/**
	 * Synchronized so that two runs cannot interleave their use of the shared sampler and buffer
	 * fields.
	 */
	public synchronized void recog() {
		// loop over all user selections
		ArrayList selections = host.getSelections();

		System.out.println("[transcriber] selections: " + selections.size());

		for (int i = 0; i < selections.size(); i++) {
			ArrayList<RSelection> segments = new ArrayList<RSelection>();
			RSelection selection = (RSelection) selections.get(i);
			long selection_duration = selection.endTime - selection.beginTime;
			// One slot per sample in the selection; for example, 16000 Hz over 2500 ms gives 40000
			// samples.
			int [] int_samples = new int[(int) (sample_frequency * selection_duration / 1000)];
			getSamples(selection.beginTime, selection.endTime, 1, int_samples);

			// extract MFCC features
			MfcExtraction mfc_extraction = new MfcExtraction();
			short [] samples = new short[int_samples.length];

			for (int j = 0; j < samples.length; j++) {
				// A narrowing cast keeps the low 16 bits, so values outside the short range wrap
				// around.
				samples[j] = (short) int_samples[j];
			}
			
			System.out.println("[transcriber] nr. of samples: " + samples.length);
			
			// print first 20 samples
			System.out.print("[transcriber] ");
			for (int j = 0; j < 20; j++) {
				System.out.print(samples[j] + " ");
			}
			System.out.println();

			System.out.println("Extracting features...");
			mfc_extraction.setSampleRate(sample_frequency);
			double[][] mfccs = mfc_extraction.melfcc(samples);
			System.out.println("done.");
			System.out.println("MFCC size: " + mfccs.length + "x" + mfccs[0].length);

			// get triphone database
			Transcriber transcriber = new Transcriber();

			System.out.println("Waiting for triphone database to be loaded...");

			try {
				// The first join blocks until loading ends; on later selections the thread has
				// already finished and join returns at once.
				triphone_db_loader.join(); // waiting for loader task to finish
			} catch (InterruptedException e) {
				System.err.println("InterruptedException!");
				JOptionPane.showMessageDialog(null, "Error loading database. Make sure a valid database file named sqlitedb.db is located in the resource directory of ELAN!");
				return;
			}

			triphone_db = triphone_db_loader.getTriphoneDB();
			// The loader has shown its error dialog already.
			if (triphone_db == null) {
				return;
			}
			System.out.println("done.");

			// create modified DTW
			Dtw dtw = (Dtw) TranscriberFactory.createAlgorithm("OpenBeginEndDtw");
			double [] weights = { 2.0, 1.0, 2.0 };
			dtw.setWeights(weights);

			// configure transcriber
			transcriber.setCompareAlgorithm(dtw);
			transcriber.setDatabase(triphone_db);
			transcriber.setFeatures(new Mfcc(mfccs));

			transcriber.execute();

			// stop takes effect only after a comparison completes. The current selection's result
			// is then discarded, the loop ends and progress is never set to 1.0.
			if (keepRunning == false) {
				break;
			}

			System.out.println("comparision finished!");
			
			String[] phones = transcriber.getPhonesIPA();
			double[] begin_times = transcriber.getBeginTimes();
			double[] end_times = transcriber.getEndTimes();
			
			for (int j = 0; j < phones.length; j++) {
				// The transcriber's times are seconds relative to the selection. They are scaled
				// to milliseconds and offset by its begin time; for example, a begin of 1500 ms
				// plus 0.25 s gives 1750 ms, with fractions truncated.
				Segment segment = new Segment(selection.beginTime + (long) (begin_times[j] * 1000), selection.beginTime + (long) (end_times[j] * 1000), phones[j]);
				segments.add(segment);
			}

			// extend last segment to the end of the selection
			Segment last_segment = (Segment) segments.get(segments.size() - 1);
			// Stretching the last phone to the selection's end leaves no uncovered tail after it.
			last_segment.endTime = selection.endTime;
			
			// The selection index makes each segmentation's name distinct within one run.
			host.addSegmentation(new Segmentation("Transcription (IPA) " + i, segments, currentMediaFilePath));
		}
		
		if (this.keepRunning) {
			host.setProgress(1.0f);
		}
		
		System.out.println("end of transcription");
	}

	public void updateLocale(Locale locale) {
	}

	public void dispose() {
	}

}
