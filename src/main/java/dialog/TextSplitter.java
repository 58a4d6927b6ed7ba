package dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a text into pieces of at most limit characters that, put back together, give the text
 * again. A piece ends after a sentence end and its space where one is in reach, else after a
 * space, else at the limit.
 */
public final class TextSplitter {

    private TextSplitter() {
    }

    public static List<String> split(String text, int limit) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        // limit must be at least 1. With 0, end stays at start and the loop never advances.
        while (start < text.length()) {
            // Example: "Hi. Yo. Go now" with limit 10 gives "Hi. Yo. " (a break after ". " at 8),
            // then "Go now".
            int end = Math.min(start + limit, text.length());
            if (end < text.length()) {
                int cut = lastBreak(text, start, end, true);
                if (cut < 0) {
                    cut = lastBreak(text, start, end, false);
                }
                // A found break is at least start + 2, so this only rules out -1. Without a break,
                // the piece ends at the limit, even mid-word.
                if (cut > 0) {
                    end = cut;
                }
            }
            pieces.add(text.substring(start, end));
            start = end;
        }
        return pieces;
    }

    /**
     * The end of the last piece within [start, end) that stops after a white space, one that
     * follows a sentence end when sentenceEnd is set; -1 when there is none.
     */
    private static int lastBreak(String text, int start, int end, boolean sentenceEnd) {
        // Stops above start, so every piece has at least one character before its break.
        for (int i = end - 1; i > start; i--) {
            if (Character.isWhitespace(text.charAt(i))
                    && (!sentenceEnd || ".!?…".indexOf(text.charAt(i - 1)) >= 0)) {
                return i + 1;
            }
        }
        return -1;
    }
}
