package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Resamples target rows startRow up to endRow-1 into t; every index it writes lies inside those
 * rows, so tasks given disjoint row ranges write disjoint parts of t.
 */
class ByteResampleTask implements Callable {
    final ImageResampler p;
    // First row to resample
    final int startRow;
    // Row after the last one to resample
    final int endRow;
    // Source image pixel array
    final float[] s;
    // Target image pixel array
    final byte[] t;
    // maximum legal source x coordinate
    final int maxX;
    // maximum legal source y coordinate
    final int maxY;
    // number of elements per target row
    final int trs;
    // number of floating point elements per source row
    final int srs;
    // scale from sample distance to kernel table index
    final float scale;

    /**
     * Only p is null-checked; a null source or target array fails later, on the first pixel
     * access.
     */
    ByteResampleTask(ImageResampler p, int startRow, int endRow, float scale, float[] source, byte[] target) {
        this.p = Objects.requireNonNull(p);
        maxX = p.sourceWidth - 1;
        maxY = p.sourceHeight - 1;
        trs = p.targetWidth * p.channelCount;
        srs = p.sourceWidth * p.channelCount;
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        s = source;
        t = target;
    }

    /**
     * Scratch arrays are allocated once per call and overwritten for each pixel, so no per-pixel
     * allocation happens.
     */
    public Void resample() {
        var source = new double[2];
        var scaled = new double[2];
        var inverse = new double[2];
        var maskSource = new double[3];
        //  offset to kernel values from a floating point source coordinate
        var koffsets = new int[p.kernelWidth];
        // Offsets are centred on kernelHalfWidth, e.g. kernelWidth 5, half width 2 gives
        // {-2,-1,0,1,2}; kernelHalfWidth must be below kernelWidth.
        koffsets[p.kernelHalfWidth] = 0;
        for (int j = p.kernelHalfWidth - 1; j >= 0; j--) {
            koffsets[j] = koffsets[j + 1] - 1;
        }
        for (int j = p.kernelHalfWidth + 1; j < p.kernelWidth; j++) {
            koffsets[j] = koffsets[j - 1] + 1;
        }
        var sRows = new int[p.kernelWidth];
        var sCols = new int[p.kernelWidth];
        var scols = new float[p.kernelWidth];
        var srows = new float[p.kernelWidth];
        var ti = new ForwardMapping[p.channelCount];
        var tf = new InverseMapping[p.channelCount];
        for (int channel = 0; channel < p.channelCount; channel++) {
            ti[channel] = TransformationBuilder.buildForwardMapping(p.forwardTransformParams[channel],
                                                                    p.projectionType,
                                                                    p.forwardMatrix,
                                                                    maskSource,
                                                                    false,
                                                                    false, 0.0, 0.0, 1.0);
            tf[channel] = TransformationBuilder.buildInverseMapping(p.inverseTransformParams[channel],
                                                                    p.projectionType, p.outputBounds,
                                                                    p.inverseMatrix,
                                                                    maskSource);
        }
        // for radial undistortion each source point is mapped back and checked against the target pixel
        var integerOnly = TransformationUtils.getTransformationType(p.forwardTransformParams[0])
                             .equals("calibratedProjective radialUndistortion undistortionTransformation");
        for (int targetRow = startRow; targetRow < endRow; targetRow++) {
            // Checked only every 1024 rows to keep the cost low; Thread.interrupted() clears the
            // flag, and rows not yet reached keep their old values.
            if ((targetRow & 1023) == 0 && Thread.interrupted()) {
                // this is an easy way to terminate the task quickly
                break;
            }
            int targetSimple = targetRow * trs;
            // E.g. inverseScale 0.5, offsetY 10, row 4 gives source y 12.0.
            source[1] = targetRow * p.inverseScale + p.offsetY;
            for (int targetCol = 0; targetCol < p.targetWidth; targetCol++) {
                // E.g. 100 target columns, 3 channels: trs 300, so row 2, column 5 starts at 615.
                int targetCom = targetSimple + (targetCol * p.channelCount);
                source[0] = targetCol * p.inverseScale + p.xShift;
                // Adding 0.5 before the cast rounds to nearest only for non-negative values; 2.4
                // becomes 2, 2.6 becomes 3.
                int originalCol = (int) (source[0] + 0.5), originalRow = (int) (source[1] + 0.5);
                for (int channel = 0; channel < p.channelCount; channel++) {
                    int sourceCom = targetCom + channel;
                    tf[channel].apply(source, scaled);
                    double x = scaled[0];
                    double y = scaled[1];
                    // Points mapped outside the source produce 0 rather than an edge value.
                    if (x < 0.0 || x > maxX || y < 0.0 || y > maxY) {
                        t[sourceCom] = 0;
                    } else {
                        if(integerOnly) {
                            // transformations may be in one space and not reversible.  Make sure the (int) ROI works for this radial distortion transformation
                            ti[channel].apply(scaled, inverse);
                            // The round trip must land on the same rounded target pixel, otherwise
                            // the pixel is zeroed; channel 0's type decides this for all channels.
                            if(originalCol != (int)(inverse[0] + 0.5) || originalRow != (int)(inverse[1] + 0.5)) {
                                t[sourceCom] = 0;
                                continue;
                            }
                        }
                        // x and y are non-negative here, so the cast equals floor and the
                        // remainders lie in [0, 1).
                        int floorX = (int) x, floorY = (int) y;
                        double remainX = x - floorX, remainY = y - floorY;
                        interpolate(floorX, floorY, remainX, remainY, koffsets, sCols, sRows, scols, srows, sourceCom, channel);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resample a single pixel into the target image.  The result is stored immediately into the target image
     * 
     *  @param floorX the integer x component of a floating point source X coordinate
     *  @param floorY the integer y component of a floating point source Y coordinate
     *  @param remainX the decimal x component of a floating point source X coordinate
     *  @param remainY the decimal y component of a floating point source Y coordinate
     *  @param koffsets offsets to the kernel values from a floating point source coordinate
     *  @param sCols offsets of source x values.  Computed data structure
     *  @param sRows indices of source rows.  Computed data structure
     *  @param scols x weighting factors.  Computed data structure
     *  @param srows y weighting factors.  Computed data structure
     *  @param targetPosition the index of the target pixel to set
     *  @param channel the channel of the pixel
     */
    private void interpolate(int floorX, int floorY, double remainX, double remainY,
                             int[] koffsets, int[] sCols, int[] sRows, float[] scols, float[] srows, int targetPosition, int channel) {
        // Overwrites the shared scratch arrays for each pixel, so they must not be shared between
        // threads.
        int baseY = floorY * srs;
        int baseX = floorX * p.channelCount;
        // avoid boundary conditions.  Instead clamp to boundaries by pre-multiplying data structures
        for (int i = 1; i < p.kernelWidth; i++) {
            // Truncating cast; e.g. i 2, remainY 0.25, scale 100 reads kernel[175], so the table
            // must be longer than (kernelWidth-1)*scale.
            srows[i] = p.kernel[(int) ((i - remainY) * scale)];
            // Clamping repeats the edge row, e.g. floorY 0 with offset -2 reads row 0, so no index
            // falls outside the source.
            sRows[i] = baseY + Math.min(Math.max(koffsets[i], -floorY), p.sourceHeight - 1 - floorY) * srs + baseX + channel;
        }
        for (int j = 1; j < p.kernelWidth; j++) {
            scols[j] = p.kernel[(int) ((j - remainX) * scale)];
            sCols[j] = Math.min(Math.max(koffsets[j], -floorX), p.sourceWidth - 1 - floorX) * p.channelCount;
        }
        // weighted source value sum
        float wsvsum = 0.0f;
        // sum of the weights of non-zero samples
        float wvsum = 0.0f;
        for (int i = 1; i < p.kernelWidth; i++) {
            int sampleRow = sRows[i];
            float sampleRowScale = srows[i];
            for (int j = 1; j < p.kernelWidth; j++) {
                float sampleValue = s[sampleRow + sCols[j]];
                float weight = scols[j] * sampleRowScale;
                wsvsum += sampleValue * weight;
                // Zero samples count as no data: values 10 and 0 with weights 0.5 each give 5 /
                // 0.5 = 10, not 5.
                wvsum += weight * (sampleValue != 0 ? 1.0f : 0.0f);
            }
        }
        // All neighbours zero, or all their weights zero, gives 0 instead of dividing by zero.
        if (wvsum == 0.0f) {
            t[targetPosition] = 0;
        } else {
            float result = wsvsum / wvsum;
            // The byte cast drops the fraction; values from 128 to 255 are stored as negative
            // bytes and read back with & 0xFF.
            t[targetPosition] = (byte) (result < 0.0 ? 0 : result > p.maxImageValue ? p.maxImageValue : result);
        }
    }

    /**
     * Delegates to resample, so the result is always null.
     */
    @Override
    public Object call() {
        return resample();
    }
}
