/*
 * Copies values from a FITS header into fixed slots of a caller-owned metadata array, one static
 * method per group of keys. Each method reads keys through the nom.tam Header getters and writes
 * only its own slots. A numeric value of zero counts as absent, and a string value of null counts
 * as missing. Inside a method the checks run in a fixed order, and a later match overwrites the
 * slot, so the last matching check wins. Single values are stored as one-element double arrays and
 * per-channel values as three- or four-element arrays. The array must have at least 50 slots,
 * because index 49 is written.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import nom.tam.fits.Header;

public class FitsHeaderReader {
	
	/**
	 * Always resets slots 48 and 49 to 0.0 before reading, so a stale pedestal never survives.
	 * Slot 48 becomes the AD-PED value only when it is nonzero, and slot 49 stays 0.0.
	 */
	public static void applyPedestal(Object[] metaFields, Header header) {
		metaFields[48] = 0.0;
		metaFields[49] = 0.0;
		if (header.getDoubleValue("AD-PED")!=0) {
			metaFields[48] = header.getDoubleValue("AD-PED");
		}		
	}
	
	/**
	 * Slot 43 first takes FILTER as a one-element array. A FILTNUM list then replaces it, but only
	 * if at least one numbered key is found. A numbered key that is missing leaves a null hole;
	 * for example FILTNUM=3 with only FILT-1 and FILT-3 set gives {FILT-1, null, FILT-3}. Slot 44
	 * is filled the same way from SESSNUM and the SESS-n or SESSIO-n keys.
	 */
	public static void applyFilters(Object[] metaFields, Header header) {
		Object filters = null;
		if (header.getStringValue("FILTER")!=null) {
			filters = new String[1];
			((String[])filters)[0] = header.getStringValue("FILTER");
			metaFields[43] = filters;
		}
		// Using the clamped count keeps the array size sane when FILTNUM is negative or far too
		// large.
		int filterCount = entryCount(header, "FILTNUM");
		if (filterCount>0) {
			filters = new String[filterCount];
			boolean filledAtLeastOneFilter = false;
			for (int filt=0; filt<filterCount; filt++) {
				if (header.getStringValue("FILT-"+(filt+1))!=null) {
					((String[])filters)[filt] = header.getStringValue("FILT-"+(filt+1));
					filledAtLeastOneFilter = true;
				}
			}
			// fall back to the long key form, tried for up to 9 entries
			if (!filledAtLeastOneFilter) {
				// With FILTNUM=12, only FILTER-1 to FILTER-9 are tried, so indices 9 to 11 stay
				// null.
				for (int filt=0; filt<Math.min(9, filterCount); filt++) {
					if (header.getStringValue("FILTER-"+(filt+1))!=null) {
						((String[])filters)[filt] = header.getStringValue("FILTER-"+(filt+1));
						filledAtLeastOneFilter = true;
					}
				}
			}
			if (filledAtLeastOneFilter) {
				metaFields[43] = filters; filters = null;
			}
		}
		// The variable named filters is reused here for the session list.
		int sessionCount = entryCount(header, "SESSNUM");
		if (sessionCount>0) {
			filters = new String[sessionCount];
			boolean filledAtLeastOneSession = false;
			for (int filt=0; filt<sessionCount; filt++) {
				if (header.getStringValue("SESS-"+(filt+1))!=null) {
					((String[])filters)[filt] = header.getStringValue("SESS-"+(filt+1));
					filledAtLeastOneSession = true;
				}
			}
			// fall back to the long key form, tried for up to 9 entries
			if (!filledAtLeastOneSession) {
				for (int filt=0; filt<Math.min(9, sessionCount); filt++) {
					if (header.getStringValue("SESSIO-"+(filt+1))!=null) {
						((String[])filters)[filt] = header.getStringValue("SESSIO-"+(filt+1));
					}
				}
			}
			// Slot 44 is written whenever SESSNUM is positive, even when no session key was found,
			// in which case every entry is null.
			metaFields[44] = filters; filters = null;
		}
	}
	
	/**
	 * Clamps the count into the range 0 to the number of header cards. For example, -2 gives 0,
	 * and 1000 in a 40-card header gives 40. The result bounds the arrays built from it.
	 */
	private static int entryCount(Header header, String key) {
		int count = header.getIntValue(key);
		return Math.max(0, Math.min(count, header.getNumberOfCards()));
	}
	
	/**
	 * Slot 5 holds calibration values. A nonzero CALIB-1 overrides a single CALIB with three
	 * values. CALIB-2 and CALIB-3 are copied as read, so either may be zero.
	 */
	public static void applyCalibration(Object[] metaFields, Header header) {
		Object values = null;
		if (header.getDoubleValue("CALIB")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("CALIB");
			metaFields[5] = values; values = null;
		}
		if (header.getDoubleValue("CALIB-1")!=0) {
			values = new double[3];
			((double[])values)[0] = header.getDoubleValue("CALIB-1");
			((double[])values)[1] = header.getDoubleValue("CALIB-2");
			((double[])values)[2] = header.getDoubleValue("CALIB-3");
			metaFields[5] = values; values = null;
		}
	}
	
	/**
	 * Slot 6 holds background values. When BG-1 is nonzero, the LOK keys are never consulted.
	 */
	public static void applyBackground(Object[] metaFields, Header header) {
		Object values = null;
		if (header.getDoubleValue("BG-1")!=0) {
			// BG-3 decides the layout: three values when it is nonzero, otherwise only BG-1.
			if (header.getDoubleValue("BG-3")!=0) {
				values = new double[3];
				((double[])values)[0] = header.getDoubleValue("BG-1");
				((double[])values)[1] = header.getDoubleValue("BG-2");
				((double[])values)[2] = header.getDoubleValue("BG-3");
				metaFields[6] = values; values = null;
			} else {
				values = new double[1];
				((double[])values)[0] = header.getDoubleValue("BG-1");
				metaFields[6] = values; values = null;
			}
		} else {
			// This branch runs only without BG-1. A nonzero LOK-1 replaces the single LOK with
			// four values, and LOK-L goes in the last position.
			if (header.getDoubleValue("LOK")!=0) {
				values = new double[1];
				((double[])values)[0] = header.getDoubleValue("LOK");
				metaFields[6] = values; values = null;
			}
			if (header.getDoubleValue("LOK-1")!=0) {
				values = new double[4];
				((double[])values)[0] = header.getDoubleValue("LOK-1");
				((double[])values)[1] = header.getDoubleValue("LOK-2");
				((double[])values)[2] = header.getDoubleValue("LOK-3");
				((double[])values)[3] = header.getDoubleValue("LOK-L");
				metaFields[6] = values; values = null;
			}
		}
	}
	
	/**
	 * Slot 30 is written only when CBG-1 is nonzero. CBG-2 and CBG-3 are copied as read, zero or
	 * not.
	 */
	public static void applyColorBackground(Object[] metaFields, Header header) {
		Object values = null;
		if (header.getDoubleValue("CBG-1")!=0) {
			values = new double[3];
			((double[])values)[0] = header.getDoubleValue("CBG-1");
			((double[])values)[1] = header.getDoubleValue("CBG-2");
			((double[])values)[2] = header.getDoubleValue("CBG-3");
			metaFields[30] = values; values = null;
		}
	}
	
	/**
	 * Slot 8 uses exclusive priority, so only the first matching case is taken. SNR-L gives four
	 * values with SNR-L last. Next comes a single SNR. Last comes SNR-1, with three values if
	 * SNR-3 is nonzero, otherwise one.
	 */
	public static void applySnr(Object[] metaFields, Header header) {
		Object values = null;
		if (header.getDoubleValue("SNR-L")!=0) {
			values = new double[4];
			((double[])values)[0] = header.getDoubleValue("SNR-1");
			((double[])values)[1] = header.getDoubleValue("SNR-2");
			((double[])values)[2] = header.getDoubleValue("SNR-3");
			((double[])values)[3] = header.getDoubleValue("SNR-L");
			metaFields[8] = values; values = null;
		} else if (header.getDoubleValue("SNR")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("SNR");
			metaFields[8] = values; values = null;
		} else if (header.getDoubleValue("SNR-1")!=0) {
			if (header.getDoubleValue("SNR-3")!=0) {
				values = new double[3];
				((double[])values)[0] = header.getDoubleValue("SNR-1");
				((double[])values)[1] = header.getDoubleValue("SNR-2");
				((double[])values)[2] = header.getDoubleValue("SNR-3");
				metaFields[8] = values; values = null;
			} else {
				values = new double[1];
				((double[])values)[0] = header.getDoubleValue("SNR-1");
				metaFields[8] = values; values = null;
			}
		}
	}
	
	/**
	 * Follows the same priority as the SNR reader, but uses the SCALE keys and writes slot 9. For
	 * example, SCALE=0.5 with SCALE-1 also set stores {0.5}, because the single key is checked
	 * first.
	 */
	public static void applyScale(Object[] metaFields, Header header) {
		Object values = null;
		if (header.getDoubleValue("SCALE-L")!=0) {
			values = new double[4];
			((double[])values)[0] = header.getDoubleValue("SCALE-1");
			((double[])values)[1] = header.getDoubleValue("SCALE-2");
			((double[])values)[2] = header.getDoubleValue("SCALE-3");
			((double[])values)[3] = header.getDoubleValue("SCALE-L");
			metaFields[9] = values; values = null;
		} else if (header.getDoubleValue("SCALE")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("SCALE");
			metaFields[9] = values; values = null;
		} else if (header.getDoubleValue("SCALE-1")!=0) {
			if (header.getDoubleValue("SCALE-3")!=0) {
				values = new double[3];
				((double[])values)[0] = header.getDoubleValue("SCALE-1");
				((double[])values)[1] = header.getDoubleValue("SCALE-2");
				((double[])values)[2] = header.getDoubleValue("SCALE-3");
				metaFields[9] = values; values = null;
			} else {
				values = new double[1];
				((double[])values)[0] = header.getDoubleValue("SCALE-1");
				metaFields[9] = values; values = null;
			}
		}
	}
	
	/**
	 * Slot 7 first takes the NOISE-1 group, as three values or one. The single NOISE key is
	 * checked afterwards, so when it is nonzero it overwrites the group.
	 */
	public static void applyNoise(Object[] metaFields, Header header) { //Amount of noise.
		Object values = null;
		if (header.getDoubleValue("NOISE-1")!=0) {
			if (header.getDoubleValue("NOISE-3")!=0) {
				values = new double[3];
				((double[])values)[0] = header.getDoubleValue("NOISE-1");
				((double[])values)[1] = header.getDoubleValue("NOISE-2");
				((double[])values)[2] = header.getDoubleValue("NOISE-3");
				metaFields[7] = values; values = null;
			} else {
				values = new double[1];
				((double[])values)[0] = header.getDoubleValue("NOISE-1");
				metaFields[7] = values; values = null;
			}
		}
		if (header.getDoubleValue("NOISE")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("NOISE");
			metaFields[7] = values; values = null;
		}
	}
	
	/**
	 * Fills four slots, one per key family: MEAN to 38, MED to 39, SIGMA to 40 and NOISE to 41.
	 * Each family runs six checks in order. The numeric checks cover the single value, then three
	 * values keyed on -G, then four keyed on -G1. The same three checks then repeat on string
	 * values, so a string match overwrites a numeric one.
	 */
	public static void applyStatistics(Object[] metaFields, Header header) {
		Object values = null;
		if (header.getDoubleValue("MEAN")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("MEAN");
			metaFields[38] = values; values = null;
		}
		// The three-value layout is R, G, B. It is chosen only by a nonzero -G key, while -R and
		// -B are copied as read.
		if (header.getDoubleValue("MEAN-G")!=0) {
			values = new double[3];
			((double[])values)[0] = header.getDoubleValue("MEAN-R");
			((double[])values)[1] = header.getDoubleValue("MEAN-G");
			((double[])values)[2] = header.getDoubleValue("MEAN-B");
			metaFields[38] = values; values = null;
		}
		// The four-value layout is R, G1, G2, B, and it overrides the three-value form when -G1 is
		// nonzero.
		if (header.getDoubleValue("MEAN-G1")!=0) {
			values = new double[4];
			((double[])values)[0] = header.getDoubleValue("MEAN-R");
			((double[])values)[1] = header.getDoubleValue("MEAN-G1");
			((double[])values)[2] = header.getDoubleValue("MEAN-G2");
			((double[])values)[3] = header.getDoubleValue("MEAN-B");
			metaFields[38] = values; values = null;
		}
		// String values have commas replaced by points before parsing, so "1234,5" becomes 1234.5.
		// Text that is not a number makes Double.valueOf throw NumberFormatException.
		if (header.getStringValue("MEAN")!=null) {
			values = new double[1];
			((double[])values)[0] = Double.valueOf(header.getStringValue("MEAN").replaceAll(",","."));
			metaFields[38] = values; values = null;
		}
		// The R and B keys must also be present as strings. A null one throws before the slot is
		// written.
		if (header.getStringValue("MEAN-G")!=null) {
			values = new double[3];
			((double[])values)[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("MEAN-G").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",","."));
			metaFields[38] = values; values = null;
		}
		if (header.getStringValue("MEAN-G1")!=null) {
			values = new double[4];
			((double[])values)[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("MEAN-G1").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("MEAN-G2").replaceAll(",","."));
			((double[])values)[3] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",","."));
			metaFields[38] = values; values = null;
		}
		
		if (header.getDoubleValue("MED")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("MED");
			metaFields[39] = values; values = null;
		}
		if (header.getDoubleValue("MED-G")!=0) {
			values = new double[3];
			((double[])values)[0] = header.getDoubleValue("MED-R");
			((double[])values)[1] = header.getDoubleValue("MED-G");
			((double[])values)[2] = header.getDoubleValue("MED-B");
			metaFields[39] = values; values = null;
		}
		if (header.getDoubleValue("MED-G1")!=0) {
			values = new double[4];
			((double[])values)[0] = header.getDoubleValue("MED-R");
			((double[])values)[1] = header.getDoubleValue("MED-G1");
			((double[])values)[2] = header.getDoubleValue("MED-G2");
			((double[])values)[3] = header.getDoubleValue("MED-B");
			metaFields[39] = values; values = null;
		}
		if (header.getStringValue("MED")!=null) {
			values = new double[1];
			((double[])values)[0] = Double.valueOf(header.getStringValue("MED").replaceAll(",","."));
			metaFields[39] = values; values = null;
		}
		if (header.getStringValue("MED-G")!=null) {
			values = new double[3];
			((double[])values)[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("MED-G").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",","."));
			metaFields[39] = values; values = null;
		}
		if (header.getStringValue("MED-G1")!=null) {
			values = new double[4];
			((double[])values)[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("MED-G1").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("MED-G2").replaceAll(",","."));
			((double[])values)[3] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",","."));
			metaFields[39] = values; values = null;
		}
		
		if (header.getDoubleValue("SIGMA")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("SIGMA");
			metaFields[40] = values; values = null;
		}
		if (header.getDoubleValue("SIGMA-G")!=0) {
			values = new double[3];
			((double[])values)[0] = header.getDoubleValue("SIGMA-R");
			((double[])values)[1] = header.getDoubleValue("SIGMA-G");
			((double[])values)[2] = header.getDoubleValue("SIGMA-B");
			metaFields[40] = values; values = null;
		}
		if (header.getDoubleValue("SIGMA-G1")!=0) {
			values = new double[4];
			((double[])values)[0] = header.getDoubleValue("SIGMA-R");
			((double[])values)[1] = header.getDoubleValue("SIGMA-G1");
			((double[])values)[2] = header.getDoubleValue("SIGMA-G2");
			((double[])values)[3] = header.getDoubleValue("SIGMA-B");
			metaFields[40] = values; values = null;
		}
		if (header.getStringValue("SIGMA")!=null) {
			values = new double[1];
			((double[])values)[0] = Double.valueOf(header.getStringValue("SIGMA").replaceAll(",","."));
			metaFields[40] = values; values = null;
		}
		if (header.getStringValue("SIGMA-G")!=null) {
			values = new double[3];
			((double[])values)[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("SIGMA-G").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",","."));
			metaFields[40] = values; values = null;
		}
		if (header.getStringValue("SIGMA-G1")!=null) {
			values = new double[4];
			((double[])values)[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("SIGMA-G1").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("SIGMA-G2").replaceAll(",","."));
			((double[])values)[3] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",","."));
			metaFields[40] = values; values = null;
		}
		
		// Slot 41 reads the same NOISE keys that the noise reader stores in slot 7.
		if (header.getDoubleValue("NOISE")!=0) {
			values = new double[1];
			((double[])values)[0] = header.getDoubleValue("NOISE");
			metaFields[41] = values; values = null;
		}
		if (header.getDoubleValue("NOISE-G")!=0) {
			values = new double[3];
			((double[])values)[0] = header.getDoubleValue("NOISE-R");
			((double[])values)[1] = header.getDoubleValue("NOISE-G");
			((double[])values)[2] = header.getDoubleValue("NOISE-B");
			metaFields[41] = values; values = null;
		}
		if (header.getDoubleValue("NOISE-G1")!=0) {
			values = new double[4];
			((double[])values)[0] = header.getDoubleValue("NOISE-R");
			((double[])values)[1] = header.getDoubleValue("NOISE-G1");
			((double[])values)[2] = header.getDoubleValue("NOISE-G2");
			((double[])values)[3] = header.getDoubleValue("NOISE-B");
			metaFields[41] = values; values = null;
		}
		if (header.getStringValue("NOISE")!=null) {
			values = new double[1];
			((double[])values)[0] = Double.valueOf(header.getStringValue("NOISE").replaceAll(",","."));
			metaFields[41] = values; values = null;
		}
		if (header.getStringValue("NOISE-G")!=null) {
			values = new double[3];
			((double[])values)[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("NOISE-G").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",","."));
			metaFields[41] = values; values = null;
		}
		if (header.getStringValue("NOISE-G1")!=null) {
			values = new double[4];
			((double[])values)[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",","."));
			((double[])values)[1] = Double.valueOf(header.getStringValue("NOISE-G1").replaceAll(",","."));
			((double[])values)[2] = Double.valueOf(header.getStringValue("NOISE-G2").replaceAll(",","."));
			((double[])values)[3] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",","."));
			metaFields[41] = values; values = null;
		}
	}
	
	/**
	 * Does nothing unless NUMFRAME is nonzero. The CALFRAME text is matched against frameTypes
	 * entries 9, 8 or 12, and 7, which send the count to slots 31, 32 and 33. Any other text
	 * leaves those slots alone.
	 */
	public static void applyFrameNumbers(Object[] metaFields, Header header) {
		if (header.getIntValue("NUMFRAME")!=0) {
			if (header.getStringValue("CALFRAME")!=null) {
				if (header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[9])) {
					metaFields[31] = header.getIntValue("NUMFRAME");
				} else if (header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[8])|header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[12])) {
					metaFields[32] = header.getIntValue("NUMFRAME");
				} else if (header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[7])) {
					metaFields[33] = header.getIntValue("NUMFRAME");
				}
			}
			// Only the presence of INTEGRAT matters here. The count is read as a double and
			// rounded, so 12.6 is stored as the int 13.
			if (header.getStringValue("INTEGRAT")!=null) {
				metaFields[47] = (int)Math.round(header.getDoubleValue("NUMFRAME"));
			}
		}
	}
	
	/**
	 * Always writes slot 46. It is true only when FLIPSTAT, lowercased, equals "flip/mirror", so
	 * "Flip/Mirror" also matches, and it is false when the key is missing.
	 */
	public static void applyFlip(Object[] metaFields, Header header) {
		if (header.getStringValue("FLIPSTAT")!=null) {
			if (header.getStringValue("FLIPSTAT").toLowerCase().equals("flip/mirror")) {
				metaFields[46] = true;
			} else {
				metaFields[46] = false;
			}
		} else {
			metaFields[46] = false;
		}
	}
}
