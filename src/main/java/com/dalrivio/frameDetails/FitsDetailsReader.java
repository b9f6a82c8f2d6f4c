/*
 * Reads a FITS file with the nom.tam.fits library and records descriptive values about it: file
 * size, dimensions, plane count and bit depth, camera, observation date, exposure, gain, filter,
 * Bayer pattern, frame-type flags and per-channel background and noise figures. load reads every
 * HDU, copies their headers, marks which HDUs are plain or compressed images, and decides whether
 * the file is three matching 2-D components or should be judged by its first image HDU alone. It
 * then makes a series of passes over the headers, one per group of values, where a later header
 * overwrites what an earlier one set. A scan of each card's raw text then fills values the key
 * lookups missed and can override some of them. Callers run load and then read results through the
 * getters; load reports success or an error message in a two-element array, and reset clears
 * several fields between files.
 */
package com.dalrivio.frameDetails;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTextArea;

import com.dalrivio.fitsConvertors.FitsHelper;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.Cursor;
import nom.tam.util.FitsFile;

public class FitsDetailsReader {

	/**
	 * Built at the end of load from the bit depth and plane count: the depth, a "b", then "GRAY"
	 * for one plane or the CTYPE3 value (default "RGB") for more.
	 */
	private String format;		// "16b GRAY"
	/**
	 * Whole mebibytes from integer division, so any file under 1048576 bytes reports "0".
	 */
	private String fileSizeMb;
	/**
	 * Width and height of the image HDU the dimension pass stopped at, taken from NAXIS1/NAXIS2,
	 * or ZNAXIS1/ZNAXIS2 for a compressed image.
	 */
	private int[] dimensions;
	/**
	 * Taken from INSTRUME, else CAMERA, else the card-text fallbacks; set to "notAvailable" when
	 * all of these fail.
	 */
	private String camera;			// "SBIG ..........."
	// "no" : bayer pattern is not known / not applicable
	// possible values for RGB Bayer : "RGGB"  "GBRG"  "BGGR"  "GRBG"
	// other values taken as-is from CFAIMAGE / CFAPAT
	private String bayerPattern = "no";
	/**
	 * Holds DATE-OBS, a reformatted capture-time comment, a rebuilt DATE/TIME pair, or the markers
	 * "N/A" or "not supported".
	 */
	private String dateObs;
	/**
	 * Reset to 0 by each load; filled from EXPTIME, EXPOSURE or a shutter-speed comment card, a
	 * zero value counting as absent.
	 */
	private double exposureTime;
	/**
	 * May end up holding an ISO value rather than an electronic gain, since ISO and ISOSPEED keys
	 * and ISO comment cards feed it too.
	 */
	private double gain;
	private boolean calibrationFrame = false;	// CALFRAME
	private boolean reductionMap = false;	// for reduction(Normalization|Weight|Rejection) maps  REJ-MAP  NOR-MAP  WEI-MAP
	private boolean stacked = false;		// for integration frames  STACK  INTEGRAT
	/**
	 * Value of the first key found among REJ-MAP, NOR-MAP, WEI-MAP, CALFRAME, STACK, INTEGRAT, in
	 * the last header that has any of them.
	 */
	private String frameType = null;
	/**
	 * One entry (BG) for a single-plane file, four entries (BG-1, BG-2, BG-3, BG-L) for three
	 * planes; stays null for any other plane count or when the first value is 0.
	 */
	private double[] backgrounds = null;
	/**
	 * Sized and filled the same way as backgrounds, from NOISE or NOISE-1/2/3/L.
	 */
	private double[] noise = null;
	
	/**
	 * Last ROWORDER value seen; load uses it only to decide whether the Bayer pattern must be
	 * flipped vertically.
	 */
	private String rowOrder = null;
	
	// "Luminance" "Hydrogen" "H-Beta" "(Ha)-R-SII(S)-G-OIII(O)-B"
	private String filter;
	
	/**
	 * Set only from a non-empty OBJECT value in the first HDU; readable directly as well as
	 * through getObjectName.
	 */
	public String objectName = null;
	
	//****************************************
	
	public String getFormat() {
		return format;
	}
	
	public String getFileSizeMb() {
		return fileSizeMb;
	}
	
	public String getDateObs() {
		return dateObs;
	}
	
	
	// returns 0 if non-existent
	public double getGain() {
		return gain;
	}
	
	// returns 0 if non-existent
	public double getExposureTime() {
		return exposureTime;
	}
	
	public int[] getDimensions() {
		// Returns the array held by this reader, so a caller writing into it changes what later
		// calls see.
		return dimensions;
	}
	
	public String getCamera() {
		return camera;
	}
	
	public String getBayerPattern() {
		return bayerPattern;
	}

	public boolean isCalibrationFrame() {
		return calibrationFrame;
	}
	
	public boolean isReductionMap() {
		return reductionMap;
	}

	public boolean isStacked() {
		return stacked;
	}
	
