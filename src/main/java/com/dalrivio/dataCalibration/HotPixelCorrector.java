/*
 * Builds a byte map of hot pixels for the image held at parameter index 1 and hands it, with the
 * parameters, to a FlatFieldCalibrator task. A single-band image is scanned directly by 32
 * MonoHotPixelWorker tasks. A multi-band image is first turned into one Bayer CFA plane by
 * CfaImageCreator and scanned by 32 BayerHotPixelWorker tasks, unless parameter 22 is "no". In
 * both paths a NormalizationCalculator supplies per-tile location and scale, packed into a
 * four-row table shared by the workers. The workers read _pixelData_, write _hotPixelMap_ and call
 * incrementCorrectedCount on this object, so those fields must be in place before any worker is
 * submitted.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.NormalizationCalculator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Creates the hot pixel map, a byte[] marking a hot pixel at the same index as in the pixelData float[] array,
 * and hands the map on for correction of the marked pixels.
 */
public class HotPixelCorrector implements Callable
{
    /** initial value of every entry in the hotPixelMap */
    private static final byte DEFAULT_MAP_VALUE=(byte)127;
    /** zero value of the hotPixelMap */
    private static final byte ZERO_VALUE=(byte)0;
    /** flag sentinel value in the hotPixelMap for the detected hotPixel */
    private static final byte HOT_PIXEL_FLAG=(byte)-1;
    /** parameter array, holding the input image at index 1 */
    private Object[] _parameters_;
    /** image width */
    final int _width_;
    /** image height */
    final int _height_;
    /** image pixel count */
    private final int _pixelCount_;
    /** image number of bands */
    private final int _numBands_;
    /** kappa factor applied to the tile sigma for the hot pixel threshold */
    private final float _sigmaFactor_;
    /** upper limit factor for the neighbourhood check */
    private static final float _hotPixelAreaKappaUpperLLimit_=(float) 1.1;
    /** kappa used by the workers */
    static float _kappa_ = (float) 1.0;
    /** total number of corrected pixels */
    private int _correctedCount_;
    /** 1-D hot pixel map: default value 127, hot pixel -1 */
    byte[] _hotPixelMap_;
    /** 1-D unwrapped float array containing the pixel data */
    float[] _pixelData_;

