/*
 * Decides from one calibration pass's clipped-pixel count whether to raise an adaptive pedestal
 * and retry. It also returns the updated state for the caller to carry into the next pass. State
 * comes in as parameters and goes back in a seven-element array in fixed order: applyPedestal,
 * pedestal, hasPedestalBeenSet, clippedWithoutPedestal, clippedWithPedestal,
 * lockPedestalToPreventDataLoss, pedCount. The first pass that clips more than 100 pixels derives
 * a pedestal from the band medians and requests a retry. The second pass reports the result and
 * may record a clipping warning in static fields of LightFrameCalibrator.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.tools.NumberFormatter;
import com.dalrivio.tools.StringUtils;

import java.io.File;

public class AdaptivePedestalCalibrator
{
    /**
     * Callers must read the result by index and cast each element back from its boxed type:
     * Boolean, Double, Boolean, Long, Long, Boolean, Integer.
     */
    public static Object[] adjustPedestal
    (
        Object[] frameParams, Object[] stackParams, boolean applyPedestal, boolean isPedestalAdaptive, int pedCount,
        int clippedCount, double pedestal, boolean hasPedestalBeenSet, boolean skipAfterAllAttemptsIfWriteErrors,
        boolean lockPedestalToPreventDataLoss, long clippedWithoutPedestal, long clippedWithPedestal
    )
    {
        if(isPedestalAdaptive)
        {
            // pedCount limits the adaptive attempts to two, and only more than 100 clipped pixels
            // starts one; any other case falls through to the reporting branch below.
            if(pedCount < 2 && clippedCount > 100)
            {
                ++pedCount;
                
                if(pedCount == 1)
                {
                    // Index 40 of stackParams must hold the per-band medians as a double[]. The
                    // pedestal is 24 times a median, e.g. a mono median of 0.001 gives 0.024.
                    final double[] lv_bandMedians = (double[]) stackParams[40];
        
                    // One band uses its only median, three bands the middle one and four bands the
                    // mean of indices 1 and 2; any other length keeps the incoming pedestal.
                    switch(lv_bandMedians.length)
                    {
                        case 1:
                            pedestal = 24.0 * lv_bandMedians[0];
                            break;
                            
                        case 3:
                            pedestal = 24.0 * lv_bandMedians[1];
                            break;
                            
                        case 4:
                            pedestal = 24.0 * ((lv_bandMedians[1] + lv_bandMedians[2]) / 2.0);
                            break;
                    }

                    ConsolePanel.writeLine
                    (
                        "2) CALIBRATE: Adaptive Data Pedestal raised to: "
                        + NumberFormatter.format(pedestal, 10) + System.lineSeparator()
                        + "2) CALIBRATE: because " + clippedCount + " pixels are clipping to 0 without it!!!"
                    );
                    
                    //  Retry with adaptive pedestal.
                    
                    hasPedestalBeenSet = true;
                    applyPedestal = true;
                    // Kept so the second pass can compare clipping before and after the pedestal.
                    clippedWithoutPedestal = clippedCount;
                }
                else if(pedCount == 2)
                {
                    ConsolePanel.writeLine
                    (
                        "2) CALIBRATE: Adaptive Data Pedestal set at: " + NumberFormatter.format(pedestal, 10) + System.lineSeparator()
                        + "2) CALIBRATE: " + clippedCount + " pixels are still clipping to 0 with it!!!"
                    );

                    if(skipAfterAllAttemptsIfWriteErrors && !lockPedestalToPreventDataLoss)
                    {
                        //  The pedestal did not help enough.
        
                        clippedWithPedestal = clippedCount;
        
                        // The ratio is taken in float, e.g. 900 clipped with the pedestal against
                        // 1000 without gives 0.9, above 0.75, so the pedestal is judged not to
                        // have helped and is locked.
                        if(clippedWithPedestal / (float) clippedWithoutPedestal > 0.75f)
                        {
                            LightFrameCalibrator.clippedWithoutPedestal = clippedWithoutPedestal;
                            LightFrameCalibrator.clippedWithPedestal = clippedWithPedestal;

                            //  Lock pedestal to prevent data loss.
        
                            lockPedestalToPreventDataLoss = true;
                            
                            // The frame file is taken from index 16 of frameParams and its path is
                            // passed through truncateLeft with a limit of 82.
                            LightFrameCalibrator.warningFileName = StringUtils.truncateLeft(((File) frameParams[16]).getAbsolutePath(), 82 );

                            // The dialog and skip flag only apply in interactive mode; otherwise
                            // only the counts and file name are recorded.
                            if(MainWindow.interactiveMode) {
                                LightFrameCalibrator.showClippingWarning();
                                LightFrameCalibrator.skipCalibration = true;
                            }
                        }
                    }

                    // After the second attempt no pedestal is applied again, whether or not the
                    // lock was set.
                    applyPedestal = false;
                }
            }
            else
            {
                // Reached when 100 or fewer pixels clip, or once both attempts are used up.
                ConsolePanel.writeLine(
                    "2) CALIBRATE: Adaptive Data Pedestal set at: " + NumberFormatter.format(pedestal, 10) + System.lineSeparator()
                    + "2) CALIBRATE: " + clippedCount + " pixels are clipping to 0."
                );
                
                //  Apply the pedestal only the first time it is set.
                if( ! (hasPedestalBeenSet) ) { hasPedestalBeenSet = true; applyPedestal = true; }
                
                else applyPedestal = false;
            }
        }
        else applyPedestal = false;

        final Object[] result = new Object[7]; //  If we get these out of the array they have to be retyped.
        result[0] = applyPedestal;
        result[1] = pedestal;
        result[2] = hasPedestalBeenSet;
        result[3] = clippedWithoutPedestal;
        result[4] = clippedWithPedestal;
        result[5] = lockPedestalToPreventDataLoss;
        result[6] = pedCount;
        
        return result;
    }
}
