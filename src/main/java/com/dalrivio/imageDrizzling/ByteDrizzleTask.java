/*
 * Draws each nonzero pixel of the byte rows into a larger output grid. run builds a forward
 * mapping, then masks each pixel with ImageDrizzler.BYTE_MASK, scales it by inverseLevel and maps
 * its centre to output coordinates. Finite-difference derivatives of that mapping place a
 * subpixelCount by subpixelCount grid of sub-samples around the centre. Each sub-sample that
 * rounds into the output adds template weight times value to accum and the template weight to
 * context.weights, so the two arrays grow in step.
 */
package com.dalrivio.imageDrizzling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;

/**
 * Drizzles source rows startRow up to but not including endRow into accum and context.weights,
 * spreading each nonzero pixel over subpixelCount by subpixelCount sub-samples placed through the
 * forward mapping.
 */
class ByteDrizzleTask implements Runnable
{
  final int startRow;
  final int endRow;
  final byte[] data;
  final float[] accum;

  ByteDrizzleTask(MonochromeDrizzler context, int startRow, int endRow, byte[] data, float[] accum)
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
    ForwardMapping forwardTxn = TransformationBuilder.buildForwardMapping(
      context.transforms[0], context.projectionType, context.linearTransform, result, false, true, context.scale,
      context.offsetX, context.offsetY
    );
    int kernelXMax = context.outputWidth-1;
    int kernelYMax = context.outputHeight-1;
    // kPos is the centre of the first grid cell, and kernel holds every cell centre in
    // source-pixel units: subpixelCount 2, gridStart -0.5 and gridStep 0.5 give kPos -0.25 and
    // kernel {-0.25, 0.25}.
    float kPos = (float)(context.gridStart + 0.5 * context.gridStep);
    float[] kernel = new float[context.subpixelCount];
    for (int i = 0; i < context.subpixelCount; i++)
      kernel[i] = (float)(i * context.gridStep + kPos);
    float xxPrime = 0.0f;
    float xyPrime = 0.0f;
    float yxPrime = 0.0f;
    float yyPrime = 0.0f;
    for (int y = startRow; y < endRow; y++)
    {
      // Interruption is polled only on rows whose index is a multiple of 1024; Thread.interrupted
      // clears the flag, and the return leaves accum and weights holding the rows already drawn.
      if ((y & 1023) == 0 && Thread.interrupted())
        return;
      int offset = context.width * y;
      // The counter is reset on each row, so the first drawn pixel of a row always refreshes the
      // derivatives; only nonzero pixels decrement it.
      int xPrimeUpdate = 0;
      for (int x = 0; x < context.width; x++)
      {
        float value = (data[offset + x] & ImageDrizzler.BYTE_MASK) * context.inverseLevel;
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
            // Stepping one pixel right and one pixel down gives how u and v change per source
            // pixel along x (xxPrime, xyPrime) and along y (yxPrime, yyPrime).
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
                  // Row-major output index: outputWidth 100 and rounded position (3, 2) give 203.
                  int target = intV2 * context.outputWidth + intU2;
                  short weight = template[base + kernelX];
                  accum[target] += weight * value;
                  context.weights[target] += weight;
                }
            }
          }
        }
      }
    }
  }
  final MonochromeDrizzler context;
}
