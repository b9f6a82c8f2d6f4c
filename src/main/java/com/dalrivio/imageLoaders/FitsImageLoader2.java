/*
 * Loads a FITS image into the shared settings slot array, turns its pixels into a BufferedImage
 * and, depending on the inherited option flags, calibrates, normalizes or background-neutralizes
 * it before handing the array to prepareTask. compute classifies each HDU as a plain image, a
 * tile-compressed image or neither. It then either converts the first image HDU alone or merges
 * three equally sized two-dimensional HDUs into one RGB image. Frames judged to be colour mosaics
 * are split into three bands with the chosen CFA pattern, processed, and rebuilt into a CFA image.
 * Heavy steps run on AstroPixelProcessor.primaryExecutor while compute blocks or polls, checks
 * isFailed between steps and returns null on failure.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.MonochromeCfaToThreeBandedRasterWorker;
import com.dalrivio.exceptionHandlers.FitsErrorHandler;
import com.dalrivio.exceptionHandlers.IOErrorHandler;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.fitsConvertors.FitsConvertTask;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.frameDetails.FrameDetailsLoader;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.RasterImageFactory;
import com.dalrivio.tools.ImageOps;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.image.compression.hdu.CompressedImageHDU;
import nom.tam.util.Cursor;
import nom.tam.util.FitsFile;

/**
 * Extends ImageLoadTask2 and uses its fields (settings, progress, inputFile and the option flags)
 * and its isFailed, setFailed and prepareTask methods; the only state this class adds is the
 * mosaic flag.
 */
final class FitsImageLoader2 extends ImageLoadTask2 {
	/**
	 * Prefix written before each header card in the text dump, so every card starts on a new line
	 * with "HDU", the 1-based HDU index and " - ". For example, the cards of the second HDU each
	 * begin "HDU2 - ".
	 */
	public static final String newLine = System.lineSeparator() + "HDU";
	/**
	 * Full-scale value of 8-bit data, 2^8 - 1 = 255, computed in double and cast; it becomes the
	 * image maximum in slot 23 after an 8-bit mosaic split.
	 */
	private static final short BYTE_LEVEL = (short) (Math.pow(2, 8F) - 1);
	/**
	 * Full-scale value of 16-bit data, 2^16 - 1 = 65535, stored in slot 23 after a 16-bit mosaic
	 * split.
	 */
	private static final int SHORT_LEVEL = (int) (Math.pow(2, 16F) - 1);
	/**
	 * Full-scale value of 32-bit integer data, 2^32 - 1 = 4294967295. It exceeds the int range,
	 * hence the long, and a double holds it exactly, so the cast loses nothing.
	 */
	private static final long INTEGER_LEVEL = (long) (Math.pow(2, 32F) - 1);
	/**
	 * Whether the current frame is handled as a single-plane colour mosaic. compute sets it from
	 * the inherited active flag, the reported pattern and several header tests, and it chooses
	 * between the two processing paths near the end.
	 */
	private boolean isBayer;
	
	/**
	 * Passes every argument unchanged and in the same order to ImageLoadTask2 and stores nothing
	 * itself, so a new option has to be added to both parameter lists in matching positions.
	 */
	public FitsImageLoader2(File file,
	                        double blackPoint,
	                        double whitePoint,
	                        double gamma,
	                        boolean nativeRender,
	                        String preStretchedFile,
	                        String stretchedFile,
	                        boolean runCosmeticCorrection,
	                        boolean runDarkFrameCalibration,
	                        boolean runFlatFrameCalibration,
	                        File darkFramePath,
	                        String darkFrameFile,
	                        boolean useDefectMap,
	                        File flatFramePath,
	                        String flatFrameFile,
	                        boolean subtractMasterBias,
	                        File masterBiasPath,
	                        String masterBiasFile,
	                        boolean debayerImage,
	                        File defectMapPath,
	                        String defectMapFile,
	                        boolean applyCfaSigmaReductionThresholds,
	                        Object[][][] linkedImage,
	                        int pos,
	                        Object[] sdArray,
	                        String outputDir,
	                        String calStatus,
	                        boolean shouldEqualizeFlat,
	                        boolean useWhiteBalance,
	                        boolean shouldStretch,
	                        double hlRange,
	                        double shRange,
	                        String sensorType,
	                        boolean shouldRestore,
	                        String binFactor,
	                        String formatType,
	                        String posHistoFormatted,
	                        String exposure,
	                        String shouldRotate,
	                        boolean longExposure,
	                        double gainValDouble,
	                        String convDarkFlat,
	                        boolean debilinearize,
	                        double[] multipliers,
	                        boolean isCapture,
	                        double[][] histFinal,
	                        double[][] overScanStats,
	                        boolean interCalibrate,
	                        double conversionRatio,
	                        boolean sigmaReject,
	                        double entropy,
	                        boolean inverse,
	                        double remapAmount,
	                        boolean denoised) {
		super(file, blackPoint, whitePoint, gamma, nativeRender, preStretchedFile,
				stretchedFile, runCosmeticCorrection,
				runDarkFrameCalibration, runFlatFrameCalibration, darkFramePath,
				darkFrameFile, useDefectMap, flatFramePath, flatFrameFile, subtractMasterBias,
				masterBiasPath, masterBiasFile, debayerImage, defectMapPath, defectMapFile,
				applyCfaSigmaReductionThresholds, linkedImage, pos, sdArray,
				outputDir,
				calStatus, shouldEqualizeFlat, useWhiteBalance, shouldStretch,
				hlRange, shRange, sensorType, shouldRestore, binFactor, formatType,
				posHistoFormatted, exposure, shouldRotate, longExposure, gainValDouble, convDarkFlat,
				debilinearize, multipliers, isCapture, histFinal, overScanStats, interCalibrate,
				conversionRatio, sigmaReject, entropy, inverse, remapAmount, denoised);
	}
	
