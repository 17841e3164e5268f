package at.ixdavan.spsc.transcriber.core;

/**
 * Computes HTK-style MFCCs from 16-bit samples: pre-emphasis, Hamming-windowed power spectrum, 26
 * triangular mel bands, log, DCT and liftering. Output rows are coefficients and columns are
 * frames.
 */
public class MfcExtraction {

    /**
     * At the 16 kHz default, wintime and hoptime give 400-sample windows every 160 samples, and
     * maxfreq 8000 equals the Nyquist frequency.
     */
    private double sample_rate = 16000;
    //	MFC
    private double wintime = 0.025;
    private double hoptime = 0.01;
    private boolean dither = false;

    //	AUDSPEC
    private int nbands = 26;
    private String fbtype = "htkmel";
    private double minfreq = 0;
    private double maxfreq = 8000;
    private boolean sumpower = false;
    private double bwidth = 1.0;

    //	SPEC2CEP
    private int numcep = 13;
    /**
     * numcep must stay 13 because melfcc writes the 0th coefficient into the fixed row 12.
     */
    private int dcttype = 3;

    //	LIFTER, negative values select HTK style liftering
    private int lifterexp = -22;

    //	FILTERPREEMPH
    private double preemphasis = 0.97;

    public MfcExtraction() {
    }

    /**
     * Calculates the Mel Spectrum coefficients
     * Only 16 bit encoded audio streams are currently supported!
     *
     * @param short_samples short array of samples
     * @return
     */
    public double[][] melfcc(short[] short_samples) {

        //	convert to double
        double[] samples = new double[short_samples.length];

        for (int i = 0; i < samples.length; i++) {

            // Maps shorts into [-1, 1). powspec multiplies by 32768 again, so the spectrum works
            // on the integer scale. Pre-emphasis is linear, so its position between the two
            // scalings does not change the result.
            samples[i] = short_samples[i] / 32768.0;
        }

        //	filter samples
        samples = filterPreemph(samples);


        //	get power spectrum
        double[][] pspectrum = powspec(samples, sample_rate, wintime, hoptime, dither);

        //	get aspectrum
        // Bands reach no higher than the Nyquist frequency, which is below maxfreq under 16 kHz.
        double[][] aspectrum = audspec(pspectrum, sample_rate, nbands, fbtype, minfreq, Math.min(maxfreq, sample_rate / 2), sumpower, bwidth);

        //	get mfccs
        double[][] cepstra = spec2cep(aspectrum, numcep, dcttype);

        // Liftering runs before the reordering, so weight 1 still lands on the 0th coefficient.
        cepstra = lifter(cepstra, lifterexp);

        //	reorder them: coefficients 1..12 first, the 0th coefficient last
        double[][] mfccs = new double[cepstra.length][cepstra[0].length];
        // Starting at 1 shifts c1..c12 into rows 0..11. Row 12 is rewritten with c0 on every pass,
        // always with the same values. Every value is halved.
        for (int i = 1; i < cepstra.length; i++) {
            for (int j = 0; j < cepstra[0].length; j++) {
                mfccs[i - 1][j] = cepstra[i][j] / 2;
                mfccs[12][j] = cepstra[0][j] / 2;
            }
        }

        return mfccs;
    }

    /**
     * Calculates the power spectrum of the given samples.
     * The result is a matrix of squared magnitudes (one dimension is frequency, the other time).
     * Note: the samples in x are scaled in place.
     *
     * @param x
     * @param sample_rate
     * @param wintime
     * @param steptime
     * @param dither
     * @return
     */
    public double[][] powspec(double[] x, double sample_rate, double wintime, double steptime, boolean dither) {

        // At 16 kHz this gives winpts 400, steppts 160, nfft 512 and noverlap 240.
        int winpts = (int) Math.round(wintime * sample_rate);

        int steppts = (int) Math.round(steptime * sample_rate);

        int nfft = (int) Math.pow(2, Math.ceil(Math.log(winpts) / Math.log(2)));

        double[] window = hamming(winpts);

        int noverlap = winpts - steppts;


        // This scales the caller's array in place. melfcc passes the pre-emphasis output, so its
        // short_samples stay untouched.
        for (int i = 0; i < x.length; i++) {
            x[i] = x[i] * 32768;
        }
        double[][] y = specgram(x, nfft, sample_rate, window, noverlap);


        // specgram returns magnitudes; squaring turns them into power.
        y = squareMatrix(y);


        return y;
    }

