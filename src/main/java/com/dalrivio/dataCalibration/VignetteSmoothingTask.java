/*
 * Fills the masked pixels of one block of rows in the owner's single-band double buffer, which the
 * owner loads for each band and writes back after all blocks finish. For each pixel marked 0 or
 * -1, it lays out a cross of kernelSize positions through the pixel and reads the usable values
 * into the middle row and column of a square matrix. It then averages the nearest non-zero value
 * on each of the four arms, with weights taken from the owner's kernel table.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class VignetteSmoothingTask implements Runnable {

    private final int startRow;
    private final int endRow;
    final FlatFieldCalibrator owner;

    VignetteSmoothingTask(FlatFieldCalibrator owner, int startRow, int endRow) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        // Clamped so that the last block, which can be oversized, stops at the image height.
        this.endRow = Math.min(endRow, owner.height);
    }

    /**
     * Replaces every pixel marked 0 or -1 in the mask by a weighted average of the
     * nearest non-zero valid pixel on each side along its row and along its column.
     */
    @Override
    public void run() {
        // For each arm slot, column 0 holds the x position on the horizontal arm and column 1 the
        // y position on the vertical arm; slot kernelRadius is the pixel itself.
        int[][] kernelCell = new int[owner.kernelSize][2];
        int centre;
        // Stays 0, so each table lookup reduces to kernelTable[i * 1000], the tabulated value at
        // offset i - kernelRadius.
        double maxBearing;
        double[][] kernel = new double[owner.kernelSize][owner.kernelSize];
        double sum;
        double divisor;
        double freq;
        final int rgb;
        byte[] bytePixels = owner.bytePixels;
        double[] doublePixels = owner.doublePixels;
        // Spacing between arm positions: adjacent pixels for one band, every second pixel
        // otherwise.
        if (owner.numBands == 1) {
            rgb = 1;
        } else {
            rgb = 2;
        }
        for (int y = startRow; y < endRow; y++) {
            int rowOffset = owner.width * y;
            for (int x = 0; x < owner.width; x++) {
                int index = rowOffset + x;
                if (bytePixels[index] == -1 | bytePixels[index] == 0) {
                    
                    // Prepare the horizontal arm.
                    centre = x;
                    
                    // Get arm values.
                    kernelCell[owner.kernelRadius][0] = centre;
                    // Positions step outward by rgb and stick at 0; for x = 1 and rgb 1, slots 0
                    // to 4 all hold 0, so the edge pixel repeats and is found first at slot 4.
                    for (int i = owner.kernelRadius - 1; i >= 0; i--) {
                        kernelCell[i][0] = kernelCell[i + 1][0] - rgb;
                        if (kernelCell[i][0] < 0) {
                            kernelCell[i][0] = 0;//clamp to the image
                        }
                    }
                    // Right positions stick at width - 1 in the same way; the vertical arm below
                    // clamps to 0 and height - 1.
                    for (int i = owner.kernelRadius + 1; i < owner.kernelSize; i++) {
                        kernelCell[i][0] = kernelCell[i - 1][0] + rgb;
                        if (kernelCell[i][0] > owner.width - 1) {
                            kernelCell[i][0] = owner.width - 1;//clamp to the image
                        }
                    }
                    // Prepare the vertical arm.
                    centre = y;
                    // Get arm values.
                    kernelCell[owner.kernelRadius][1] = centre;
                    for (int i = owner.kernelRadius - 1; i >= 0; i--) {
                        kernelCell[i][1] = kernelCell[i + 1][1] - rgb;
                        if (kernelCell[i][1] < 0) {
                            kernelCell[i][1] = 0;//clamp to the image
                        }
                    }
                    for (int i = owner.kernelRadius + 1; i < owner.kernelSize; i++) {
                        kernelCell[i][1] = kernelCell[i - 1][1] + rgb;
                        if (kernelCell[i][1] > owner.height - 1) {
                            kernelCell[i][1] = owner.height - 1;//clamp to the image
                        }
                    }
                    // Prepare the matrix of values; the centre and non-valid pixels count as 0.
                    maxBearing = 0;
                    for (int i = 0; i < kernel[0].length; i++) {
                        // Positions become buffer indices row * width + column; the same index
                        // serves both the mask and the values because the buffer holds one band.
                        int position = kernelCell[i][0] + (kernelCell[owner.kernelRadius][1] * owner.width);//Y is always central.
                        // The pixel itself is stored as 0, and because 0 marks an empty slot,
                        // valid pixels whose value is 0 are never used either.
                        if (position == index) {
                            kernel[owner.kernelRadius][i] = 0.0;
                        } else {
                            if (bytePixels[position] == 127) {
                                kernel[owner.kernelRadius][i] = doublePixels[position];
                            } else {
                                kernel[owner.kernelRadius][i] = 0.0;
                            }
                        }
                    }
                    for (int i = 0; i < kernel.length; i++) {
                        int position = kernelCell[owner.kernelRadius][0] + (kernelCell[i][1] * owner.width);//X is always central.
                        if (position == index) {
                            kernel[i][owner.kernelRadius] = 0.0;
                        } else {
                            if (bytePixels[position] == 127) {
                                kernel[i][owner.kernelRadius] = doublePixels[position];
                            } else {
                                kernel[i][owner.kernelRadius] = 0.0;
                            }
                        }
                    }

                    // Only the middle row and column of kernel are written and read; the other
                    // cells stay 0.
                    sum = 0;
                    divisor = 0;

                    // Left arm.
                    freq = owner.kernelTable[(int) ((owner.kernelRadius - maxBearing) * 1000.0)];
                    // freq is the centre table value, kernelTable[5000] = 5 when kernelRadius is
                    // 5, and it multiplies each arm weight.
                    for (int i = owner.kernelRadius - 1; i >= 0; i--) {
                        // Find the nearest non-zero sample
                        if (kernel[owner.kernelRadius][i] != 0.0) {
                            // The scan goes outward and stops at the first non-zero slot; slot 4
                            // gives 4 * 5 = 20, slot 3 gives 15, and the outermost slots give 0.
                            double weight = owner.kernelTable[(int) ((i - maxBearing) * 1000.0)] * freq;
                            divisor += weight;
                            sum += kernel[owner.kernelRadius][i] * weight;
                            break;
                        }
                    }
                    // Right arm.
                    for (int i = owner.kernelRadius + 1; i < owner.kernelSize; i++) {
                        // Find the nearest non-zero sample
                        if (kernel[owner.kernelRadius][i] != 0.0) {
                            double weight = owner.kernelTable[(int) ((i - maxBearing) * 1000.0)] * freq;
                            divisor += weight;
                            sum += kernel[owner.kernelRadius][i] * weight;
                            break;
                        }
                    }
                    // Top arm.
                    freq = owner.kernelTable[(int) ((owner.kernelRadius - maxBearing) * 1000.0)];
                    // The vertical arms use the same centre factor and per-slot weights as the
                    // horizontal ones.
                    for (int i = owner.kernelRadius - 1; i >= 0; i--) {
                        // Find the nearest non-zero sample
                        if (kernel[i][owner.kernelRadius] != 0.0) {
                            double weight = freq * owner.kernelTable[(int) ((i - maxBearing) * 1000.0)];
                            divisor += weight;
                            sum += kernel[i][owner.kernelRadius] * weight;
                            break;
                        }
                    }
                    // Bottom arm.
                    for (int i = owner.kernelRadius + 1; i < owner.kernelSize; i++) {
                        // Find the nearest non-zero sample
                        if (kernel[i][owner.kernelRadius] != 0.0) {
                            double weight = freq * owner.kernelTable[(int) ((i - maxBearing) * 1000.0)];
                            divisor += weight;
                            sum += kernel[i][owner.kernelRadius] * weight;
                            break;
                        }
                    }
                    double result;
                    // With no usable neighbour on any arm, the pixel becomes 0.
                    if (divisor != 0) {
                        result = sum / divisor;
                    } else {
                        result = 0.0;
                    }
                    // Written in place; values are read only at pixels marked 127, which are never
                    // written, so the fill order across rows and blocks does not change the
                    // result.
                    doublePixels[index] = result;
                }
            }
            // Checked once per row, so an interrupted task stops between rows.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        kernelCell = null;
        kernel = null;
    }
}