    /* 
     * Default constructor
     * @param parameters array containing inputImage in index 1
     * @param _sigmaFactor kappa applied to the tile sigma
     */
    public HotPixelCorrector(Object[] parameters, final float _sigmaFactor)
    {
        // Only sizes and band count are read here, so parameter 1 must be a BufferedImage or these
        // casts throw. The pixel and map arrays are allocated later, inside correctHotPixels.
        this._parameters_ = parameters;
        this._width_ = ((BufferedImage) this._parameters_[1]).getRaster().getWidth();
        this._height_ = ((BufferedImage) this._parameters_[1]).getRaster().getHeight();
        this._numBands_=((BufferedImage) this._parameters_[1]).getRaster().getNumBands();
        // This sizes every per-pixel array below. For example, a 4000 by 3000 image gives
        // 12,000,000 entries.
        this._pixelCount_ = _width_*_height_;
        this._sigmaFactor_=_sigmaFactor;
    }
    /**
     * thread-safe increment of the corrected pixel count
     */
    synchronized final int incrementCorrectedCount() {return ++_correctedCount_;}
    /**
     * Calculates the hotPixelMap and corrects the marked pixels
     * - monochrome data is always corrected
     * - multi-channel data is treated as Bayer CFA data, only if parameter 22 enables it
     * @return _parameters_, or null when interrupted
     */
    public Object[] correctHotPixels()
    {
        // Resetting here makes the final log line report only the pixels marked in this call.
        _correctedCount_=0;
        
        // A band count of 1 selects the monochrome path. Any other count is treated as colour data
        // and depends on parameter 22.
        if(_numBands_==1)
        {
           ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: monochrome data");
            this._hotPixelMap_=new byte[this._pixelCount_];
            // Every entry starts at 127, so after the scan -1 is the only value that marks a hot
            // pixel.
            for(int y=0;y<this._pixelCount_;y++)this._hotPixelMap_[y]=DEFAULT_MAP_VALUE;

            // These placeholders are all replaced by the statistics results before any worker uses
            // them.
            int callableHeight = 0;
            int channelOffset = 0;
            int callableOffset = 0;
            double[][] M_tiles = new double[1][1];

         //  load the pixel data of channel 0
            _pixelData_ = new float[_pixelCount_];
            // The channel must be fully loaded before the statistics task is submitted, because
            // that task reads the same array.
            Future loaderFuture = AstroPixelProcessor.tertiaryExecutor.submit(new FloatChannelLoader(0,this._pixelData_,this._parameters_));
        //block till data loaded
            try 
            {
                loaderFuture.get();
            }
            catch (InterruptedException | CancellationException t) 
            {
                // Both failure kinds end with the interrupt flag set, so the single isInterrupted
                // check below covers both. A loader failure shows a dialog first.
                Thread.currentThread().interrupt();
            } 
            catch (ExecutionException t) 
            {
                ModuleErrorDialog.showModuleError(t,"LoadImageChannelToOneDFloatArray");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) 
            {
                // The loader is cancelled in case it is still running, and null tells the caller
                // that no correction took place.
                loaderFuture.cancel(true);
                return null;
            }

            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: creating cosmetic Hot Pixel Map...");

        //  kappa critical to detect the HotPixel blocks sigma, or high deviation from the mean
            _kappa_ = _sigmaFactor_;
            Future _imageStatisticsTasks_;
           
            boolean _histogramAndStatisticsUpdate_enabled_ = false;
            final String device =AstroPixelProcessor.locationEstimators[1];
            final String reportingMode=AstroPixelProcessor.scaleEstimators[0];
            final boolean create_indices_map=true;
            final int callableCountOverNormalization=-1;
            final boolean useROISubset=false;
            final int total_subSets=0;
            // The calculator works on the same _pixelData_ array and image size. Its output is
            // read with getResults only after its future has completed.
            NormalizationCalculator task=new NormalizationCalculator(null,this._pixelData_,device,reportingMode,create_indices_map,callableCountOverNormalization, _width_,_height_,useROISubset,total_subSets,null,_histogramAndStatisticsUpdate_enabled_);
            _imageStatisticsTasks_ = AstroPixelProcessor.tertiaryExecutor.submit(task);
            //block till data is available
            try 
            {
                _imageStatisticsTasks_.get();
            }
            catch (InterruptedException | CancellationException t) 
            {
                Thread.currentThread().interrupt();
            } 
            catch (ExecutionException t) 
            {
                ModuleErrorDialog.showModuleError(t,"LokationAndScaleEstimateWorker");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) 
            {
                return null;
            }

            // Index 0 holds per-tile coordinate pairs, and indices 1 and 2 hold location and sigma
            // per tile in their row 0. Indices 3 to 8 hold the integers that become the workers'
            // tile geometry.
            final Object[] resultsLE=task.getResults();

         //  collect tile coordinates, location and scale, one entry per tile
            final  int[][] twoDTiles = (int[][]) resultsLE[0];
            double[][] M_tilesByRow = (double[][]) resultsLE[1];
            double[][] StandardDeviationsByRow = (double[][]) resultsLE[2];
            channelOffset = (Integer) resultsLE[3];
            callableOffset = (Integer) resultsLE[4];
            callableHeight = (Integer) resultsLE[5];
            final int tileHeight = (Integer) resultsLE[6];
            final int totalWidthPadRemainder = (Integer) resultsLE[7];
            final int totalHeightPadRemainder = (Integer) resultsLE[8];
            final int tileCount = twoDTiles.length;  
            // The table has four rows with one column per tile. Rows 0 and 1 hold copied
            // coordinates; the workers read only rows 2 and 3.
            M_tiles = new double[4][tileCount];
            for(int k = 0; k < tileCount; k++)
            {
                M_tiles[0][k] = twoDTiles[k][0];
                M_tiles[1][k] = twoDTiles[k][1];
                M_tiles[2][k] = M_tilesByRow[0][k];
                M_tiles[3][k] = StandardDeviationsByRow[0][k];
            }
            // The results are cleared only after being copied into M_tiles, which is what the
            // workers keep.
            task.clearResults();
            task = null;
            
        //  split the rows over the workers, keeping a 2 pixel border
            final int n_callables = 32;
            // Each of the 32 workers gets height/32 rows, the last also the remainder; e.g. height 3200 gives 100 rows, with
            // worker 0 scanning rows 2 to 99 and worker 31 rows 3100 to 3197.
            final int callableHeightLessEdgeEffects = _height_ / n_callables;
            
            MonoHotPixelWorker[] _monoHotPixelWorker_ = new MonoHotPixelWorker[n_callables];
            List<Future> futures = new ArrayList<>();
            for (int f = 0; f < n_callables; f++)
            {
                // With a height below 32 the band size is 0, so every worker but the last gets an
                // empty range. The last worker then scans rows 2 up to height-2 alone.
                int startRow = f * callableHeightLessEdgeEffects;
                int endRow = startRow + callableHeightLessEdgeEffects;

                if (startRow < 2) 
                {
                    startRow = 2;
                }

                // The end is clamped to height-2, so the reads two rows below the last scanned row
                // stay inside the image.
                if (endRow > _height_ - 2 || f == n_callables - 1)
                {
                    endRow = _height_ - 2;
                }
                
                // The arguments land in order: callableHeight becomes the column block width,
                // tileHeight the row block height, the two pad remainders the column and row
                // offsets, channelOffset the blocks per row and callableOffset the block rows.
                _monoHotPixelWorker_[f] = new MonoHotPixelWorker(this,startRow, endRow, callableHeight, tileHeight, totalWidthPadRemainder, totalHeightPadRemainder, channelOffset, callableOffset, M_tiles);
                futures.add(AstroPixelProcessor.tertiaryExecutor.submit(_monoHotPixelWorker_[f]));
            }
            // Futures are awaited in submission order. The first interruption or failure cancels
            // every unfinished worker and returns null, while map entries already written stay in
            // place.
            for (Future future : futures) 
            {
                try 
                {
                    future.get();
                } 
                catch (InterruptedException | CancellationException t) 
                {
                    Thread.currentThread().interrupt();
                } 
                catch (ExecutionException t) 
                {
                    ModuleErrorDialog.showModuleError(t,"CosmeticHotPixelCorrectionCalibratorWorker");
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) 
                {
                    for (Future futures1 : futures) 
                    {
                        if (futures1 != null) 
                        {
                            if (!futures1.isDone()) 
                            {
                                futures1.cancel(true);
                            }
                            futures1 = null;
                        }
                    }
                    futures = null;
                    return null;
                }
                future = null;
            }
            futures = null;
            
        }
        else
        {
         //  parameter 22 holds the "yes"/"no" setting for correcting multi-channel data
            String correctionSetting = "no";
            // A missing value means "no". Any value other than exactly "no" or "yes" is turned
            // into "yes", so only "no" disables correction.
            if (this._parameters_[22] != null)
            {
                correctionSetting = (String) _parameters_[22];
            }
            if ((!(correctionSetting.equals("no")))&&(!(correctionSetting.equals("yes"))))
            {
                correctionSetting = "yes";
            }

            if (correctionSetting.equals("no"))
            {
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction:: Multi-Channel data -> Cosmetic Hot Pixel Correction: is Disabled !!!"+
                                               System.lineSeparator()+"2) CALIBRATE: Cosmetic Hot Pixel Correction:: already debayered data will not be corrected...");
                // This returns with no map built, no FlatFieldCalibrator run and the count still
                // 0.
                return this._parameters_;
            }
            else //"yes"
            {
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction:: Bayer CFA data");
                
                BufferedImage _bayeredCFAImage_ = null;
                
            //  get the color filter array data for the Image    
                CfaImageCreator cFAImageCreator = new CfaImageCreator(((BufferedImage) this._parameters_[1]));
                // The Future returned by submit is not kept. The creator itself is polled through
                // isDone every millisecond and then read with its own get.
                AstroPixelProcessor.tertiaryExecutor.submit(cFAImageCreator);
                while(!cFAImageCreator.isDone())
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch(InterruptedException t)
                    {
                        // An interrupted sleep clears the thread's interrupt flag. This path
                        // cancels the creator and returns null without setting the flag again.
                        cFAImageCreator.cancel(true);
                        cFAImageCreator = null;
                        return null;
                    }
                }
                try
                {
                    _bayeredCFAImage_ = cFAImageCreator.get();
                }
                catch(InterruptedException | CancellationException ie)
                {
                    Thread.currentThread().interrupt();
                }
                catch(ExecutionException e)
                {
                    ModuleErrorDialog.showModuleError(e,new String("CFAImageCreator"));
                    Thread.currentThread().interrupt();
                }
                cFAImageCreator = null;

                if (Thread.currentThread().isInterrupted())
                {
                    return null;
                }            

            //  update _pixelData_
                this._pixelData_ = new float[this._pixelCount_];
                // Band 0 of the CFA image fills the whole width-by-height array, replacing any
                // earlier contents of _pixelData_.
                _bayeredCFAImage_.getRaster().getSamples(0,0,this._width_,this._height_,0,this._pixelData_);
                _bayeredCFAImage_ = null;

            //  construct byte[] map array for the hot pixels
                this._hotPixelMap_ = new byte[this._pixelCount_];
                for(int y=0;y<this._pixelCount_;this._hotPixelMap_[y++]=DEFAULT_MAP_VALUE);

                int callableHeight = 0;
                int channelOffset = 0;
                int callableOffset = 0;
                double[][] M_tiles = new double[1][1];

                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: creating cosmetic Hot Pixel Map...");

            //  kappa critical to detect the HotPixel blocks sigma, or high deviation from the mean
                _kappa_ = _sigmaFactor_;
                Future _imageStatisticsTasks_;

                boolean _histogramAndStatisticsUpdate_enabled_ = false;
                final String device =AstroPixelProcessor.locationEstimators[1];
                final String reportingMode=AstroPixelProcessor.scaleEstimators[0];
                final boolean create_indices_map=true;
                final int callableCountOverNormalization=-1;
                final boolean useROISubset=false;
                final int total_subSets=0;
                NormalizationCalculator task=new NormalizationCalculator(null,this._pixelData_,device,reportingMode,create_indices_map,callableCountOverNormalization, _width_,_height_,useROISubset,total_subSets,null,_histogramAndStatisticsUpdate_enabled_);
                _imageStatisticsTasks_ = AstroPixelProcessor.tertiaryExecutor.submit(task);
                //block till data is available
                try 
                {
                    _imageStatisticsTasks_.get();
                }
                catch (InterruptedException | CancellationException t)
                {
                    Thread.currentThread().interrupt();
                } 
                catch (ExecutionException t) 
                {
                    ModuleErrorDialog.showModuleError(t,"LokationAndScaleEstimateWorker");
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) 
                {
                    return null;
                }
                
                final Object[] resultsLE = task.getResults();
                
             //  collect tile coordinates, location and scale, one entry per tile
                final  int[][] twoDTiles = (int[][]) resultsLE[0];
                double[][] M_tilesByRow = (double[][]) resultsLE[1];
                double[][] StandardDeviationsByRow = (double[][]) resultsLE[2];
                channelOffset = (Integer) resultsLE[3];
                callableOffset = (Integer) resultsLE[4];
                callableHeight = (Integer) resultsLE[5];
                final int tileHeight = (Integer) resultsLE[6];
                final int totalWidthPadRemainder = (Integer) resultsLE[7];
                final int totalHeightPadRemainder = (Integer) resultsLE[8];
                final int tileCount = twoDTiles.length;  
                M_tiles = new double[4][tileCount];
                for(int k = 0; k < tileCount; k++)
                {
                    M_tiles[0][k] = twoDTiles[k][0];
                    M_tiles[1][k] = twoDTiles[k][1];
                    M_tiles[2][k] = M_tilesByRow[0][k];
                    M_tiles[3][k] = StandardDeviationsByRow[0][k];
                }

                //  free resources
                task.clearResults();
                task = null;
                
            //  column and row limits keep a 4 pixel border, one more for odd sizes
		final int c_limit = (_width_ % 2 == 1)? (_width_ - 5) : _width_ - 4;
		final int r_limit = (_height_ % 2 == 1)? (_height_ - 5): _height_ - 4;
                final int n_callables = 32;
		// Example: height 4000 gives r_limit 3996 and 124 rows per worker. Worker 0 scans rows 4
		// to 123, and worker 31 scans rows 3844 to 3995.
		final int callableHeightLessEdgeEffects =  r_limit / n_callables;

                BayerHotPixelWorker[] _bayerHotPixelWorker_ = new BayerHotPixelWorker[n_callables];
                List<Future> futures = new ArrayList<>();
                for (int f = 0; f < n_callables; f++)
                {
                    int startRow = f * callableHeightLessEdgeEffects;
                    int endRow = startRow + callableHeightLessEdgeEffects;

                    if (startRow < 4) 
                    {
                        startRow = 4;
                    }

                    if (endRow > r_limit || f == n_callables - 1)
                    {
                        endRow = r_limit;
                    }

                    // c_limit goes in as the column limit. The remaining arguments follow the same
                    // order as for the monochrome workers.
                    _bayerHotPixelWorker_[f] = new BayerHotPixelWorker(this,startRow, endRow,c_limit, callableHeight, tileHeight, totalWidthPadRemainder, totalHeightPadRemainder, channelOffset, callableOffset, M_tiles);
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(_bayerHotPixelWorker_[f]));

                }

