package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * Each instance holds the settings for one frame and loadFrame only reads them. loadFrame returns
 * the Object[] produced by the selected task, or null. It blocks the calling thread until that
 * task has finished.
 */
public class FrameLoader implements Callable {
// ===============================================================
// DESCRIPTION: this class loads the different image types
// RESPONSIBILITIES:
// - 1. determine the loader task to use based on the image type and the load mode
// - 2. run the selected image loader task on a single-thread executor and report its progress
// - 3. return the array produced by the loader task
// CRITICAL RISKS:
// - 1. a concurrency failure could create corrupted image data
// - 2. a user interruption could cause thread termination and task incompletion
// COLLABORATION:
// - 1. collaborates with the image loader tasks to load images into the software
// ===============================================================	
    
	// ==========================================================================================================
	// STATIC PROPERTIES
	// ==========================================================================================================

    // load mode for linear images
    public static final String linearImage = "linearImage";

    // load mode for raw linear images
    public static final String rawLinearImage = "rawLinearImage";

    // executor used for the loader tasks by default
    public static ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();

    // executor used for the loader tasks when the alternate executor is requested
    public static final ExecutorService altLoaderExecutor = Executors.newSingleThreadExecutor();

	// ==========================================================================================================
	// INSTANCE PROPERTIES
	// ==========================================================================================================
	
    // DESCRIPTION: this field stores the format of the image file
    // RESPONSIBILITIES:
    // - 1. store the image format as a String value (e.g. FITS, TIFF, JPEG, PNG, etc.)
    // CRITICAL RISKS:
    // - 1. an unknown image format leaves no loader task selected
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks to identify the appropriate task to use
    protected final String imageType;
    
    // DESCRIPTION: this field specifies the loading mode for the image (linear or raw linear)
    // RESPONSIBILITIES:
    // - 1. store the loading mode value (linearImage or rawLinearImage)
    // CRITICAL RISKS:
    // - 1. an invalid load mode leaves no loader task selected
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks to determine the appropriate loading procedure
    private final String loadMode;
    
    // DESCRIPTION: this flag indicates whether to use the alternate loader executor
    // RESPONSIBILITIES:
    // - 1. store the alternate execution flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may cause the wrong executor to be used
    // COLLABORATION:
    // - 1. collaborates with the executor services to determine task scheduling
    private final boolean useAltExecutor;

    // DESCRIPTION: this field references the file of the image to be loaded
    // RESPONSIBILITIES:
    // - 1. store the File object for the image file
    // CRITICAL RISKS:
    // - 1. a null or invalid file reference may prevent the task from loading image data
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks to obtain image data from disk
    protected final File imageFile;
    
    // DESCRIPTION: this field contains a scaling factor for the image
    // RESPONSIBILITIES:
    // - 1. store the scaling factor passed to the loader task
    // CRITICAL RISKS:
    // - 1. an incorrect scale factor may cause improper image sizing
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks
    protected final double scaleFactor;
    
    // DESCRIPTION: this field defines the horizontal offset
    // RESPONSIBILITIES:
    // - 1. store the X-axis offset value
    // CRITICAL RISKS:
    // - 1. an invalid offset may cause incorrect image alignment
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks
    protected final double offsetX;
    
    // DESCRIPTION: this field defines the vertical offset
    // RESPONSIBILITIES:
    // - 1. store the Y-axis offset value
    // CRITICAL RISKS:
    // - 1. an invalid offset may cause misalignment
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks
    protected final double offsetY;
    
    // DESCRIPTION: this flag indicates whether a bias frame should be used
    // RESPONSIBILITIES:
    // - 1. store the bias frame usage flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may result in improper calibration of the loaded image
    // COLLABORATION:
    // - 1. collaborates with calibration modules to decide on applying bias correction
    protected final boolean useBias;
    
    // DESCRIPTION: this field stores the file path of the bias frame
    // RESPONSIBILITIES:
    // - 1. store the String representation of the bias frame file path
    // CRITICAL RISKS:
    // - 1. an invalid path may prevent the loading of the bias frame
    // COLLABORATION:
    // - 1. collaborates with calibration routines when applying bias correction
    protected final String biasFramePath;
    
    // DESCRIPTION: this field stores the file path of the dark frame
    // RESPONSIBILITIES:
    // - 1. store the String representation of the dark frame file path
    // CRITICAL RISKS:
    // - 1. an invalid path may prevent the loading of the dark frame
    // COLLABORATION:
    // - 1. collaborates with calibration routines when applying dark correction
    protected final String darkFramePath;
    
    // DESCRIPTION: this flag indicates whether a dark frame should be used
    // RESPONSIBILITIES:
    // - 1. store the dark frame usage flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may result in improper calibration of the loaded image
    // COLLABORATION:
    // - 1. collaborates with calibration modules to decide on applying dark correction
    protected final boolean useDark;
    
    // DESCRIPTION: this flag indicates whether to display a preview of the loaded image
    // RESPONSIBILITIES:
    // - 1. store the preview display flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may prevent proper display of the image preview
    // COLLABORATION:
    // - 1. collaborates with image viewer modules for displaying the loaded image
    protected final boolean showPreview;
    
    // DESCRIPTION: this flag indicates whether a flat frame should be applied
    // RESPONSIBILITIES:
    // - 1. store the flat frame usage flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may lead to improper flat correction during image processing
    // COLLABORATION:
    // - 1. collaborates with calibration modules to decide on applying flat correction
    protected final boolean useFlat;
    
    // DESCRIPTION: this field stores the bias frame file
    // RESPONSIBILITIES:
    // - 1. store the File object for the bias frame
    // CRITICAL RISKS:
    // - 1. an invalid file reference may prevent proper bias correction
    // COLLABORATION:
    // - 1. collaborates with calibration modules when loading the bias frame
    protected final File biasFile;
    
    // DESCRIPTION: this field stores the dark frame file
    // RESPONSIBILITIES:
    // - 1. store the File object for the dark frame
    // CRITICAL RISKS:
    // - 1. an invalid file reference may prevent proper dark correction
    // COLLABORATION:
    // - 1. collaborates with calibration modules when loading the dark frame
    protected final File darkFile;
    
