/*
 * Subtracts a bias frame and a curve-scaled, bias-subtracted dark frame from a 16-bit target frame
 * over one band of rows, adds an offset and clamps each result to the range zero to the
 * calibrator's maximum. The worker holds only its row range. Images, band counts, curve, offset,
 * clamp settings and the clamp counter all live on the calibrator it was built with, and results
 * go back into that calibrator's target array only when its apply flag is set. doInBackground runs
 * calibrateRows, which picks one of eight loops by the 1-or-3 band counts of target, bias and
 * dark, passes each sample through applyCurve and clampPixel, and reports progress per row. done
 * shows any failure in an error dialog.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

/**
 * Each instance writes only the target samples inside its own rows, so instances with disjoint
 * ranges on one calibrator never write the same sample; the one shared counter they touch is
 * guarded in clampPixel.
 */
class BiasDarkCalibratorShortWorker extends SwingWorker<Void, Void>
{
    /**
     * Half-open range of image rows: startRow is included, endRow is excluded and capped at the
     * image height in the constructor.
     */
    private int startRow, endRow;
    final BiasDarkCalibrator calibrator;

    BiasDarkCalibratorShortWorker(BiasDarkCalibrator biasDarkCalibrator, int startRow, int endRow)
    {
        super();
        calibrator=biasDarkCalibrator;
        this.startRow=startRow;
        this.endRow=endRow;
        // Capping lets callers pass a block size that overshoots the last row, e.g. startRow 750
        // and endRow 1004 on a 1000-row image becomes 750 to 1000; a startRow at or past the
        // height leaves every loop empty.
        if (this.endRow>calibrator.height)
            this.endRow=calibrator.height;
    }

