/*
 * Fixed-width string helpers: left padding with spaces, and left truncation marked by two dots.
 */
package com.dalrivio.tools;

public class StringUtils {
	
	private static final String spaceString =" ";

	/**
	 * Strings already at or beyond the length come back unchanged; "ab" padded to 5 gives "   ab".
	 */
	public static String padLeft(String strToPad, int paddedStringLength) {
		String paddedStr=strToPad;
		int length = strToPad.length();
		if (length < paddedStringLength) {
			int difference = paddedStringLength - length;
			paddedStr = "";
			for (int i =0; i< difference; i++) {
				paddedStr+=spaceString;
			}
			paddedStr+=strToPad;
		}
		return paddedStr;
	}

	public static String truncateLeft(String strToTruncate,
			int truncatedStringLength) {
		String newStr = strToTruncate;
		int length = newStr.length();
		// Keeps the last length minus 2 characters after "..": "abcdefghij" cut to 9 gives
		// "..defghij". Strings of 8 or fewer characters are never cut.
		if (length > truncatedStringLength && length > 8) {
			newStr = ".." + newStr.substring(length - (truncatedStringLength - 2), length);
		}
		return newStr;
	}

}