    /**
     * Perform critical band analysis (see PLP)
     * Note: only fbtype = 'htkmel' is implemented!
     *
     * @param pspectrum
     * @param sample_rate
     * @param nfilts
     * @param fbtype
     * @param minfreq
     * @param maxfreq
     * @param sumpower
     * @param bwidth
     * @return
     */
    public double[][] audspec(double[][] pspectrum, double sample_rate, int nfilts, String fbtype, double minfreq, double maxfreq, boolean sumpower, double bwidth) {

        double[][] aspectrum = null;

        int nfreqs = pspectrum.length;

        // A 257-row spectrum gives nfft (257-1)*2 = 512 here.
        int nfft = (nfreqs - 1) * 2;

        //TODO: implement all fb types ...
        if (!fbtype.equals("htkmel")) {
            // Any other fbtype is only reported, and HTK mel weights are still used.
            System.err.println(fbtype + " not implemented!");
        }

        double[][] wts_all = fft2melmx(nfft, sample_rate, nfilts, bwidth, minfreq, maxfreq, true, true);

        // Keeping only the first nfreqs columns makes the weight matrix fit the spectrum rows for
        // the multiplication.
        double[][] wts = new double[wts_all.length][nfreqs];

        for (int i = 0; i < wts.length; i++) {
            for (int j = 0; j < nfreqs; j++) {
                wts[i][j] = wts_all[i][j];
            }
        }


        if (sumpower) {
            System.err.println("Sumpower not implemented!");
        } else {
            // With sumpower false, weights combine magnitudes, and the band sums are squared back
            // to power.
            double[][] sqrtpspectrum = sqrtMatrix(pspectrum);
            aspectrum = squareMatrix(multiplyMatrix(wts, sqrtpspectrum));
        }

        return aspectrum;
    }

    /**
     * Calculate cepstral coefficients by applying DCT (Type III) to spectral vectors
     * Only dcttype = 3 is implemented!
     *
     * @param spec
     * @param ncep
     * @param type
     * @return
     */
    public double[][] spec2cep(double[][] spec, int ncep, int type) {

        double[][] cep;

        int nrow = spec.length;

        //	 compute the DCT
        double[][] dctm = new double[ncep][nrow];

        if (type != 3) System.err.println("Type " + type + " not implemented.");

        for (int i = 0; i < ncep; i++) {
            for (int j = 0; j < nrow; j++) {
                // Row i is a cosine of frequency i scaled by sqrt(2/nrow). For 26 bands that is
                // about 0.277, and row 0 is that constant.
                dctm[i][j] = Math.cos(i * (2 * j + 1) / (2.0 * nrow) * Math.PI) * Math.sqrt(2.0 / nrow);
            }
        }


        // Band energies are floored at 1 before the log, as in HTK, so digital silence gives 0.
        cep = multiplyMatrix(dctm, logMatrix(spec));

        return cep;
    }

    /**
     * Calculate signal filtered with the filter with coefficients [1 -0.97].
     * The first output sample is left at zero.
     *
     * @param input
     * @return
     */
    public double[] filterPreemph(double[] input) {

        double[] output = new double[input.length];

        // Starting at 1 leaves output[0] at 0. An empty input returns an empty array.
        for (int i = 1; i < output.length; i++) {
            output[i] = input[i] - preemphasis * input[i - 1];
        }
        return output;
    }