    // DESCRIPTION: this field stores the flat frame file
    // RESPONSIBILITIES:
    // - 1. store the File object for the flat frame
    // CRITICAL RISKS:
    // - 1. an invalid file reference may prevent proper flat correction
    // COLLABORATION:
    // - 1. collaborates with calibration modules when applying flat correction
    protected final File flatFile;
    
    // DESCRIPTION: this field stores the cosmetic correction frame file
    // RESPONSIBILITIES:
    // - 1. store the File object for the cosmetic correction frame
    // CRITICAL RISKS:
    // - 1. an invalid file reference may prevent proper cosmetic correction
    // COLLABORATION:
    // - 1. collaborates with calibration modules for cosmetic corrections
    protected final File cosmeticFile;
    
    // DESCRIPTION: this field stores the name identifier for the bias frame
    // RESPONSIBILITIES:
    // - 1. store the name of the bias frame
    // CRITICAL RISKS:
    // - 1. an incorrect name may lead to confusion in calibration messages
    // COLLABORATION:
    // - 1. collaborates with calibration routines for display and identification purposes
    protected final String biasName;
    
    // DESCRIPTION: this field stores the name identifier for the dark frame
    // RESPONSIBILITIES:
    // - 1. store the name of the dark frame
    // CRITICAL RISKS:
    // - 1. an incorrect name may lead to confusion in calibration messages
    // COLLABORATION:
    // - 1. collaborates with calibration routines for display and identification purposes
    protected final String darkName;
    
    // DESCRIPTION: this field stores the name identifier for the flat frame
    // RESPONSIBILITIES:
    // - 1. store the name of the flat frame
    // CRITICAL RISKS:
    // - 1. an incorrect name may lead to confusion in calibration messages
    // COLLABORATION:
    // - 1. collaborates with calibration routines for display and identification purposes
    protected final String flatName;
    
    // DESCRIPTION: this field stores the name identifier for the cosmetic correction frame
    // RESPONSIBILITIES:
    // - 1. store the name of the cosmetic correction frame
    // CRITICAL RISKS:
    // - 1. an incorrect name may lead to confusion in calibration messages
    // COLLABORATION:
    // - 1. collaborates with calibration routines for display and identification purposes
    protected final String cosmeticName;
    
    // DESCRIPTION: this flag indicates whether to keep the raw image data after loading
    // RESPONSIBILITIES:
    // - 1. store the flag indicating whether to retain the raw image data
    // CRITICAL RISKS:
    // - 1. an incorrect flag may result in either excessive memory usage or loss of raw data
    // COLLABORATION:
    // - 1. collaborates with image processing modules for raw data management
    protected final boolean keepRaw;
    
    // DESCRIPTION: this flag indicates whether cosmetic correction should be applied
    // RESPONSIBILITIES:
    // - 1. store the flag indicating whether cosmetic correction should be applied
    // CRITICAL RISKS:
    // - 1. an incorrect flag may result in improper image corrections
    // COLLABORATION:
    // - 1. collaborates with image processing modules for image corrections
    protected final boolean applyCosmetic;
    
    // DESCRIPTION: this flag indicates whether debayering should be applied
    // RESPONSIBILITIES:
    // - 1. store the flag indicating whether debayering should be applied
    // CRITICAL RISKS:
    // - 1. an incorrect flag may result in improper image corrections
    // COLLABORATION:
    // - 1. collaborates with image processing modules for image corrections
    protected final boolean debayer;
    
    // DESCRIPTION: this flag indicates whether auto-stretch should be applied
    // RESPONSIBILITIES:
    // - 1. store the flag indicating whether auto-stretch should be applied
    // CRITICAL RISKS:
    // - 1. an incorrect flag may result in improper image corrections
    // COLLABORATION:
    // - 1. collaborates with image processing modules for image corrections
    protected final boolean autoStretch;

    // DESCRIPTION: this flag indicates whether the image should be cropped to fit the frame
    protected final boolean cropToFrame;

    // DESCRIPTION: this flag indicates whether to display additional loading messages
    protected final boolean verbose;
    
    // DESCRIPTION: this field stores pixel data
    // RESPONSIBILITIES:
    // - 1. store the three-dimensional array of pixel data passed to the loader task
    // COLLABORATION:
    // - 1. collaborates with image loading routines to save image data
    protected final Object[][][] pixelData;
    
    // DESCRIPTION: this field stores the current index of the image in the list
    // RESPONSIBILITIES:
    // - 1. store the integer value that represents the image's index
    // COLLABORATION:
    // - 1. collaborates with image loading routines to save image index
    protected final int frameIndex;
    
    // DESCRIPTION: this array contains extra parameters that may be needed during processing
    // RESPONSIBILITIES:
    // - 1. store extra parameters required for additional image processing
    // CRITICAL RISKS:
    // - 1. an incorrect parameter array may lead to processing errors
    // COLLABORATION:
    // - 1. collaborates with image processing modules to supply additional data
    protected final Object[] extraParams;
    
    // DESCRIPTION: this field stores the header text from the image file
    // RESPONSIBILITIES:
    // - 1. store the header text for later use in processing
    // CRITICAL RISKS:
    // - 1. an incorrect header text may lead to processing errors
    // COLLABORATION:
    // - 1. collaborates with image processing modules to supply additional data
    protected final String headerText;
    
    // DESCRIPTION: this field contains the output path for saving processed images
    // RESPONSIBILITIES:
    // - 1. store the output file path as a String
    // CRITICAL RISKS:
    // - 1. an invalid output path may prevent the processed image from being saved correctly
    // COLLABORATION:
    // - 1. collaborates with image loading routines to save image data to disk
    protected final String outputPath;

    // DESCRIPTION: this field holds the gain value for the camera
    // RESPONSIBILITIES:
    // - 1. store the gain value for the selected camera model
    // CRITICAL RISKS:
    // - 1. an incorrect gain value may lead to improper image corrections
    // COLLABORATION:
    // - 1. collaborates with calibration routines during image processing
    protected final double gainValue;
    
