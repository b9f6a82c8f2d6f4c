/*
 * String helpers. They replace non-ASCII characters, turn punctuation and whitespace into
 * underscores, and cut long names to 245 characters while keeping the extension and any trailing
 * dash number. shortenFileName rethrows any failure unwrapped through sneakyThrow.
 */
package com.dalrivio.tools;

public class TextUtils {
	
	private static final String under = "_";
	
	/**
	 * Replaces characters in String dest that are not in the 7-bit ASCII range with 
	 * the '-' (dash) character and returns the new String.
	 * 
	 * @param dest
	 * @return String modDest
	 */
	public static String replaceNonAscii(String dest) {
		// When a character above 127 is found, all of its occurrences are replaced at once. The
		// length never changes, so the index stays valid; "Café" becomes "Caf-".
		char ascii;
		for (int i = 0; i < dest.length(); i++) {
			ascii = dest.charAt(i);
			
		    if (dest.charAt(i) > 127)
		    	dest = dest.replace(ascii, '-');
		}
		
		return dest;
	}
	
	public static String sanitizeFileName(final String name) {
        if (name == null) return null;
        // This local shadows the static field of the same name.
        String under = "_";
        // Example: "M 42: core!.fit" becomes "M_42__core_.fit", and collapsing runs gives
        // "M_42_core_.fit". Leading and trailing underscores are then removed.
        return name.replaceAll("[\\s,/:;*\"\\\\\\[\\]|=`~'<>?{}!@#$%^&()+]", under)
                   .replaceAll("_+", under)
                   .trim()
                   .replaceAll("^_+|_+$", "");
	}
    
	public static String shortenFileName(final String filePath) {
		try {
			// Null or empty input is thrown as a checked Exception through sneakyThrow, although
			// the method declares none.
			if (filePath == null || filePath.isEmpty()) throw new Exception("File path is empty");
			
			String shortenedName = filePath;
			String finalName = shortenedName;
			final int MAX_LENGTH = 245;
			int extensionIndex;
			String extensionString;
			String nameString;
			String endString;
			String stringToShorten;
			int lastIndexOfDash;
			
			if (finalName.length() > MAX_LENGTH) {
				// The extension is taken from the last dot anywhere in the string.
				extensionIndex = finalName.lastIndexOf('.');
				if (extensionIndex == -1) {
					finalName = finalName.substring(0, MAX_LENGTH);
				} else {
					extensionString = finalName.substring(extensionIndex);
					nameString = finalName.substring(0, extensionIndex);
					
					lastIndexOfDash=nameString.lastIndexOf('-');
					endString="";
					stringToShorten=nameString;
					
					// A suffix made only of digits after the last dash, such as "-12", is kept
					// whole, and only the text before it is cut.
					if (lastIndexOfDash != -1 && lastIndexOfDash < nameString.length() - 1) {
	                    // Extract the potential number after the last dash
	                    String afterDash = nameString.substring(lastIndexOfDash + 1);
	                    
	                    // Check if the part after the dash is a number
	                    if (afterDash.matches("\\d+")) {
	                        stringToShorten = nameString.substring(0, lastIndexOfDash);
	                        endString = nameString.substring(lastIndexOfDash);
	                    }
	                }
					
					if (!endString.isEmpty()) {
						// Example: a 300-character name ending in "-12.fits" keeps the first 245 -
						// 3 - 5 = 237 characters of the stem and then appends "-12.fits", giving
						// 245 characters.
						finalName = stringToShorten.substring(0, 
								Math.min(MAX_LENGTH - endString.length() - extensionString.length(), stringToShorten.length()))
								+ endString + extensionString;
					} else {
						finalName = stringToShorten.substring(0, Math.min(MAX_LENGTH - extensionString.length(), stringToShorten.length()))
								+ extensionString;
					}
				}
				
			}
			
			return finalName;
		
		} catch (Throwable e) {
			 throw sneakyThrow( e );
		}
	}
	
    /**
     * The cast to T is erased at run time, so the original Throwable is thrown unwrapped. The
     * RuntimeException return type only lets callers write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