    /**
     * Generate a matrix of weights to combine FFT bins into Mel bins.
     * We use triangular bins.
     * The weights for the upper half of the FFT bins are set to zero.
     * Note: constamp = false is not implemented!
     *
     * @param nfft
     * @param sample_rate
     * @param nfilts
     * @param width
     * @param minfrq
     * @param maxfrq
     * @param htkmel
     * @param constamp
     * @return
     */
    private double[][] fft2melmx(int nfft, double sample_rate, int nfilts, double width, double minfrq, double maxfrq, boolean htkmel, boolean constamp) {

        double[][] wts = new double[nfilts][nfft];

        //Center freqs of each FFT bin
        double[] fftfrqs = new double[nfft];
        for (int i = 0; i < nfft; i++) {
            // Bin frequencies span the whole range 0..sample_rate, mirror half included.
            fftfrqs[i] = sample_rate * i / nfft;
        }

        //Weights on each FFT bin
        double minmel = hz2mel(minfrq, htkmel);
        double maxmel = hz2mel(maxfrq, htkmel);
        double[] binmels = new double[nfilts + 2];
        for (int i = 0; i < nfilts + 2; i++) {
            // These are nfilts+2 equally spaced mel edge points. For 26 filters over 0-8000 Hz
            // there are 28 points, about 2840 mel at the top, spaced about 105.2 mel apart.
            binmels[i] = (double) i / (nfilts + 1) * (maxmel - minmel) + minmel;
        }

        //Convert mel bands back to Hz
        double[] binfrqs = mel2hz(binmels, htkmel);

        double[] binbin = new double[binfrqs.length];
        for (int i = 0; i < binbin.length; i++) {
            binbin[i] = Math.round(binfrqs[i] / sample_rate * (nfft - 1));
        }

        // Filter i uses edges i, i+1 and i+2, so neighbouring triangles share edges and overlap.
        for (int i = 0; i < nfilts; i++) {
            double[] fs = new double[3];

            fs[0] = binfrqs[i];
            fs[1] = binfrqs[i + 1];
            fs[2] = binfrqs[i + 2];

            //scale by bandwidth factor (width)
            for (int j = 0; j < 3; j++) {
                // Width stretches the edges around the centre. fs[1] is left unchanged at j = 1,
                // so later edges still scale around it. Width 1 changes nothing.
                fs[j] = fs[1] + width * (fs[j] - fs[1]);
            }

            //scale by parameter: only HTK style bands implemented
            double[] loslope = new double[nfft];
            double[] hislope = new double[nfft];
            for (int j = 0; j < nfft; j++) {
                // The denominators stay nonzero only while minfreq < maxfreq.
                loslope[j] = (fftfrqs[j] - fs[0]) / (fs[1] - fs[0]);
                hislope[j] = (fs[2] - fftfrqs[j]) / (fs[2] - fs[1]);
            }

            for (int j = 0; j < nfft; j++) {
                // This gives a triangle with peak 1 at the centre frequency and 0 outside its
                // edges.
                wts[i][j] = Math.max(0, Math.min(loslope[j], hislope[j]));
            }
        }

        if (!constamp) {
            System.err.println("constamp = false not implemented.");
        }

        //only the lower half of the FFT bins is used
        for (int i = 0; i < nfilts; i++) {
            // Mirrored bins above nfft/2 contribute nothing.
            for (int j = nfft / 2; j < nfft; j++) {
                wts[i][j] = 0.0;
            }
        }
        return wts;
    }

    /**
     * Convert mel-frequency to frequency.
     * Note: Only HTK type conversion ist implemented!
     *
     * @param z
     * @param htk
     * @return
     */
    private double[] mel2hz(double[] z, boolean htk) {
        if (!htk) {
            System.err.println("only htk mel conversion is implemented.");
        }

        double[] f = new double[z.length];

        for (int i = 0; i < z.length; i++) {
            // This is the inverse of hz2mel: 1000 Hz maps to about 1000 mel and back.
            f[i] = 700.0 * (Math.pow(10, z[i] / 2595) - 1);
        }
        return f;
    }

