/*
 * Builds lookup tables of one-dimensional filter weights for box, triangle, cubic and Lanczos
 * windows. Every method computes the table length as ceil(taps * 2 * spu + 1) and evaluates entry
 * i at x = (-taps + i / spu) / scale. With taps 2 and spu 4 that gives 17 entries spanning -2 /
 * scale to 2 / scale. A larger scale therefore widens the window across the table.
 */
package com.dalrivio.imageResampling;

/**
 * Provides static implementations of resampling window functions as tabulated kernel weights.
 */
public class KernelFunctions {

    /* Creates a table of kernel weights for a given window function, sampled samplesPerUnit
       times per unit over [-taps, taps].*/
    protected static float[] boxKernel(float scale, float samplesPerUnit, float taps) {
        float[] weights = new float[(int) Math.ceil(taps * 2.0 * samplesPerUnit + 1.0)];

        float xValue;
        for (int i = 0; i < weights.length; i++) {
            xValue = (-taps + (i / samplesPerUnit)) / scale;
            weights[i] = ((Math.abs(xValue) <= 0.5f)) ? 1.0f : 0.0f;
        }

        return weights;
    }

    /**
     * Weight is 1 - |x| inside |x| < 1 and zero elsewhere, so x 0.25 gives 0.75.
     */
    protected static float[] triangleKernel(float scale, float spu, float taps) {
        float[] weights = new float[(int) Math.ceil(taps * 2.0 * spu + 1.0)];

        float xValue;
        for (int i = 0; i < weights.length; i++) {
            xValue = (-taps + (i / spu)) / scale;
            if (Math.abs(xValue) < 1.0f) {
                weights[i] = 1.0f - Math.abs(xValue);
            } else {
                weights[i] = 0.0f;
            }
        }

        return weights;
    }

    /**
     * Two-parameter cubic in b and c, nonzero only for |x| < 2; at x 0 it gives (6 - 2b) / 6, so 1
     * when b is 0.
     */
    protected static float[] bicubicKernel(float b, float c, float scale, float spu, float taps) {
        float[] weights = new float[(int) Math.ceil(taps * 2.0 * spu + 1.0)];

        float xValue;
        for (int i = 0; i < weights.length; i++) {
            xValue = (-taps + (i / spu)) / scale;
            if (Math.abs(xValue) < 1.0f) {
                weights[i] = (1f / 6f) * ((12f - 9f * b - 6f * c) * Math.abs(xValue * xValue * xValue) +
                        (-18f + 12f * b + 6f * c) * (xValue * xValue) + 6f - 2f * b);
            } else if (Math.abs(xValue) >= 1.0f && Math.abs(xValue) < 2.0f) {
                weights[i] = (1f / 6f) * ((-b - 6f * c) * Math.abs(xValue * xValue * xValue) +
                        (6f * b + 30f * c) * (xValue * xValue) + (-12f * b - 48f * c) *
                        Math.abs(xValue) + 8f * b + 24f * c);
            } else {
                weights[i] = 0f;
            }
        }
        return weights;
    }

    /**
     * Lanczos weight a·sin(πx)·sin(πx/a)/(π²x²), with x exactly 0 handled separately to avoid
     * dividing by zero.
     */
    protected static float[] lanczosKernel(int a, float scale, float spu, float taps) {
        float[] weights = new float[(int) Math.ceil(taps * 2.0 * spu + 1.0)];
        final float PI_SQ = (float) (Math.PI * Math.PI);

        float xValue;
        for (int i = 0; i < weights.length; i++) {
            xValue = (-taps + (i / spu)) / scale;
            if (xValue == 0) {
                weights[i] = 1f;
            } else {
                weights[i] = (a * (float) Math.sin(Math.PI * xValue) *
                        (float) Math.sin((Math.PI * xValue) / (float) a)) / (PI_SQ * xValue * xValue);
            }
        }
        return weights;
    }
}
