package com.dalrivio.imageResampling;

/**
 * Builds kernels sampled into lookup tables. Entry i holds the kernel at x = -halfWidth +
 * i/samplesPerUnit. halfWidth 2 and samplesPerUnit 100 give ceil(401) = 401 entries, with x = 0 at
 * entry 200.
 */
public class ResampleKernels
{
    /**
     * The Nearest neighbor, or Box convolution Kernel.
     *
     * Create a box kernel.<br>
     * W(x) = 1, if |x/scale| <= 1/2; W(x) = 0, otherwise<br>
     *
     * @param scale
     * The size of the box in source pixels.
     * @param samplesPerUnit
     * The number of table entries per unit of x.
     * @param halfWidth -- entry i of the table holds the kernel at x = -halfWidth + i/samplesPerUnit;
     * the table has ceil(1+2*halfWidth*samplesPerUnit) entries.
     * @return the sampled kernel table
     */
    protected static float [] boxKernel(float scale,  float samplesPerUnit, float halfWidth)
    {
        float[] kernel = new float[(int) Math.ceil(1.0 + 2.0 * halfWidth * samplesPerUnit)];
        for (int i = 0; i < kernel.length; ++i)
        {
            float x = -halfWidth + (float)i / samplesPerUnit;
            // Both ends are inclusive: with scale 1, x = -0.5 and x = 0.5 both give 1.
            if (Math.abs(x/scale) <= 0.5) {kernel[i] = 1.0f;}
            else {kernel[i] = 0.0f;}
        }
        return kernel;
    }


    /**
     * Create the triangle kernel.<br>
     * 1 - |x| if |x| < 1 ; 0, otherwise (x measured in units of scale)<br>
     *
     * @param scale
     * The half size of the triangle base in source pixels.
     * @param samplesPerUnit
     * The number of table entries per unit of x.
     * @param halfWidth -- entry i of the table holds the kernel at x = -halfWidth + i/samplesPerUnit;
     * the table has ceil(1+2*halfWidth*samplesPerUnit) entries.
     * @return the sampled kernel table
     */
    protected static float[] triangleKernel(float scale, float samplesPerUnit, float halfWidth)
    {
        float[] kernel = new float[(int) Math.ceil(1.0 + 2.0 * halfWidth * samplesPerUnit)];
        for (int i = 0; i < kernel.length; ++i)
        {
            // Dividing by scale stretches the base. With scale 2 the kernel reaches zero at x = -2
            // and x = 2 source pixels.
            float x = (-halfWidth + (float) i / samplesPerUnit)/scale;
            if (Math.abs(x) < 1.0f)
            {
                kernel[i] = 1.0f - Math.abs(x);
            }
            else {kernel[i] = 0.0f;}
        }

        return kernel;
    }


    /**
     * The two parameter (B, C) bicubic kernel.<br>
     * The kernel is non-zero for |x| < 2 (x measured in units of scale).
     * B = 0 and C = 0.5 gives the Catmull-Rom spline.
     *
     * @param paramB
     * The B parameter of the cubic.
     * @param paramC
     * The C parameter of the cubic.
     * @param scale
     * The kernel width unit in source pixels.
     * @param samplesPerUnit
     * The number of table entries per unit of x.
     * @param halfWidth -- entry i of the table holds the kernel at x = -halfWidth + i/samplesPerUnit;
     * the table has ceil(1+2*halfWidth*samplesPerUnit) entries.
     * @return the sampled kernel table
     */
    protected static float[] cubicKernel(float paramB, float paramC, float scale, float samplesPerUnit, float halfWidth)
    {
        float[] kernel = new float[(int) Math.ceil(1.0 + 2.0 * halfWidth * samplesPerUnit)];

        for (int i = 0; i < kernel.length; ++i)
        {
            float x = (-halfWidth + (float) i / samplesPerUnit)/scale;
            // At x = 0 this branch gives (6 - 2B)/6, which is 1 for B = 0.
            if (Math.abs(x) < 1.0f)
            {
                kernel[i] = (1.0f/6.0f) * ((12.0f - 9.0f * paramB - 6.0f * paramC) * Math.abs(x * x * x) +
                        (-18.0f + 12.0f * paramB + 6.0f * paramC) * (x * x) + 6.0f - 2.0f * paramB);
            }
            else if ((Math.abs(x)>=1.0) && (Math.abs(x) < 2.0f))
            {
                // At |x| = 1 with B = 0 and C = 0.5 this gives (-3 + 15 - 24 + 12)/6 = 0, so
                // Catmull-Rom is zero at integer offsets.
                kernel[i] = (1.0f/6.0f) * ((-paramB - 6.0f * paramC) * Math.abs(x * x * x) +
                        (6.0f * paramB + 30.0f * paramC) * (x * x) +
                        (-12.0f * paramB - 48.0f * paramC) * Math.abs(x) +
                        8.0f * paramB + 24.0f * paramC);
            }
            else
            {
                kernel[i] = 0.0f;
            }
        }

        return kernel;
    }

    /**
     * Create a windowed sinc kernel.<br>
     *
     * w(x) = (k*sin(Pi*x)*sin(Pi*x/k))/(Pi^2 * x^2), and w(0) is 1 (x measured in units of scale).
     *
     * @param k
     * The window parameter.
     *
     * @param scale
     * The kernel width unit in source pixels.
     *
     * @param samplesPerUnit
     * The number of table entries per unit of x.
     *
     * @param halfWidth -- entry i of the table holds the kernel at x = -halfWidth + i/samplesPerUnit;
     * the table has ceil(1+2*halfWidth*samplesPerUnit) entries.
     *
     * @return  the constructed Kernel.
     */
    protected static float[] sincKernel(int k, float scale, float samplesPerUnit, float halfWidth)
    {
        float[] kernel = new float[(int)Math.ceil(1.0 + 2.0 * halfWidth * samplesPerUnit )];
        // Pi squared as a float.
        float PISQ = 9.869604F;

        for(int l=0; l<kernel.length;++l)
        {
            float x = (-halfWidth + (float)l/samplesPerUnit)/scale;
            // x = 0 is handled separately because the formula would divide zero by zero there.
            if (x==0.0) {kernel[l] = 1.0f;}
            else
            {
                kernel[l] = (k * (float) Math.sin(Math.PI * x)
                        * (float) Math.sin(Math.PI * x / k))
                        / (PISQ * x * x);
            }
        }

        return kernel;
    }
}