    /**
     * Convert frequency to mel-frequency.
     * Note: Only HTK type conversion implemented!
     *
     * @param f
     * @return
     */
    private double[] hz2mel(double[] f, boolean htk) {

        if (!htk) {
            System.err.println("only htk mel conversion is implemented.");
        }

        double[] z = new double[f.length];

        for (int i = 0; i < f.length; i++) {
            z[i] = 2595 * Math.log10(1 + f[i] / 700.0);
        }

        return z;
    }

    private double hz2mel(double f, boolean htk) {

        if (!htk) {
            System.err.println("only htk mel conversion is implemented.");
        }

        return 2595 * Math.log10(1 + f / 700.0);

    }

    /**
     * Short Time Fourrier Transform
     *
     * @param x       Time-domain data vector.
     * @param n       FFT size.
     * @param Fs      Sampling frequency.
     * @param window  Windowing function.
     * @param overlap Number of points of overlap.
     * @return
     */
    public double[][] specgram(double[] x, int n, double Fs, double[] window, int overlap) {

        int win_size = window.length;

        // A window longer than the FFT size forces the FFT size up to the window length.
        if (win_size > n) {
            n = win_size;
            System.err.println("specgram fft size adjusted to " + n);
        }

        int step = win_size - overlap;
        // For example, 16000 samples give (16000-400)/160+1 = 98 frames. Input shorter than one
        // window gives no frames.
        int offset_len = Math.max(0, (x.length - win_size) / step + 1);

        int[] offset = new int[offset_len];

        int k = 0, i = 0;
        while (k < offset.length) {
            offset[k++] = i;
            i += step;
        }

        double[][] S = new double[n][offset.length];

        for (int i1 = 0; i1 < S[0].length; i1++) {
            for (int j = 0; j < win_size; j++) {
                // Rows from win_size up to n stay zero, which zero-pads the frame up to the FFT
                // size.
                S[j][i1] = x[offset[i1] + j] * window[j];
            }
        }

        S = matrixFFT(S);

        // Only the non-negative frequency half, Nyquist bin included, is kept: 512 rows become 257.
        int ret_n = (n % 2 == 1) ? (n + 1) / 2 : n / 2 + 1;

        double[][] tmp = new double[ret_n][offset.length];
        for (int i1 = 0; i1 < ret_n; i1++) {
            for (int j = 0; j < offset.length; j++) {
                tmp[i1][j] = S[i1][j];
            }
        }
        S = tmp;


        // truncate and calculate frequencies
        double[] f = new double[ret_n];
        for (int i1 = 0; i1 < ret_n; i1++) {
            f[i1] = i1 * Fs / n;
        }

        // calculate time vector
        double[] t = new double[offset.length];
        for (int i1 = 0; i1 < t.length; i1++) {
            t[i1] = offset[i1] / Fs;
        }

        return S;
    }

    /**
     * FFT
     * Uses simple slow method!
     *
     * @param input
     * @return
     */
    public double[] fft(double[] input) {

        // This is a direct O(N²) DFT that returns magnitudes only, without phase. 512 points cost
        // 262144 cosine/sine pairs per frame.
        int N = input.length;

        double[] mag = new double[N];
        double[] c = new double[N];
        double[] s = new double[N];

        double twoPi = 2 * Math.PI;

        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {

                // i*j is int arithmetic and overflows once N exceeds 46341.
                c[i] += (input[j] * Math.cos(i * j * twoPi / N));
                s[i] -= (input[j] * Math.sin(i * j * twoPi / N));
            }
            mag[i] = Math.sqrt(c[i] * c[i] + s[i] * s[i]);
        }

