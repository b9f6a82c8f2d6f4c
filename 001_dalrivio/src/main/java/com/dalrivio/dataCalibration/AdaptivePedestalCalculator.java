/*
 * Decides, after a calibration pass, whether to run it again with a raised pedestal because too
 * many pixels clip to 0. The caller passes in its loop state and gets it back in the returned
 * array, in the order listed below. It must store those values and pass them in on the next call,
 * and the recalibrate flag tells it whether to calibrate again. At most two pedestal rounds are
 * taken. The first round sets the pedestal. The second only reports the result and may flag
 * retargeting through static PixelProcessor fields.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.tools.ScientificFormatter;
import com.dalrivio.tools.StringFormat;

import java.io.File;

public class AdaptivePedestalCalculator
{
    // Returns {recalibrate, pedestalValue, finalPedestal, clippedFirstTime, clippedSecondTime, retargeted, pedestalRound}
    public static Object[] applyPedestal(
            final Object[] frameData, final Object[] frameStatistics, boolean recalibrate,
            final boolean adaptivePedestal, int pedestalRound, final int totalClipping, double pedestalValue,
            boolean finalPedestal, final boolean retargetable, boolean retargeted, long clippedFirstTime,
            long clippedSecondTime)
    {
        if (adaptivePedestal)
        {
            // A round starts only when more than 100 pixels clip. Once pedestalRound has reached
            // 2, every later call takes the else branch, even if clipping is still high.
            if (pedestalRound < 2 && totalClipping > 100)
            {
                if (++pedestalRound == 1)
                {
                    // First round: raise the pedestal from the line sums
                    final double[] lineSumStatic = (double[]) frameStatistics[40];
                    // The pedestal is 24 times one entry of the line-sum statistic, chosen by
                    // array length. Length 1 uses entry 0, length 3 the middle entry, and length 4
                    // the mean of entries 1 and 2. For example, {5, 8, 9, 7} gives 24 × 8.5 = 204.
                    // Any other length keeps the incoming pedestalValue.
                    if (lineSumStatic.length == 1)
                        pedestalValue = 24.0 * lineSumStatic[0];
                    else if (lineSumStatic.length == 3)
                        pedestalValue = 24.0 * lineSumStatic[1];
                    else if (lineSumStatic.length == 4)
                        pedestalValue = 24.0 * ((lineSumStatic[1] + lineSumStatic[2])/2.0);

                    ConsolePanel.writeConsole("2) CALIBRATE: Adaptive Data Pedestal raised to: " + ScientificFormatter.formatScientific(pedestalValue, 10) + System.lineSeparator()
                            + "2) CALIBRATE: because " + totalClipping + " pixels are clipping to 0 without it!!!");

                    Object discarded = null;
                    finalPedestal = true;
                    recalibrate = true;
                    // Kept so that round 2 can compare how far the raised pedestal reduced
                    // clipping.
                    clippedFirstTime = totalClipping;
                }
                else if (pedestalRound == 2)
                {
                    // Second round: flag the session for retargeting if the clipping hardly dropped
                    ConsolePanel.writeConsole("2) CALIBRATE: Adaptive Data Pedestal set at: " + ScientificFormatter.formatScientific(pedestalValue, 10) + System.lineSeparator()
                            + "2) CALIBRATE: " + totalClipping + " pixels are still clipping to 0 with it!!!");

                    if (retargetable && !retargeted)
                    {
                        clippedSecondTime = totalClipping;
                        // The float cast avoids long integer division. For example, 1000 clipped
                        // first and 800 now gives 0.8, which is above 0.75, so retargeting is
                        // flagged. With 700 now the ratio is 0.7 and nothing is flagged.
                        if ((float) clippedSecondTime / clippedFirstTime > 0.75F)
                        {
                            PixelProcessor.clippedCount_2 = clippedFirstTime;
                            PixelProcessor.pedestalCount_2 = clippedSecondTime;
                            retargeted = true;

                            PixelProcessor.exoticLogicDataFileName = StringFormat.abbreviateStart(((File) frameData[16]).getAbsolutePath(), 82);

                            if (MainPanel.restartOnRetarget)
                            {
                                PixelProcessor.outputExtendedLogicData();
                                PixelProcessor.restartSession_2 = true;
                            }
                        }
                    }
                    // Round 2 always ends the loop, whether or not retargeting was flagged.
                    recalibrate = false;
                }
            }
            else
            {
                ConsolePanel.writeConsole("2) CALIBRATE: Adaptive Data Pedestal set at: " + ScientificFormatter.formatScientific(pedestalValue, 10) + System.lineSeparator()
                        + "2) CALIBRATE: " + totalClipping + " pixels are clipping to 0.");

                // When clipping is low, the first such call asks for one more pass with
                // finalPedestal set. Once finalPedestal is already true, the loop stops.
                if (!finalPedestal)
                {
                    finalPedestal = true;
                    recalibrate = true;
                }
                else
                    recalibrate = false;
            }
        }
        else
            recalibrate = false;

        return new Object[]{recalibrate, pedestalValue, finalPedestal, clippedFirstTime, clippedSecondTime, retargeted,
                pedestalRound};
    }
}
