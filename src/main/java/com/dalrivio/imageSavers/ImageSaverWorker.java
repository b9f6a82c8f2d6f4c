/*
 * Prepares and runs a background save of one image as FITS, TIFF, JPEG or PNG. The constructor
 * removes fifteen per-channel keys from the header and stores the header in imageData slot 51. It
 * then replaces missing or unknown settings with defaults and builds a FrameSaveProcessor, waiting
 * on the event dispatch thread when a setting is still open, to get the final directory, type, bit
 * depth, profile, quality and resolution. From these it resolves a unique file name and creates a
 * progress dialog. Once executed, doInBackground runs saveFrame, which may convert the bit depth,
 * then submits the format's saver on the shared executor and polls it while forwarding progress.
 * done logs the outcome and releases references, and the getters hand the resolved settings to
 * later saves.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.fileChoosers.FileChooserDialog;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.myProgressMonitor.ProgressDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

public class ImageSaverWorker extends SwingWorker implements PropertyChangeListener {
    
    /**
     * When false, saveFrame skips the progress dialog's refreshLayout call; the dialog is still
     * created and still receives progress.
     */
    private boolean progressEnabled=true;

    /**
     * These four names are the only file types the constructor accepts; any other requested type,
     * or null, becomes FITS with fileTypeDefaulted set.
     */
    public static final String fitsFileType = "FITS";
    public static final String TiffFileType = "TIFF";
    public static final String jpegFileTYpe = "JPEG";
    public static final String pngFileType = "PNG";
    
    /**
     * The constructor accepts only these five bit depth names. saveFrame maps the first four to
     * ImageObjectConverter codes 0, 1, 3 and 4, and the fifth skips conversion.
     */
    public static final String eightBitIntegersString = "8 bits integers";
    public static final String sixteenBitIntegersString = "16 bits integers";
    public static final String thirtyTwoBitIntegersString = "32 bits integers";
    public static final String thirtyTwoBitFloatsString = "32 bits floats";
    public static final String noBitDepthConversionString = "no Bitdepth Conversion";

    /**
     * chooseSaveDirectory compares its source argument with these values using equals, so callers
     * must pass the value, not the field name; an unmatched value gets the generic prompt.
     */
    public static final String createCalibrationMastersSource = "createCalibrationMastersSource";
    public static final String calibratedFramesSaverSource = "calibratedFramesSaverSource";
    public static final String saveRegisteredFramesSource = "saveRegisteredFramesSource";
    public static final String saveNormalizedFramesSource = "saveNormalizedFramesSource";
    public static final String BatchAddMultiplyToolSource = "BatchAddMultiplyToolSource";
    public static final String BatchCropToolSource = "BatchCropToolSource";
    public static final String BatchModifyMetadataToolSource = "BatchModifyHeaderToolSource";
    public static final String BatchRotateResizeToolSource = "BatchRotateResizeToolSource";
    public static final String BatchSaveToolSource = "BatchSaveToolSource";
    public static final String StarReducerToolSource = "StarReducerToolSource";
    public static final String LightFrameIntegrationSource = "LightFrameIntegrationSource";
    
    /**
     * Created only at the end of a successful constructor run, so it stays null whenever the
     * constructor cancels first; done closes it only if it exists.
     */
    private ProgressDialog progressMonitor;
    private String fileType;
    private int compressionLevel;
    private String colorProfile;
    private String bitDepthConversion;
    private int resolution;
    /**
     * Holds the save directory taken from the processor, not the written file; saveFrame's result
     * is returned through get() instead.
     */
    private File savedFile;
    /**
     * Package-visible so code outside this class can reach the processor while the constructor
     * waits; it is disposed and set back to null before the constructor returns.
     */
    FrameSaveProcessor frameProcessor;
    /**
     * Both fields are volatile because the constructor's wait loop reads them while another thread
     * writes them; this class never sets processingDone to true itself.
     */
    volatile boolean processingDone;
    volatile int processingResult;
    private boolean useDefaultDirectory;
    private File directory;
    private boolean askResolution;
    private int requestedResolution;
    private boolean fileTypeDefaulted;
    private String requestedFileType;
    private boolean askCompression;
    private int jpegQuality;
    private boolean embedIccProfile;
    private String colorProfileName;
    private boolean convertBitDepth;
    private String bitDepthName;
    private String baseFileName;
    private boolean createSubfolder;
    /**
     * The caller's array, used in place: slot 1 must hold the BufferedImage and slot 51 receives
     * the header, so the caller sees both the header change and any bit depth conversion.
     */
    private final Object[] imageData;
    private String frameType;
    private String defaultCfaPattern;
    private String cfaPattern;
    private String observationDate;
    private double gain;
    private String instrument;
    private double exposureTime;
    private double[] meanValues;
    private double[] medianValues;
    private double[] stdDevValues;
    private double[] minValues;
    private double[] maxValues;
    private double[][] statistics;
    private boolean overwrite;
    private boolean askOverwrite;
    private Object[][] keywordValues;
    private Object[][] commentValues;
    private Object[] keywordNames;
    private Object[] commentNames;
    private double[][] sampleValues;
    private double[] referenceValues;
    private String fileName;
    private String tempFileName;
    private Object[] extraData;
    private String[] keys;
    private String[] values;
    private boolean batchMode;
 
    private boolean logEnabled;
    
    private Header header;

    /**
     * Runs all setup on the calling thread, including the possible wait on the event dispatch
     * thread and the overwrite question inside resolveFileName. Any failure here calls
     * cancel(true) before the worker has started.
     */
    public ImageSaverWorker(boolean overwrite, boolean askOverwrite, boolean useDefaultDirectory, File directory, 
            boolean createSubfolder, String baseFileName, boolean fileTypeDefaulted, String requestedFileType, 
            boolean convertBitDepth, String bitDepthName, boolean askCompression, int jpegQuality, 
            boolean embedIccProfile, String colorProfileName, boolean askResolution, int requestedResolution,  
            boolean logEnabled, Object[] imageData, String frameType, String defaultCfaPattern, String cfaPattern, 
            String observationDate, double gain, String instrument, double exposureTime, 
            double[] meanValues, double[] medianValues, double[] stdDevValues, double[] minValues, 
            double[] maxValues, double[][] statistics, Object[][] keywordValues, Object[][] commentValues, 
            Object[] keywordNames, Object[] commentNames, double[][] sampleValues, double[] referenceValues,
            String[] keys, String[] values, Object[] extraData, boolean batchMode,
            boolean progressEnabled, Header header) {
        // The Header object is shared with the caller, so the key deletions below change the
        // caller's header too; with a null header, slot 51 of imageData is left as it was.
        this.header=header;
        this.imageData=imageData;
        if (this.header!=null) {
            // Fifteen keys are removed in total: CBG, BG, SCALE, NOISE and SNR, each for channels
            // 1 to 3; a key that is absent is simply skipped.
            if (this.header.containsKey("CBG-1")) {
                this.header.deleteKey("CBG-1");
            }
            if (this.header.containsKey("CBG-2")) {
                this.header.deleteKey("CBG-2");
            }
            if (this.header.containsKey("CBG-3")) {
                this.header.deleteKey("CBG-3");
            } 
            if (this.header.containsKey("BG-1")) {
                this.header.deleteKey("BG-1");
            }
            if (this.header.containsKey("BG-2")) {
                this.header.deleteKey("BG-2");
            }
            if (this.header.containsKey("BG-3")) {
                this.header.deleteKey("BG-3");
            }   
            if (this.header.containsKey("SCALE-1")) {
                this.header.deleteKey("SCALE-1");
            }
            if (this.header.containsKey("SCALE-2")) {
                this.header.deleteKey("SCALE-2");
            }   
            if (this.header.containsKey("SCALE-3")) {
                this.header.deleteKey("SCALE-3");
            }   
            if (this.header.containsKey("NOISE-1")) {
                this.header.deleteKey("NOISE-1");
            }   
            if (this.header.containsKey("NOISE-2")) {
                this.header.deleteKey("NOISE-2");
            } 
            if (this.header.containsKey("NOISE-3")) {
                this.header.deleteKey("NOISE-3");
            } 
            if (this.header.containsKey("SNR-1")) {
                this.header.deleteKey("SNR-1");
            } 
            if (this.header.containsKey("SNR-2")) {
                this.header.deleteKey("SNR-2");
            } 
            if (this.header.containsKey("SNR-3")) {
                this.header.deleteKey("SNR-3");
            }  
            // now set the header  
            
            if (this.imageData[51] != null) {
                this.imageData[51] = null;
                this.imageData[51] = this.header;                
            }
            else {
                this.imageData[51] = this.header;                         
            }
        }
        this.progressEnabled = progressEnabled;
        this.frameType = frameType;
        this.defaultCfaPattern = defaultCfaPattern;
        this.cfaPattern = cfaPattern;
        this.observationDate = observationDate;
        this.gain = gain;
        this.instrument = instrument;
        this.exposureTime = exposureTime;
        this.meanValues = meanValues;
        this.medianValues = medianValues;
        this.stdDevValues = stdDevValues;
        this.minValues = minValues;
        this.maxValues = maxValues;
        this.statistics = statistics;
        this.keywordValues = keywordValues;
        this.commentValues = commentValues;
        this.keywordNames = keywordNames;
        this.commentNames = commentNames;
        this.sampleValues = sampleValues;
        this.referenceValues = referenceValues;
        frameProcessor = null;
        this.overwrite = overwrite;
        this.askOverwrite = askOverwrite;
        this.useDefaultDirectory = useDefaultDirectory;
        this.directory = directory;
        this.fileTypeDefaulted = fileTypeDefaulted;
        this.requestedFileType = requestedFileType;
        this.askCompression = askCompression;
        this.jpegQuality = jpegQuality;
        // A quality of 0 becomes 75, so the later jpegQuality != 0 test in the direct path always
        // holds.
        if (this.jpegQuality == 0) {
            this.jpegQuality = 75;
        }
        this.embedIccProfile = embedIccProfile;
        this.colorProfileName = colorProfileName;
        this.bitDepthName = bitDepthName;
        this.convertBitDepth = convertBitDepth;
        this.baseFileName = baseFileName;
        this.createSubfolder = createSubfolder;
        this.askResolution = askResolution;
        this.requestedResolution = requestedResolution;
        this.batchMode = batchMode;        
        this.logEnabled = logEnabled;
        this.keys = keys;
        this.values = values;
        this.extraData = extraData; 
        boolean singleChannel = false;
        
        // A null directory switches to the work directory and marks it as defaulted. A directory
        // that does not exist also switches to the work directory, but useDefaultDirectory keeps
        // the caller's value.
        if (this.directory == null) {
            this.useDefaultDirectory = true;
            this.directory = MainWindow.workDirectory;
        }
        else {
            if (!this.directory.exists()) {
                this.directory = MainWindow.workDirectory;
            }
        }
        if (this.requestedFileType == null) {
            this.fileTypeDefaulted = true;
            this.requestedFileType = fitsFileType;
        }
        else {
            // Example: a request for "BMP" is not one of the four names, so it becomes "FITS" and
            // fileTypeDefaulted is true, which rules out the direct path below.
            if (!this.requestedFileType.equals(fitsFileType) && !this.requestedFileType.equals(TiffFileType) 
                    && !this.requestedFileType.equals(jpegFileTYpe) && !this.requestedFileType.equals(pngFileType)) {
                this.fileTypeDefaulted = true;
                this.requestedFileType = fitsFileType;                
            }
        }
        
        // Whenever referenceValues are given, the bit depth name is forced to 32 bits floats with
        // convertBitDepth false, whatever the caller asked for.
        if (referenceValues != null) {
            this.convertBitDepth = false;
            this.bitDepthName = thirtyTwoBitFloatsString;
        }
        else {
            if (this.bitDepthName == null) {
                if (!this.convertBitDepth) {
                    this.bitDepthName = noBitDepthConversionString;
                }
                else {
                    this.bitDepthName = thirtyTwoBitFloatsString;
                }
            }
            else {
                // Example: an unrecognised name such as "12 bits" turns conversion on and becomes
                // "32 bits floats"; a recognised name keeps the caller's convertBitDepth flag.
                if (!this.bitDepthName.equals(eightBitIntegersString) && !this.bitDepthName.equals(sixteenBitIntegersString) 
                        && !this.bitDepthName.equals(thirtyTwoBitIntegersString) && !this.bitDepthName.equals(thirtyTwoBitFloatsString)
                        && !this.bitDepthName.equals(noBitDepthConversionString)) {
                    this.convertBitDepth = true;
                    this.bitDepthName = thirtyTwoBitFloatsString;
                }
            }
        }
        // set a couple of flags
        BufferedImage biTemp = (BufferedImage)this.imageData[1];
        WritableRaster tempRaster = biTemp == null ? null : biTemp.getRaster();
        int tempNumBands = tempRaster == null ? 0 : tempRaster.getNumBands(); 
        // Example: a single-band grayscale raster has embedding turned off and no profile, while a
        // three-band RGB raster goes on to the profile name checks.
        if (tempNumBands == 1) {
            // no color profile used
            singleChannel = true;
            this.embedIccProfile = false;
            this.colorProfileName = "no profile/linear data";
        }
        else {
            singleChannel = false;
            // A null or unknown profile name becomes sRGB v2 Legacy with embedding turned on; a
            // known name keeps the caller's embedIccProfile flag.
            if (this.colorProfileName == null) {
                this.embedIccProfile = true;
                this.colorProfileName = "sRGB v2 Legacy";
            }
            else {
                if (!this.colorProfileName.equals("no profile/linear data") && 
                        !this.colorProfileName.equals("sRGB v2 Legacy") && 
                        !this.colorProfileName.equals("sRGB v2 2014") && 
                        !this.colorProfileName.equals("sRGB v4 Preference") && 
                        !this.colorProfileName.equals("sRGB v4 Appearance") && 
                        !this.colorProfileName.equals("ColorMatch RGB") && 
                        !this.colorProfileName.equals("Apple RGB") && 
                        !this.colorProfileName.equals("Adobe RGB 1998") && 
                        !this.colorProfileName.equals("Wide-gamut RGB") && 
                        !this.colorProfileName.equals("ProPhoto RGB")) {
                    this.embedIccProfile = true;
                    this.colorProfileName = "sRGB v2 Legacy";
                }
            }            
        } 
        if (this.imageData[1] == null) {
            // No processor, file name or progress dialog is created on this path, so the getters
            // return null or zero afterwards.
            this.cancel(true);            
        }
        else {
            // This path is taken only when every setting is already usable. That means an explicit
            // directory, no subfolder, a known file type, no bit depth conversion, no ICC
            // embedding, no compression or resolution question and a non-zero resolution. The
            // processor is built and processingResult is set to 0 without waiting on the event
            // dispatch thread.
            if (!this.useDefaultDirectory && this.directory != null && !this.createSubfolder && 
                    this.baseFileName != null && !this.fileTypeDefaulted && this.requestedFileType != null && 
                    !this.convertBitDepth && this.bitDepthName != null && !this.embedIccProfile && 
                    this.colorProfileName != null && !this.askCompression && this.jpegQuality != 0 && 
                    !this.askResolution && this.requestedResolution != 0) {
                // Built from the normalised fields, so every value passed here is one of the
                // accepted names or the work directory.
                frameProcessor = new FrameSaveProcessor(this.useDefaultDirectory, this.directory, this.createSubfolder, 
                    this.baseFileName, this.fileTypeDefaulted, this.requestedFileType, this.convertBitDepth, 
                    this.bitDepthName, this.embedIccProfile, this.colorProfileName, this.askCompression, 
                    this.jpegQuality, this.askResolution, this.requestedResolution, this.batchMode, 
                    singleChannel, this.logEnabled);                
                processingResult = 0;
            }
            else {                
                frameProcessor = new FrameSaveProcessor(this.useDefaultDirectory, this.directory, this.createSubfolder, 
                        this.baseFileName, this.fileTypeDefaulted, this.requestedFileType, this.convertBitDepth, 
                        this.bitDepthName, this.embedIccProfile, this.colorProfileName, this.askCompression, 
                        this.jpegQuality, this.askResolution, this.requestedResolution, this.batchMode, 
                        singleChannel, this.logEnabled);
                // Reset before the task is queued, so the loop below cannot pick up a true value
                // left from an earlier run.
                processingDone = false;

                // The constructor blocks until the queued task has run on the event dispatch
                // thread, so it must be built on another thread; called on that thread, the loop
                // would wait for a task that can only run after it.
                FinishTask finishTask = new FinishTask(this);    
                SwingUtilities.invokeLater(finishTask);

                // wait until the task on the event dispatch thread has finished
                while (!processingDone) { 
                    // An interrupt is ignored here and the loop keeps waiting, polling every
                    // millisecond.
                    try{
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // A zero result counts as success; any other value disposes the processor and cancels
            // the worker without creating a dialog.
            if (processingResult == 0) {
                this.baseFileName = frameProcessor.getBaseFileName();
                if (this.baseFileName == null) {
                    // A null base name from the processor cancels the save; the processor is still
                    // disposed below.
                    this.cancel(true);
                }
                else {
                    savedFile = frameProcessor.getSaveDirectory();
                    // Written to the shared static so later saves and chooseSaveDirectory start
                    // from this directory.
                    MainWindow.saveDirectory = savedFile;
                    fileType = frameProcessor.getFileType();
                    bitDepthConversion = frameProcessor.getBitDepthConversion();
                    resolution = frameProcessor.getResolution();
                    // Kept for every file type, so a batch hands the quality on to its next saver.
                    compressionLevel = frameProcessor.getCompressionLevel();
                    // For single-band images the processor's profile is not used, and the fixed
                    // value Linear Gray is passed to the savers instead.
                    if (tempNumBands != 1) {
                        colorProfile = frameProcessor.getColorProfile();
                    }
                    else if (tempNumBands == 1) {
                        ConsolePanel.writeLine("GENERAL FRAME SAVER: ICC profiles: Linear Gray");
                        colorProfile = "Linear Gray";
                    }

                    // getUniqueFileName may change the overwrite flag, so it is read back
                    // before the writer is disposed. Later savers then receive the updated value.
                    if (fileType.equals(fitsFileType)) {
                        FrameFileWriter tempFileWriter = new FrameFileWriter();
                        fileName = tempFileWriter.resolveFileName(this.baseFileName, ".fits", this.overwrite, this.askOverwrite, savedFile, this.batchMode);
                        this.overwrite = tempFileWriter.isOverwrite();
                        tempFileWriter.clearReferences();
                        tempFileWriter = null;
                    }
                    else if (fileType.equals(TiffFileType)) {
                        FrameFileWriter tempFileWriter = new FrameFileWriter();
                        fileName = tempFileWriter.resolveFileName(this.baseFileName, ".tiff", this.overwrite, this.askOverwrite, savedFile, this.batchMode);
                        this.overwrite = tempFileWriter.isOverwrite();
                        tempFileWriter.clearReferences();
                        tempFileWriter = null;                    
                    }
                    else if (fileType.equals(pngFileType)) {
                        FrameFileWriter tempFileWriter = new FrameFileWriter();
                        fileName = tempFileWriter.resolveFileName(this.baseFileName, ".png", this.overwrite, this.askOverwrite, savedFile, this.batchMode);
                        this.overwrite = tempFileWriter.isOverwrite();
                        tempFileWriter.clearReferences();
                        tempFileWriter = null;                    
                    }
                    else if (fileType.equals(jpegFileTYpe)) {
                        // compressionLevel was taken from the processor above.
                        if (compressionLevel == 0) {
                            compressionLevel = frameProcessor.getCompressionLevel();
                        }
                        FrameFileWriter tempFileWriter = new FrameFileWriter();
                        fileName = tempFileWriter.resolveFileName(this.baseFileName, ".jpg", this.overwrite, this.askOverwrite, savedFile, this.batchMode);
                        this.overwrite = tempFileWriter.isOverwrite();
                        tempFileWriter.clearReferences();
                        tempFileWriter = null;
                        // JPEG also reserves a second unique name, the base name plus "temp", in
                        // the same directory. It is passed to JpegFrameSaver as its temporary
                        // file. This call always passes true for overwrite and false for
                        // askOverwrite.
                        tempFileWriter = new FrameFileWriter();
                        tempFileName = tempFileWriter.resolveFileName(this.baseFileName + "temp", ".jpg", true, false, savedFile, this.batchMode);
                        tempFileWriter.clearReferences();
                        tempFileWriter = null;
                    }
                    else {
                        // stop working as the image can not be saved
                        this.cancel(true);
                    }
                    // The dialog is created only after the file name is known, so its message
                    // shows the final, possibly renamed, file.
                    String message = "SAVING FRAME: " + fileName;
                    progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, message, message, false, AstroPixelProcessor.progressIcon);
                    message = null;
                }
                // The processor is released on the success path as well; only the values copied
                // into this worker's fields are kept.
                frameProcessor.dispose();
                frameProcessor = null;
            }
            else {
                frameProcessor.dispose();
                frameProcessor = null;
                this.cancel(true);
            }
        }        
    }

    /**
     * Forwards the worker's progress value to the dialog. A cancel in the dialog cancels the
     * worker, and a finished worker closes the dialog. Example: a value of 50 shows "Completed 50%
     * " followed by a newline.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if ("progress" == e.getPropertyName()) {
            int progress = (Integer)e.getNewValue();
            progressMonitor.setProgress(progress); 
            String message =
                String.format("Completed %d%% \n", progress);
            progressMonitor.setStatus(message);
            message = null;
            // The dialog's cancel state is checked first, so a cancel pressed in the dialog is
            // passed on even if the worker has already finished.
            if (progressMonitor.isCancelled() || this.isDone()) {
                if (progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                else if (this.isDone()) {
                    progressMonitor.close();
                }
            }
        }
    }
    
    /**
     * Returns the written file, or null on cancellation or failure. Progress goes to 1 at the
     * start, to 2 after any conversion, to 2 + 0.97 times the saver's progress while it runs, and
     * to 100 at the end.
     */
    protected File saveFrame() {
       
        try {
            // cancel(true) interrupts the worker thread, so a cancel that arrives during this
            // short pause ends the save here with a log line.
            Thread.sleep(10);
        }
        catch (InterruptedException e) {
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " was prematurely cancelled !!!");
            return null;
        }
        ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : starting...");
        if (isCancelled()) {
            return null;
        }
        if (progressEnabled) {
            // re-enable progress monitor       
            progressMonitor.refreshLayout(false);
        }
        setProgress(Math.min(1, 100));
        ConsolePanel.writeLine("GENERAL FRAME SAVER: performing bitdepth conversion if required...");
        // do bitdepth conversion if required
        if (!bitDepthConversion.equals(noBitDepthConversionString)) {
            Future future = null;
            if (bitDepthConversion.equals(eightBitIntegersString)) {
                future = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(imageData, 
                        0, 1.0, true, true));
            }
            else if (bitDepthConversion.equals(sixteenBitIntegersString)) {
                future = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(imageData, 
                        1, 1.0, true, true));
            }
            else if (bitDepthConversion.equals(thirtyTwoBitIntegersString)) {
                future = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(imageData, 
                        3, 1.0, true, true));
            }
            else if (bitDepthConversion.equals(thirtyTwoBitFloatsString)) {
                future = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(imageData, 
                        4, 1.0, true, true));
            }
            try {
                // An interrupt or cancellation cancels the worker quietly; a failure inside the
                // converter shows the module error dialog first, and both lead to an early return
                // of null.
                future.get();
             } catch (InterruptedException | CancellationException e) {
                 this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "ImageObjectConverterWorker");
                this.cancel(true);
            }
            future = null;   
            if (this.isCancelled()) {
                return null;
            }
        }
        // This local hides the field of the same name: it holds the file the saver writes, while
        // the field keeps the directory chosen in the constructor.
        File savedFile = null;
        setProgress(Math.min(2, 100));
        if (this.isCancelled()) {
            return null;
        }
        if (fileType.equals(fitsFileType)) {
            progressMonitor.setStatus("GENERAL FRAME SAVER: " + fileName + " : starting FITS FRAME SAVER");
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : starting FITS FRAME SAVER");
            // Only the FITS saver receives the keyword, comment, sample and extra data arrays
            // along with the image statistics.
            FitsFrameSaver process = new FitsFrameSaver(fileName, imageData, 
                frameType, defaultCfaPattern, cfaPattern, observationDate, gain, instrument, 
                exposureTime, meanValues, medianValues, stdDevValues, minValues, 
                maxValues, statistics, keywordValues, commentValues, 
                keywordNames, commentNames, sampleValues, referenceValues,
                keys, values, extraData);            
            AstroPixelProcessor.primaryExecutor.submit(process);
            // The saver is polled every millisecond. On each pass a cancel in the dialog cancels
            // the worker, and a cancelled worker cancels the saver and returns null at once.
            while (!process.isDone()) {
                try{
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                if (progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    process.cancel(true);
                    process = null;
                    return null;
                }
                // Example: a saver progress of 50 gives (int)(2 + 48.5) = 50, and 100 gives 99, so
                // 100 is reached only after get() succeeds.
                setProgress(Math.min((int)(2 + 0.97 * process.getProgress()), 100));
            }
            try {
                // get() rethrows the saver's failure as an ExecutionException, which shows the
                // error dialog and cancels; the local then stays null.
                savedFile = (File)process.get();
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("FitsImageSaver"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);            
            }
            process = null;
            // Metadata references are released once the saver has finished with them; done clears
            // the same fields again and also clears baseFileName.
            requestedFileType = null;
            colorProfileName = null;
            frameType = null;
            defaultCfaPattern = null;
            cfaPattern = null;
            observationDate = null;
            instrument = null;
            meanValues = null;
            medianValues = null;
            stdDevValues = null;
            minValues = null;
            maxValues = null;
            statistics = null;
            keywordValues = null;
            commentValues = null;
            keywordNames = null;
            commentNames = null;
            sampleValues = null;
            referenceValues = null;
            if (this.isCancelled()) {
                return null;
            }
        }
        else if (fileType.equals(TiffFileType)) {
            progressMonitor.setStatus("GENERAL FRAME SAVER: " + fileName + " : starting TIFF FRAME SAVER");
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : starting TIFF FRAME SAVER");
            // Unlike the FITS saver, the TIFF saver receives the colour profile, bits per sample
            // and the overwrite and askOverwrite flags. It does not receive keyword,
            // comment, sample or extra data.
            TiffImageSaverTask process = new TiffImageSaverTask(fileName, colorProfile, resolution,  
                    imageData, frameType, defaultCfaPattern, cfaPattern, observationDate, gain, instrument, exposureTime, meanValues, 
                    medianValues, stdDevValues, minValues, maxValues, statistics, 
                    overwrite, askOverwrite, referenceValues);
            // The TIFF saver follows the same submit, poll and get pattern as FITS, and reports
            // failures under the name TiffImageSaver.
            AstroPixelProcessor.primaryExecutor.submit(process);
            while (!process.isDone()) {
                try{
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                if (progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    process.cancel(true);
                    process = null;
                    return null;
                }
                setProgress(Math.min((int)(2 + 0.97 * process.getProgress()), 100));
            }
            try {
                savedFile = (File)process.get();
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("TiffImageSaver"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);            
            }
            process = null;
            requestedFileType = null;
            colorProfileName = null;
            frameType = null;
            defaultCfaPattern = null;
            cfaPattern = null;
            observationDate = null;
            instrument = null;
            meanValues = null;
            medianValues = null;
            stdDevValues = null;
            minValues = null;
            maxValues = null;
            statistics = null;
            keywordValues = null;
            commentValues = null;
            keywordNames = null;
            commentNames = null;
            sampleValues = null;
            referenceValues = null;
            if (this.isCancelled()) {
                return null;
            }
        }
        else if (fileType.equals(jpegFileTYpe)) {
            progressMonitor.setStatus("GENERAL FRAME SAVER: " + fileName + " : starting JPEG FRAME SAVER");
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : starting JPEG FRAME SAVER");
            // The JPEG saver also receives the temporary file name reserved in the constructor and
            // the compression level the processor returned.
            JpegFrameSaver process = new JpegFrameSaver(fileName, tempFileName, compressionLevel, colorProfile, 
                resolution, imageData, frameType, defaultCfaPattern, cfaPattern, observationDate, gain, 
                instrument, exposureTime, meanValues, medianValues, stdDevValues, 
                minValues, maxValues, statistics, overwrite, askOverwrite); 
            AstroPixelProcessor.primaryExecutor.submit(process);
            // Same polling rule as the other formats: dialog cancel cancels the worker, and a
            // cancelled worker cancels the saver and returns null.
            while (!process.isDone()) {
                try{
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                if (progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    process.cancel(true);
                    process = null;
                    return null;
                }
                setProgress(Math.min((int)(2 + 0.97 * process.getProgress()), 100));
            }
            try {
                savedFile = (File)process.get();
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("JPEGImageSaver"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);            
            }
            process = null;
            requestedFileType = null;
            colorProfileName = null;
            frameType = null;
            defaultCfaPattern = null;
            cfaPattern = null;
            observationDate = null;
            instrument = null;
            meanValues = null;
            medianValues = null;
            stdDevValues = null;
            minValues = null;
            maxValues = null;
            statistics = null;
            keywordValues = null;
            commentValues = null;
            keywordNames = null;
            commentNames = null;
            sampleValues = null;
            referenceValues = null;
            if (this.isCancelled()) {
                return null;
            }
        }
        else if (fileType.equals(pngFileType)) {
            progressMonitor.setStatus("GENERAL FRAME SAVER: " + fileName + " : starting PNG FRAME SAVER");
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : starting PNG FRAME SAVER");
            // The PNG saver receives the same compressionLevel value as JPEG, but no temporary
            // file name.
            PngFrameSaver process = new PngFrameSaver(fileName, compressionLevel, colorProfile, 
                resolution, imageData, frameType, defaultCfaPattern, cfaPattern, observationDate, gain, 
                instrument, exposureTime, meanValues, medianValues, stdDevValues, 
                minValues, maxValues, statistics, overwrite, askOverwrite); 
            AstroPixelProcessor.primaryExecutor.submit(process);
            // Same polling and progress mapping as the other formats, from 2 up to 99.
            while (!process.isDone()) {
                try{
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                if (progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    process.cancel(true);
                    process = null;
                    return null;
                }
                setProgress(Math.min((int)(2 + 0.97 * process.getProgress()), 100));
            }
            try {
                savedFile = (File)process.get();
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("PNGImageSaver"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);            
            }
            process = null;
            requestedFileType = null;
            colorProfileName = null;
            frameType = null;
            defaultCfaPattern = null;
            cfaPattern = null;
            observationDate = null;
            instrument = null;
            meanValues = null;
            medianValues = null;
            stdDevValues = null;
            minValues = null;
            maxValues = null;
            statistics = null;
            keywordValues = null;
            commentValues = null;
            keywordNames = null;
            commentNames = null;
            sampleValues = null;
            referenceValues = null;
            if (this.isCancelled()) {
                return null;
            }
        }
        // A final check, so a cancel that arrives after the format branch still returns null
        // rather than a file.
        if (this.isCancelled()) {
            return null;
        }
        setProgress(Math.min(100, 100)); 
        return savedFile;    
    }    

    /**
     * Returns the overwrite flag as left by resolveFileName, so a batch can pass the answer to the
     * next worker.
     */
    public boolean getOverwrite() {
        return overwrite;
    }

    public String getFileName() {
        return fileName;
    }
    
    /**
     * Returns the save directory resolved in the constructor, not the file written by saveFrame.
     */
    public File getSavedFile() {
        return savedFile;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * Holds the processor's value for every file type, not only JPEG.
     */
    public int getCompressionLevel() {
        return compressionLevel;
    }

    public String getColorProfile() {
        return colorProfile;
    }

    public String getBitDepthConversion() {
        return bitDepthConversion;
    }

    public int getResolution() {
        return resolution;
    }
    
    /**
     * Only the result strings are cleared. savedFile, compressionLevel, resolution and
     * overwrite keep their values.
     */
    public void clearResults() {
        fileType = null;
        colorProfile = null;
        bitDepthConversion = null;
        fileName = null;
    }

    /**
     * Runs on the event dispatch thread once doInBackground has ended. get() turns the outcome
     * into one of four console lines, and only an execution failure also opens the error dialog.
     */
    @Override
    public void done() {
        try {
            get();
            // fileName is logged as it stands, so a worker cancelled in the constructor logs null
            // here.
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : finished successfully");
        } catch (InterruptedException e) {
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : was interrupted");
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : encountered an execution exception");
            ModuleErrorDialog.showModuleError(e, "GeneralImageSaver");
        } catch (CancellationException e) {
            ConsolePanel.writeLine("GENERAL FRAME SAVER: " + fileName + " : was cancelled");
        }
        // imageData, header, keys, values and extraData are not cleared here, so the caller's
        // arrays stay reachable through this worker.
        requestedFileType = null;
        colorProfileName = null;
        baseFileName = null;
        frameType = null;
        defaultCfaPattern = null;
        cfaPattern = null;
        observationDate = null;
        instrument = null;
        meanValues = null;
        medianValues = null;
        stdDevValues = null;
        minValues = null;
        maxValues = null;
        statistics = null;
        keywordValues = null;
        commentValues = null;
        keywordNames = null;
        commentNames = null;
        sampleValues = null;
        referenceValues = null;
        // The null check covers workers whose constructor cancelled before the dialog was created.
        if (progressMonitor != null) {
            progressMonitor.close();
            progressMonitor = null;
        }
    }
    
    /**
     * Returns a two-slot array: slot 0 is the directory to use and slot 1 is a Boolean that is
     * true when no new directory was chosen. Only a call on the event dispatch thread can show the
     * chooser.
     */
    public static Object[] chooseSaveDirectory(String source) {
        // Off the event dispatch thread no dialog is shown; the current save directory comes back
        // with true, and a DeepSkyTask is queued on the event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            Object[] result = new Object[2]; 
            result[0] = MainWindow.saveDirectory;
            result[1] = true;
            DeepSkyTask task = new DeepSkyTask();
            SwingUtilities.invokeLater(task);
            return result;
        }
        Object[] result = new Object[2]; 
        result[0] = MainWindow.saveDirectory;
        result[1] = false;  
        
        String message = "Please select your Save Directory";
        // Each known source only changes the prompt text; an unknown source keeps the generic
        // message.
        if (source.equals(createCalibrationMastersSource)) {
            message = "Please select your Save Directory for the calibration master frames";
        }
        else if (source.equals(calibratedFramesSaverSource)) {
            message = "Please select your Save Directory for the calibrated light frames";
        }
        else if (source.equals(saveRegisteredFramesSource)) {
            message = "Please select your Save Directory for the registered light frames";
        }
        else if (source.equals(saveNormalizedFramesSource)) {
            message = "Please select your Save Directory for the normalized light frames";
        }
        else if (source.equals(BatchAddMultiplyToolSource)) {
            message = "Please select your Save Directory for the batch add/multiply tool";
        }
        else if (source.equals(BatchCropToolSource)) {
            message = "Please select your Save Directory for the batch crop tool";
        }
        else if (source.equals(BatchModifyMetadataToolSource)) {
            message = "Please select your Save Directory for the batch modify metadata/CFA tool";
        }
        else if (source.equals(BatchRotateResizeToolSource)) {
            message = "Please select your Save Directory for the batch rotate/resize tool";
        }
        else if (source.equals(BatchSaveToolSource)) {
            message = "Please select your Save Directory for the batch save tool";
        }
        else if (source.equals(StarReducerToolSource)) {
            message = "Please select your Save Directory for the star reducer tool";
        }
        else if (source.equals(LightFrameIntegrationSource)) {
            message = "Please select your Save Directory for the Integration/Stack of your light frames";
        }
        String title = "Astro Pixel Processor - " + message;
        FileChooserDialog fileChooser = new FileChooserDialog(title, "DirectoryChooser", true, 
                false, false, true, true, false);
        File[] files = fileChooser.chooseFiles();            
        // A null, empty or null-first result from the chooser counts as no selection; slot 0 keeps
        // the previous save directory.
        if (files == null || files.length == 0 || files[0] == null) {
            // The user did not select a directory !!!!
            result[1] = true;            
        }
        else {
            result[0] = files[0];        
            // The chosen directory is also stored in the shared static, which the constructor
            // likewise updates after each resolved save.
            MainWindow.saveDirectory = (File)result[0];
        }
        
        // Reached after both outcomes of the chooser, whether or not a directory was selected.
        BusyStateSwitcher.setBusyState(true, false, 
            true, true, false); 
        message = null;
        title = null;
        fileChooser = null;
        files = null;
        return result;
    } 
    
    /**
     * Runs on the worker thread; the File or null that saveFrame returns becomes the value that
     * done reads through get().
     */
    @Override
    protected Object doInBackground() {
        return saveFrame();
    }

}
