/*
 * Runs the star analysis for one frame on a background thread and shows its results in the main
 * window. analyseStars builds a StarFieldAnalyzer from the frame data, then submits a chain of
 * tasks to the shared primary executor (star map, candidate finder, probe, local statistics, fit,
 * proximity filter), storing each running Future in a field of the analyzer until that step ends.
 * Between steps it reports progress, checks for interruption or cancellation, and releases the
 * analyzer on every exit. On success it opens the star map in the active viewer and returns the
 * chart array, which done() lays out on the event dispatch thread. propertyChange forwards
 * progress to the shared progress bar once this worker is registered as a listener.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageViewer.ViewerCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class StarAnalysisWorker extends SwingWorker implements PropertyChangeListener {

    // Frame properties
    private Object[] frameData;
    /**
     * When true, analyseStars skips the whole pipeline and returns null after reporting 5%
     * progress.
     */
    private boolean partialRun;
    private String frameName;
    /**
     * limitStars, maxStars, fastMode and minimumStarArea are handed unchanged to the
     * StarFieldAnalyzer constructor and are not read anywhere else here.
     */
    private boolean limitStars;
    private int maxStars;
    private boolean fastMode;
    private int minimumStarArea;


    public StarAnalysisWorker(Object[] frameData, boolean partialRun, String frameName, boolean limitStars, int maxStars, boolean fastMode, int minimumStarArea){
        this.frameData = frameData;
        this.partialRun = partialRun;
        this.frameName = frameName;
        this.limitStars = limitStars;
        this.maxStars = maxStars;
        this.fastMode = fastMode;
        this.minimumStarArea = minimumStarArea;
    }

    /*
	 * Invoked when task's progress property changes.
	 */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // SwingWorker fires "progress" events from setProgress on the event dispatch thread, so
        // the progress bar is updated there; events for other properties are ignored.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            AstroPixelProcessor.progressBar.setValue(progress);
        }
    }

    /**
     * Returns the array from createProfileCharts only when every step succeeds; it returns null on
     * a partial run, on any interruption or cancellation, and after either failure dialog.
     * Progress rises through 1, 5, 15, 20, 22, 25, 35, 45, 65, 80, 87, 90 and 100.
     */
    public Object[] analyseStars(){

        // Cancel if thread has been killed
        if (Thread.interrupted()) {
            return null;
        }
        // Thread.interrupted() both tests and clears the interrupt flag, so each check consumes a
        // pending interrupt and a later check only sees interrupts raised after it.
        setProgress(1);

        Object[] result = null;
        Object[] tempResult;

        if (Thread.interrupted()) {
            return null;
        }
        setProgress(5);

        // Run the star analysis
        if (!this.partialRun) {

            // Cancel if thread has been killed
            if (this.isCancelled()) {
                return null;
            }

            StarFieldAnalyzer frameResult;

            // The analyzer carries the shared state for every later step: each task below receives
            // it, and its task fields hold the running Future so that a cancel can reach it.
            frameResult = new StarFieldAnalyzer(frameData, partialRun, frameName, limitStars, maxStars, false, fastMode, minimumStarArea);

            if (Thread.interrupted()){
                // Every return after the analyzer exists frees it first, here or in an earlier
                // step.
                frameResult.releaseResources();
                return null;
            }
            setProgress(15);
            frameResult.extractLuminosity();

            if (Thread.interrupted()){
                frameResult.releaseResources();
                return null;
            }
            setProgress(20);
            // This get() blocks without polling isCancelled, unlike steps 1 and 2. A cancel
            // interrupts it and cancels the star map task too.
            frameResult.psfTask = AstroPixelProcessor.primaryExecutor.submit(new StarMapBuilder(frameResult, false, 3.0f));

            try{
                frameResult.psfTask.get();
                ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": star map created successfully");

            }catch(InterruptedException | CancellationException ex){
                ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": star map creation was cancelled");
                frameResult.psfTask.cancel(true);
                // cancel(true) on this worker interrupts the thread running analyseStars, which is
                // this same thread, so the Thread.interrupted check after the try returns null.
                cancel(true);
            }catch(ExecutionException ex){
                ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": star map creation encountered an execution exception");
                ModuleErrorDialog.showModuleError(ex, "starAnalysis.createInitialStarMapWorker");
                cancel(true);
            }

            // Each task field is set back to null once its step ends, so the analyzer only
            // references the Future that is currently running.
            frameResult.psfTask = null;

            if (Thread.interrupted()){
                frameResult.releaseResources();
                return null;
            }

            setProgress(22);

            /*
             * Step 1: identify the star candidates
             */

            frameResult.starListTask = AstroPixelProcessor.primaryExecutor.submit(new StarCandidateFinder(frameResult));

            // Polls every millisecond instead of blocking in get(), so an outside cancel, seen
            // through isCancelled(), cancels the candidate search and releases the analyzer
            // without waiting for the task to finish.
            while (!frameResult.starListTask.isDone()){
                try{
                    Thread.sleep(1);
                }catch(InterruptedException ex){
                    // An interrupt during the sleep becomes a cancel of this worker, which the
                    // isCancelled check just below then acts on.
                    cancel(true);
                }
                if (this.isCancelled()) {

                    // Cancel the running task
                    frameResult.starListTask.cancel(true);
                    frameResult.releaseResources();
                    frameResult = null;
                    return null;
                }
            }

            // proceed gates all later steps and stays false if the task fails or is cancelled; if
            // the finder itself returns false, steps 2 to 5 are skipped and the "Initial star
            // detection failed" dialog is shown.
            boolean proceed = false;
            try{
                proceed = (boolean) frameResult.starListTask.get();
                ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": identified star candidates successfully");
            }catch(InterruptedException | CancellationException ex){
                ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": identifying star candidates was cancelled");
                cancel(true);
            }catch(ExecutionException ex){
                ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": identifying star candidates encountered an execution exception");
                ModuleErrorDialog.showModuleError(ex, "starAnalysis.identifyStarsWorker");
                cancel(true);
            }
            frameResult.starListTask = null;

            if (Thread.interrupted()){
                frameResult.releaseResources();
                return null;
            }

            setProgress(25);
            
            if (proceed){

                /*
                 * Step 2: probe star positions and luminosities
                 */

                frameResult.luminosityTask = AstroPixelProcessor.primaryExecutor.submit(new StarProbe(frameResult));

                // Same polling pattern as step 1, so an outside cancel stops the probe promptly.
                while (!frameResult.luminosityTask.isDone()){
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException ex){
                        cancel(true);
                    }
                    if (this.isCancelled()) {

                        // Cancel the running task
                        frameResult.luminosityTask.cancel(true);
                        frameResult.releaseResources();
                        frameResult = null;
                        return null;
                    }
                }

                try{
                    // The probe's return value is not read; proceed keeps the value that step 1
                    // returned.
                    frameResult.luminosityTask.get();
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": probed star positions and luminosities successfully");
                }catch(InterruptedException | CancellationException ex){
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": probing star positions and luminosities was cancelled");
                    cancel(true);
                }catch(ExecutionException ex){
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": probing star positions and luminosities encountered an execution exception");
                    ModuleErrorDialog.showModuleError(ex, "starAnalysis.ProbingStarPositionsWorker");
                    cancel(true);
                }
                frameResult.luminosityTask = null;

                if (Thread.interrupted()){
                    frameResult.releaseResources();
                    return null;
                }

                setProgress(35);

                /*
                 * Step 3: probe local background, noise and FWHM for all stars
                 */

                frameResult.channelTask = AstroPixelProcessor.primaryExecutor.submit(new StarAnalysisTask(frameResult, null));

                // This get() blocks without polling; an outside cancel interrupts it, and the
                // catch then cancels the running task as well.
                proceed = false;
                try{
                    proceed = (boolean) frameResult.channelTask.get();
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": probed local background, noise and FWHM for all stars successfully");
                }catch(InterruptedException | CancellationException ex){
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": probing local background, noise and FWHM for all stars was cancelled");
                    frameResult.channelTask.cancel(true);
                    cancel(true);
                }catch(ExecutionException ex){
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + frameName + ": probing local background, noise and FWHM for all stars encountered an execution exception");
                    ModuleErrorDialog.showModuleError(ex, "starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker");
                    cancel(true);
                }
                frameResult.channelTask = null;

                if (Thread.interrupted()){
                    frameResult.releaseResources();
                    return null;
                }
            }
            // A cancel from outside leaves the interrupt flag cleared, so it is checked as well.
            if (Thread.interrupted() || isCancelled()){
                frameResult.releaseResources();
                return null;
            }

            setProgress(45);

            // proceed is false here when step 1 or step 3 returned false; steps 4 and 5 are then
            // skipped.
            if (proceed){

                /*
                 * Step 4: work out the star details
                 */

                frameResult.chartTask = AstroPixelProcessor.primaryExecutor.submit(new StarFitTask(frameResult, true, false));
                proceed = false;
                try{
                    // A false from the fit leaves proceed false, which skips step 5 and also leads
                    // to the "Initial star detection failed" dialog.
                    proceed = (boolean) frameResult.chartTask.get();
                }catch(InterruptedException | CancellationException ex){
                    frameResult.chartTask.cancel(true);
                    cancel(true);
                }catch(ExecutionException ex){
                    ModuleErrorDialog.showModuleError(ex, "starAnalysis.starDetailsWorker");
                    cancel(true);
                }
                frameResult.chartTask = null;

                if (Thread.interrupted() || isCancelled()){
                    frameResult.releaseResources();
                    return null;
                }
            }

            if (proceed){

                /*
                 * Step 5: Remove stars that are too close to be safely used in the analysis
                 */

                frameResult.analysisTask = AstroPixelProcessor.primaryExecutor.submit(new StarProximityFilter(frameResult));
                try{
                    // The filter's result is discarded; only a failure or cancellation changes the
                    // flow, through cancel(true) and the interrupt check below.
                    frameResult.analysisTask.get();
                }catch(InterruptedException | CancellationException ex){
                    cancel(true);
                }catch(ExecutionException ex){
                    ModuleErrorDialog.showModuleError(ex, "starAnalysis.removeStarsThatAreTooCloseWorker");
                    cancel(true);
                }
                frameResult.analysisTask = null;

                if (Thread.interrupted()){
                    frameResult.releaseResources();
                    return null;
                }

                setProgress(65);
				/*
				 * Refine the star list; if that fails, the frame is reported as possibly bad
				 */
                if (frameResult.refineStarList(true)){
                    if (Thread.interrupted()){
                        frameResult.releaseResources();
                        return null;
                    }
                    setProgress(80);

                    // Get summary report for observer
                    String overallSummary = frameResult.getReport();
                    MainWindow.summaryLabel.setText(overallSummary);
                    // The report is read once into the summary label and then cleared on the
                    // analyzer.
                    frameResult.clearReport();

                    if (Thread.interrupted()){
                        frameResult.releaseResources();
                        return null;
                    }
                    setProgress(87);

                    // Generate charts for observer
                    result = frameResult.createProfileCharts(null);

                    if (Thread.interrupted()){
                        frameResult.releaseResources();
                        return null;
                    }
                    setProgress(90);

                    // Generate a star-map for the frame
                    tempResult = frameResult.createStarMap();
                    // After this only tempResult is used: index 1 is the star map image, index 2
                    // an int passed on to openImage, and index 16 the File whose name labels the
                    // map.
                    frameResult.releaseResources();
                    frameResult = null;

                    // Create target name for star-map
                    String targetName = ((File) tempResult[16]).getName().toString();
                    // Keep only the tail of names longer than 75 characters
                    if (targetName.length() > 75) {
                        // Keeps the last 67 characters, so with the 8-character "starmap-" prefix
                        // the label is at most 75 characters; a 100-character name keeps
                        // characters 33 to 99.
                        targetName = targetName.substring(targetName.length() - 67, targetName.length());
                    }
                    targetName = "starmap-" + targetName;

                    // The star map is shown in the OpenGL viewer (its own window or embedded) when
                    // it is active; otherwise in the CPU viewer.
                    if (AstroPixelProcessor.openGlViewerActive)
                    {
                        if (AstroPixelProcessor.imageViewerDetached)
                        {
                            MainWindow.imageViewerCanvas.openImage((BufferedImage) tempResult[1], (int) tempResult[2], targetName, ((BufferedImage) tempResult[1]).getRaster().getDataBuffer().getDataType(), "no");
                        }
                        else
                        {
                            MainWindow.imageCanvas.openImage((BufferedImage) tempResult[1], (int) tempResult[2], targetName, ((BufferedImage) tempResult[1]).getRaster().getDataBuffer().getDataType(), "no");
                        }
                    }
                    else
                    {
                        MainWindow.imagePanel.openImage((BufferedImage) tempResult[1], (int) tempResult[2], targetName, ((BufferedImage) tempResult[1]).getRaster().getDataBuffer().getDataType(), "no");
                    }

                    tempResult = null;

                    if (Thread.interrupted())
                    {
                        // The star map has already been shown at this point, but an interrupt
                        // arriving now still discards the charts.
                        return null;
                    }
                    setProgress(100);
                    return result;
                }else{
                    // The dialog is modal and blocks this worker thread until the user closes it;
                    // the method then releases the analyzer and falls through to return null.
                    JTextArea message = new JTextArea();
                    message.setEditable(false);
                    message.setFont(AstroPixelProcessor.consoleFont);
                    message.setBackground(Color.DARK_GRAY);
                    message.setForeground(new Color(204,255,255));
                    message.append(System.lineSeparator());
                    message.append("Couldn't fit a decent intensity profile on any star..");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    message.append("This frame is possibly a bad frame.");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                            message, "Star detection failed", JOptionPane.WARNING_MESSAGE,
                            AstroPixelProcessor.errorIcon);
                    frameResult.releaseResources();
                    frameResult = null;
                    if (Thread.interrupted())
                    {
                        return null;
                    }
                    setProgress(100);
                }
            }else{
                // Reached when step 1, 3 or 4 returned false without an exception; failures and
                // cancellations leave earlier through the interrupt checks.
                JTextArea message = new JTextArea();
                message.setEditable(false);
                message.setFont(AstroPixelProcessor.consoleFont);
                message.setBackground(Color.DARK_GRAY);
                message.setForeground(new Color(204,255,255));
                message.append(System.lineSeparator());
                message.append("Initial star detection failed");
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("Possibly, this frame has no stars");
                message.append(System.lineSeparator() + System.lineSeparator());
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        message, "Star detection failed", JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.errorIcon);
                frameResult.releaseResources();
                frameResult = null;
                if (Thread.interrupted())
                {
                    return null;
                }
                setProgress(100);
            }
        }

        // Reached after either failure dialog, and directly when partialRun is true; done() then
        // leaves the result panels as they were.
        return null;
    }

    @Override
    public Object doInBackground() {
        // Runs on the SwingWorker's background thread; its return value is what get() yields in
        // done().
        return analyseStars();
    }

    /*
	 * Invoked when the analysis completes.  Shows the results in the GUI.
	 */
    @Override
    public void done(){
        try{
            // done() runs only after the background work has finished, so get() returns at once;
            // it throws CancellationException if the worker was cancelled, which is ignored below.
            Object[] results = (Object[]) get();
            // The viewer cache is cleared for every outcome, including a null result.
            ViewerCache.clearCache();
            if (results != null)
            {
                JTextArea starsFound = (JTextArea) results[2];
                MainWindow.detectionResultPanel.removeAll();
                GridBagLayout detectionLayout = new GridBagLayout();
                MainWindow.detectionResultPanel.setLayout(detectionLayout);
                GridBagConstraints sf = new GridBagConstraints();
                sf.gridx = 0;
                sf.gridy = 0;
                MainWindow.detectionResultPanel.add(starsFound, sf);
                MainWindow.detectionResultPanel.repaint();
                MainWindow.detectionResultPanel.updateUI();

                //Create charts
                int editorWidthForEffects = MainWindow.chartContainer.getWidth() - 50;
                int editorHeightForEffects =  editorWidthForEffects;
                MainWindow.intensityChartPanel  = new ChartPanel((JFreeChart) results[1]);
                MainWindow.intensityChartPanel.setPreferredSize(new Dimension(editorWidthForEffects, editorHeightForEffects));
                JPopupMenu iPopMenuTemp = MainWindow.intensityChartPanel.getPopupMenu();
                // Removing every item leaves the chart's context menu empty.
                iPopMenuTemp.removeAll();
                MainWindow.luminosityChartPanel  = new ChartPanel((JFreeChart) results[0]);
                MainWindow.luminosityChartPanel.setPreferredSize(new Dimension(editorWidthForEffects, editorHeightForEffects));
                JPopupMenu lPopMenuTemp = MainWindow.luminosityChartPanel.getPopupMenu();
                lPopMenuTemp.removeAll();

                // Create a spot to directly display results, if not already in place
                if (!MainWindow.chartsInitialized)
                {
                    // On the first run the container is set up for the first time; later runs take
                    // the else branch, which differs only in not calling doLayout.
                    MainWindow.resultsPending = false;
                    MainWindow.chartsInitialized = true;

                    // Add panels to results panel
                    MainWindow.chartContainer.removeAll();
                    GridBagConstraints dr = new GridBagConstraints();
                    dr.gridx = 0;
                    dr.gridy = 0;
                    // Rows 0, 1 and 2 hold the detection panel, the intensity chart and the
                    // luminosity chart, in that order.
                    MainWindow.chartContainer.add(MainWindow.detectionResultPanel, dr);
                    GridBagConstraints ic = new GridBagConstraints();
                    ic.gridx = 0;
                    ic.gridy = 1;
                    MainWindow.chartContainer.add(MainWindow.intensityChartPanel, ic);
                    GridBagConstraints lc = new GridBagConstraints();
                    lc.gridx = 0;
                    lc.gridy = 2;
                    MainWindow.chartContainer.add(MainWindow.luminosityChartPanel, lc);
                    MainWindow.chartContainer.doLayout();
                    MainWindow.chartContainer.validate();
                    MainWindow.chartContainer.repaint();

                }else{
                    // Add panels to results panel
                    MainWindow.resultsPending = false;
                    // The container is emptied first so that panels from the previous run are
                    // replaced rather than stacked.
                    MainWindow.chartContainer.removeAll();
                    GridBagConstraints dcPanels = new GridBagConstraints();
                    dcPanels.gridx = 0;
                    dcPanels.gridy = 0;
                    MainWindow.chartContainer.add(MainWindow.detectionResultPanel, dcPanels);
                    GridBagConstraints icPanels = new GridBagConstraints();
                    icPanels.gridx = 0;
                    icPanels.gridy = 1;
                    MainWindow.chartContainer.add(MainWindow.intensityChartPanel, icPanels);
                    GridBagConstraints lcPanels = new GridBagConstraints();
                    lcPanels.gridx = 0;
                    lcPanels.gridy = 2;
                    MainWindow.chartContainer.add(MainWindow.luminosityChartPanel, lcPanels);
                    MainWindow.chartContainer.validate();
                    MainWindow.chartContainer.repaint();

                }

            }

        }catch(InterruptedException ignore){
        }catch(ExecutionException ex){
        // Errors thrown inside analyseStars arrive here wrapped in an ExecutionException and are
        // shown in the module error dialog.
        ModuleErrorDialog.showModuleError(ex, new String("ShowStarDetectionResultTask"));
        }catch(CancellationException ignore){
        }
        // Runs after every outcome, including cancellation and errors.
        System.gc();
    }
}