    // DESCRIPTION: this field holds the black level value for the camera
    // RESPONSIBILITIES:
    // - 1. store the black level value for the selected camera model
    // CRITICAL RISKS:
    // - 1. an incorrect black level may lead to improper image corrections
    // COLLABORATION:
    // - 1. collaborates with calibration routines during image processing
    protected final double blackLevel;
    
    // DESCRIPTION: this field provides a text label for the image
    // RESPONSIBILITIES:
    // - 1. store a descriptive label for the image
    // COLLABORATION:
    // - 1. collaborates with the image processing modules for image corrections
    protected final String label;
    
    // DESCRIPTION: this field holds the bayer pattern value for the camera
    // RESPONSIBILITIES:
    // - 1. store the bayer pattern value for the selected camera model
    // CRITICAL RISKS:
    // - 1. an incorrect bayer pattern may lead to improper debayering / colour corrections
    // COLLABORATION:
    // - 1. collaborates with debayering routines during raw image processing
    protected final String bayerPattern;
    
    // DESCRIPTION: this field holds the state of manual dark selection
    // RESPONSIBILITIES:
    // - 1. store the selected state of manual selection
    // CRITICAL RISKS:
    // - 1. an incorrect flag may lead to improper image corrections
    // COLLABORATION:
    // - 1. collaborates with dark frame selection routines 
    protected final boolean skipDark;
    
    // DESCRIPTION: this field holds the state of manual flat selection
    // RESPONSIBILITIES:
    // - 1. store the selected state of manual selection
    // CRITICAL RISKS:
    // - 1. an incorrect flag may lead to improper image corrections
    // COLLABORATION:
    // - 1. collaborates with flat frame selection routines 
    protected final boolean skipFlat;
    
    // DESCRIPTION: this field holds the selected camera model
    // RESPONSIBILITIES:
    // - 1. store the user's selected camera model as a string
    // CRITICAL RISKS:
    // - 1. an invalid camera model may cause the wrong camera to be used in processing
    // COLLABORATION:
    // - 1. collaborates with image processing routines to apply camera-specific corrections
    protected final String cameraModel;

    // DESCRIPTION: this field holds the selected camera make
    // RESPONSIBILITIES:
    // - 1. store the user's selected camera make as a string
    // CRITICAL RISKS:
    // - 1. an invalid camera make may cause the wrong camera to be used in processing
    // COLLABORATION:
    // - 1. collaborates with image processing routines to apply camera-specific corrections
    protected final String cameraMake;

    // DESCRIPTION: this field holds the selected camera sensor
    // RESPONSIBILITIES:
    // - 1. store the user's selected camera sensor as a string
    // CRITICAL RISKS:
    // - 1. an invalid sensor may cause the wrong sensor to be used in processing
    // COLLABORATION:
    // - 1. collaborates with image processing routines to apply sensor-specific corrections
    protected final String sensorName;

    // DESCRIPTION: this field holds the selected astronomical instrument
    // RESPONSIBILITIES:
    // - 1. store the user's selected astronomical instrument as a string
    // CRITICAL RISKS:
    // - 1. an invalid instrument may cause the wrong instrument to be used in processing
    // COLLABORATION:
    // - 1. collaborates with image processing routines to apply instrument-specific corrections
    protected final String telescopeName;
    
    // DESCRIPTION: this field holds the state of the white balance option
    // RESPONSIBILITIES:
    // - 1. store the selected state of the white balance option
    // CRITICAL RISKS:
    // - 1. an incorrect flag may lead to improper image corrections
    // COLLABORATION:
    // - 1. collaborates with the image processing modules for image corrections
    protected final boolean useWhiteBalance;
    
    // DESCRIPTION: this field holds the image exposure time value
    // RESPONSIBILITIES:
    // - 1. store the image exposure time value for use in calculations and processing
    // CRITICAL RISKS:
    // - 1. an inaccurate exposure time may lead to incorrect calculations and processing results
    // COLLABORATION:
    // - 1. collaborates with image processing modules for processing and calculation
    protected final double exposureTime;
    
    // DESCRIPTION: this field holds the image filter information
    // RESPONSIBILITIES:
    // - 1. store the image filter information for use in calculations and processing
    // CRITICAL RISKS:
    // - 1. incorrect filter information may lead to incorrect calculations and processing results
    // COLLABORATION:
    // - 1. collaborates with image processing modules for processing and calculation
    protected final String filterName;
    
    // DESCRIPTION: this field indicates whether the image is calibrated
    // RESPONSIBILITIES:
    // - 1. store the calibration status of the image
    // CRITICAL RISKS:
    // - 1. an incorrect calibration status may lead to incorrect calculations and processing results
    // COLLABORATION:
    // - 1. collaborates with image processing modules for processing and calculation
    protected final boolean calibrated;
    
    // DESCRIPTION: this field holds an array of channel weights
    // RESPONSIBILITIES:
    // - 1. store and provide access to the channel weights array
    // CRITICAL RISKS:
    // - 1. an incorrect array size may lead to processing errors
    // COLLABORATION:
    // - 1. collaborates with processing modules that use channel weights for calculations
    protected final double[] channelWeights;
    
    // DESCRIPTION: this field indicates whether the image data should be normalized
    // RESPONSIBILITIES:
    // - 1. store and provide access to the normalization flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag value may lead to inappropriate image processing
    // COLLABORATION:
    // - 1. collaborates with image processing modules to normalize image data when required
    protected final boolean normalize;
    
    // DESCRIPTION: this static field indicates whether the application is licensed
    // RESPONSIBILITIES:
    // - 1. store the license status checked when a loader is constructed
    // CRITICAL RISKS:
    // - 1. if the flag is not set, constructing a loader shuts the application down
    public static boolean licensed = false;
    
    // DESCRIPTION: this field stores the two-dimensional array of histogram data for the image
    // RESPONSIBILITIES:
    // - 1. store histogram data for use in processing the image
    // CRITICAL RISKS:
    // - 1. an incorrect histogram may lead to processing errors
    // COLLABORATION:
    // - 1. collaborates with histogram calculation and image processing modules
    protected final double[][] histogramData;
    
