/*
 * Resamples a range of output rows of an image stored as three interleaved byte channels, writing
 * only those rows of destPixels. For each output pixel, run scales and shifts the pixel position,
 * maps it through the mapping built from settings.distortionSpecs[0], and blanks positions that
 * fall outside the cropped source region. For one transformation type it also blanks positions
 * that do not round-trip through the mapping from settings.transformSpecs[0]. It then blends a
 * separable kernel neighbourhood for each channel, leaves zero samples out of the normalising
 * weight, and clamps each result to the range of the 2x2 nearest samples.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.util.Objects;

class ByteRowResampler implements Runnable {

  /**
   * Output rows run from startRow inclusive to endRow exclusive; nothing here checks them against
   * the target height.
   */
  final int startRow;
  final int endRow;
  /**
   * Turns a fractional tap distance into an index of kernelTable; with kernelScale 100, tap 2 and
   * fraction 0.25 the entry read is (int)(1.75 * 100) = 175.
   */
  final float kernelScale;
  final byte[] sourcePixels;
  final byte[] destPixels;
  /**
   * Strides count array entries per row at three channels per pixel, so a 640-pixel row spans 1920
   * entries.
   */
  final int destRowStride;
  final int srcRowStride;

  final int kernelSize;
  final float[] kernelTable;
  final ImageResampler5 settings;
  final int srcWidth;
  final int srcHeight;

  /**
   * Copies sizes, strides and the kernel table out of settings once so run reads final fields;
   * settings must be non-null, while the pixel arrays are stored as given.
   */
  ByteRowResampler(ImageResampler5 settings, int startRow, int endRow, float kernelScale, byte[] sourcePixels, byte[] destPixels) {
    this.settings = Objects.requireNonNull(settings);
    destRowStride = this.settings.targetWidth * 3;
    srcRowStride = this.settings.sourceWidth * 3;
    kernelSize = this.settings.kernelDiameter;
    kernelTable = this.settings.kernelWeights;
    srcWidth = this.settings.sourceWidth;
    srcHeight = this.settings.sourceHeight;
    this.kernelScale = kernelScale;
    this.startRow = startRow;
    this.endRow = endRow;
    this.sourcePixels = sourcePixels;
    this.destPixels = destPixels;
  }

  @Override
  public void run() {
    // Scratch buffers are local to run, so each instance has its own and reuses them for every
    // pixel without allocating.
    double[] inPt = new double[2];
    double[] outPt = new double[2];
    double[] inverseOutPt = new double[2];
    double[] param = new double[3];
    // kernelConv[ii] ends up as ii - kernelHalfWidth; with kernelHalfWidth 2 and kernelDiameter 5
    // it holds -2, -1, 0, 1, 2, the tap offsets from the truncated source position.
    int[] kernelConv = new int[settings.kernelDiameter];
    kernelConv[settings.kernelHalfWidth] = 0;
    for (int ii = settings.kernelHalfWidth - 1; ii >= 0; --ii) {
      kernelConv[ii] = kernelConv[ii + 1] - 1;
    }
    for (int ii = settings.kernelHalfWidth + 1; ii < settings.kernelDiameter; ++ii) {
      kernelConv[ii] = kernelConv[ii - 1] + 1;
    }
    int[] rowIndex = new int[settings.kernelDiameter];
    int[] colIndex = new int[settings.kernelDiameter];
    float[] colWeight = new float[settings.kernelDiameter];
    float[] rowWeight = new float[settings.kernelDiameter];
    // Both builders receive the same param array.
    ForwardMapping inverseTransformation =
        TransformationBuilder.buildForwardMapping(settings.transformSpecs[0], settings.projectionType, settings.coefficientsA,
            param, false, false, 0.0, 0.0, 1.0);
    InverseMapping forwardTransformation =
        TransformationBuilder.buildInverseMapping(settings.distortionSpecs[0],
            settings.projectionType, settings.outputBounds, settings.coefficientsB, param);
    // The round-trip test is enabled only when the type string for transformSpecs[0] equals this
    // exact text.
    boolean checkInverse = TransformationUtils.getTransformationType(settings.transformSpecs[0]).
        equals("calibratedProjective radialUndistortion undistortionTransformation");
    // Largest column and row offset left once both margins of each axis in settings.region are
    // removed; mapped points must lie in 0..maxX and 0..maxY before the crop offsets are added.
    int maxX = srcWidth - 1 - (settings.region[0] + settings.region[1]);
    int maxY = srcHeight - 1 - (settings.region[2] + settings.region[3]);
    for (int outRow = startRow; outRow < endRow; ++outRow) {
      // Checked only on rows that are multiples of 1024, to keep the cost low; Thread.interrupted
      // clears the flag, and rows not reached keep whatever destPixels already held.
      if ((outRow & 1023) == 0 && Thread.interrupted()) {
        return;
      }
      int ii = outRow * destRowStride;
      // The row coordinate is computed once per row; roundedY is what the round-trip test compares
      // against.
      inPt[1] = outRow * settings.inverseScale + settings.offsetY;
      int roundedY = (int) (inPt[1] + 0.5);
      for (int outCol = 0; outCol < settings.targetWidth; ++outCol, ii += 3) {
        inPt[0] = outCol * settings.inverseScale + settings.xShift;
        forwardTransformation.apply(inPt, outPt);
        double inCol = outPt[0] + settings.cropX;
        double inRow = outPt[1] + settings.cropY;
        // Points outside the cropped region become black in all three channels instead of being
        // sampled with clamped edges.
        if (inCol < settings.cropX || inCol > maxX + settings.cropX || inRow < settings.cropY || inRow > maxY + settings.cropY) {
          destPixels[ii] = 0;
          destPixels[ii + 1] = 0;
          destPixels[ii + 2] = 0;
          continue;
        }
        // blank out points that do not map back to the same output pixel
        if (checkInverse) {
          int roundedX = (int) (inPt[0] + 0.5);
          inverseTransformation.apply(outPt, inverseOutPt);
          if (roundedX != (int) (inverseOutPt[0] + 0.5) || roundedY != (int) (inverseOutPt[1] + 0.5)) {
            destPixels[ii] = 0;
            destPixels[ii + 1] = 0;
            destPixels[ii + 2] = 0;
            continue;
          }
        }
        // Truncation splits the source position into a pixel and a fraction: inCol 10.3 gives cc
        // 10 and colEps 0.3.
        int cc = (int) inCol;
        int rr = (int) (inRow);
        double colEps = inCol - cc;
        double rowEps = inRow - rr;
        int rowOffset = rr * srcRowStride;
        int colOffset = cc * 3;
        // Taps run from index 1, so kernelConv[0] is not read; each offset is clamped so rr plus
        // the offset stays in 0..srcHeight-1, e.g. rr 0 with offset -1 reuses row 0.
        for (int jj = 1; jj < kernelSize; ++jj) {
          rowWeight[jj] = kernelTable[(int) ((jj - rowEps) * kernelScale)];
          rowIndex[jj] = rowOffset + Math.min(Math.max(kernelConv[jj], -rr), (srcHeight - 1 - rr)) * srcRowStride + colOffset;
        }
        // Column offsets are clamped the same way against srcWidth and stored in array entries
        // (three per pixel) to add to a rowIndex entry.
        for (int jj = 1; jj < kernelSize; ++jj) {
          colWeight[jj] = kernelTable[(int) ((jj - colEps) * kernelScale)];
          colIndex[jj] = Math.min(Math.max(kernelConv[jj], -cc), (srcWidth - 1 - cc)) * 3;
        }
        // Each channel keeps a weighted sum plus the total weight of its non-zero samples only.
        float sum0 = 0;
        float rSum = 0;
        float sum1 = 0;
        float gSum = 0;
        float sum2 = 0;
        float bSum = 0;
        for (int jj = 1; jj < settings.kernelDiameter; ++jj) {
          int off = rowIndex[jj];
          float rowWt = rowWeight[jj];
          for (int kk = 1; kk < settings.kernelDiameter; ++kk) {
            int off2 = off + colIndex[kk];
            // Masking with 255 reads the signed byte as 0..255, so a stored -56 counts as 200.
            float g0 = sourcePixels[off2] & 255;
            float g1 = sourcePixels[off2 + 1] & 255;
            float g2 = sourcePixels[off2 + 2] & 255;
            float wt = colWeight[kk] * rowWt;
            sum0 += g0 * wt;
            sum1 += g1 * wt;
            sum2 += g2 * wt;
            // Zero samples add nothing to the sum and their weight is left out, so blanked areas
            // do not darken the blend: weights 0.5 and 0.5 on values 100 and 0 give 50 / 0.5 =
            // 100.
            if (g0 != 0) {
              rSum += wt;
            }
            if (g1 != 0) {
              gSum += wt;
            }
            if (g2 != 0) {
              bSum += wt;
            }
          }
        }
        // If every sample of the channel was zero, the channel stays zero.
        if (rSum == 0) {
          destPixels[ii] = 0;
        } else {
          sum0 /= rSum;
          // Bounds start inverted and are tightened by the 2x2 samples at offsets 0 and +1, which
          // clamps any overshoot of the blend; samples 90, 100, 110, 120 with a sum of 130 give
          // 120.
          float max0 = 0;
          float min0 = settings.maxImageValue;
          for (int jj = settings.kernelHalfWidth; jj <= settings.kernelHalfWidth + 1; ++jj) {
            int off = rowIndex[jj];
            for (int kk = settings.kernelHalfWidth; kk <= settings.kernelHalfWidth + 1; ++kk) {
              int off2 = off + colIndex[kk];
              float tmp = sourcePixels[off2] & 255;
              if (tmp > max0) {
                max0 = tmp;
              }
              if (tmp < min0) {
                min0 = tmp;
              }
            }
          }
          // The byte cast keeps the low eight bits, so 200 is stored as -56 and reads back as 200
          // through the mask.
          if (sum0 > max0) {
            destPixels[ii] = (byte) max0;
          } else if (sum0 < min0) {
            destPixels[ii] = (byte) min0;
          } else {
            destPixels[ii] = (byte) sum0;
          }
        }
        if (gSum == 0) {
          destPixels[ii + 1] = 0;
        } else {
          // Green repeats the normalise-and-clamp steps at offset +1 within each pixel.
          sum1 /= gSum;
          float max1 = 0;
          float min1 = settings.maxImageValue;
          for (int jj = settings.kernelHalfWidth; jj <= settings.kernelHalfWidth + 1; ++jj) {
            int off = rowIndex[jj] + 1;
            for (int kk = settings.kernelHalfWidth; kk <= settings.kernelHalfWidth + 1; ++kk) {
              int off2 = off + colIndex[kk];
              float tmp = sourcePixels[off2] & 255;
              if (tmp > max1) {
                max1 = tmp;
              }
              if (tmp < min1) {
                min1 = tmp;
              }
            }
          }
          if (sum1 > max1) {
            destPixels[ii + 1] = (byte) max1;
          } else if (sum1 < min1) {
            destPixels[ii + 1] = (byte) min1;
          } else {
            destPixels[ii + 1] = (byte) sum1;
          }
        }
        // Blue uses offset +2; since it is the last channel, this continue only skips the rest of
        // the blue work.
        if (bSum == 0) {
          destPixels[ii + 2] = 0;
          continue;
        }
        sum2 /= bSum;
        float max2 = 0;
        float min2 = settings.maxImageValue;
        for (int jj = settings.kernelHalfWidth; jj <= settings.kernelHalfWidth + 1; ++jj) {
          int off = rowIndex[jj] + 2;
          for (int kk = settings.kernelHalfWidth; kk <= settings.kernelHalfWidth + 1; ++kk) {
            int off2 = off + colIndex[kk];
            float tmp = sourcePixels[off2] & 255;
            if (tmp > max2) {
              max2 = tmp;
            }
            if (tmp < min2) {
              min2 = tmp;
            }
          }
        }
        if (sum2 > max2) {
          destPixels[ii + 2] = (byte) max2;
        } else if (sum2 < min2) {
          destPixels[ii + 2] = (byte) min2;
        } else {
          destPixels[ii + 2] = (byte) sum2;
        }
      }
    }
  }

}
