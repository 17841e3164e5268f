package at.ixdavan.spsc.transcriber.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 *	This class represent the mel frequency cepstral coefficents for a given utterance.
 *	It can be used to create the mfccs from a wave audio file, to load them from an HTK file
 *	or to directly access the coefficient matrix.
 */
public class Mfcc implements Features {
	
	/**
	 * Rows are coefficients and columns are frames.
	 */
	private double[][] mfccs;
	
	/**
	 * This is set only by readFromWavFile and stays 0 after readFromFile.
	 */
	public float sample_rate;
	
//	constants to reflect HTK encoding of "wave parameter kind"

	public static final int HAS_ENERGY=64;
	
	/**
	 * These flags and HAS_ENERGY are qualifier bits of the HTK parameter kind. The bits below 64
	 * hold the base kind.
	 */
	public static final int ABSOLUTE_ENERGY_SUPPRESSED=128;
	
	public static final int HAS_DELTA_COEFFICIENTS=256;
	
	public static final int HAS_ACCELERATION_COEFFICIENTS=512;
	
	public static final int IS_COMPRESSED=1024;
	
	public static final int HAS_ZERO_MEAN_STATIC_COEFFICIENTS=2048;
	
	public static final int HAS_CRC_CHECKSUM=4096;
	
	public static final int HAS_0TH_CEPSTRAL_COEFFICIENT=8192;
	
	public static final int HAS_VQ_DATA=16384;
	
	public static final int HAS_3RD_DIFFERENTIAL_COEFFICIENTS=32768;
	
	
	public Mfcc() {
		
	}
	
	/**
	 * Create a new mel frequency cepstrum coefficient object with
	 * 			        2D mel frequency cepstral coefficient array
	 * @param mfccs
	 */
	public Mfcc(double[][] mfccs) {
		this.mfccs=mfccs;
	}
	
	
	/**
	 * Read mel frequency cepstral coefficients from specified file (HTK format expected)
	 * @param filename
	 * @throws IOException
	 */
	public void readFromFile(String filename) throws IOException{
		
		try (FileInputStream fstream = new FileInputStream(filename);
				DataInputStream stream = new DataInputStream(fstream)) {
		
//		read header
			int number_of_samples = stream.readInt();
			// The header is read big-endian, as DataInputStream does: frame count, sample period,
			// bytes per frame, parameter kind.
			Tools.readUnsignedInt(stream);										// sample period, not used
			int sample_size = stream.readUnsignedShort();						// unsigned 16 bit (0-65535)
			int parameter_kind = stream.readUnsignedShort();
		
			// Uncompressed values are 4-byte floats, so 52 bytes per frame means 13 coefficients.
			int num_coef = sample_size/4;
		
			// readInt is signed, so counts above Integer.MAX_VALUE arrive negative.
			if (number_of_samples < 0) {
				throw new IOException("Sample number too high for a Java array!");
			}
		
			if(check(parameter_kind, HAS_VQ_DATA)) {
				throw new IOException("\"Has VQ data\" not implemented!");
			}
		
		
			float[] a = null;
			float[] b = null;
		
//		compressed data: read the scale and offset vectors first
			if (check(parameter_kind, IS_COMPRESSED)) {
			
				// Compressed values are 2-byte shorts, so 26 bytes per frame means 13 coefficients.
				num_coef = sample_size/2;
			
				// The two float vectors take 2·num_coef·4 bytes, the size of 4 compressed frames of
				// num_coef·2 bytes, and the header count includes them.
				number_of_samples-=4;
			
				a = new float[num_coef];
				b=new float[num_coef];
			
				for(int i=0; i<num_coef; i++) {
					a[i] = stream.readFloat();
				}
			
				for(int i=0; i<num_coef; i++) {
					b[i] = stream.readFloat();
				}
			
			
				System.out.println("AVAILABLE: "+stream.available());
			
			}
		
			// A compressed file counting fewer than 4 frames ends up negative here.
			if (number_of_samples < 0) {
				throw new IOException("Invalid number of samples!");
			}
		
			int bytes_per_value = check(parameter_kind, IS_COMPRESSED) ? 2 : 4;
			// DataInputStream adds no buffer, so the channel position equals the bytes consumed so
			// far. The long product avoids int overflow.
			long remaining = fstream.getChannel().size() - fstream.getChannel().position();
			if ((long) number_of_samples * num_coef * bytes_per_value > remaining) {
				throw new IOException("Sample data exceeds file length!");
			}
		
			// The file stores frame by frame, but the array is transposed to coefficient-major.
			mfccs = new double[num_coef][number_of_samples];
		
			for (int i=0; i<number_of_samples; i++) {
				for (int j=0; j<num_coef; j++) {
				
					if (check(parameter_kind, IS_COMPRESSED)) {
						// Decompression is (offset + stored short) / scale, per coefficient.
						mfccs[j][i] = ( b[j]+stream.readShort() )/a[j];
					} else {
						mfccs[j][i] = stream.readFloat();
					}
				
				}
			}
		}
		
	}
	