    // DESCRIPTION: this field stores the two-dimensional array of noise data for the image
    // RESPONSIBILITIES:
    // - 1. store noise data for use in processing the image
    // CRITICAL RISKS:
    // - 1. incorrect noise data may lead to processing errors
    // COLLABORATION:
    // - 1. collaborates with noise calculation and image processing modules
    protected final double[][] noiseData;
    
    // DESCRIPTION: this field indicates whether median filtering should be used for outlier rejection
    // RESPONSIBILITIES:
    // - 1. store the median filtering flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may lead to improper outlier rejection
    // COLLABORATION:
    // - 1. collaborates with outlier rejection modules
    protected final boolean useMedian;
    
    // DESCRIPTION: this field defines the low sigma threshold for sigma clipping
    // RESPONSIBILITIES:
    // - 1. store the low sigma threshold value
    // CRITICAL RISKS:
    // - 1. an incorrect threshold may lead to improper outlier rejection
    // COLLABORATION:
    // - 1. collaborates with outlier rejection modules
    protected final double sigmaLow;
    
    // DESCRIPTION: this field indicates whether sigma clipping should be used for outlier rejection
    // RESPONSIBILITIES:
    // - 1. store the sigma clipping flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may lead to improper outlier rejection
    // COLLABORATION:
    // - 1. collaborates with outlier rejection modules
    protected final boolean useSigmaClip;
    
    // DESCRIPTION: this field defines the high sigma threshold for sigma clipping
    // RESPONSIBILITIES:
    // - 1. store the high sigma threshold value
    // CRITICAL RISKS:
    // - 1. an incorrect threshold may lead to improper outlier rejection
    // COLLABORATION:
    // - 1. collaborates with outlier rejection modules
    protected final double sigmaHigh;
    
    // DESCRIPTION: this field indicates whether starfield alignment should be applied
    // RESPONSIBILITIES:
    // - 1. store the starfield alignment flag
    // CRITICAL RISKS:
    // - 1. an incorrect flag may lead to improper alignment of the starfield
    // COLLABORATION:
    // - 1. collaborates with starfield alignment modules
    protected final boolean useAlign;
    
    // DESCRIPTION: this field provides a threshold value for alignment calculations
    // RESPONSIBILITIES:
    // - 1. store the alignment threshold value
    // CRITICAL RISKS:
    // - 1. an incorrect threshold may lead to improper alignment
    // COLLABORATION:
    // - 1. collaborates with alignment modules to determine correct alignment
    protected final double alignThreshold;
    
    // DESCRIPTION: this field indicates whether the output should be saved to disk
    // RESPONSIBILITIES:
    // - 1. store the output saving flag (always false for raw linear loading)
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks
    protected final boolean saveOutput;
    
    // DESCRIPTION: this field holds a reference to the progress reporter
    // RESPONSIBILITIES:
    // - 1. report the loading progress of the current frame (1 to 100)
    // COLLABORATION:
    // - 1. collaborates with the console progress listener
    public final ProgressReporter progressReporter;
    
    // DESCRIPTION: this field holds the cancellation state of the frame loading
    protected boolean cancelled = false;

	// ==========================================================================================================
	// GETTERS
	// ============================================================================================
    
    public File getImageFile() {
    	return imageFile;
    }
    
    public boolean isCalibrated() {
    	return calibrated;
    }
    
   	// ==========================================================================================================
	// INSTANCE SUBROUTINES
	// ==========================================================================================================

