/*
 * Applies the same third-order recursive filter as the row worker, this time down columns of a
 * float array. Column c holds y_count samples at c, c + stride, c + 2*stride and so on. For each
 * column in [y_colStart, y_colEnd), a forward pass reads y_in and writes y_out. A backward pass
 * then refilters y_out in place from bottom to top. Columns don't overlap, so workers with
 * disjoint column ranges can share both arrays.
 */
package com.dalrivio.previewFilter;

public class GaussianVerticalWorker implements Runnable 
{ 
    final float[] y_in;
    final float[] y_out;
    final int y_stride;
    final int y_count;
    final float y_c0;
    final float y_c1;
    final float y_c2;
    final float y_c3;
    final int y_colStart;
    final int y_colEnd;
    
    protected GaussianVerticalWorker(float[] in_in
            , float[] io_out
            , int in_stride
            , int in_count
            , float in_c0
            , float in_c1
            , float in_c2
            , float in_c3
            , int in_colStart
            , int in_colEnd)
    {
        y_in = in_in;
        y_out = io_out;
        y_stride = in_stride;
        y_count = in_count;
        y_c0 = in_c0;
        y_c1 = in_c1;
        y_c2 = in_c2;
        y_c3 = in_c3;
        y_colStart = in_colStart;
        y_colEnd = in_colEnd;
    }
    
    @Override
    public void run()
    {
        for (int l_outerCount = y_colStart; l_outerCount < y_colEnd; l_outerCount++)
        {
            // The history starts at the column's top sample, as if the column extended upward with
            // that value.
            float l_fp0 = y_in[l_outerCount];
            float l_fp1 = l_fp0;
            float l_fp2 = l_fp0;

            // i counts samples and idx steps one stride per sample; for example, stride 100,
            // column 3 and count 4 visit 3, 103, 203 and 303.
            for (int i = 0, idx = l_outerCount; i < y_count; i++, idx += y_stride)
            {
                float l_fpOut = y_c0*y_in[idx]
                             + y_c1*l_fp0
                             + y_c2*l_fp1
                             + y_c3*l_fp2;

                l_fp2 = l_fp1;
                l_fp1 = l_fp0;
                l_fp0 = l_fpOut;

                y_out[idx] = l_fpOut;
            }

            // This is the index of the column's last sample, 303 in the example above. It seeds
            // the backward history, so y_count must be at least 1.
            l_fp2 = y_out[l_outerCount + (y_count - 1) * y_stride];
            l_fp1 = l_fp2;
            l_fp0 = l_fp2;

            for (int i = y_count - 1, idx = l_outerCount + (y_count - 1) * y_stride; i >= 0; i--, idx -= y_stride)
            {
                // The backward pass reads y_out, not y_in, so it filters the forward result.
                float l_bpOut = y_c0*y_out[idx]
                             + y_c1*l_fp0
                             + y_c2*l_fp1
                             + y_c3*l_fp2;

                l_fp2 = l_fp1;
                l_fp1 = l_fp0;
                l_fp0 = l_bpOut;

                y_out[idx] = l_bpOut;
            }
        }
    }

}
