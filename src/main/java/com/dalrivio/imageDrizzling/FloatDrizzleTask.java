/*
 * Spreads each nonzero pixel of a float image's rows over an output grid, as a subpixelCount by
 * subpixelCount set of sub-samples placed around the pixel's forward-mapped centre. The forward
 * mapping gives that centre, and every 32 drawn pixels it also gives the local derivatives that
 * place the sub-samples. Sub-samples that round inside the output add weighted value to accum and
 * weight to context.weights through array-element VarHandles.
 */
package com.dalrivio.imageDrizzling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

class FloatDrizzleTask implements Runnable
{
  final int startRow;
  final int endRow;
  final float[] data;
  final float[] accum;
  // Tasks on neighbouring stripes can drop onto the same output pixels, so every sum is added
  // atomically.
  private static final VarHandle floatElement = MethodHandles.arrayElementVarHandle(float[].class);
  /**
   * getAndAdd through this handle needs context.weights to be a short[] at run time, or the call
   * throws.
   */
  private static final VarHandle shortElement = MethodHandles.arrayElementVarHandle(short[].class);

  FloatDrizzleTask(MonochromeDrizzler context, int startRow, int endRow, float[] data, float[] accum)
  {
    this.context = context;
    this.startRow = startRow;
    this.endRow = endRow;
    this.data = data;
    this.accum = accum;
  }

  @Override
  public void run()
  {
    double[] xy = new double[2];
    double[] ult = new double[2];
    double[] result = new double[3];
    // xy and ult are scratch buffers reused by every apply call in this run; each run allocates
    // its own, so tasks on other threads do not share them. Only transforms[0] is used.
    ForwardMapping forwardTxn = TransformationBuilder.buildForwardMapping(
      context.transforms[0], context.projectionType, context.linearTransform, result, false, true, context.scale,
      context.offsetX, context.offsetY
    );
    int kernelXMax = context.outputWidth-1;
    int kernelYMax = context.outputHeight-1;
    float kPos = (float)(context.gridStart + 0.5 * context.gridStep);
    float[] kernel = new float[context.subpixelCount];
    for (int i = 0; i < context.subpixelCount; i++)
      kernel[i] = (float)(i * context.gridStep + kPos);
    // The derivatives start at zero but are always set before first use, because xPrimeUpdate is 0
    // at the first drawn pixel of every row.
    float xxPrime = 0.0f;
    float xyPrime = 0.0f;
    float yxPrime = 0.0f;
    float yyPrime = 0.0f;
    for (int y = startRow; y < endRow; y++)
    {
      if ((y & 1023) == 0 && Thread.interrupted())
        return;
      int offset = context.width * y;
      int xPrimeUpdate = 0;
      for (int x = 0; x < context.width; x++)
      {
        // NaN passes the nonzero test and is drawn, spreading NaN into accum; negative values are
        // drawn as well.
        float value = data[offset + x] * context.inverseLevel;
        if (value != 0.0f)
        {
          xy[0] = x;
          xy[1] = y;
          forwardTxn.apply(xy, ult);
          float u = (float)ult[0];
          float v = (float)ult[1];
          // the local derivatives are only recomputed every 32 drawn pixels
          if (xPrimeUpdate == 0)
          {
            xy[0] = x + 1;
            xy[1] = y;
            forwardTxn.apply(xy, ult);
            xxPrime = (float)ult[0] - u;
            xyPrime = (float)ult[1] - v;
            xy[0] = x;
            xy[1] = y + 1;
            forwardTxn.apply(xy, ult);
            yxPrime = (float)ult[0] - u;
            yyPrime = (float)ult[1] - v;
            xPrimeUpdate = 32;
          }
          xPrimeUpdate--;
          for (int kernelY = 0; kernelY < context.subpixelCount; kernelY++)
          {
            int base = kernelY * context.subpixelCount;
            short[] template = context.kernel;
            float u1 = kernel[kernelY];
            float v1 = u1;
            // Each sub-sample is the linear image of its cell offset: u plus ky times yxPrime plus
            // kx times xxPrime, and likewise v with yyPrime and xyPrime. With xxPrime and yyPrime
            // 2 and the cross terms 0, offset (0.25, -0.25) lands at (u + 0.5, v - 0.5).
            u1 *= yxPrime;// xPrime for u1, yPrime for v
            v1 *= yyPrime;
            u1 += u;
            v1 += v;
            for (int kernelX = 0; kernelX < context.subpixelCount; kernelX++)
            {
              float u2 = kernel[kernelX];
              float v2 = u2;
              u2 *= xxPrime;// xPrime for u1, yPrime for v
              v2 *= xyPrime;
              u2 += u1;
              v2 += v1;
              int intU2 = (int)Math.floor(u2+0.5);// The pixel at the left border covers from -0.5 to +0.5 so we must round instead of truncate (or add 0.5 and floor)
              int intV2 = (int)Math.floor(v2+0.5);
              if (intU2 >= 0 && intU2 <= kernelXMax)
                if (intV2 >= 0 && intV2 <= kernelYMax)
                {
                  int target = intV2 * context.outputWidth + intU2;
                  short weight = template[base + kernelX];
                  // Each of the two adds is atomic on its own, not as a pair, so another thread
                  // may see accum already updated before the matching weight.
                  floatElement.getAndAdd(accum, target, weight * value);
                  shortElement.getAndAdd(context.weights, target, weight);
                }
            }
          }
        }
      }
    }
  }
  final MonochromeDrizzler context;
}
