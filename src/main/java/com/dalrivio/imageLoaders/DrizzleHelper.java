/*
 * Static helpers that read fixed entries of DemosaicWorker.demosaicModes to make drizzle choices:
 * one narrows a list of offered modes to a single mode, one gives a display label for a mode, and
 * one returns a crop rectangle taken from AstroPixelProcessor's shared crop arrays. The methods
 * keep no state of their own and can be called in any order. Each compares strings with equals
 * against fixed indices of that table, so changing the order of demosaicModes changes the result
 * of all three.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.demosaic.DemosaicWorker;

/**
 * Helper class to simplify calculation of crop size, drizzle mode label and
 * selected drizzle mode
 */
public class DrizzleHelper {

	/**
	 * Returns either the caller's modes array untouched or a new one-element array. The
	 * one-element case happens only when rawDataScheme is not "no" and allowedModes equals one of
	 * entries 5 to 9 or 12 to 16. Entries 12 to 16 map onto the entry seven lower, so allowedModes
	 * equal to demosaicModes[14] gives { demosaicModes[7] }. A null rawDataScheme or allowedModes
	 * throws NullPointerException.
	 */
	public static String[] selectDrizzleMode(String[] modes,
			String rawDataScheme, String allowedModes) {
		if (!rawDataScheme.equals("no")) {
			// The non-short-circuit | evaluates every equals call, but the result matches ||
			// because String.equals has no side effects.
			if (allowedModes.equals(DemosaicWorker.demosaicModes[5])
					| allowedModes.equals(DemosaicWorker.demosaicModes[6])
					| allowedModes.equals(DemosaicWorker.demosaicModes[7])
					| allowedModes.equals(DemosaicWorker.demosaicModes[8])
					| allowedModes.equals(DemosaicWorker.demosaicModes[9])
					| allowedModes.equals(DemosaicWorker.demosaicModes[12])
					| allowedModes.equals(DemosaicWorker.demosaicModes[13])
					| allowedModes.equals(DemosaicWorker.demosaicModes[14])
					| allowedModes.equals(DemosaicWorker.demosaicModes[15])
					| allowedModes.equals(DemosaicWorker.demosaicModes[16])) {
				if (allowedModes.equals(DemosaicWorker.demosaicModes[5])
						| allowedModes.equals(DemosaicWorker.demosaicModes[12]))
					modes = new String[] { DemosaicWorker.demosaicModes[5] };
				else {
					if (allowedModes.equals(DemosaicWorker.demosaicModes[6])
							| allowedModes
									.equals(DemosaicWorker.demosaicModes[13]))
						modes = new String[] { DemosaicWorker.demosaicModes[6] };
					else {
						if (allowedModes.equals(DemosaicWorker.demosaicModes[7])
								| allowedModes
										.equals(DemosaicWorker.demosaicModes[14]))
							modes = new String[] { DemosaicWorker.demosaicModes[7] };
						else {
							if (allowedModes.equals(DemosaicWorker.demosaicModes[8])
									| allowedModes
											.equals(DemosaicWorker.demosaicModes[15]))
								modes = new String[] { DemosaicWorker.demosaicModes[8] };
							else {
								if (allowedModes.equals(DemosaicWorker.demosaicModes[9])
										| allowedModes
												.equals(DemosaicWorker.demosaicModes[16]))
									modes = new String[] { DemosaicWorker.demosaicModes[9] };
							}
						}
					}
				}
			}
		}
		// When no branch matched, including when rawDataScheme is "no", this returns the caller's
		// own array reference.
		return modes;
	}

