package at.iem.tools.linguistic;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts phone transcriptions from SAMPA (German inventory, with the X-SAMPA forms the
 * transcriber produces) to IPA.
 */
public class IPA {

    private static final String[][] SAMPA_TO_IPA = {
        {"A", "\u0251"}, {"{", "\u00e6"}, {"6", "\u0250"}, {"Q", "\u0252"}, {"E", "\u025b"},
        {"@", "\u0259"}, {"3", "\u025c"}, {"I", "\u026a"}, {"O", "\u0254"}, {"2", "\u00f8"},
        {"9", "\u0153"}, {"&", "\u0276"}, {"U", "\u028a"}, {"}", "\u0289"}, {"V", "\u028c"},
        {"Y", "\u028f"}, {"1", "\u0268"}, {"B", "\u03b2"}, {"C", "\u00e7"}, {"D", "\u00f0"},
        {"G", "\u0263"}, {"J", "\u0272"}, {"L", "\u028e"}, {"N", "\u014b"}, {"R", "\u0281"},
        {"S", "\u0283"}, {"T", "\u03b8"}, {"X", "\u03c7"}, {"Z", "\u0292"}, {"?", "\u0294"},
        {"4", "\u027e"}, {"r\\", "\u0279"}, {"R\\", "\u0280"}, {"?\\", "\u0295"},
        {":", "\u02d0"}, {"\"", "\u02c8"}, {"%", "\u02cc"}, {"~", "\u0303"}, {"=", "\u0329"},
        {"_=", "\u0329"}, {"_+", "\u031f"}, {"_>", "\u02bc"}, {"_0", "\u0325"}, {"_h", "\u02b0"}
    };

    private static final Map<String, String> SYMBOLS = new HashMap<String, String>();
    private static int longest_symbol = 0;

    static {
        for (String[] pair : SAMPA_TO_IPA) {
            SYMBOLS.put(pair[0], pair[1]);
            longest_symbol = Math.max(longest_symbol, pair[0].length());
        }
    }

    /**
     * Converts a space-separated SAMPA string symbol by symbol, longest symbol first. Characters
     * without a symbol stay as they are, every space stays, and the transcriber's markers sil,
     * amb and ??? come back unchanged, so there is one IPA token per SAMPA token.
     */
    public static String sampa2ipa(String sampa) {
        String[] tokens = sampa.split(" ", -1);
        StringBuilder ipa = new StringBuilder();
        for (int t = 0; t < tokens.length; t++) {
            if (t > 0) {
                ipa.append(' ');
            }
            String token = tokens[t];
            if (token.equals("sil") || token.equals("amb") || token.equals("???")) {
                ipa.append(token);
                continue;
            }
            int pos = 0;
            while (pos < token.length()) {
                int length = Math.min(longest_symbol, token.length() - pos);
                while (length > 0 && !SYMBOLS.containsKey(token.substring(pos, pos + length))) {
                    length--;
                }
                if (length == 0) {
                    ipa.append(token.charAt(pos++));
                } else {
                    ipa.append(SYMBOLS.get(token.substring(pos, pos + length)));
                    pos += length;
                }
            }
        }
        return ipa.toString();
    }
}
