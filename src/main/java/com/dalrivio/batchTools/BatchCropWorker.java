/*
 * Crops either a batch of frame files or one in-memory image on a SwingWorker thread, saves each
 * result and passes the saved files to the frame list. The constructor detaches table selection
 * and builds the progress dialog. runBatch then shows a reference preview, wires the active view's
 * mouse handling, waits for the adjust panel and runs load, crop and save one frame at a time.
 * done undoes the wiring and submits frame-list updates. State is shared through static fields of
 * MainWindow and AstroPixelProcessor and through the context's progressMonitor and frameFile, and
 * loads, saves and list updates all run on AstroPixelProcessor.primaryExecutor while this thread
 * polls them.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.ImageMouseHandler;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.ImageOps;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * This worker crops a set of frame files, or one in-memory image, using a crop rectangle drawn on
 * a reference preview. Exactly one of files and inputData must be non-null; when both or neither
 * are set, runBatch returns null without saving anything.
 */
class BatchCropWorker extends SwingWorker<Object, Void>
{
    /**
     * Holds the frame files in batch mode, and null selects the single-image path. The array is
     * kept as passed, read for its length and entries in runBatch, and set to null in done.
     */
    private File[] files;
    /**
     * Holds the data of one loaded image in single-image mode, and its element 0 must be the
     * String shown in the name label. runBatch sets it to null once file has been built from it,
     * and done clears it again.
     */
    private Object[] inputData;
    /**
     * The shared handler through which this worker exchanges per-run state: progressMonitor is
     * created in the constructor and closed in done, frameFile carries the save location from one
     * save to the next, and cropFrames is cleared in done.
     */
    final CropActionHandler context;

