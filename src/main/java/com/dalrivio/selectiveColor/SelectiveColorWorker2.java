package com.dalrivio.selectiveColor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.colorConversion.HueSectorWeights;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * The SelectiveColorWorker2 class is a subclass of SwingWorker that applies the Selective Color
 * parameters of a SelectiveColorPanel to a copy of its input frame.
 * <p>
 * The rows of the image are split into blocks that are processed by SelectiveColorRowTask
 * instances. Depending on the flags the result is shown, applied to the panel, or saved and added
 * to the frame list.
 */
class SelectiveColorWorker2 extends SwingWorker implements PropertyChangeListener {
    /**
     * Pointer to SelectiveColorPanel class in which this was called.
     */
    final SelectiveColorPanel panel;
    /**
     * Pointer to input frame.
     */
    private Object[] inputFrame;
    /**
     * Duplicate of input frame as the <code>imageData</code> object array to be used as new or input
     * frame.
     */
    Object[] imageData, /**
     * Separate output copy of the input frame with the input's data type. Only used when
     * <code>preserveType</code> is set.
     */
    outputData;
    /**
     * Whether the output is saved to a FITS file and then added to the frame list.
     */
    private boolean saveOutput,
            /**
             * Whether the result is applied to the image currently in the panel.
             */
            applyToPanel,
            /**
             * Whether a separate output copy with the input's data type is created and filled by
             * the row tasks instead of adjusting the image itself.
             */
            preserveType;
    /**
     * Width of input image.
     */
    int width;
    /**
     * Whether each hue group is being adjusted. Set to false if there is no shift in any attribute
     * (hue, saturation, lightness, or luminance), and set to true if there is any shift.
     */
    boolean[] hueActive;
    /**
     * The range limit of the image, taken from entry 23 of the image data.
     */
    double rangeScale;

    /**
     * Constructor only assigns parameters to instance variables and puts the buttons on the main
     * panel into a turned-off state to prevent the user from using them while the calculation is
     * running on the input image. Only the cancel button is turned on.
     * <p>
     *
     * @param inPanel         pointer to SelectiveColorPanel in which this was called
     * @param frame           input frame
     * @param applyToPanel    whether the result is applied to the image currently in the panel
     * @param saveOutput      whether the output is saved to a FITS file and then added to the frame
     *                        list
     * @param preserveBitType whether a separate output copy with the input's data type is created
     *                        and filled by the row tasks
     */
    SelectiveColorWorker2(final SelectiveColorPanel inPanel,
                          Object[] frame,
                          boolean applyToPanel,
                          boolean saveOutput,
                          boolean preserveBitType) {
        super();
        panel = Objects.requireNonNull(inPanel);
        inputFrame = frame;
        this.applyToPanel = applyToPanel;
        preserveType = preserveBitType;
        this.saveOutput = saveOutput;
        PreviewFilter.setPreviewVisible(false);
        panel.loadButton.setEnabled(false);
        panel.calculateButton.setEnabled(false);
        panel.resetButton.setEnabled(false);
        panel.applyButton.setEnabled(false);
        panel.previewButton.setEnabled(false);
        panel.closeButton.setEnabled(false);
        panel.stopButton.setEnabled(false);
        panel.cancelButton.setEnabled(true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            final int progress = (Integer) evt.getNewValue();
            panel.progressBar.setValue(progress);
        }
    }

    @Override
    protected Object doInBackground() {
        return calculate();
    }

