/*
 * Scores each column of the owner's channelData by how often its pixels fall below (cold) or above
 * (hot) the median of eight horizontal neighbours. It runs as a SwingWorker over the rectangle
 * [startX, endX) × [startY, endY). Neighbours lie 1 to 4 steps left and right, with a step of 2
 * when wideStep is set. These indices are not clamped, so x below 4 × step or above width − 1 − 4
 * × step reads into the adjacent row or past the array. Scores accumulate in the owner's
 * coldScores and hotScores.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CosmeticCorrectionDetectorWorker extends SwingWorker
{
    private int startX, endX, startY, endY
              , step;
    
    private boolean wideStep;

    final CosmeticColumnCorrector corrector;

    
    //
    //  CONSTRUCTOR
    //
    
    CosmeticCorrectionDetectorWorker(final CosmeticColumnCorrector owner, final int startX, final int endX, final int startY, final int endY, final boolean wideStep)
    {
        super();
        this.corrector = Objects.requireNonNull(owner);
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
        this.wideStep = wideStep;
        
        // wideStep doubles the neighbour spacing, so the window spans 8 pixels each way instead of
        // 4.
        if( !(this.wideStep) ) this.step = 1; else this.step = 2;
    }


    protected Void detectBadPixels()
    {
        int x, y, pixel, yy;
        float val, medVal;
        
        if(isCancelled()) return null;
        
        setProgress(1);

        // Allocated once and overwritten for every pixel.
        final float[] values = new float[8];
        
        for(y = this.startY; y < this.endY; ++y)
        {
            yy = y * corrector.width;
            
            for(x = this.startX; x < this.endX; ++x)
            {
                pixel = x + yy;
                
                val = corrector.channelData[pixel];

                values[0] = corrector.channelData[pixel - step];
                values[1] = corrector.channelData[pixel + step];
                values[2] = corrector.channelData[pixel - 2 * step];
                values[3] = corrector.channelData[pixel + 2 * step];
                values[4] = corrector.channelData[pixel - 3 * step];
                values[5] = corrector.channelData[pixel + 3 * step];
                values[6] = corrector.channelData[pixel - 4 * step];
                values[7] = corrector.channelData[pixel + 4 * step];
                
                // A pixel exactly equal to the median adds to neither score.
                medVal = Statistics.median(values, false);
                
                //  Count per column how often a pixel is below (cold) or above (hot)
                //  the median of its horizontal neighbours.

                if(val < medVal)
                {
                    corrector.coldScores[0][x] += 1f;
                    // Row 1 records the column index next to the score in row 0, so each score and
                    // its column can be read together.
                    corrector.coldScores[1][x] = x;
                }
                else if(val > medVal)
                {
                    corrector.hotScores[0][x] += 1f;
                    corrector.hotScores[1][x] = x;
                }
            }
        }
        
        if(isCancelled()) return null;

        setProgress( 100 );

        return null;
    }

    
    @Override
    public void done()
    {
        // A failure inside detectBadPixels surfaces here as an ExecutionException and is shown
        // through ModuleErrorDialog; interruption and cancellation are ignored.
        try { this.get(); }

        catch(InterruptedException e) { return; }

        catch(ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e
                    , new String("CosmeticCorrectionBadColumnDetectorWorker"));

            return;
        }

        catch(CancellationException e) { return; }
    }
    

    @Override
    protected Object doInBackground() { return this.detectBadPixels(); }
}