	/**
	 * Prints information about the data contained in the file  - not tested!
	 * @param filename
	 * @throws IOException
	 */
	public static void analyseFile(String filename) throws IOException {
		
		FileInputStream fstream = new FileInputStream(filename);
		DataInputStream stream = new DataInputStream(fstream);
		
		// Unlike readFromFile, the frame count here is read as unsigned.
		long number_of_samples = Tools.readUnsignedInt(stream);
		long sample_period = Tools.readUnsignedInt(stream);
		int sample_size = stream.readUnsignedShort();
		int parameter_kind = stream.readUnsignedShort();
		
		stream.close();
		fstream.close();
		
		System.out.println("Number of samples: "+number_of_samples);
		System.out.println("Sample period: "+sample_period);
		System.out.println("Sample size: "+sample_size);
		System.out.println("Has energy: "+check(parameter_kind, HAS_ENERGY));
		System.out.println("Absolute Energy suppressed: "+check(parameter_kind, ABSOLUTE_ENERGY_SUPPRESSED));
		System.out.println("Has delta coef: "+check(parameter_kind, HAS_DELTA_COEFFICIENTS));
		System.out.println("Has acceleration coef: "+check(parameter_kind, HAS_ACCELERATION_COEFFICIENTS));
		System.out.println("Is compressed: "+check(parameter_kind, IS_COMPRESSED));
		System.out.println("Has zero mean static coefficients: "+check(parameter_kind, HAS_ZERO_MEAN_STATIC_COEFFICIENTS));
		System.out.println("Has CRC checksum: "+check(parameter_kind, HAS_CRC_CHECKSUM));
		System.out.println("Has 0th cepstral coefficient: "+check(parameter_kind, HAS_0TH_CEPSTRAL_COEFFICIENT));
		System.out.println("Has VQ data: "+check(parameter_kind, HAS_VQ_DATA));
		System.out.println("Has 3rd differential coefficients: "+check(parameter_kind, HAS_3RD_DIFFERENTIAL_COEFFICIENTS));
		
	}
	
	/**
	 * Whether all bits of mask are set in parameter_kind
	 * @param parameter_kind
	 * @param mask
	 * @return
	 */
	public static boolean check(int parameter_kind, int mask) {
		return ((parameter_kind & mask) == mask);
	}
	
	/**
	 * Read mel frequency cepstral coefficients from specified WAV file.
	 * Only 16 bit encoded audio streams are currently supported!
	 * @param filename
	 * @throws IOException
	 */
	public void readFromWavFile(String filename) throws IOException {
		
		AudioInputStream stream;
		try (BufferedInputStream file = new BufferedInputStream(new FileInputStream(filename))) {
			// This expects 16-bit little-endian PCM. The buffer gives the mark and reset that the
			// file type detection needs.
			stream = AudioSystem.getAudioInputStream(file);
			
			//	one sample per frame: the first channel's two bytes
			int frame_size = stream.getFormat().getFrameSize();
			short[] samples = new short[stream.available()/frame_size];
			
			//	all bytes needed to create the audio samples
			byte[] bytes = new byte[samples.length*2];
			DataInputStream frame_stream = new DataInputStream(stream);
			
			//	swap byte order of each sample (little endian to big endian)
			for (int i=0; i<bytes.length; i+=2) {
				// Swapping each byte pair lets the big-endian readShort below decode little-endian
				// samples.
				byte[] frame = new byte[frame_size];
				frame_stream.readFully(frame);
				bytes[i] = frame[1];
				bytes[i+1] = frame[0];
			}
			
			DataInputStream data_stream = new DataInputStream(new ByteArrayInputStream(bytes));
			
			for (int i=0; i<samples.length; i++) {
				samples[i] = data_stream.readShort();
			}
			
			MfcExtraction mfc_extraction = new MfcExtraction();
			
			// The rate must be passed on before melfcc, because window and hop lengths derive from
			// it.
			this.sample_rate = stream.getFormat().getSampleRate();
			
			System.out.println("SAMPLE RATE: "+this.sample_rate);
			mfc_extraction.setSampleRate(this.sample_rate);
			
			
			this.mfccs = mfc_extraction.melfcc(samples);
			
			stream.close();
			
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("Unsupported Audio file!");
		}
		
	}

	public double[][] getMFCCs() {
		// This returns the internal array, so a caller's changes alter this object.
		return mfccs;
	}
	
	public double[][] getAsArray() {
		return mfccs;
	}
	
	public void setMFCCs(double[][] mfccs) {
		this.mfccs = mfccs;
	}
	
	
	@Override
	public String toString() {
		String s = new String("");
		for (int i=0; i<mfccs.length; i++) {
			for (int j=0; j<mfccs[0].length; j++) {
				s+= mfccs[i][j]+" "; 
			}
			s+="\n";
		}
		return s;
	}
	
