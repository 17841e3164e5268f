/*
 * Checks the static helpers in Tools and ConfigParser. It covers array round trips through byte
 * blobs and the refusal of blobs that hold another class. It covers big-endian unsigned 32-bit
 * reads from a stream, parsing of space- and colon-separated number strings, and parsing of
 * name:value configuration files.
 */
package at.ixdavan.spsc.transcriber.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void arraysRoundTripThroughBlobsAndOtherClassesAreRefused() throws Exception {
        int[] ints = {1, -2, 3};
        double[] doubles = {0.5, -1.5};
        double[][] matrix = {{1, 2}, {3, 4}};
        assertArrayEquals(ints, Tools.blobToIntArray(Tools.toByteArray(ints)));
        assertArrayEquals(doubles, Tools.blobToDoubleArray(Tools.toByteArray(doubles)), 0);
        assertArrayEquals(matrix, Tools.blobToDoubleMatrix(Tools.toByteArray(matrix)));
        try {
            // A serialized ArrayList of strings must be rejected with an IOException rather than
            // returned as a matrix.
            Tools.blobToDoubleMatrix(Tools.toByteArray(new ArrayList<String>(Arrays.asList("x"))));
            fail("an ArrayList is read as a matrix");
        } catch (IOException e) {
            // refused before an object is built
        }
        try {
            // The element type must match as well: a double[] blob may not come back as an int[].
            Tools.blobToIntArray(Tools.toByteArray(doubles));
            fail("a double[] is read as an int[]");
        } catch (IOException e) {
            // refused
        }
    }

    @Test
    public void readsUnsignedIntsAndParsesStrings() throws Exception {
        byte[] bytes = {(byte) 0x80, 0, 0, 1, 0, 0, 1, 2};
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // The bytes 0x80 0x00 0x00 0x01 give 2^31 + 1 = 2147483649, which does not fit a signed
        // int, so the value comes back as a long; the next four bytes 0 0 1 2 give 1 × 256 + 2 =
        // 258.
        assertEquals(2147483649L, Tools.readUnsignedInt(in));
        assertEquals(258L, Tools.readUnsignedInt(in));
        // A colon separates rows and spaces separate values, so rows may differ in length.
        assertArrayEquals(new double[][] {{1, 2, 3}, {4, 5}}, Tools.convertToDoubleArray("1 2 3:4 5"));
        assertArrayEquals(new double[] {0.1, 0.25}, Tools.convertToPhonemeBoundaries("0.1 0.25"), 0);
    }

    @Test
    public void parsesConfigurationFiles() throws Exception {
        File file = File.createTempFile("config", ".txt");
        // Each line is one key:value pair.
        Files.write(file.toPath(), Arrays.asList("database:resources/sqlitedb.db", "algorithm:OpenBeginEndDtw"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("database", "resources/sqlitedb.db");
        expected.put("algorithm", "OpenBeginEndDtw");
        assertEquals(expected, ConfigParser.parseConfigFile(file.getPath()));

        Files.write(file.toPath(), Arrays.asList("database:x", "no colon here"));
        try {
            ConfigParser.parseConfigFile(file.getPath());
            fail("a line without a colon is accepted");
        } catch (ParseException e) {
            // The error offset 2 is the failing line, counted from one.
            assertEquals(2, e.getErrorOffset());
        }
    }
}
