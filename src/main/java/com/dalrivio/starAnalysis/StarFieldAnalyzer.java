/*
 * Turns a list of star measurements for one image into a cleaned star catalogue, summary
 * statistics, a text report, PSF charts and a star-map image. A constructor binds the raster in
 * imageData, picks colour or monochrome handling and sizes the static per-pixel buffers, and
 * extractLuminosity or extractChannel then fills the shared luminosity buffer. refineStarList
 * reads starList together with the starIdMap and starMask pixel maps. It moves accepted,
 * renumbered rows into starDetails and sets the median sigmas, FWHMs, theta and the quality score.
 * buildPsfModel, createProfileCharts, createStarMap and getFinalDetails read those results, so
 * refineStarList has to run first and return true. The pixel buffers are static and shared by
 * every instance, and releaseResources cancels the pending Future tasks and, unless keepBuffers
 * was set, drops those buffers.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.RasterRegions;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.NumberFormatter;
import com.dalrivio.tools.StringUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Future;

import javax.swing.JTextArea;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;

public class StarFieldAnalyzer 
{
    /**
     * Pixels this close to any image edge are skipped by the map scans in refineStarList and
     * getStarColors; with a width of 100, only columns 6 to 93 are visited.
     */
    public static final int border = 6;
    
    public static final int requiredNumberOfStars = 6;
    
    private static final int starMapDetectAboveNoiseKappa = 3;
    
    private static final int areaDetectStartInitMono = 6;
    private static final int lowerLimitMono = 3;
    
    private static final int areaDetectStartInitColor = 12;
    private static final int lowerLimitColor = 10;
    
    private static final int checkCounterLimit = 2_000;
    
    int minimumRegionArea;
    
    /**
     * Set once in the constructors; the region constructor always sets it to true.
     */
    final boolean isColor;
    
    float fwhmEstimate;
    float fwhmSpread;
    
    /**
     * Computed as 1.25 times the maxStars argument and truncated, so 40 gives 50 and 10 gives 12.
     */
    final int extendedStarLimit;
    /**
     * The caller's limit when limitStars is true, otherwise 10,000.
     */
    final int maxStars;
    final boolean limitStars;
    
    /**
     * The factor 2·sqrt(2·ln 2) that turns a Gaussian sigma into a full width at half maximum; a
     * sigma of 1.5 pixels gives an FWHM of about 3.53 pixels.
     */
    public final static float sigmaToFWHM = 2.35482f;
    
    /**
     * Element 1 must hold a BufferedImage; createStarMap clones this whole array to build its
     * output image.
     */
    final Object[] imageData;
    
    private final WritableRaster raster;
    
    final int width;
    final int height;
    final int bandCount;
    
    /**
     * Divisor that turns luminosity excess into a fraction in createStarMap; for summed three-band
     * data it is the image maximum times the band count, so each fraction stays within 0 to 1.
     */
    final float normalizer;
    
    final int pixelCount;
    
    /**
     * Per-band samples taken by the region constructor; releaseResources drops them.
     */
    float[][] regionSamples;
    
    float noiseLevel;
    
    private float qualityScore = 0.0f;
    
    int detectionCount;
    
    int starCount;
    
    int usableStarCount;
    int removedCount;
    
    float peakSum;
    
    int peakX;
    int peakY;

    /**
     * Number of float columns per star row in starList and starDetails. Column 0 holds the star
     * number (zero marks a rejected starList entry), 1 and 2 the position, 16 and 17 the sigmas,
     * 18 and 19 the FWHMs and 20 the angle theta in radians, as the report layout shows.
     */
    public final static int starDetailsLength = 33;
    
    /**
     * Row i belongs to the star identifier i+1 stored in starIdMap; refineStarList only reads this
     * array and writes its result into starDetails.
     */
    float[][] starList;
    /**
     * Accepted rows numbered from 1 in sorted order; null until refineStarList runs and again
     * after releaseResources.
     */
    private float[][] starDetails;
    final boolean usePrecomputed;
    
    /**
     * Rebuilt on every refineStarList call; null after clearReport or releaseResources.
     */
    private String report;
    
    /**
     * These are set by refineStarList only when it returns true, and buildPsfModel,
     * createProfileCharts and getFinalDetails read them; "major" is always the larger of the two
     * median sigmas.
     */
    private float medianSigmaX;
    private float medianSigmaY;
    private float majorSigma;
    private float minorSigma;
    private float maxFwhm;
    private float minFwhm;
    private float medianTheta;
    
    /**
     * Each header label's length also sets the padded width of its column in the report rows, so
     * changing a label's spacing moves the columns.
     */
    private static final String numString       = "    # ";
    private static final String coorXString     = "     x-pos ";
    private static final String coorYString     = "     y-pos ";
    private static final String peakString      = "  peak-lum";
    private static final String lum3x3String    = "   3x3-lum"; //10
    private static final String lumString       = "luminosity"; //10
    private static final String bgString        = "background"; //10
    private static final String halfString      = "  half-max"; //10
    private static final String noiseString     = "  bg-noise"; //10
    private static final String qualityString   = " quality";
    private static final String fitIString      = " fitted >>>>>  peak";
    private static final String fwhmXString     = " FWHM-x";
    private static final String fwhmYString     = " FWHM-y";
    private static final String thetaString     = "    theta";
    private static final String fitRmsString    = "   RMS/BG"; //9
    private static final String fitIterationsString = " iterations"; //11
    
    //fields for managing threads
    public Future psfTask;
    /**
     * Like psfTask, each of these handles is cancelled with interruption and then cleared by
     * releaseResources.
     */
    public Future starListTask;
    public Future luminosityTask;
    public Future channelTask;
    public Future analysisTask;
    public Future chartTask;
    /**
     * Cancelled through cancel(true) and cleared in releaseResources.
     */
    public StarReducer pendingStarTask;
    /** The image a star reduction returned last; StarReducer clears it when it starts. */
    public static Object[] reducerResult;
    /** The largest correction radius StarReducer found among the stars. */
    float maxStarRadius;
    
    /**
     * Cleared by releaseResources.
     */
    public double[][] cachedPsf;
    double[] bandNoise;
    
    final String label;
    
    /**
     * Decides whether releaseResources nulls the static buffers or leaves them for the next
     * instance.
     */
    private final boolean keepBuffers;
    /* Working buffers shared by all StarFieldAnalyzer instances.
       Allocated by allocateBuffers(); released by freeBuffers() or by
       releaseResources() when the buffers are not kept. */
    static int[] starIdMap;
    /**
     * starIdMap holds, per pixel, 0 for background or a 1-based row index into starList; a nonzero
     * starMask marks a star pixel, and getStarColors counts only pixels where both are nonzero.
     */
    static int[] starMask;
    /**
     * One value per pixel in row-major order, at index x + y·width. It is filled by
     * extractLuminosity, extractChannel or the region constructor and read by createStarMap.
     */
    static float[] luminosity;
    static float[] mapBuffer;
    static float[] workBuffer;
    /* The pixel count for which the buffers are currently allocated.
       -1 means no buffers are allocated. */
    private static int bufferSize = -1;
    
    protected int pendingCount;
    
    public BufferedImage previewImage;
    
    public float[][] cachedStarColors;
    
    public ArrayList starLog;
    
    public float scaleFactor = 0.0f;
    
    public BufferedImage starMapBuffer;
    
    final boolean fastMode;
    final int minimumStarArea;

    /**
     * Reads the dimensions and band count from the raster in imageData[1], decides colour
     * handling, sizes the shared buffers for width·height pixels and derives the normalizer. The
     * luminosity buffer is not filled here, so extractLuminosity or extractChannel must run before
     * its values are used.
     */
    public StarFieldAnalyzer(
            final Object[] imageData
            , final boolean ignoreBandCount
            , final String label
            , final boolean limitStars
            , final int maxStars
            , final boolean keepBuffers
            , final boolean fastMode
            , final int minimumStarArea
    )
    {
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + label + ": starting..."
        );
        
        this.imageData = imageData;
        
        this.raster = ((BufferedImage) imageData[1]).getRaster();
        
        this.label = label;
        
        this.limitStars = limitStars;
        
        if (this.limitStars)
        {
            this.maxStars = maxStars;   
        }
        else
        {
            this.maxStars = 10_000;   
        }
        
        this.extendedStarLimit = (int) (1.25f * maxStars);
        
        this.keepBuffers = keepBuffers;
        
        this.fastMode = fastMode;
        this.minimumStarArea = minimumStarArea;
        
        this.width = this.raster.getWidth();
        this.height = this.raster.getHeight();
        this.bandCount = this.raster.getNumBands();
        
        // Three bands mean colour. With one band, the data counts as colour unless the String at
        // imageData[22] is absent or equals "no" in any letter case, so "No" gives monochrome and
        // "yes" gives colour. Any other band count is monochrome.
        if (this.bandCount == 3)
        {
            this.isColor = true;
        }
        else
        {
            if (this.bandCount == 1)
            {
                if (imageData[22] != null)
                {
                    String setting = (String) imageData[22];
                    
                    if (setting != null)
                    {                        
                        if (setting.toLowerCase()
                                              .equals("no")
                        )
                        {
                            this.isColor = false;
                        }
                        else
                        {
                            this.isColor = true;
                        }
                    }
                    else
                    {
                        this.isColor = false;    
                    }
                }
                else
                {
                    this.isColor = false;   
                }
            }
            else
            {
                this.isColor = false;   
            }
        }        
        
        if (this.isColor)
        {
            ConsolePanel.writeLine(
                    "3) ANALYSE STARS: "
                  + label
                  + ": color data"
            );
        }
        else
        {
            ConsolePanel.writeLine(
                    "3) ANALYSE STARS: "
                  + label
                  + ": monochrome data"
            );
        }
        
        this.pixelCount = this.width * this.height;
        
        // When the pixel count matches the previous allocation, the existing arrays are kept and
        // may still hold the earlier image's values.
        allocateBuffers(this.pixelCount);
        
        // With ignoreBandCount the plain image maximum is used; otherwise it is multiplied by the
        // band count, so three bands with a maximum of 65535 give 196605, matching the range of
        // r+g+b sums.
        if (ignoreBandCount)
        {
            this.normalizer = (float) Statistics.maxImageValue(imageData);
        }
        else
        {
            this.normalizer = (float) Statistics.maxImageValue(imageData)
                            * this.bandCount;
        }
        
        this.usePrecomputed = false;
    }
    
    /**
     * Analyses a rectangle of the raster that starts at (x0, y0) with the given width and height,
     * while sizing the shared buffers for the full widthImage × heightImage frame. Luminosity
     * comes from summing the bands over the rectangle. The normalizer is taken as given, and the
     * data is always treated as colour.
     */
    public StarFieldAnalyzer(
            final Object[] imageData
            , final int x0
            , final int y0
            , final int width
            , final int height
            , final int bandCount
            , final int widthImage
            , final int heightImage
            , final float normalizer
            , final String label
            , final boolean limitStars
            , final int maxStars
            , final boolean keepBuffers    
            , final boolean fastMode
            , final int minimumStarArea
    )
    {
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + label + ": starting..."
        );
        
        this.imageData = imageData;
        
        this.raster = ((BufferedImage) imageData[1]).getRaster();
        
        this.label = label;
        
        this.limitStars = limitStars;
        
        if (this.limitStars)
        {
            this.maxStars = maxStars;   
        }
        else
        {
            this.maxStars = 10_000;   
        }
        
        this.extendedStarLimit = (int) (1.25f * maxStars);
        
        this.keepBuffers = keepBuffers;
        
        this.fastMode = fastMode;
        this.minimumStarArea = minimumStarArea;
        
        // The image arguments, not the rectangle, set these fields, so pixelCount covers the whole
        // frame.
        this.width = widthImage;
        this.height = heightImage;
        this.bandCount = bandCount;
        
        this.isColor = true;
        
        this.pixelCount = this.width * this.height;
        
        allocateBuffers(this.pixelCount);
        
        // This assigns to the static buffer, so the array just sized by allocateBuffers is
        // replaced and every instance now reads the summed region.
        this.luminosity = RasterRegions.sumBands(
                x0
                , y0
                , width
                , height
                , this.raster
        );
        
        this.regionSamples = RasterRegions.sampleBands(
                x0
                , y0
                , width
                , height
                , this.raster
        );
        
        this.normalizer = normalizer;
        
        this.usePrecomputed = true;
    }
    
    /**
     * Fills the shared luminosity buffer in row-major order. For three bands each pixel gets
     * r+g+b, read one row at a time into three reusable row arrays; for any other band count, band
     * 0 of the whole image is copied in one call. A pixel with samples 10, 20 and 30 gets 60,
     * which is why the normalizer is scaled by the band count.
     */
    public void extractLuminosity()
    {
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + this.label + ": getting luminosity channel..."
        );
        
        /**
         * sum the bands for three-band data
         */
        if (this.bandCount == 3)
        {
            // Each array is one row long and reused for every row, so no full-image copies of the
            // bands are made.
            float[] r = new float[this.width];
            float[] g = new float[this.width];
            float[] b = new float[this.width];

            int index;
            int rowIndex;

            for (int k = 0; k < this.height; k++)
            {
                rowIndex = k * this.width;

                this.raster.getSamples(0, k, this.width, 1, 0, r);
                this.raster.getSamples(0, k, this.width, 1, 1, g);
                this.raster.getSamples(0, k, this.width, 1, 2, b);

                for (int j = 0; j < this.width; j++)
                {
                    index = j + rowIndex;

                    this.luminosity[index] = 
                              r[j]
                            + g[j]
                            + b[j]                      
                    ;
                }
            }
        }
        else
        {
            // Also taken for two- or four-band rasters, where only band 0 is read.
            this.raster.getSamples(
                    0
                    , 0
                    , this.width
                    , this.height
                    , 0
                    , this.luminosity
            );
        }
    }
    
    /**
     * Overwrites the shared luminosity buffer with the samples of a single band. channel is
     * zero-based (the log prints channel+1), and it must be below the band count or getSamples
     * throws.
     */
    public void extractChannel(final int channel)
    {
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + this.label + ": getting channel " + (channel+1)
        );
        
        this.raster.getSamples(
                0
                , 0
                , this.width
                , this.height
                , channel
                , this.luminosity
        );
    }
    
    /**
     * Removes rejected and too-close detections, renumbers the survivors and folds their
     * orientation. It can also build the text report. It stores the median sigma, FWHM and theta
     * and the quality score, and returns true, or false when no star is left.
     */
    public boolean refineStarList(boolean generateReport)
    {        
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: "
              + this.label
              + ": correcting star map and star list for possible bad star detections..."
        );
        
        int starNum;
        
        // This local copy of the list length bounds the identifier check below, so an identifier
        // larger than the list never indexes past it.
        int starCount = this.starList.length;
        
        /**
         * correct the star map:
         * remove any star data which correspond to a star identifier
         * whose star list entry was rejected
         */
        for (int k = StarFieldAnalyzer.border
                ; k < this.height - StarFieldAnalyzer.border
                ; k++
        )
        {
            final int rowIndex = this.width * k;
            
            for (int j = StarFieldAnalyzer.border
                    ; j < this.width - StarFieldAnalyzer.border
                    ; j++
            )
            {
                final int index = j + rowIndex;
                
                starNum = this.starIdMap[index];
                
                /**
                 * zero indicates background and all values above zero refer to the
                 * star list. An identifier of one thus refers to the first element of
                 * the list, etc.
                 */
                if (starNum > 0 && starNum <= starCount)
                {
                    /**
                     * rejected detections have element zero set to zero
                     */
                    if (this.starList[starNum - 1][0] == 0)
                    {
                        // Both maps are cleared so that later scans such as getStarColors ignore
                        // the pixel; identifiers of kept stars still point into starList, not into
                        // starDetails.
                        this.starMask[index] = 0;
                        
                        this.starIdMap[index] = 0;
                    }
                }
            }
        }
        
        /**
         * count the detected stars
         */
        int nonZeroRows = 0;
        final int rowCount = this.starList.length;
        
        for (int row = 0; row < this.starList.length; row++) 
        {
            if (this.starList[row][0] != 0) 
            {
                nonZeroRows++;
            }
        }
        
        /**
         * copy the star list
         */
        final float[][] starListCopy = MatrixUtils2.copyFloatArray2D(this.starList);
        
        /**
         * sort the copied list
         */
        Arrays.parallelSort(
                starListCopy
                , new DescendingIndex5Comparator(this)
        );
        
        /**
         * collect the non-zero rows, rejecting duplicates
         */
        ArrayList accepted = new ArrayList();
        int rejected = 0;

        // Rows are visited in the sorted order of the copy. When two detections lie closer than
        // the larger FWHM, the one sorted first is kept and the later one is counted in rejected;
        // rows whose column 0 is zero are skipped.
        for (int k = 0; k < rowCount; k++) 
        {
            if (starListCopy[k][0] != 0) 
            {
                // Column 0 stays zero here; the final star number is assigned only after all
                // duplicates are removed.
                float[] details = new float[StarFieldAnalyzer.starDetailsLength];
                
                System.arraycopy(
                        starListCopy[k]
                        , 1
                        , details
                        , 1
                        , 32
                );
                
                /**
                 * check for duplicates, compare x and y 
                 * with those of each star accepted so far,
                 * using the larger FWHM as minimum distance
                 */
                final float compare;
                if (details[18] >= details[19])
                {
                    compare = details[18];   
                }
                else
                {
                    compare = details[19];   
                }
            
                // Squared values are compared to avoid a square root. A star with FWHM-x 3 and
                // FWHM-y 2.5 uses 9, so an accepted star 2.9 pixels away (8.41) rejects it, while
                // one 3.1 pixels away (9.61) does not.
                final float checkDistance = compare * compare;
                
                boolean pass = true;
                // Each candidate is checked against every star accepted so far, so the work grows
                // with the square of the accepted count.
                for (int index = 0; index < accepted.size(); index++)
                {
                    final float[] row = (float[]) accepted.get(index);

                    final float deltaX = details[1] - row[1];
                    final float deltaY = details[2] - row[2];

                    final float distance = deltaX * deltaX 
                                         + deltaY * deltaY;

                    if (distance < checkDistance)
                    {
                        rejected++;
                        
                        /**
                         * star is too close to previous one
                         */
                        pass = false;
                        
                        break;
                    }
                }                

                /**
                 * add to final list
                 */
                if (pass)
                {
                    accepted.add(details);                    
                }
            }
        }

        ConsolePanel.writeLine(
                "3) ANALYSE STARS: "
              + this.label
              + ": number of removed duplicate stars "
              + rejected
        );

        final Iterator iterator = accepted.iterator();
        
        this.starDetails = new float[accepted.size()][StarFieldAnalyzer.starDetailsLength];

        int counter = 0;

        while (iterator.hasNext())
        {
            final float[] details = (float[]) iterator.next();

            System.arraycopy(
                    details
                    , 1
                    , this.starDetails[counter]
                    , 1
                    , 32
            );

            // Stars are renumbered from 1 in accepted order, so once an earlier row is dropped a
            // star's number here differs from its starList identifier in starIdMap.
            this.starDetails[counter][0] = 1 + counter;               

            counter++;
        }

        accepted = null;
        
        // Updates the field, not the local starCount used for the map check above.
        this.starCount = this.starDetails.length;
        
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: "
              + this.label
              + ": final number of identified and fully analysed stars "
              + this.starCount
        );
        
        /**
         * header for the detection details, this matches the formatting 
         * used for adding the details below
         */
        final String header = 
                  StarFieldAnalyzer.numString
                + StarFieldAnalyzer.coorXString
                + StarFieldAnalyzer.coorYString
                + " "
                + StarFieldAnalyzer.peakString
                + " "
                + StarFieldAnalyzer.lum3x3String 
                + "  "
                + StarFieldAnalyzer.lumString
                + "  "
                + StarFieldAnalyzer.bgString
                + " "
                + StarFieldAnalyzer.halfString
                + " "
                + StarFieldAnalyzer.noiseString
                + " "
                + StarFieldAnalyzer.qualityString
                + StarFieldAnalyzer.fitIString
                + StarFieldAnalyzer.fwhmXString
                + StarFieldAnalyzer.fwhmYString
                + StarFieldAnalyzer.thetaString
                + " "
                + StarFieldAnalyzer.fitRmsString
                + StarFieldAnalyzer.fitIterationsString
                + System.lineSeparator();
        ;
        
        // The count and header are written on every call, even when generateReport is false, in
        // which case getReport returns just these two lines.
        this.report = "Number of stars: "
                    + this.starCount
                    + System.lineSeparator()
                    + header
        ;
        
        // Folds each angle by whole turns into [0, 2π] and then moves any angle in (π/4, 2π) into
        // (−π/4, π/4] by subtracting a multiple of π/2. Removing a quarter or three-quarter turn
        // makes the x and y axes trade places, so the sigma and FWHM pairs are swapped. For
        // example, 2.0 rad becomes 0.429 with a swap, and 3.5 rad loses π to give 0.358 without
        // one.
        for (int row = 0; row < this.starCount; row++)
        {
            /**
             * limit theta values
             */
            final float limit = (float) (2f * Math.PI);
            if (this.starDetails[row][20] < 0.0f)
            {
                while (this.starDetails[row][20] < 0.0f)
                {
                    this.starDetails[row][20] += limit;   
                }
            }
            else if (this.starDetails[row][20] > limit)
            {
                while (this.starDetails[row][20] > limit)
                {
                    this.starDetails[row][20] -= limit;   
                }
            }
            
            /**
             * if star is oriented at 45 - 135 degrees
             * rotate the coordinates to horizontal arrangement,
             * the xSigma and ySigma values are interchanged
             * and the theta is placed in range of [-PI/4 - PI/4]
             */
            if (this.starDetails[row][20] > Math.PI / 4d
            && this.starDetails[row][20] <= 3f * Math.PI / 4d
            )
            {
                this.starDetails[row][20] -= Math.PI / 2d;
 
                float sigma;
                /**
                 * for sigma
                 */
                sigma = this.starDetails[row][16];
                this.starDetails[row][16] = this.starDetails[row][17];
                this.starDetails[row][17] = sigma;
                
                /**
                 * for FWHM
                 */
                sigma = this.starDetails[row][18];
                this.starDetails[row][18] = this.starDetails[row][19];
                this.starDetails[row][19] = sigma;
            }
            
            /**
             * if star is oriented at 135 - 225 degrees
             * rotate the coordinates to horizontal arrangement,
             * the xSigma and ySigma values are not interchanged
             * and the theta is placed in range of [-PI/4 - PI/4]
             */
            else if (this.starDetails[row][20] > 3f * Math.PI / 4d
            && this.starDetails[row][20] <= 5f * Math.PI / 4d
            )
            {
                this.starDetails[row][20] -= Math.PI;
            }
            
            /**
             * if star is oriented at 225 - 315 degrees
             * rotate the coordinates to horizontal arrangement,
             * the xSigma and ySigma values are interchanged
             * and the theta is placed in range of [-PI/4 - PI/4]
             */
            else if (this.starDetails[row][20] > 5f * Math.PI / 4d
            && this.starDetails[row][20] <= 7f * Math.PI / 4d
            )
            {
                this.starDetails[row][20] -= 1.5 * Math.PI;

                 /**
                 * for sigma
                 */
                float sigma = this.starDetails[row][16];
                this.starDetails[row][16] = this.starDetails[row][17];
                this.starDetails[row][17] = sigma;
                
                /**
                 * for FWHM
                 */
                sigma = this.starDetails[row][18];
                this.starDetails[row][18] = this.starDetails[row][19];
                this.starDetails[row][19] = sigma;                
            }
            
            /**
             * if star is oriented at 315 - 360 degrees
             * the xSigma and ySigma values are not interchanged
             * and the theta is placed in range of [-PI/4 - 0]
             */
            else if (this.starDetails[row][20] > 7f * Math.PI / 4d
            && this.starDetails[row][20] < 2f * Math.PI
            )
            {
                this.starDetails[row][20] -= 2f * Math.PI;
            }
        }
        
        // The mean background (column 6) over all stars scales each star's RMS in the RMS/BG
        // column. Rows are written in blocks of 250 for at most ten blocks, so beyond 2500 stars a
        // note replaces the rest.
        if (generateReport)
        {
            float mean = 0.0f;

            for (int index = 0; index < this.starDetails.length; index++)
            {
                mean += this.starDetails[index][6];
            }

            mean /= this.starDetails.length;

            final int number = 250;

            for (int row = 0; row < this.starDetails.length; row += number)
            {
                if (row >= (10 * number))
                {
                    this.report = this.report
                                + System.lineSeparator()
                                + " Only showing the 2500 brightest stars... "
                    ;
                    break;
                }

                // Shortens the last block: 600 stars give blocks starting at 0, 250 and 500, and
                // the last block has 100 rows.
                int limit = number;

                /**
                 * fill all rows
                 */
                if ((row + number) > this.starDetails.length)
                {
                    limit = this.starDetails.length - row;
                }

                /**
                 * create the report text rows
                 */
                for (int k = row; k < (row + limit); k++)
                {
                    // Each value is padded to its header label's width so the columns line up.
                    // Theta is printed in degrees (radians / 2π · 360), and the iteration count is
                    // padded three characters narrower than its label.
                    final String string = 

                          StringUtils.padLeft(
                                  AstroPixelProcessor.integerFormat.format(this.starDetails[k][0])
                                , StarFieldAnalyzer.numString.length()
                          )

                        + StringUtils.padLeft(
                                  AstroPixelProcessor.decimalFormat.format(this.starDetails[k][1])
                                , StarFieldAnalyzer.coorXString.length()
                          )

                        + StringUtils.padLeft(
                                  AstroPixelProcessor.decimalFormat.format(this.starDetails[k][2])
                                , StarFieldAnalyzer.coorYString.length()
                          )

                        + " "

                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][3], StarFieldAnalyzer.peakString.length())
                                , StarFieldAnalyzer.peakString.length()
                          )

                        + " "

                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][4], StarFieldAnalyzer.lum3x3String.length())
                                , StarFieldAnalyzer.lum3x3String.length()
                          )

                        + "  "

                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][5], StarFieldAnalyzer.lumString.length())
                                , StarFieldAnalyzer.lumString.length()
                          )

                        + "  "

                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][6], StarFieldAnalyzer.bgString.length())
                                , StarFieldAnalyzer.bgString.length()
                          )

                        + " "
                        
                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][7], StarFieldAnalyzer.halfString.length())
                                , StarFieldAnalyzer.halfString.length()
                          )

                        + " "

                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][8], StarFieldAnalyzer.noiseString.length())
                                , StarFieldAnalyzer.noiseString.length()
                          )

                        + " "

                        + StringUtils.padLeft(
                                  AstroPixelProcessor.qualityFormat.format(this.starDetails[k][9])
                                , StarFieldAnalyzer.qualityString.length()
                          )

                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][10], 10)
                                , StarFieldAnalyzer.fitIString.length()
                          )

                        + StringUtils.padLeft(
                                  AstroPixelProcessor.decimalFormat.format(this.starDetails[k][18])
                                , StarFieldAnalyzer.fwhmXString.length()
                          )

                        + StringUtils.padLeft(
                                  AstroPixelProcessor.decimalFormat.format(this.starDetails[k][19])
                                , StarFieldAnalyzer.fwhmYString.length()
                          )

                        + StringUtils.padLeft(
                                  AstroPixelProcessor.decimalFormat.format(this.starDetails[k][20] / (2d * Math.PI) * 360d)
                                , StarFieldAnalyzer.thetaString.length()
                          )

                        + " "

                        + StringUtils.padLeft(
                                  NumberFormatter.format(this.starDetails[k][21] / mean, StarFieldAnalyzer.fitRmsString.length())
                                , StarFieldAnalyzer.fitRmsString.length()
                          )

                        + StringUtils.padLeft(
                                  AstroPixelProcessor.integerFormat.format(this.starDetails[k][22])
                                , StarFieldAnalyzer.fitIterationsString.length() - 3
                          )

                        + System.lineSeparator()

                        ;

                    this.report = this.report + string;
                }
            }
        }
        
        // With no star left this returns before the medians are computed, so the median, FWHM,
        // theta and quality fields keep their previous values (zero for a fresh instance), while
        // starDetails is an empty array and the report holds only the header.
        if (this.starDetails.length == 0)
        {
            return false;
        }
        
        float[][] starDetailCopy = MatrixUtils2.copyFloatArray2D(this.starDetails);

        // The middle index for every median below: 5 rows give index 2, and 4 rows give index 1,
        // with rows 1 and 2 averaged.
        final int index = (starDetailCopy.length - 1) / 2;
        
        // Each median re-sorts the same copy with its own comparator, so starDetails keeps its
        // numbered order.
        Arrays.parallelSort(
                starDetailCopy
                , new Index16Comparator(this)
        );

        /**
         * first test for even number
         */
        if ((starDetailCopy.length & 1) == 0)
        {
            this.medianSigmaX = (starDetailCopy[index + 1][16] + starDetailCopy[index][16]) / 2f;
        }
        else
        {
            this.medianSigmaX = starDetailCopy[index][16];
        }

        Arrays.parallelSort(
                starDetailCopy
                , new Index17Comparator(this)
        );

         /**
         * first test for even number
         */
        if ((starDetailCopy.length & 1) == 0)
        {
            this.medianSigmaY = (starDetailCopy[index + 1][17] + starDetailCopy[index][17]) / 2f;
        }
        else
        {
            this.medianSigmaY = starDetailCopy[index][17];
        }

        /**
         * calculate the quality
         */
        final float fwhmMedianX = this.medianSigmaX * sigmaToFWHM;
        final float fwhmMedianY = this.medianSigmaY * sigmaToFWHM;

        /**
         * determine which fwhm is greater
         */
        if (fwhmMedianX >= fwhmMedianY)
        {
            this.maxFwhm = fwhmMedianX;
            this.minFwhm = fwhmMedianY;
            this.majorSigma = this.medianSigmaX;
            this.minorSigma = this.medianSigmaY;
        }
        else
        {
            this.minFwhm = fwhmMedianX;
            this.maxFwhm = fwhmMedianY;  
            this.minorSigma = this.medianSigmaX;
            this.majorSigma = this.medianSigmaY;
        }
        
        // Quality is the star count times the roundness times 3 over the mean FWHM. For 100 stars
        // with FWHMs 2.5 and 3.0, the roundness is 0.833, the mean is 2.75 and the factor is
        // 1.091, giving about 90.9; a mean FWHM of 3 pixels leaves the count unscaled.
        final float roundness = this.minFwhm / this.maxFwhm;
        final float meanFwhm = (this.minFwhm + this.maxFwhm) / 2f;
        final float normalizedFwhm = (float) (3d / meanFwhm);
        
        this.qualityScore = this.starCount * roundness * normalizedFwhm;
        
        // The theta median is taken after folding, so it is drawn from angles already moved into
        // (−π/4, π/4] or left in [0, π/4].
        Arrays.parallelSort(
                starDetailCopy
                , new Index20Comparator(this)
        );
        
        /**
         * first test for even number
         */
        if ((starDetailCopy.length & 1) == 0)
        {
            this.medianTheta = (starDetailCopy[index + 1][20] + starDetailCopy[index][20]) / 2f;
        }
        else
        {
            this.medianTheta = starDetailCopy[index][20];
        }
        
        starDetailCopy = null;
        
        return true;
    }
    
    /**
     * Builds per-star colour triples from starList columns 26–28 for each identifier that still
     * owns at least one pixel marked in both starMask and starIdMap inside the border. A first
     * scan finds the highest identifier, a second counts pixels per identifier, and the triples
     * come out in identifier order as an array [3][n], or null when no pixel qualifies.
     * Identifiers cleared by refineStarList drop out.
     */
    public float[][] getStarColors()
    {
        /**
         * find highest detection number
         */
        int detectionCount = 0; 
        
        for (int k = StarFieldAnalyzer.border
                ; k < this.height - StarFieldAnalyzer.border
                ; k++
        )
        {
            final int rowIndex = this.width * k;
            
            for (int j = StarFieldAnalyzer.border
                    ; j < this.width - StarFieldAnalyzer.border
                    ; j++
            )
            {
                final int index = j + rowIndex;
                
                if (this.starMask[index] == 0)
                {
                    continue;
                }
                
                if (this.starIdMap[index] == 0)
                {
                    continue;   
                }

                if (this.starIdMap[index] > detectionCount)
                {
                    detectionCount = this.starIdMap[index];   
                }
            }
        }
        
        /**
         * create the summation array
         */
        final float[] starPixelCount = new float[detectionCount];
        
        /**
         * sum the pixels for each star
         */
        for (int k = StarFieldAnalyzer.border
                ; k < this.height - StarFieldAnalyzer.border
                ; k++
        )
        {
            final int rowIndex = this.width * k;
            
            for (int j = StarFieldAnalyzer.border
                    ; j < this.width - StarFieldAnalyzer.border
                    ; j++
            )
            {
                final int index = j + rowIndex;
                
                if (this.starMask[index] == 0)
                {
                    continue;
                }
                
                if (this.starIdMap[index] == 0)
                {
                    continue;   
                }

                starPixelCount[this.starIdMap[index] - 1]++;
            }
        }
        
        /**
         * determine number of stars found
         */
        int starCount = 0;
        
        for (int k = 0; k < starPixelCount.length; k++)
        {
            if (starPixelCount[k] > 0)
            {
                starCount++;   
            }
        }
        
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: "
              + this.label
              + ": collecting luminosities of all stars"
              + System.lineSeparator()
              + "3) ANALYSE STARS: "
              + this.label
              + ": Calibrating using "
              + starCount
              + " stars"               
        );
        
        // With pixels on identifiers 1 and 3 but none on 2, n is 2 and starList rows 0 and 2
        // supply the values.
        if (starCount > 0)
        {
            final float[][] starColors = new float[3][starCount];
            
            int u = 0;
            
            for (int k = 0; k < starPixelCount.length; k++)
            {
                if (starPixelCount[k] > 0)
                {
                    starColors[0][u] = this.starList[k][26];
                    starColors[1][u] = this.starList[k][27];
                    starColors[2][u] = this.starList[k][28];   
                    
                    u++;
                }
            }

            ConsolePanel.writeLine(
                    "3) ANALYSE STARS: "
                  + this.label
                  + ": recieved star colors per star"
            );
            
            return starColors;
        }
        else
        {
            ConsolePanel.writeLine(
                    "3) ANALYSE STARS: "
                  + this.label
                  + ": getting star colors per star: no stars found!"       
            );
            
            return null;
        }
    }
    
    /**
     * Returns the latest refineStarList text, or null after clearReport or releaseResources.
     */
    public String getReport()
    {
        return this.report;
    }
    
    public void clearReport()
    {
        this.report = null;
    }
    
    /**
     * Builds three display objects: results[0] is a grey-scale block chart of the 3D PSF grid,
     * results[1] a line chart of the minor and major cross sections, and results[2] a read-only
     * text area with summary values. When data is null the model comes from buildPsfModel;
     * otherwise data must have the same layout. The method relies on values from a refineStarList
     * call that returned true.
     */
    public Object[] createProfileCharts(Object[] data)
    {
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + this.label + ": creating star luminosity profile charts..."
        );
        
        final Object[] results = new Object[3];
        
        final Object[] contents;
        
        if (data == null)
        {
            contents = this.buildPsfModel();
        }
        else
        {
            contents = data;
        }
        
        String tableString =  "Number of stars: " 
                            + this.starCount 
                            + System.getProperty("line.separator")
                            + "FWHM min, max: "
                            + AstroPixelProcessor.decimalFormat.format(this.minFwhm)
                            + " "
                            + AstroPixelProcessor.decimalFormat.format(this.maxFwhm)
                            + System.getProperty("line.separator")
                            + "Quality score: "
                            + AstroPixelProcessor.decimalFormat.format(this.qualityScore)
        ;
        
        JTextArea starInfo = new JTextArea(tableString);
        /** release the reference */
        tableString = null;
        
        starInfo.setFont(AstroPixelProcessor.chartFont);
        starInfo.setBackground(Color.black);
        starInfo.setForeground(Color.white);
        starInfo.setEditable(false);
        results[2] = starInfo;
        starInfo = null;
        
        /**
         * create psf 3d plot
         */
        final String string = null;
        
        final DefaultXYZDataset dataset1 = new DefaultXYZDataset();
        
        // Entries 0 to 2 are nulled once read, so an array passed in as data is emptied and cannot
        // feed a second call.
        final double[][] psf = (double[][]) contents[0];
        /** release the reference */
        contents[0] = null;
        
        dataset1.addSeries("", psf);
        
        // The axis range is symmetric about the first grid x. A first x of −5.0 gives −(int)5.0 =
        // −5 to 5, and −5.4 is truncated the same way to [−5, 5].
        final Range range = new Range(
                  - (int) -psf[0][0]
                , (int) -psf[0][0]
        );
        
        final NumberAxis xAxis1 = new NumberAxis();
        xAxis1.setTickLabelsVisible(true);
        xAxis1.setTickMarksVisible(true);
        xAxis1.setTickLabelPaint(Color.white);
        xAxis1.setRange(range);
        xAxis1.setLabelFont(AstroPixelProcessor.chartFont);
        xAxis1.setLabel("x distance (pixels)");
        xAxis1.setLabelPaint(Color.white);
        
        final NumberAxis yAxis1 = new NumberAxis();
        yAxis1.setTickLabelsVisible(true);
        yAxis1.setTickMarksVisible(true);
        yAxis1.setTickLabelPaint(Color.white);
        yAxis1.setLabelFont(AstroPixelProcessor.chartFont);
        yAxis1.setRange(range);
        yAxis1.setLabel("y distance (pixels)");
        yAxis1.setLabelPaint(Color.white);
        // Inverted so that y grows downward, as in an image.
        yAxis1.setInverted(true);
        
        final XYBlockRenderer r1 = new XYBlockRenderer();
        // A scale from 0 to 1 matches the model grid, whose peak before dimming is 1 at the
        // centre.
        final PaintScale ps1 = new GrayPaintScale(0d, 1d);
        r1.setPaintScale(ps1);
        
        final XYPlot plot1 = new XYPlot(dataset1, xAxis1, yAxis1, r1);
        plot1.setBackgroundPaint(Color.black);
        
        final JFreeChart chart1 = new JFreeChart(string, plot1);
        
        TextTitle title = new TextTitle("PSF contour map",AstroPixelProcessor.chartFont);
        title.setPaint(Color.white);
        title.setFont(AstroPixelProcessor.chartFont);
        chart1.setTitle(title);
        
        title = null;
        
        chart1.removeLegend();
        
        chart1.setBackgroundPaint(Color.black);
        
        results[0] = chart1;
        
        /**
         * create cross sections plot
         */
        final DefaultTableXYDataset dataset2 = new DefaultTableXYDataset();
        final XYSeries series1 = new XYSeries(
                  " min FWHM "
                , false
                , false
        );
        final XYSeries series2 = new XYSeries(
                  " max FWHM "
                , false
                , false
        );
        
        final float[][] min = (float[][]) contents[1];
        /** release the reference */
        contents[1] = null;
        
        for (int k = 0; k < min[0].length; k++)
        {
            series1.add(min[0][k], min[1][k]);
        }
        
        dataset2.addSeries(series1);
        
        final float[][] max = (float[][]) contents[2];
        /** release the reference */
        contents[2] = null;
        
        for (int k = 0; k < max[0].length; k++)
        {
            series2.add(max[0][k], max[1][k]);
        }
        
        // Same symmetric truncation as above, applied to the first cross-section x.
        final Range range2 = new Range(
                  - (int) -max[0][0]
                , (int) -max[0][0]
        );
        
        dataset2.addSeries(series2);
                
        final JFreeChart chart2 = ChartFactory.createXYLineChart(
                  null
                , "radial distance (pixels)"
                , "normalized PSF"
                , dataset2
                , PlotOrientation.VERTICAL
                , true //legend
                , false //tooltips
                , false
        );
        
        title = new TextTitle("PSF cross sections", AstroPixelProcessor.chartFont);
        title.setPaint(Color.white);
        title.setFont(AstroPixelProcessor.chartFont);
        chart2.setTitle(title);
        title = null;
        
        chart2.getLegend().setItemFont(AstroPixelProcessor.chartFont);
        chart2.getLegend().setBackgroundPaint(Color.black);
        chart2.getLegend().setItemPaint(Color.white);
        
        chart2.setBackgroundPaint(Color.black);
        chart2.setTextAntiAlias(true);
        chart2.setAntiAlias(true);
        
        final XYPlot xyplot = chart2.getXYPlot();
        xyplot.setBackgroundPaint(Color.black);
        
        // The upper bound is the peak of the minor-sigma curve, 1/(2πσ²), plus 0.005 of headroom.
        // For σ = 1 this is 0.159 + 0.005 = 0.164, and because the minor curve is the taller one,
        // both curves fit.
        final float rangeMax = (float) (
                  1d /
                ( 
                2f 
                * Math.PI
                * this.minorSigma 
                * this.minorSigma
                )
                + 0.005
        );
        
        ValueAxis valueAxis = xyplot.getRangeAxis();
        valueAxis.setAxisLinePaint(Color.white);
        valueAxis.setTickLabelFont(AstroPixelProcessor.chartFont);
        valueAxis.setTickLabelPaint(Color.white);
        valueAxis.setRange(new Range(0d, rangeMax));
        valueAxis.setLabelPaint(Color.white);
        valueAxis.setLabelFont(AstroPixelProcessor.chartFont);
        
        valueAxis = xyplot.getDomainAxis();
        valueAxis.setTickLabelFont(AstroPixelProcessor.chartFont);
        valueAxis.setTickLabelPaint(Color.white);
        valueAxis.setAxisLinePaint(Color.white);
        valueAxis.setRange(range2);
        valueAxis.setLabelPaint(Color.white);    
        valueAxis.setLabelFont(AstroPixelProcessor.chartFont);    
        
        results[1] = chart2;
        
        return results;
    }
    
    /**
     * Builds the chart data from the median star shape. contents[1] and contents[2] hold x and
     * value rows for Gaussian cross sections along the minor and major sigma, and contents[0]
     * holds a 3×N grid of x, y and intensity for a rotated elliptical Gaussian. The grid is dimmed
     * into a dark ring at half maximum and darker lines near the axes.
     */
    public Object[] buildPsfModel()
    {
        final Object[] contents = new Object[3];
        
        /**
         * create psf model
         */
        float radius = Math.round(1.25 * this.maxFwhm);
        if (radius < 3)
        {
            radius = 3f;   
        }
        final int pixelNumber = (int) (radius * 2f + 1);
        
        /**
         * for min and max fwhm
         */
        final float zoom = 999 / (pixelNumber - 1);
        final int arrayLength1 = (int) ((pixelNumber - 1) * zoom + 1);
        final int arrayLength2 = arrayLength1 * arrayLength1;
        final float[][] min = new float[2][arrayLength1];
        final float[][] max = new float[2][arrayLength1]; 
        
        for (int k = 0; k < arrayLength1; k++)
        {
            min[0][k]
                = max[0][k]
                = -radius + k / zoom;
            
            // Each curve has the 2D normal density's central height 1/(2πσ²) times exp(−x²/2σ²),
            // so the minor curve peaks higher and each curve falls to exp(−0.5) ≈ 0.607 of its
            // peak at x = σ.
            min[1][k]
                = (float) (
                  (1d / (2f * Math.PI * this.minorSigma * this.minorSigma))
                * Math.exp(
                    -(1d / 2d)
                    * (min[0][k] / minorSigma) * (min[0][k] / minorSigma)
                )     
                );
            
            max[1][k]
                = (float) (
                  (1d / (2f * Math.PI * this.majorSigma * this.majorSigma))
                * Math.exp(
                    -(1d / 2d)
                  * (max[0][k] / majorSigma) * (max[0][k] / majorSigma)
                )       
                );
        }
        
        contents[1] = min;
        contents[2] = max;
        
        /**
         * for 3D version
         */
        final double plateau = 0.5;
        
        final double plateUpperLimit1 = plateau * 0.9;
        final double plateUpperLimit2 = plateau * 1.1;
        // A radius of 5 dims a band 0.25 pixel wide on each side of the centre lines.
        final double flatteningDistance = radius / (double) 20;
        
        // Keeps the grid under 100,000 points. A radius of 5 gives a zoom2 of about 31.52, 157·2+1
        // = 315 points per side and 99,225 points in all, spaced about 0.032 pixel apart.
        final float zoom2 = (float) (
                  (Math.sqrt(100_000d) - 1d)
                / 2d / radius
        );
        
        final int pixelNumber2 = (int) (radius * zoom2) * 2 + 1;
        
        final double[][] func = new double[3][pixelNumber2 * pixelNumber2];

        // The Gaussian is centred at (0.5, 0.5) in plot coordinates rather than at the origin.
        final double centerX = 0.5;
        final double centerY = 0.5;
                
        final double cosThetaSquared = Math.cos(this.medianTheta) * Math.cos(this.medianTheta);
        final double sinThetaSquared = Math.sin(this.medianTheta) * Math.sin(this.medianTheta);
        final double sin2Theta = Math.sin(2 * this.medianTheta);
        
        // These are the coefficients of exp(−(A·dx² + B·dx·dy + C·dy²)) for an ellipse with sigmas
        // medianSigmaX and medianSigmaY turned by medianTheta. With theta 0, A = 1/(2σx²), B = 0
        // and C = 1/(2σy²).
        final double coefficientA
                = cosThetaSquared / (2d * this.medianSigmaX * this.medianSigmaX)
                + sinThetaSquared / (2d * this.medianSigmaY * this.medianSigmaY);
        final double coefficientB
                = 2d * (-(sin2Theta / (4d * this.medianSigmaX * this.medianSigmaX))
                + sin2Theta / (4d * this.medianSigmaY * this.medianSigmaY)
                );
        final double coefficientC
                = sinThetaSquared / (2d * this.medianSigmaX * this.medianSigmaX)
                + cosThetaSquared / (2d * this.medianSigmaY * this.medianSigmaY);
        
        int index;
        int rowIndex;
        
        double dY;
        double z;
        double xZ;
        double intensity;
        
        for (int j = 0; j < pixelNumber2; j++)
        {
            rowIndex = j * pixelNumber2;
            
            final float y = (-radius * zoom2 + j) / zoom2;

            dY = y - centerY;

            // The y term depends only on the row, so it is computed once per row.
            z = coefficientC * dY * dY;
            
            for (int k = 0; k < pixelNumber2; k++)
            {
                index = k + rowIndex;

                final float x = (-radius * zoom2 + k) / zoom2;

                func[0][index] = x;
                func[1][index] = y;

                final double dX = x - centerX;

                final double xY = coefficientB * dY * dX;    

                xZ = coefficientA * dX * dX;

                intensity = (1d 
                        * Math.exp(-(xZ + xY + z))
                );
                
                func[2][index] = intensity;
               
                /**
                 * dim the values just below and above the plateau level
                 */
                if (func[2][index] >= plateUpperLimit1 
                && func[2][index] <= plateau)
                {
                    func[2][index] = func[2][index]
                        * (
                                1d - 5d * ((func[2][index]
                                        - plateUpperLimit1)
                                        / func[2][index]
                                )
                          )
                    ;
                }
                else if (func[2][index] > plateau)
                {
                    if (func[2][index] <= plateUpperLimit2)
                    {
                        func[2][index] = func[2][index]
                            * (
                                    1d - 5d * ((plateUpperLimit2
                                        - func[2][index])
                                        / func[2][index]
                                    )
                              )
                        ;
                    }
                }

                /**
                 * dim the contour close to the x and y axes
                 */

                /**
                 * for negative y side
                 */
                if (dY >= -flatteningDistance && dY < 0d)
                {
                    func[2][index] = func[2][index]
                        * (
                                1d - 0.33d * ((flatteningDistance
                                        + dY)
                                        / flatteningDistance 
                                )
                          )
                    ;
                }

                /**
                 * for positive y side
                 */
                else if ((dY >= 0d) && (dY <= flatteningDistance))
                {
                   func[2][index] = func[2][index]
                       * (
                               1d - 0.33d * ((flatteningDistance
                                       - dY)
                                       / flatteningDistance
                               )
                         )
                    ;
                }

                /**
                 * for negative x side
                 */
                if (dX >= -flatteningDistance && dX < 0d)
                {
                    func[2][index] = func[2][index] 
                        * (
                                1d - 0.33d * ((flatteningDistance
                                        + dX)
                                        / flatteningDistance
                                )
                          )
                    ;
                }

                /**
                 * for positive x side
                 */
                else if ((dX >= 0d) && (dX <= flatteningDistance))
                {
                   func[2][index] = func[2][index] 
                       * (
                               1d - 0.33d * ((flatteningDistance
                                       - dX)
                                       / flatteningDistance
                               )
                         )   
                   ;
                }
            }
        } 
        
        contents[0] = func;
        
        return contents;
    }
    
    /**
     * Renders an image in which each star in starDetails becomes an elliptical patch of its
     * luminosity above background, and every other pixel is 0. For each star, a rotated Gaussian
     * with tripled sigmas selects the pixels where it exceeds 0.1 inside a square of ±3 FWHM. A
     * first pass finds the star's largest clamped excess near its centre, and a second writes
     * scaled values; the method needs starDetails and a filled luminosity buffer.
     */
    public Object[] createStarMap()
    {
        // Drops the static mask reference for all instances; a later allocateBuffers call
        // recreates it as zeros.
        this.starMask = null;
        
        // Stays 0 wherever no patch lands; where patches overlap, the later star overwrites the
        // earlier one.
        final float[] range = new float[this.width * this.height];
        
        for (int k = 0; k < this.starDetails.length; k++)
        {
            final float x0 = this.starDetails[k][1];
            final float y0 = this.starDetails[k][2];

            final float fwhm;
            if (this.starDetails[k][18] >= this.starDetails[k][19])
            {
                fwhm = this.starDetails[k][18];   
            }
            else
            {
                fwhm = this.starDetails[k][19];   
            }
            
            // With tripled sigmas, exp(−q) > 0.1 needs q < ln 10 ≈ 2.30, reached along an axis at
            // 3σ·√4.6 ≈ 6.4σ. The box reaches 3·FWHM ≈ 7.1σ of the wider axis, so the ellipse fits
            // inside it.
            float limit = 3f;
            float sigmaX = limit * this.starDetails[k][16];
            float sigmaY = limit * this.starDetails[k][17];;
            float theta = this.starDetails[k][20];

            float coefficientA
                    = (float) (
                    (float) (Math.cos(theta) * Math.cos(theta)) / (2d * sigmaX * sigmaX)
                    + (float) (Math.sin(theta) * Math.sin(theta)) / (2d * sigmaY * sigmaY)
                    );
            float coefficientB
                    = (float) (2d * (-((float) Math.sin(2 * theta) / (4d * sigmaX * sigmaX))
                    + (float) Math.sin(2 * theta) / (4d * sigmaY * sigmaY)
                    ));
            float coefficientC
                    = (float) ((float) (Math.sin(theta) * Math.sin(theta)) / (2d * sigmaX * sigmaX)
                    + (float) (Math.cos(theta) * Math.cos(theta)) / (2d * sigmaY * sigmaY)
                    );

            float fwhmX = limit * fwhm;
            float fwhmY = fwhmX;

            // The corners are clamped to the image, and the loops below stop before upperX and
            // upperY.
            int lowerX = (int) Math.ceil(x0 - fwhmX);
            int lowerY = (int) Math.ceil(y0 - fwhmY);
            int upperX = (int) Math.ceil(x0 + fwhmX);
            int upperY = (int) Math.ceil(y0 + fwhmY);

            if (lowerX < 0)
            {
                lowerX = 0;   
            }
            if (lowerY < 0)
            {
                lowerY = 0;   
            }
            if (upperX > this.width - 1)
            {
                upperX = this.width - 1;
            }
            if (upperY > this.height - 1)
            {
                upperY = this.height - 1;
            }

            /**
             * scan the bounded area setting the range array
             * elements for that bounding square, using the elliptical
             * mask to reject points that are outside the star ellipse
             */
            int index;
            int rowIndex; 
            float maxRatio = 0f;
            float ratio;

            /**
             * get max ratio for the range mask for a star
             */
            for (int yPos = lowerY; yPos < upperY; yPos++)
            {
                rowIndex = yPos * this.width;

                float y = yPos - y0;

                float yY = coefficientC * y * y;

                for (int xPos = lowerX; xPos < upperX; xPos++)
                {
                    float x = xPos - x0;

                    float xY = coefficientB * y * x;

                    float xZ = coefficientA * x * x;

                    final float dX = xPos - x0;
                    final float dY = yPos - y0;

                    final float distanceSquared = (dX * dX 
                                                 + dY * dY)
                    ;
                    
                    final double model = 1d 
                            * Math.exp(-(xZ + xY + yY))
                    ;

                    if ((float) model > 0.1)
                    {
                        // The excess over the star's own background (column 6), as a fraction of
                        // the normalizer, clamped to [0, 1].
                        ratio = (this.luminosity[xPos + rowIndex] 
                                - this.starDetails[k][6])
                                / this.normalizer              
                        ;
                                
                        if (ratio > 1f)
                        {
                            ratio = 1f;
                        }
                        else if (ratio < 0.0f)
                        {
                            ratio = 0.0f;
                        }
                        
                        // The squared distance is compared with the FWHM itself, so an FWHM of 4
                        // admits pixels within 2 pixels of the centre.
                        if (distanceSquared < fwhm)
                        {
                            if (ratio > maxRatio)
                            {
                                maxRatio = ratio;     
                            }
                        }
                    }
                }
            }

            /**
             * scale relative to the max ratio and offset by 0.5,
             * so that the central pixels appear white in the
             * subsequent image render
             */
            maxRatio = 5.0f / maxRatio;

            // maxRatio now holds 5 divided by the peak. With a peak of 0.2 the scale is 25, so a
            // pixel with an excess of 0.02 (a tenth of the peak) reaches 0.5 + 0.5 = 1.0, white.
            // Background pixels land at 0.5, and pixels below background darken toward 0.
            for (int yPos = lowerY; yPos < upperY; yPos++)
            {
                rowIndex = yPos * this.width;

                float y = yPos - y0;

                float yY = coefficientC * y * y;

                for (int xPos = lowerX; xPos < upperX; xPos++)
                {
                    float x = xPos - x0;

                    float xY = coefficientB * y * x;

                    float xZ = coefficientA * x * x;

                    final float dX = xPos - x0;
                    final float dY = yPos - y0;

                    final float distanceSquared = (dX * dX 
                                                 + dY * dY)
                    ;
                    
                    final double model = 1d
                        * Math.exp(-(xZ + xY + yY))                    
                    ;
                    
                    if ((float) model > 0.1)
                    {
                        ratio = (maxRatio * (this.luminosity[xPos + rowIndex] 
                                - this.starDetails[k][6])
                                / this.normalizer
                        );

                        ratio += 0.5f;
                        
                        if (ratio > 1f)
                        {
                            ratio = 1f;
                        }
                        else if (ratio < 0.0f)
                        {
                            ratio = 0.0f;
                        }                    

                        range[xPos + rowIndex] = ratio;
                    }
                }
            }
        }

        ConsolePanel.writeLine(
                "3) ANALYSE STARS: "
              + this.label
              + ": creating star map image"    
        );
        
        // The output is a clone of imageData in which only band 0 of the raster receives the
        // rendered values.
        final Object[] results = ImageDataCloner.cloneWithConverter(
                  this.imageData
                , 4
                , false
        );
        
        ((BufferedImage) results[1]).getRaster().setSamples(
                  0
                , 0
                , this.width
                , this.height
                , 0
                , range
        );
        
        results[23] = 1d;
        
        return results;
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller reach later refineStarList
     * and getStarColors calls.
     */
    public float[][] getStarList()
    {
        return this.starList;
    }
    
    /**
     * Packs nine results. Slot 0 holds the star count, 1 the quality, and 2 the minimum FWHM,
     * maximum FWHM and median theta in degrees (−0.2 rad gives about −11.46). Slot 3 holds the
     * live starDetails array, 4 and 5 the image size, and 6 holds true.
     */
    public Object[] getFinalDetails()
    {
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + this.label + ": receiving final details..."
        );
        
        final Object[] objects = new Object[9];
        objects[0] = this.starCount;
        objects[1] = this.qualityScore;
        objects[2] = new float[]{this.minFwhm, this.maxFwhm, (float) (this.medianTheta / (2 * Math.PI) * 360)};
        objects[3] = this.starDetails;
        objects[4] = this.width;
        objects[5] = this.height;
        objects[6] = true;
        objects[7] = null;
        objects[8] = false;
        
        return objects;
    }
    
    /**
     * Keeps the same nine-slot shape, with −1 values and text placeholders. Slot 6 is false, and
     * slot 2 holds two entries, whereas getFinalDetails supplies three.
     */
    public Object[] getEmptyDetails()
    {
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + this.label + ": no final details to receive"
        );
        
        final Object[] objects = new Object[9];
        objects[0] = -1;
        objects[1] = -1f;
        objects[2] = new float[]{-1f, -1f};
        objects[3] = "not available";
        objects[4] = "not available";
        objects[5] = "not available";
        objects[6] = false;
        objects[7] = null;
        objects[8] = false;
        
        return objects;
    }
    
    /**
     * Cancels each pending task with interruption and drops this instance's results. Unless
     * keepBuffers is set, it also drops four of the static buffers; mapBuffer is released only by
     * freeBuffers. Because the buffers are static, any other instance still working on them loses
     * them as well.
     */
    public void releaseResources()
    {
        if (this.psfTask != null)
        {
            this.psfTask.cancel(true);
            this.psfTask = null;
        }
        
        if (this.starListTask != null)
        {
            this.starListTask.cancel(true);
            this.starListTask = null;
        }
        
        if (this.luminosityTask != null)
        {
            this.luminosityTask.cancel(true);
            this.luminosityTask = null;
        }
        
        if (this.channelTask != null)
        {
            this.channelTask.cancel(true);
            this.channelTask = null;
        }
        
        if (this.analysisTask != null)
        {
            this.analysisTask.cancel(true);
            this.analysisTask = null;
        }
        
        if (this.chartTask != null)
        {
            this.chartTask.cancel(true);
            this.chartTask = null;
        }
        
        if (this.pendingStarTask != null)
        {
            this.pendingStarTask.cancel(true);
            this.pendingStarTask = null;
        }
        
        ConsolePanel.writeLine(
                "3) ANALYSE STARS: " + this.label + ": closed"
        );
        
        this.starList = null;
        this.starDetails = null;
        this.report = null;
        this.cachedPsf = null;
        
        /**
         * only clear buffers if caller did not request retention.
         * This allows buffers from a previous image to be reused
         * when the next image has the same dimensions.
         */
        if (!this.keepBuffers)
        {
            this.starMask = null;
            this.starIdMap = null;
            this.workBuffer = null;
            this.luminosity = null;
            // With bufferSize at −1, the next allocateBuffers call takes the size-changed branch
            // and creates fresh arrays for each nulled buffer, keeping mapBuffer if its length
            // still fits.
            StarFieldAnalyzer.bufferSize = -1; // invalidate the recorded size
        }

        this.regionSamples = null;
    }

    /**
     * Allocates the shared buffers if they have not yet been allocated or if
     * the required pixel count has changed.
     *
     * @param size the total pixel count (width × height) for the current image
     */
    private static void allocateBuffers(final int size)
    {
        // When the size changes, each buffer is replaced only if it is null or has a different
        // length; when the size is the same, only null buffers are created. Kept arrays retain old
        // contents and new ones start at zero. A 4000×3000 image needs 12,000,000 elements per
        // buffer, about 240 MB for the five.
        if (size != StarFieldAnalyzer.bufferSize) 
        {
            if (StarFieldAnalyzer.luminosity == null) 
            {
                StarFieldAnalyzer.luminosity = new float[size];
            } 
            else if (StarFieldAnalyzer.luminosity.length != size)
            {
                StarFieldAnalyzer.luminosity = new float[size];
            }

            if (StarFieldAnalyzer.starIdMap == null)
            {
                StarFieldAnalyzer.starIdMap = new int[size];
            } 
            else if (StarFieldAnalyzer.starIdMap.length != size)
            {
                StarFieldAnalyzer.starIdMap = new int[size];
            }

            if (StarFieldAnalyzer.starMask == null)
            {
                StarFieldAnalyzer.starMask = new int[size];
            } 
            else if (StarFieldAnalyzer.starMask.length != size)
            {
                StarFieldAnalyzer.starMask = new int[size];
            }

            if (StarFieldAnalyzer.mapBuffer == null)
            {
                StarFieldAnalyzer.mapBuffer = new float[size];
            } 
            else if (StarFieldAnalyzer.mapBuffer.length != size)
            {
                StarFieldAnalyzer.mapBuffer = new float[size];
            }

            if (StarFieldAnalyzer.workBuffer == null)
            {
                StarFieldAnalyzer.workBuffer = new float[size];
            } 
            else if (StarFieldAnalyzer.workBuffer.length != size)
            {
                StarFieldAnalyzer.workBuffer = new float[size];
            }
        } 
        else 
        {
            if (StarFieldAnalyzer.luminosity == null) 
            {
                StarFieldAnalyzer.luminosity = new float[size];
            }

            if (StarFieldAnalyzer.starIdMap == null)
            {
                StarFieldAnalyzer.starIdMap = new int[size];
            }

            if (StarFieldAnalyzer.starMask == null)
            {
                StarFieldAnalyzer.starMask = new int[size];
            }

            if (StarFieldAnalyzer.mapBuffer == null)
            {
                StarFieldAnalyzer.mapBuffer = new float[size];
            }

            if (StarFieldAnalyzer.workBuffer == null)
            {
                StarFieldAnalyzer.workBuffer = new float[size];
            }
        }

        StarFieldAnalyzer.bufferSize = size;
    }

    /**
     * Releases the shared buffers so that they are eligible for garbage
     * collection.
     */
    public static void freeBuffers()
    {
        // Unlike releaseResources, this also drops mapBuffer, and it affects every instance
        // sharing the buffers.
        StarFieldAnalyzer.luminosity = null;
        StarFieldAnalyzer.starIdMap = null;
        StarFieldAnalyzer.starMask = null;
        StarFieldAnalyzer.workBuffer = null;
        StarFieldAnalyzer.mapBuffer = null;
        StarFieldAnalyzer.bufferSize = -1;
    }
}
