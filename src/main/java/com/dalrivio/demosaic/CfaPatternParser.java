package com.dalrivio.demosaic;

/**
 * Turns a CFA pattern name such as "RGGB" (2x2) or a 16 or 36 character X-Trans style pattern
 * into the band of each pattern position, row by row: R = 0, G = 1, B = 2.
 */
public final class CfaPatternParser {

	private CfaPatternParser() {
	}

	public static int[] parse(String pattern) {
		int[] bands = new int[pattern.length()];
		for (int i = 0; i < bands.length; i++) {
			switch (Character.toUpperCase(pattern.charAt(i))) {
			case 'R':
				bands[i] = 0;
				break;
			case 'G':
				bands[i] = 1;
				break;
			case 'B':
				bands[i] = 2;
				break;
			default:
				bands[i] = -1;
			}
		}
		return bands;
	}
}
