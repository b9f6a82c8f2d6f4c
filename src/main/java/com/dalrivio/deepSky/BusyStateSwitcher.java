package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.imageViewer.ImageViewerManager;
import com.dalrivio.tools.AppNapPreventer;

import javax.swing.SwingUtilities;

/**
 * Switches the whole application between busy and idle. Every step touches Swing components and
 * shared static fields, so it must run on the EDT, and only one busy period can be tracked at a
 * time.
 */
public class BusyStateSwitcher {

    /**
     * Set only when a long task saved the view. The next call without isLongTask restores the view
     * once and clears the flag, so the view is never restored twice from stale values.
     */
    private static boolean stateSaved = false;
    public static int savedSplitWidth;
    public static int savedDividerLocation;
    /**
     * Divider position as a fraction of the usable height (split height minus divider size), in the
     * form setDividerLocation(double) expects.
     */
    public static double savedSplitPosition;
    public static double savedZoomFactor;

    /**
     * Sets busyState = newState
     * and optionally disableMouseListener
     * and optionally keepImagePreviewVisible
     *
     * @param disableMouseListener    - mouse listener will be disabled
     * @param keepImagePreviewVisible - will keep preview image
     * @return - busy state change successful (boolean))
     */
    public static boolean
    setBusyState(
            boolean newState,
            boolean disableMouseListener,
            boolean keepImagePreviewVisible,
            boolean setFrameTableBusyStateAlso,
            boolean isLongTask
    ) {

        // make sure we are on EDT
        if (!SwingUtilities.isEventDispatchThread()) {
            // Off the EDT nothing is changed and false is returned, so callers must switch the
            // state from the EDT themselves.
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : !!! WARNING !!! not executed on EDT thread !!!");
            return (false);
        }

        // do nothing if already in requested busy state 
        if (newState == MainWindow.notBusy) {
            // newState means "not busy": true leaves busy state and enables the menus, false
            // enters it. A request equal to the current flag changes nothing and returns false.
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : no change in busy state ");
            return (false);
        }

        // on a long task, save zoom factor and split position
        if (isLongTask) {

            // we save current zoom panel factor and its position in split pane
            stateSaved = true;
            savedSplitWidth = AstroPixelProcessor.mainSplitPane.getHeight();
            savedDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
            // For example, height 1000, divider size 10 and location 594 give 594 / 990 = 0.6. A
            // height equal to the divider size divides by zero and yields Infinity or NaN, which
            // the range check on restore rejects.
            savedSplitPosition = (savedDividerLocation) / (double) (savedSplitWidth - AstroPixelProcessor.mainSplitPane.getDividerSize());
            savedZoomFactor = MainWindow.zoomLevel;
            // Runs before the divider is collapsed below, so the synced panning matches the view
            // the user had.
            ImageViewerManager.syncScrollBarValues(); // update panning position

            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : saving imageviewer zoom factor to "
                    + AstroPixelProcessor.decimalFormat.format(savedZoomFactor));
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : saving imageviewer splitpane position to "
                    + AstroPixelProcessor.decimalFormat.format(savedSplitPosition));

            // we collapse right panel
            AstroPixelProcessor.mainSplitPane.setDividerLocation(1.0);

