/*
 * Horizontal pass of a separable blur over one band of rows: each pixel of rows rowStart up to but
 * not including rowEnd is blurred along x from the owner's source array, clamped to the range 0 to
 * maxValue, and stored in the owner's tempBuffer, so tasks given disjoint row ranges write
 * disjoint parts of that buffer.
 */
package com.dalrivio.starAnalysis;

import java.util.Objects;

class HorizontalConvolveTask implements Runnable {

  final int rowStart, rowEnd;
  final ConvolutionTask owner;

  public HorizontalConvolveTask(ConvolutionTask obj, int start, int end) {
    Objects.requireNonNull(obj);
    owner = obj;
    rowStart = start;
    rowEnd = end;
  }

  @Override
  public void run() {

    int kernelStart, source, dest;
    // First x whose window would pass the right edge; with kernelRadius 3 and width 10 it is 7, so
    // columns 3 to 6 use the full window.
    int kernelEnd = owner.width - owner.kernelRadius;
    float weight, value;

    for (int y = rowStart; y < rowEnd; y++) {
      int loc = y * owner.width;
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      for (int x = 0; x < owner.width; x++) {
        dest = x + loc;
        kernelStart = x - owner.kernelRadius;
        source = kernelStart + loc;
        if ((x >= owner.kernelRadius) && (x < kernelEnd)) { // no boundary condition
          value = 0;                                                                                                //Interior
          for (int k = 0; k < owner.kernelSize; k++) {
            value += owner.kernel[k]*owner.source[source+k];
          }
        } else { // boundary condition
          // Only taps that land inside the row are summed, and the sum is divided by the weight of
          // those taps alone, so edge pixels get a weighted mean of the pixels that exist.
          value = 0;
          weight = 0;
          for (int k = 0; k < owner.kernelSize; k++) {
            if (((kernelStart + k) >= 0) && ((kernelStart + k) < owner.width)) { // x is within bounds
              value += owner.kernel[k]*owner.source[source+k];
              weight += owner.kernel[k];
            }
          }
          value /= weight;
        }
        if (value < 0f) { //normalized pixel is too small
          value = 0f;
        } else if (value > owner.maxValue) { //normalized pixel is too large
          value = owner.maxValue;
        }
        owner.tempBuffer[dest] = value;
      }
    }
  }
}