	/**
	 * Returns null whenever loading fails or is interrupted, otherwise the result of prepareTask
	 * on the filled settings array. Progress moves through fixed milestones (19, 22, 25, 65, 75,
	 * 83, then 87 or 88), with polled stages filling the gaps, and ends at 100. BusyWait is
	 * suppressed because several stages poll a worker with 1 ms sleeps instead of blocking.
	 */
	@SuppressWarnings("BusyWait")
	@Override
	public Object[] compute() {
		if (isFailed()) return null;
		settings[16] = this.inputFile;
		settings[2] = 1;
		// The mosaic flag starts from the earlier check; inputFile keywords and the header tests below
		// can change it.
		isBayer = this.active;
		// lastProgress is the value last sent to the progress bar. Each later update is skipped
		// when the value is unchanged or AstroPixelProcessor.progressThrottle refuses it, and a
		// skipped update leaves lastProgress at the older value.
		int progress = 1, lastProgress = progress;
		this.progress.setProgress(progress);
		LightFrameCalibrator lightFrameCalibrator = null;
		ImageNormalizer normalizeImage;
		if (isFailed()) return null;
		// These FitsFactory and Header switches are static. They change parsing for every FITS
		// read in the process, not only for this inputFile.
		FitsFactory.setAllowHeaderRepairs(true);
		FitsFactory.setAllowTerminalJunk(true);
		Header.setParserWarningsEnabled(false);
		// The reading loop runs at most twice. isFirst selects a full read of all HDUs. After the
		// first pass isFirst is false, however that pass ended. doLoop is cleared on success, on
		// an IOException, or on a FitsException during the retry.
		boolean isFirst = true;
		boolean doLoop = true;
		while (doLoop) {
			
			
			// try-with-resources closes the file on every exit, including the many early returns
			// of null inside the body. The read buffer is 1024 * 512 = 524288 bytes.
			try (FitsFile fitsFile = new FitsFile(inputFile, "r", 1024 * 512)) {
				Fits fitsFits = new Fits(fitsFile);     // Read a FITS object from the stream
				// The first pass reads every HDU. Each pass opens a fresh stream from the start of
				// the file, so the retry reads only the first HDU through readHDU, and a file
				// whose later HDUs fail to parse can still yield its first one.
				BasicHDU<?>[] arrayOfBasicHDUs = isFirst ? fitsFits.read() : new BasicHDU[]{fitsFits.readHDU()};
				Header[] headers = new Header[arrayOfBasicHDUs.length];
				// headers[m] always belongs to arrayOfBasicHDUs[m], and every keyword lookup below
				// goes through this array rather than through the HDUs.
				for (int m = 0; m < arrayOfBasicHDUs.length; m++) headers[m] = FitsHelper.copyHeader(arrayOfBasicHDUs[m]);
				
				// Stop early if loading has failed
				if (isFailed()) return null;
				
				// Parallel per-HDU arrays indexed like arrayOfBasicHDUs. isCHDU marks
				// tile-compressed images, isIHDU marks any image HDU whether compressed or plain,
				// and naxis holds the axis lengths from getAxes.
				boolean[] isCHDU = new boolean[arrayOfBasicHDUs.length];
				boolean[] isIHDU = new boolean[arrayOfBasicHDUs.length];
				int[][] naxis = new int[arrayOfBasicHDUs.length][];
				// numColorImagesTotal stays -1 unless one of the counts is positive. Its final
				// value picks the conversion branch below: 1 converts a single HDU and 3 merges
				// three.
				int cHduTotal = 0, iHDUTotal = 0, numColorImagesTotal = -1;
				boolean containsAtLeastOneImageHDU = false;
				// isMono marks three two-dimensional planes that are to be merged into RGB.
				// sizeMismatch forces a fallback to loading a single image.
				boolean isMono = false, sizeMismatch = false;
				
				// Classifies each HDU in order and counts the compressed and plain images
				// separately; an HDU can land in only one of the two counts.
				try {
					
					//noinspection ForLoopReplaceableByForEach
					for (int m = 0; m < arrayOfBasicHDUs.length; m++) {
						isCHDU[m] = false;
						// An HDU whose getAxes returns null is skipped, keeps both flags false and
						// is not counted.
						naxis[m] = arrayOfBasicHDUs[m].getAxes();
						if (naxis[m] == null) continue;
						if (headers[m].containsKey("ZIMAGE")) {
							// getBooleanValue reads the logical value, so a header with ZIMAGE = F
							// falls through to the plain-image test below. A true value counts the
							// HDU as compressed and also flags it as an image, so every later
							// isIHDU test includes it.
							isCHDU[m] = headers[m].getBooleanValue("ZIMAGE");
							if (isCHDU[m]) {
								cHduTotal += 1;
								isIHDU[m] = true;
								containsAtLeastOneImageHDU = true;
							}
						}
						
						if (!isCHDU[m]) {
							// Among non-compressed HDUs, index 0 (the primary) counts as an image
							// whenever it has axes. An extension counts only when its XTENSION
							// value contains "IMAGE", so table extensions stay unflagged.
							if (m != 0) {
								if (headers[m].getStringValue("XTENSION") != null) {
									if (headers[m].getStringValue("XTENSION").contains("IMAGE")) {
										iHDUTotal += 1;
										isIHDU[m] = true;
										containsAtLeastOneImageHDU = true;
									}
								} else {
									isIHDU[m] = false;
								}
							} else {
								iHDUTotal += 1;
								isIHDU[m] = true;
								containsAtLeastOneImageHDU = true;
							}
						}
					}
				} catch (FitsException e) {
					// A FitsException from getAxes or a header lookup is reported and marks
					// failure; the check after the warning below then returns null.
					FitsErrorHandler.handleFitsReadError(e, inputFile);
					setFailed(true);
				}
				
				// Reached when no HDU was flagged as an image, which also happens after the
				// exception above. The warning dialog is shown and loading fails.
				if (!containsAtLeastOneImageHDU) {
					JTextArea warningTextArea = new JTextArea();
					warningTextArea.append(System.lineSeparator() + "This Fits inputFile doesn't seem to have an imageHDU" + System.lineSeparator());
					warningTextArea.append("or is locked by another process" + System.lineSeparator());
					new WarningDialog().showFileWarning(warningTextArea, inputFile);
					warningTextArea = null;
					setFailed(true);
				}
				
				if (isFailed()) return null;
				
				// Decides how many images to build. Exactly three compressed or three plain images
				// are a three-channel candidate only when every HDU with axes, image or not, is
				// two-dimensional. One, two or more than three images, or a three-image set with a
				// non-2-D member, set sizeMismatch so that one image is loaded instead. Example: a
				// 2-D primary plus two 2-D IMAGE extensions gives iHDUTotal 3 and isMono true.
				if ((cHduTotal == 3) | (iHDUTotal == 3)) {
					boolean condition = true;
					//noinspection ForLoopReplaceableByForEach
					for (int m = 0; m < naxis.length; m++) {
						if ((naxis[m] != null) && (naxis[m].length != 2)) condition = false;
					}
					if (condition) {
						isMono = true;
					} else {
						isMono = false;
						sizeMismatch = true;
					}
				} else if ((cHduTotal > 3) | (iHDUTotal > 3)) {
					sizeMismatch = true;
				} else if ((cHduTotal == 1) | (iHDUTotal == 1)) {
					sizeMismatch = true;
				} else if ((cHduTotal == 2) | (iHDUTotal == 2)) {
					sizeMismatch = true;
				}
				// A positive compressed count takes precedence over the plain count.
				if (cHduTotal > 0) {
					numColorImagesTotal = cHduTotal;
				} else if (iHDUTotal > 0) {
					numColorImagesTotal = iHDUTotal;
				}
				
				// The three-channel candidate survives only when every image HDU matches the first
				// one's NAXIS1, NAXIS2 and depth (ZBITPIX for compressed, BITPIX otherwise). The
				// first difference sets sizeMismatch and ends the scan. For example, three 4096 x
				// 4096 planes pass, but two of them plus one 2048 x 2048 plane fall back to a
				// single image.
				if (isMono) {
					int prevRowSize = 0, prevColSize = 0, prevBitPix = 0;
					boolean isFirstRow = true;
					//noinspection ForLoopReplaceableByForEach
					for (int m = 0; m < arrayOfBasicHDUs.length; m++) {
						if (!isIHDU[m]) continue;
						if (isFirstRow) {
							prevColSize = headers[m].getIntValue("NAXIS1");
							prevRowSize = headers[m].getIntValue("NAXIS2");
							// The first image HDU's size and depth become the reference for all
							// the others.
							if (!isCHDU[m]) prevBitPix = headers[m].getIntValue("BITPIX", 0);
							else prevBitPix = headers[m].getIntValue("ZBITPIX", 0);
							isFirstRow = false;
							continue;
						}
						int colSize = headers[m].getIntValue("NAXIS1");
						int rowSize = headers[m].getIntValue("NAXIS2");
						int bitPix = isCHDU[m] ? headers[m].getIntValue("ZBITPIX", 0) :
								headers[m].getIntValue("BITPIX", 0);
						if ((colSize != prevColSize) |
								(rowSize != prevRowSize) |
								(bitPix != prevBitPix)) {
							sizeMismatch = true;
							break;
						}
					}
				}
				// After any mismatch, only the first image HDU is converted.
				if (sizeMismatch) numColorImagesTotal = 1;
				
				// Builds a text dump that starts with the HDU count and lists every header card of
				// every HDU behind newLine and its index. isFailed is checked per card, so a
				// cancel during a long header returns at once.
				StringBuilder stringBuilder = new StringBuilder("FITS HDUs: " + arrayOfBasicHDUs.length);
				for (int i = 0; i < arrayOfBasicHDUs.length; i++) {
					//noinspection rawtypes
					Cursor c = headers[i].iterator();
					// i + 1 makes the printed HDU numbers start at 1.
					String prefix = newLine + (i + 1) + " - ";
					while (c.hasNext()) {
						if (isFailed()) return null;
						stringBuilder.append(prefix).append(c.next());
					}
				}
				// Slot 0 receives the whole dump as one String.
				settings[0] = stringBuilder.toString();
				stringBuilder = null;
				
				// Per-HDU conversion parameters. Non-image HDUs keep these defaults, with depth -1
				// and axis count -1 marking them as undetermined.
				int[] fitsBitPix = new int[arrayOfBasicHDUs.length];
				int[] fitsNaxis = new int[arrayOfBasicHDUs.length];
				double[] fitsBScale = new double[arrayOfBasicHDUs.length];
				double[] fitsBZero = new double[arrayOfBasicHDUs.length];
				for (int i = 0; i < arrayOfBasicHDUs.length; i++) {
					fitsBitPix[i] = -1;           // undetermined
					fitsNaxis[i] = -1;            // undetermined
					fitsBScale[i] = 1.0;          // default scale
					fitsBZero[i] = 0.0;           // default offset
				}
				
				// rowH ends as the header of the last image HDU. Every later keyword test
				// (PROGRAM, SOFTWARE, CALFRAME, STACK, INTEGRAT) and the header attached to
				// settings use it. It is never null past this loop, because loading already
				// stopped when no image HDU was found.
				Header rowH = null;
				// bitDepthRoundedUp is one flag for the whole file and is set if any image HDU's
				// depth was rounded up.
				boolean bitDepthRoundedUp = false;
				boolean isGS = false;
				for (int i = 0; i < arrayOfBasicHDUs.length; i++) {
					if (isIHDU[i]) {
						rowH = headers[i];
						// Plain images read BITPIX and NAXIS, compressed ones ZBITPIX and ZNAXIS,
						// because under the FITS tile-compression convention a compressed HDU's
						// own BITPIX and NAXIS describe the binary table that holds the tiles.
						// Both kinds read BSCALE and BZERO with the defaults 1.0 and 0.0. A
						// missing depth or axis count reads as 0.
						if (!isCHDU[i]) {
							fitsBitPix[i] = rowH.getIntValue("BITPIX", 0);
							fitsNaxis[i] = rowH.getIntValue("NAXIS", 0);
							fitsBScale[i] = rowH.getDoubleValue("BSCALE", 1.0);
							fitsBZero[i] = rowH.getDoubleValue("BZERO", 0.0);
						} else {
							fitsBitPix[i] = rowH.getIntValue("ZBITPIX", 0);
							fitsNaxis[i] = rowH.getIntValue("ZNAXIS", 0);
							fitsBScale[i] = rowH.getDoubleValue("BSCALE", 1.0);
							fitsBZero[i] = rowH.getDoubleValue("BZERO", 0.0);
						}
						// Non-standard integer depths are rounded up to the next container size,
						// for example 12 to 16, 24 to 32 and 48 to 64. bitDepthRoundedUp is set so the data
						// is widened after conversion. The standard values 8, 16, 32, 64, -32 and
						// -64 pass through unchanged.
						if ((fitsBitPix[i] > 8) & (fitsBitPix[i] < 16)) {
							fitsBitPix[i] = 16;
							bitDepthRoundedUp = true;
						} else if ((fitsBitPix[i] > 16) & (fitsBitPix[i] < 32)) {
							fitsBitPix[i] = 32;
							bitDepthRoundedUp = true;
						} else if ((fitsBitPix[i] > 32) & (fitsBitPix[i] < 64)) {
							fitsBitPix[i] = 64;
							bitDepthRoundedUp = true;
						}
						// A CTYPE3 of GROUP_NUMBER, compared in upper case, on any image HDU sets
						// isGS for the whole file; the flag is only passed on to FitsConvertTask.
						if (headers[i].getStringValue("CTYPE3") != null) {
							if (headers[i].getStringValue("CTYPE3").toUpperCase().equals("GROUP_NUMBER")) {
								isGS = true;
							}
						}
					}
				}
				// Exposure, gain, camera, dimensions, compression flag and colour space are read
				// from the inputFile by a separate loader. The calibrator below casts settings[17] and
				// settings[18] to Double.
				FrameDetailsLoader frameDetailsLoader = new FrameDetailsLoader();
				frameDetailsLoader.loadFrameDetails(inputFile, "FITS image");
				settings[17] = frameDetailsLoader.getExposure();
				settings[18] = frameDetailsLoader.getGain();
				settings[19] = frameDetailsLoader.getCameraMake();
				settings[20] = frameDetailsLoader.getCameraModel();
				settings[21] = frameDetailsLoader.getDimensions();
				settings[22] = frameDetailsLoader.getCompressed();
				settings[45] = frameDetailsLoader.getColorSpace();
				// The loader is reset once its values are copied into slots 17 to 22 and 45.
				frameDetailsLoader.reset();
				frameDetailsLoader = null;
				
				// isSiril is true when rowH's PROGRAM value, or failing that its SOFTWARE value,
				// contains the text tested, ignoring case. Like isGS, it is only passed on to the
				// converter.
				boolean isSiril = false;
				if (rowH.getStringValue("PROGRAM") != null && rowH.getStringValue("PROGRAM").toLowerCase().contains("siril")) {
					isSiril = true;
				} else if (rowH.getStringValue("SOFTWARE") != null && rowH.getStringValue("SOFTWARE").toLowerCase().contains("siril")) {
					isSiril = true;
				}
				// Milestone update, sent only when it differs from the last value sent and the
				// throttle allows it.
				if (19 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = 19;
					this.progress.setProgress(lastProgress);
				}
				
				if (isFailed()) return null;
				// RGGB is the pattern used when a mosaic is detected without a named pattern, for
				// instance when slot 22 reads "yes".
				String cfaPattern = "RGGB";
				// A mosaic flag set before this load overrides what the inputFile details report.
				if (isBayer) settings[22] = "yes";
				// Detect a bayer sensor from the reported pattern
				switch ((String) settings[22]) {
					// Slot 22 must hold a non-null String here, since a switch on a null String
					// throws NullPointerException. A named 2x2 or 4x4 pattern both marks the frame
					// as a mosaic and selects that pattern, while "yes" keeps RGGB. Any other
					// value leaves isBayer false, because a true flag has already turned slot 22
					// into "yes".
					case "yes" -> isBayer = true;
					case "RGGB" -> {
						isBayer = true;
						cfaPattern = "RGGB";
					}
					case "GBRG" -> {
						isBayer = true;
						cfaPattern = "GBRG";
					}
					case "BGGR" -> {
						isBayer = true;
						cfaPattern = "BGGR";
					}
					case "GRBG" -> {
						isBayer = true;
						cfaPattern = "GRBG";
					}
					case "RBGGGGBRGGGGRBGG" -> {
						isBayer = true;
						cfaPattern = "RBGGGGBRGGGGRBGG";
					}
					case "GBRGGBGRBGGRGBRG" -> {
						isBayer = true;
						cfaPattern = "GBRGGBGRBGGRGBRG";
					}
					case "GGGGBRGGGGRBGGGG" -> {
						isBayer = true;
						cfaPattern = "GGGGBRGGGGRBGGGG";
					}
					default -> {
					}
				}
				
				if (22 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = 22;
					this.progress.setProgress(lastProgress);
				}
				if (isFailed()) return null;
				// The task's bayerPattern, when it is one of the known names, replaces the pattern
				// found in the inputFile. Other values keep the earlier choice. This switch also
				// requires a non-null String.
				switch (targetName) {
					// Only cfaPattern changes here; isBayer is left alone, so a forced pattern
					// matters only for a frame already taken as a mosaic. Example: slot 22 "GBRG"
					// with targetName "BGGR" ends with BGGR.
					case "RGGB" -> cfaPattern = "RGGB";
					case "GBRG" -> cfaPattern = "GBRG";
					case "BGGR" -> cfaPattern = "BGGR";
					case "GRBG" -> cfaPattern = "GRBG";
					case "RBGGGGBRGGGGRBGG" -> cfaPattern = "RBGGGGBRGGGGRBGG";
					case "GBRGGBGRBGGRGBRG" -> cfaPattern = "GBRGGBGRBGGRGBRG";
					case "GGGGBRGGGGRBGGGG" -> cfaPattern = "GGGGBRGGGGRBGGGG";
				}
				// The test runs over every HDU that has axes, not only the image one. Example: a
				// single HDU holding a 3 x 2000 x 3000 cube has three axes, so it loads as an
				// ordinary image even when a pattern was reported.
				if ((cHduTotal == 1) | (iHDUTotal == 1)) {
					// A single image that is not two-dimensional cannot be a mosaic
					//noinspection ForLoopReplaceableByForEach
					for (int i0 = 0; i0 < naxis.length; i0++) {
						if ((naxis[i0] != null) && (naxis[i0].length != 2)) isBayer = false;
					}
				}
				// From here on, settings is the array that attachHeader returns, and every later
				// slot write goes to that array.
				settings = FitsHelper.attachHeader(settings, rowH);            //Attach header to Object[] settings array
				boolean isCalFile = false;
				// isCalFile is true only when CALFRAME equals AstroPixelProcessor.frameTypes[6]
				// exactly, including case.
				if (rowH.getStringValue("CALFRAME") != null) {
					isCalFile = rowH.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[6]);
				}
				// Slot 46 must hold a Boolean here; unboxing null would throw
				// NullPointerException.
				boolean debilinearize = (boolean) settings[46];
				if (isFailed()) return null;
				if (25 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = 25;
					this.progress.setProgress(lastProgress);
				}
				
				// Stacked and calibration frames are never treated as mosaics
				if (isBayer) {
					// A header whose STACK or INTEGRAT value equals frameTypes[10], or a
					// inputFile flagged by CALFRAME, is loaded without the CFA split.
					if (rowH.getStringValue("STACK") != null)
						if (rowH.getStringValue("STACK").equals(AstroPixelProcessor.frameTypes[10]))
							isBayer = false;
					if (rowH.getStringValue("INTEGRAT") != null)
						if (rowH.getStringValue("INTEGRAT").equals(AstroPixelProcessor.frameTypes[10]))
							isBayer = false;
					if (isCalFile) isBayer = false;
				}
				if (isFailed()) return null;
				// imageChannel receives the depth of the converted HDU, after rounding up, and
				// selects both the widening step and the mosaic branch. It stays -1 when no
				// conversion branch ran.
				int imageChannel = -1;
				// Convert the FITS pixel data to a BufferedImage
				if (numColorImagesTotal == 1) {
					// Converts only the first image HDU and then leaves the loop through the break
					// below.
					for (int i1 = 0; i1 < arrayOfBasicHDUs.length; i1++) {
						if (isIHDU[i1]) {
							Object pixels;
							if (isCHDU[i1]) {
								// A ZIMAGE HDU is cast to CompressedImageHDU and asImageHDU
								// decompresses its tiles. A failure there is reported and returns
								// null before getKernel is reached.
								CompressedImageHDU compressedImageHDU = (CompressedImageHDU) arrayOfBasicHDUs[i1];
								ImageHDU imageHDU = null;
								try {
									imageHDU = compressedImageHDU.asImageHDU();
								} catch (FitsException e) {
									FitsErrorHandler.handleFitsReadError(e, inputFile);
									setFailed(true);
								}
								if (isFailed()) return null;
								// getKernel supplies the raw pixel array, which FitsConvertTask
								// then scales with BZERO and BSCALE.
								pixels = imageHDU.getKernel();
								imageHDU = null;
							} else {
								pixels = arrayOfBasicHDUs[i1].getKernel();
							}
							// Applies BZERO and BSCALE during the conversion
							imageChannel = fitsBitPix[i1];
							// The conversion runs on the shared executor while this thread blocks
							// in get. Its first result is the BufferedImage for slot 1. Its
							// second, unboxed as a double, goes to slot 23, the slot that the
							// mosaic branches later overwrite with a full-scale level.
							FitsConvertTask converterWorker = new FitsConvertTask(pixels, fitsBZero[i1],
									fitsBScale[i1], fitsNaxis[i1], fitsBitPix[i1],
									true, isGS, isSiril, inputFile);
							Future<?> bufferedImageConversionWorker = AstroPixelProcessor.primaryExecutor.submit(converterWorker);
							try {
								Object[] results = (Object[]) bufferedImageConversionWorker.get();
								settings[1] = (BufferedImage) results[0];
								settings[23] = (double) results[1];
								if (65 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = 65;
									this.progress.setProgress(lastProgress);
								}
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								// An ExecutionException is shown as a module error before failing,
								// whereas interrupts and cancellations fail without a dialog.
								ModuleErrorDialog.showModuleError(e, "FitsConverter");
								setFailed(true);
							}
							pixels = null;
							if (isFailed()) return null;
							// NAXIS 2 marks the image GRAY and NAXIS 3 marks it RGB; any other
							// axis count leaves slot 3 as it was.
							if (fitsNaxis[i1] == 2) {
								settings[3] = "GRAY";
							} else {
								if (fitsNaxis[i1] == 3) {
									settings[3] = "RGB";
								}
							}
							break;
						}
					}
				} else if (numColorImagesTotal == 3) {
					// Three-plane merge. The kernels of the image HDUs fill pixels[0..2] in HDU
					// order, and compressed ones are decompressed first.
					Object[] pixels = new Object[3];
					int colorCounter = 0;
					double bZero = 0;
					double bScale = 1;
					for (int i2 = 0; i2 < arrayOfBasicHDUs.length; i2++) {
						if (isIHDU[i2]) {
							// Each pass overwrites these, so the BZERO, BSCALE and depth of the
							// last image HDU apply to all three planes. The size check above
							// guarantees equal depths but not equal scaling.
							bZero = fitsBZero[i2];
							bScale = fitsBScale[i2];
							imageChannel = fitsBitPix[i2];
							if (isCHDU[i2]) {
								CompressedImageHDU compressedImageHDU = (CompressedImageHDU) arrayOfBasicHDUs[i2];
								ImageHDU imageHDU = null;
								try {
									imageHDU = compressedImageHDU.asImageHDU();
								} catch (FitsException e) {
									FitsErrorHandler.handleFitsReadError(e, inputFile);
									setFailed(true);
								}
								if (isFailed()) return null;
								// Each decoded plane takes the next free slot, and colorCounter
								// advances only after a plane is stored.
								pixels[colorCounter] = imageHDU.getKernel();
								imageHDU = null;
								colorCounter += 1;
							} else {
								pixels[colorCounter] = arrayOfBasicHDUs[i2].getKernel();
								colorCounter += 1;
							}
						}
					}
					// FitsHelper.channelsFromArrays combines the three planes using the shared
					// depth. The converter then receives an axis count of 3 rather than any HDU's
					// own count.
					Object rgb = FitsHelper.channelsFromArrays(imageChannel, pixels);
					FitsConvertTask imageConversionWorker = new FitsConvertTask(rgb, bZero, bScale,
							3, imageChannel, true, isGS, isSiril, inputFile);
					Future<?> imageConvertWorkerOutput;
					// Clearing the local leaves the merged data referenced only by the conversion
					// task.
					rgb = null;
					imageConvertWorkerOutput = AstroPixelProcessor.primaryExecutor.submit(imageConversionWorker);
					try {
						Object[] results = (Object[]) imageConvertWorkerOutput.get();
						settings[1] = (BufferedImage) results[0];
						settings[23] = (double) results[1];
						if (65 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 65;
							this.progress.setProgress(lastProgress);
						}
					} catch (InterruptedException e) {
						setFailed(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError(e, "FitsConverter");
						setFailed(true);
					} catch (CancellationException e) {
						setFailed(true);
					}
					imageConvertWorkerOutput = null;
					if (isFailed()) return null;
					settings[3] = "RGB";
				}
				// Widen non-standard bit depths
				if (bitDepthRoundedUp) {
					// Runs only when some depth was rounded up. A depth rounded to 16 uses
					// converter mode 0 and one rounded to 32 uses mode 1, while a depth rounded to
					// 64 gets no widening. Example: BITPIX 12 becomes 16 and goes through mode 0.
					// The Future's value is discarded, so the converter can act only through the
					// settings array it was given.
					if (imageChannel == 16) {
						Future<?> imageObjectConverterWorkerOutput;
						ImageObjectConverter imageObjectConverterWorker =
								new ImageObjectConverter(settings, 0, 0.0, false, false);
						imageObjectConverterWorkerOutput = AstroPixelProcessor.primaryExecutor.submit(imageObjectConverterWorker);
						
						try {
							// Blocks until the widening finishes; only exceptions from get are
							// looked at.
							imageObjectConverterWorkerOutput.get();
						} catch (InterruptedException | CancellationException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ImageObjectConverterWorkerNew");
							setFailed(true);
						}
						imageObjectConverterWorkerOutput = null;
						if (isFailed()) return null;
					} else if (imageChannel == 32) {
						Future<?> imageObjectConverterWorkerOutput;
						ImageObjectConverter imageObjectConverterWorker =
								new ImageObjectConverter(settings, 1, 0.0, false, false);
						imageObjectConverterWorkerOutput = AstroPixelProcessor.primaryExecutor.submit(imageObjectConverterWorker);
						try {
							imageObjectConverterWorkerOutput.get();
						} catch (InterruptedException | CancellationException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ImageObjectConverterWorkerNew");
							setFailed(true);
						}
						imageObjectConverterWorkerOutput = null;
						if (isFailed()) return null;
					}
				}
				
				// The flag read from slot 46 rotates the converted image by 180 degrees before any
				// calibration or mosaic split.
				if (debilinearize) {
					BufferedImage flipImage = ImageOps.rotate180((BufferedImage) settings[1], true);
					settings[1] = null;
					// Slot 1 is cleared and then given the rotated image.
					settings[1] = flipImage;
					flipImage = null;
				}
				// Non-mosaic path: optional light-frame calibration, then either the image
				// normalizer or background neutralization, ending at progress 88.
				if (!isBayer) {
					if (isFailed()) return null;
					int[] isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
					settings[15] = isSelected;
					// The calibrator runs when any of these inherited flags is set; with all of
					// them clear the image goes straight on. Slots 18 and 17, filled from getGain
					// and getExposure, are cast to Double and must hold a Double or null.
					if (active | useFlatFrame | useCosmeticCorrection | autoStretch | saveOutput | linear | hasMask) {
						lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile,
								sensorType, outputFile, formatName, flatFile, binning, debayer, weights,
								pathSuffix, (Double) settings[18], (Double) settings[17], clipping, saveOutput,
								rotationAngle, linear, scaleFactor, hasMask, gamma, 1.0);
						Future<?> lightFrameCalibration = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
						try {
							// The calibrator object is kept so its scale factors can be read after
							// get returns; with debayer set they go to slot 42.
							lightFrameCalibration.get();
							if (debayer) {
								settings[42] = lightFrameCalibrator.getScaleFactors();
							}
						} catch (InterruptedException | CancellationException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
							setFailed(true);
						}
						if (isFailed()) return null;
					}
					if (isFailed()) return null;
					if (83 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
						lastProgress = 83;
						this.progress.setProgress(lastProgress);
					}
					// Slot 15 is pointed again at the same all-zero array before normalization.
					settings[15] = isSelected;
					// With extraSettings present, the normalizer's result replaces the whole
					// settings array. extraSettings[3] must be a Boolean and extraSettings[0] an
					// Object[][].
					if (extraSettings != null) {
						normalizeImage = new ImageNormalizer(settings, (Boolean) extraSettings[3],
								(Object[][]) extraSettings[0], frameIndex,
								demosaicMode, invert, false, null, null,
								0, 0, 0.0);
						// The Future returned by submit is discarded; the normalizer object itself
						// is polled with isDone and read with get.
						AstroPixelProcessor.primaryExecutor.submit(normalizeImage);
						while (!normalizeImage.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// An interrupt while waiting cancels the normalizer and returns
								// null at once, without marking the task failed.
								normalizeImage.cancel(true);
								normalizeImage = null;
								return null;
							}
							// Normalizer progress p maps to 83 + 0.05 p, so p = 60 shows 86 and
							// the whole stage spans 83 to 88.
							int intermediateProgress = (int) (normalizeImage.getProgress() * 0.05 + 83.0);
							if (intermediateProgress != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = intermediateProgress;
								this.progress.setProgress(lastProgress);
							}
						}
						
						try {
							settings = (Object[]) normalizeImage.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						if (isFailed()) {
							return null;
						}
						normalizeImage = null;
					} else if ((extraSettings == null) & invert) {
						// Without extraSettings, invert alone triggers background neutralization
						// of the current array. It is polled through its Future, and its own
						// progress field drives the same 83 + 0.05 p mapping.
						BackgroundNeutralizer normalizationWorker1 = new BackgroundNeutralizer(settings);
						Future<?> submit = AstroPixelProcessor.primaryExecutor.submit(normalizationWorker1);
						while (!submit.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// An interrupt only marks failure; the check right after cancels
								// the Future and returns null.
								setFailed(true);
							}
							if (isFailed()) {
								submit.cancel(true);
								normalizationWorker1 = null;
								return null;
							}
							
							int j = (int) (normalizationWorker1.progress.getProgress() * 0.05 + 83.0);
							if (j != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = j;
								this.progress.setProgress(lastProgress);
							}
						}
						
						// The neutralizer's result is discarded; only its effect on the settings
						// array it received is kept.
						try {
							submit.get();
						} catch (InterruptedException | CancellationException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
							setFailed(true);
						}
						normalizationWorker1 = null;
						submit = null;
						if (isFailed()) return null;
					}
					if (isFailed()) return null;
					// 88 ends the non-mosaic path; the final 100 is set after the loop.
					if (88 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
						lastProgress = 88;
						this.progress.setProgress(lastProgress);
					}
				} else {
					int width = ((BufferedImage) settings[1]).getWidth();
					int height = ((BufferedImage) settings[1]).getHeight();
					int evenHeight = height;
					int evenWidth = width;
					if ((width & 1) != 0) {
						evenWidth = evenWidth - 1;
					}
					if ((height & 1) != 0) {
						evenHeight = evenHeight - 1;
					}
					// Mosaic path. Each supported depth (8, 16, 32, -32, -64) runs the same
					// sequence: split the single-plane CFA raster into three bands with
					// cfaPattern, wrap it as an sRGB image, calibrate, normalize or neutralize,
					// and rebuild a CFA image. Any other depth, 64 for example, skips all of it
					// and keeps the converted image unprocessed.
					if (imageChannel == 8) {
						int bandCount = new int[]{0, 1, 2}.length;
						// The raster comes straight from the converted image in slot 1 and is
						// handed to the splitter.
						WritableRaster raster = ((BufferedImage) settings[1]).getRaster();
						// Turns the monochrome CFA raster into a three banded raster
						MonochromeCfaToThreeBandedRasterWorker rasterConverter = new MonochromeCfaToThreeBandedRasterWorker(raster, cfaPattern);
						AstroPixelProcessor.primaryExecutor.submit(rasterConverter);
						// The splitter object itself is polled every millisecond; the Future from
						// submit is not kept.
						while (!rasterConverter.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// An interrupt marks failure, and the following check cancels the
								// splitter and returns null.
								setFailed(true);
							}
							if (isFailed()) {
								rasterConverter.cancel(true);
								return null;
							}
							// Splitter progress p maps to 65 + 0.1 p, so p = 50 shows 70 and the
							// stage spans 65 to 75.
							int k = (int) (65.0 + 0.1 * rasterConverter.getProgress());
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						WritableRaster threeBandRaster = null;
						try {
							threeBandRaster = (WritableRaster) rasterConverter.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ConvertMonochromeCFAToThreeBandedRaster");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						if (isFailed()) return null;
						// Slot 1 now holds an sRGB image built on the three-band raster and slot 3
						// says RGB. Slot 23 gets 255, the 8-bit full scale, in place of the
						// converter's value.
						settings[1] = null;
						settings[1] = RasterImageFactory.createSRGBImage(threeBandRaster);
						settings[3] = "RGB";
						settings[23] = (double) BYTE_LEVEL;
						if (isFailed()) return null;
						if (75 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 75;
							this.progress.setProgress(lastProgress);
						}
						int[] isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						// Calibration runs on the three-band image with the same flags and
						// arguments as on the non-mosaic path.
						if (active | useFlatFrame | useCosmeticCorrection | autoStretch | saveOutput | linear | hasMask) {
							lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile,
									sensorType, outputFile, formatName, flatFile, binning, debayer, weights,
									pathSuffix, (Double) settings[18], (Double) settings[17], clipping, saveOutput,
									rotationAngle, linear, scaleFactor, hasMask, gamma, 1.0);
							Future<?> lightFrameCalibration = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
							try {
								lightFrameCalibration.get();
								if (debayer) {
									settings[42] = lightFrameCalibrator.getScaleFactors();
								}
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
								setFailed(true);
							}
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (83 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 83;
							this.progress.setProgress(lastProgress);
						}
						settings[15] = isSelected;
						// settings[21] now holds {width, height} of the three-band image,
						// replacing the dimensions reported by the inputFile details.
						int[] imageSize = new int[2];
						imageSize[0] = ((BufferedImage) settings[1]).getWidth();
						imageSize[1] = ((BufferedImage) settings[1]).getHeight();
						settings[21] = imageSize;          // Set remix image size.
						// The normalizer is set up exactly as on the non-mosaic path but now sees
						// the three-band image and its new size in slot 21.
						if (extraSettings != null) {
							normalizeImage = new ImageNormalizer(settings, (Boolean) extraSettings[3],
									(Object[][]) extraSettings[0], frameIndex,
									demosaicMode, invert, false, null, null,
									0, 0, 0.0);
							AstroPixelProcessor.primaryExecutor.submit(normalizeImage);
							while (!normalizeImage.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									// As before, an interrupt cancels the normalizer and returns
									// null without marking failure.
									normalizeImage.cancel(true);
									normalizeImage = null;
									return null;
								}
								// Here progress maps to 83 + 0.04 p, one point narrower than on
								// the non-mosaic path, so the stage ends at 87 where CFA
								// rebuilding takes over.
								int intermediateProgress = (int) (normalizeImage.getProgress() * 0.04 + 83.0);
								if (intermediateProgress != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = intermediateProgress;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								settings = (Object[]) normalizeImage.get();
							} catch (InterruptedException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
								setFailed(true);
							} catch (CancellationException e) {
								setFailed(true);
							}
							if (isFailed()) return null;
							normalizeImage = null;
						} else if ((extraSettings == null) & invert) {
							// Neutralization uses the same 83 to 87 span, driven by the worker's
							// own progress field.
							BackgroundNeutralizer normalizationWorker1 = new BackgroundNeutralizer(settings);
							Future<?> submit = AstroPixelProcessor.primaryExecutor.submit(normalizationWorker1);
							while (!submit.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									setFailed(true);
								}
								if (isFailed()) {
									submit.cancel(true);
									normalizationWorker1 = null;
									return null;
								}
								
								int j = (int) (normalizationWorker1.progress.getProgress() * 0.04 + 83.0);
								if (j != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = j;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								submit.get();
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
								setFailed(true);
							}
							normalizationWorker1 = null;
							submit = null;
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (87 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 87;
							this.progress.setProgress(lastProgress);
						}
						// Converts the three banded raster back to a CFA image
						CfaImageCreator cfaImageCreatorWorker = new CfaImageCreator((BufferedImage) settings[1]);
						AstroPixelProcessor.primaryExecutor.submit(cfaImageCreatorWorker);
						// CfaImageCreator reads the processed three-band image from slot 1. Its
						// progress p maps to 87 + 0.11 p, so p = 100 shows 98.
						while (!cfaImageCreatorWorker.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// An interrupt cancels the creator and returns null without
								// marking failure.
								cfaImageCreatorWorker.cancel(true);
								cfaImageCreatorWorker = null;
								return null;
							}
							int k = (int) (cfaImageCreatorWorker.getProgress() * 0.11 + 87.0);
							
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						
						try {
							// The rebuilt image goes into slot 1 without a cast. If get throws,
							// slot 1 keeps the three-band image until the failure return below.
							settings[1] = cfaImageCreatorWorker.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "CFAImageCreator");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						
						// A fresh all-zero array replaces slot 15 even after a failure, before the
						// check below returns.
						isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						isSelected = null;
						if (isFailed()) return null;
					} else if (imageChannel == 16) {
						// The 16-bit branch repeats the 8-bit sequence step for step; only the
						// level stored in slot 23 differs.
						int bandCount = new int[]{0, 1, 2}.length;
						WritableRaster raster = ((BufferedImage) settings[1]).getRaster();
						// Turns the monochrome CFA raster into a three banded raster
						MonochromeCfaToThreeBandedRasterWorker rasterConverter = new MonochromeCfaToThreeBandedRasterWorker(raster, cfaPattern);
						AstroPixelProcessor.primaryExecutor.submit(rasterConverter);
						while (!rasterConverter.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								setFailed(true);
							}
							if (isFailed()) {
								rasterConverter.cancel(true);
								return null;
							}
							int k = (int) (65.0 + 0.1 * rasterConverter.getProgress());
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						WritableRaster threeBandRaster = null;
						try {
							threeBandRaster = (WritableRaster) rasterConverter.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ConvertMonochromeCFAToThreeBandedRaster");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						if (isFailed()) return null;
						settings[1] = null;
						settings[1] = RasterImageFactory.createSRGBImage(threeBandRaster);
						settings[3] = "RGB";
						// 65535, the 16-bit full scale, replaces the converter's value.
						settings[23] = (double) SHORT_LEVEL;
						if (isFailed()) return null;
						if (75 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 75;
							this.progress.setProgress(lastProgress);
						}
						int[] isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						if (active | useFlatFrame | useCosmeticCorrection | autoStretch | saveOutput | linear | hasMask) {
							lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile,
									sensorType, outputFile, formatName, flatFile, binning, debayer, weights,
									pathSuffix, (Double) settings[18], (Double) settings[17], clipping, saveOutput,
									rotationAngle, linear, scaleFactor, hasMask, gamma, 1.0);
							Future<?> lightFrameCalibration = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
							try {
								lightFrameCalibration.get();
								if (debayer) {
									settings[42] = lightFrameCalibrator.getScaleFactors();
								}
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
								setFailed(true);
							}
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (83 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 83;
							this.progress.setProgress(lastProgress);
						}
						settings[15] = isSelected;
						// As in the 8-bit branch, the three-band image's width and height
						// overwrite slot 21 before normalization sees the array.
						int[] imageSize = new int[2];
						imageSize[0] = ((BufferedImage) settings[1]).getWidth();
						imageSize[1] = ((BufferedImage) settings[1]).getHeight();
						settings[21] = imageSize;          // Set remix image size.
						if (extraSettings != null) {
							normalizeImage = new ImageNormalizer(settings, (Boolean) extraSettings[3],
									(Object[][]) extraSettings[0], frameIndex,
									demosaicMode, invert, false, null, null,
									0, 0, 0.0);
							AstroPixelProcessor.primaryExecutor.submit(normalizeImage);
							while (!normalizeImage.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									normalizeImage.cancel(true);
									normalizeImage = null;
									return null;
								}
								int intermediateProgress = (int) (normalizeImage.getProgress() * 0.04 + 83.0);
								if (intermediateProgress != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = intermediateProgress;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								settings = (Object[]) normalizeImage.get();
							} catch (InterruptedException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
								setFailed(true);
							} catch (CancellationException e) {
								setFailed(true);
							}
							if (isFailed()) return null;
							normalizeImage = null;
						} else if ((extraSettings == null) & invert) {
							BackgroundNeutralizer normalizationWorker1 = new BackgroundNeutralizer(settings);
							Future<?> submit = AstroPixelProcessor.primaryExecutor.submit(normalizationWorker1);
							while (!submit.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									setFailed(true);
								}
								if (isFailed()) {
									submit.cancel(true);
									normalizationWorker1 = null;
									return null;
								}
								
								int j = (int) (normalizationWorker1.progress.getProgress() * 0.04 + 83.0);
								if (j != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = j;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								submit.get();
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
								setFailed(true);
							}
							normalizationWorker1 = null;
							submit = null;
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (87 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 87;
							this.progress.setProgress(lastProgress);
						}
						// Converts the three banded raster back to a CFA image
						CfaImageCreator cfaImageCreatorWorker = new CfaImageCreator((BufferedImage) settings[1]);
						AstroPixelProcessor.primaryExecutor.submit(cfaImageCreatorWorker);
						while (!cfaImageCreatorWorker.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								cfaImageCreatorWorker.cancel(true);
								cfaImageCreatorWorker = null;
								return null;
							}
							int k = (int) (cfaImageCreatorWorker.getProgress() * 0.11 + 87.0);
							
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						
						try {
							settings[1] = cfaImageCreatorWorker.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "CFAImageCreator");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						
						isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						isSelected = null;
						if (isFailed()) return null;
					} else if (imageChannel == 32) {
						// The 32-bit integer branch repeats the same sequence with INTEGER_LEVEL
						// as the stored level.
						int bandCount = new int[]{0, 1, 2}.length;
						WritableRaster raster = ((BufferedImage) settings[1]).getRaster();
						// Turns the monochrome CFA raster into a three banded raster
						MonochromeCfaToThreeBandedRasterWorker rasterConverter = new MonochromeCfaToThreeBandedRasterWorker(raster, cfaPattern);
						AstroPixelProcessor.primaryExecutor.submit(rasterConverter);
						while (!rasterConverter.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								setFailed(true);
							}
							if (isFailed()) {
								rasterConverter.cancel(true);
								return null;
							}
							int k = (int) (65.0 + 0.1 * rasterConverter.getProgress());
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						WritableRaster threeBandRaster = null;
						try {
							threeBandRaster = (WritableRaster) rasterConverter.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ConvertMonochromeCFAToThreeBandedRaster");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						if (isFailed()) return null;
						settings[1] = null;
						settings[1] = RasterImageFactory.createSRGBImage(threeBandRaster);
						settings[3] = "RGB";
						// 4294967295 is stored as a double, which represents it exactly.
						settings[23] = (double) INTEGER_LEVEL;
						if (isFailed()) return null;
						if (75 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 75;
							this.progress.setProgress(lastProgress);
						}
						int[] isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						if (active | useFlatFrame | useCosmeticCorrection | autoStretch | saveOutput | linear | hasMask) {
							lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile,
									sensorType, outputFile, formatName, flatFile, binning, debayer, weights,
									pathSuffix, (Double) settings[18], (Double) settings[17], clipping, saveOutput,
									rotationAngle, linear, scaleFactor, hasMask, gamma, 1.0);
							Future<?> lightFrameCalibration = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
							try {
								lightFrameCalibration.get();
								if (debayer) {
									settings[42] = lightFrameCalibrator.getScaleFactors();
								}
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
								setFailed(true);
							}
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (83 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 83;
							this.progress.setProgress(lastProgress);
						}
						settings[15] = isSelected;
						int[] imageSize = new int[2];
						imageSize[0] = ((BufferedImage) settings[1]).getWidth();
						imageSize[1] = ((BufferedImage) settings[1]).getHeight();
						settings[21] = imageSize;          // Set remix image size.
						if (extraSettings != null) {
							normalizeImage = new ImageNormalizer(settings, (Boolean) extraSettings[3],
									(Object[][]) extraSettings[0], frameIndex,
									demosaicMode, invert, false, null, null,
									0, 0, 0.0);
							AstroPixelProcessor.primaryExecutor.submit(normalizeImage);
							while (!normalizeImage.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									normalizeImage.cancel(true);
									normalizeImage = null;
									return null;
								}
								int intermediateProgress = (int) (normalizeImage.getProgress() * 0.04 + 83.0);
								if (intermediateProgress != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = intermediateProgress;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								settings = (Object[]) normalizeImage.get();
							} catch (InterruptedException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
								setFailed(true);
							} catch (CancellationException e) {
								setFailed(true);
							}
							if (isFailed()) return null;
							normalizeImage = null;
						} else if ((extraSettings == null) & invert) {
							BackgroundNeutralizer normalizationWorker1 = new BackgroundNeutralizer(settings);
							Future<?> submit = AstroPixelProcessor.primaryExecutor.submit(normalizationWorker1);
							while (!submit.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									setFailed(true);
								}
								if (isFailed()) {
									submit.cancel(true);
									normalizationWorker1 = null;
									return null;
								}
								
								int j = (int) (normalizationWorker1.progress.getProgress() * 0.04 + 83.0);
								if (j != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = j;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								submit.get();
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
								setFailed(true);
							}
							normalizationWorker1 = null;
							submit = null;
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (87 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 87;
							this.progress.setProgress(lastProgress);
						}
						// Converts the three banded raster back to a CFA image
						CfaImageCreator cfaImageCreatorWorker = new CfaImageCreator((BufferedImage) settings[1]);
						AstroPixelProcessor.primaryExecutor.submit(cfaImageCreatorWorker);
						while (!cfaImageCreatorWorker.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								cfaImageCreatorWorker.cancel(true);
								cfaImageCreatorWorker = null;
								return null;
							}
							int k = (int) (cfaImageCreatorWorker.getProgress() * 0.11 + 87.0);
							
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						
						try {
							settings[1] = cfaImageCreatorWorker.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "CFAImageCreator");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						
						isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						isSelected = null;
						if (isFailed()) return null;
					} else if (imageChannel == -32) {
						// The 32-bit float branch has no fixed full scale, so the level is
						// measured from the data instead.
						int bandCount = new int[]{0, 1, 2}.length;
						WritableRaster raster = ((BufferedImage) settings[1]).getRaster();
						// Turns the monochrome CFA raster into a three banded raster
						MonochromeCfaToThreeBandedRasterWorker rasterConverter = new MonochromeCfaToThreeBandedRasterWorker(raster, cfaPattern);
						AstroPixelProcessor.primaryExecutor.submit(rasterConverter);
						while (!rasterConverter.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								setFailed(true);
							}
							if (isFailed()) {
								rasterConverter.cancel(true);
								return null;
							}
							int k = (int) (65.0 + 0.1 * rasterConverter.getProgress());
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						WritableRaster threeBandRaster = null;
						try {
							threeBandRaster = (WritableRaster) rasterConverter.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ConvertMonochromeCFAToThreeBandedRaster");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						if (isFailed()) return null;
						settings[1] = null;
						settings[1] = RasterImageFactory.createSRGBImage(threeBandRaster);
						settings[3] = "RGB";
						// Statistics.maxImageValue is called after slot 1 already holds the
						// three-band image, so the level comes from that image.
						settings[23] = Statistics.maxImageValue(settings);
						if (isFailed()) return null;
						if (75 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 75;
							this.progress.setProgress(lastProgress);
						}
						int[] isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						if (active | useFlatFrame | useCosmeticCorrection | autoStretch | saveOutput | linear | hasMask) {
							lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile,
									sensorType, outputFile, formatName, flatFile, binning, debayer, weights,
									pathSuffix, (Double) settings[18], (Double) settings[17], clipping, saveOutput,
									rotationAngle, linear, scaleFactor, hasMask, gamma, 1.0);
							Future<?> lightFrameCalibration = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
							try {
								lightFrameCalibration.get();
								if (debayer) {
									settings[42] = lightFrameCalibrator.getScaleFactors();
								}
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
								setFailed(true);
							}
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (83 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 83;
							this.progress.setProgress(lastProgress);
						}
						settings[15] = isSelected;
						int[] imageSize = new int[2];
						imageSize[0] = ((BufferedImage) settings[1]).getWidth();
						imageSize[1] = ((BufferedImage) settings[1]).getHeight();
						settings[21] = imageSize;          // Set remix image size.
						if (extraSettings != null) {
							normalizeImage = new ImageNormalizer(settings, (Boolean) extraSettings[3],
									(Object[][]) extraSettings[0], frameIndex,
									demosaicMode, invert, false, null, null,
									0, 0, 0.0);
							AstroPixelProcessor.primaryExecutor.submit(normalizeImage);
							while (!normalizeImage.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									normalizeImage.cancel(true);
									normalizeImage = null;
									return null;
								}
								int intermediateProgress = (int) (normalizeImage.getProgress() * 0.04 + 83.0);
								if (intermediateProgress != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = intermediateProgress;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								settings = (Object[]) normalizeImage.get();
							} catch (InterruptedException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
								setFailed(true);
							} catch (CancellationException e) {
								setFailed(true);
							}
							if (isFailed()) return null;
							normalizeImage = null;
						} else if ((extraSettings == null) & invert) {
							BackgroundNeutralizer normalizationWorker1 = new BackgroundNeutralizer(settings);
							Future<?> submit = AstroPixelProcessor.primaryExecutor.submit(normalizationWorker1);
							while (!submit.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									setFailed(true);
								}
								if (isFailed()) {
									submit.cancel(true);
									normalizationWorker1 = null;
									return null;
								}
								
								int j = (int) (normalizationWorker1.progress.getProgress() * 0.04 + 83.0);
								if (j != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = j;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								submit.get();
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
								setFailed(true);
							}
							normalizationWorker1 = null;
							submit = null;
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (87 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 87;
							this.progress.setProgress(lastProgress);
						}
						// Converts the three banded raster back to a CFA image
						CfaImageCreator cfaImageCreatorWorker = new CfaImageCreator((BufferedImage) settings[1]);
						AstroPixelProcessor.primaryExecutor.submit(cfaImageCreatorWorker);
						while (!cfaImageCreatorWorker.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								cfaImageCreatorWorker.cancel(true);
								cfaImageCreatorWorker = null;
								return null;
							}
							int k = (int) (cfaImageCreatorWorker.getProgress() * 0.11 + 87.0);
							
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						
						try {
							settings[1] = cfaImageCreatorWorker.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "CFAImageCreator");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						
						isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						isSelected = null;
						if (isFailed()) return null;
					} else if (imageChannel == -64) {
						// The 64-bit float branch is handled like the 32-bit float one, including
						// the measured level.
						int bandCount = new int[]{0, 1, 2}.length;
						WritableRaster raster = ((BufferedImage) settings[1]).getRaster();
						// Turns the monochrome CFA raster into a three banded raster
						MonochromeCfaToThreeBandedRasterWorker rasterConverter = new MonochromeCfaToThreeBandedRasterWorker(raster, cfaPattern);
						AstroPixelProcessor.primaryExecutor.submit(rasterConverter);
						while (!rasterConverter.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								setFailed(true);
							}
							if (isFailed()) {
								rasterConverter.cancel(true);
								return null;
							}
							int k = (int) (65.0 + 0.1 * rasterConverter.getProgress());
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						WritableRaster threeBandRaster = null;
						try {
							threeBandRaster = (WritableRaster) rasterConverter.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "ConvertMonochromeCFAToThreeBandedRaster");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						if (isFailed()) return null;
						settings[1] = null;
						settings[1] = RasterImageFactory.createSRGBImage(threeBandRaster);
						settings[3] = "RGB";
						// As for 32-bit float data, the maximum is read from the array, whose slot
						// 1 now holds the three-band image.
						settings[23] = Statistics.maxImageValue(settings);
						if (isFailed()) return null;
						if (75 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 75;
							this.progress.setProgress(lastProgress);
						}
						int[] isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						if (active | useFlatFrame | useCosmeticCorrection | autoStretch | saveOutput | linear | hasMask) {
							lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile,
									sensorType, outputFile, formatName, flatFile, binning, debayer, weights,
									pathSuffix, (Double) settings[18], (Double) settings[17], clipping, saveOutput,
									rotationAngle, linear, scaleFactor, hasMask, gamma, 1.0);
							Future<?> lightFrameCalibration = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
							try {
								lightFrameCalibration.get();
								if (debayer) {
									settings[42] = lightFrameCalibrator.getScaleFactors();
								}
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
								setFailed(true);
							}
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (83 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 83;
							this.progress.setProgress(lastProgress);
						}
						settings[15] = isSelected;
						int[] imageSize = new int[2];
						imageSize[0] = ((BufferedImage) settings[1]).getWidth();
						imageSize[1] = ((BufferedImage) settings[1]).getHeight();
						settings[21] = imageSize;          // Set remix image size.
						if (extraSettings != null) {
							normalizeImage = new ImageNormalizer(settings, (Boolean) extraSettings[3],
									(Object[][]) extraSettings[0], frameIndex,
									demosaicMode, invert, false, null, null,
									0, 0, 0.0);
							AstroPixelProcessor.primaryExecutor.submit(normalizeImage);
							while (!normalizeImage.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									normalizeImage.cancel(true);
									normalizeImage = null;
									return null;
								}
								int intermediateProgress = (int) (normalizeImage.getProgress() * 0.04 + 83.0);
								if (intermediateProgress != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = intermediateProgress;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								settings = (Object[]) normalizeImage.get();
							} catch (InterruptedException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
								setFailed(true);
							} catch (CancellationException e) {
								setFailed(true);
							}
							if (isFailed()) return null;
							normalizeImage = null;
						} else if ((extraSettings == null) & invert) {
							BackgroundNeutralizer normalizationWorker1 = new BackgroundNeutralizer(settings);
							Future<?> submit = AstroPixelProcessor.primaryExecutor.submit(normalizationWorker1);
							while (!submit.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									setFailed(true);
								}
								if (isFailed()) {
									submit.cancel(true);
									normalizationWorker1 = null;
									return null;
								}
								
								int j = (int) (normalizationWorker1.progress.getProgress() * 0.04 + 83.0);
								if (j != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
									lastProgress = j;
									this.progress.setProgress(lastProgress);
								}
							}
							
							try {
								submit.get();
							} catch (InterruptedException | CancellationException e) {
								setFailed(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
								setFailed(true);
							}
							normalizationWorker1 = null;
							submit = null;
							if (isFailed()) return null;
						}
						if (isFailed()) return null;
						if (87 != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
							lastProgress = 87;
							this.progress.setProgress(lastProgress);
						}
						// Converts the three banded raster back to a CFA image
						CfaImageCreator cfaImageCreatorWorker = new CfaImageCreator((BufferedImage) settings[1]);
						AstroPixelProcessor.primaryExecutor.submit(cfaImageCreatorWorker);
						while (!cfaImageCreatorWorker.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								cfaImageCreatorWorker.cancel(true);
								cfaImageCreatorWorker = null;
								return null;
							}
							int k = (int) (cfaImageCreatorWorker.getProgress() * 0.11 + 87.0);
							
							if (k != lastProgress) if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
								lastProgress = k;
								this.progress.setProgress(lastProgress);
							}
						}
						
						try {
							settings[1] = cfaImageCreatorWorker.get();
						} catch (InterruptedException e) {
							setFailed(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e, "CFAImageCreator");
							setFailed(true);
						} catch (CancellationException e) {
							setFailed(true);
						}
						
						// In every depth branch, slot 15 ends as a fresh all-zero array.
						isSelected = new int[]{0, 0, 0, 0};//array code 0 == not selected to render, code ==1 is selected
						settings[15] = isSelected;
						isSelected = null;
						if (isFailed()) return null;
					}
				}
				
				// Clearing the entries drops this method's references to the HDUs and their pixel
				// data before prepareTask runs.
				for (int i = 0; i < arrayOfBasicHDUs.length; i++) {
					arrayOfBasicHDUs[i] = null;
				}
				// The settings array may have been replaced by attachHeader or the normalizer, so
				// the input inputFile is stored again.
				settings[16] = inputFile;
				// The stream and file are closed explicitly on the success path;
				// try-with-resources closes fitsFile again when the block ends.
				fitsFile.close();
				fitsFits.close();
				// A completed pass ends the loop.
				doLoop = false;
			} catch (FitsException e) {
				// A FitsException that escapes the body on the first pass, typically from the full
				// read, leaves doLoop set, so the loop runs once more.
				if (isFirst) {    // try again, reading a single HDU
					isFirst = false;
				} else {
					FitsErrorHandler.handleFitsReadError(e, inputFile);
					setFailed(true);
					doLoop = false;
				}
			} catch (IOException e) {
				// I/O errors, including a failure to open the file, are never retried.
				IOErrorHandler.handleIOReadError(e, inputFile);
				setFailed(true);
				doLoop = false;
			}
			// Clearing isFirst after every pass limits the loop to one retry, however the pass
			// ended.
			isFirst = false;
		}
		// Failure marked in any catch above, or earlier, yields null.
		if (isFailed()) {
			return null;
		}
		// Set directly rather than through the throttle, so a successful load always ends at 100.
		this.progress.setProgress(100);
		// useFlatFrame and the final settings array go to prepareTask, whose result becomes the
		// value of compute.
		return prepareTask(useFlatFrame, settings);
	}
	
	/**
	 * call returns compute's result unchanged, so running the task through an executor or calling
	 * compute directly gives the same null-on-failure outcome.
	 */
	@Override
	public Object call() {
		return compute();
	}
}