            // disable image viewer view change listener
            MainWindow.frameList.removeHeaderListener();

        } else if (stateSaved) {

            // reset flag
            stateSaved = false;

            // restore them instead
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : restoring imageviewer zoom factor to "
                    + AstroPixelProcessor.decimalFormat.format(savedZoomFactor));
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : restoring imageviewer splitpane position to "
                    + AstroPixelProcessor.decimalFormat.format(savedSplitPosition));
            // A fraction outside 0..1, or NaN, skips both the zoom and the divider restore,
            // leaving the current view as it is.
            if (savedSplitPosition >= 0 && savedSplitPosition <= 1) {
                MainWindow.zoomLevel = savedZoomFactor;
                AstroPixelProcessor.mainSplitPane.setDividerLocation(savedSplitPosition);
            }

            // enable image viewer view change listener
            MainWindow.frameList.addHeaderListener();

        }

        // Entering busy state, because newState false means busy.
        if (!newState) { // to be busy

            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : entering busy state...");

            // are we entering a long task?
            if (isLongTask) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : entering long task...");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : entering short task...");
            }

            if (disableMouseListener) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : disabling image viewer mouse listener... ");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : not disabling image viewer mouse listener...");
            }

            if (keepImagePreviewVisible) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : keeping image in image viewer... ");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : removing image from image viewer... ");
            }

            // refresh manager
            MainWindow.detachViewers(disableMouseListener, keepImagePreviewVisible); // imageviewer busy state 

            // OSX app nap feature
            if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx")) {
                // The app nap activity is started only for long tasks on macOS. Short tasks and
                // other systems store null.
                if (isLongTask) {
                    MainWindow.nativeProxy = AppNapPreventer.beginActivity("Astro Pixel Processor is busy with data processing!");
                } else {
                    MainWindow.nativeProxy = null;
                }
            } else {
                MainWindow.nativeProxy = null; // not a mac = null appnap preventer
            }

        } else {

            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : exiting busy state...");

            // OSX app nap feature
            if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx")) {
                // Ends whatever activity was stored when busy state was entered, then clears it so
                // it is not ended twice.
                AppNapPreventer.endActivity(MainWindow.nativeProxy);
                MainWindow.nativeProxy = null;
            } else {
                MainWindow.nativeProxy = null; // not a mac = null appnap preventer
            }

            // if during calibration we were over-subtracting
            if (LightFrameCalibrator.pedestalWarned && !LightFrameCalibrator.skipCalibration) {

                // give warning to user
                LightFrameCalibrator.showClippingWarning();

                // avoid loading same frame again with same issue
                // at the same time this will prevent showing this warning again and again
                LightFrameCalibrator.skipCalibration = true;

            }

            // The image viewer mouse listener is only restarted when the caller also asked for it
            // to be disabled on entry, so both calls should pass the same flag.
            if (disableMouseListener) { // only in this case disabling mouse listener matters 
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : restarting image viewer mouse listener... ");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : no need to restart image viewer mouse listener...");
            }

            // refresh manager
            MainWindow.reattachViewers(disableMouseListener); // imageviewer busy false, with mouse listener change only 
            // no need for setImageViewerBusyState because other parameters does not matter

        }

        // Every menu item below follows newState, so all of them are disabled while busy and
        // enabled again on exit.
        if (newState) {
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : buttons are turned on.");
        } else {
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : buttons are turned off.");
        }

        // tasks
        AstroPixelProcessor.tasksMenu.setEnabled(newState);
        AstroPixelProcessor.workingDirectoryButton.setEnabled(newState);

        // data processing
        AstroPixelProcessor.dataProcessingFirstItem.setEnabled(newState);
        AstroPixelProcessor.dataProcessingSecondItem.setEnabled(newState);
        AstroPixelProcessor.dataProcessingThirdItem.setEnabled(newState);
        AstroPixelProcessor.dataProcessingFourthItem.setEnabled(newState);
        AstroPixelProcessor.dataProcessingFifthItem.setEnabled(newState);

        // technical image calibration
        AstroPixelProcessor.calibrationFirstItem.setEnabled(newState);
        AstroPixelProcessor.calibrationSecondItem.setEnabled(newState);
        AstroPixelProcessor.calibrationThirdItem.setEnabled(newState);
        AstroPixelProcessor.calibrationFourthItem.setEnabled(newState);

        // frame operations 
        AstroPixelProcessor.frameOperationsFirstItem.setEnabled(newState);
        AstroPixelProcessor.frameOperationsSecondItem.setEnabled(newState);
        AstroPixelProcessor.frameOperationsThirdItem.setEnabled(newState);
        AstroPixelProcessor.frameOperationsFourthItem.setEnabled(newState);
        AstroPixelProcessor.frameOperationsFifthItem.setEnabled(newState);
        AstroPixelProcessor.frameOperationsSixthItem.setEnabled(newState);

        // calibration flow
        AstroPixelProcessor.calibrationFlowFirstItem.setEnabled(newState);
        AstroPixelProcessor.calibrationFlowSecondItem.setEnabled(newState);
        AstroPixelProcessor.calibrationFlowThirdItem.setEnabled(newState);

        AstroPixelProcessor.calibrationFlowFourthItem.setEnabled(newState);
        AstroPixelProcessor.calibrationFlowFifthItem.setEnabled(newState);
        AstroPixelProcessor.calibrationFlowSixthItem.setEnabled(newState);
        AstroPixelProcessor.calibrationFlowSeventhItem.setEnabled(newState);

        AstroPixelProcessor.calibrationFlowEighthItem.setEnabled(newState);

        // image viewer
        AstroPixelProcessor.imageViewerFirstItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerSecondItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerThirdItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerFourthItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerFifthItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerSixthItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerSeventhItem.setEnabled(newState);

        AstroPixelProcessor.imageViewerEighthItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerNinthItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerTenthItem.setEnabled(newState);
        AstroPixelProcessor.imageViewerEleventhItem.setEnabled(newState);

        // crop tool
        AstroPixelProcessor.cropToolFirstItem.setEnabled(newState);
        AstroPixelProcessor.cropToolSecondItem.setEnabled(newState);
        AstroPixelProcessor.cropToolThirdItem.setEnabled(newState);
        AstroPixelProcessor.cropToolFourthItem.setEnabled(newState);
        AstroPixelProcessor.cropToolFifthItem.setEnabled(newState);

        // not-static preview
        AstroPixelProcessor.nonStaticPreviewItem.setEnabled(newState);

        // image adjust
        AstroPixelProcessor.imageAdjustFirstItem.setEnabled(newState);
        AstroPixelProcessor.imageAdjustSecondItem.setEnabled(newState);
        AstroPixelProcessor.imageAdjustThirdItem.setEnabled(newState);

        // Star detection 
        AstroPixelProcessor.starDetectionFirstItem.setEnabled(newState);
        AstroPixelProcessor.starDetectionSecondItem.setEnabled(newState);
        AstroPixelProcessor.starDetectionThirdItem.setEnabled(newState);

        // Data download
        AstroPixelProcessor.dataDownloadItem.setEnabled(newState);

        // fits
        AstroPixelProcessor.fitsFirstItem.setEnabled(newState);
        AstroPixelProcessor.fitsSecondItem.setEnabled(newState);
        AstroPixelProcessor.fitsThirdItem.setEnabled(newState);
        AstroPixelProcessor.fitsFourthItem.setEnabled(newState);

        // jpeg
        AstroPixelProcessor.jpegFirstItem.setEnabled(newState);
        AstroPixelProcessor.jpegSecondItem.setEnabled(newState);
        AstroPixelProcessor.jpegThirdItem.setEnabled(newState);

        // tiff
        AstroPixelProcessor.tiffFirstItem.setEnabled(newState);
        AstroPixelProcessor.tiffSecondItem.setEnabled(newState);
        AstroPixelProcessor.tiffThirdItem.setEnabled(newState);

        // gif
        AstroPixelProcessor.gifFirstItem.setEnabled(newState);
        AstroPixelProcessor.gifSecondItem.setEnabled(newState);
        AstroPixelProcessor.gifThirdItem.setEnabled(newState);

        // png
        AstroPixelProcessor.pngFirstItem.setEnabled(newState);
        AstroPixelProcessor.pngSecondItem.setEnabled(newState);

        // def
        AstroPixelProcessor.defFormatItem.setEnabled(newState);

        // star stacking
        AstroPixelProcessor.starStackingFirstItem.setEnabled(newState);
        AstroPixelProcessor.starStackingSecondItem.setEnabled(newState);

        // platesolve
        AstroPixelProcessor.plateSolveItem.setEnabled(newState);

        // deconvolution
        AstroPixelProcessor.deconvolutionItem.setEnabled(newState);

        // The frame list table is toggled only on request. It may stay enabled during a busy
        // period if the caller does not pass this flag.
        if (setFrameTableBusyStateAlso) {
            if (newState) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : enabling frame list table");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : disabling frame list table");
            }
            MainWindow.frameList.setEnabled(newState); // only frame table
        } else {
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : not switching frame list table on/off state.");
        }

        // set
        MainWindow.notBusy = newState;
        // The flag is updated last, after every component was switched. If an earlier step throws,
        // the old state is kept, and a retry is not rejected as "no change".
        return (true);

    }

}