    /**
     * Runs on the worker thread. The cancel, display and apply paths return null. Only the save
     * path returns the {file, names, types} array that done() turns into a frame-list entry.
     */
    protected Object[] calculate() {
        setProgress(Math.min(5, 100));
        if (isCancelled())
            return null;
        // The row tasks read and write this clone, so the caller's frame is not changed. The
        // reference to the input is dropped right away so only the copy is held.
        imageData = ImageDataCloner.cloneAndCrop(inputFrame, false);
        inputFrame = null;
        String colorFormat = (String) imageData[24];
        // A null color format is filled with the default, so the copy that is shown or saved
        // always carries one.
        if (colorFormat == null) {
            colorFormat = AstroPixelProcessor.frameTypes[4];
            imageData[24] = colorFormat;
        }
        setProgress(Math.min(10, 100));
        // With preserveType the row tasks run in selective mode and write only into outputData,
        // which takes the data type of imageData's raster. In that mode imageData itself is only
        // read.
        if (preserveType) {
            final int newType =
                    ((BufferedImage) imageData[1]).getRaster().getDataBuffer().getDataType();
            outputData = ImageDataCloner.cloneWithConverter(imageData, newType, false);
            outputData[24] = AstroPixelProcessor.frameTypes[16];
        } else {
            imageData[24] = colorFormat;
        }
        setProgress(Math.min(15, 100));
        if (isCancelled())
            return null;
        HueSectorWeights.setSaturationLimit(panel.weights);
        setProgress(Math.min(20, 100));
        width = ((BufferedImage) imageData[1]).getWidth();
        final int height = ((BufferedImage) imageData[1]).getHeight();
        rangeScale = (Double) imageData[23];
        // A group counts as active when any of its four shifts is nonzero. The row tasks skip
        // inactive groups entirely.
        hueActive = new boolean[8];
        for (int group = 0; group < 8; ++group) {
            if ((panel.hueShift[group] == 0) & (panel.saturationShift[group] == 0) &
                    (panel.lightnessShift[group] == 0) & (panel.luminanceShift[group] == 0)) {
                hueActive[group] = false;
            } else {
                hueActive[group] = true;
            }
        }
        // The selected index goes to every task but is only used in selective mode.
        final int selectedIndex = panel.channelCombo.getSelectedIndex();
        if (isCancelled())
            return null;
        // Splits the rows into nThreads blocks, each with an inclusive start and an exclusive end.
        // Row 0 and row height-1 are never assigned, matching the tasks' skipping of the first and
        // last column. With height 1000 and 8 threads, hStep is 126 and the blocks are 1–126,
        // 126–252, …, 882–999. When blocks run past the last row, a start can reach or pass its
        // end, and that task then processes nothing.
        final int nThreads = AstroPixelProcessor.threadCount;
        int hStep = (height / nThreads) + 1;
        int[][] seg = new int[nThreads][2];
        for (int i = 0; i < nThreads; ++i) {
            seg[i][0] = i * hStep;
            seg[i][1] = (i * hStep) + hStep;
            if (seg[i][1] >= height) {
                seg[i][1] = height - 1;
            }
            if (seg[i][0] == 0) {
                seg[i][0] = 1;
            }
        }
        // The blocks are disjoint, so tasks writing the shared raster never touch the same pixel.
        SelectiveColorRowTask[] rowTasks = new SelectiveColorRowTask[nThreads];
        for (int i = 0; i < nThreads; ++i) {
            rowTasks[i] =
                    new SelectiveColorRowTask(this, seg[i][0], seg[i][1], preserveType, selectedIndex);
            AstroPixelProcessor.primaryExecutor.submit(rowTasks[i]);
        }
        // Polls each task every millisecond instead of blocking in get(). This lets a cancel of
        // this worker be noticed and passed on to every unfinished task.
        for (int i = 0; i < nThreads; ++i) {
            while (!rowTasks[i].isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                if (isCancelled()) {
                    for (int j = 0; j < rowTasks.length; ++j) {
                        if ((rowTasks[j] != null) && (!rowTasks[j].isDone())) {
                            rowTasks[j].cancel(true);
                        }
                        rowTasks[j] = null;
                    }
                    rowTasks = null;
                    return null;
                }
                // Only the first task's progress drives the bar, mapped from its 0–100 onto 20–99.
                if (i == 0) {
                    setProgress(Math.min((int) (20 + 0.79f * rowTasks[i].getProgress()), 100));
                }
            }
            // A failure or cancellation in any task cancels this worker, and the check after the
            // loop then returns null.
            try {
                rowTasks[i].get();
                rowTasks[i] = null;
            } catch (InterruptedException ignore) {
                this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("SelectiveColorWorkerInBlock"));
                this.cancel(true);
            } catch (CancellationException ignore) {
                this.cancel(true);
            }
        }
        rowTasks = null;
        if (isCancelled())
            return null;
        setProgress(Math.min(99, 100));
        // With neither applyToPanel nor saveOutput set, the result is only displayed.
        final boolean showPanel = (!applyToPanel) & (!saveOutput);
        if (showPanel) {
            if (preserveType) {
                // The flag is cleared before submitting, so a true left over from an earlier
                // display cannot end the wait early. Both arrays are released before waiting, so
                // this worker holds no image while the display loads.
                PreviewFilter.finished = false;
                ImageLoadTask2.submitAndShowPanel(outputData);
                outputData = null;
                imageData = null;
                while (!PreviewFilter.finished) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        return null;
                    }
                }
            } else {
                PreviewFilter.finished = false;
                ImageLoadTask2.submitAndShowPanel(imageData);
                outputData = null;
                imageData = null;
                while (!PreviewFilter.finished) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        return null;
                    }
                }
            }
            setProgress(Math.min(100, 100));
            hueActive = null;
            return null;
        }
        // The shifts are now part of panel.imageData, so every control is reset to zero shift and
        // the default range. If the controls kept their values, the next run would apply the same
        // shifts a second time.
        if (applyToPanel) {
            panel.imageData = imageData;
            imageData = null;
            for (int i = 0; i < 8; ++i) {
                panel.shiftSliders[i].setValue(0);
                panel.saturationSliders[i].setValue(0);
                panel.lightnessSliders[i].setValue(0);
                panel.hueShift[i] = 0.0;
                panel.saturationShift[i] = 0.0;
                panel.lightnessShift[i] = 0.0;
                panel.hueLabels[i].setText(AstroPixelProcessor.shiftFormat.format(panel.hueShift[i]) + " ");
                panel.saturationLabels[i]
                        .setText(AstroPixelProcessor.shiftFormat.format(panel.saturationShift[i]) + " ");
                panel.lightnessLabels[i]
                        .setText(AstroPixelProcessor.shiftFormat.format(panel.lightnessShift[i]) + " ");
                panel.luminanceSliders[i].setValue(0);
                panel.luminanceShift[i] = 0.0;
                panel.luminanceLabels[i]
                        .setText(AstroPixelProcessor.valueFormat.format(panel.luminanceShift[i]) + " ");
                // The range sliders use 100000 steps per unit, so an end of 0.5 is slider value
                // 50000.
                panel.rangeStartSliders[i].setValue((int) (panel.defaultRange * 100000));
                panel.rangeEndSliders[i].setValue(50000);
                panel.rangeStart[i] = panel.defaultRange;
                panel.rangeEnd[i] = 0.5f;
                panel.rangeStartLabels[i].setText(AstroPixelProcessor.valueFormat.format(panel.rangeStart[i]) +
                        " ");
                panel.rangeEndLabels[i].setText(AstroPixelProcessor.valueFormat.format(panel.rangeEnd[i]) +
                        " ");
            }
            SwingUtilities.invokeLater(new ResetControlsTask(this));
            setProgress(Math.min(100, 100));
            hueActive = null;
            return null;
        }
        // Metadata is read from panel.imageData, not from the adjusted copy, and missing entries
        // fall back to 0.0 or null. The output name is the input file name without its extension,
        // plus "-SC".
        if (saveOutput) {
            double gain = 0.0;
            if (panel.imageData[17] != null)
                gain = (Double) panel.imageData[17];
            String observationDate = null;
            if (panel.imageData[20] != null)
                observationDate = (String) panel.imageData[20];
            String instrument = null;
            if (panel.imageData[19] != null)
                instrument = (String) panel.imageData[19];
            double exposureTime = 0.0;
            if (panel.imageData[18] != null)
                exposureTime = (Double) panel.imageData[18];
            String outfilename =
                    ImageFileUtils.stripExtension(((File) panel.imageData[16]).getName()) + "-SC";
            String[] FITSnames = (String[]) panel.imageData[43];
            String[] FITStypes = (String[]) panel.imageData[44];
            Header imageHeader = null;
            // This header object is shared with panel.imageData, so removing the CBG keys here
            // also changes the panel's header.
            if (panel.imageData[51] != null) {
                imageHeader = (Header) panel.imageData[51];
                if (imageHeader.containsKey("CBG-1"))
                    imageHeader.deleteKey("CBG-1");
                if (imageHeader.containsKey("CBG-2"))
                    imageHeader.deleteKey("CBG-2");
                if (imageHeader.containsKey("CBG-3"))
                    imageHeader.deleteKey("CBG-3");
            }
            ImageSaverWorker isavew =
                    new ImageSaverWorker(false, true, true, MainWindow.workDirectory, true, outfilename, true,
                            "FITS", true, "32 bits floats", true, 0, true, null, true, 72, true, imageData,
                            AstroPixelProcessor.frameTypes[4], "no", "", observationDate, gain, instrument, exposureTime, null,
                            null, null, null, null, null, null, null, null, null, null, null, FITSnames, FITStypes,
                            null, false, true, imageHeader);
            isavew.addPropertyChangeListener(isavew);
            imageData = null;
            AstroPixelProcessor.primaryExecutor.submit(isavew);
            // Uses the same polling as for the row tasks, so cancelling this worker also cancels
            // the save.
            while (!isavew.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                if (isCancelled()) {
                    isavew.cancel(true);
                    isavew = null;
                    return null;
                }
            }
            // done() reads slot 0, the saver's return value, as the saved File. Slots 1 and 2 pass
            // the FITS names and types on to the frame list.
            Object[] result = new Object[3];
            try {
                result[0] = isavew.get();
                result[1] = FITSnames;
                result[2] = FITStypes;
            } catch (InterruptedException ignore) {
                this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("GeneralImageSaver"));
                this.cancel(true);
            } catch (CancellationException ignore) {
                this.cancel(true);
            }
            isavew.clearResults();
            isavew.removePropertyChangeListener(isavew);
            isavew = null;
            if (isCancelled())
                return null;
            hueActive = null;
            setProgress(Math.min(100, 100));
            return result;
        }
        hueActive = null;
        return null;
    }

    /**
     * The method run after the calculate method for this class is finished either naturally or by
     * cancellation. It adds a saved frame to the frame list if there is one, releases the image
     * data, and turns all buttons back on, reversing the states set in the constructor.
     */
    @Override
    public void done() {
        // After a cancel, get() throws CancellationException, which is ignored here. A null result
        // from the cancel, display or apply path adds no frame.
        try {
            final Object[] result = (Object[]) get();
            if (result != null) {
                File frame = null;
                if (result[0] != null)
                    frame = (File) result[0];
                String[] fileNames = null;
                if (result[1] != null)
                    fileNames = (String[]) result[1];
                String[] frameTypeList = null;
                if (result[2] != null)
                    frameTypeList = (String[]) result[2];
                final File[] newFrame = new File[1];
                newFrame[0] = frame;
                FrameListUpdater flist =
                        new FrameListUpdater(false, newFrame, AstroPixelProcessor.frameTypes[4], false,
                                false, false, true, fileNames, frameTypeList, false);
                flist.addPropertyChangeListener(flist);
                AstroPixelProcessor.primaryExecutor.submit(flist);
                flist = null;
            }
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("CalculateSelectiveColors"));
        } catch (CancellationException ignore) {
        }
        // Runs on every outcome and undoes the constructor: the preview is shown again, all
        // buttons including stop are enabled, and cancel is disabled.
        HueSectorWeights.resetSaturationLimit();
        PreviewFilter.setPreviewVisible(true);
        panel.progressBar.setValue(0);
        imageData = null;
        hueActive = null;
        panel.loadButton.setEnabled(true);
        panel.calculateButton.setEnabled(true);
        panel.resetButton.setEnabled(true);
        panel.applyButton.setEnabled(true);
        panel.previewButton.setEnabled(true);
        panel.closeButton.setEnabled(true);
        panel.stopButton.setEnabled(true);
        panel.cancelButton.setEnabled(false);
        System.gc();
    }
}
