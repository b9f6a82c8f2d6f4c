package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 *
 * Prepare to create a single monochrome channel from two of the input channels.
 * To create a single monochrome channel from the channels, typically it is
 * necessary to scale them to balance them so that color artifacts are not
 * introduced. This is a single-threaded method.
 *
 */
public class TwoChannelScalingFactorWorker extends SwingWorker {

    /**
     * Shared by all instances, with the same first-match, add-on-miss behaviour as the
     * three-channel cache. The channel pair is part of the key in order, so (0, 2) and (2, 0) are
     * separate entries holding reciprocal factors.
     */
    private static ArrayList cache
            = new ArrayList<Object[]>();
            // [0]=width, [1]=height, [2]=first_channel, [3]=second_channel, 
            // [4]=instrument, [5]=scaling factor

    // args [1]=base, [19]=instrument ID
    private Object[] args;
    
    private int firstChannel;
    private int secondChannel;

    public TwoChannelScalingFactorWorker(
            Object[] imageArgs, 
            int firstChannel, int secondChannel
    ) {
        args = imageArgs;
        this.firstChannel = firstChannel;
        this.secondChannel = secondChannel;
    }

    /**
     *
     * @return the scaling factor (first channel mean over second channel mean)
     */
    protected Object[] computeScalingFactor() {

        // return variables
        Object[] factors = new Object[1];

        // get some needed properties of the image
        int numBands = ((BufferedImage) args[1]).getRaster().getNumBands();
        int width = ((BufferedImage) args[1]).getSampleModel().getWidth();
        int height = ((BufferedImage) args[1]).getSampleModel().getHeight();
        int dataType 
            = ((BufferedImage) args[1]).getRaster().getDataBuffer().getDataType();

        // get the instrument if available - used in identifying previously
        // calculated factors
        String instrument = "instrument";
        // Missing instrument IDs all map to one literal key, so only size and channels tell those
        // images apart.
        if (args[19] != null) {
            instrument = (String) args[19];
        }

        // check to see if we've already calculated the scaling factor for
        // this particular type of image
        synchronized (cache) {
        for (int i = 0; i < cache.size(); i++) {
            Object[] cacheObj = (Object[]) cache.get(i);
            // On a hit the cached factor is returned without reading any pixels.
            if (
                width
                    == ((Integer) cacheObj[0]).intValue()
                && height
                    == ((Integer) cacheObj[1]).intValue()
                && firstChannel
                    == ((Integer) cacheObj[2]).intValue()
                && secondChannel
                    == ((Integer) cacheObj[3]).intValue()
                && instrument.equals(
                    (String) cacheObj[4])
            ) {
                factors[0] = (Double) cacheObj[5];
                ConsolePanel
                    .writeLine("IMAGE CLONER: "
                        + "received scaling factor for 2-channel to monochrome clone: "
                        + (AstroPixelProcessor.numberFormat
                                .format(((Double) factors[0]).doubleValue())));
                return factors;
            }
        }
        }

        // Stays 1.0 when either channel index is not below the band count, and that value is
        // cached.
        double second_factor = 1d;

        // get the scaling factor if both channels are available
        if (firstChannel < numBands && secondChannel < numBands) {
            
            // set up accumulators and counters
            double ch1_sum = 0.0d;
            double ch2_sum = 0.0d;
            long ch1_count = 0L;
            long ch2_count = 0L;

            // universal variables
            double value = 0.0d;
            
            // sum up the non-zero pixel values by channel
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    value = ((BufferedImage)args[1]).getSampleModel()
                        .getSampleDouble(
                            x, y, 
                            firstChannel,
                            ((BufferedImage)args[1])
                                .getRaster().getDataBuffer()
                        );
                    // Zero samples are skipped so masked or empty areas do not lower the mean.
                    if (value != 0.0d) {
                        ch1_sum += value;
                        ch1_count++;
                    }
                    value = ((BufferedImage)args[1]).getSampleModel()
                        .getSampleDouble(
                            x, y, 
                            secondChannel,
                            ((BufferedImage)args[1])
                                .getRaster().getDataBuffer()
                        );
                    if (value != 0.0d) {
                        ch2_sum += value;
                        ch2_count++;
                    }
                }
            }

            // scaling factor: mean of the first channel relative to the second
            double ch1_avg = ch1_sum / ch1_count;
            double ch2_avg = ch2_sum / ch2_count;
            // Example: a first-channel mean of 300 and a second-channel mean of 150 give 2.0. A
            // channel with no non-zero samples has a count of 0 and leaves the factor at 1.0.
            if (ch1_count > 0 && ch2_count > 0) {
                second_factor = ch1_avg / ch2_avg;
            }
        }

        // store values in array for the cache
        Object[] cacheElement = new Object[6];
        cacheElement[0] = width;
        cacheElement[1] = height;
        cacheElement[2] = firstChannel;
        cacheElement[3] = secondChannel;
        cacheElement[4] = instrument;
        cacheElement[5] = second_factor;

        // cache value before returning
        ConsolePanel
            .writeLine("IMAGE CLONER: "
                + "calculated scaling factor for 2-channel to monochrome clone: "
                + (AstroPixelProcessor.numberFormat.format(second_factor))
            );
        synchronized (cache) {
            cache.add(cacheElement);
        }

        // store results in array for return
        factors = new Object[1];
        factors[0] = second_factor;

        // return results
        return factors;
    }

    @Override
    public void done() {
        // get() surfaces any exception from computeScalingFactor for reporting. Interruption is
        // ignored.
        try {
            get();
        } catch (InterruptedException | java.util.concurrent.CancellationException ex) {
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, 
                new String("GetScalingFactorForTwoChannelsOfImage"));
        }
        // Released after completion. The factor stays available through get().
        args = null;
    }

    @Override
    protected Object doInBackground() {
        return computeScalingFactor();
    }
}