    protected Void calibrateRows()
    {
        // A worker cancelled before it starts returns at once without touching any pixel.
        if (isCancelled())
            return null;
        // targetSubBias holds the curve-scaled dark value for the current sample; every branch
        // recomputes it before use, so the zero start value is never used in a result.
        int index, rowIndex, target, bias, targetSubBias=0, dark, calibrated;
        // Progress starts at 1 and the rows move it toward 99; 100 is set only after the whole
        // range is done.
        setProgress(1);
        // Each branch handles one mix of single-band and three-band interleaved inputs, where band
        // z of pixel index sits at index*3+z. Any other band count matches no branch, so no pixel
        // changes and the worker just reports 100.
        if (calibrator.targetBands==1&&calibrator.biasBands==1&&calibrator.darkBands==1)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    // Masking with 0xFFFF reads the short as unsigned, 0 to 65535, so bright
                    // samples stored as negative shorts are not treated as negative.
                    target= (int)calibrator.targetShorts[index]&0xFFFF;
                    bias= (int)calibrator.biasShorts[index]&0xFFFF;
                    // Dark is bias-subtracted before scaling and can therefore be negative;
                    // applyCurve then takes its first, linear branch.
                    dark= ((int)calibrator.darkShorts[index]&0xFFFF)-bias;
                    targetSubBias=applyCurve(dark, targetSubBias);
                    // Worked example with an identity curve: target 1200, bias 300 and raw dark
                    // 500 give dark 200, and with offset 100 the result is 1200-300-200+100 = 800.
                    // The offset is truncated to int, so 100.7 adds 100.
                    calibrated=clampPixel((target-bias-targetSubBias+(int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                    // Without the apply flag the calculation still runs, clamp counting included,
                    // but the target array is left unchanged.
                    if(calibrator.applyResult)
                        calibrator.targetShorts[index]=(short)calibrated;
                }
                // Cancellation is checked once per row, so rows already finished stay written when
                // the worker stops.
                if (isCancelled())
                    return null;
                // Maps finished rows onto 1 to 99: with startRow 0, endRow 100 and y 49, 1+98*0.49
                // = 49.02 is reported as 49. The loop runs only when endRow exceeds startRow, so
                // the divisor is never zero here.
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }

        }
        else if (calibrator.targetBands==1&&calibrator.biasBands==1&&calibrator.darkBands==3)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    target= (int)calibrator.targetShorts[index]&0xFFFF;
                    bias= (int)calibrator.biasShorts[index]&0xFFFF;
                    // With a three-band dark and a single-band target, only the first band of each
                    // dark pixel, at index*3, is read.
                    dark= ((int) calibrator.darkShorts[index * 3] &0xFFFF)-bias;
                    targetSubBias=applyCurve(dark, targetSubBias);
                    calibrated=clampPixel((target-bias-targetSubBias+(int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                    if(calibrator.applyResult)
                        calibrator.targetShorts[index]=(short)calibrated;
                }
                if (isCancelled())
                    return null;
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }

        }
        else if (calibrator.targetBands==1&&calibrator.biasBands==3&&calibrator.darkBands==1)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    target= (int)calibrator.targetShorts[index]&0xFFFF;
                    // Only the first band of the three-band bias, at index*3, is subtracted from
                    // the single-band target.
                    bias= (int)calibrator.biasShorts[index * 3] &0xFFFF;
                    dark= ((int)calibrator.darkShorts[index]&0xFFFF)-bias;
                    targetSubBias=applyCurve(dark, targetSubBias);
                    calibrated=clampPixel((target-bias-targetSubBias+(int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                    if(calibrator.applyResult)
                        calibrator.targetShorts[index]=(short)calibrated;
                }
                if (isCancelled())
                    return null;
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }

        }
        else if (calibrator.targetBands==1&&calibrator.biasBands==3&&calibrator.darkBands==3)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    target= (int)calibrator.targetShorts[index]&0xFFFF;
                    bias= (int)calibrator.biasShorts[index * 3] &0xFFFF;
                    dark= ((int) calibrator.darkShorts[index * 3] &0xFFFF)-bias;
                    targetSubBias=applyCurve(dark, targetSubBias);
                    calibrated=clampPixel((target-bias-targetSubBias+(int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                    if(calibrator.applyResult)
                        calibrator.targetShorts[index]=(short)calibrated;
                }
                if (isCancelled())
                    return null;
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }

        }
        else if (calibrator.targetBands==3&&calibrator.biasBands==1&&calibrator.darkBands==1)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    bias= (int)calibrator.biasShorts[index]&0xFFFF;
                    dark= ((int)calibrator.darkShorts[index]&0xFFFF)-bias;
                    // With single-band bias and dark, the curve-scaled dark is computed once per
                    // pixel and reused for all three target bands.
                    targetSubBias=applyCurve(dark, targetSubBias);
                    for (int z=0; z<calibrator.targetBands; z++)
                    {
                        target= (int)calibrator.targetShorts[index*3+z]&0xFFFF;
                        // In the three-band target branches, zero samples are skipped and stay
                        // zero, whereas the single-band branches calibrate zeros too.
                        if(target!=0) {
                            calibrated=clampPixel((target-bias-targetSubBias+(int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                            if(calibrator.applyResult)
                                calibrator.targetShorts[index*3+z]=(short)calibrated;
                        }
                    }
                }
                if (isCancelled())
                    return null;
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }
        }
        else if (calibrator.targetBands==3&&calibrator.biasBands==1&&calibrator.darkBands==3)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    bias= (int)calibrator.biasShorts[index]&0xFFFF;
                    for (int z=0; z<calibrator.targetBands; z++)
                    {
                        target= (int)calibrator.targetShorts[index*3+z]&0xFFFF;
                        if (target!=0) {
                            // Dark is read per band here, so the curve is re-evaluated for each
                            // non-zero band against the one shared bias value.
                            dark = ((int)calibrator.darkShorts[index*3+z]&0xFFFF)-bias;
                            targetSubBias = applyCurve(dark, targetSubBias);
                            calibrated = clampPixel((target - bias - targetSubBias + (int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                            if (calibrator.applyResult)
                                calibrator.targetShorts[index * 3 + z]=(short)calibrated;
                        }
                    }
                }
                if (isCancelled())
                    return null;
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }
        }
        else if (calibrator.targetBands==3&&calibrator.biasBands==3&&calibrator.darkBands==1)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    for (int z=0; z<calibrator.targetBands; z++)
                    {
                        target= (int)calibrator.targetShorts[index*3+z]&0xFFFF;
                        if(target!=0) {
                            // Bias is per band but dark is single-band, so the one dark value is
                            // combined with a different bias for each band.
                            bias= (int)calibrator.biasShorts[index*3+z]&0xFFFF;
                            dark= ((int) calibrator.darkShorts[index]&0xFFFF)-bias;
                            targetSubBias=applyCurve(dark, targetSubBias);
                            calibrated=clampPixel((target-bias-targetSubBias+(int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                            if(calibrator.applyResult)
                                calibrator.targetShorts[index*3+z]=(short)calibrated;
                        }
                    }
                }
                if (isCancelled())
                    return null;
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }

        }
        else if (calibrator.targetBands==3&&calibrator.biasBands==3&&calibrator.darkBands==3)
        {
            for (int y=startRow; y<endRow; y++)
            {
                rowIndex=y*calibrator.width;
                for (int x=0; x<calibrator.width; x++)
                {
                    index=rowIndex+x;
                    for (int z=0; z<calibrator.targetBands; z++)
                    {
                        target= (int)calibrator.targetShorts[index*3+z]&0xFFFF;
                        if (target!=0) {
                            bias= (int)calibrator.biasShorts[index*3+z]&0xFFFF;
                            dark= ((int)calibrator.darkShorts[index*3+z]&0xFFFF)-bias;
                            targetSubBias=applyCurve(dark, targetSubBias);
                            calibrated=clampPixel((target-bias-targetSubBias+(int)calibrator.offset), calibrator.maxValue, calibrator.countClamps, x, y);
                            if(calibrator.applyResult)
                                calibrator.targetShorts[index*3+z]=(short)calibrated;
                        }
                    }
                }
                if (isCancelled())
                    return null;
                setProgress((int) (1+(98.0*(((double) y - startRow) / ((double) endRow-this.startRow)))));
            }
        }
        // A cancel that arrives during the last row is caught here, so 100 is reported only for a
        // completed range.
        if (isCancelled())
            return null;
        setProgress(100);
        return null;    }

