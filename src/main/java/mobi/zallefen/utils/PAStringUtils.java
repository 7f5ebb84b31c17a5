/*
 * Offers an empty-string test and a case-insensitive text similarity based on edit distance.
 */
package mobi.zallefen.utils;

import java.util.Locale;

public class PAStringUtils {

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Similarity of two texts from 0 (nothing in common) to 1 (the same, ignoring case): one minus
	 * the Levenshtein distance divided by the length of the longer text. A null text counts as
	 * empty; two empty texts are the same.
	 */
	public static double similarity(String s1, String s2) {
		String a = s1 == null ? "" : s1.toLowerCase(Locale.ROOT);
		String b = s2 == null ? "" : s2.toLowerCase(Locale.ROOT);
		int longest = Math.max(a.length(), b.length());
		if (longest == 0) {
			return 1.0;
		}
		// For example, "kitten" and "sitting" are 3 edits apart and the longer has 7 characters,
		// so the result is 4 / 7, about 0.57.
		return (longest - levenshteinDistance(a, b)) / (double) longest;
	}

	private static int levenshteinDistance(String a, String b) {
		// Keeps only two rows of the edit-distance table, each one cell longer than b. After each
		// pass the rows swap, so previous holds the last finished row, whose last cell is the
		// distance; when a is empty, that is b's length.
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
