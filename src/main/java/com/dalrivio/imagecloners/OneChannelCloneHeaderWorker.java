/*
 * Copies an image argument array, replacing the image at index 1 with the result of a
 * OneChannelMonochromeCloner built from that image and the chosen band. The cloner runs on the
 * shared primaryExecutor while this worker polls it every millisecond. Other elements are copied
 * as new arrays when they are primitive or String arrays and shared by reference otherwise. The
 * clone is then cropped by the margins at index 15, and a failed or null clone makes the whole
 * result null.
 */
package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Copies an image argument array, replacing the image at index 1 with a
 * single-band clone of one of its bands, and crops that clone by the margins
 * stored at index 15.
 */
public class OneChannelCloneHeaderWorker extends SwingWorker {

    // args [1]=image, [15]=crop margins
    private Object[] args;

    // channel to be converted to monochrome
    private int band;

    /**
     * Constructor
     *
     * @param imageArgs Image arguments to create clone from
     * @param band Channel to clone
     */
    public OneChannelCloneHeaderWorker(
            Object[] imageArgs,
            int band
    ) {
        // The array is kept as given and read during the run; done() clears the reference
        // afterwards.
        args = imageArgs;
        this.band = band;
    }

    protected Object[] buildHeaderAndImage() {

        // Checked only on entry; later cancellation is seen only through the cloner's outcome.
        if (isCancelled()) {
            return null;
        }

        // copy the arguments, duplicating primitive and String arrays
        Object[] tmpArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (i == 1) {
                // Index 1 must hold a BufferedImage, as it is cast before the cloner is built.
                OneChannelMonochromeCloner cloneWorker = new OneChannelMonochromeCloner(
                        (BufferedImage) args[1], band
                );
                AstroPixelProcessor.primaryExecutor.submit(cloneWorker);
                // An interrupt cancels the cloner; once it reports done, get() throws
                // CancellationException and the run returns null.
                while (!cloneWorker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        cloneWorker.cancel(true);
                    }
                }
                try {
                    tmpArgs[i] = cloneWorker.get();
                } catch (InterruptedException | ExecutionException | java.util.concurrent.CancellationException ex) {
                    return null;
                }
                ConsolePanel
                    .writeLine("IMAGE CLONER: created 1-channel monochrome "
                        + "clone from 3-channel image using multiple threads"
                    );
            } else {
                if (args[i] != null) {
                    // Exact class match on each element: a listed primitive or String array is
                    // copied into a new array of the same length, while nulls are left out and
                    // stay null in the copy.
                    if (args[i].getClass() == double[].class) {
                        double[] tmpArray = (double[]) args[i];
                        double[] returnArray = new double[tmpArray.length];
                        for (int j = 0; j < tmpArray.length; j++) {
                            returnArray[j] = tmpArray[j];
                        }
                        tmpArgs[i] = returnArray;
                        tmpArray = null;
                        returnArray = null;
                    } else if (args[i].getClass() == float[].class) {
                        float[] tmpArray = (float[]) args[i];
                        float[] returnArray = new float[tmpArray.length];
                        for (int j = 0; j < tmpArray.length; j++) {
                            returnArray[j] = tmpArray[j];
                        }
                        tmpArgs[i] = returnArray;
                        tmpArray = null;
                        returnArray = null;
                    } else if (args[i].getClass() == int[].class) {
                        int[] tmpArray = (int[]) args[i];
                        int[] returnArray = new int[tmpArray.length];
                        for (int j = 0; j < tmpArray.length; j++) {
                            returnArray[j] = tmpArray[j];
                        }
                        tmpArgs[i] = returnArray;
                        tmpArray = null;
                        returnArray = null;
                    } else if (args[i].getClass() == short[].class) {
                        short[] tmpArray = (short[]) args[i];
                        short[] returnArray = new short[tmpArray.length];
                        for (int j = 0; j < tmpArray.length; j++) {
                            returnArray[j] = tmpArray[j];
                        }
                        tmpArgs[i] = returnArray;
                        tmpArray = null;
                        returnArray = null;
                    } else if (args[i].getClass() == byte[].class) {
                        byte[] tmpArray = (byte[]) args[i];
                        byte[] returnArray = new byte[tmpArray.length];
                        for (int j = 0; j < tmpArray.length; j++) {
                            returnArray[j] = tmpArray[j];
                        }
                        tmpArgs[i] = returnArray;
                        tmpArray = null;
                        returnArray = null;
                    } else if (args[i].getClass() == String[].class) {
                        String[] tmpArray = (String[]) args[i];
                        String[] returnArray = new String[tmpArray.length];
                        for (int j = 0; j < tmpArray.length; j++) {
                            returnArray[j] = tmpArray[j];
                        }
                        tmpArgs[i] = returnArray;
                        tmpArray = null;
                        returnArray = null;
                    } else {
                        // Any other object, including Object arrays, is placed in the result as
                        // the same instance the caller holds.
                        tmpArgs[i] = args[i];
                    }
                }
            }
        }

        // crop image
        if (tmpArgs[1] == null) {
            // A null from the cloner stops the run here, so getWidth is never called on a missing
            // image.
            return null;
        }
        // Margin order is left, right, top, bottom. Example: an 800 by 600 clone with margins 8,
        // 12, 4 and 6 becomes a 780 by 590 subimage at column 8, row 4. Margins leaving no area
        // inside the image make getSubimage throw, which done() shows as a module error.
        int[] cropArray = (int[]) args[15];
        int leftColumns = cropArray[0];
        int rightColumns = cropArray[1];
        int topRows = cropArray[2];
        int bottomRows = cropArray[3];
        int adjWidth = ((BufferedImage) tmpArgs[1]).getWidth()
                - leftColumns - rightColumns;
        int adjHeight = ((BufferedImage) tmpArgs[1]).getHeight()
                - topRows - bottomRows;
        tmpArgs[1] = ((BufferedImage) tmpArgs[1]).getSubimage(
                leftColumns, topRows, adjWidth, adjHeight);

        return tmpArgs;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | java.util.concurrent.CancellationException ex) {
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex,
                    new String("MonochromeCloneHeaderAndImageObjectOfOneChannelOfBufferedImage"));
        }
        // Releases the argument array whatever the outcome; the result remains available through
        // get().
        args = null;
    }

    @Override
    protected Object doInBackground() {
        return buildHeaderAndImage();
    }
}