    // ******************************************************************************
    // SUBROUTINE: GENERAL CONSTRUCTOR
    // DESCRIPTION: constructs a general image loader instance for image loading operations
    // PARAMETERS: "imageType" is the type of image file (e.g. "FITS image", "TIFF image", "Canon CR2 image", "Nikon NEF image", "JPEG image", "PNG image")
    //             "loadMode" is the load mode of the image (linearImage or rawLinearImage)
    //             "useAltExecutor" is whether to use the alternative executor instead of the general one
    //             "imageFile" is the image file to load
    //             "scaleFactor" is the scaling factor for the image
    //             "offsetX" is the horizontal offset
    //             "offsetY" is the vertical offset
    //             "useBias" indicates whether bias correction should be applied
    //             "biasFramePath" is the file path to the bias frame
    //             "darkFramePath" is the file path to the dark frame
    //             "useDark" indicates whether dark correction should be applied
    //             "showPreview" indicates whether a preview of the processed image should be displayed
    //             "useFlat" indicates whether flat field correction should be applied
    //             "biasFile" is the file for bias correction
    //             "biasName" is the name identifier for the bias frame
    //             "keepRaw" indicates whether to keep the raw image data after processing
    //             "darkFile" is the file for dark correction
    //             "darkName" is the name identifier for the dark frame
    //             "applyCosmetic" indicates whether cosmetic correction should be applied
    //             "flatFile" is the file for flat field correction
    //             "flatName" is the name identifier for the flat frame
    //             "debayer" indicates whether debayering should be applied
    //             "cosmeticFile" is the file for cosmetic correction
    //             "cosmeticName" is the name identifier for the cosmetic frame
    //             "autoStretch" indicates whether automatic stretching should be applied
    //             "pixelData" stores pixel data
    //             "frameIndex" is the current index of the image in the list
    //             "extraParams" is an array of extra parameters that may be needed during processing
    //             "headerText" is the header text of the image file
    //             "outputPath" is the output directory path where processed images will be saved
    //             "cropToFrame" indicates whether the image should be cropped to fit the frame
    //             "verbose" indicates whether to display additional loading messages
    //             "skipFlat" indicates whether manual flat selection is selected
    //             "gainValue" is the gain value for the camera
    //             "blackLevel" is the camera black level
    //             "label" is the image label
    //             "skipDark" indicates whether manual dark selection is selected
    //             "bayerPattern" is the bayer pattern of the camera
    //             "cameraModel" is the selected camera model parameter
    //             "cameraMake" is the selected camera make parameter
    //             "sensorName" is the selected camera sensor parameter
    //             "telescopeName" is the selected astronomic instrument parameter
    //             "useWhiteBalance" indicates whether white balance is selected
    //             "exposureTime" is the image exposure time value
    //             "filterName" is the image filter information
    //             "calibrated" indicates whether the image is calibrated
    //             "channelWeights" is an array of channel weights
    //             "normalize" indicates whether the image data should be normalized
    //             "histogramData" is the two-dimensional array of histogram data
    //             "noiseData" is the two-dimensional array of noise data
    //             "useMedian" indicates whether median filtering should be used for outlier rejection
    //             "sigmaLow" defines the low sigma threshold for sigma clipping
    //             "useSigmaClip" indicates whether sigma clipping should be used for outlier rejection
    //             "sigmaHigh" defines the high sigma threshold for sigma clipping
    //             "useAlign" indicates whether starfield alignment should be applied
    //             "alignThreshold" defines the threshold for starfield alignment
    //             "saveOutput" indicates whether the output should be saved to disk
    // RESPONSIBILITIES:
    // - 1. initialize the image loader with the image file in the appropriate state
    // CRITICAL RISKS:
    // - 1. the application exits if it is not licensed
    // COLLABORATION:
    // - 1. collaborates with the image loader tasks to identify the appropriate task to use
    // ******************************************************************************
    public FrameLoader(String imageType, String loadMode, boolean useAltExecutor, File imageFile, double scaleFactor, double offsetX, double offsetY, boolean useBias, 
    		           String biasFramePath, String darkFramePath, boolean useDark, boolean showPreview, boolean useFlat, File biasFile, String biasName, boolean keepRaw, 
    		           File darkFile, String darkName, boolean applyCosmetic, File flatFile, String flatName, boolean debayer, File cosmeticFile, String cosmeticName, 
    		           boolean autoStretch, Object[][][] pixelData, int frameIndex, Object[] extraParams, String headerText, String outputPath, boolean cropToFrame, 
    		           boolean verbose, boolean skipFlat, double gainValue, double blackLevel, String label, boolean skipDark, String bayerPattern, String cameraModel, 
    		           String cameraMake, String sensorName, String telescopeName, boolean useWhiteBalance, double exposureTime, String filterName, boolean calibrated, 
    		           double[] channelWeights, boolean normalize, double[][] histogramData, double[][] noiseData, boolean useMedian, double sigmaLow,  
    		           boolean useSigmaClip, double sigmaHigh, boolean useAlign, double alignThreshold, boolean saveOutput) {		           	 		               		               		               		          
    	// CALL PARENT CONSTRUCTOR FOR BASIC INITIALIZATION
    	super();
    	
    	// INITIALIZE PROGRESS REPORTER
        this.progressReporter = new ProgressReporter(new ConsoleProgressListener());
  
    	// SHUT DOWN IF NOT LICENSED
    	if (! licensed) {    		
    		// shutdown runs before System.exit so it completes first. The licensed flag starts
    		// false and nothing in this class sets it, so it must be set to true before the first
    		// loader is constructed. Otherwise the first construction ends the process.
    		AstroPixelProcessor.prepareForExit();
    		// System.exit never returns, so when unlicensed the field assignments below are never
    		// reached and no instance is produced.
    		System.exit(0);
    	}
    	
    	// INITIALIZE INSTANCE PROPERTIES WITH PROVIDED PARAMETERS
    	this.imageType = imageType;
    	// Must equal "linearImage" or "rawLinearImage". loadFrame compares against these literals
    	// rather than the static constants, so changing a constant's value alone stops any task
    	// from being selected.
    	this.loadMode = loadMode;
    	// false submits to loaderExecutor and true to altLoaderExecutor. Both are single-thread
    	// executors, so this flag decides which queue the task waits in.
    	this.useAltExecutor = useAltExecutor;
    	// Must not be null, because every log line in loadFrame calls getAbsolutePath on it.
    	this.imageFile = imageFile;
    	this.scaleFactor = scaleFactor;
    	this.offsetX = offsetX;
    	this.offsetY = offsetY;
    	this.useBias = useBias;
    	this.biasFramePath = biasFramePath;
    	this.darkFramePath = darkFramePath;
    	this.useDark = useDark;
    	this.showPreview = showPreview;
    	this.useFlat = useFlat;
    	this.biasFile = biasFile;
    	this.darkFile = darkFile;
    	this.flatFile = flatFile;
    	this.cosmeticFile = cosmeticFile;
    	this.biasName = biasName;
    	this.darkName = darkName;
    	this.flatName = flatName;
    	this.cosmeticName = cosmeticName;
    	this.keepRaw = keepRaw;
    	this.applyCosmetic = applyCosmetic;
    	this.debayer = debayer;
    	this.autoStretch = autoStretch;
    	// The array references are kept as given, not copied, and are passed on unchanged to the
    	// loader task. The task and the caller therefore share pixelData, extraParams,
    	// channelWeights, histogramData and noiseData.
    	this.pixelData = pixelData;
    	this.frameIndex = frameIndex;
    	this.extraParams = extraParams;
    	this.headerText = headerText;
    	this.outputPath = outputPath;
    	this.cropToFrame = cropToFrame;
    	this.verbose = verbose;
    	this.blackLevel = blackLevel;
    	this.label = label;
    	this.gainValue = gainValue;
    	this.skipDark = skipDark;
    	this.bayerPattern = bayerPattern;
    	this.skipFlat = skipFlat;
    	this.cameraModel = cameraModel;
    	this.cameraMake = cameraMake;
    	this.sensorName = sensorName;
    	this.telescopeName = telescopeName;
    	this.useWhiteBalance = useWhiteBalance;
    	this.exposureTime = exposureTime;
    	this.filterName = filterName;
    	this.calibrated = calibrated;
    	this.channelWeights = channelWeights;
    	this.normalize = normalize;
    	this.histogramData = histogramData;
    	this.noiseData = noiseData;
    	this.useMedian = useMedian;
    	this.sigmaLow = sigmaLow;
    	this.useSigmaClip = useSigmaClip;
    	this.sigmaHigh = sigmaHigh;
    	this.useAlign = useAlign;
    	this.alignThreshold = alignThreshold;
    	this.saveOutput = saveOutput;
    }
    
