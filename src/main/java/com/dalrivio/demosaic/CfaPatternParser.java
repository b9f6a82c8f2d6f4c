package com.dalrivio.demosaic;

/**
 * Turns a CFA pattern name such as "RGGB" (2x2), a 16 character X-Trans name or a 36 character
 * X-Trans pattern into the band of each pattern position, row by row: R = 0, G = 1, B = 2.
 */
public final class CfaPatternParser {

	/** The 6x6 tile that each 16 character X-Trans name stands for, as the X-Trans demosaic workers lay it out. */
	private static final java.util.Map<String, String> X_TRANS_TILES = java.util.Map.of(
			"RBGGGGBRGGGGRBGG", "RBGBRGGGRGGBGGBGGRBRGRBGGGBGGRGGRGGB",
			"GBRGGBGRBGGRGBRG", "GBGGRGRGRBGBGBGGRGGRGGBGBGBRGRGRGGBG",
			"GGGGBRGGGGRBGGGG", "GGRGGBGGBGGRBRGRBGGGBGGRGGRGGBRBGBRG");

	private CfaPatternParser() {
	}

	public static int[] parse(String pattern) {
		pattern = X_TRANS_TILES.getOrDefault(pattern, pattern);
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
