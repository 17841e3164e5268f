/*
 * Plays a slice of a synthetic WAV file through Player on its own thread and checks the printed
 * clip length, then the message for a missing file. play captures System.out and System.err
 * together and restores both in finally.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** Runs with ALSA's null device as the sound card (stubs/alsa-null.conf, loaded by the test run). */
public class PlayerTest {

    private static String play(String file, int from, int to) throws Exception {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Player player = new Player(file, from, to);
            player.start();
            // join returns after at most ten seconds, so isAlive catches a player that hangs.
            player.join(10000);
            assertFalse(player.isAlive());
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return printed.toString();
    }

    @Test
    public void playsTheFramesAsked() throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        SyntheticSpeech.writeWav(wav.getPath(), SyntheticSpeech.synthesize(1, "a:", "S", "E"));
        String printed = play(wav.getPath(), 1000, 3000);
        // From 1000 to 3000 gives a clip of 2000 frames, well inside the 4800 samples of three
        // phones.
        assertTrue(printed, printed.contains("frames in clip: 2000"));
        printed = play(wav.getPath() + ".missing", 0, 100);
        assertTrue(printed, printed.contains("Wave file not found"));
    }
}
