package at.ixdavan.spsc.transcriber.core;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays a span of sample frames from a wave file on its own thread. run reads the whole span into
 * memory, hands it to a Clip and returns once playback starts, so callers start it with start()
 * and don't wait for the sound.
 */
public class Player extends Thread {
	private String filename;
	private int from;
	private int to;
	
	/**
	 * Creates a wave file player.
	 * @param wavfile Path of the wave file.
	 * @param from Begin frame.
	 * @param to End frame.
	 */
	public Player(String wavfile, int from, int to) {
		filename = wavfile;
		this.from = from;
		this.to = to;
	}
	
	@Override
	public void run() {
		System.out.println("wav file: " + filename);
		System.out.println("from " + from + " to " + to);
		File sound_file = new File(filename);
		if (!sound_file.exists()) {
			System.err.println("Wave file not found: " + filename);
			return;
		}
		
		AudioInputStream audio_input_stream = null;
		try {
			audio_input_stream = AudioSystem
					.getAudioInputStream(sound_file);
		} catch (UnsupportedAudioFileException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		AudioFormat format = audio_input_stream.getFormat();
		int frame_size = format.getFrameSize();
		
		// The bounds are in frames and are scaled by the frame size. For 16-bit stereo (4 bytes
		// per frame), from 100 to 200 skips 400 bytes and reads 400. to must not be below from, or
		// the array size is negative.
		byte[] data = new byte[(to-from)*frame_size];
		try {
			audio_input_stream.skip(from*frame_size);
			audio_input_stream.read(data,
					0, data.length);
			audio_input_stream.close();
			
			Clip clip = AudioSystem.getClip();
			clip.open(format, data, 0, data.length);
			System.out.println("frames in clip: " + clip.getFrameLength());
			// The clip releases its line once it stops.
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) clip.close();
			});
			clip.start();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		}
		
	}
}
