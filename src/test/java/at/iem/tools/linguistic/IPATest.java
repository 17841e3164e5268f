/*
 * Checks IPA.sampa2ipa on German vowels, length marks and consonants, on two-character symbols,
 * and on markers and spaces that pass through unchanged.
 */
package at.iem.tools.linguistic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPATest {
    @Test
    public void convertsSymbolBySymbolKeepingSpacesAndMarkers() {
        assertEquals("a\u026a \u0254\u028f \u025b\u02d0 \u00f8\u02d0 \u0153 \u0259 \u0250 \u0283 \u0292 \u00e7 \u014b \u0294",
                IPA.sampa2ipa("aI OY E: 2: 9 @ 6 S Z C N ?"));
        // longest symbol first: r\ is one symbol, _= the syllabic mark
        assertEquals("\u0279 n\u0329 t", IPA.sampa2ipa("r\\ n_= t"));
        // split with limit -1 keeps the empty token after the last space, so the trailing space
        // survives.
        assertEquals("sil amb ??? p ", IPA.sampa2ipa("sil amb ??? p "));
    }
}