    // ******************************************************************************
    // SUBROUTINE: LOAD FRAME
    // PURPOSE: load a frame and return the image pixel data
    // PARAMETERS:
    //     none
    // RETURNS:
    //     array containing the imported image data (or null)
    // ******************************************************************************
    public Object[] loadFrame() {  
    	// UPDATE PROGRESS
    	progressReporter.setProgress(1);
    	
        // LOG START OF LOADING PROCESS
        ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + imageFile.getAbsolutePath());
    	
        // DECLARE TASK OBJECTS AND RESULT ARRAY
        Object[] result = null;
        // Every loader class assigned below must be an ImageLoadTask2. The wait loop relies on its
        // progress value and on setFailed.
        ImageLoadTask2 loadTask = null;
        // This stays null when loadMode and imageType match none of the branches below, and
        // loadFrame then returns null without waiting.
        Future future = null;
        
        // SHOW LOADING STATUS IF PREVIEW IS REQUIRED
        if (showPreview) {
            // The preview is hidden on the calling thread before loading starts.
            PreviewFilter.setPreviewVisible(false);
            // invokeLater returns at once, so the status label may change after the task has
            // already been submitted. Loading never waits for the GUI update.
            SwingUtilities.invokeLater(new LoadingStatusUpdater2(this)); 
        }
        
