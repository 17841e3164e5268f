package at.ixdavan.spsc.transcriber.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses a simple configuration file with the following syntax:
 *
 * <br>$keyword1:value1<br>$keyword2:value2<br>$...
 *
 */
public class ConfigParser {

    /**
     * Parses a configuration file specified by <code>file_name</code></br>
     *
     * @param file_name name of the configuration file.
     *
     * @return A map of keywords and values found in the configuration file.
     *
     * @throws IOException                  If the file could not be found
     * @throws java.text.ParseException     If the file contains an invalid line
     */
    public static Map<String, String> parseConfigFile(String file_name) throws IOException, ParseException {
        Map<String, String> parameters = new HashMap<String,String>();

        try (BufferedReader in = new BufferedReader(new FileReader(file_name))) {

            String str;
            int line_count = 0;
            while ((str = in.readLine()) != null) {
                ++line_count;
                // Each line needs exactly one colon with text on both sides: empty lines, "key:" and
                // values holding a colon all throw ParseException, whose offset is the 1-based line
                // number.
                String[] line = str.split(":");
                if(line.length != 2){
                    throw new ParseException("Error parsing configuration file line ", line_count);
                }
                // A later duplicate key overwrites the earlier value.
                parameters.put(line[0],line[1]);
            }
        }

        return parameters;
    }
}