    @Override
    public void done()
    {
        // get() rethrows any exception from calibrateRows as an ExecutionException, shown in the
        // module error dialog; interruption and cancellation are dropped. SwingWorker calls done
        // on the Swing event thread, so the dialog opens there.
        try
        {
            get();
        }
        catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("BiasDarkCalibratorShortWorker"));
        }
        catch(CancellationException ignore){}
    }

    // Dark scaling curve: linear up to curve[2], quadratic up to curve[3], then linear with curveScale.
    private int applyCurve(int inVal, int outVal)
    {
        // Example with curve {1.0, 0.001, 100, 200} and curveScale 1.2: input 80 gives 80, 150
        // gives 150 + 0.001*50*50 = 152.5 truncated to 152, and 250 gives 200 + 0.001*100*100 +
        // 1.2*50 = 270. The pieces meet without a jump at curve[2] and curve[3]; the join at
        // curve[3] is also smooth only when curveScale equals
        // curve[0]+2*curve[1]*(curve[3]-curve[2]).
        if (inVal<= calibrator.curve[2])
            outVal= (int)(calibrator.curve[0]* inVal);
        else if (inVal> calibrator.curve[2]&&inVal<= calibrator.curve[3])
            outVal= (int)((float) calibrator.curve[0]* inVal+(float) calibrator.curve[1]*((float) inVal-(float) calibrator.curve[2])*((float) inVal-(float) calibrator.curve[2]));
        else
            outVal=(int)((float) calibrator.curve[0]*(float) calibrator.curve[3]+(float) calibrator.curve[1]*((float) calibrator.curve[3]-(float) calibrator.curve[2])*((float) calibrator.curve[3]-(float) calibrator.curve[2])+(float) calibrator.curveScale*((float) inVal-(float) calibrator.curve[3]));
        return outVal;
    }

    // Clamps to [0, maxValue]; counts negative clips that fall strictly inside the region of interest.
    private int clampPixel(int pixelValue, double maxValue, boolean countClamps, int x, int y)
    {
        // Results above maxValue become maxValue truncated to int. Because the caller narrows to
        // short, a maxValue of 65535 is stored as the short -1, which reads back as 65535 under
        // the 0xFFFF mask.
        if(pixelValue<0)
        {
            pixelValue=0;
            if (countClamps)
            {
                if (x>calibrator.roiX0&&x<calibrator.roiY0&&y>calibrator.roiY1&&y<calibrator.clampedCount)
                {
                    // The lock on the shared calibrator makes the increment atomic, so workers
                    // counting into the same clampedTotal at once do not lose updates.
                    synchronized (calibrator)
                    {
                        calibrator.clampedTotal++;
                    }
                }
            }
        }
        else if(pixelValue>maxValue)
            pixelValue=(int) maxValue;
        return pixelValue;
    }

    @Override
    protected Void doInBackground()
    {
        // Runs off the event thread; the result is always null, since the work shows only as
        // changes to the calibrator's target array.
        return calibrateRows();
    }
}
