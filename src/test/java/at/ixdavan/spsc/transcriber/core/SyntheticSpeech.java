package at.ixdavan.spsc.transcriber.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Test audio with known phone boundaries: every phone lasts 100 ms at 16 kHz. Vowels are three
 * sines at formant frequencies, "S" is loud noise and "sil" very quiet noise. Templates are
 * triphones of such audio with their two boundaries in 100 ns units.
 *
 * Run as a program it writes a WAV file ("out.wav sil a: S E sil") or a template database
 * ("out.db", every triphone of PHONES, two takes each).
 */
public class SyntheticSpeech {
    public static final float RATE = 16000;
    public static final int PHONE_SAMPLES = 1600;
    static final String[] PHONES = {"sil", "a:", "E", "u:", "S"};
    private static TriphoneDB small_templates;
    private static final Map<String, double[]> FORMANTS = new HashMap<String, double[]>();

    static {
        FORMANTS.put("a:", new double[] {800, 1200, 2500});
        FORMANTS.put("E", new double[] {550, 1800, 2500});
        FORMANTS.put("u:", new double[] {320, 800, 2200});
    }

    /** The same seed gives the same samples; other seeds vary pitch, phases and noise. */
    public static short[] synthesize(long seed, String... phones) {
        Random random = new Random(seed);
        short[] samples = new short[phones.length * PHONE_SAMPLES];
        for (int p = 0; p < phones.length; p++) {
            double[] formants = FORMANTS.get(phones[p]);
            double shift = 1 + 0.02 * random.nextGaussian();
            double phase = 2 * Math.PI * random.nextDouble();
            for (int i = 0; i < PHONE_SAMPLES; i++) {
                double value = 0;
                if (formants != null) {
                    for (int f = 0; f < formants.length; f++) {
                        value += 6000 / (f + 1) * Math.sin(2 * Math.PI * formants[f] * shift * i / RATE + phase * (f + 1));
                    }
                } else {
                    value = (phones[p].equals("S") ? 3000 : 2) * random.nextGaussian();
                }
                samples[p * PHONE_SAMPLES + i] = (short) value;
            }
        }
        return samples;
    }

    public static Mfcc features(short[] samples) {
        return new Mfcc(new MfcExtraction().melfcc(samples));
    }

    /** Every triphone of the given phones, takes times each. */
    public static TriphoneDB templates(int takes, String... phones) {
        TriphoneDB db = new TriphoneDB();
        for (String a : phones) {
            for (String b : phones) {
                for (String c : phones) {
                    for (int take = 0; take < takes; take++) {
                        db.addEntry(new TriphoneDBEntry(a + "_" + b + "_" + c + "_" + take, a + " " + b + " " + c, a + " " + b + " " + c,
                                features(synthesize(take * 1000 + db.size(), a, b, c)), new double[] {1000000, 2000000}));
                    }
                }
            }
        }
        return db;
    }

    /** Every triphone of sil, a: and S, one take each; made once per test run. */
    public static synchronized TriphoneDB smallTemplates() {
        if (small_templates == null) {
            small_templates = templates(1, "sil", "a:", "S");
        }
        return small_templates;
    }

    /** smallTemplates written by TriphoneDB.writeToSQLiteDB to a new temporary file. */
    public static String smallSqliteDb() throws Exception {
        File file = File.createTempFile("templates", ".db");
        file.delete();
        smallTemplates().writeToSQLiteDB(file.getPath());
        return file.getPath();
    }

    public static void writeWav(String filename, short[] samples) throws IOException {
        writeWav(filename, 1, samples);
    }

    /** samples holds the channels interleaved, one sample each per frame. */
    public static void writeWav(String filename, int channels, short[] samples) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        AudioFormat format = new AudioFormat(RATE, 16, channels, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, samples.length / channels),
                AudioFileFormat.Type.WAVE, new File(filename));
    }

    public static void main(String[] args) throws Exception {
        if (args[0].endsWith(".db")) {
            templates(2, PHONES).writeToSQLiteDB(args[0]);
        } else {
            String[] phones = new String[args.length - 1];
            System.arraycopy(args, 1, phones, 0, phones.length);
            writeWav(args[0], synthesize(7, phones));
        }
    }
}
