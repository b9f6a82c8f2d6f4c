package com.dalrivio.tools;

public class StringFormat {
	
	private final static String spaceString = " ";
	
	/**
	 * Pads fSource on the left with space characters to a fixed size string.
	 * 
	 * @param fSource the value to be padded.
	 * @return a fixed line size string using pad char(s).
	 */
	public static String padLeft(final String fSource, final int fNumChars) {
		// ("42", 5) gives "   42". A null fSource throws.
		int srcLength = fSource.length();
		if (srcLength >= fNumChars) return fSource;
		
		int padLength = fNumChars-srcLength;
		String padString = "";
		for (int i = 0; i < padLength; i++) {
			padString += spaceString;
		}
		
		return padString + fSource;
	}
	
	/**
	 * Abbreviates string fSource at its start by prefixing the kept end with "..".
	 * 
	 * @param fSource the string to be abbreviated
	 * @return the abbreviated string of fNumChars characters, or fSource unchanged
	 */
	public static String abbreviateStart(final String fSource, final int fNumChars){
		int srcLength = fSource.length();
	
		/*
		 * Perform a small degree of abbreviation.
		 * If length of string is 8 or less, return
		 * the fSource as is.
		 */
		if (srcLength > fNumChars & srcLength > 8) {
			// Keeps the last fNumChars - 2 characters: length 20 with fNumChars 10 gives ".." plus
			// the last 8 characters. fNumChars must be at least 2.
			int startOfStr = srcLength-(fNumChars-2);
			String endStr = fSource.substring(startOfStr, srcLength);
			return ".." + endStr;
		}
		
		return fSource;
	}
}
