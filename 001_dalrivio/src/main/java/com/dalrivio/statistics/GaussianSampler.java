/*
 * Builds a table of offsets whose entries repeat in proportion to a Gaussian density, so that a
 * uniformly random pick from it behaves like Gaussian noise. jitterClamped uses such a table to
 * jitter a value and clamp it to a range.
 */
package com.dalrivio.statistics;

import java.util.concurrent.ThreadLocalRandom;

import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.round;
import static java.lang.Math.sqrt;

public class GaussianSampler
{
    private static final double sqrtTwoPi = sqrt(2 * PI);

    // Builds a lookup table in which each value appears in proportion to its Gaussian weight,
    // so that picking a random entry yields Gaussian distributed noise
    public static double[] buildGaussianWeights(double sigma, double spacing)
    {
        // Ten samples per sigma over plus and minus six sigma give 121 grid points.
        int subsamples = 10;
        int width = 6;
        // Sigma is put in spacing units here, and the values are multiplied by spacing on output
        // to return to the caller's units.
        sigma /= (float)spacing;
        double[] weights = new double[(2 * width * subsamples) + 1];
        double[] values = new double[(2 * width * subsamples) + 1];
        double sum = 0;
        for(int a = -(width * subsamples); a <= width * subsamples; a++)
        {
            values[a - (-(width * subsamples))] = (a * sigma) / (double)subsamples;
            // Because each value is a*sigma/10, the exponent reduces to -(a/10)^2/2. Sigma only
            // enters through the normalising factor, giving about 0.399 at the centre for sigma 1.
            weights[a - (-(width * subsamples))] = (1) / (sigma * sqrtTwoPi) * exp(-1 * (((a * sigma / (double)subsamples) * (a * sigma / (double)subsamples)) / (2 * sigma * sigma)));
            sum += weights[a - (-(width * subsamples))];
        }
        int sum1 = 0;
        double multiplier = 10;
        for(int a = -(width * subsamples); a <= width * subsamples; a++)
        {
            // The inclusive bound writes each value round(weight*10)+1 times. With sigma 1 and
            // spacing 1, the centre value gets 5 copies and the six-sigma tails get 1 each. Sizing
            // here and filling below must use the same count.
            for(int b = 0; b <= (int)round(weights[a - (-(width * subsamples))] * multiplier); b++)
            {
                sum1++;
            }
        }
        double[] values_ = new double[sum1];
        sum1 = 0;
        for(int a = -(width * subsamples); a <= width * subsamples; a++)
        {
            for(int b = 0; b <= (int)round(weights[a - (-(width * subsamples))] * multiplier); b++)
            {
                values_[sum1] = values[a - (-(width * subsamples))] * spacing;
                sum1++;
            }
        }
        values = null;
        weights = null;
        return(values_);
    }

    public static float jitterClamped(float n, double[] gaussianValues, float max, float min)
    {
        // A uniform index makes each value's chance proportional to its number of copies in the
        // table.
        float gaussianSigma = (float)(gaussianValues[ThreadLocalRandom.current().nextInt(gaussianValues.length)]);
        n += gaussianSigma;
        if(n > max)
        {
            n = max;
        }
        else if(n < min)
        {
            n = min;
        }
        return(n);
    }
}