        return mag;
    }


    /**
     * FFT Matrix
     *
     * @param x
     * @return
     */
    public double[][] matrixFFT(double[][] x) {

        double[][] out = new double[x.length][x[0].length];

        // The buffer is reused for each column; fft only reads it.
        double[] in = new double[x.length];

        for (int i = 0; i < x[0].length; i++) {
            for (int j = 0; j < x.length; j++) {
                in[j] = x[j][i];
            }
            double[] result = fft(in);

            for (int j = 0; j < x.length; j++) {
                out[j][i] = result[j];
            }
        }

        return out;

    }

    /*
     * 	LIFTER: Apply cepstral lifter to matrix of cepstra.
     *  We assume that x is [ncep x t] format where ncep is the number of cepstra,
     *  and t is the number of time frames to process.
     *  liftering filter is just a fixed set of scale factors on each
     *  component of a cepstrum vector.
     *	Note: only HTK type liftering ist implemented (lift < 0)!
     */
    public double[][] lifter(double[][] x, int lift) {
        double[][] y;
        int ncep = x.length;

        if (lift == 0) {
            // lift 0 returns the same array object, not a copy.
            return x;
        }

        if (lift > 0)
            System.err.println("only HTK liftering implemented (lift must be <0)");

        int L = lift * -1;
        double[] liftwts = new double[ncep];
        liftwts[0] = 1;
        for (int i = 1; i < ncep; i++) {
            // With lift -22, L is 22. Weight i is 1 + 11·sin(iπ/22), peaking at 12 for i = 11.
            liftwts[i] = 1.0 + (L / 2.0) * Math.sin(i * Math.PI / L);
        }

        y = multiplyMatrix(diag(liftwts), x);
        return y;
    }

    /**
     * Hamming window.
     *
     * @param number Number of coefficients.
     * @return
     */
    public double[] hamming(int number) {
        double[] w = new double[number];
        for (int i = 0; i < number; i++) {
            // number must be at least 2, because 1 divides by zero and yields NaN. The ends are
            // 0.08 and the middle reaches 1.0.
            w[i] = (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (number - 1)));
        }
        return w;

    }

    /** matrix operations **/
    private double[][] multiplyMatrix(double[][] a, double[][] b) {

        // A mismatch is only printed, and the loop below still runs with b.length as the inner
        // size.
        if (a[0].length != b.length) System.err.println("Error: Matrix dimension mismatch.");

        double[][] c = new double[a.length][b[0].length];

        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < c[0].length; j++) {

                c[i][j] = 0.0;
                for (int k = 0; k < b.length; k++) {
                    c[i][j] += a[i][k] * b[k][j];
                }
            }
        }

        return c;
    }

    private double[][] diag(double[] v) {

        double[][] m = new double[v.length][v.length];

        for (int i = 0; i < v.length; i++) {
            m[i][i] = v[i];
        }
        return m;
    }

    private double[][] sqrtMatrix(double[][] m) {

        double[][] result = new double[m.length][m[0].length];

        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {

                result[i][j] = Math.sqrt(m[i][j]);
            }
        }
        return result;
    }

    private double[][] squareMatrix(double[][] m) {

        double[][] result = new double[m.length][m[0].length];

        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {

                result[i][j] = (m[i][j] * m[i][j]);

            }
        }
        return result;
    }

    private double[][] logMatrix(double[][] m) {

        double[][] result = new double[m.length][m[0].length];

        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {

                result[i][j] = Math.log(Math.max(m[i][j], 1.0));
            }
        }
        return result;
    }

    /**
     * Window and hop sample counts follow this rate; minfreq and maxfreq keep their field values,
     * and melfcc caps maxfreq at half this rate.
     */
    public void setSampleRate(double sample_rate) {
        this.sample_rate = sample_rate;
    }

    public double getSampleRate() {
        return sample_rate;
    }
}
