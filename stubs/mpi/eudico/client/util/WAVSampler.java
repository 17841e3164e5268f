// Stand-in for ELAN, the host program that loads the recognizer plug-in: reads the samples of a
// PCM WAV file through javax.sound.sampled. Not shipped in the plug-in's jar.
package mpi.eudico.client.util;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WAVSampler {
	private File file;
	private AudioFormat format;
	private WAVHeader header;
	private long nrOfSamples;
	private long position;
	private int[] firstChannel;
	private int[] secondChannel;

	public WAVSampler(String path) throws IOException {
		file = new File(path);
		try (AudioInputStream in = open()) {
			nrOfSamples = in.getFrameLength();
		}
		header = new WAVHeader(format.getChannels());
	}

	/** Opens the file as 16-bit signed little-endian samples, whatever PCM width it holds. */
	private AudioInputStream open() throws IOException {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(file);
			AudioFormat source = in.getFormat();
			format = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
			return AudioSystem.getAudioInputStream(format, in);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e.getMessage());
		}
	}

	public WAVHeader getWavHeader() {
		return header;
	}

	public int getSampleFrequency() {
		return (int) format.getSampleRate();
	}

	public long getNrOfSamples() {
		return nrOfSamples;
	}

	/** Duration in milliseconds. */
	public float getDuration() {
		return nrOfSamples * 1000f / format.getSampleRate();
	}

	public void seekTime(long time) {
		position = (long) (time * (double) format.getSampleRate() / 1000);
	}

	/** Reads n samples per channel from the current position; past the end the arrays hold 0. */
	public void readInterval(int n, int channels) throws IOException {
		firstChannel = new int[n];
		secondChannel = new int[n];
		int frameSize = format.getFrameSize();
		try (AudioInputStream in = open()) {
			long toSkip = position * frameSize;
			while (toSkip > 0) {
				long skipped = in.skip(toSkip);
				if (skipped <= 0) {
					break;
				}
				toSkip -= skipped;
			}
			byte[] data = new byte[n * frameSize];
			int frames = in.readNBytes(data, 0, data.length) / frameSize;
			for (int i = 0; i < frames; i++) {
				int offset = i * frameSize;
				firstChannel[i] = (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
				if (channels > 1 && format.getChannels() > 1) {
					secondChannel[i] = (short) ((data[offset + 2] & 0xFF) | (data[offset + 3] << 8));
				}
			}
		}
		position += n;
	}

	public int[] getFirstChannelArray() {
		return firstChannel;
	}

	public int[] getSecondChannelArray() {
		return secondChannel;
	}
}