                for (Future future1 : futures) 
                {
                    try 
                    {
                        future1.get();
                    }
                    catch (InterruptedException | CancellationException t) 
                    {
                        Thread.currentThread().interrupt();
                    } 
                    catch (ExecutionException t) 
                    {
                        ModuleErrorDialog.showModuleError(t,"CosmeticHotPixelCorrectionCalibratorWorker");
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) 
                    {
                        for (Future futures1 : futures) 
                        {
                            if (futures1 != null) 
                            {
                                if (!futures1.isDone()) 
                                {
                                    futures1.cancel(true);
                                }
                                futures1 = null;
                            }
                        }
                        futures = null;
                        return null;
                    }
                    future1 = null;
                }
                futures = null;
            }
        }

    //  correct the pixels marked in the hot pixel map
        Future _BadPixelMapCorrector_ = AstroPixelProcessor.tertiaryExecutor.submit(new FlatFieldCalibrator(_parameters_,null,_hotPixelMap_));
        try 
        {
            _BadPixelMapCorrector_.get();
        }
        catch (InterruptedException | CancellationException t) 
        {
            // Unlike the earlier stages, an interruption or failure here does not return null. The
            // method still logs the count and returns _parameters_, leaving the interrupt flag
            // set.
            Thread.currentThread().interrupt();
        } 
        catch (final ExecutionException t) 
        {
            ModuleErrorDialog.showModuleError(t,"BadPixelMapCorrector");
            Thread.currentThread().interrupt();
        }

        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: number of cosmetically corrected hot pixels: "+this._correctedCount_);
        // Both arrays are released after the correction step, so a later call allocates fresh
        // ones. The array returned is the same one given to the constructor.
        this._pixelData_=null;
        this._hotPixelMap_=null;
        return this._parameters_;
    }

    /**
    * callable executor {@inheritDoc}
    */
    @Override
    public Object call()
    {
        // The result is the same as correctHotPixels, so it is null when an earlier stage was
        // interrupted or failed.
        return this.correctHotPixels();
    }
}
