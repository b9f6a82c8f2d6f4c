/*
 * Runs as a background SwingWorker that rewrites the CFA samples in the raster array of a
 * BufferedImage in place, returning that same image or null when cancelled or interrupted.
 * doInBackground calls fixHoles, which first turns the pattern string into sample offsets held in
 * package-private fields. It then cuts the rows into one band per processor and hands each band to
 * a worker for the buffer's data type on the shared executor, along with the trimmed height, the
 * row length in samples, the raw array and this object. It waits on the workers in order, maps
 * worker 0's progress onto its own, and done reports any failure from the background run.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//Fills the CFA holes of the image in place, splitting the rows over one worker per CPU.
//Supports the 2x2 Bayer patterns and the 6x6 patterns.
public class CfaLayout extends SwingWorker<BufferedImage, Void> {

    /**
     * The string that selects the tile layout; fixHoles needs it non-null, and done sets it to
     * null afterwards.
     */
    private String cfaPattern;
    /**
     * Its raster's backing array is what the workers write into, so the image returned by fixHoles
     * is this same object.
     */
    private BufferedImage image;
    /**
     * In each of the four 2x2 branches, pixelTopLeft holds sample 0, pixelTopRight and
     * pixelBottomLeft sample 1, and pixelBottomRight sample 2. The pattern only moves which cell
     * of the 2x2 tile each one lands on, so the names give roles, not positions. Like the other
     * offsets, these fields are package-private and reach each worker through the this reference
     * it is given.
     */
    int pixelBottomLeft = 0, pixelTopLeft = 0, pixelTopRight = 0, pixelBottomRight = 0;
    /**
     * Samples per pixel; it is multiplied into the row length in fixHoles, so every offset counts
     * array elements, not pixels.
     */
    int pixelStride;
    /**
     * The 36 offsets from here to patternOffsetCapO each pick one cell of a 6x6 tile, written as
     * column*pixelStride + row*width + sample. In all three 6x6 branches the twenty offsets F to Y
     * carry sample 1, Z and CapA to CapG carry sample 0, and CapH to CapO carry sample 2, with
     * each of the 36 cells used exactly once.
     */
    int patternOffsetF = 0;
    int patternOffsetG = 0;
    int patternOffsetH = 0;
    int patternOffsetI = 0;
    int patternOffsetJ = 0;
    int patternOffsetK = 0;
    int patternOffsetL = 0;
    int patternOffsetM = 0;
    int patternOffsetN = 0;
    int patternOffsetO = 0;
    int patternOffsetP = 0;
    int patternOffsetQ = 0;
    int patternOffsetR = 0;
    int patternOffsetS = 0;
    int patternOffsetT = 0;
    int patternOffsetU = 0;
    int patternOffsetV = 0;
    int patternOffsetW = 0;
    int patternOffsetX = 0;
    int patternOffsetY = 0;
    int patternOffsetZ = 0;
    int patternOffsetCapA = 0;
    int patternOffsetCapB = 0;
    int patternOffsetCapC = 0;
    int patternOffsetCapD = 0;
    int patternOffsetCapE = 0;
    int patternOffsetCapF = 0;
    int patternOffsetCapG = 0;
    int patternOffsetCapH = 0;
    int patternOffsetCapI = 0;
    int patternOffsetCapJ = 0;
    int patternOffsetCapK = 0;
    int patternOffsetCapL = 0;
    int patternOffsetCapM = 0;
    int patternOffsetCapN = 0;
    int patternOffsetCapO = 0;
    
    /**
     * Set in fixHoles before any worker is created, so it tells which family of offsets was filled
     * on this run.
     */
    boolean sixBySixPattern;

    /**
     * Only stores its arguments; the image size and the processor count are read when fixHoles
     * runs.
     */
    public CfaLayout(
            String cfaPattern,
            BufferedImage image,
            int pixelStride
    ) {
        this.cfaPattern = cfaPattern;
        this.image = image;
        this.pixelStride = pixelStride;
    }

    /**
     * Returns image once all bands finish, or null as soon as cancellation or interruption is
     * seen. A buffer data type outside the six handled below starts no workers and returns the
     * image unchanged at progress 100.
     */
    protected BufferedImage fixHoles() {

        if (isCancelled()) {
            return null;
        }
        // Each setProgress fires a property change that SwingWorker delivers on the event thread,
        // so listeners can follow the stages 1, 5, 5 to 95 and 100.
        setProgress(1);

        // Also the number of bands and workers; it must be at least 1, since height is divided by
        // it below.
        int CPUCount = AstroPixelProcessor.noProcAvailable;
        // Row length in array elements: a 1000-pixel row with pixelStride 3 gives 3000, so the
        // sample directly below index k is at k + 3000. The offsets assume rows lie back to back
        // in the array.
        int width = image.getSampleModel().getWidth() * pixelStride;
        int height = image.getSampleModel().getHeight();

        int patternArrayRows = 0;
        sixBySixPattern = false;
        // Strings containing neither GGGG nor GBRGGBGR take the 2x2 branch; each of the three
        // 16-letter strings handled in the else branch contains one of them.
        if (!cfaPattern.contains("GGGG") && !cfaPattern.contains("GBRGGBGR")) {

            // Traced with pixelStride 3 and width 3000: 0 is column 0 row 0 sample 0, 4 is column
            // 1 row 0 sample 1, 3001 is column 0 row 1 sample 1, and 3005 is column 1 row 1 sample
            // 2. A 2x2 string matching none of the four branches leaves these fields at their
            // prior values, 0 on a first run.
            if (cfaPattern.equals("RGGB")) {
                pixelTopLeft = 0;
                pixelTopRight = pixelStride + 1;
                pixelBottomLeft = width + 1;
                pixelBottomRight = width + pixelStride + 2;
            } else if (cfaPattern.equals("GBRG")) {
                pixelTopLeft = width;
                pixelTopRight = width + pixelStride + 1;
                pixelBottomLeft = 1;
                pixelBottomRight = pixelStride + 2;
            } else if (cfaPattern.equals("BGGR")) {
                pixelTopLeft = width + pixelStride;
                pixelTopRight = width + 1;
                pixelBottomLeft = pixelStride + 1;
                pixelBottomRight = 2;
            } else if (cfaPattern.equals("GRBG")) {
                pixelTopLeft = pixelStride;
                pixelTopRight = 1;
                pixelBottomLeft = width + pixelStride + 1;
                pixelBottomRight = width + 2;
            }
            // Drops an odd last row so only whole 2-row periods are handed out; 1001 rows become
            // 1000.
            if (height % 2 == 1) {
                height--;
            }
            // The +1 and the round-up make the bands cover at least height rows. 1000 rows on 8
            // processors give 125 + 1 = 126, already even, so the bands are 0-126 through 882-1008
            // and the last end passes height; each worker also receives height itself.
            patternArrayRows = (height / CPUCount) + 1;
            //keep every row band aligned to the 2-row pattern
            if (patternArrayRows % 2 != 0) {
                patternArrayRows++;
            }
        } else {

            // Each branch below fills all 36 tile offsets. A string containing GGGG or GBRGGBGR
            // that matches none of the three leaves the offsets at their prior values.
            sixBySixPattern = true;
            if (cfaPattern.equals("RBGGGGBRGGGGRBGG")) {
                // Decoded as column 4, row 5, sample 1 of the tile; every offset in these branches
                // reads the same way.
                patternOffsetF = 4 * pixelStride + 5 * width + 1;
                patternOffsetG = 5 * width + 1;
                patternOffsetH = (1 * pixelStride) + (5 * width) + 1;
                patternOffsetI = (3 * pixelStride) + (5 * width) + 1;
                patternOffsetJ = (5 * pixelStride) + 1;
                patternOffsetK = 2 * pixelStride + 1;
                patternOffsetL = (4 * pixelStride) + (1 * width) + 1;
                patternOffsetM = (1 * width) + 1;
                patternOffsetN = (1 * pixelStride) + (1 * width) + 1;
                patternOffsetO = (3 * pixelStride) + (1 * width) + 1;
                patternOffsetP = (4 * pixelStride) + (2 * width) + 1;
                patternOffsetQ = (2 * width) + 1;
                patternOffsetR = (1 * pixelStride) + (2 * width) + 1;
                patternOffsetS = (3 * pixelStride) + (2 * width) + 1;
                patternOffsetT = (5 * pixelStride) + (3 * width) + 1;
                patternOffsetU = (2 * pixelStride) + (3 * width) + 1;
                patternOffsetV = (4 * pixelStride) + (4 * width) + 1;
                patternOffsetW = (4 * width) + 1;
                patternOffsetX = (1 * pixelStride) + (4 * width) + 1;
                patternOffsetY = (3 * pixelStride) + (4 * width) + 1;
                patternOffsetZ = (2 * pixelStride) + (5 * width);
                patternOffsetCapA = 4 * pixelStride;
                patternOffsetCapB = 0;
                patternOffsetCapC = (2 * pixelStride) + (1 * width);
                patternOffsetCapD = (5 * pixelStride) + (2 * width);
                patternOffsetCapE = (1 * pixelStride) + (3 * width);
                patternOffsetCapF = (3 * pixelStride) + (3 * width);
                patternOffsetCapG = (5 * pixelStride) + (4 * width);
                patternOffsetCapH = (5 * pixelStride) + (5 * width) + 2;
                patternOffsetCapI = (1 * pixelStride) + 2;
                patternOffsetCapJ = (3 * pixelStride) + 2;
                patternOffsetCapK = (5 * pixelStride) + (1 * width) + 2;
                patternOffsetCapL = (2 * pixelStride) + (2 * width) + 2;
                patternOffsetCapM = (4 * pixelStride) + (3 * width) + 2;
                patternOffsetCapN = (3 * width) + 2;
                patternOffsetCapO = (2 * pixelStride) + (4 * width) + 2;
            } else if (cfaPattern.equals("GBRGGBGRBGGRGBRG")) {

                patternOffsetF = 1;
                patternOffsetG = (2 * pixelStride) + 1;
                patternOffsetH = (3 * pixelStride) + 1;
                patternOffsetI = (5 * pixelStride) + 1;
                patternOffsetJ = (1 * pixelStride) + (1 * width) + 1;
                patternOffsetK = (4 * pixelStride) + (1 * width) + 1;
                patternOffsetL = 0 + (2 * width) + 1;
                patternOffsetM = (2 * pixelStride) + (2 * width) + 1;
                patternOffsetN = (3 * pixelStride) + (2 * width) + 1;
                patternOffsetO = (5 * pixelStride) + (2 * width) + 1;
                patternOffsetP = 0 + (3 * width) + 1;
                patternOffsetQ = (2 * pixelStride) + (3 * width) + 1;
                patternOffsetR = (3 * pixelStride) + (3 * width) + 1;
                patternOffsetS = (5 * pixelStride) + (3 * width) + 1;
                patternOffsetT = (1 * pixelStride) + (4 * width) + 1;
                patternOffsetU = (4 * pixelStride) + (4 * width) + 1;
                patternOffsetV = 0 + (5 * width) + 1;
                patternOffsetW = (2 * pixelStride) + (5 * width) + 1;
                patternOffsetX = (3 * pixelStride) + (5 * width) + 1;
                patternOffsetY = (5 * pixelStride) + (5 * width) + 1;
                patternOffsetZ = (4 * pixelStride);
                patternOffsetCapA = 1 * width;
                patternOffsetCapB = (2 * pixelStride) + (1 * width);
                patternOffsetCapC = (4 * pixelStride) + (2 * width);
                patternOffsetCapD = (1 * pixelStride) + (3 * width);
                patternOffsetCapE = (3 * pixelStride) + (4 * width);
                patternOffsetCapF = (5 * pixelStride) + (4 * width);
                patternOffsetCapG = (1 * pixelStride) + (5 * width);
                patternOffsetCapH = (1 * pixelStride) + 2;
                patternOffsetCapI = (3 * pixelStride) + (1 * width) + 2;
                patternOffsetCapJ = (5 * pixelStride) + (1 * width) + 2;
                patternOffsetCapK = (1 * pixelStride) + (2 * width) + 2;
                patternOffsetCapL = (4 * pixelStride) + (3 * width) + 2;
                patternOffsetCapM = 0 + (4 * width) + 2;
                patternOffsetCapN = (2 * pixelStride) + (4 * width) + 2;
                patternOffsetCapO = (4 * pixelStride) + (5 * width) + 2;
            } else if (cfaPattern.equals("GGGGBRGGGGRBGGGG")) {
                patternOffsetF = 4 * pixelStride + 4 * width + 1;
                patternOffsetG = 4 * width + 1;
                patternOffsetH = (1 * pixelStride) + (4 * width) + 1;
                patternOffsetI = (3 * pixelStride) + (4 * width) + 1;
                patternOffsetJ = (5 * pixelStride) + (5 * width) + 1;
                patternOffsetK = (2 * pixelStride) + (5 * width) + 1;
                patternOffsetL = (4 * pixelStride) + 1;
                patternOffsetM = 1;
                patternOffsetN = (1 * pixelStride) + 1;
                patternOffsetO = (3 * pixelStride) + 1;
                patternOffsetP = (4 * pixelStride) + (1 * width) + 1;
                patternOffsetQ = 1 * width + 1;
                patternOffsetR = (1 * pixelStride) + (1 * width) + 1;
                patternOffsetS = (3 * pixelStride) + (1 * width) + 1;
                patternOffsetT = (5 * pixelStride) + (2 * width) + 1;
                patternOffsetU = (2 * pixelStride) + (2 * width) + 1;
                patternOffsetV = (4 * pixelStride) + (3 * width) + 1;
                patternOffsetW = (3 * width) + 1;
                patternOffsetX = (1 * pixelStride) + (3 * width) + 1;
                patternOffsetY = (3 * pixelStride) + (3 * width) + 1;
                patternOffsetZ = (2 * pixelStride) + (4 * width);
                patternOffsetCapA = (4 * pixelStride) + (5 * width);
                patternOffsetCapB = (5 * width);
                patternOffsetCapC = (2 * pixelStride);
                patternOffsetCapD = (5 * pixelStride) + (1 * width);
                patternOffsetCapE = (1 * pixelStride) + (2 * width);
                patternOffsetCapF = (3 * pixelStride) + (2 * width);
                patternOffsetCapG = (5 * pixelStride) + (3 * width);
                patternOffsetCapH = (5 * pixelStride) + (4 * width) + 2;
                patternOffsetCapI = (1 * pixelStride) + (5 * width) + 2;
                patternOffsetCapJ = (3 * pixelStride) + (5 * width) + 2;
                patternOffsetCapK = (5 * pixelStride) + 2;
                patternOffsetCapL = (2 * pixelStride) + (1 * width) + 2;
                patternOffsetCapM = (4 * pixelStride) + (2 * width) + 2;
                patternOffsetCapN = (2 * width) + 2;
                patternOffsetCapO = (2 * pixelStride) + (3 * width) + 2;
            }
            // Trims to whole 6-row periods: 4000 rows lose 4000 % 6 = 4 and become 3996.
            if (height % 6 != 0) {
                height = height - height % 6;
            }
            // Same rounding as the 2x2 case: 3996 rows on 8 processors give 499 + 1 = 500, and 500
            // % 6 = 2 adds 4 to make 504, so the bands are 0-504 through 3528-4032.
            patternArrayRows = (height / CPUCount) + 1;
            //keep every row band aligned to the 6-row pattern
            if (patternArrayRows % 6 != 0) {
                patternArrayRows += (6 - patternArrayRows % 6);
            }
        }
        //create a 2-D array holding where to start and where to stop for each 1-D pattern array
        int patternArray[][] = new int[CPUCount][2];
        // Band i spans rows from i*patternArrayRows up to but not including
        // (i+1)*patternArrayRows; the bands touch without overlapping, so no row is handed to two
        // workers.
        for (int i = 0; i < CPUCount; i++) {
            patternArray[i][0] = i * patternArrayRows;
            patternArray[i][1] = (i * patternArrayRows) + patternArrayRows;
        }
        
        //create variables for holding image data
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();
        // Read once here; each branch below casts the buffer to the class matching its type code,
        // so the code and the cast must stay paired.
        int imageType = dataBuffer.getDataType();
        if (isCancelled()) {
            return null;
        }
        // Setup ends at 5; the worker phase fills 5 to 95, and 100 is set only after every band
        // has finished.
        setProgress(5);
        if (imageType == DataBuffer.TYPE_BYTE) {
            // getData returns the raster's own array rather than a copy, so the workers write
            // straight into image.
            byte pixelData[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

            //Call all the workers that will change each CFA pixel in the image to the correct value.
            FixByteCFAHolesWorker byteCFA_Fixxer[] = new FixByteCFAHolesWorker[CPUCount];
            // All workers are submitted before any is waited on, so the bands run at the same time
            // on one shared array, each on its own rows.
            for (int i = 0; i < CPUCount; i++) {
                // Each worker gets its band's start and end rows, the trimmed height, the row
                // length in elements, the array and this object for the pattern offsets.
                byteCFA_Fixxer[i] = new FixByteCFAHolesWorker(this, patternArray[i][0], patternArray[i][1], height, width, pixelData);
                AstroPixelProcessor.primaryExecutor.submit(byteCFA_Fixxer[i]);
            }
            //check if each worker is complete at an interval of 1ms
            for (int i = 0; i < CPUCount; i++) {
                // Workers are awaited in index order, so a later worker's failure is only seen
                // after every earlier worker is done.
                while (!byteCFA_Fixxer[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // An interrupted sleep cancels every unfinished worker with interruption
                        // and returns null without cancelling this task. isCancelled then stays
                        // false, and done receives null without an error.
                        if (byteCFA_Fixxer != null) {//if not null, null out all individually
                            for (int j = 0; j < CPUCount; j++) {
                                if (byteCFA_Fixxer[j] != null) {
                                    if (!byteCFA_Fixxer[j].isDone()) {
                                        byteCFA_Fixxer[j].cancel(true);
                                    }
                                    byteCFA_Fixxer[j] = null;
                                }
                            }
                            byteCFA_Fixxer = null;
                        }
                        return null;
                    }
                    // Only worker 0 drives the bar. If it reports 0 to 100, progress 50 shows as 5
                    // + 0.90*50 = 50, and the top of the range is 95.
                    if (i == 0) {
                        setProgress((int) (5 + 0.90 * byteCFA_Fixxer[i].getProgress()));
                    }
                }
                try {
                    // get rethrows the worker's own outcome: an ExecutionException shows the error
                    // dialog, and any failure, interruption or cancellation cancels this task so
                    // the check below stops the remaining workers.
                    byteCFA_Fixxer[i].get();
                    byteCFA_Fixxer[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("FixByteCFAHolesWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                // This also catches a cancel that came from outside, such as a user cancelling
                // this SwingWorker, between one worker and the next.
                if (isCancelled()) {
                    if (byteCFA_Fixxer != null) {//if not null, null out all individually
                        for (int j = 0; j < CPUCount; j++) {
                            if (byteCFA_Fixxer[j] != null) {
                                if (!byteCFA_Fixxer[j].isDone()) {
                                    byteCFA_Fixxer[j].cancel(true);
                                }
                                byteCFA_Fixxer[j] = null;
                            }
                        }
                        byteCFA_Fixxer = null;
                    }
                    return null;
                }
            }
            // Clearing the locals releases the worker objects and the array reference once all
            // bands are complete.
            byteCFA_Fixxer = null;
            pixelData = null;
        } else if (imageType == DataBuffer.TYPE_USHORT) {
            short[] pixelData = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();

            //Call all the workers that will change each CFA pixel in the image to the correct value.
            FixShortCfaHolesWorker shortCFA_Fixxer[] = new FixShortCfaHolesWorker[CPUCount];
            for (int i = 0; i < CPUCount; i++) {
                shortCFA_Fixxer[i] = new FixShortCfaHolesWorker(this, patternArray[i][0], patternArray[i][1], height, width, pixelData);
                AstroPixelProcessor.primaryExecutor.submit(shortCFA_Fixxer[i]);
            }
            //check if each worker is complete at an interval of 1ms
            for (int i = 0; i < CPUCount; i++) {
                while (!shortCFA_Fixxer[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (shortCFA_Fixxer != null) {//if not null, null out all individually
                            for (int j = 0; j < CPUCount; j++) {
                                if (shortCFA_Fixxer[j] != null) {
                                    if (!shortCFA_Fixxer[j].isDone()) {
                                        shortCFA_Fixxer[j].cancel(true);
                                    }
                                    shortCFA_Fixxer[j] = null;
                                }
                            }
                            shortCFA_Fixxer = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (5 + 0.90 * shortCFA_Fixxer[i].getProgress()));
                    }
                }
                try {
                    shortCFA_Fixxer[i].get();
                    shortCFA_Fixxer[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("FixShortCFAHolesWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (shortCFA_Fixxer != null) {//if not null, null out all individually
                        for (int j = 0; j < CPUCount; j++) {
                            if (shortCFA_Fixxer[j] != null) {
                                if (!shortCFA_Fixxer[j].isDone()) {
                                    shortCFA_Fixxer[j].cancel(true);
                                }
                                shortCFA_Fixxer[j] = null;
                            }
                        }
                        shortCFA_Fixxer = null;
                    }
                    return null;
                }
            }
            shortCFA_Fixxer = null;
            pixelData = null;
        } else if (imageType == DataBuffer.TYPE_SHORT) {
            short[] pixelData = ((DataBufferShort) image.getRaster().getDataBuffer()).getData();

            //Call all the workers that will change each CFA pixel in the image to the correct value.
            FixShortCfaHolesWorker shortCFA_Fixxer[] = new FixShortCfaHolesWorker[CPUCount];
            for (int i = 0; i < CPUCount; i++) {
                shortCFA_Fixxer[i] = new FixShortCfaHolesWorker(this, patternArray[i][0], patternArray[i][1], height, width, pixelData);
                AstroPixelProcessor.primaryExecutor.submit(shortCFA_Fixxer[i]);
            }
            //check if each worker is complete at an interval of 1ms
            for (int i = 0; i < CPUCount; i++) {
                while (!shortCFA_Fixxer[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (shortCFA_Fixxer != null) {//if not null, null out all individually
                            for (int j = 0; j < CPUCount; j++) {
                                if (shortCFA_Fixxer[j] != null) {
                                    if (!shortCFA_Fixxer[j].isDone()) {
                                        shortCFA_Fixxer[j].cancel(true);
                                    }
                                    shortCFA_Fixxer[j] = null;
                                }
                            }
                            shortCFA_Fixxer = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (5 + 0.90 * shortCFA_Fixxer[i].getProgress()));
                    }
                }
                try {
                    shortCFA_Fixxer[i].get();
                    shortCFA_Fixxer[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("FixShortCFAHolesWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (shortCFA_Fixxer != null) {//if not null, null out all individually
                        for (int j = 0; j < CPUCount; j++) {
                            if (shortCFA_Fixxer[j] != null) {
                                if (!shortCFA_Fixxer[j].isDone()) {
                                    shortCFA_Fixxer[j].cancel(true);
                                }
                                shortCFA_Fixxer[j] = null;
                            }
                        }
                        shortCFA_Fixxer = null;
                    }
                    return null;
                }
            }
            shortCFA_Fixxer = null;
            pixelData = null;

        } else if (imageType == DataBuffer.TYPE_INT) {
            // Integer, float and double buffers repeat the same banding, polling, progress and
            // cancellation steps, each with its own worker class and array type.
            int[] pixelData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

            //Call all the workers that will change each CFA pixel in the image to the correct value.
            FixIntCFAHolesWorker intCFA_Fixxer[] = new FixIntCFAHolesWorker[CPUCount];
            for (int i = 0; i < CPUCount; i++) {
                intCFA_Fixxer[i] = new FixIntCFAHolesWorker(this, patternArray[i][0], patternArray[i][1], height, width, pixelData);
                AstroPixelProcessor.primaryExecutor.submit(intCFA_Fixxer[i]);
            }
            //check if each worker is complete at an interval of 1ms
            for (int i = 0; i < CPUCount; i++) {
                while (!intCFA_Fixxer[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (intCFA_Fixxer != null) {//if not null, null out all individually
                            for (int j = 0; j < CPUCount; j++) {
                                if (intCFA_Fixxer[j] != null) {
                                    if (!intCFA_Fixxer[j].isDone()) {
                                        intCFA_Fixxer[j].cancel(true);
                                    }
                                    intCFA_Fixxer[j] = null;
                                }
                            }
                            intCFA_Fixxer = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (5 + 0.90 * intCFA_Fixxer[i].getProgress()));
                    }
                }
                try {
                    intCFA_Fixxer[i].get();
                    intCFA_Fixxer[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("FixIntCFAHolesWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (intCFA_Fixxer != null) {//if not null, null out all individually
                        for (int j = 0; j < CPUCount; j++) {
                            if (intCFA_Fixxer[j] != null) {
                                if (!intCFA_Fixxer[j].isDone()) {
                                    intCFA_Fixxer[j].cancel(true);
                                }
                                intCFA_Fixxer[j] = null;
                            }
                        }
                        intCFA_Fixxer = null;
                    }
                    return null;
                }
            }
            intCFA_Fixxer = null;
            pixelData = null;
        } else if (imageType == DataBuffer.TYPE_FLOAT) {
            float[] pixelData = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();

            //Call all the workers that will change each CFA pixel in the image to the correct value.
            FixFloatCFAHolesWorker floatCFA_Fixxer[] = new FixFloatCFAHolesWorker[CPUCount];
            for (int i = 0; i < CPUCount; i++) {
                floatCFA_Fixxer[i] = new FixFloatCFAHolesWorker(this, patternArray[i][0], patternArray[i][1], height, width, pixelData);
                AstroPixelProcessor.primaryExecutor.submit(floatCFA_Fixxer[i]);
            }
            //check if each worker is complete at an interval of 1ms
            for (int i = 0; i < CPUCount; i++) {
                while (!floatCFA_Fixxer[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (floatCFA_Fixxer != null) {//if not null, null out all individually
                            for (int j = 0; j < CPUCount; j++) {
                                if (floatCFA_Fixxer[j] != null) {
                                    if (!floatCFA_Fixxer[j].isDone()) {
                                        floatCFA_Fixxer[j].cancel(true);
                                    }
                                    floatCFA_Fixxer[j] = null;
                                }
                            }
                            floatCFA_Fixxer = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (5 + 0.90 * floatCFA_Fixxer[i].getProgress()));
                    }
                }
                try {
                    floatCFA_Fixxer[i].get();
                    floatCFA_Fixxer[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("FixFloatCFAHolesWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (floatCFA_Fixxer != null) {//if not null, null out all individually
                        for (int j = 0; j < CPUCount; j++) {
                            if (floatCFA_Fixxer[j] != null) {
                                if (!floatCFA_Fixxer[j].isDone()) {
                                    floatCFA_Fixxer[j].cancel(true);
                                }
                                floatCFA_Fixxer[j] = null;
                            }
                        }
                        floatCFA_Fixxer = null;
                    }
                    return null;
                }
            }
            floatCFA_Fixxer = null;
            pixelData = null;
        } else if (imageType == DataBuffer.TYPE_DOUBLE) {
            double[] pixelData = ((DataBufferDouble) image.getRaster().getDataBuffer()).getData();

            //Call all the workers that will change each CFA pixel in the image to the correct value.
            FixDoubleCFAHolesWorker doubleCFA_Fixxer[] = new FixDoubleCFAHolesWorker[CPUCount];
            for (int i = 0; i < CPUCount; i++) {
                doubleCFA_Fixxer[i] = new FixDoubleCFAHolesWorker(this, patternArray[i][0], patternArray[i][1], height, width, pixelData);
                AstroPixelProcessor.primaryExecutor.submit(doubleCFA_Fixxer[i]);
            }
            //check if each worker is complete at an interval of 1ms
            for (int i = 0; i < CPUCount; i++) {
                while (!doubleCFA_Fixxer[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (doubleCFA_Fixxer != null) {//if not null, null out all individually
                            for (int j = 0; j < CPUCount; j++) {
                                if (doubleCFA_Fixxer[j] != null) {
                                    if (!doubleCFA_Fixxer[j].isDone()) {
                                        doubleCFA_Fixxer[j].cancel(true);
                                    }
                                    doubleCFA_Fixxer[j] = null;
                                }
                            }
                            doubleCFA_Fixxer = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (5 + 0.90 * doubleCFA_Fixxer[i].getProgress()));
                    }
                }
                try {
                    doubleCFA_Fixxer[i].get();
                    doubleCFA_Fixxer[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("FixDoubleCFAHolesWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (doubleCFA_Fixxer != null) {//if not null, null out all individually
                        for (int j = 0; j < CPUCount; j++) {
                            if (doubleCFA_Fixxer[j] != null) {
                                if (!doubleCFA_Fixxer[j].isDone()) {
                                    doubleCFA_Fixxer[j].cancel(true);
                                }
                                doubleCFA_Fixxer[j] = null;
                            }
                        }
                        doubleCFA_Fixxer = null;
                    }
                    return null;
                }
            }
            doubleCFA_Fixxer = null;
            pixelData = null;
        }
        // A cancel that arrives after the last worker finished is still caught here, so a
        // cancelled run never reports 100.
        dataBuffer = null;
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return image;
    }

    /**
     * Runs after doInBackground ends. get rethrows any failure from fixHoles wrapped in an
     * ExecutionException, which is shown in the error dialog, while interruption and cancellation
     * are ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("CFAHoleFixxer"));
        } catch (java.util.concurrent.CancellationException ex) {
        }
        // After this the pattern is gone, so calling fixHoles again on this instance would fail at
        // the first contains call.
        cfaPattern = null;
}

    /**
     * Runs fixHoles off the event thread; its image or null becomes the SwingWorker result that
     * done reads.
     */
    @Override
    protected BufferedImage doInBackground() {
        return fixHoles();
    }
}
