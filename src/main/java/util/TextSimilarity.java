package util;

/**
 * How alike two texts are, from 0 (nothing alike) to 1 (equal): one minus their edit distance
 * divided by the longer length.
 */
public final class TextSimilarity {

    private TextSimilarity() {
    }

    public static double similarity(String a, String b) {
        int longer = Math.max(a.length(), b.length());
        if (longer == 0) {
            // Two empty strings count as equal, and this also avoids dividing by zero.
            return 1;
        }
        // Example: "kitten" and "sitting" are 3 edits apart and the longer has 7 characters, so 1
        // - 3/7 ≈ 0.571.
        return 1 - (double) editDistance(a, b) / longer;
    }

    /**
     * Levenshtein distance, keeping one row of the table at a time.
     */
    private static int editDistance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            // diagonal holds the previous row's value at j - 1, read before row[j - 1] was
            // overwritten.
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // row[j] + 1 is a deletion, row[j - 1] + 1 an insertion, and diagonal + cost a
                // substitution or a match.
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + cost);
                diagonal = above;
            }
        }
        return row[b.length()];
    }
}
