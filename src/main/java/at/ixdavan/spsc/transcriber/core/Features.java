/*
 * Declares a feature sequence loaded from a file or WAV file; the DTW classes read getAsArray() as
 * coefficient rows by frame columns.
 */
package at.ixdavan.spsc.transcriber.core;

import java.io.IOException;

public interface Features {
	
	
	public void readFromFile(String filename) throws IOException;
	
	public void readFromWavFile(String filename) throws IOException;
	
	public double[][] getAsArray();
	
	public String toDBString();
	
	public int size();
	
	public int getNumberOfCoefficients();
	
	public void appendDeltaAndAccelerationCoefficients();
	
}
