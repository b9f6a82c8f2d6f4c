package com.dalrivio.rawConversion;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

/**
 * This class extends SwingWorker to spread the raw values of a 2x2 Bayer CFA over the
 * three-banded pixel array for a range of rows, tracking the largest value.
 */
class BayerCFAWorker extends SwingWorker<Void, Object> {
    /**
     * The first row to convert.
     */
    private int startRow;
    /**
     * The row after the last row to convert.
     */
    private int endRow;
    /**
     * Whether to read the raw values from the next row.
     */
    private boolean shiftRows;
    final LibRawConverter converter;
    

    /**
     * Creates the worker for a range of rows.
     *
     * @param rawConverter    the converter that holds the raw and three-banded pixels
     * @param firstRow        the first row to convert
     * @param lastRow         the row after the last row to convert
     * @param fromNextRow     whether to read the raw values from the next row
     */
    public BayerCFAWorker(LibRawConverter rawConverter, int firstRow, int lastRow, boolean fromNextRow) {

        converter = rawConverter;
        startRow = firstRow;
        endRow = lastRow;
        shiftRows = fromNextRow;
    }
    
    

    /**
     * Copies each raw value into the band given by the 2x2 CFA pattern.
     *
     * @return - null
     */
    protected Void convertRows() {

        int k;
        int rowPos;
        int colPos;
        int roffset;

        for (int j = startRow; j < endRow; j++) {

            // Selects the row of the 2x2 pattern in cfaBandIndices. For example, row 3 and column 4
            // give rowPos 2 and colPos 0, so entry 2 holds the band offset within the pixel.
            rowPos = (j % 2) * 2;
            // roffset starts at the row start in the three-banded array and advances one pixel per
            // raw value. Only the band chosen by the pattern is written, and the other bands are
            // left as they are.
            roffset = j * converter.rowStride;
            k = j * converter.imageWidth;

            if (shiftRows) {

                // Reading from the next row requires rawSamples to hold (endRow + 1) * imageWidth
                // values.
                k = (j + 1) * converter.imageWidth;
            }

            for (int i = 0; i < converter.imageWidth; i++) {

                colPos = i % 2;

                // The source value is masked to its low 16 bits before it is narrowed to short.
                converter.pixels[roffset + (converter.cfaBandIndices[colPos +  rowPos])] = (short) (converter.rawSamples[i + k] & 0xffff);
                
                // converter.maxValue is raised to the largest value written. The same field is shared
                // by every worker on this converter.
                if ((converter.pixels[roffset + (converter.cfaBandIndices[colPos +  rowPos])] & 0xffff) > converter.maxValue) {
                    
                    converter.maxValue = converter.pixels[roffset + (converter.cfaBandIndices[colPos +  rowPos])] & 0xffff;
                }

                roffset += converter.bandCount;                
            }
        }
        return null;
    }
    
    

    /**
     * Reports a failure of the background work on the event dispatch thread.
     */
    @Override
    public void done() {

        try {
            get();
        } catch (java.lang.InterruptedException x1) {
        } 
        catch (java.util.concurrent.ExecutionException x2) {
            ModuleErrorDialog.showModuleError(x2, new String("ConvertPixelsToTHreeBandedBayerCFAWorker"));
        }
        catch (CancellationException x3) {
            // CANCELLED BY USER
        }
    }
    
    
    /**
     * Runs the conversion off the event dispatch thread.
     *
     *@return - null
     */
    @Override
    protected Void doInBackground() {

        return convertRows();
    }
    

} // End of 'SwingWorker(BayerCFAWorker'
