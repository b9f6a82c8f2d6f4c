/*
 * Smooths each row of an 8-bit single-band image with a third-order recursive filter, for the rows
 * from y_rowStart up to but not including y_rowEnd, and writes float results in the 0..1 range
 * into a shared buffer laid out like the input. Each row gets a forward pass from left to right
 * that reads the bytes, then a backward pass from right to left that filters the forward output in
 * place. Rows never read each other, so several workers with disjoint row ranges can fill one
 * buffer at the same time.
 */
package com.dalrivio.previewFilter;

public class GaussianHorizontalWorker8Bits implements Runnable 
{
    final byte[] y_data;
    final float[] y_buffer;
    final int y_rowLength;
    final int y_height;
    final float y_c0;
    final float y_c1;
    final float y_c2;
    final float y_c3;
    final int y_rowStart;
    final int y_rowEnd;
    
    protected GaussianHorizontalWorker8Bits(byte[] in_data
                                , float[] io_buffer
                                , int in_rowLength
                                , int in_height
                                , float in_c0
                                , float in_c1
                                , float in_c2
                                , float in_c3
                                , int in_rowStart
                                , int in_rowEnd)
    {
        y_data = in_data;
        y_buffer = io_buffer;
        y_rowLength = in_rowLength;
        y_height = in_height;
        y_c0 = in_c0;
        y_c1 = in_c1;
        y_c2 = in_c2;
        y_c3 = in_c3;
        y_rowStart = in_rowStart;
        y_rowEnd = in_rowEnd;
    }

    @Override
    public void run()
    {
        for(int l_outerCount = y_rowStart; l_outerCount < y_rowEnd; l_outerCount++)
        {
            // Rows are packed back to back, so row r spans [r*rowLength, r*rowLength + rowLength);
            // for example, rowLength 640 puts row 2 at 1280..1919.
            int l_index = l_outerCount *  y_rowLength;
            int l_end_row = l_index + y_rowLength;

            // The masked byte is read as unsigned, so byte -1 becomes 255 and then 1.0. All three
            // history taps start at the first pixel, as if the row extended leftward with that
            // value.
            float l_fp0 = (y_data[l_index] & 0xFF) / 255F;
            float l_fp1 = l_fp0;
            float l_fp2 = l_fp0;

            for (; l_index < l_end_row; l_index++)
            {
                // The output is c0 times the current input plus c1, c2 and c3 times the last three
                // outputs, so each result depends on every earlier pixel in the row.
                float l_fpOut = y_c0 * ((y_data[l_index] & 0xFF) / 255F)
                             + y_c1 * l_fp0
                             + y_c2 * l_fp1
                             + y_c3 * l_fp2;

                l_fp2 = l_fp1;                // fp[i-3]
                l_fp1 = l_fp0;                // fp[i-2]
                l_fp0 = l_fpOut;              // fp[i-1]

                y_buffer[l_index] = l_fpOut;  // fp[i]
            }

            // The backward pass seeds its history with the last forward value, which acts as a
            // rightward extension of the row.
            l_fp2 = y_buffer[l_end_row-1];
            l_fp1 = l_fp2;
            l_fp0 = l_fp2;
            // The loop runs down to the row's first index inclusive and overwrites each forward
            // value with its backward result.
            for (l_index = l_end_row-1; l_index >= l_outerCount*y_rowLength; l_index--)
            {
                float l_bpOut = y_c0*y_buffer[l_index]
                             + y_c1*l_fp0
                             + y_c2*l_fp1
                             + y_c3*l_fp2;

                l_fp2 = l_fp1;                // bp[i+3]
                l_fp1 = l_fp0;                // bp[i+2]
                l_fp0 = l_bpOut;              // bp[i+1]

                y_buffer[l_index] = l_bpOut;  // bp[i]
            }
        }
    }

}
