/*
 * Static string helpers for building names. One swaps characters above code 127 for hyphens, one
 * turns listed punctuation and whitespace into single underscores, and one shortens a path over
 * 245 characters while keeping its extension and any trailing hyphen-and-digits part. None of them
 * keeps state.
 */
package com.dalrivio.tools;

import lombok.Lombok;

public class StringSanitizer {
	private static final String under = "_";
	
	public static String replaceNonAscii(String target) {
		for (int i = 0; i < target.length(); i++) {
			char charAt = target.charAt(i);
			// String.replace swaps every copy of the character at once. The string keeps its
			// length, so later indices stay valid and later copies are already gone.
			if (target.charAt(i) > 127){
				//> 127 means non-ascii character
				target = target.replace(charAt, '-');
			}
		}
		return target;
	}
	
	public static String sanitizeName (String str) {
		if (str == null) return null;
		
		//replace invalid characters with _, collapse repeated _ and strip leading and trailing _
		str = str.replaceAll("[\\s,/:;*\"\\\\\\[\\]|=`~'<>?{}!@#$%^&()+]", "_").replaceAll("_+", "_").trim().replaceAll("^_+|_+$", "");
		
		// For example, "  my:file  name!" becomes "my_file_name"; dots and hyphens are not in the
		// class and pass through.
		return str;
	}

	/**
	 * Null or empty input raises a checked Exception that Lombok.sneakyThrow rethrows without a
	 * throws clause. Input of 245 characters or fewer is returned unchanged.
	 */
	public static String truncatePath (String target) {
		try {
			String filename = target;
			if (filename == null || filename.isEmpty()) throw new Exception("File path is empty");
			
			int MAX_APPLE_PATH_LENGTH = 245;
			
			if (filename.length() > MAX_APPLE_PATH_LENGTH) {
				int firstChunkToReplaceIndex = filename.lastIndexOf('.');
				
				if (firstChunkToReplaceIndex == -1) {
					filename = filename.substring(0, MAX_APPLE_PATH_LENGTH);
				} else {
					String formatName = filename.substring(firstChunkToReplaceIndex);
					
					boolean containsNumberSuffix = false;
					String filenameWithoutFormat = filename.substring(0, firstChunkToReplaceIndex);
					String numberSuffix = "";
					int lastHyphen = filenameWithoutFormat.lastIndexOf('-');
					
					// A hyphen right before the dot is not a suffix, since nothing follows it to
					// pass the digits test.
					if (lastHyphen != -1 && lastHyphen < filenameWithoutFormat.length() - 1) {
						String suffixAfterHypen = filenameWithoutFormat.substring(lastHyphen + 1);
						containsNumberSuffix = suffixAfterHypen.matches("\\d+");
						if (containsNumberSuffix) numberSuffix = filenameWithoutFormat.substring(lastHyphen);
					}
					
					if (containsNumberSuffix) {
						//keep the numeric -N suffix and the extension, shorten the rest
						int reservedLength = numberSuffix.length() + formatName.length();
						int availableLength = Math.max(0, MAX_APPLE_PATH_LENGTH - reservedLength);
						
						int truncatedLength = Math.min(availableLength, filenameWithoutFormat.length());
						// Example: a 300-character name ending in -12.fits keeps its first 245 - 3
						// - 5 = 237 characters, then -12.fits, 245 in all.
						String truncatedBase = filenameWithoutFormat.substring(0, truncatedLength) + numberSuffix + formatName;
						
						filename = truncatedBase;
					} else {
						int availableSpaceForChunk = Math.max(0, MAX_APPLE_PATH_LENGTH - formatName.length());
						
						String truncatedBase = filenameWithoutFormat.substring(0, Math.min(availableSpaceForChunk, filenameWithoutFormat.length()));
						
						// The extension stays whole unless it alone exceeds 245 characters. For
						// example, 250 base characters plus .tif give 241 of them plus .tif.
						filename = truncatedBase + formatName.substring(0, Math.min(formatName.length(), MAX_APPLE_PATH_LENGTH));
					}
				}
			}
			
			return filename;
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}
}
