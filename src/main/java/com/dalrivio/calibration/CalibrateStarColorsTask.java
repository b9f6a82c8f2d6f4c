/*
 * Runs a star color calibration on a background thread and returns a new image data array with two
 * chart panels in slots 34 and 35, or null when cancelled. Star colors come either from running
 * the star analysis stages on each area select box of the owning panel or from the star list kept
 * on that panel, and the panel's recalculateStars flag decides which. With more than 12 stars, the
 * matrix and offsets from StarColorModes are applied by ImageConversionWorker; otherwise a warning
 * is shown and only the charts are attached to the unconverted copy. Status text passes through
 * the static CalibrationTaskPanel.statusText field to small runnables posted to the event thread.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.starAnalysis.StarAnalysisTask;
import com.dalrivio.starAnalysis.StarCandidateFinder;
import com.dalrivio.starAnalysis.StarFieldAnalyzer;
import com.dalrivio.starAnalysis.StarFitTask;
import com.dalrivio.starAnalysis.StarMapBuilder;
import com.dalrivio.starAnalysis.StarProbe;
import com.dalrivio.starAnalysis.StarProximityFilter;
import com.dalrivio.starColorCalibration.ImageConversionWorker;
import com.dalrivio.starColorCalibration.StarColorModes;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

class CalibrateStarColorsTask extends SwingWorker
{
    /**
     * Supplies the select boxes, source name, stored star list and recalculate flag, and owns the
     * calculate button and info area that done restores.
     */
    final CalibrationTaskPanel owner;
    /**
     * Slot 1 holds the BufferedImage whose band count scales the saturation threshold, and slot 30
     * holds the per-channel backgrounds; the reference is dropped once the working copy exists.
     */
    private Object[] imageData;
    /**
     * This value and the eight fields after it are passed unchanged to each StarColorModes run.
     */
    private double magentaGreen;
    private double blueRed;
    private double slope;
    private double constant;
    private double secondSlope;
    private double secondConstant;
    private double brightness;
    private String calibrationLabel;
    private double kappa;

    CalibrateStarColorsTask(CalibrationTaskPanel panel, Object[] image, double magentaGreen, double blueRed, double slope, double constant, double secondSlope, double secondConstant, double brightness,
            String calibrLabel, double kappa)
    {
        owner = panel;
        imageData = image;
        this.magentaGreen = magentaGreen;
        this.blueRed = blueRed;
        this.slope = slope;
        this.constant = constant;
        this.secondSlope = secondSlope;
        this.secondConstant = secondConstant;
        this.brightness = brightness;
        calibrationLabel = calibrLabel;
        this.kappa = kappa;

        // These run at construction, before execute, so the preview is hidden and the main window
        // prepared before any background work starts.
        PreviewFilter.setPreviewVisible(false);
        MainWindow.prepareForTask();

        // The button stays disabled and grey until done enables it again and sets it back to
        // black, whatever the outcome.
        owner.calculateButton.setEnabled(false);
        owner.calculateButton.setForeground(Color.LIGHT_GRAY);
    }
    
    /**
     * Returns the calibrated (or, with too few stars, the unconverted) working copy with both
     * charts attached, or null as soon as a cancellation is seen; progress runs 1, 5, up to 50
     * over the boxes, then 60, 70, 80 and 100.
     */
    protected Object[] calibrateStarColors() 
    { 
        Object[] newImageData;
        
        setProgress(Math.min(1, 100));
        
        // calibrate 0 means enough stars to apply a transform and 1 means too few; noRGB becomes 1
        // when any star has a zero value in some channel.
        int calibrate = 0;
        int noRGB = 0;
        int selectBoxCount = 0;
        int imageType = 1;
        int subWindowScanningRadius = 0;
        float saturationThreshold = 0f;
        ChartPanel chartPanel1 = null;
        ChartPanel chartPanel2 = null;
        
        StarFieldAnalyzer starFieldAnalyzer;
        ExecutorService executor;
        StarColorModes colorModes;
        // Each row holds inclusive bounds: entries 0 and 1 bound the width, and entries 2 and 3
        // bound the height.
        int[][] selectBoxes = owner.buildSampledBoxes();
        // These backgrounds are needed later by StarAnalysisTask and by the image converter, so
        // they are read before imageData is dropped.
        double[] backgrounds = (double[]) imageData[30];
        double maxImageValue = Statistics.maxImageValue(imageData);
        // The threshold is the maximum image value times the band count,
        // e.g. 1.0 with 3 bands gives 3.0.
        saturationThreshold = (float) (maxImageValue *  ((BufferedImage) imageData[1]).getRaster().getNumBands()); 

        // Checked before the costly clone so a cancel during setup skips all further work.
        if (isCancelled()) return null;

        // The star stages and the converter work on this copy; its chart slots are cleared here
        // and filled with this run's charts before it is returned.
        newImageData = ImageDataCloner.cloneAndCrop(imageData, false);
        newImageData[34] = null;
        newImageData[35] = null;

        imageData = null;
        setProgress(Math.min(5, 100));

        // When set, stars are searched box by box; when clear, the star list stored on the panel
        // from an earlier run is reused.
        if (owner.recalculateStars)
        {
            noRGB = 0;

            SwingUtilities.invokeLater(new StarIntensityStatusUpdate(this));

            StarColorComparator comparator = new StarColorComparator(this);
            double[] sampleColors;
            // The set is ordered by StarColorComparator, so colors that compare equal are kept
            // once and the set size counts distinct colors.
            TreeSet<double[]> starSet = new TreeSet<>(comparator);

            // The box loop spans progress 5 to 50, so each box is worth 45 divided by the box
            // count, e.g. 15 points for 3 boxes.
            double selectBoxPercentage = 45.0 / selectBoxes.length;
            int cropWidth;
            int cropHeight;
            double selectBoxSize;
            boolean doublePrecision;

            for (int i = 0; i < selectBoxes.length; ++i)
            {
                // For example, a box with bounds 0..99 and 0..63 gives 100 by 64, an area of 6400,
                // which falls between 4096 and 16384 and sets the radius to 48.
                cropWidth = selectBoxes[i][1] - selectBoxes[i][0] + 1;
                cropHeight = selectBoxes[i][3] - selectBoxes[i][2] + 1;
                doublePrecision = true;
                selectBoxSize = (double) cropWidth * cropHeight;
                // scanning radius grows with the area of the select box
                subWindowScanningRadius = 500;
                if (selectBoxSize < 4096) subWindowScanningRadius = 24;
                else if (selectBoxSize >= 4096 && selectBoxSize < 16384) subWindowScanningRadius = 48;
                else if (selectBoxSize >= 16384 && selectBoxSize < 65536) subWindowScanningRadius = 72;
                else if (selectBoxSize >= 65536 && selectBoxSize < 262144) subWindowScanningRadius = 100;
                else if (selectBoxSize >= 262144 && selectBoxSize < 1048576) subWindowScanningRadius = 200;
                else if (selectBoxSize >= 1048576 && selectBoxSize < 4194304) subWindowScanningRadius = 300;
                else if (selectBoxSize >= 4194304) subWindowScanningRadius = 400;

                starFieldAnalyzer = new StarFieldAnalyzer(newImageData, selectBoxes[i][0], selectBoxes[i][1], selectBoxes[i][2],
                                                     selectBoxes[i][3], imageType, cropWidth, cropHeight, saturationThreshold,
                                                     owner.sourceName, doublePrecision, subWindowScanningRadius, true, false, 4);

                executor = AstroPixelProcessor.primaryExecutor;
                // First stage: the star map is built with a factor of 3.0, and get blocks until it
                // is done; each stage's future is kept on the analyzer and cleared after it
                // finishes.
                starFieldAnalyzer.psfTask = executor.submit(new StarMapBuilder(starFieldAnalyzer, false, 3.0f));

                try 
                {
                    starFieldAnalyzer.psfTask.get();
                    ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": star map created successfully");
                } 
                catch (InterruptedException | CancellationException ex) 
                { 
                    ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": star map creation was cancelled");
                    starFieldAnalyzer.psfTask = null;
                    starFieldAnalyzer.releaseResources();
                    starFieldAnalyzer = null;
                    // A failed or cancelled stage releases the analyzer and leaves the whole box
                    // loop, so later boxes are skipped, while colors already in the set are still
                    // counted below.
                    break;
                } 
                catch (ExecutionException ex)
                { 
                    ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": star map creation encountered an execution exception");
                    ModuleErrorDialog.showModuleError(ex, "starAnalysis.createInitialStarMapWorker");
                    starFieldAnalyzer.psfTask = null;
                    starFieldAnalyzer.releaseResources();
                    starFieldAnalyzer = null;
                    break;
                }
                starFieldAnalyzer.psfTask = null;

                executor = AstroPixelProcessor.primaryExecutor;
                
                // This stage is polled with 1 ms sleeps so that an interrupt of this thread, as
                // from cancel(true), cancels the submitted task before get is called.
                starFieldAnalyzer.starListTask = executor.submit(new StarCandidateFinder(starFieldAnalyzer));
                while (!starFieldAnalyzer.starListTask.isDone()) 
                {
                    try 
                    { 
                        Thread.sleep(1);
                    } 
                    catch (InterruptedException ex) 
                    { 
                        starFieldAnalyzer.starListTask.cancel(true);
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        // This break only leaves the polling loop; the null check just below then
                        // leaves the box loop.
                        break;
                    }
                }
                if (starFieldAnalyzer == null) break;
                try 
                {
                    // doublePrecision is reused as the success flag: a false result from this or a
                    // later stage skips the remaining stages, and NoStarsMessageNotifier is
                    // posted.
                    doublePrecision = (boolean) starFieldAnalyzer.starListTask.get();
                    ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": identified star candidates successfully");
                } 
                catch (InterruptedException | CancellationException ex) 
                { 
                    ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": identifying star candidates was cancelled");
                    starFieldAnalyzer.starListTask = null;
                    starFieldAnalyzer.releaseResources();
                    starFieldAnalyzer = null;
                    break;
                } 
                catch (ExecutionException ex) 
                { 
                    ModuleErrorDialog.showModuleError(ex, "starAnalysis.identifyStarsWorker");
                    starFieldAnalyzer.starListTask = null;
                    starFieldAnalyzer.releaseResources();
                    starFieldAnalyzer = null;
                    break;
                } 
                starFieldAnalyzer.starListTask = null;

                if (doublePrecision)
                {
                    executor = AstroPixelProcessor.primaryExecutor;
                    // The probe stage is polled like the candidate stage, so an interrupt cancels
                    // it and ends the box loop.
                    starFieldAnalyzer.luminosityTask = executor.submit(new StarProbe(starFieldAnalyzer));
                    while (!starFieldAnalyzer.luminosityTask.isDone())
                    {
                        try 
                           { 
                               Thread.sleep(1);
                           } 
                           catch (InterruptedException ex) 
                           { 
                               starFieldAnalyzer.luminosityTask.cancel(true);
                               starFieldAnalyzer.releaseResources();
                               starFieldAnalyzer = null;
                               break;
                           } 
                    } 
                    if (starFieldAnalyzer == null) break;
                    try 
                    {
                        starFieldAnalyzer.luminosityTask.get();
                        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": probed star positions and luminosities successfully");
                    } 
                    catch (InterruptedException | CancellationException ex) 
                    { 
                        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": probing star positions and luminosities was cancelled");
                        starFieldAnalyzer.luminosityTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    } 
                    catch (ExecutionException ex)
                    { 
                        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": probing star positions and luminosities encountered an execution exception");
                        ModuleErrorDialog.showModuleError(ex, "starAnalysis.probingStarPositionsWorker");
                        starFieldAnalyzer.luminosityTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    }
                    starFieldAnalyzer.luminosityTask = null;

                    executor = AstroPixelProcessor.primaryExecutor;
                    // Measures each star's local background, noise and FWHM using the image
                    // backgrounds read at the start.
                    starFieldAnalyzer.channelTask = executor.submit(new StarAnalysisTask(starFieldAnalyzer, backgrounds));
                    try 
                    {
                        doublePrecision = (boolean) starFieldAnalyzer.channelTask.get();
                        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": probed local background, noise and FWHM for all stars successfully");
                    } 
                    catch (InterruptedException | CancellationException ex) 
                    { 
                        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": probing local background, noise and FWHM for all stars was cancelled");
                        starFieldAnalyzer.channelTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    }
                    catch (ExecutionException ex)
                    { 
                        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.sourceName+": probing local background, noise and FWHM for all stars encountered an execution exception");
                        ModuleErrorDialog.showModuleError(ex, "starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker");
                        starFieldAnalyzer.channelTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    }
                    starFieldAnalyzer.channelTask = null;
                }

                if (doublePrecision) 
                {
                    executor = AstroPixelProcessor.primaryExecutor;
                    // The fitting stage's boolean result decides whether the proximity filter
                    // runs.
                    starFieldAnalyzer.chartTask = executor.submit(new StarFitTask(starFieldAnalyzer, true, false));
                    try 
                    {
                        doublePrecision = (boolean) starFieldAnalyzer.chartTask.get();
                    } 
                    catch (InterruptedException | CancellationException ex) 
                    { 
                        starFieldAnalyzer.chartTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    }
                    catch (ExecutionException ex) 
                    { 
                        ModuleErrorDialog.showModuleError(ex, "starAnalysis.starDetailsWorker");
                        starFieldAnalyzer.chartTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    }
                    starFieldAnalyzer.chartTask = null;
                } 

                if (doublePrecision)
                {
                    executor = AstroPixelProcessor.primaryExecutor;
                    // Drops stars that lie too close to one another before the list is refined.
                    starFieldAnalyzer.analysisTask = executor.submit(new StarProximityFilter(starFieldAnalyzer));
                    try 
                    {
                        starFieldAnalyzer.analysisTask.get();
                    } 
                    catch (InterruptedException | CancellationException ex) 
                    { 
                        starFieldAnalyzer.analysisTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    }
                    catch (ExecutionException ex)
                    { 
                        ModuleErrorDialog.showModuleError(ex, "starAnalysis.removeStarsThatAreTooCloseWorker");
                        starFieldAnalyzer.analysisTask = null;
                        starFieldAnalyzer.releaseResources();
                        starFieldAnalyzer = null;
                        break;
                    }
                    starFieldAnalyzer.analysisTask = null;

                    // True leads to reading the colors; false posts NoStarsNotifier for this box
                    // and moves on to the next.
                    if (starFieldAnalyzer.refineStarList(false))
                    {
                        // Colors are indexed by channel, then star, and must be read before
                        // releaseResources frees the analyzer.
                        float[][] starColors = starFieldAnalyzer.getStarColors();
                        starFieldAnalyzer.releaseResources();                        
                        starFieldAnalyzer = null;

                        if (starColors != null)
                        {
                            // A star with a zero in any channel is left out and marks the data as
                            // lacking RGB, e.g. (0.2, 0, 0.1) is skipped.
                            for (int j = 0; j < starColors[0].length; ++j)
                            {
                               sampleColors = new double[3];
                               sampleColors[0] = (double) starColors[0][j];
                               sampleColors[1] = (double) starColors[1][j];
                               sampleColors[2] = (double) starColors[2][j];
                               if (sampleColors[0] != 0 && sampleColors[1] != 0 && sampleColors[2] != 0) starSet.add(sampleColors);
                               else noRGB = 1;
                               sampleColors = null;
                            }
                        }
                        else SwingUtilities.invokeLater(new ColorFailureNotifier(this));
                    }
                    else SwingUtilities.invokeLater(new NoStarsNotifier(this));
                }
                else SwingUtilities.invokeLater(new NoStarsMessageNotifier(this));

                // With 3 boxes, i = 0, 1 and 2 give 5 + (0 + 1) = 6, 5 + (15 + 1) = 21 and 5 + (30
                // + 1) = 36.
                setProgress(Math.min((int) (5.0 + (selectBoxPercentage * i + 1.0)), 100));
            }

            // Freed once after all boxes, since analyzers are released one by one inside the loop.
            StarFieldAnalyzer.freeBuffers();
            setProgress(Math.min(50, 100));
            // From here on this variable holds the number of distinct stars, not a count of boxes.
            selectBoxCount = starSet.size();
            CalibrationTaskPanel.statusText = "Number of stars available " + System.lineSeparator() + "for calibration: " + selectBoxCount + System.lineSeparator();
            SwingUtilities.invokeLater(new StatusMessageAppender(this));
            // More than 12 stars clears the flag, so the next run reuses this list; 12 or fewer
            // keep it set, so the next run searches again; the list is stored in both cases.
            if (selectBoxCount > 12)
            {
                calibrate = 0;
                owner.starList = new ArrayList<>(starSet);
                owner.recalculateStars = false;
            }
            else
            {
                calibrate = 1;
                owner.starList = new ArrayList<>(starSet);
                owner.recalculateStars = true;
            }
        }
        else
        {
            // Reuse path: more than 12 stored stars reuses them, 0 or 1 to 5 set a message asking
            // for more boxes, and 6 to 12 leave the shared status text as it was.
            selectBoxCount = owner.starList.size();

            if (selectBoxCount > 12)
            {
                calibrate = 0;
                CalibrationTaskPanel.statusText = "no change in area select boxes, using previously found stars" + 
                                                 System.lineSeparator() + "Number of stars available for calibration: " + owner.starList.size() + 
                                                 System.lineSeparator();
                owner.recalculateStars = false;
            }
            else
            {
                 calibrate = 1;
                 owner.recalculateStars = true;
                 if (selectBoxCount == 0) CalibrationTaskPanel.statusText = "no stars detected..." + System.lineSeparator() + "please place more area select boxes" +
                                                                          System.lineSeparator();
                 else if (selectBoxCount > 0 && selectBoxCount < 6) CalibrationTaskPanel.statusText = "only " + selectBoxCount + " stars detected..." + System.lineSeparator() + "please place more area select boxes" +
                                                                                                   System.lineSeparator();
            }
           SwingUtilities.invokeLater(new ProgressMessageAppender(this));
        }

        // Too few stars: a warning is shown, yet StarColorModes still runs on the stored list so
        // its two charts can be attached, and no transform is applied to the image.
        if (calibrate != 0)
        {
            WarningDialog message = new WarningDialog();
            JTextArea messageArea = new JTextArea();
            messageArea.append(System.lineSeparator());
            messageArea.append("Star Color Calibration is not possible..." + System.lineSeparator() + System.lineSeparator());
            // A missing RGB channel takes precedence over the star count in the message.
            if (noRGB != 0)
            {
                messageArea.append("The data does not have Red, Green and Blue data to" + System.lineSeparator() + "perform a meaningfull star color calibration." +
                                   System.lineSeparator() + System.lineSeparator());
                messageArea.append("Please check your data. Does it show Red, Green and Blue data?");
            }
            else
            {
                if (selectBoxCount == 0) messageArea.append("There were no stars detected in the area select boxes" + System.lineSeparator() + System.lineSeparator());
                else messageArea.append("There were only " + selectBoxCount + " stars detected in the area select boxes" + System.lineSeparator() + System.lineSeparator());
                messageArea.append("Please, provide more and/or larger area select boxes" + System.lineSeparator() + System.lineSeparator());
             }          
            message.showWarningArea(messageArea);
            message = null;
            messageArea = null;
            
            Object[] workImage;
            
            colorModes = new StarColorModes(owner.starList, magentaGreen, blueRed, slope,  constant, secondSlope, secondConstant, brightness, calibrationLabel, kappa);
            
            colorModes.execute();

            // An interrupt cancels colorModes, which marks it done and ends the loop; the get
            // below then throws CancellationException and this task cancels itself.
            while(!colorModes.isDone()) 
            {
                try 
                {
                   Thread.sleep(1);
                } 
                catch (InterruptedException ex) 
                {
                   colorModes.cancel(true);
                }
            }
            workImage = null;
            try 
            {
               workImage = (Object[]) colorModes.get();
            }
            catch (InterruptedException ex) 
            {
               cancel(true);
            }
            catch (ExecutionException ex) 
            {
               ModuleErrorDialog.showModuleError(ex, new String("StarColorCalibrationWorkerFinal"));
               cancel(true);
            }
            catch (CancellationException ex) 
            {
               cancel(true);
            }

            colorModes = null;

           if (isCancelled()) return null;
            
            // Slots 2 and 3 of the result hold the two charts; slots 0 and 1 hold the matrix and
            // offsets used in the other branch.
            chartPanel1 = (ChartPanel) workImage[2];
            chartPanel2 = (ChartPanel) workImage[3];
            setProgress(Math.min(60, 100));
            
            newImageData[34] = chartPanel1;
            newImageData[35] = chartPanel2;
            
            // The display gets its own cloneAndCrop result rather than newImageData, which is what
            // this method returns.
            Object[] displayImage = ImageDataCloner.cloneAndCrop(newImageData, false);
            
            // The shared flag must be reset before submitting, or the wait below could end at once
            // on a true value left by an earlier display.
            PreviewFilter.finished = false;
            ImageLoadTask2.submitAndShowPanel(displayImage);
            displayImage = null;
            
            // Waits until the display side sets the flag; an interrupt here returns null instead
            // of the image.
            while(!PreviewFilter.finished) 
            {
                try 
                {
                   Thread.sleep(1);
                } 
                catch (InterruptedException ex) 
                {
                   return null;
                }
            }        
            
            setProgress(Math.min(100, 100));
            return newImageData;
        }
        else
        {
            double[][] colorTransformMatrix;
            double[] scaleAndBackgroundOffsets;
            
            colorModes =  new StarColorModes(owner.starList, magentaGreen, blueRed, slope,  constant, secondSlope, secondConstant, brightness, calibrationLabel, kappa);
            
            colorModes.execute();

            while(!colorModes.isDone()) 
            {
                try 
                {
                   Thread.sleep(1);
                } 
                catch (InterruptedException ex) 
                {
                   colorModes.cancel(true);
                }
            }
            colorTransformMatrix = null;
            scaleAndBackgroundOffsets = null;
            Object[] workImage = null;
            try 
            {
               workImage = (Object[]) colorModes.get();
            }
            catch (InterruptedException ex) 
            {
               cancel(true);
            }
            catch (ExecutionException ex) 
            {
               ModuleErrorDialog.showModuleError(ex, new String("StarColorCalibrationWorkerFinal"));
               cancel(true);
            }
            catch (CancellationException ex) 
            { 
               cancel(true);
            }
            colorModes = null;

           if (isCancelled()) return null;
           
            // The matrix is read as 3 by 3 and the offsets as Red, Green and Blue in entries 0, 1
            // and 2.
            colorTransformMatrix = (double[][]) workImage[0];
            scaleAndBackgroundOffsets = (double[]) workImage[1];
            
            chartPanel1 = (ChartPanel) workImage[2];
            chartPanel2 = (ChartPanel) workImage[3];
            setProgress(Math.min(60, 100));
            
            // Builds the text that SecondaryStatusAppender shows on the event thread: the nine
            // matrix entries row by row, then the three offsets.
            CalibrationTaskPanel.statusText = "applying calibration to original data with: " + System.lineSeparator() + "multiplicative factors: 3x3 color calibration matrix:" + System.lineSeparator() + 
                                            "( " + AstroPixelProcessor.formatter.format(colorTransformMatrix[0][0]) + " " + AstroPixelProcessor.formatter.format(colorTransformMatrix[0][1]) + " " +
                                            AstroPixelProcessor.formatter.format(colorTransformMatrix[0][2]) + " )" + System.lineSeparator() +
                                            "( " + AstroPixelProcessor.formatter.format(colorTransformMatrix[1][0]) + " " + AstroPixelProcessor.formatter.format(colorTransformMatrix[1][1]) + " " +
                                            AstroPixelProcessor.formatter.format(colorTransformMatrix[1][2]) + " )" + System.lineSeparator() +
                                            "( " + AstroPixelProcessor.formatter.format(colorTransformMatrix[2][0]) + " " + AstroPixelProcessor.formatter.format(colorTransformMatrix[2][1]) + " " +
                                            AstroPixelProcessor.formatter.format(colorTransformMatrix[2][2]) + " )" + System.lineSeparator() + "additive factors: sky background correction:" + System.lineSeparator() +
                                            "Red   : " + AstroPixelProcessor.formatter.format(scaleAndBackgroundOffsets[0]) + " Green : " + AstroPixelProcessor.formatter.format(scaleAndBackgroundOffsets[1]) + 
                                            " Blue  : " + AstroPixelProcessor.formatter.format(scaleAndBackgroundOffsets[2]) + System.lineSeparator() + System.lineSeparator();
            SwingUtilities.invokeLater(new SecondaryStatusAppender(this));
            
            setProgress(Math.min(70, 100));
            
           if (isCancelled()) return null;
                      
           // The converter takes the matrix, offsets, image backgrounds and the maximum image
           // value.
           ImageConversionWorker imageConverter = new ImageConversionWorker(newImageData, colorTransformMatrix, scaleAndBackgroundOffsets, backgrounds, maxImageValue);  
           colorTransformMatrix = null;
           scaleAndBackgroundOffsets = null;

           // The converter runs on the shared primary executor while this thread polls it for
           // completion and progress.
           AstroPixelProcessor.primaryExecutor.submit(imageConverter);

           while (!imageConverter.isDone()) 
           {
               try 
               { 
                   Thread.sleep(1);
               } 
               catch (InterruptedException ex) { }

               if (isCancelled())
               {
                   imageConverter.cancel(true);                
                   imageConverter = null;
                   return null;
               }
               // Maps converter progress 0..100 onto 70..80, e.g. 50 gives 75 and 100 gives 80.
               setProgress((int) (70.0 + 0.10 * imageConverter.getProgress()));
           }

           try 
           {
               // The converter's result replaces the working copy, so the charts must be attached
               // after this point.
               newImageData = (Object[]) imageConverter.get();
           } 
           catch (InterruptedException ignore) 
           {
               cancel(true);
           }
           catch (ExecutionException e) 
           {
               ModuleErrorDialog.showModuleError(e, new String("StarColorCalibrationImageConverter"));
               cancel(true);
           }
           catch (CancellationException ignore) 
           {
               cancel(true);
           }

           imageConverter = null;

           if (isCancelled()) return null;
           
           setProgress(Math.min(80, 100));
           
           newImageData[34] = chartPanel1;
           newImageData[35] = chartPanel2;
            
            Object[] displayImage = ImageDataCloner.cloneAndCrop(newImageData, false);
            
            PreviewFilter.finished = false;
            ImageLoadTask2.submitAndShowPanel(displayImage);
            displayImage = null;
            
            while(!PreviewFilter.finished) 
            {
                try 
                {
                   Thread.sleep(1);
                } 
                catch (InterruptedException ex) 
                {
                   return null;
                }
            }        
            
            setProgress(Math.min(100, 100));
            return newImageData;
        }
    }
    
    /**
     * Runs on the event thread after the background work; get is only used to report an
     * ExecutionException, and interrupt or cancellation is ignored.
     */
    @Override
    public void done() 
    {
       try
       {
           get();
       }
       catch (InterruptedException ignore){} 
       catch (ExecutionException e) 
       {
           ModuleErrorDialog.showModuleError(e, new String("CalibrateStarColorsAndShowResultTask"));
       }
       catch (CancellationException ignore) {}
       
       owner.calculateButton.setEnabled(true);
       owner.calculateButton.setForeground(Color.BLACK);

       imageData = null;
 
       // The saved info text and color are restored only when the panel saved some; the scroll
       // position is reset either way.
       if (owner.savedInfoText != null)
       {
           owner.infoArea.setText(owner.savedInfoText);
           owner.infoArea.setForeground(owner.savedForeground);
       } 
       CalibrationTaskPanel.resetScrollPosition();
       System.gc();
    }

    /**
     * The returned image data reaches done through get.
     */
    @Override
    protected Object doInBackground() 
    {
        return calibrateStarColors();
    }
}
