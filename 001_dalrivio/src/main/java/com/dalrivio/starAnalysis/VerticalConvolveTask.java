/*
 * Vertical pass of the separable blur: for rows rowStart up to rowEnd it blurs each column of the
 * owner's tempBuffer, which holds the horizontal pass, and stores clamped values in the owner's
 * result. Each output row reads kernelRadius rows above and below its own, so the whole horizontal
 * pass must be finished first, which ConvolutionTask ensures by waiting on every horizontal task
 * before submitting these.
 */
package com.dalrivio.starAnalysis;

import java.util.Objects;

class VerticalConvolveTask implements Runnable {

  final int rowStart, rowEnd;
  final ConvolutionTask owner;

  public VerticalConvolveTask(ConvolutionTask obj, int start, int end) {
    Objects.requireNonNull(obj);
    owner = obj;
    rowStart = start;
    rowEnd = end;
  }

  @Override
  public void run() {

    int dest, source;
    boolean interior;
    float weight, value;

    for (int y = rowStart; y < rowEnd; y++) {
      int loc = y * owner.width;
      // A row is interior when its full window of kernelSize rows lies inside the image; with
      // kernelRadius 3 and height 20, rows 3 to 16.
      if ((y >= owner.kernelRadius) && (y < (owner.height - owner.kernelRadius))) {
        interior = true;
      } else {
        interior = false;
      }
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      for (int x = 0; x < owner.width; x++) {
        value = 0;
        weight = 0f;
        dest = x + loc;
        if (interior) {
          source = x + (y - owner.kernelRadius) * owner.width; // padding = half of kernel
          for (int k = 0; k < owner.kernelSize; k++) { // convolve
            value += owner.kernel[k] * owner.tempBuffer[source];
            source += owner.width;
          }
        } else { // boundary condition
          for (int k = 0; k < owner.kernelSize; k++) {
            // Edge rows sum only the taps whose row exists and divide by their total weight, as
            // the horizontal pass does at column edges.
            if (((y + k - owner.kernelRadius) >= 0) && ((y + k - owner.kernelRadius) < owner.height)) { // y is in bounds
              source = x + (y + k - owner.kernelRadius) * owner.width;
              value += owner.kernel[k] * owner.tempBuffer[source];
              weight += owner.kernel[k];
            }
          }
          if (weight != 0f) {
            value /= weight;
          } else { // this should never happen
            value = 0f;
          }
        }
        if (value < 0f) {  // normalized pixel is too small
          value = 0f;
        } else if (value > owner.maxValue) {  // normalized pixel is too large
          value = owner.maxValue;
        }
          owner.result[dest] = value;       // store convolved value
      }
    }
  }
}
