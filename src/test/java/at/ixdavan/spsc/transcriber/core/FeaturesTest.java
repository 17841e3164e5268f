/*
 * Checks MfcExtraction's MFCC pipeline and Mfcc's reading and frame arithmetic: melfcc against the
 * library's own stages, the Nyquist bin, digital silence, bands at 8 kHz, mono and stereo WAV
 * input, deltas and normalization, and HTK files built by htkFile.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class FeaturesTest {

    private static short[] tone(int n) {
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) {
            // A 440 Hz sine at 16 kHz plus a small sin(i) term so the signal is not a single tone.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0) + 50 * Math.sin(i));
        }
        return samples;
    }

    @Test
    public void melfccPutsC1ToC12FirstAndC0InRow12() {
        short[] samples = tone(4000);
        MfcExtraction extraction = new MfcExtraction();
        double[][] mfccs = extraction.melfcc(samples);
        assertEquals(13, mfccs.length);
        // Windows of 400 samples with a 160-sample hop give (4000 − 400) / 160 + 1 = 23 frames.
        assertEquals((4000 - 400) / 160 + 1, mfccs[0].length);

        double[] scaled = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            scaled[i] = samples[i] / 32768.0;
        }
        // Rebuilt by hand: pre-emphasis, power spectrum, 26 htkmel bands from 0 to 8000 Hz, 13
        // cepstra, liftering with -22.
        double[][] spectrum = extraction.powspec(extraction.filterPreemph(scaled), 16000, 0.025, 0.01, false);
        double[][] cepstra = extraction.lifter(extraction.spec2cep(
                extraction.audspec(spectrum, 16000, 26, "htkmel", 0, 8000, false, 1.0), 13, 3), -22);
        for (int j = 0; j < mfccs[0].length; j++) {
            // melfcc halves every cepstrum and moves c0 from row 0 to row 12, so c1 to c12 shift
            // up into rows 0 to 11.
            assertEquals(cepstra[0][j] / 2, mfccs[12][j], 1e-9);
            for (int i = 1; i < 13; i++) {
                assertEquals(cepstra[i][j] / 2, mfccs[i - 1][j], 1e-9);
            }
        }
    }

    @Test
    public void spectrumKeepsTheNyquistBin() {
        short[] samples = new short[400];
        for (int i = 0; i < samples.length; i++) {
            // Alternating ±1000 is a tone at half the sample rate, 8000 Hz.
            samples[i] = (short) (i % 2 == 0 ? 1000 : -1000);
        }
        double[] x = new double[samples.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = samples[i] / 32768.0;
        }
        // a 512-point FFT gives 257 bins, 0 Hz to 8000 Hz; a tone at 8000 Hz lands in the last
        double[][] spectrum = new MfcExtraction().powspec(x, 16000, 0.025, 0.01, false);
        assertEquals(257, spectrum.length);
        for (int i = 0; i < 256; i++) {
            // Every lower bin must hold less power than bin 256, which shows the top bin is kept.
            assertTrue(spectrum[i][0] < spectrum[256][0]);
        }
    }

    @Test
    public void digitalSilenceGivesZeroCoefficients() {
        short[] samples = tone(3200);
        // 3200 samples give 18 frames; the last starts at 17 × 160 = 2720, inside the zeroed part,
        // so its coefficients must be exactly 0 while the first frame stays finite.
        java.util.Arrays.fill(samples, 1000, 3200, (short) 0);
        double[][] mfccs = new MfcExtraction().melfcc(samples);
        int last = mfccs[0].length - 1;
        for (int i = 0; i < 13; i++) {
            assertEquals(0.0, mfccs[i][last], 0);
            assertTrue(Double.isFinite(mfccs[i][0]));
        }
    }

    @Test
    public void bandsStayBelowNyquistAtLowerRates() {
        // Doubling the amplitude raises every band's log energy by log 4, which moves c0 only.
        // A band above 4000 Hz would hold no energy and not follow.
        java.util.Random random = new java.util.Random(8);
        short[] noise = new short[8000];
        short[] louder = new short[noise.length];
        for (int i = 0; i < noise.length; i++) {
            // nextInt(8000) stays below 8000, so doubling still fits in a short.
            noise[i] = (short) random.nextInt(8000);
            louder[i] = (short) (2 * noise[i]);
        }
        MfcExtraction extraction = new MfcExtraction();
        extraction.setSampleRate(8000);
        double[][] quiet = extraction.melfcc(noise);
        double[][] loud = extraction.melfcc(louder);
        for (int i = 0; i < 12; i++) {
            assertArrayEquals(quiet[i], loud[i], 1e-6);
        }
        // Each of 26 bands rises by log 4; through the c0 weight √(2/26) and melfcc's halving that
        // is 26 · log 4 · √(2/26) / 2.
        assertEquals(quiet[12][0] + 13 * Math.log(4) * Math.sqrt(2.0 / 26), loud[12][0], 1e-6);
    }

    @Test
    public void readsTheFirstChannelOfStereoWavFiles() throws Exception {
        short[] samples = tone(3200);
        short[] stereo = new short[2 * samples.length];
        for (int i = 0; i < samples.length; i++) {
            stereo[2 * i] = samples[i];
            // The second channel is the negated first, so matching the mono features shows channel
            // one alone was read.
            stereo[2 * i + 1] = (short) -samples[i];
        }
        File wav = File.createTempFile("stereo", ".wav");
        SyntheticSpeech.writeWav(wav.getPath(), 2, stereo);
        Mfcc mfcc = new Mfcc();
        mfcc.readFromWavFile(wav.getPath());
        double[][] expected = new MfcExtraction().melfcc(samples);
        for (int i = 0; i < 13; i++) {
            assertArrayEquals(expected[i], mfcc.getAsArray()[i], 1e-9);
        }
    }

    @Test
    public void readsFeaturesOfWavFile() throws Exception {
        short[] samples = tone(3200);
        File wav = File.createTempFile("tone", ".wav");
        SyntheticSpeech.writeWav(wav.getPath(), samples);
        Mfcc mfcc = new Mfcc();
        mfcc.readFromWavFile(wav.getPath());
        // writeWav records 16 kHz, and the WAV reader must give exactly what melfcc gives on the
        // raw samples.
        assertEquals(16000f, mfcc.getSampleRate(), 0);
        double[][] expected = new MfcExtraction().melfcc(samples);
        for (int i = 0; i < 13; i++) {
            assertArrayEquals(expected[i], mfcc.getAsArray()[i], 1e-9);
        }
    }

    @Test
    public void deltasSumsNormalizingAndScaling() {
        Mfcc ramp = new Mfcc(new double[][] {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}});
        ramp.appendDeltaAndAccelerationCoefficients();
        double[][] values = ramp.getAsArray();
        assertEquals(3, values.length);
        for (int i = 2; i < 8; i++) {
            assertEquals(1, values[1][i], 1e-12);
        }
        assertEquals(0, values[2][4], 1e-12);
        assertEquals(0, values[2][5], 1e-12);
        ramp.scaleDeltaCoefficiants(2);
        ramp.scaleAccelerationCoefficients(0);
        assertEquals(2, values[1][4], 1e-12);
        assertEquals(0, values[2][0], 0);
        assertEquals(45, ramp.getSum()[0], 1e-12);

        Mfcc mfcc = new Mfcc(new double[][] {{1, 3}, {2, 6}});
        assertArrayEquals(new double[] {4, 8}, mfcc.getSum(), 0);
        assertArrayEquals(new double[] {2, 8}, mfcc.getVarSum(new double[] {2, 4}), 0);
        mfcc.normalize(new double[] {2, 4}, new double[] {1, 2});
        assertArrayEquals(new double[] {-1, 1}, mfcc.getAsArray()[0], 0);
        assertArrayEquals(new double[] {-1, 1}, mfcc.getAsArray()[1], 0);
    }

    /** An HTK file: header, then frame by frame values as floats, or shorts after scale and offset. */
    private static File htkFile(int claimed_frames, boolean compressed, float[][] frames) throws IOException {
        File file = File.createTempFile("features", ".mfc");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        int coefficients = frames[0].length;
        // In compressed files the count includes 4 extra samples: the two float vectors of scales
        // and offsets, each as long as two short-coded frames.
        out.writeInt(claimed_frames + (compressed ? 4 : 0));
        // Sample period in 100 ns units: 10 ms.
        out.writeInt(100000);
        out.writeShort(coefficients * (compressed ? 2 : 4));
        // Kind 6, HTK's MFCC, with the c0 flag, and the compression flag when compressed.
        out.writeShort(6 | Mfcc.HAS_0TH_CEPSTRAL_COEFFICIENT | (compressed ? Mfcc.IS_COMPRESSED : 0));
        if (compressed) {
            for (int j = 0; j < coefficients; j++) {
                out.writeFloat(10);
            }
            for (int j = 0; j < coefficients; j++) {
                out.writeFloat(5);
            }
        }
        for (float[] frame : frames) {
            for (float value : frame) {
                if (compressed) {
                    // Stored shorts are value × 10 − 5, the scale 10 and offset 5 written above,
                    // so the reader gets back (short + 5) / 10.
                    out.writeShort(Math.round(value * 10 - 5));
                } else {
                    out.writeFloat(value);
                }
            }
        }
        out.close();
        return file;
    }

    @Test
    public void readsPlainAndCompressedHtkFiles() throws Exception {
        float[][] frames = {{1.5f, -2f}, {0.2f, 3f}, {4f, -0.5f}};
        // The file holds frames in turn, but rows of the result are coefficients, so the values
        // come back transposed.
        double[][] expected = {{1.5, 0.2, 4}, {-2, 3, -0.5}};
        for (boolean compressed : new boolean[] {false, true}) {
            File file = htkFile(3, compressed, frames);
            Mfcc mfcc = new Mfcc();
            mfcc.readFromFile(file.getPath());
            assertEquals(2, mfcc.getNumberOfCoefficients());
            assertArrayEquals(expected[0], mfcc.getAsArray()[0], 1e-6);
            assertArrayEquals(expected[1], mfcc.getAsArray()[1], 1e-6);
        }

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The header count is shown as written: 3 frames plus 4 for the compressed vectors
            // gives 7.
            Mfcc.analyseFile(htkFile(3, true, frames).getPath());
        } finally {
            System.setOut(stdout);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Number of samples: 7") && text.contains("Is compressed: true")
                && text.contains("Has 0th cepstral coefficient: true") && text.contains("Has energy: false"));

        try {
            // A header claiming 10 frames over 3 must raise IOException with this message.
            new Mfcc().readFromFile(htkFile(10, false, frames).getPath());
            fail("a file holding less than its header claims is read");
        } catch (IOException e) {
            assertEquals("Sample data exceeds file length!", e.getMessage());
        }
    }
}
