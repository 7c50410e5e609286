// Stand-in for the app's backend, which can't be had here: how many SMS segments (credits) a
// text costs. Only the GSM-7 basic character set counts as GSM; any other character makes the
// text UCS-2.
package backend;

final class SmsSegments {
    /** The GSM 03.38 basic character set (no escape, no extension table). */
    static final String GSM7_BASIC =
            "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
            + "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u00C6\u00E6\u00DF\u00C9"
            + " !\"#\u00A4%&'()*+,-./0123456789:;<=>?"
            + "\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
            + "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";

    private SmsSegments() {
    }

    static boolean isGsm7(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (GSM7_BASIC.indexOf(text.charAt(i)) < 0) return false;
        }
        return true;
    }

    /** Segments of a text: GSM-7 is 160 chars in one, 153 per part; else 70, 67 per part (UTF-16 units). */
    static int count(String text) {
        int length = text.length();
        int single = isGsm7(text) ? 160 : 70;
        int part = isGsm7(text) ? 153 : 67;
        if (length <= single) return 1;
        return (length + part - 1) / part;
    }
}
