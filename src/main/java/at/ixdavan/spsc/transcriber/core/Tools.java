package at.ixdavan.spsc.transcriber.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Handy tools that are needed in more than one class.
 */
public class Tools {
	
	/**
	 * Converts an object to a byte array (uses <code>java.io.ObjectOutputStream</code>).
	 * @param o The object (must be <code>java.io.Serializable</code>).
	 * @return Byte array for the object.
	 * @throws IOException
	 */
	public static byte[] toByteArray(Object o) throws IOException {
		// Writes standard Java serialization; the blob readers below accept it back only when o is
		// one of their array types.
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(ba);
		out.writeObject(o);
		out.flush();
		ba.flush();
		byte[] array = ba.toByteArray();
		out.close();
		ba.close();
		return array;
	}
	
	/**
	 * Only the expected array class and its nested array types resolve. For double[][], that means
	 * double[][] and double[]. The loop stops at primitive components, which need no resolution.
	 * Any other class fails with InvalidClassException before an object of it is built.
	 */
	private static ObjectInputStream openArrayStream(InputStream in,
			final Class<?> expected) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				for (Class<?> c = expected; c != null && c.isArray(); c = c.getComponentType()) {
					if (c.getName().equals(desc.getName())) {
						return super.resolveClass(desc);
					}
				}
				throw new InvalidClassException(desc.getName(),
						"Unexpected class in array data");
			}
		};
	}
	
	/**
	 * Converts byte array from a database entry to an integer array. Uses 
	 * <code>java.io.ObjectInputStream</code>.
	 * @param ba Byte array (from database).
	 * @return Integer array.
	 * @throws IOException
	 */
	public static int[] blobToIntArray(byte[] ba) throws IOException {
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(ba);
			ObjectInputStream oi = openArrayStream(bai, int[].class);

			int[] int_array = (int[]) oi.readObject();
			oi.close();
			bai.close();
			return int_array;
		} catch (ClassNotFoundException e) {
			System.err.println("Class not found! " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Converts byte array from a database entry to an double array. Uses 
	 * <code>java.io.ObjectInputStream</code>.
	 * @param ba Byte array (from database).
	 * @return Double array.
	 * @throws IOException
	 */
	public static double[] blobToDoubleArray(byte[] ba) throws IOException {
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(ba);
			ObjectInputStream oi = openArrayStream(bai, double[].class);

			double[] double_array = (double[]) oi.readObject();
			oi.close();
			bai.close();
			return double_array;
		} catch (ClassNotFoundException e) {
			System.err.println("Class not found! " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Converts byte array from a database entry to a double matrix. Uses 
	 * <code>java.io.ObjectInputStream</code>.
	 * @param ba Byte array (from database).
	 * @return Double matrix.
	 * @throws IOException
	 */
	public static double[][] blobToDoubleMatrix(byte[] ba) throws IOException {
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(ba);
			ObjectInputStream oi = openArrayStream(bai, double[][].class);

			double[][] double_matrix = (double[][]) oi.readObject();
			oi.close();
			bai.close();
			return double_matrix;
		} catch (ClassNotFoundException e) {
			System.err.println("Class not found! " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Reads an unsigned INT (positive part of Java <code>int</code>) from an form <code>java.io.InputStream</code>,
	 * e.g. <code>java.io.FileInputStream</code> and converts it to <code>java.lang.long</code>.
	 * @param is The <code>java.io.InputStream</code>
	 * @return The value read.
	 * @throws IOException
	 */
	public static long readUnsignedInt(InputStream is) throws IOException {
		long result = 0;
		int[] b = new int[4]; // values between 0 and 255
		for (int i = 0; i < 4; i++) {
			b[i] = is.read();
		}
		// Reads four bytes big-endian: bytes 00 00 01 02 give 258. The sum is formed in long, so a
		// first byte of 0x80 or more stays positive.
		result = (((long) (b[0]) & 0xFF) << 24) + (((b[1]) & 0xFF) << 16)
				+ (((b[2]) & 0xFF) << 8) + ((b[3]) & 0xFF);
		return result;
	}
	
	/**
	 * Prints the current memory usage of the Java program.
	 */
	public static void printMemUsage() {
		Runtime runtime = Runtime.getRuntime();
		// Collects garbage first, so the figure is closer to memory still in use.
		runtime.gc();
		double mem_mb = ((double) runtime.totalMemory() - runtime.freeMemory())/1000000;
		// mem_mb is in units of 1,000,000 bytes. Multiplying by 100,000,000 turns it back into
		// bytes and into percent. Example: 50 MB of a 200,000,000-byte maximum gives 25 %.
		double percentage = mem_mb * 100000000 / runtime.maxMemory();
		System.out.println("MEM USAGE: " + mem_mb + " MB, " + percentage + "%.");
	}
	
	/**
	 * Converts a string representation of a sequence / matrix to a <code>double[][]</code>.
	 * @param str The string. Frames are seperated by colons, values within the frames by whitespace.
	 * @return The <code>double[][]</code>.
	 */
	public static double[][] convertToDoubleArray(String str) {
		// Example: "1 2 3:4 5 6" gives {{1,2,3},{4,5,6}}. Values must be split by single spaces.
		// Rows may differ in length.
		String[] str_vectors = str.split(":");
		double[][] vectors = new double[str_vectors.length][];
		for (int i = 0; i < str_vectors.length; i++) {
			String[] str_features = str_vectors[i].split(" ");
			vectors[i] = new double[str_features.length];
			for (int j = 0; j < str_features.length; j++) {
				vectors[i][j] = Double.parseDouble(str_features[j]);
			}
		}
		return vectors;
	}
	
	/**
	 * Converts a string representation of a sequence of phoneme boundaries to a <code>double[]</code>.
	 * @param str The string.
	 * @return <code>double[]</code>
	 */
	public static double[] convertToPhonemeBoundaries(String str) {
		// Example: "0.1 0.25" gives {0.1, 0.25}. Each token must parse as a double, or
		// NumberFormatException is thrown.
		String[] str_boundaries = str.split(" ");
		double[] boundaries = new double[str_boundaries.length];
		for (int i = 0; i < boundaries.length; i++) {
			boundaries[i] = Double.parseDouble(str_boundaries[i]);
		}
		return boundaries;
	}
}