	/**
	 * Maps entries 5 to 9 and 11 to 16 of demosaicModes to fixed label text, and any other value
	 * to demosaicModes[0] itself, so the result is never null. A null sMode throws
	 * NullPointerException.
	 */
	public static String drizzleModeLabel(String sMode) {
		String s = null;
		if (sMode.equals(DemosaicWorker.demosaicModes[5]))
			s = "Hydrogen-alpha Bayer Drizzle";
		else {
			if (sMode.equals(DemosaicWorker.demosaicModes[6]))
				s = "Hydrogen-beta Bayer Drizzle";
			else {
				if (sMode.equals(DemosaicWorker.demosaicModes[7]))
					s = "NitrogenII Bayer Drizzle";
				else {
					if (sMode.equals(DemosaicWorker.demosaicModes[8]))
						s = "OxygenIII Bayer Drizzle";
					else {
						if (sMode.equals(DemosaicWorker.demosaicModes[9]))
							s = "SulfurII bayer Drizzle";
						else if (sMode.equals(DemosaicWorker.demosaicModes[11]))
							s = "Multi-Narrowband Mono Bayer Drizzle";
						else if (sMode.equals(DemosaicWorker.demosaicModes[12]))
							s = "Multi-Narrowband Extract H-alpha Bayer Drizzle";
						else if (sMode.equals(DemosaicWorker.demosaicModes[13]))
							s = "Multi-Narrowband Extract H-beta Bayer Drizzle";
						else if (sMode.equals(DemosaicWorker.demosaicModes[14]))
							s = "Multi-Narrowband Extract NitrogenII Bayer Drizzle";
						else if (sMode.equals(DemosaicWorker.demosaicModes[15]))
							s = "Multi-Narrowband Extract OxygenIII Bayer Drizzle";
						else if (sMode.equals(DemosaicWorker.demosaicModes[16]))
							s = "Multi-Narrowband Extract SulfurII Bayer Drizzle";
						else
							s = DemosaicWorker.demosaicModes[0];
					}
				}
			}
		}
		return s;
	}

	/**
	 * Returns a new four-element array copied from AstroPixelProcessor.cropSizeX2 when x2 is true
	 * and from cropSize otherwise, so writing into the result leaves the shared arrays unchanged.
	 * Each element is halved only when manual parameters are off and manualDemosaicMode equals
	 * demosaicModes[4]. Integer division truncates, so a stored 15 becomes 7.
	 */
	public static int[] getCropSize(boolean x2, String manualDemosaicMode,
			boolean setManualDemosaicParametersManually) {
		int[] intArray = new int[4];
		if (!x2) {
			if (!setManualDemosaicParametersManually
					&& manualDemosaicMode.equals(DemosaicWorker.demosaicModes[4])) {
				intArray[0] = AstroPixelProcessor.cropSize[0] / 2;
				intArray[1] = AstroPixelProcessor.cropSize[1] / 2;
				intArray[2] = AstroPixelProcessor.cropSize[2] / 2;
				intArray[3] = AstroPixelProcessor.cropSize[3] / 2;
			} else {
				intArray[0] = AstroPixelProcessor.cropSize[0];
				intArray[1] = AstroPixelProcessor.cropSize[1];
				intArray[2] = AstroPixelProcessor.cropSize[2];
				intArray[3] = AstroPixelProcessor.cropSize[3];
			}
		} else {
			if (!setManualDemosaicParametersManually
					&& manualDemosaicMode.equals(DemosaicWorker.demosaicModes[4])) {
				intArray[0] = AstroPixelProcessor.cropSizeX2[0] / 2;
				intArray[1] = AstroPixelProcessor.cropSizeX2[1] / 2;
				intArray[2] = AstroPixelProcessor.cropSizeX2[2] / 2;
				intArray[3] = AstroPixelProcessor.cropSizeX2[3] / 2;
			} else {
				intArray[0] = AstroPixelProcessor.cropSizeX2[0];
				intArray[1] = AstroPixelProcessor.cropSizeX2[1];
				intArray[2] = AstroPixelProcessor.cropSizeX2[2];
				intArray[3] = AstroPixelProcessor.cropSizeX2[3];
			}
		}
		return intArray;
	}

}
