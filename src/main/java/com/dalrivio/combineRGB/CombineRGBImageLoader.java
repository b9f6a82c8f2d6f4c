/*
 * Loads image files as candidate channels for an RGB composition on a SwingWorker thread, then
 * appends the accepted ones to a shared channel list. For each file, loadChannels either reuses
 * the data of an existing channel with the same path, or reads the file through FrameLoader. A
 * freshly read image is converted to float samples when needed and gets location and scale
 * computed, and a multi-band image is split into one entry per band. A CompositeFormulaDialog is
 * shown for each candidate, and only accepted candidates become entries. The main window's
 * processing lock is taken in the constructor and released in done(), which also caps the list at
 * nine channels.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.LocationAndScaleCalculator;
import com.dalrivio.calibration.CalibrationTaskPanel;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class CombineRGBImageLoader extends SwingWorker {
    
    /**
     * Files to load, as File objects, read in order; done() sets it to null.
     */
    private ArrayList files;
    /**
     * Shared list of Object[] channel entries laid out as {File, description, image data, formula
     * name, filter name}; loadChannels only reads it, and done() appends to it.
     */
    private ArrayList channels;
    
    protected CombineRGBImageLoader(ArrayList files, ArrayList channels) {
        this.files = files;
        this.channels = channels;
        
        // The lock is taken on the constructing thread and released only at the end of done(), so
        // it stays held for the whole load.
        MainWindow.processingLock.lock();
    }
    
    /**
     * Runs on the worker thread and returns one Object[] per accepted channel, in file order. It
     * returns null when the work is interrupted or cancelled.
     */
    protected ArrayList loadChannels() {
        //returns ArrayList<Object[]>
        final ArrayList image_list;
        image_list = new ArrayList();
        
        for (int i = 0; i < files.size(); i++) {
            final File a_file = (File) files.get(i);

            boolean isLoaded = false;
            // Indexes of channels whose file path matches a_file; one slot per channel.
            int[] fileIndex = new int[channels.size()];
            // Counts path matches, so after the scan fileIndex[0] to fileIndex[fileI - 1] hold the
            // indexes of every matching channel, in list order.
            int fileI = 0;
            
            for (int j = 0; j < channels.size(); j++) {

                final File b_file = (File) ((Object[]) channels.get(j))[0];

                // Paths are compared as strings, so the same file reached through a differently
                // spelled path counts as not loaded and is read again.
                if ((a_file.toString().equals(b_file.toString()))) {
                    isLoaded = true;
                    fileIndex[fileI] = j;
                    fileI++;
                }
                
                final Object[] initial_channel_data = null;
                final Object[] final_channel_data = null;
            }
            
            // For an already loaded file, the existing image data in entry slot 2 is reused
            // instead of reading the file again, and a formula is confirmed for each matching
            // channel.
            if (isLoaded == true) { //file was already loaded into memory

                AstroPixelProcessor.consoleArea.append("Please wait, file was already loaded into memory... " 
                        + a_file.getName() + System.lineSeparator());
                CalibrationTaskPanel.resetScrollPosition();
                String prevFile_name = "";
                if (fileI >= 1) {
                    for (int j = 0; j < fileI; j++) {
                        final Object[] channel_data = ((Object[]) channels.get(fileIndex[j]));
                        Object[] final_channel_data = (Object[]) channel_data[2];
                        String prevFormula = (String) channel_data[3];
                        
                        // prevFile_name holds the last accepted file-and-formula pair. With two
                        // matching channels both on formula R, the second is skipped once the
                        // first is accepted, but it is offered again if the first dialog was
                        // declined.
                        if (prevFile_name.equals(a_file.getName() + "-" + prevFormula)) {
                            final_channel_data = null;
                            continue;
                        }
                        
                        final CompositeFormulaDialog prevChanelDg = new CompositeFormulaDialog(a_file.getName() + "-" 
                                + (fileI + 1), 1, prevFormula, false);
                        if (prevChanelDg.isAccepted() == true) {
                            prevFile_name = a_file.getName()  + "-" + prevFormula;
                            // The new entry holds the very same data array as the existing
                            // channel, so both channels share one image in memory.
                            image_list.add(new Object[]{a_file, prevChanelDg.getDescription(), final_channel_data, prevChanelDg.getFormulaName(), prevChanelDg.getFilterName()});
                        }
                        prevChanelDg.release();
                    }
                    fileIndex = null;
                }
            } else { //need to load image into memory

                AstroPixelProcessor.consoleArea.append("Please wait, loading image " + a_file.getName() + System.lineSeparator());
                CalibrationTaskPanel.resetScrollPosition();
                ChannelController.loading = true;

                double bias_spinnerV = 1.0;
                double dark_spinnerV = 1.0;
                double flat_spinnerV = 1.0;

                boolean isBias_sensorShifted = false;
                boolean isDark_sensorShifted = false;
                boolean isFlat_sensorShifted = false;

                // Fixed entries from the shared demosaic tables and a 3x3 identity matrix, used
                // for both matrix arguments, are handed to FrameLoader; the image type is detected
                // from the file.
                final String mode = DemosaicWorker.demosaicModes[3];
                final String CFAPattern = DemosaicWorker.cfaPatternsWithSupported[0];
                final String imageType = ImageFileUtils.detectImageType(a_file);

                final double[][] identityMatrix = new double[3][3];
                identityMatrix[0][0] = 1.0;
                identityMatrix[1][1] = 1.0;
                identityMatrix[2][2] = 1.0;
                
                FrameLoader frameLoader = new FrameLoader(
                        imageType,
                        "linearImage",
                        false,
                        a_file,
                        bias_spinnerV, 
                        dark_spinnerV, 
                        flat_spinnerV, 
                        isBias_sensorShifted,
                        mode,
                        CFAPattern,
                        isFlat_sensorShifted,
                        false,
                        false,
                        null,
                        null,
                        false,
                        null,
                        null,
                        false,
                        null,
                        null,
                        false,
                        null,
                        null,
                        false,
                        null,
                        0,
                        null,
                        AstroPixelProcessor.normalizationMethods[0],
                        null,
                        false, 
                        false,
                        false,
                        1.0,
                        1.0,
                        null,
                        false,
                        MainWindow.noBlurString,
                        null, 
                        null,
                        null,
                        "getComposition",
                        false,
                        0.0,
                        AstroPixelProcessor.frameTypes[0],
                        false,
                        null,
                        false,
                        identityMatrix,
                        identityMatrix,
                        false,
                        1.0,
                        false,
                        1.0,
                        false,
                        1.0,
                        isDark_sensorShifted);

                // The load runs on the shared primary executor while this thread polls it every
                // millisecond. An interrupt during the wait cancels both the load and this worker
                // and returns null.
                Future frameLoaderFuture = AstroPixelProcessor.primaryExecutor.submit(frameLoader);

                while (!frameLoaderFuture.isDone()) {

                    //wait for frameLoader to finish
                    try {
                        Thread.sleep(1); //sleep for 1 milliseconds
                    } catch (final InterruptedException iEx) {
                        frameLoaderFuture.cancel(true);
                        frameLoader = null;
                        frameLoaderFuture = null;
                        cancel(true);
                        return null;
                    }
                } //end of running frameWorker

                Object[] fileLoader_data = null;

                try {
                    // A failure inside FrameLoader arrives here as ExecutionException, which shows
                    // a module error and cancels this worker.
                    fileLoader_data = (Object[])frameLoaderFuture.get();

                    // Calibration data from slot 42, possibly null, is written to slot 10 of the
                    // first MainWindow.lightCalibrationDetails entry with the same path.
                    if (frameLoader.isCalibrated() == true) {
                        double[] calibrationData = null;
                        if (fileLoader_data[42] != null) {
                            calibrationData = (double[])fileLoader_data[42];
                        }

                        File imageFile = frameLoader.getImageFile();
                        
                        int memoryFilesLength = MainWindow.lightCalibrationDetails.length;
                        for (int j = 0; j < memoryFilesLength; j++) {
                            File f = (File)MainWindow.lightCalibrationDetails[j][0];
                            if(imageFile.toString().equals(f.toString()) == true) {
                                MainWindow.lightCalibrationDetails[j][10] = calibrationData;
                                f = null;
                                break;
                            }
                            f = null;
                        }
                        memoryFilesLength = 0;
                        calibrationData = null;
                        imageFile = null;
                    }

                    //all data is in fileLoader_data 
                } catch (final InterruptedException iEx) {
                    cancel(true);
                } catch (final ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                    cancel(true);
                } catch (final CancellationException ex) {
                    cancel(true);
                }

                final Object[] initial_channel_data = null;
                final Object[] final_channel_data = null;

                // Each failure path above cancels the worker, so this check stops before
                // fileLoader_data, which may still be null, is used.
                if (isCancelled() == true) {
                    return null;
                }

                final BufferedImage test_img = (BufferedImage)fileLoader_data[1];
                final int sample_type = test_img.getRaster().getDataBuffer().getDataType();
                
                //We need to make sure that all channels are in same format and have same data type
                boolean needToConvert = false;
                // Integer sample types are always converted. Float data is converted only when its
                // maximum exceeds 1.0, so a float image peaking at 1.3 goes through the converter
                // while one peaking at 0.98 is kept.
                if (sample_type != DataBuffer.TYPE_FLOAT) {
                    needToConvert = true;
                } else {
                    final double max = Statistics.maxImageValue(fileLoader_data);
                    if (max > 1.0) { //it must be float scalled to [0.0, 1.0] range
                        needToConvert = true;
                    }
                }

                if (needToConvert == true) {
                    final int type = DataBuffer.TYPE_FLOAT;

                    final ImageObjectConverter objectConverter;
                    // Only the converter's completion is awaited and its result is never read;
                    // fileLoader_data is used as it stands afterwards.
                    objectConverter = new ImageObjectConverter(
                            fileLoader_data, 
                            type,
                            1.0, 
                            true,
                            true);

                    final Future converterFuture = AstroPixelProcessor.primaryExecutor.submit(objectConverter);

                    try {
                        converterFuture.get();
                    } catch (final InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (final ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                        cancel(true);
                    }

                    if (isCancelled() == true) {
                        return null;
                    }
                }

                String fileTitle = null;
                // Slot 43 may hold several titles, which are joined in order with a fixed
                // separator string; {A, B} becomes A, the separator, then B. fileTitle stays null
                // when there are none.
                if (fileLoader_data[43] != null) {
                    String[] titles = (String[])fileLoader_data[43];
                    if (titles != null) {
                        int tlength = titles.length;
                        for (int j = 0; j < tlength; j++) {
                            if (j == 0) {
                                fileTitle = titles[j];
                            } else {
                                fileTitle = fileTitle + "fjroekwpfkqlfdfj94j3d0sdjs83" + titles[j];
                            }
                        }
                    }
                }

                final int w = ((BufferedImage)fileLoader_data[1]).getWidth();
                final int h = ((BufferedImage)fileLoader_data[1]).getHeight();

                // The band count picks the path: a one-band image becomes a single entry, and an
                // image with more bands is split into one entry per band.
                final int fileLoader_np = ((BufferedImage)fileLoader_data[1]).getRaster().getNumBands();

                if (fileLoader_np == 1) {
                    //get image data boundaries and most important, calculate location and scale

                    final String inputName = AstroPixelProcessor.locationEstimators[1];
                    final String outputName = AstroPixelProcessor.scaleEstimators[1];

                    // Uses the second entry of each shared estimator table; the two rows returned
                    // are written to slots 6 and 9 below.
                    final LocationAndScaleCalculator locationScaleCalculator = new LocationAndScaleCalculator(
                            fileLoader_data,
                            inputName,
                            outputName,
                            false);

                    final Future locationCalcFuture = AstroPixelProcessor.primaryExecutor.submit(locationScaleCalculator);

                    double[][] b = null;
                    try {
                        b = (double[][]) locationCalcFuture.get();
                    } catch (final InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (final ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                        cancel(true);
                    }

                    if (isCancelled() == true) {
                        return null;
                    }

                    fileLoader_data[6] = b[0];
                    fileLoader_data[9] = b[1];
                    b = null;

                    // Slot 23 gets the image maximum, measured after any float conversion.
                    fileLoader_data[23] = Statistics.maxImageValue(fileLoader_data);

                    // Declining this dialog drops the file, and its loaded data is discarded.
                    final CompositeFormulaDialog compositeFormulaDialog = new CompositeFormulaDialog(a_file.getName(), 1, fileTitle, false);
                    if (compositeFormulaDialog.isAccepted() == true) {
                        
                        image_list.add(new Object[]{a_file, compositeFormulaDialog.getDescription(), fileLoader_data, compositeFormulaDialog.getFormulaName(), compositeFormulaDialog.getFilterName()});
                        //file and file description together describe one channel (color of channel is yet unknown)
                    }
                    compositeFormulaDialog.release(); //release memory
                    fileLoader_data = null;
                } else {
                    // Read after conversion, so the split bands take the possibly converted sample
                    // type; the maximum covers all bands together.
                    final int sample_type_1 = ((BufferedImage)fileLoader_data[1]).getRaster().getDataBuffer().getDataType();
                    final double maxGlobal = Statistics.maxImageValue(fileLoader_data);

                    for (int nB = 0; nB < fileLoader_np; ++nB) {
                        // Each band is copied sample by sample into a new single-band image of the
                        // same size, so the source image is left untouched.
                        BufferedImage imageResult = RasterImageFactory.createSingleBandImage(w, h, sample_type_1);

                        for (int iY = 0; iY < h; iY++) {
                            for (int iX = 0; iX < w; iX++) {
                                double val = 0;
                                val = ((BufferedImage)fileLoader_data[1]).getRaster().getSampleDouble(iX, iY, nB);
                                imageResult.getRaster().setSample(iX, iY, 0, val);
                            }
                        }
                        // Each band gets its own fresh 52-slot data array with only slots 0 to 3
                        // filled here, and slots 6, 9 and 23 filled after analysis.
                        Object[] tmpData = new Object[52];
                        tmpData[0] = "temporary channel of RGB combine";
                        tmpData[1] = imageResult;
                        tmpData[2] = 0; //single channel
                        tmpData[3] = "GRAY"; //this is single channel image data

                        final String inputName = AstroPixelProcessor.locationEstimators[1];
                        final String outputName = AstroPixelProcessor.scaleEstimators[1];

                        final LocationAndScaleCalculator locationScaleCalculator = new LocationAndScaleCalculator(
                                tmpData,
                                inputName,
                                outputName,
                                false);

                        final Future locationCalcFuture = AstroPixelProcessor.primaryExecutor.submit(locationScaleCalculator);

                        double[][] b_1 = null;
                        try {
                            b_1 = (double[][]) locationCalcFuture.get();
                        } catch (final InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (final ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                            cancel(true);
                        }

                        if (isCancelled() == true) {
                            return null;
                        }

                        tmpData[6] = b_1[0];
                        tmpData[9] = b_1[1];
                        b_1 = null;

                        // Every band gets the whole image's maximum rather than its own: with band
                        // peaks 0.4, 0.7 and 0.9, all three store 0.9.
                        tmpData[23] = maxGlobal;

                        // The dialog title carries the one-based band number, so the second band
                        // of m31.fits is offered as m31.fits-2.
                        final CompositeFormulaDialog compositeFormulaDialog = new CompositeFormulaDialog(a_file.getName() + "-" + (nB + 1), nB + 1, fileTitle, true);
                        if (compositeFormulaDialog.isAccepted() == true) {
                            image_list.add(new Object[]{a_file, compositeFormulaDialog.getDescription(), tmpData, compositeFormulaDialog.getFormulaName(), compositeFormulaDialog.getFilterName()});
                        }
                        compositeFormulaDialog.release();
                    }
                    fileLoader_data = null;
                }
            } //end load image

            fileIndex = null;
        }

        return image_list;
    }

    @Override
    public void done() {
        try {
            ArrayList image_data = (ArrayList) get();
            
            for(int i = 0; i < image_data.size(); i++) {
                
                // Entries are appended until the list holds nine. The first overflow shows a
                // warning and the rest are dropped: with 7 channels and 4 new entries, 2 are added
                // and 2 are lost.
                if (channels.size() < 9) {
                    final Object[] curr_data = (Object[]) image_data.get(i);                
                    channels.add(curr_data);                
                } else {
                    final JTextArea textArea = new JTextArea();
                    textArea.append("    " + System.lineSeparator());
                    textArea.append("    The maximum number of channels    " + System.lineSeparator());                
                    textArea.append("    is: 9 channels." + System.lineSeparator());
                    textArea.append("     " + System.lineSeparator());
                    textArea.append("    We can't load more channels at this moment.  " + System.lineSeparator());
                    textArea.append("     " + System.lineSeparator());
                    (new ChannelWarningWorker(textArea)).execute();
                    break;
                }            
            }
            
        } catch (final InterruptedException iEx) {
        } catch (final ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("CombineRGBImageLoader"));
        } catch (final CancellationException ex) {
        }
        
        // Placed after the catch blocks, so a failed or cancelled load still drops its references
        // and releases the lock taken in the constructor.
        files = null;
        channels = null;

        MainWindow.processingLock.unlock();
        MainWindow.processingLock.refresh(); 
    }

    @Override
    protected Object doInBackground() {
        // The list from loadChannels becomes the value that get() returns in done().
        return loadChannels();
    }
    
}
