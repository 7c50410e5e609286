/*
 * Counts the SMS segments of a text in a single scan. GSM characters add one or two to a GSM-7
 * length, and the first non-GSM character switches the count to UTF-16 units instead.
 */
package common.utils.core;

/**
 * Credits a text costs: one per SMS segment. A text made only of GSM 03.38 characters is sent as
 * GSM-7 (160 in one segment, 153 per segment when split; the extension characters take two);
 * any other character makes it UCS-2 (70 UTF-16 units in one segment, 67 per segment). An empty
 * text counts as one segment, the hint's value for a message about to begin.
 */
public class CreditCalculator {
    private static final String GSM_BASIC =
            "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
            + "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u00C6\u00E6\u00DF\u00C9"
            + " !\"#\u00A4%&'()*+,-./0123456789:;<=>?"
            + "\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
            + "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";
    private static final String GSM_EXTENSION = "^{}\\[~]|\u20AC";

    public static int countCredits(String text) {
        int gsmLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (GSM_BASIC.indexOf(c) >= 0) {
                gsmLength += 1;
            } else if (GSM_EXTENSION.indexOf(c) >= 0) {
                gsmLength += 2;
            } else {
                // Uses the whole text's UTF-16 length, so a character outside the BMP counts as
                // two. For example, a Cyrillic letter plus 70 x's is 71 units, and (71 + 66) / 67
                // = 2 segments.
                return segments(text.length(), 70, 67);
            }
        }
        return segments(gsmLength, 160, 153);
    }

    private static int segments(int length, int single, int perPart) {
        if (length <= single) return 1;
        // Ceiling division: 161 GSM units give (161 + 152) / 153 = 2 segments and 307 give 3. A
        // null text fails earlier, at text.length().
        return (length + perPart - 1) / perPart;
    }
}