        // CREATE APPROPRIATE IMAGE TASK BASED ON IMAGE TYPE
        if (loadMode.equals("linearImage")) {

	        // With LibRaw enabled, every listed raw type, CR2 and NEF included, goes to
	        // RawImagePipeline. With it disabled, CR2 and NEF use their own loaders and the other
	        // raw types select no task. JPEG, PNG, FITS and TIFF do not depend on the flag. In
	        // this mode saveOutput is passed through as given.
	        if (imageType.equals("FITS image")) {
	            // CALL FITS IMAGE LOADER FOR FITS IMAGES
	        	loadTask = new FitsImageLoader(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
	                                           biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
	                                           pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label, 
	                                           skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName, 
	                                           calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
    		                               useAlign, alignThreshold, saveOutput);    	    	
	        } else if (imageType.equals("TIFF image")) {
	            // CALL TIFF IMAGE LOADER FOR TIFF IMAGES
	        	loadTask = new TiffImageProcessingTask(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
		                                               biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
		                                               pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
		                                               skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
		                                               calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
	    		                                       useAlign, alignThreshold, saveOutput);	            
	        } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Canon CR2 image")) {
	            // CALL CR2 IMAGE LOADER FOR CR2 IMAGES
	        	loadTask = new CalibratedRawLoader(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
			                                       biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
			                                       pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
			                                       skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
			                                       calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
		                                           useAlign, alignThreshold, saveOutput);
	            
	        } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Nikon NEF image")) {
	            // CALL FRAME LOADER TASK FOR NEF IMAGES
	        	loadTask = new FrameProcessingTask(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
	                                               biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
	                                               pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
	                                               skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
	                                               calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
	    		                                   useAlign, alignThreshold, saveOutput);	            
	        } else if (imageType.equals("JPEG image")) {
	            // CALL LIGHT IMAGE PROCESSOR FOR JPEG IMAGES
	        	loadTask = new LightImageProcessor(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
			                                       biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
			                                       pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
			                                       skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
			                                       calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
		                                           useAlign, alignThreshold, saveOutput);
	        } else if (imageType.equals("PNG image")) {
	            // CALL LIGHT FRAME PROCESSOR FOR PNG IMAGES
	        	loadTask = new LightFrameProcessor(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
	                                               biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
	                                               pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
	                                               skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
	                                               calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
		                                           useAlign, alignThreshold, saveOutput);	            
	        } else if (AstroPixelProcessor.libRawLoaded && (imageType.equals("Canon CR2 image") || imageType.equals("Nikon NEF image") ||
	    								imageType.equals("Sony ARW image") || imageType.equals("Adobe DNG image") ||
	    								imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image") ||
	    								imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image") ||
	    								imageType.equals("Panasonic RW2 image") || imageType.equals("RAW image") ||
	    								imageType.equals("Hasselblad FFF image") || imageType.equals("Hasselblad 3FR image") ||
	    								imageType.equals("Fujifilm RAF image") || imageType.equals("KODAK DCR image") ||
	    								imageType.equals("KODAK KDC image"))) {
	            // CALL UNIVERSAL LIBRAW FILE IMAGE LOADER TASK FOR RAW IMAGES
	        	loadTask = new RawImagePipeline(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat,  
	        			                          biasFile, biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch,  
	        			                          pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
		                                          skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
		                                          calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
    		                                      useAlign, alignThreshold, saveOutput);	            
	        }
		    // EXECUTE TASK IF A SPECIFIC TASK TYPE WAS ASSIGNED
		    if (loadTask != null) {
		        // Each executor has one thread, so tasks submitted to the same executor run one at
		        // a time in submission order. loadFrame must not itself run on the executor it
		        // submits to. It would wait for a task queued behind itself and never finish.
		        if (! useAltExecutor) {
		            // RUN TASK ON THE STANDARD EXECUTOR
		        	future = loaderExecutor.submit(loadTask);		        	
		        } else {
		            // RUN TASK ON THE ALTERNATE EXECUTOR
		        	future = altLoaderExecutor.submit(loadTask);		        	
		        }	      	        
		    }
        } else if (loadMode.equals("rawLinearImage")) {        

		    // Same dispatch rules as the linear mode, including the LibRaw split, but with the raw
		    // linear loader classes. saveOutput is always passed as false here, whatever the field
		    // holds.
		    if (imageType.equals("FITS image")) {
		            // CALL FITS RAW IMAGE LOADER FOR FITS IMAGES
		        	loadTask = new FitsImageLoader2(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
        			                                biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
        			                                pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label, 
        			                                skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName, 
        			                                calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
	    		                                    useAlign, alignThreshold, false);	            
		   } else if (imageType.equals("TIFF image")) {
		            // CALL TIFF RAW IMAGE LOADER FOR TIFF IMAGES
			        loadTask = new TiffImageLoader(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile, 
			        		                       biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch,
			        		                       pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label, 
			        		                       skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName, 
			        		                       calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
		    		                               useAlign, alignThreshold, false);
		   } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Canon CR2 image")) {
		            // CALL CR2 RAW IMAGE LOADER FOR CR2 IMAGES
			       loadTask = new ImageLoadTask(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, 
			    		                        biasFile, biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
			    		                        pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label, 
			    		                        skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName, 
			    		                        calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
	    		                                useAlign, alignThreshold, false);
		    } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Nikon NEF image")) {
		            // CALL NEF RAW IMAGE LOADER FOR NEF IMAGES
		    	 	loadTask = new ProcessedImageLoader(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, 
		    	 			                            biasFile, biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
		    	 			                            pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label, 
		    	 			                            skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName, 
		    	 			                            calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
	    		                                        useAlign, alignThreshold, false);    		                                  
		    } else if (imageType.equals("JPEG image")) {
		            // CALL JPEG RAW IMAGE LOADER FOR JPEG IMAGES
		    	 	loadTask = new CalibratedImageLoader(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, 
		    	 			                             biasFile, biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch, 
		    	 			                             pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label, 
		    	 			                             skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName, 
		    	 			                             calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh, 
	   		                                         useAlign, alignThreshold, false);	    		            
		    } else if (imageType.equals("PNG image")) {
		            // CALL PNG RAW IMAGE LOADER FOR PNG IMAGES
		    	 	loadTask = new LightFrameLoader(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat, biasFile,  
                                                    biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch,  
                                                    pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
                                                    skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
                                                    calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh,  
		                                            useAlign, alignThreshold, false);	    		            
		     } else if (AstroPixelProcessor.libRawLoaded && (imageType.equals("Canon CR2 image") || imageType.equals("Nikon NEF image") ||
  								imageType.equals("Sony ARW image") || imageType.equals("Adobe DNG image") ||
  								imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image") ||
  								imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image") ||
  								imageType.equals("Panasonic RW2 image") || imageType.equals("RAW image") ||
  								imageType.equals("Hasselblad FFF image") || imageType.equals("Hasselblad 3FR image") ||
  								imageType.equals("Fujifilm RAF image") || imageType.equals("KODAK DCR image") ||
  								imageType.equals("KODAK KDC image"))) {
	            // CALL UNIVERSAL LIBRAW FILE IMAGE LOADER FOR RAW IMAGES
	    	 	loadTask = new RawFrameLoader(imageFile, scaleFactor, offsetX, offsetY, useBias, biasFramePath, darkFramePath, useDark, showPreview, useFlat,  
	    	 			                      biasFile, biasName, keepRaw, darkFile, darkName, applyCosmetic, flatFile, flatName, debayer, cosmeticFile, cosmeticName, autoStretch,  
	    	 			                      pixelData, frameIndex, extraParams, headerText, outputPath, cropToFrame, verbose, skipFlat, gainValue, blackLevel, label,  
                                              skipDark, bayerPattern, cameraModel, cameraMake, sensorName, telescopeName, useWhiteBalance, exposureTime, filterName,  
                                              calibrated, channelWeights, normalize, histogramData, noiseData, useMedian, sigmaLow, useSigmaClip, sigmaHigh,  
		                                      useAlign, alignThreshold, false);	    		                                  
	    	}
		    // EXECUTE TASK IF A SPECIFIC TASK TYPE WAS ASSIGNED
		    if (loadTask != null) {
		        // Same executor rule as in the linear mode: the calling thread must not be the
		        // thread of the chosen executor.
		        if (! useAltExecutor) {
		            // RUN TASK ON THE STANDARD EXECUTOR
		        	future = loaderExecutor.submit(loadTask);		        	
		        } else {
		            // RUN TASK ON THE ALTERNATE EXECUTOR
		        	future = altLoaderExecutor.submit(loadTask);		        	
		        }	      	        
		    }
        }
    	// UPDATE PROGRESS
    	progressReporter.setProgress(5);
        
        // RETURN NULL IF NO TASK WAS SUBMITTED
        if (future == null) {
        	return result;
        }
        
        // MONITOR FUTURE UNTIL IT IS COMPLETE
    	while (! future.isDone()) {
    		// SLEEP FOR A SHORT PERIOD
    		try {Thread.sleep(1);
    		} catch (InterruptedException ex) {
    			// Catching InterruptedException clears the flag, so it is set again here for the
    			// check below to see. The loop does not exit on interrupt; it keeps waiting until
    			// the task ends.
    			Thread.currentThread().interrupt();
    		}
    		// GET PROGRESS FROM TASK AND CALCULATE PROGRESS
    		int progressValue = (int) (5 + 0.94 * loadTask.progress.getProgress());
    		// Task progress is mapped into 5..99, leaving 100 for success. For example, 0 gives 5,
    		// 50 gives 5 + 47 = 52, and 100 gives 5 + 94 = 99. The cast truncates, so 33 gives 5 +
    		// 31.02 = 36. The min only takes effect if the task reports more than about 101.
    		progressReporter.setProgress(Math.min(progressValue, 100));
    		// HANDLE INTERRUPTS
    		if (Thread.currentThread().isInterrupted()) {
    			// The interruption reaches the task only through setFailed; the future itself is
    			// not cancelled. This runs on every pass while the flag stays set, and the result
    			// is discarded by the final check.
    			loadTask.setFailed(true);
    		}
    	}
    	
        // RETRIEVE RESULT FROM TASK
        try {
        	// Call .get() to retrieve the result from the future (may throw an InterruptedException)
        	result = (Object[]) future.get();	        	
        } catch (InterruptedException | CancellationException ex) {
        	// RE-INTERRUPT THE THREAD
        	Thread.currentThread().interrupt();  
	        // LOG THAT EXCEPTION HAS OCCURRED
	        ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + imageFile.getAbsolutePath() + " was interrupted");
        } catch (ExecutionException ex) {
        	// REPORT THE EXCEPTION WITH THE NAME OF THE FAILED LOADER TASK
            if (loadMode.equals("linearImage")) {  
    	        // These conditions mirror the task selection above, so the dialog is given the
    	        // label of the loader that actually ran for this mode and type.
    	        if (imageType.equals("FITS image")) {
    	            ModuleErrorDialog.showModuleError(ex, new String("FitsLinearImageLoaderTask")); 
    	        } else if (imageType.equals("TIFF image")) {
    	            ModuleErrorDialog.showModuleError(ex, new String("TiffImageLoaderTask"));
    	        } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Canon CR2 image")) {
    	            ModuleErrorDialog.showModuleError(ex, new String("CR2LinearImageLoaderTask"));
    	        } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Nikon NEF image")) {
    	            ModuleErrorDialog.showModuleError(ex, new String("NEFLinearImageLoaderTask"));
    	        } else if (imageType.equals("JPEG image")) {
    	            ModuleErrorDialog.showModuleError(ex, new String("JPEGImageLoaderTask"));
    	        } else if (imageType.equals("PNG image")) {
    	            ModuleErrorDialog.showModuleError(ex, new String("PNGImageLoaderTask"));
    	        } else if (imageType.equals("Canon CR2 image") || imageType.equals("Nikon NEF image") || imageType.equals("Sony ARW image")
    		    			|| imageType.equals("Adobe DNG image") || imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image")
    		    			|| imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image") || imageType.equals("Panasonic RW2 image")
    		    			|| imageType.equals("RAW image") || imageType.equals("Hasselblad FFF image") || imageType.equals("Hasselblad 3FR image")
    		    			|| imageType.equals("Fujifilm RAF image") || imageType.equals("KODAK DCR image") || imageType.equals("KODAK KDC image")) {
    	            // This list is not guarded by libRawLoaded. CR2 and NEF reach it only when
    	            // LibRaw is enabled, because the guarded branches above catch them otherwise.
    	            ModuleErrorDialog.showModuleError(ex, new String("LibRawLinearImageLoaderTask")); 
    	        }
            } else if (loadMode.equals("rawLinearImage")) {
	    	        // Raw linear mode reports failures with the same branch order as its selection
	    	        // above.
	    	        if (imageType.equals("FITS image")) {
	    	            ModuleErrorDialog.showModuleError(ex, new String("FitsRawImageLoaderTask")); 
	    	        } else if (imageType.equals("TIFF image")) {
	    	            ModuleErrorDialog.showModuleError(ex, new String("TiffRawImageLoaderTask"));
	    	        } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Canon CR2 image")) {
	    	            ModuleErrorDialog.showModuleError(ex, new String("CR2RawImageLoaderTask"));
	    	        } else if ((! AstroPixelProcessor.libRawLoaded) && imageType.equals("Nikon NEF image")) {
	    	            ModuleErrorDialog.showModuleError(ex, new String("NEFRawImageLoaderTask"));
	    	        } else if (imageType.equals("JPEG image")) {
	    	            ModuleErrorDialog.showModuleError(ex, new String("JPEGRawImageLoader"));
	    	        } else if (imageType.equals("PNG image")) {
    	            ModuleErrorDialog.showModuleError(ex, new String("PNGImageLoaderTask"));
	    	        } else if (imageType.equals("Canon CR2 image") || imageType.equals("Nikon NEF image") || imageType.equals("Sony ARW image")
    		    			|| imageType.equals("Adobe DNG image") || imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image")
    		    			|| imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image") || imageType.equals("Panasonic RW2 image")
    		    			|| imageType.equals("RAW image") || imageType.equals("Hasselblad FFF image") || imageType.equals("Hasselblad 3FR image")
    		    			|| imageType.equals("Fujifilm RAF image") || imageType.equals("KODAK DCR image") || imageType.equals("KODAK KDC image")) {
	    	            // As in the linear mode, CR2 and NEF reach this branch only with LibRaw
	    	            // enabled.
	    	            ModuleErrorDialog.showModuleError(ex, new String("LibRawRawImageLoaderTask")); 
	    	        }
            }
	        // INTERRUPT THE THREAD SO THAT NO RESULT IS RETURNED
	        Thread.currentThread().interrupt();        	        	              	        	
	        // LOG THAT EXCEPTION HAS OCCURRED
	        ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + imageFile.getAbsolutePath() + " encountered an execution exception");
        }            
        
        // RETURN NULL IF THE THREAD WAS INTERRUPTED
        if (Thread.currentThread().isInterrupted()) {
        	// Reached after an interrupt during the wait, an interrupt or cancellation from get,
        	// or an execution failure, which sets the flag itself. Any result already obtained is
        	// dropped, progress stays below 100, and no success line is logged. The flag remains
        	// set for the caller, whose next blocking call will throw InterruptedException unless
        	// the flag is cleared.
        	result = null;
            return result;
        }
	        
        // LOG COMPLETION OF LOADING PROCESS TO CONSOLE AND RETURN RESULT
        ConsolePanel.writeLine("GENERAL IMAGE LOADER: frame " + imageFile.getAbsolutePath() + " was loaded successfully");     
        
    	// UPDATE PROGRESS
    	progressReporter.setProgress(100);
    	
        // This can still be null if the task itself returned null. The success line and progress
        // 100 are written in that case too.
        return result;
    }
    
    // ******************************************************************************
    // SUBROUTINE: OVERRIDDEN CALL METHOD 
    // PURPOSE: enable the use of the "Callable" interface and invoke the "loadFrame" method
    // PARAMETERS:
    //     none
    // RETURNS:
    //     object data returned from executing the "loadFrame" method
    // ******************************************************************************
    @Override
	public Object call() {
		// loadFrame runs on whichever thread calls this. When submitted to an executor, that
		// executor must not be the one chosen by useAltExecutor, or the wait never ends.
		return loadFrame();
	}
}
