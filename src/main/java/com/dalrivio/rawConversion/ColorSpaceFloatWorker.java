package com.dalrivio.rawConversion;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

/**
 * This class extends SwingWorker to apply a 3x3 color matrix to a range of rows
 * of the converter's float RGB pixels.
 */
class ColorSpaceFloatWorker extends SwingWorker<Void, Object> {
    private int startRow;
    private int endRow;
    private double[][] matrix;
    private float offset;
    final LibRawConverter converter;

    

    /**
     * Creates the worker for a range of rows.
     *
     * @param rawConverter    the converter that holds the float pixels
     * @param firstRow        the first row to convert
     * @param lastRow         the row after the last row to convert
     * @param conversionMatrix the matrix with which to convert color space
     * @param f               offset subtracted before and added back after the matrix
     */
    public ColorSpaceFloatWorker(LibRawConverter rawConverter, int firstRow, int lastRow, double[][] conversionMatrix, float f) {

        converter = rawConverter;
        startRow = firstRow;
        endRow = lastRow;
        matrix = conversionMatrix;
        offset = f;
    }
    

    /**
     * Applies the matrix to every pixel of the rows, clipping the results to 0..1.
     *
     *@return - null
     */
    protected Void convertRows() {

        int k;
        int roffset;
        
        float red;
        float green;
        float blue;
        float newRed;
        float newGreen;
        float newBlue;
        
        // Rows run from startRow up to, not including, endRow. Each worker writes only inside its
        // own rows, so workers with disjoint ranges touch disjoint parts of the array.
        for (int j = startRow; j < endRow; j++) {

            // Pixels are interleaved with bandCount values each, and the first three are red,
            // green and blue, so bandCount must be at least 3. For example, imageWidth 4000,
            // bandCount 3 and row 2 give 24000.
            roffset = converter.imageWidth * converter.bandCount * j;
                                
            for (int k_ = 0; k_ < (converter.imageWidth * converter.bandCount); k_ += converter.bandCount) {
                
                k = k_ + roffset;
                
                // The offset is taken off and negatives are floored at 0 before the matrix, so
                // pixels below the offset feed in as 0. For example, offset 0.1 and value 0.05
                // give 0.
                red = clipNegative(converter.floatPixels[k] - offset);
                green = clipNegative(converter.floatPixels[k + 1] - offset);
                blue = clipNegative(converter.floatPixels[k + 2] - offset);

                // The sum is done in double and the offset is added back before clamping to 0..1
                // and narrowing to float.
                newRed = clipToUnit(matrix[0][0] * red + matrix[0][1] * green + matrix[0][2] * blue + offset);
                newGreen = clipToUnit(matrix[1][0] * red + matrix[1][1] * green + matrix[1][2] * blue + offset);
                newBlue = clipToUnit(matrix[2][0] * red + matrix[2][1] * green + matrix[2][2] * blue + offset);

                // The results are written back in place, after all three inputs have been read, so
                // no channel sees an already converted value.
                converter.floatPixels[k] = newRed;
                converter.floatPixels[k + 1] = newGreen;
                converter.floatPixels[k + 2] = newBlue;
            }
        }

        return null;
    }

    private static float clipNegative(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }
        return value;
    }

    private static float clipToUnit(double value) {
        if (value > 1.0) {
            value = 1.0;
        }
        if (value < 0.0) {
            value = 0.0;
        }
        return (float) value;
    }

    
        
    /**
     * Reports a failure of the background work on the event dispatch thread.
     */
    @Override
    public void done() {

        try {
            get();
        } 
        catch (java.lang.InterruptedException x1) {
        } 
        catch (java.util.concurrent.ExecutionException x2) {
            ModuleErrorDialog.showModuleError(x2, new String("ColorSpaceConversionFloatWorker"));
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

    
    
} // End of 'SwingWorker(ColorSpaceFloatWorker'
