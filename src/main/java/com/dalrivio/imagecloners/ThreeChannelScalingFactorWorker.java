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
 * Prepare to create a single monochrome channel from the three input channels.
 * To create a single monochrome channel from the RGB channels, typically it is
 * necessary to scale them to balance them so that color artifacts are not
 * introduced. This is a single-threaded method.
 *
 */
public class ThreeChannelScalingFactorWorker extends SwingWorker {

    /**
     * Shared by all instances. Entries are added only on a miss and lookup returns the first
     * match, so once a size and instrument pair has been seen its factors are reused for the life
     * of the class. The key holds no pixel data.
     */
    private static ArrayList cache
            = new ArrayList<Object[]>();// [0]=width, [1]=height, [2]=instrument, [3]=first scaling factor, [4]=second scaling factor

    // args [1]=base, [19]=instrument ID
    private Object[] args;

    public ThreeChannelScalingFactorWorker(Object[] imageArgs) {
        args = imageArgs;
    }

    /**
     *
     * @return the two scaling factors (channel 2 mean over channel 1 mean,
     *         channel 2 mean over channel 3 mean)
     */
    protected Object[] computeScalingFactors() {

        // return variables
        Object[] factors = new Object[2];

        // get some needed properties of the image
        int numBands = ((BufferedImage) args[1]).getRaster().getNumBands();
        int width = ((BufferedImage) args[1]).getSampleModel().getWidth();
        int height = ((BufferedImage) args[1]).getSampleModel().getHeight();
        int dataType 
            = ((BufferedImage) args[1]).getRaster().getDataBuffer().getDataType();

        // get the instrument if available - used in identifying previously
        // calculated factors
        String instrument = "instrument";
        // Without an instrument ID every image falls back to the same literal key, so all images
        // of equal size share one entry.
        if (args[19] != null) {
            instrument = (String) args[19];
        }

        // check to see if we've already calculated the scaling factor for
        // this particular type of image
        synchronized (cache) {
        for (int i = 0; i < cache.size(); i++) {
            Object[] cacheObj = (Object[]) cache.get(i);
            // A hit skips the pixel pass entirely, even when the new image has different content
            // or a different band count.
            if (
                width
                    == ((Integer) cacheObj[0]).intValue()
                && height
                    == ((Integer) cacheObj[1]).intValue()
                && instrument.equals(
                    (String) cacheObj[2])
            ) {
                factors[0] = (Double)
                        cacheObj[3];
                factors[1] = (Double)
                        cacheObj[4];
                ConsolePanel
                    .writeLine("IMAGE CLONER: "
                        + "received scaling factors for 3-channel to monochrome clone: "
                        + (AstroPixelProcessor.numberFormat
                                .format(((Double) factors[0]).doubleValue()))
                        + " - "
                        + (AstroPixelProcessor.numberFormat
                                .format(((Double) factors[1]).doubleValue()))
                    );
                return factors;
            }
        }
        }

        // if not, calculate new factors
        double first_factor = 1d;
        // Both factors stay at 1.0 unless the image has exactly three bands, and that neutral
        // result is cached under the same key.
        double second_factor = 1d;

        // get the scaling factor if there are 3 channels
        if (numBands == 3) {
            
            // set up accumulators and counters
            double ch1_sum = 0.0d;
            double ch2_sum = 0.0d;
            double ch3_sum = 0.0d;
            long ch1_count = 0L;
            long ch2_count = 0L;
            long ch3_count = 0L;

            // universal variables
            double value = 0.0d;
            
            // sum up the non-zero pixel values by channel
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    value = ((BufferedImage)args[1]).getSampleModel()
                            .getSampleDouble(x, y, 0,
                                    ((BufferedImage)args[1]).getRaster().
                                    getDataBuffer());
                    // Zero samples are left out of both the sum and the count, so black borders or
                    // masked areas do not pull the means down.
                    if (value != 0.0d) {
                        ch1_sum += value;
                        ch1_count++;
                    }
                    value = ((BufferedImage)args[1]).getSampleModel()
                            .getSampleDouble(x, y, 1,
                                    ((BufferedImage)args[1]).getRaster().
                                    getDataBuffer());
                    if (value != 0.0d) {
                        ch2_sum += value;
                        ch2_count++;
                    }
                    value = ((BufferedImage)args[1]).getSampleModel()
                            .getSampleDouble(x, y, 2,
                                    ((BufferedImage)args[1]).getRaster().
                                    getDataBuffer());
                    if (value != 0.0d) {
                        ch3_sum += value;
                        ch3_count++;
                    }
                }
            }

            // set the scaling factors for channels 1 and 3 relative to channel 2
            double ch1_mean = ch1_sum / ch1_count;
            double ch2_mean = ch2_sum / ch2_count;
            double ch3_mean = ch3_sum / ch3_count;
            // Channel 2 is the reference. Example: means of 200, 400 and 100 give factors 2.0 and
            // 4.0. A channel with no non-zero samples has a count of 0 and leaves the factors
            // built from it at 1.0.
            if (ch1_count > 0 && ch2_count > 0) first_factor = ch2_mean / ch1_mean;
            if (ch3_count > 0 && ch2_count > 0) second_factor = ch2_mean / ch3_mean;
        }

        // store values in array for the cache
        Object[] cacheElement = new Object[5];
        cacheElement[0] = width;
        cacheElement[1] = height;
        cacheElement[2] = instrument;
        cacheElement[3] = first_factor;
        cacheElement[4] = second_factor;

        // cache value before returning
        ConsolePanel
            .writeLine("IMAGE CLONER: "
                + "calculated scaling factors for 3-channel to monochrome clone: "
                + (AstroPixelProcessor.numberFormat.format(first_factor))
                + " - "
                + (AstroPixelProcessor.numberFormat.format(second_factor))
            );
        synchronized (cache) {
            cache.add(cacheElement);
        }

        // store results in array for return
        factors = new Object[2];
        factors[0] = first_factor;
        factors[1] = second_factor;

        // return results
        return factors;
    }

    @Override
    public void done() {
        // get() surfaces any exception thrown by computeScalingFactors so it can be reported.
        // Interruption is ignored.
        try {
            get();
        } catch (InterruptedException | java.util.concurrent.CancellationException ex) {
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, 
                new String("GetScalingFactorForThreeChannelsOfImage"));
        }
        // Released after completion. The factors stay available through get().
        args = null;
    }

    @Override
    protected Object doInBackground() {
        return computeScalingFactors();
    }
}
