package com.dalrivio.rawConversion;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

/**
 * This class extends SwingWorker to apply a 3x3 color matrix to a range of rows
 * of the converter's 16-bit RGB pixels.
 */
class ColorSpaceShortWorker extends SwingWorker<Void, Object> {
    private int startRow;
    private int endRow;
    private double[][] matrix;
    private int offset;
    final LibRawConverter converter;

    

    /**
     * Creates the worker for a range of rows.
     *
     * @param rawConverter    the converter that holds the 16-bit pixels
     * @param firstRow        startRow
     * @param lastRow         endRow (exclusive)
     * @param conversionMatrix the matrix with which to convert color space
     * @param offsetValue     offset subtracted before and added back after the matrix
     */
    public ColorSpaceShortWorker(LibRawConverter rawConverter, int firstRow, int lastRow, double[][] conversionMatrix, int offsetValue) {

        converter = rawConverter;
        startRow = firstRow;
        endRow = lastRow;
        matrix = conversionMatrix;
        offset = offsetValue;
    }
    
    

    /**
     * Applies the matrix to every pixel of the rows, clipping the results to 0..65535.
     *
     * @return - null
     */
    protected Void convertRows() {

        int k;
        int roffset;
        
        int red;
        int green;
        int blue;
        short newRed;
        short newGreen;
        short newBlue;
        
        for (int j = startRow; j < endRow; j++) {

            // The layout and row ranges match the float worker. Workers with disjoint ranges write
            // disjoint parts of the array.
            roffset = converter.imageWidth * converter.bandCount * j;
                                
            for (int k_ = 0; k_ < converter.imageWidth * converter.bandCount; k_ += converter.bandCount) {
                
                k = k_ + roffset;

                // The mask reads each stored short as unsigned 0..65535. Without it, values of
                // 32768 and above would come out negative and be floored to 0.
                red = clipNegative((converter.pixels[k] & 0xFFFF) - offset);
                green = clipNegative((converter.pixels[k + 1] & 0xFFFF) - offset);
                blue = clipNegative((converter.pixels[k + 2] & 0xFFFF) - offset);

                // The matrix sum is in double. Its offset is added back before clamping.
                newRed = clipToShort(matrix[0][0] * red + matrix[0][1] * green + matrix[0][2] * blue + offset);
                newGreen = clipToShort(matrix[1][0] * red + matrix[1][1] * green + matrix[1][2] * blue + offset);
                newBlue = clipToShort(matrix[2][0] * red + matrix[2][1] * green + matrix[2][2] * blue + offset);

                converter.pixels[k] = newRed;
                converter.pixels[k + 1] = newGreen;
                converter.pixels[k + 2] = newBlue;
            }
        }

        return null;
    }

    private static int clipNegative(int value) {
        if (value < 0) {
            return 0;
        }
        return value;
    }

    /**
     * Clamps to 0..65535 and then truncates toward zero, so 123.9 becomes 123. 65535 is stored
     * with the bit pattern of -1 and reads back as 65535 through the mask.
     */
    private static short clipToShort(double value) {
        if (value > 65535.0) {
            value = 65535.0;
        }
        if (value < 0.0) {
            value = 0.0;
        }
        return (short) (int) value;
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
            ModuleErrorDialog.showModuleError(x2, new String("ColorSpaceConversionShortWorker"));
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
    
    

} // End of 'SwingWorker(ColorSpaceShortWorker'