	/**
	 * Returns a string containing this sound segments parameter vectors,
	 * separated by spaces.
	 * @return a string containing this sound segments parameter vectors
	 */
	public String toDBString() {
		String s = new String("");
		for ( int i=0; i<mfccs.length; i++) {
			for ( int j=0; j<mfccs[0].length; j++) {
				s += mfccs[i][j]+" ";
			}
			s += " ";
		}
		// remove whitespaces at end of string
		s = s.substring(0, s.length()-2);
		return s;
	}
	
//	returns numbers of vectors
	public int size() {
		// Throws when there are no rows.
		return mfccs[0].length;
	}
	
	public int getNumberOfCoefficients() {
		return mfccs.length;
	}
	
	/**
	 * Triples the rows into static, delta and acceleration blocks, with acceleration being the
	 * delta of the delta.
	 */
	public void appendDeltaAndAccelerationCoefficients() {
		
		double previous = 0;
		double previousprevious = 0;
		double next = 0;
		double nextnext = 0;
		
		int size = mfccs[0].length;
		
		double[][] new_mfccs = new double[3*mfccs.length][mfccs[0].length];
		
		for (int i=0; i<mfccs[0].length; i++) {
			
			for (int j=0; j<mfccs.length; j++) {
				
				// Frames beyond either end are replaced by the first or last frame.
				if (i>0) {
					previous = mfccs[j][i-1];
				} else {
					previous = mfccs[j][0];
				}
				
				if (i>1) {
					previousprevious = mfccs[j][i-2];
				} else {
					previousprevious = mfccs[j][0];
				}
				
				if (i<size-1) {
					next = mfccs[j][i+1];
				} else {
					next = mfccs[j][size-1];
				}
				
				if (i<size-2) {
					nextnext = mfccs[j][i+2];
				} else {
					nextnext = mfccs[j][size-1];
				}
				
				new_mfccs[j][i] = mfccs[j][i];
				// This is a two-frame regression divided by 2·(1²+2²) = 10. A ramp rising 1 per
				// frame gives (2 + 2·4)/10 = 1.
				new_mfccs[j + mfccs.length][i] = (next-previous+2*(nextnext-previousprevious))/10;
			}
			
		}
		
		// This pass reads delta rows of neighbouring frames, so the first pass must finish for all
		// frames first.
		for (int i=0; i<mfccs[0].length; i++) {
			
			for (int j=mfccs.length; j<2*mfccs.length; j++) {
						
				if (i>0) {
					previous = new_mfccs[j][i-1];
				} else {
					previous = new_mfccs[j][0];
				}
				
				if (i>1) {
					previousprevious = new_mfccs[j][i-2];
				} else {
					previousprevious = new_mfccs[j][0];
				}
				
				if (i<size-1) {
					next = new_mfccs[j][i+1];
				} else {
					next = new_mfccs[j][size-1];
				}
				
				if (i<size-2) {
					nextnext = new_mfccs[j][i+2];
				} else {
					nextnext = new_mfccs[j][size-1];
				}
				
				new_mfccs[j + mfccs.length][i] = (next-previous+2*(nextnext-previousprevious))/10;
			}
			
		}
		mfccs = new_mfccs;
	}
	
	public double[] getSum() {
		
		// Sum per coefficient over all frames.
		double[] sum = new double[mfccs.length];
		
		for (int i=0; i<mfccs[0].length; i++) {
			
			for (int j=0; j < mfccs.length; j++) {
				
				sum[j]+=mfccs[j][i];
			}
		}
		
		
		return sum;
	}
	
	/**
	 * Sum of squared deviations per coefficient; it is not divided by the frame count.
	 */
	public double[] getVarSum(double[] means) {
		
		double[] var = new double[mfccs.length];
		
		for (int i=0; i<mfccs[0].length; i++) {
			
			for (int j=0; j < mfccs.length; j++) {
				
				var[j]+= (mfccs[j][i]-means[j])*(mfccs[j][i]-means[j]);
			}
		}
		
		
		return var;
	}
	
	public void normalize(double[] mean, double[] variance) {
		
		
		for (int i=0; i<mfccs[0].length; i++) {
			
			for (int j=0; j < mfccs.length; j++) {
				
				mfccs[j][i]-=mean[j];
				// Divides by the given value as is; a zero entry yields infinities or NaN.
				mfccs[j][i]/=variance[j];
				
			}
		}
	}
	
	public void scaleDeltaCoefficiants(double factor){
		
		
		for (int i=0; i<mfccs[0].length; i++) {
			
			// Assumes the tripled layout from appendDeltaAndAccelerationCoefficients, with the
			// middle third holding deltas.
			for (int j=mfccs.length/3; j < 2*mfccs.length/3; j++) {
				
				mfccs[j][i]*=factor;
			}
			
		}
		
	}
	
	
	public void scaleAccelerationCoefficients(double factor) {
		
		for (int i=0; i<mfccs[0].length; i++) {
			
			for (int j=2*mfccs.length/3; j < mfccs.length; j++) {
				
				mfccs[j][i]*=factor;
				
			}
		}
	}
	
	public float getSampleRate(){
		return sample_rate;
	}
	
}