    /**
     * The constructor detaches the file table's selection listener and clears the selected row.
     * This keeps the crop preview from being replaced by table selection while the batch runs.
     * done() re-attaches the listener.
     */
    BatchCropWorker(CropActionHandler context, final File[] files, final Object[] inputData) {
        super();
        // Checking context first means a null argument throws before any window state is touched,
        // so no selection listener is removed without a worker whose done() puts it back.
        this.context = Objects.requireNonNull(context);
        // JSplitPane.setDividerLocation(double) throws IllegalArgumentException outside 0.0..1.0.
        // Stored positions outside that range are therefore ignored.
        if (!AstroPixelProcessor.useGlCanvas) {
            // With the GL canvas off, a stored position of 0.5 puts the divider halfway, while a
            // stored value such as -1.0 fails the range test and leaves the divider where it is.
            if (BusyStateSwitcher.savedSplitPosition >= 0.0 && BusyStateSwitcher.savedSplitPosition <= 1.0) {
                AstroPixelProcessor.mainSplitPane.setDividerLocation(BusyStateSwitcher.savedSplitPosition);
            }
        }
        // Both arrays are kept as the same references the caller passed, and runBatch picks its
        // mode from which of the two is non-null.
        this.files = files;
        this.inputData = inputData;
        // This removal is paired with the addListSelectionListener call in done(). Removing one
        // without the other leaves the table either deaf or double-notified.
        MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);
        // The selection is read only after the listener is gone, so clearing it here triggers no
        // listener call; a row of -1 means nothing is selected, and the removal is then skipped.
        final int row = MainWindow.frameList.getSelectedRow();
        if (row != -1) {
            MainWindow.frameList.removeRowSelectionInterval(row, row);
        }
        // The preview filter is switched off on the calling thread, before the background run
        // starts.
        PreviewFilter.setPreviewVisible(false);
        // The dialog is built here so that runBatch and done both reach it through
        // context.progressMonitor; done closes it and sets the field to null, so every run needs a
        // new worker.
        context.progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "Batch crop tool", "Batch crop tool", true, AstroPixelProcessor.progressIcon);
    }//End of constructor.

    /**
     * The run returns an Object[] of triples (saved result, keywords, keyword comments), or null
     * on cancel, error or a declined adjust dialog. Fixed indices of the loaded data are read: 1
     * image, 15, 16 source file, 17 to 20 gain, exposure time, instrument and date, 42
     * calibration, 43 and 44 keywords, 51 FITS header.
     */
    protected Object[] runBatch() {
        // Math.min(1, 100) is 1. This marks the start of the progress range.
        setProgress(Math.min(1, 100));
        if (true) {
            // Holds the array returned by a loader or by cloneAndCrop; in batch mode it is
            // overwritten for every frame, so only one frame's data is held at a time.
            Object[] file = null;

            // These loader settings keep their zero, false and null defaults in single-image mode,
            // where no FrameLoader is built.
            double overallScaleR = 0.0;
            double overallScaleG = 0.0;
            double overallScaleB = 0.0;
            boolean isBias = false;
            boolean isDark = false;
            boolean isFlat = false;
            String demosaicAlgorithm = null;
            String selectedCfaPattern = null;
            // The slider values are divided by 1000, so a slider at 1000 gives a scale of 1.0.
            // These settings are read only in file mode.
            if (files != null && inputData == null) {
                // Example: a red slider at 1250 gives a red scale of 1.25 for every frame of the
                // batch, since the three values are read once, before any load starts.
                overallScaleR = RgbSliderPanel.redSlider.getValue() / 1000.0;
                overallScaleG = RgbSliderPanel.greenSlider.getValue() / 1000.0;
                overallScaleB = RgbSliderPanel.blueSlider.getValue() / 1000.0;
                // The three calibration flags copy the checkbox states once, so a checkbox changed
                // during the run has no effect on any frame of this batch.
                if (AstroPixelProcessor.biasCheckBox.isSelected()) {
                    isBias = true;
                } else {
                    isBias = false;
                }
                if (AstroPixelProcessor.darkCheckBox.isSelected()) {
                    isDark = true;
                } else {
                    isDark = false;
                }
                if (AstroPixelProcessor.flatCheckBox.isSelected()) {
                    isFlat = true;
                } else {
                    isFlat = false;
                }
                // The demosaic and CFA choices are read once, before the reference dialog opens,
                // and then passed unchanged to the reference load and to every per-frame load.
                demosaicAlgorithm = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                selectedCfaPattern = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
                // The reference frame only provides the preview on which the crop is drawn; the
                // batch loop below loads every file again, the reference included.
                final FileSelectionDialog selectionDialog = new FileSelectionDialog(AstroPixelProcessor.mainFrame, files, "Select the reference crop frame", "Select reference crop frame", "Cancel");
                selectionDialog.setSelectionEnabled(true);
                selectionDialog.refreshPreview(true);
                selectionDialog.setVisible(true);
                int referenceIndex;
                // cancel(true) marks this worker cancelled and interrupts its thread. referenceIndex is
                // set to 0 only so that files[referenceIndex] stays a valid index.
                if (selectionDialog.isCancelled()) {
                    referenceIndex = 0;
                    this.cancel(true);
                }
                else {
                    // The returned index is used directly into files, so it must lie between 0 and
                    // files.length - 1.
                    referenceIndex = selectionDialog.getSelectedIndex();
                }
                // The detected type string is the first loader argument and decides how the
                // reference file is read.
                final String type = ImageFileUtils.detectImageType(files[referenceIndex]);
                // This call uses the same arguments as the per-frame load below. If they drift
                // apart, the reference frame is previewed differently from the frames that get
                // cropped.
                final FrameLoader generalImageLoader = new FrameLoader(type, "linearImage", false, files[referenceIndex], overallScaleR, overallScaleG, overallScaleB, isBias, demosaicAlgorithm, selectedCfaPattern, isFlat, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.normalizationMethods[0], null, false, false, false, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, null, false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, false, 1.0, false, 1.0, false, 1.0, isDark);
                // The load runs on primaryExecutor, the same executor used later for the saves and
                // the frame-list updates, while this thread only waits.
                final Future<?> future = AstroPixelProcessor.primaryExecutor.submit(generalImageLoader);
                // The loop polls in 10 ms steps instead of blocking. An interrupt cancels the
                // pending load and ends the run with null.
                while (!future.isDone()) {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException createErr) {
                        // Cancelling the Future with true interrupts the loader if it is running,
                        // so the reference load does not go on after this worker gives up.
                        future.cancel(true);
                        return null;
                    }
                }
                try {
                    // get() runs only after isDone() is true, so it returns at once, yet it still
                    // rethrows a loader failure as ExecutionException and a cancelled load as
                    // CancellationException.
                    file = (Object[]) future.get();
                    // For calibrated frames, element 42 is copied into column 10 of the first
                    // lightCalibrationDetails row whose path string matches. If no row matches, nothing is
                    // stored.
                    if (generalImageLoader.isCalibrated()) {
                        double[] calibrationData = null;
                        // When element 42 is null, calibrationData stays null, and that null
                        // replaces whatever column 10 of the matching row held before.
                        if (file[42] != null) {
                            calibrationData = (double[])file[42];
                        }
                        final File imageFile = generalImageLoader.getImageFile();
                        for (int calibratePositionArrayRef = MainWindow.lightCalibrationDetails.length, i = 0; i < calibratePositionArrayRef; ++i) {
                            // Rows are matched by comparing path strings, so the same file written
                            // in another path form does not match; column 0 of every row checked
                            // must be a File, or the cast throws.
                            if (imageFile.toString().equals(((File)MainWindow.lightCalibrationDetails[i][0]).toString())) {
                                MainWindow.lightCalibrationDetails[i][10] = calibrationData;
                                break;
                            }
                        }
                    }
                }
                catch (InterruptedException ex) {
                    // Each of the three failures ends the run with null, so done receives no
                    // results and submits only the empty frame-list update.
                    return null;
                }
                catch (ExecutionException createErr) {
                    // The loader's failure is shown under the label GeneralImageLoader before the
                    // run ends.
                    ModuleErrorDialog.showModuleError(createErr, "GeneralImageLoader");
                    return null;
                }
                catch (CancellationException ex2) {
                    return null;
                }
                // The global width and height come from the reference image in element 1, and done
                // sets both back to 0.
                MainWindow.imageWidth = ((BufferedImage)file[1]).getWidth();
                MainWindow.imageHeight = ((BufferedImage)file[1]).getHeight();
                // The flag is cleared before submitting, so the wait below cannot see a stale true
                // from an earlier preview. file is dropped here because the batch loop reloads
                // every frame.
                PreviewFilter.finished = false;
                ImageLoadTask2.submitAndShowPanel(file);
                file = null;
                // The wait ends only when PreviewFilter.finished becomes true or the thread is
                // interrupted; an interrupt returns null before any crop flag is set.
                while (!PreviewFilter.finished) {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex3) {
                        return null;
                    }
                }
            }
            else if (files == null && inputData != null) {
                // cloneAndCrop is called with the input array and true, and the rest of this path
                // reads and writes the returned array rather than inputData.
                file = ImageDataCloner.cloneAndCrop(inputData, true);
                // Element 0 of inputData is cast to String for the name label, so any other type
                // there throws ClassCastException on this thread.
                MainWindow.nameLabel.setText((String)inputData[0]);
                MainWindow.imageWidth = ((BufferedImage)file[1]).getWidth();
                MainWindow.imageHeight = ((BufferedImage)file[1]).getHeight();
            }
            // refreshComposition runs after imageWidth and imageHeight are set, and done calls it
            // again after setting them to 0.
            MainWindow.refreshComposition();
            // cropActive stays true until done sets it false, and cropPending is false both here
            // and in done.
            MainWindow.cropPending = false;
            MainWindow.cropActive = true;
            // Each of the three views first removes and then re-adds its own listeners. AWT
            // notifies a listener once per registration, so this avoids duplicates. The shared
            // listener added here is removed in done().
            if (AstroPixelProcessor.openGlViewerActive) {
                // The same two flags pick the view in three places: this setup, the corner mapping
                // of each frame and the teardown in done. All three must agree, or one view keeps
                // the crop handler while another is mapped.
                if (!AstroPixelProcessor.imageViewerDetached) {
                    MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
                    // The handler is enabled before it is registered, so it is active from its
                    // first event, and done disables it before removing it.
                    ImageMouseHandler.enable();
                    MainWindow.imageCanvas.addMouseListener(MainWindow.imageMouseHandler);
                    MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageMouseHandler);
                    // display() redraws the canvas once its listeners are in place.
                    MainWindow.imageCanvas.display();
                }
                else {
                    // The detached viewer canvas gets the same remove, re-add, enable and register
                    // sequence as the attached canvas.
                    MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
                    ImageMouseHandler.enable();
                    MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageMouseHandler);
                    MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageMouseHandler);
                    MainWindow.imageViewerCanvas.display();
                }
            }
            else {
                // Without the OpenGL viewer the Swing image panel gets the same sequence, ending
                // with repaint() instead of display().
                MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
                ImageMouseHandler.enable();
                MainWindow.imagePanel.addMouseListener(MainWindow.imageMouseHandler);
                MainWindow.imagePanel.addMouseMotionListener(MainWindow.imageMouseHandler);
                MainWindow.imagePanel.repaint();
            }
            // SwingWorker.setProgress throws IllegalArgumentException outside 0..100 and fires a
            // progress event only when the value changes, so this second 1 fires nothing if the
            // first call already set it.
            this.setProgress(Math.min(1, 100));
            // isConfirmed and getMode are read right after the panel is built. Only the mode
            // "cropModeString" crops; any other mode saves frames uncropped under the "-crop"
            // title.
            final AdjustPanel dialog = new AdjustPanel(context);
            // isAccepted and getResultMode are both read before reset() is called, because their
            // answers are still needed after the panel is reset.
            final boolean willContinue = dialog.isAccepted();
            final String workingInterface = dialog.getResultMode();
            // reset() runs before the decline check, so the panel is reset whether the user
            // accepts or not.
            dialog.reset();
            if (!willContinue) {
                // Returning here after the listeners were wired still leaves the teardown to done,
                // which removes the crop handler from the view.
                return null;
            }
            // Controls are disabled only after the user accepts; a declined panel returns above
            // with them unchanged.
            MainWindow.setControlsEnabled(false, true);
            // The first save starts from MainWindow.workDirectory.
            context.frameFile = MainWindow.workDirectory;
            // The static flag is cleared before the progress dialog appears, so a stale request
            // from an earlier run cannot cancel this one.
            CropActionHandler.cancelRequested = false;
            context.progressMonitor.refreshLayout(false);
            // Each status line goes both to the progress dialog's console and to the main console
            // panel.
            context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: starting...", null, 0, 0);
            ConsolePanel.writeLine("Batch crop tool: starting...");
            // This test catches a cancel request made between clearing the flag and this point.
            if (CropActionHandler.cancelRequested) {
                this.cancel(true);
            }
            // isCancelled is also true here if the reference dialog was cancelled earlier, since
            // that path called cancel(true).
            if (this.isCancelled()) {
                return null;
            }
            // Batch branch: each file is loaded, cropped when the crop mode was chosen, and saved
            // in order, one frame at a time.
            if (files != null && inputData == null) {
                // The result holds three slots per frame: the saved result, the keywords and the
                // keyword comments. done() relies on this layout when it reads length / 3 entries.
                final Object[] results = new Object[files.length * 3];
                // These defaults apply to the first save only. After each save they are replaced
                // by the values that ImageSaverWorker reports, so later frames reuse whatever the
                // first save settled on.
                String saveFileType = "FITS";
                int compressionLevel = 100;
                String colorProfile = null;
                String bitDepth = "32 bits floats";
                int resolution = 72;
                boolean metadataWritten = false;
                boolean askOverwrite = true;
                boolean askSaveDirectory = true;
                boolean askFileFormat = true;
                boolean askBitDepth = true;
                boolean askColorProfile = true;
                boolean askResolution = true;
                boolean askCompression = true;
                // i2 indexes both files and the result triple that starts at i2 * 3; with 3 files
                // the triples start at 0, 3 and 6.
                for (int i2 = 0; i2 < files.length; ++i2) {
                    // A cancel from the progress dialog becomes a cancel of this worker, and the
                    // test after it ends the run with null.
                    if (context.progressMonitor.isCancelled()) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // The type is detected per file, so a batch can mix formats; between frames
                    // only the type and the file given to the loader change.
                    final String type2 = ImageFileUtils.detectImageType(files[i2]);
                    final FrameLoader generalImageLoader2 = new FrameLoader(type2, "linearImage", false, files[i2], overallScaleR, overallScaleG, overallScaleB, isBias, demosaicAlgorithm, selectedCfaPattern, isFlat, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.normalizationMethods[0], null, false, false, false, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, null, false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, false, 1.0, false, 1.0, false, 1.0, isDark);
                    // submit returns a Future that this thread polls, and the loader's frame array
                    // comes back through it.
                    final Future<?> future2 = AstroPixelProcessor.primaryExecutor.submit(generalImageLoader2);
                    // Frames are numbered from 1 in the messages, so the last frame reads "n of
                    // n".
                    context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processing frame " + (i2 + 1) + " of " + files.length + " frames...", null, 0, 0);
                    ConsolePanel.writeLine("Batch crop tool: processing frame " + (i2 + 1) + " of " + files.length + " frames...");
                    // The loop polls instead of blocking on get(). That lets a cancel request from
                    // the progress dialog interrupt this thread, and the sleep then throws and
                    // cancels the load.
                    while (!future2.isDone()) {
                        // The dialog's cancel is checked on every pass; cancel(true) interrupts
                        // this thread, so the sleep below throws and the load is cancelled.
                        if (context.progressMonitor.isCancelled()) {
                            this.cancel(true);
                        }
                        try {
                            Thread.sleep(1L);
                        }
                        catch (InterruptedException ex4) {
                            // Cancelling with true interrupts the frame's loader, so no load keeps
                            // running after the batch stops.
                            future2.cancel(true);
                            return null;
                        }
                    }
                    try {
                        // As with the reference load, get() returns at once here, and any failure
                        // drops the whole results array, so done lists none of the frames already
                        // saved.
                        file = (Object[]) future2.get();
                        // The calibration data of each frame is stored exactly as for the
                        // reference frame, in column 10 of the first row whose path matches.
                        if (generalImageLoader2.isCalibrated()) {
                            double[] calibrationData3 = null;
                            if (file[42] != null) {
                                calibrationData3 = (double[])file[42];
                            }
                            final File imageFile2 = generalImageLoader2.getImageFile();
                            for (int calibratePositionArrayRef2 = MainWindow.lightCalibrationDetails.length, j = 0; j < calibratePositionArrayRef2; ++j) {
                                if (imageFile2.toString().equals(((File)MainWindow.lightCalibrationDetails[j][0]).toString())) {
                                    MainWindow.lightCalibrationDetails[j][10] = calibrationData3;
                                    break;
                                }
                            }
                        }
                    }
                    catch (InterruptedException ex5) {
                        // Every load failure returns null, so done sees no results for this batch.
                        return null;
                    }
                    catch (ExecutionException createErr2) {
                        ModuleErrorDialog.showModuleError(createErr2, "GeneralImageLoader");
                        return null;
                    }
                    catch (CancellationException ex6) {
                        return null;
                    }
                    // Crop corners are recomputed for every frame from the stored original corners
                    // and the current view transform.
                    if (workingInterface.equals("cropModeString")) {
                        // The transform source follows the active view, matching the branch chosen
                        // when the listeners were wired.
                        if (AstroPixelProcessor.openGlViewerActive) {
                            if (!AstroPixelProcessor.imageViewerDetached) {
                                // Orientation 1 is the untransformed view, so only other
                                // orientations need the crop corners mapped.
                                // AffineTransform.getMatrix fills {m00, m10, m01, m11, m02, m12},
                                // so x' = m[0]*x + m[2]*y + m[4] and y' = m[1]*x + m[3]*y + m[5].
                                // Example: with {0, 1, -1, 0, 100, 0}, corners (10,20) and (50,80)
                                // map to (80,10) and (20,50).
                                if (MainWindow.imageCanvas.orientation != 1) {
                                    // The transform is built from the static transformCode,
                                    // imageWidth2 and imageHeight2 of ImageCanvas, while the test
                                    // above reads the canvas's orientation field.
                                    final AffineTransform createTransform = ImageCanvas.buildOrientationTransform(ImageCanvas.transformCode, ImageCanvas.imageWidth2, ImageCanvas.imageHeight2, true);
                                    final double[] matrix2 = new double[6];
                                    // getMatrix writes the six coefficients in the order that the
                                    // four expressions below index.
                                    createTransform.getMatrix(matrix2);
                                    double cropCanvasX1 = matrix2[0] * MainWindow.cellStartX + matrix2[2] * MainWindow.cellStartY + matrix2[4];
                                    double cropCanvasY1 = matrix2[1] * MainWindow.cellStartX + matrix2[3] * MainWindow.cellStartY + matrix2[5];
                                    double cropCanvasX2 = matrix2[0] * MainWindow.cellEndX + matrix2[2] * MainWindow.cellEndY + matrix2[4];
                                    double cropCanvasY2 = matrix2[1] * MainWindow.cellEndX + matrix2[3] * MainWindow.cellEndY + matrix2[5];
                                    double temp;
                                    // A rotation or flip can swap which corner is smaller. The
                                    // swaps restore x1 <= x2 and y1 <= y2; in the example above
                                    // this gives X 20..80 and Y 10..50.
                                    if (cropCanvasX2 < cropCanvasX1) {
                                        temp = cropCanvasX2;
                                        cropCanvasX2 = cropCanvasX1;
                                        cropCanvasX1 = temp;
                                    }
                                    if (cropCanvasY2 < cropCanvasY1) {
                                        temp = cropCanvasY2;
                                        cropCanvasY2 = cropCanvasY1;
                                        cropCanvasY1 = temp;
                                    }
                                    // Math.round takes the mapped corners to the nearest pixel, so
                                    // 19.5 becomes 20 and -0.5 becomes 0.
                                    MainWindow.cropX1 = (int)Math.round(cropCanvasX1);
                                    MainWindow.cropX2 = (int)Math.round(cropCanvasX2);
                                    MainWindow.cropY1 = (int)Math.round(cropCanvasY1);
                                    MainWindow.cropY2 = (int)Math.round(cropCanvasY2);
                                }
                                else {
                                    // With orientation 1 the drawn cell corners become the crop
                                    // corners as they are, with no swap and no rounding.
                                    MainWindow.cropX1 = MainWindow.cellStartX;
                                    MainWindow.cropX2 = MainWindow.cellEndX;
                                    MainWindow.cropY1 = MainWindow.cellStartY;
                                    MainWindow.cropY2 = MainWindow.cellEndY;
                                }
                            }
                            else if (MainWindow.imageViewerCanvas.currentOrientation != 1) {
                                // The detached viewer uses its own transform code and dimensions
                                // but the same mapping, swap and rounding as the attached canvas.
                                final AffineTransform createTransform2 = ImageViewerCanvas.orientationTransform(ImageViewerCanvas.transformCode, ImageViewerCanvas.imageWidth, ImageViewerCanvas.imageHeight, true);
                                final double[] matrix3 = new double[6];
                                createTransform2.getMatrix(matrix3);
                                double cropCanvasX1 = matrix3[0] * MainWindow.cellStartX + matrix3[2] * MainWindow.cellStartY + matrix3[4];
                                double cropCanvasY1 = matrix3[1] * MainWindow.cellStartX + matrix3[3] * MainWindow.cellStartY + matrix3[5];
                                double cropCanvasX2 = matrix3[0] * MainWindow.cellEndX + matrix3[2] * MainWindow.cellEndY + matrix3[4];
                                double cropCanvasY2 = matrix3[1] * MainWindow.cellEndX + matrix3[3] * MainWindow.cellEndY + matrix3[5];
                                double swap;
                                if (cropCanvasX2 < cropCanvasX1) {
                                    swap = cropCanvasX2;
                                    cropCanvasX2 = cropCanvasX1;
                                    cropCanvasX1 = swap;
                                }
                                if (cropCanvasY2 < cropCanvasY1) {
                                    swap = cropCanvasY2;
                                    cropCanvasY2 = cropCanvasY1;
                                    cropCanvasY1 = swap;
                                }
                                MainWindow.cropX1 = (int)Math.round(cropCanvasX1);
                                MainWindow.cropX2 = (int)Math.round(cropCanvasX2);
                                MainWindow.cropY1 = (int)Math.round(cropCanvasY1);
                                MainWindow.cropY2 = (int)Math.round(cropCanvasY2);
                            }
                            else {
                                MainWindow.cropX1 = MainWindow.cellStartX;
                                MainWindow.cropX2 = MainWindow.cellEndX;
                                MainWindow.cropY1 = MainWindow.cellStartY;
                                MainWindow.cropY2 = MainWindow.cellEndY;
                            }
                        }
                        else if (MainWindow.imagePanel.transformCode != 1) {
                            // The panel's transform is built from ImagePanel.transformCode with
                            // rotateWidth and rotateHeight, then applied with the same formulas.
                            final AffineTransform createTransform3 = ImagePanel.createTransform(ImagePanel.transformCode, ImagePanel.rotateWidth, ImagePanel.rotateHeight, true);
                            final double[] matrix4 = new double[6];
                            createTransform3.getMatrix(matrix4);
                            double cropPanelX1 = matrix4[0] * MainWindow.cellStartX + matrix4[2] * MainWindow.cellStartY + matrix4[4];
                            double cropPanelY1 = matrix4[1] * MainWindow.cellStartX + matrix4[3] * MainWindow.cellStartY + matrix4[5];
                            double cropPanelX2 = matrix4[0] * MainWindow.cellEndX + matrix4[2] * MainWindow.cellEndY + matrix4[4];
                            double cropPanelY2 = matrix4[1] * MainWindow.cellEndX + matrix4[3] * MainWindow.cellEndY + matrix4[5];
                            double swap;
                            if (cropPanelX2 < cropPanelX1) {
                                swap = cropPanelX2;
                                cropPanelX2 = cropPanelX1;
                                cropPanelX1 = swap;
                            }
                            if (cropPanelY2 < cropPanelY1) {
                                swap = cropPanelY2;
                                cropPanelY2 = cropPanelY1;
                                cropPanelY1 = swap;
                            }
                            MainWindow.cropX1 = (int)Math.round(cropPanelX1);
                            MainWindow.cropX2 = (int)Math.round(cropPanelX2);
                            MainWindow.cropY1 = (int)Math.round(cropPanelY1);
                            MainWindow.cropY2 = (int)Math.round(cropPanelY2);
                        }
                        else {
                            MainWindow.cropX1 = MainWindow.cellStartX;
                            MainWindow.cropX2 = MainWindow.cellEndX;
                            MainWindow.cropY1 = MainWindow.cellStartY;
                            MainWindow.cropY2 = MainWindow.cellEndY;
                        }
                        // ImageOps.crop receives the two corners rather than a width and height;
                        // with corners (20,10) and (80,50) it is given x 20..80 and y 10..50 of
                        // the image in element 1.
                        final BufferedImage ib = ImageOps.crop((BufferedImage)file[1], MainWindow.cropX1, MainWindow.cropY1, MainWindow.cropX2, MainWindow.cropY2);
                        // When ImageOps.crop returns null, the worker is cancelled and the
                        // isCancelled check below returns null. This way file[1] is never replaced
                        // by null.
                        if (ib == null) {
                            final String messageText = "Image dimensions became negative..." + System.lineSeparator() + "please reduce the offsets";
                            // Message type 2 is JOptionPane.WARNING_MESSAGE, shown here with the
                            // application's error icon.
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, messageText, "Image dimensions became negative...", 2, AstroPixelProcessor.errorIcon);
                            this.cancel(true);
                        }
                        if (context.progressMonitor.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // Element 1 is replaced only after the cancel checks pass.
                        file[1] = ib;
                        // In each cropped frame, element 15 becomes a new int[4] whose four
                        // entries are all 0.
                        file[15] = new int[4];
                    }
                    // The saved title is the source file name run through stripExtension, with
                    // "-crop" appended.
                    final String imageTitle = ImageFileUtils.stripExtension(((File)file[16]).getName()) + "-crop";
                    // Elements 17 and 18 are unboxed from Double, so a null in either throws
                    // NullPointerException and any other type throws ClassCastException before the
                    // save starts.
                    final double gain = (double)file[17];
                    final String observationDate = (String)file[20];
                    final String instrument = (String)file[19];
                    final double exposureTime = (double)file[18];
                    // The keyword arrays go to the saver and also into the result triple, so done
                    // hands the same arrays to the frame-list update.
                    final String[] keywords = (String[])file[43];
                    final String[] keywordComments = (String[])file[44];
                    // The CFA arguments are fixed: "no" as the default pattern and an empty
                    // pattern string.
                    final String defaultCfaPattern = "no";
                    final String cfaPattern = "";
                    Header header = null;
                    // The CBG-1..3 keys are deleted from the header object held in element 51
                    // itself, so the loaded frame data loses them too. A null element 51 passes a
                    // null header to the saver.
                    if (file[51] != null) {
                        header = (Header)file[51];
                        if (header.containsKey("CBG-1")) {
                            header.deleteKey("CBG-1");
                        }
                        if (header.containsKey("CBG-2")) {
                            header.deleteKey("CBG-2");
                        }
                        if (header.containsKey("CBG-3")) {
                            header.deleteKey("CBG-3");
                        }
                    }
                    // frameTypes[4] is the frame type used both for this save and for the
                    // frame-list updates in done; the first save gets every ask flag true, and
                    // later ones get them false.
                    final ImageSaverWorker imageSaverWorker = new ImageSaverWorker(metadataWritten, askOverwrite, askSaveDirectory, context.frameFile, false, imageTitle, askFileFormat, saveFileType, askBitDepth, bitDepth, askCompression, compressionLevel, askColorProfile, colorProfile, askResolution, resolution, true, file, AstroPixelProcessor.frameTypes[4], defaultCfaPattern, cfaPattern, observationDate, gain, instrument, exposureTime, null, null, null, null, null, null, null, null, null, null, null, null, keywords, keywordComments, null, true, false, header);
                    // The saver is registered as its own property listener here and removed as one
                    // after its results are read.
                    imageSaverWorker.addPropertyChangeListener(imageSaverWorker);
                    // The Future from submit is not kept; completion is watched through the
                    // saver's own isDone and get.
                    AstroPixelProcessor.primaryExecutor.submit(imageSaverWorker);
                    // An interrupt is swallowed here, and the loop keeps polling until the save
                    // finishes or this worker is cancelled. If cancelled, it also cancels the
                    // save.
                    while (!imageSaverWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (InterruptedException ex7) {}
                        if (this.isCancelled()) {
                            imageSaverWorker.cancel(true);
                            return null;
                        }
                    }
                    // Save failures cancel the worker instead of returning at once. The
                    // isCancelled check that follows then ends the run with null.
                    try {
                        // Slot i2 * 3 holds whatever get() returns, and done casts that slot to
                        // File.
                        results[i2 * 3] = imageSaverWorker.get();
                        results[i2 * 3 + 1] = keywords;
                        results[i2 * 3 + 2] = keywordComments;
                    }
                    catch (InterruptedException e) {
                        this.cancel(true);
                    }
                    catch (ExecutionException createErr3) {
                        ModuleErrorDialog.showModuleError(createErr3, "GeneralImageSaver");
                        this.cancel(true);
                    }
                    catch (CancellationException e2) {
                        this.cancel(true);
                    }
                    if (context.progressMonitor.isCancelled()) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Only the first save gets askCompression and the other flags as true. Every
                    // later frame is saved with all of them false.
                    askCompression = false;
                    // The chained assignment sets all six flags to false in one statement.
                    askOverwrite = (askSaveDirectory = (askFileFormat = (askBitDepth = (askColorProfile = (askResolution = false)))));
                    // From the second frame on, the overwrite answer, folder, type, bit depth,
                    // profile, compression and resolution are all taken from the previous save.
                    metadataWritten = imageSaverWorker.getOverwrite();
                    // Each save is given the file that the previous save produced as its outputs
                    // argument.
                    context.frameFile = imageSaverWorker.getSavedFile();
                    saveFileType = imageSaverWorker.getFileType();
                    bitDepth = imageSaverWorker.getBitDepthConversion();
                    colorProfile = imageSaverWorker.getColorProfile();
                    compressionLevel = imageSaverWorker.getCompressionLevel();
                    resolution = imageSaverWorker.getResolution();
                    // tmpName is read before clearResults, and clearResults comes after every
                    // getter, so no getter reads cleared results.
                    final String tmpName = imageSaverWorker.getFileName();
                    imageSaverWorker.clearResults();
                    // Removing the self-listener means no listener from this saver remains once
                    // the next frame's saver is created.
                    imageSaverWorker.removePropertyChangeListener(imageSaverWorker);
                    if (context.progressMonitor.isCancelled()) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processed frame " + (i2 + 1) + " of " + files.length + " frames - " + tmpName, null, 0, 0);
                    ConsolePanel.writeLine("Batch crop tool: processed frame " + (i2 + 1) + " of " + files.length + " frames - " + tmpName);
                    // Progress runs from 2 to 95 across the frames. With 4 frames, the first
                    // reports (int)(2 + 93 * 0.25) = 25 and the last reports 95. The min with 100
                    // is never reached.
                    this.setProgress(Math.min((int)(2.0 + 93.0 * ((double)(i2 + 1) / files.length)), 100));
                }
                // A cancel that arrives after the last frame still discards the complete results.
                if (context.progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                // When the loop completes, the result has exactly files.length triples. Failed
                // saves end the run instead of leaving null slots.
                return results;
            }
            // Single-image branch: one save of the image built from inputData, using the same
            // corner mapping as the batch.
            if (files == null && inputData != null) {
                // The input is released here because file now holds the data built from it.
                inputData = null;
                // singleResult holds one triple in the same layout that done reads for a batch.
                final Object[] singleResult = new Object[3];
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processing...", null, 0, 0);
                ConsolePanel.writeLine("Batch crop tool: processing...");
                // The mapping below repeats the batch code for each view, because the view on
                // which the crop was drawn may be rotated or flipped.
                if (workingInterface.equals("cropModeString")) {
                    if (AstroPixelProcessor.openGlViewerActive) {
                        if (!AstroPixelProcessor.imageViewerDetached) {
                            if (MainWindow.imageCanvas.orientation != 1) {
                                final AffineTransform createTransform4 = ImageCanvas.buildOrientationTransform(ImageCanvas.transformCode, ImageCanvas.imageWidth2, ImageCanvas.imageHeight2, true);
                                final double[] matrix5 = new double[6];
                                createTransform4.getMatrix(matrix5);
                                double cropCanvasX3 = matrix5[0] * MainWindow.cellStartX + matrix5[2] * MainWindow.cellStartY + matrix5[4];
                                double cropCanvasY3 = matrix5[1] * MainWindow.cellStartX + matrix5[3] * MainWindow.cellStartY + matrix5[5];
                                double cropCanvasX4 = matrix5[0] * MainWindow.cellEndX + matrix5[2] * MainWindow.cellEndY + matrix5[4];
                                double cropCanvasY4 = matrix5[1] * MainWindow.cellEndX + matrix5[3] * MainWindow.cellEndY + matrix5[5];
                                double swap;
                                if (cropCanvasX4 < cropCanvasX3) {
                                    swap = cropCanvasX4;
                                    cropCanvasX4 = cropCanvasX3;
                                    cropCanvasX3 = swap;
                                }
                                if (cropCanvasY4 < cropCanvasY3) {
                                    swap = cropCanvasY4;
                                    cropCanvasY4 = cropCanvasY3;
                                    cropCanvasY3 = swap;
                                }
                                MainWindow.cropX1 = (int)Math.round(cropCanvasX3);
                                MainWindow.cropX2 = (int)Math.round(cropCanvasX4);
                                MainWindow.cropY1 = (int)Math.round(cropCanvasY3);
                                MainWindow.cropY2 = (int)Math.round(cropCanvasY4);
                            }
                            else {
                                MainWindow.cropX1 = MainWindow.cellStartX;
                                MainWindow.cropX2 = MainWindow.cellEndX;
                                MainWindow.cropY1 = MainWindow.cellStartY;
                                MainWindow.cropY2 = MainWindow.cellEndY;
                            }
                        }
                        else if (MainWindow.imageViewerCanvas.currentOrientation != 1) {
                            final AffineTransform createTransform5 = ImageViewerCanvas.orientationTransform(ImageViewerCanvas.transformCode, ImageViewerCanvas.imageWidth, ImageViewerCanvas.imageHeight, true);
                            final double[] matrix6 = new double[6];
                            createTransform5.getMatrix(matrix6);
                            double cropCanvasX5 = matrix6[0] * MainWindow.cellStartX + matrix6[2] * MainWindow.cellStartY + matrix6[4];
                            double cropCanvasY5 = matrix6[1] * MainWindow.cellStartX + matrix6[3] * MainWindow.cellStartY + matrix6[5];
                            double cropCanvasX6 = matrix6[0] * MainWindow.cellEndX + matrix6[2] * MainWindow.cellEndY + matrix6[4];
                            double cropCanvasY6 = matrix6[1] * MainWindow.cellEndX + matrix6[3] * MainWindow.cellEndY + matrix6[5];
                            double swap;
                            if (cropCanvasX6 < cropCanvasX5) {
                                swap = cropCanvasX6;
                                cropCanvasX6 = cropCanvasX5;
                                cropCanvasX5 = swap;
                            }
                            if (cropCanvasY6 < cropCanvasY5) {
                                swap = cropCanvasY6;
                                cropCanvasY6 = cropCanvasY5;
                                cropCanvasY5 = swap;
                            }
                            MainWindow.cropX1 = (int)Math.round(cropCanvasX5);
                            MainWindow.cropX2 = (int)Math.round(cropCanvasX6);
                            MainWindow.cropY1 = (int)Math.round(cropCanvasY5);
                            MainWindow.cropY2 = (int)Math.round(cropCanvasY6);
                        }
                        else {
                            MainWindow.cropX1 = MainWindow.cellStartX;
                            MainWindow.cropX2 = MainWindow.cellEndX;
                            MainWindow.cropY1 = MainWindow.cellStartY;
                            MainWindow.cropY2 = MainWindow.cellEndY;
                        }
                    }
                    else if (MainWindow.imagePanel.transformCode != 1) {
                        final AffineTransform createTransform6 = ImagePanel.createTransform(ImagePanel.transformCode, ImagePanel.rotateWidth, ImagePanel.rotateHeight, true);
                        final double[] matrix7 = new double[6];
                        createTransform6.getMatrix(matrix7);
                        double cropPanelX3 = matrix7[0] * MainWindow.cellStartX + matrix7[2] * MainWindow.cellStartY + matrix7[4];
                        double cropPanelY3 = matrix7[1] * MainWindow.cellStartX + matrix7[3] * MainWindow.cellStartY + matrix7[5];
                        double cropPanelX4 = matrix7[0] * MainWindow.cellEndX + matrix7[2] * MainWindow.cellEndY + matrix7[4];
                        double cropPanelY4 = matrix7[1] * MainWindow.cellEndX + matrix7[3] * MainWindow.cellEndY + matrix7[5];
                        double swap;
                        if (cropPanelX4 < cropPanelX3) {
                            swap = cropPanelX4;
                            cropPanelX4 = cropPanelX3;
                            cropPanelX3 = swap;
                        }
                        if (cropPanelY4 < cropPanelY3) {
                            swap = cropPanelY4;
                            cropPanelY4 = cropPanelY3;
                            cropPanelY3 = swap;
                        }
                        MainWindow.cropX1 = (int)Math.round(cropPanelX3);
                        MainWindow.cropX2 = (int)Math.round(cropPanelX4);
                        MainWindow.cropY1 = (int)Math.round(cropPanelY3);
                        MainWindow.cropY2 = (int)Math.round(cropPanelY4);
                    }
                    else {
                        MainWindow.cropX1 = MainWindow.cellStartX;
                        MainWindow.cropX2 = MainWindow.cellEndX;
                        MainWindow.cropY1 = MainWindow.cellStartY;
                        MainWindow.cropY2 = MainWindow.cellEndY;
                    }
                    // A null crop leads to cancel and a null return before file[1] is replaced, as
                    // in the batch.
                    final BufferedImage ib3 = ImageOps.crop((BufferedImage)file[1], MainWindow.cropX1, MainWindow.cropY1, MainWindow.cropX2, MainWindow.cropY2);
                    if (ib3 == null) {
                        final String messageText2 = "Image dimensions became negative..." + System.lineSeparator() + "please reduce the offsets";
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, messageText2, "Image dimensions became negative...", 2, AstroPixelProcessor.errorIcon);
                        this.cancel(true);
                    }
                    if (context.progressMonitor.isCancelled()) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    file[1] = ib3;
                    file[15] = new int[4];
                }
                // With only one save there is nothing to carry over, so every ask flag stays true
                // and the defaults match those of a first batch save.
                final String saveFileType = "FITS";
                final int compressionLevel = 100;
                final String colorProfile = null;
                final String bitDepth = "32 bits floats";
                final int resolution = 72;
                final boolean metadataWritten = false;
                final boolean askOverwrite = true;
                final boolean askSaveDirectory = true;
                final boolean askFileFormat = true;
                final boolean askBitDepth = true;
                final boolean askColorProfile = true;
                final boolean askResolution = true;
                final boolean askCompression = true;
                // The title is built as in the batch, from the file in element 16 plus "-crop".
                final String imageTitle2 = ImageFileUtils.stripExtension(((File)file[16]).getName()) + "-crop";
                final double gain = (double)file[17];
                final String observationDate = (String)file[20];
                final String instrument = (String)file[19];
                final double exposureTime = (double)file[18];
                final String[] keywords2 = (String[])file[43];
                final String[] keywordComments2 = (String[])file[44];
                final String defaultCfaPattern = "no";
                final String cfaPattern = "";
                Header header2 = null;
                // CBG-1 to CBG-3 are deleted from the header object in element 51 before the save,
                // as in the batch path.
                if (file[51] != null) {
                    header2 = (Header)file[51];
                    if (header2.containsKey("CBG-1")) {
                        header2.deleteKey("CBG-1");
                    }
                    if (header2.containsKey("CBG-2")) {
                        header2.deleteKey("CBG-2");
                    }
                    if (header2.containsKey("CBG-3")) {
                        header2.deleteKey("CBG-3");
                    }
                }
                // Apart from the argument before the header, which is false here and true in the
                // batch, the settings equal those of a first batch save.
                final ImageSaverWorker imageSaverWorker2 = new ImageSaverWorker(metadataWritten, askOverwrite, askSaveDirectory, context.frameFile, false, imageTitle2, askFileFormat, saveFileType, askBitDepth, bitDepth, askCompression, compressionLevel, askColorProfile, colorProfile, askResolution, resolution, true, file, AstroPixelProcessor.frameTypes[4], defaultCfaPattern, cfaPattern, observationDate, gain, instrument, exposureTime, null, null, null, null, null, null, null, null, null, null, null, null, keywords2, keywordComments2, null, false, false, header2);
                imageSaverWorker2.addPropertyChangeListener(imageSaverWorker2);
                AstroPixelProcessor.primaryExecutor.submit(imageSaverWorker2);
                // Interrupts are ignored while waiting; only cancellation of this worker stops the
                // save and returns null.
                while (!imageSaverWorker2.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException ex8) {}
                    if (this.isCancelled()) {
                        imageSaverWorker2.cancel(true);
                        return null;
                    }
                }
                try {
                    // As in the batch, slot 0 receives whatever the saver returns, and done casts
                    // it to File.
                    singleResult[0] = imageSaverWorker2.get();
                    singleResult[1] = keywords2;
                    singleResult[2] = keywordComments2;
                }
                catch (InterruptedException e3) {
                    this.cancel(true);
                }
                catch (ExecutionException createErr4) {
                    ModuleErrorDialog.showModuleError(createErr4, "GeneralImageSaver");
                    this.cancel(true);
                }
                catch (CancellationException e4) {
                    this.cancel(true);
                }
                if (context.progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                imageSaverWorker2.getOverwrite();
                context.frameFile = imageSaverWorker2.getSavedFile();
                imageSaverWorker2.getFileType();
                imageSaverWorker2.getBitDepthConversion();
                imageSaverWorker2.getColorProfile();
                imageSaverWorker2.getCompressionLevel();
                imageSaverWorker2.getResolution();
                // The saved name is read before clearResults and then shown in both consoles.
                final String tmpName = imageSaverWorker2.getFileName();
                imageSaverWorker2.clearResults();
                imageSaverWorker2.removePropertyChangeListener(imageSaverWorker2);
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processed - " + tmpName, null, 0, 0);
                ConsolePanel.writeLine("Batch crop tool: processed - " + tmpName);
                // A single image jumps straight to 95, the same end point as the batch.
                this.setProgress(Math.min(95, 100));
                return singleResult;
            }
        }
        // This is reached only when files and inputData are both null or both set.
        return null;
    }

    /**
     * SwingWorker calls done() on the event dispatch thread once runBatch has returned or thrown,
     * or the worker has been cancelled, so this cleanup runs once per worker.
     */
    @Override
    public void done() {
        // outputs2 stays null on cancellation, interruption or error. In that case the else branch
        // still refreshes the frame list, with no files.
        Object[] outputs2 = null;
        try {
            // get() does not block here because the background work has already ended.
            outputs2 = (Object[])this.get();
        }
        catch (InterruptedException ex2) {}
        catch (ExecutionException createErr) {
            // An unchecked exception thrown inside runBatch arrives here wrapped in
            // ExecutionException and is shown under the label given.
            ModuleErrorDialog.showModuleError(createErr, "BatchModifyActionListenerTask");
        }
        catch (CancellationException ex) {}
        // The progress dialog, the inputs and the crop flags are always reset, whatever way the
        // run ended.
        context.progressMonitor.close();
        // Setting the field to null right after close() means no later code can reach this dialog
        // through context.
        context.progressMonitor = null;
        files = null;
        inputData = null;
        // cropFrames on the shared context is cleared along with the other per-run state.
        context.cropFrames = null;
        MainWindow.cropPending = false;
        MainWindow.cropActive = false;
        // Width and height go back to 0 before refreshComposition, so the composition is rebuilt
        // without the cropped image's size.
        MainWindow.imageWidth = 0;
        MainWindow.imageHeight = 0;
        MainWindow.refreshComposition();
        // This teardown mirrors the setup in runBatch. The view's own listeners are removed, the
        // handler is disabled and the shared listener is dropped. Then the view is redrawn before
        // its own listeners are re-added.
        if (AstroPixelProcessor.openGlViewerActive) {
            // Each branch strips the view's own listeners and the crop handler, redraws, and then
            // registers the view's own three listeners once more.
            if (!AstroPixelProcessor.imageViewerDetached) {
                MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
                // The handler is disabled before it is removed, the reverse of the
                // enable-then-register order in runBatch.
                ImageMouseHandler.disable();
                MainWindow.imageCanvas.removeMouseListener(MainWindow.imageMouseHandler);
                MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageMouseHandler);
                // The canvas is redrawn with the crop handler gone, before its own listeners
                // return with one registration each.
                MainWindow.imageCanvas.display();
                MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
                MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
                MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
            }
            else {
                MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
                ImageMouseHandler.disable();
                MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageMouseHandler);
                MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageMouseHandler);
                MainWindow.imageViewerCanvas.display();
                MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
                MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
                MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
            }
        }
        else {
            MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
            MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
            MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
            ImageMouseHandler.disable();
            MainWindow.imagePanel.removeMouseListener(MainWindow.imageMouseHandler);
            MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imageMouseHandler);
            MainWindow.imagePanel.repaint();
            MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
            MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
            MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
        }
        // The selection listener returns after the views are restored and before any frame-list
        // update is submitted, undoing the constructor's removal.
        MainWindow.frameSelectionModel.addListSelectionListener(MainWindow.frameSelectionListener);
        if (outputs2 != null) {
            // Each triple from runBatch becomes one frame-list update. A single-image result has
            // length 3, so times is 1.
            final int times = outputs2.length / 3;
            // Example: a batch of 4 frames gives outputs2.length 12 and times 4, so four updates
            // are submitted, one file each.
            for (int m = 0; m < times; ++m) {
                final File[] frameFiles2 = new File[1];
                // A null result slot leaves frameFiles2[0] null. The update is still submitted.
                if (outputs2[m * 3] != null) {
                    // Slot m * 3 is cast to File, so anything else stored there throws
                    // ClassCastException on the event thread.
                    frameFiles2[0] = (File)outputs2[m * 3];
                }
                String[] keywords3 = null;
                if (outputs2[m * 3 + 1] != null) {
                    keywords3 = (String[])outputs2[m * 3 + 1];
                }
                String[] keywordComments3 = null;
                if (outputs2[m * 3 + 2] != null) {
                    keywordComments3 = (String[])outputs2[m * 3 + 2];
                }
                boolean showProgressBar = false;
                // Only the last update shows a progress bar, so a batch does not open one per
                // frame.
                if (m == times - 1) {
                    showProgressBar = true;
                }
                // Every update uses frameTypes[4], the type given to each save, and only the
                // progress-bar flag varies between them.
                final FrameListUpdater frameListUpdaterWorker2 = new FrameListUpdater(false, frameFiles2, AstroPixelProcessor.frameTypes[4], true, true, true, showProgressBar, keywords3, keywordComments3, false);
                // Each update is registered as its own property listener, as the savers are.
                frameListUpdaterWorker2.addPropertyChangeListener(frameListUpdaterWorker2);
                // Updates are submitted to primaryExecutor in frame order, one per saved file.
                AstroPixelProcessor.primaryExecutor.submit(frameListUpdaterWorker2);
            }
        }
        else {
            // With no results, one update with null files, type and keywords is still submitted,
            // with its progress bar shown.
            final FrameListUpdater frameListUpdaterWorker3 = new FrameListUpdater(false, null, null, true, true, true, true, null, null, false);
            frameListUpdaterWorker3.addPropertyChangeListener(frameListUpdaterWorker3);
            AstroPixelProcessor.primaryExecutor.submit(frameListUpdaterWorker3);
        }
        // System.gc only requests a collection and is not guaranteed to free the released frame
        // data.
        System.gc();
    }

    /**
     * SwingWorker runs doInBackground off the event thread, and whatever runBatch returns, null or
     * the triple array, is what done reads with get().
     */
    @Override
    protected Object doInBackground() {
        return runBatch();
    }
}