	public String getFilter() {
		return filter;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getFrameType() {
		return frameType;
	}

	public double[] getBackgrounds() {
		return backgrounds;
	}

	public double[] getNoise() {
		return noise;
	}
	
	
	
	////////////////////////////////////////////////////////////////////////////////////

	
	
	public void reset() {
		// exposureTime and gain are not cleared here, but load sets both back to 0 before reading
		// them.
		format = null;
		dimensions = null;
		fileSizeMb = null;
		camera = null;
		bayerPattern = null;
		dateObs = null;
		frameType = null;
		backgrounds = null;
		noise = null;
	}
	
	
	

	
	/**
	 * Returns {Boolean, JTextArea}: true with a null second slot on success, or false with a
	 * message when the file has no image HDU or the library throws FitsException or IOException.
	 * Only those two exception types are caught here, so other runtime exceptions from header
	 * parsing reach the caller.
	 */
	@SuppressWarnings("resource")
	public Object[] load( File fitsFileToLoad ) {
		Object[] ret = new Object[2];
		JTextArea textArea = null;
		
		// These FitsFactory and Header settings are static, so they stay in force for every later
		// read in the same JVM; they let slightly malformed headers and trailing bytes after the
		// last HDU still parse instead of failing.
		FitsFactory.setAllowHeaderRepairs(true);
		FitsFactory.setAllowTerminalJunk(true);
		Header.setParserWarningsEnabled(false);
		
		int bufferSize = 0;
		// try-with-resources closes the file on every exit, including the early return for a file
		// without an image HDU.
		try ( FitsFile fitsFile = new FitsFile( fitsFileToLoad, "r", bufferSize ) ) {
		    
		    Fits f = new Fits( fitsFile );
		    
		    // Reads all HDUs at once; the header array built next is indexed in parallel with this
		    // array.
		    BasicHDU[] imgSetFits = f.read();
		    
		    Header headers[] = new Header[imgSetFits.length];
		    for ( int images=0; images<imgSetFits.length; images++ ) {
		    	// Every later pass reads these copied headers rather than the HDUs themselves.
		    	headers[images] = FitsHelper.copyHeader( imgSetFits[images] );
		    }
		    
		    // Only the first HDU's OBJECT is used, and an empty value leaves objectName as it was.
		    if ( imgSetFits.length >= 1 ) {
		    	Header tempHeader = headers[0];

		    	// OBJECT== 'M81            ' / 
		    	if ( tempHeader.getStringValue("OBJECT") != null ) {
		    		String object = tempHeader.getStringValue("OBJECT");
		    		if ( ! object.isEmpty() ) {
		    			objectName = object;
		    			tempHeader = null;
		    		}
		    	}
		    }
		    
		    // Parallel to imgSetFits: zImage marks compressed images, imageExtension marks any HDU
		    // treated as an image, axes holds each HDU's axis sizes.
		    boolean[] zImage = new boolean[imgSetFits.length];
		    boolean[] imageExtension = new boolean[imgSetFits.length];
		    int[][] axes = new int[imgSetFits.length][];
	    	int zImagesFound = 0;
	    	int imagesFound = 0;	// extension type of Image
	    	boolean allWellFormed = true;
	    	boolean componentCheckNeeded = false;
	    	int headerCount = 0;
	    	
		    for ( int images=0; images<imgSetFits.length; images++ ) {
	    		
	    		zImage[images] = false;
	    		
	    		axes[images] = imgSetFits[images].getAxes();
	    		Header tempHeader = headers[images];
	    		
	    		// HDUs with no axes are skipped entirely, so both of their flags stay false and
	    		// they never count as images.
	    		if (axes[images] != null) {
	    			
	    			
	    			// compressed image (ZIMAGE) ?
	    			if ( !tempHeader.containsKey("ZIMAGE") ) {
	    				// do nothing
	    			} else if ( tempHeader.getBooleanValue("ZIMAGE") ) {
	    					// Per the FITS compression convention a compressed image is stored in
	    					// a binary table with ZIMAGE = T; it counts as an image but is kept
	    					// out of imagesFound.
	    					zImagesFound++;
		    				zImage[images] = true;
		    				imageExtension[images] = true;
		    				headerCount++;
	    			}
	    			
	    			// Image extension ?
	    			if ( zImage[images] ) {
	    				// do not process
	    			} else if ( images == 0 ) {
	    					// primary header
	    					imagesFound++;
		    				// The primary HDU counts as an image whenever it has axes; extensions
		    				// below count only when XTENSION contains "IMAGE".
		    				imageExtension[images] = true;
	    				headerCount++;
	    			} else {
		    			if ( tempHeader.getStringValue("XTENSION") != null ) {
		    				if ( tempHeader.getStringValue("XTENSION").contains("IMAGE") ) {
			    				imagesFound++;
			    				imageExtension[images] = true;
			    				headerCount++;
		    				}
		    			} else {
		    				//   Image extension is missing/badly defined/not existent.
		    				imageExtension[images] = false;
		    			}
	    			}
	    			
	    		}
	    	}
			
			// headerCount covers both plain and compressed images, so zero means nothing in the
			// file can be described as an image.
			if ( headerCount == 0 ) {
				textArea = new JTextArea();
				textArea.append("This Fits file doesn't seem to have an imageHDU" + System.lineSeparator() );
				ret[0] = false;
				ret[1] = textArea;
				textArea = null;
				return ret;
			}
			// Exactly three images of one kind are treated as separate colour components, but only
			// if every HDU with axes (not only image ones) is 2-D. Counts of one, two or more than
			// three set allWellFormed false, which makes the later passes stop at the first image
			// HDU; for example a single 3-D cube gives imagesFound 1 and is read from that one
			// HDU.
			if ( zImagesFound == 3 | imagesFound == 3) {
				
				// 2 dimensions only ?
		    	allWellFormed = true;
			    for ( int axesInt=0; axesInt<axes.length; axesInt++ ) {
			    	if ( axes[axesInt]!=null && axes[axesInt].length != 2 ) {
			    		allWellFormed = false;
			    	}
			    }
			    if ( allWellFormed ) {
			    	componentCheckNeeded = true;
			    } else {
			    	componentCheckNeeded = false;
			    	allWellFormed = false;
			    }
			} else if ( zImagesFound > 3 | imagesFound > 3 ) {
				// do not process these
				allWellFormed = false;
			} else if ( zImagesFound == 1 | imagesFound == 1 ) {
				// do not process these
				allWellFormed = false;
			} else if ( zImagesFound == 2 | imagesFound == 2 ) {
				// do not process these
				allWellFormed = false;
			}
				
			// Compares every image HDU after the first with the first on NAXIS1, NAXIS2 and bit
			// depth; compressed ones use NAXIS1/NAXIS2 of their table header but ZBITPIX for
			// depth.
			if ( componentCheckNeeded ) {
				int naxis1 = 0;
				int naxis2 = 0;
				int bitpix = 0;

				// 2 dimensions headers with different sizes or BITPIX? auto dispose
				boolean isNAXIS1Set = false;
			    for ( int images=0; images<imgSetFits.length; images++ ) {
			    	Header tempHeader = headers[images];
			    	if ( imageExtension[images] ) {
				    	if ( ! isNAXIS1Set ) {
			    			naxis1 = tempHeader.getIntValue("NAXIS1");
			    			naxis2 = tempHeader.getIntValue("NAXIS2");
				    		// Uncompressed image
			    			if ( ! zImage[images] ) {
			    		    	bitpix = tempHeader.getIntValue("BITPIX", 0);
			    			} else {
			    				//ZBITPIX
			    				bitpix = tempHeader.getIntValue("ZBITPIX", 0);
			    			}
			    			isNAXIS1Set = true;
				    	} else {
				    		int sNaxis1 = tempHeader.getIntValue("NAXIS1");
				    		int sNaxis2 = tempHeader.getIntValue("NAXIS2");
				    		int sBitpix = 0;
				    		if ( ! zImage[images] ) {
				    	    	sBitpix = tempHeader.getIntValue("BITPIX", 0);
				    		} else {
				    	    	sBitpix = tempHeader.getIntValue("ZBITPIX", 0);
				    		}
				    		// Any difference cancels component handling; e.g. a 16-bit first
				    		// component followed by one with BITPIX -32 gives 16 != -32 and clears
				    		// both flags.
				    		if ( sNaxis1 != naxis1 | sNaxis2 != naxis2 | sBitpix != bitpix ) {
				    			allWellFormed = false;
				    			componentCheckNeeded = false;
				    		}
				    	}
			    	}
			    }
			}
					
			
			// Integer division truncates, e.g. 3,500,000 bytes gives "3".
			fileSizeMb = Long.toString( (fitsFileToLoad.length() / 1048576) );
			
			int naxis1 = 0;
			int naxis2 = 0;
			// planes starts at 1; getIntValue returns 0 for a missing key, which the
			// NAXIS3/ZNAXIS3 tests below rely on.
			int planes = 1;
			dimensions = new int[2];
	    	int loopCount = 0;
	    	// Dimension pass. For three matching 2-D components without NAXIS3, loopCount climbs
	    	// 1, 2, 3, so planes ends at 3 and dimensions come from the last component. A NAXIS3
	    	// value sets planes directly; with component handling on, the loop breaks before
	    	// dimensions are assigned for that HDU.
	    	for ( int head=0; head<imgSetFits.length; head++ ) {
	    		
	    		Header tempHeader = headers[head];
	    		
	    		if ( imageExtension[head] ) {
					if ( ! zImage[head] ) {
			    		naxis1 = tempHeader.getIntValue("NAXIS1");
			    		naxis2 = tempHeader.getIntValue("NAXIS2");
			    		if ( tempHeader.getIntValue("NAXIS3") != 0 ) {
			    			planes = tempHeader.getIntValue("NAXIS3");
			    			if ( componentCheckNeeded ) {
			    				break;
			    			}
			    		} else {
			    			loopCount++;
			    			planes = loopCount;
			    		}
			    		dimensions[0] = naxis1;
			    		dimensions[1] = naxis2;
			    	} else {
			    		naxis1 = tempHeader.getIntValue("ZNAXIS1");
			    		naxis2 = tempHeader.getIntValue("ZNAXIS2");
			    		if ( tempHeader.getIntValue("ZNAXIS3") != 0 ) {
			    			planes = tempHeader.getIntValue("ZNAXIS3");
			    			if ( componentCheckNeeded ) {
			    				break;
			    			}
			    		} else {
			    			loopCount++;
			    			planes = loopCount;
			    		}
			    		dimensions[0] = naxis1;
			    		dimensions[1] = naxis2;
			    	}
			    	// When the file is not three matching components, only the first image HDU
			    	// sets dimensions and planes.
			    	if ( ! allWellFormed ) {
			    		break;
			    	}
	    		}
	    	}
	    	
	    	
	    	// exposureTime =========================================================
	    	exposureTime = 0.0d;
	    	
	    	// EXPTIME is preferred over EXPOSURE within a header, and a later header with either
	    	// key overwrites an earlier one; headers with neither leave the value alone.
	    	for ( int head=0; head<imgSetFits.length; head++ ) {
	    		
	    		Header tempHeader = headers[head];
	    		
				if ( tempHeader.getDoubleValue("EXPTIME") != 0 ) {
					exposureTime = tempHeader.getDoubleValue("EXPTIME");

				} else if ( tempHeader.getDoubleValue("EXPOSURE") != 0 ) {
					// QHY and Stellina exposures are in ms, others are in seconds
					exposureTime = tempHeader.getDoubleValue("EXPOSURE");
					// These two checks divide a millisecond EXPOSURE by 1000 for the camera and
					// instrument names matched below, e.g. 30000 becomes 30.0.
					if ( tempHeader.getStringValue("CAMERA") != null) {
						if ( tempHeader.getStringValue("CAMERA").toUpperCase().contains("QHY") ) {
							exposureTime = (exposureTime/1000d);
						}
					}
					if ( tempHeader.getStringValue("INSTRUME") != null) {
						if ( tempHeader.getStringValue("INSTRUME").toUpperCase().contains("STELLINA") ) {
							exposureTime = (exposureTime/1000d);
						}
					}
				}
	    	}
	    	
	    	
	    	// Gain =====================================================	    	
	    	gain = 0d;
	    	
	    	// Within each header the first key found among GAIN, EGAIN, ISO, ISOSPEED is used; a
	    	// later header can overwrite it, and ISO comment cards in the card scan can too.
	    	for ( int head=0; head<imgSetFits.length; head++ ) {
	    		
	    		Header tempHeader = headers[head];
	    		
	    		if ( tempHeader.containsKey("GAIN") ) {
	    			gain = tempHeader.getDoubleValue("GAIN");
	    		} else if ( tempHeader.containsKey("EGAIN") ) {
	    			gain = tempHeader.getDoubleValue("EGAIN");
	    		} else if ( tempHeader.containsKey("ISO") ) {
	    			gain = tempHeader.getDoubleValue("ISO");
	    		} else if ( tempHeader.containsKey("ISOSPEED") ) {
	    			gain = tempHeader.getDoubleValue("ISOSPEED");
	    		}
	    		
	    		// GAINRAW takes precedence over the other gain headers, so check it last
	    		if ( tempHeader.containsKey("GAINRAW") ) {
	    			gain = tempHeader.getDoubleValue("GAINRAW");
	    		}
	    	}
	    	

	    	
	    	// filter : FILTER  // FILTNUM... FILT-N // FILTER-N
	    	for ( int head=0; head<imgSetFits.length; head++ ) {
	    		
	    		Header tempHeader = headers[head];
	    		
	    		// FILTER gives the base value; FILT-n cards below replace it when FILTNUM is set
	    		// and at least one of them exists.
	    		if ( tempHeader.getStringValue("FILTER") != null ) {
	    			filter = tempHeader.getStringValue("FILTER");
	    		}
	    		
	    		// initializing
	    		int filtNum = 0;
	    		
		    	// FILTNUM is the count of numbered filter cards; e.g. FILTNUM = 3 with FILT-1 'R',
		    	// FILT-2 'G', FILT-3 'B' yields "R G B".
		    	if ( tempHeader.getIntValue("FILTNUM") != 0 ) {
		    		filtNum = tempHeader.getIntValue("FILTNUM");
		    	}
		    	
	    		boolean isSet = false;
	    		if ( filtNum != 0 ) {
	    			for ( int n=0; n<filtNum; n++ ) {
	    				String filtKey = "FILT-" + (n+1);
		    			if ( tempHeader.getStringValue(filtKey) != null ) {
		    				if ( n == 0 ) {
		    					filter = tempHeader.getStringValue(filtKey);
		    				} else {
		    					filter = filter + " " + tempHeader.getStringValue(filtKey);
		    				}
		    				isSet = true;
		    			}
	    			}
	    			// Falls back to FILTER-n cards only when no FILT-n card was found, reading at
	    			// most nine of them.
	    			if ( ! isSet ) {
	    				// at most 9 FILTER-N entries
	    				if ( filtNum > 9 ) {
	    					filtNum = 9;
	    				}
	    				for ( int n=0; n<filtNum; n++ ) {
		    				String filtKey = "FILTER-" + (n+1);
			    			if ( tempHeader.getStringValue(filtKey) != null ) {
			    				if ( n == 0 ) {
			    					filter = tempHeader.getStringValue(filtKey);
			    				} else {
			    					filter = filter + " " + tempHeader.getStringValue(filtKey);
			    				}
			    			}
		    			}
	    			}
	    		}
	    		

    			// INSTRUME wins over CAMERA in the same header; a later header with either
    			// overwrites an earlier one.
    			if ( tempHeader.getStringValue("INSTRUME") != null ) {
    				camera = tempHeader.getStringValue("INSTRUME");
    			} else if ( tempHeader.getStringValue("CAMERA") != null ) {
    				camera = tempHeader.getStringValue("CAMERA");
    			}
    			
	    		
	    		if ( tempHeader.getStringValue("DATE-OBS") != null ) {
	    			dateObs = tempHeader.getStringValue("DATE-OBS");
	    		}
	    		
	    		
	    		// Only one frame type is taken per header, reduction maps first, then calibration,
	    		// then stacking; load sets the three flags to true and never back to false.
	    		if ( tempHeader.getStringValue("REJ-MAP") != null ) {
	    			reductionMap = true;
	    			frameType = tempHeader.getStringValue("REJ-MAP");
	    		} else if ( tempHeader.getStringValue("NOR-MAP") != null ) {
	    			reductionMap = true;
	    			frameType = tempHeader.getStringValue("NOR-MAP");	
	    		} else if ( tempHeader.getStringValue("WEI-MAP") != null ) {
	    			reductionMap = true;
	    			frameType = tempHeader.getStringValue("WEI-MAP");
	    		
	    		} else if ( tempHeader.getStringValue("CALFRAME") != null ) {
	    			calibrationFrame = true;
	    			frameType = tempHeader.getStringValue("CALFRAME");

	    		} else if ( tempHeader.getStringValue("STACK") != null ) {
	    			stacked = true;
	    			frameType = tempHeader.getStringValue("STACK");
	    		} else if ( tempHeader.getStringValue("INTEGRAT") != null ) {
	    			stacked = true;
	    			frameType = tempHeader.getStringValue("INTEGRAT");
	    		}
	    		if ( tempHeader.getStringValue("CFAIMAGE") != null ) {	// Bayer Matrix
	    			bayerPattern =  tempHeader.getStringValue("CFAIMAGE");
	    		}
	    		
	    		
	    		// Card scan: each card is turned into its text form and matched with contains, so
	    		// a key name appearing anywhere in a card, including a value or comment, triggers
	    		// that branch. Values found here are applied after the key-based passes above and
	    		// can override them.
	    		Cursor it2 = tempHeader.iterator();
	    		
	    		
	    		while ( it2.hasNext() ) {
	    			
	    			String comment = ((HeaderCard) it2.next()).toString();
	    			
	    			// Text fallback for the filter. The value after '=' is cut between its first
	    			// and last quote if quoted, else before a '/', else trimmed; e.g. "FILTER  =
	    			// 'Red   ' / name" yields "Red".
	    			if ( filter == null ) {
		    			if ( comment.contains("FILTER") ) {
		    				filter = comment.substring(comment.indexOf("=")+1);
			    			if ( filter.contains("'") ) {
			    				filter = filter.substring( (filter.indexOf("\'")+1), filter.lastIndexOf("\'") ).trim();
			    			} else if ( filter.contains("/") ) {
			    				// some fits have also a '/' mark at the end... replace that.
			    				filter = filter.substring(0, filter.indexOf("/")).trim();
			    			} else {
			    				// some fits lack the '\'' characters around their string values
			    				filter = filter.trim();
			    			}
		    			}
	    			}
	    			
	    			// INSTRUME text is tried before CAMERA text, matching the priority of the key
	    			// lookup above.
	    			if ( camera == null ) {
		    			if ( comment.contains("INSTRUME") ) {
		    				camera = comment.substring(comment.indexOf("=")+1);
		    				if ( camera.contains("'") ) {
		    					camera = camera.substring( (camera.indexOf("\'")+1), camera.lastIndexOf("\'") ).trim();
			    			} else if ( camera.contains("/") ) {
			    				// some fits have also a '/' mark at the end... replace that.
			    				camera = camera.substring(0, camera.indexOf("/")).trim();
			    			} else {
			    				// some fits lack the '\'' characters around their string values
								camera = camera.trim();
			    			}
		    			}
	    			}
	    			if ( camera == null ) {
		    			if ( comment.contains("CAMERA") ) {
		    				camera = comment.substring(comment.indexOf("=")+1);
		    				if ( camera.contains("'") ) {
		    					camera = camera.substring( (camera.indexOf("\'")+1), camera.lastIndexOf("\'") ).trim();
			    			} else if ( camera.contains("/") ) {
			    				// some fits have also a '/' mark at the end... replace that.
			    				camera = camera.substring(0, camera.indexOf("/")).trim();
			    			} else {
			    				// some fits lack the '\'' characters around their string values
								camera = camera.trim();
			    			}
		    			}
	    			}
	    			
	    			if ( camera == null) {
		    			// Takes everything after the first ':' in the card, trimmed.
		    			if ( comment.contains("COMMENT Camera Model") ) {
		    				camera = comment.substring(comment.indexOf(":")+1).trim();
		    			}
	    			}
	    			// Skips the ':' and the space after it, parses the text as a US-locale "EEE
	    			// MMM d HH:mm:ss yyyy" date and stores it as "yyyy:MM:dd HH:mm:ss"; this
	    			// overrides any DATE-OBS found earlier. If parsing fails the raw text is kept,
	    			// trimmed.
	    			if ( comment.contains("COMMENT Capture Time") ) {
	    				String dateS = comment.substring(comment.indexOf(":")+2);
	    				
	    				SimpleDateFormat sdfTemp = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US );
	    				Date d = null;
	    				
	    				try {
	    					d  = sdfTemp.parse(dateS);
	    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	    					dateObs = sdf.format(d);
	    					d = null;
	    					sdf = null;
	    				} catch (ParseException e) {
	    					dateObs = dateS.trim();
	    				}
	    				dateS = null;
	    				sdfTemp = null;
	    			}
	    			// Cuts the character before the first 's' and everything after it to drop "
	    			// sec". E.g. " 1/125 sec" becomes "1/125", which the fraction branch turns
	    			// into 1.0 / 125 = 0.008.
	    			if ( comment.contains("COMMENT Shutter Speed") ) {
	    				String shutterSpeed = comment.substring(comment.indexOf(":")+1);
	    				if ( shutterSpeed.contains("sec") ) {
	    					shutterSpeed = shutterSpeed.substring(0, shutterSpeed.indexOf("s")-1);
	    				}
	    				shutterSpeed = shutterSpeed.trim();
	    				try {
	    					if ( shutterSpeed.contains("/") ) {
	    						// fractional speeds such as "1/125"
	    						exposureTime = Double.valueOf(shutterSpeed.substring(0, shutterSpeed.indexOf("/")).trim()) / Double.valueOf(shutterSpeed.substring(shutterSpeed.indexOf("/")+1).trim());
	    					} else {
	    						exposureTime = Double.valueOf(shutterSpeed);
	    					}
	    				} catch (NumberFormatException e) {
	    					// unreadable value: keep the exposure found before
	    				}
	    			}
	    			// ISO
	    			if ( comment.contains("COMMENT ISO") ) {
	    				String iso = comment.substring(comment.indexOf(":")+1);
	    				try {
	    					gain = Double.valueOf( iso.trim() );
	    				} catch (NumberFormatException e) {
	    					String isoTmp = comment.substring(comment.indexOf("ISO")+3);
	    					try {
	    						gain = Double.valueOf( isoTmp.trim() );
	    					} catch (NumberFormatException e1) {
	    						// no ISO set
	    						gain = 0d;
	    					}
	    				}
	    			}

	    			
	    			// Text fallback, only when neither DATE-OBS nor a capture-time comment has set
	    			// a date.
	    			if ( dateObs == null ) {
		    			if ( comment.contains("DATE-OBS") ) {
		    				dateObs = comment.substring(comment.indexOf("=")+1);
		    			
			    			if ( dateObs.contains("'") ) {
			    				dateObs = dateObs.substring( (dateObs.indexOf("\'")+1), dateObs.lastIndexOf("\'") ).trim();
			    			} else if ( dateObs.contains("/") ) {
			    				// some fits have also a '/' mark at the end... replace that.
			    				dateObs = dateObs.substring(0, dateObs.indexOf("/")).trim();
			    			} else {
			    				// some fits lack the '\'' characters around their string values
			    				dateObs = dateObs.trim();
			    			}
		    			}
	    			}
	    			// A quoted value has its commas dropped, so 'R,G,G,B' becomes "RGGB"; an
	    			// unquoted value is kept as the whole text after '=', trimmed.
	    			if ( comment.contains("CFAPAT") ) {
	    				bayerPattern = comment.substring(comment.indexOf("=")+1);
		    			if ( bayerPattern.contains("'") ) {
		    				bayerPattern = bayerPattern.substring( (bayerPattern.indexOf("\'")+1), bayerPattern.lastIndexOf("\'") ).trim();
		    				// drop comma separators
		    				bayerPattern = (bayerPattern.contains(",") ? bayerPattern.replace(",", "") : bayerPattern);
		    			} 
		    			bayerPattern = bayerPattern.trim();
	    			}
	    			// only accepted when it names a known bayer pattern
		    		if ( comment.contains("COLORTYP") ) {
		    			String colorType = comment.substring(comment.indexOf("=")+1);
		    			if ( colorType.contains("'") ) {
		    				colorType = colorType.substring( (colorType.indexOf("\'")+1), colorType.lastIndexOf("\'") ).trim();
		    				// drop comma separators
		    				colorType = (colorType.contains(",") ? colorType.replace(",", "") : colorType);
		    			} 
		    			// The match ignores case but the stored value keeps the case found in the
		    			// card.
		    			if ( (colorType.toUpperCase().contains("RGGB") | colorType.toUpperCase().contains("GBRG") | colorType.toUpperCase().contains("BGGR") | colorType.toUpperCase().contains("GRBG"))) {
			    			bayerPattern = colorType.trim();
		    			}
		    		}
		    		// either a bayer pattern, or a validity flag combined with XBAYROFF / YBAYROFF
		    		if ( comment.contains("BAYERPAT") ) {
		    			String bayerPat = comment.substring(comment.indexOf("=")+1);
		    			if ( bayerPat.contains("'") ) {
		    				bayerPat = bayerPat.substring( (bayerPat.indexOf("\'")+1), bayerPat.lastIndexOf("\'") ).trim();
		    				// drop comma separators
		    				bayerPat = (bayerPat.contains(",") ? bayerPat.replace(",", "") : bayerPat);
		    			} 
		    			
		    			if ( (bayerPat.toUpperCase().contains("RGGB") | bayerPat.toUpperCase().contains("GBRG") | bayerPat.toUpperCase().contains("BGGR") | bayerPat.toUpperCase().contains("GRBG"))) {
			    			bayerPattern = bayerPat.trim();
		    			} else {
		    				// "INVALID"  "VALID"  "TRUE"  "FALSE"
		    				if ( bayerPat.toUpperCase().contains("INVALID") ) {
		    					bayerPattern = "no";
		    				} else if ( bayerPat.toUpperCase().contains("VALID") | bayerPat.toUpperCase().contains("TRUE") ) {
		    					// The offsets are looked up across every header, the last non-zero
		    					// value of each winning. The 2x2 cell shifts as (0,0) RGGB, (1,0)
		    					// GRBG, (0,1) GBRG, (1,1) BGGR; any other pair leaves bayerPattern
		    					// unchanged.
		    					int Xbayroff = 0;
		    					int Ybayroff = 0;
		    					// search the offsets in every header
		    					for ( int otherHead=0; otherHead<imgSetFits.length; otherHead++ ) {
		    						
		    			    		Header theTempHeader = headers[otherHead];
		    			    		if ( theTempHeader.getIntValue("XBAYROFF") != 0 ) {
		    			    			Xbayroff = theTempHeader.getIntValue("XBAYROFF");
		    			    		}
		    			    		if ( theTempHeader.getIntValue("YBAYROFF") != 0 ) {
		    			    			Ybayroff  = theTempHeader.getIntValue("YBAYROFF");
		    			    		}
		    					}
		    					if ( (Xbayroff==0 && Ybayroff==0) ) {
		    						bayerPattern = "RGGB";
		    					} else if ( (Xbayroff==1 && Ybayroff==0) )  {
		    						bayerPattern = "GRBG";
		    					} else if ( (Xbayroff==0 && Ybayroff==1) )  {
		    						bayerPattern = "GBRG";
		    					} else if ( (Xbayroff==1 && Ybayroff==1) )  {
		    						bayerPattern = "BGGR";
		    					}
		    				}
		    			}
		    		}
		    		
		    		// Any card whose text contains "BG" triggers this, but values are read from
		    		// the BG keys themselves. planes here comes from the dimension pass, before
		    		// the CTYPE3 check below can change it.
		    		if ( comment.contains("BG") ) {
		    			// GHS output
		    			if ( planes == 1 ) {
		    				if ( tempHeader.getDoubleValue("BG")  != 0) {
			    				backgrounds = new double[1];
				    			backgrounds[0] = tempHeader.getDoubleValue("BG");		    					
		    				}
		    			} else if ( planes == 3 ) {
		    				if ( tempHeader.getDoubleValue("BG-1")  != 0) {
			    				backgrounds = new double[4];
			    				backgrounds[0] = tempHeader.getDoubleValue("BG-1");
				    			backgrounds[1] = tempHeader.getDoubleValue("BG-2");
				    			backgrounds[2] = tempHeader.getDoubleValue("BG-3");
				    			backgrounds[3] = tempHeader.getDoubleValue("BG-L");		    					
		    				}
		    			}
		    		}
		    		if ( comment.contains("NOISE") ) {
		    			// GHS output
		    			if ( planes == 1 ) {
		    				if ( tempHeader.getDoubleValue("NOISE")  != 0) {
			    				noise = new double[1];
			    				noise[0] = tempHeader.getDoubleValue("NOISE");		    					
		    				}
		    			} else if ( planes == 3 ) {
		    				if ( tempHeader.getDoubleValue("NOISE-1")  != 0) {
			    				noise = new double[4];
			    				noise[0] = tempHeader.getDoubleValue("NOISE-1");
				    			noise[1] = tempHeader.getDoubleValue("NOISE-2");
				    			noise[2] = tempHeader.getDoubleValue("NOISE-3");
				    			noise[3] = tempHeader.getDoubleValue("NOISE-L");		    					
		    				}
		    			}
		    		}
	    		}
	    	}

	    	
			//if ROWORDER == 'BOTTOM-UP' -> 		GBRG -> RGGB		RGGB -> GBRG	BGGR -> GRBG	GRBG -> BGGR
	    	// same flip when SWCREATE   = 'SharpCap' and no ROWORDER
	    	for ( int head=0; head<imgSetFits.length; head++ ) {
	    		
	    		// Flipping rows swaps the two rows of each 2x2 Bayer cell: RGGB's rows "RG","GB"
	    		// reversed give "GB","RG", i.e. GBRG, and BGGR pairs with GRBG the same way.
	    		// ROWORDER takes priority per header; only the four exact upper-case patterns are
	    		// swapped, so "no" or lower-case values pass through.
	    		Header tempHeader = headers[head];
	    		
	    		// this has priority over everything else
	    		if ( tempHeader.getStringValue("ROWORDER") != null ) {
	    			rowOrder = tempHeader.getStringValue("ROWORDER");
	    			// TOP-DOWN -> nothing to do
	    			if (!rowOrder.toUpperCase().contains("TOP-DOWN")) {
	    				// bottomUp
	    				if ( rowOrder.toUpperCase().contains("BOTTOM-UP")) {
					    	if ( "GBRG".equals(bayerPattern) ) {
					    		// GBRG -> RGGB
					    		bayerPattern = "RGGB";
					    	} else if ( "RGGB".equals(bayerPattern) ) {
					    		// RGGB -> GBRG
					    		bayerPattern = "GBRG";
					    	} else if ( "BGGR".equals(bayerPattern) ) {
					    		// BGGR -> GRBG
					    		bayerPattern = "GRBG";
					    	} else if ( "GRBG".equals(bayerPattern) ) {
					    		// GRBG -> BGGR
					    		bayerPattern = "BGGR";
					    	}
	    				}
	    			}
	    			
	    		} else if ( tempHeader.getStringValue("SWCREATE") != null ) {
	    			// Without a ROWORDER card, a SWCREATE value containing the name tested below
	    			// is given the bottom-up flip.
	    			if ( tempHeader.getStringValue("SWCREATE").toUpperCase().contains("SHARPCAP") ) {
				    	if ( "GBRG".equals(bayerPattern) ) {
			    			// GBRG -> RGGB
			    			bayerPattern = "RGGB";
			    		} else if ( "RGGB".equals(bayerPattern) ) {
			    			// RGGB -> GBRG
			    			bayerPattern = "GBRG";
			    		} else if ( "BGGR".equals(bayerPattern) ) {
			    			// BGGR -> GRBG
			    			bayerPattern = "GRBG";
			    		} else if ( "GRBG".equals(bayerPattern) ) {
			    			// GRBG -> BGGR
			    			bayerPattern = "BGGR";
			    		}
	    			}
	    		}
	    	}
	    	

	    	
	    	// null if everything else failed.
	    	if ( camera == null ) {
	    		// Marker string used when no camera name was found in any key or card.
	    		camera = "notAvailable";
	    	}
	    	
	    	// Rebuilt only for headers whose CAMERA matches the name below and that carry both
	    	// DATE and TIME. A slash date in month/day/year order becomes year-month-day; a dash
	    	// date's three fields are written in reverse order; single-digit parts get a leading
	    	// zero, and " " plus TIME is appended. Any exception, such as a missing second
	    	// separator making substring fail, leaves "not supported".
	    	if ( dateObs == null ) {
	    		// init var
	    		dateObs = "N/A";
	    		// try to recuperate the date
	    		
	    		try {
	    			
			    	for ( int head=0; head<imgSetFits.length; head++ ) {
			    		
			    		Header tempHeader = headers[head];
			    		
			    		if ( tempHeader.getStringValue("CAMERA") != null ) {
				    		if ( tempHeader.getStringValue("CAMERA").toUpperCase().contains("QHY") ) {
				    			if ( tempHeader.getStringValue("DATE") != null ) {
				    				if ( tempHeader.getStringValue("TIME") != null ) {
				    					// 2022-05-05-17:50:45
				    					// 4/15/2023
				    					// 2023-4-15
				    					String time = tempHeader.getStringValue("TIME");
				    					String date = tempHeader.getStringValue("DATE");
				    					int separatorPos = date.indexOf("-");
				    					if ( separatorPos == -1 ) {
				    						// might be this 4/15/2023 instead
				    						separatorPos = date.indexOf("/");
				    						if ( separatorPos == -1 ) {
					    						dateObs = "N/A";
				    						} else {
				    							
				    		    				String theMonth = date.substring(0, separatorPos);
				    		    				if ( theMonth.length() == 1 ) {
				    		    					theMonth = "0"+ theMonth;
				    		    				}
				    		    				int separatorPos2 = date.indexOf("/", (separatorPos+1) );
				    		    				String theDay = date.substring( (separatorPos+1), separatorPos2 );
				    		    				if ( theDay.length() == 1 ) {
				    		    					theDay = "0"+ theDay;
				    		    				}
				    		    				String theYear = date.substring( (separatorPos2+1) );
				    		    				date = theYear + "-" + theMonth + "-" + theDay;
				    							theDay = null;
				    							theMonth = null;
				    							theYear = null;
				    					    	dateObs = date +" "+ time;
												date = null;
												time = null;
				    						}
				    					} else {
				    						String year = date.substring(0, separatorPos);
				    						if ( year.length() == 1 ) {
				    							year = "0"+year;
			    		    				}
				    						int separatorPos2 = date.indexOf("-", (separatorPos+1) );
				    						String month = date.substring( separatorPos+1, separatorPos2 );
				    						if ( month.length() == 1 ) {
				    							month = "0"+month;
			    		    				}
				    						String day = date.substring( (separatorPos2+1) );
				    		    			date = day + "-" + month + "-" + year;
				    		    			year = null;
				    		    			day = null;
				    		    			month = null;
				    		    	    	dateObs = date +" "+ time;
				    						date = null;
				    						time = null;
				    					}
				    				}
				    			}
				    		}
			    		}
			    	}
	    		} catch (Exception e) {
	    			dateObs = "not supported";
	    		}
	    		
	    	}
	    	
    		
	    	// Takes the absolute BITPIX or ZBITPIX, since negative values in FITS mean floating
	    	// point, so -32 reads as 32. The last image HDU's depth is used, or the first when the
	    	// file is not three matching components; headerCount > 0 guarantees at least one is
	    	// set.
	    	format = "";
	    	int theBitpix = -1;
	    	for ( int head=0; head<imgSetFits.length; head++ ) {
	    		
	    		Header tempHeader = headers[head];
	    		
	    		if ( imageExtension[head] ) {
					if ( ! zImage[head] ) {
						theBitpix = Math.abs(tempHeader.getIntValue("BITPIX"));
	    			} else {
	    				theBitpix = Math.abs(tempHeader.getIntValue("ZBITPIX"));
			    	}
					if ( ! allWellFormed ) {
						break;
					}
	    		}
	    	}
	    	// round down to the nearest standard bit depth
			if ( theBitpix > 8 && theBitpix < 16 ) {
				theBitpix = 8;
			} else if ( theBitpix > 16 && theBitpix < 32 ) {
				theBitpix = 16;
			} else if ( theBitpix > 32 && theBitpix < 64 ) {
				theBitpix = 32;
			}
	    	
	    	
	    	// Runs before the CTYPE3 check, so a file forced back to one plane there still keeps
	    	// "no" as its pattern.
	    	if ( planes > 1 ) {
	    		// several planes, so no bayer pattern
	    		bayerPattern = "no";
	    	}

	    	// The last image HDU with CTYPE3 supplies the label used for multi-plane formats.
	    	String RGB = "RGB";
	    	for ( int head=0; head<imgSetFits.length; head++ ) {
	    		
	    		Header tempHeader = headers[head];
	    		
	    		if ( imageExtension[head] ) {
					if ( tempHeader.getStringValue("CTYPE3") != null ) {
						// third axis is a group number, not colour planes: force it to gray
						if ( tempHeader.getStringValue("CTYPE3").toUpperCase().equals("GROUP_NUMBER") ) {
							planes = 1;
						}
						RGB = tempHeader.getStringValue("CTYPE3");
	    			}
	    		}
	    	}
	    	
	    	// E.g. BITPIX 16 with three planes and no CTYPE3 gives "16b RGB"; BITPIX -32 with one
	    	// plane gives "32b GRAY".
	    	String theBpx = Integer.toString(theBitpix) + "b";
	    	if ( planes <= 1 ) {
	    		format = theBpx +" GRAY";
	    	} else {
	    		format = theBpx +" "+ RGB;
	    	}
	    	
	    	theBpx = null;
	    	
	    	// successful loading
	    	ret[0] = true;
	    	// ret[1] stays null on success; these closes run before the try-with-resources close
	    	// of fitsFile.
	    	fitsFile.close();
	    	f.close();
	   		f = null;
		
		} catch (FitsException e) {
			// Raised by the library when HDUs or headers cannot be parsed, even with the repair
			// settings above.
			textArea = new JTextArea();
			textArea.append("This fits file seems to be incomplete and/or corrupt !!!");
			ret[0] = false;
			ret[1] = textArea;
			textArea = null;
			return ret;
			
		} catch (IOException e2) {
			// Raised when the file cannot be opened or read.
			textArea = new JTextArea();
			textArea.append("IO error encountered while loading fits file");
			ret[0] = false;
			ret[1] = textArea;
			textArea = null;
			return ret;
		}
		
		// Reached only through the success path, since both catch blocks and the no-image check
		// return directly.
		return ret;
	}
	
	
}
