/*
 * Rescales, in place, one sample per pixel in rows startRow..endRow-1 of a NormalizeCFAWorker's
 * shortData. A repeating channelStep × channelStep pattern picks each pixel's channel, and that
 * channel code is also the sample's index within the pixel.
 */
package com.dalrivio.demosaic;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class NormalizeShortCFAWorker extends SwingWorker {
   private int startRow;
   private int endRow;
   final NormalizeCFAWorker params;

   public NormalizeShortCFAWorker(NormalizeCFAWorker params, int start, int end) {
      this.params = Objects.requireNonNull(params);
      this.startRow = start;
      this.endRow = end;
   }

   /**
    * Treats the short as unsigned, subtracts totalWb, scales, adds scaledWb and clamps to
    * 0..65535: 1000 with totalWb 100, scale 2 and scaledWb 50 gives 1850.
    */
   private short scaleSample(short sampleVal, double scale) {
      int newval = (int)(((sampleVal & '\uffff') - params.totalWb) * scale + params.scaledWb);
      if(newval > '\uffff') {
         newval = '\uffff';
      } else if(newval < 0) {
         newval = 0;
      }

      return (short)newval;
   }

   protected Void normalize() {
      for(int y = this.startRow; y < this.endRow; ++y) {
         int pos = y * this.params.rowStride;
         // Row-major pattern index (y % step) × step + x % step: step 2, y 3, x 5 gives 3. Codes
         // 0, 1 and 2 use whiteBalance[0], greenAverage and whiteBalance[3]; any other code leaves
         // the pixel unchanged.
         int patternRow = y % this.params.channelStep * this.params.channelStep;

         for(int x = 0; x < this.params.width; ++x) {
            int w = x % this.params.channelStep;
            int index = w + patternRow;
            int channel = this.params.cfaPattern[index];
            if(channel == 0) {
               this.params.shortData[pos + channel] = this.scaleSample(this.params.shortData[pos + channel], this.params.whiteBalance[0]);
            } else if(channel == 1) {
               this.params.shortData[pos + channel] = this.scaleSample(this.params.shortData[pos + channel], this.params.greenAverage);
            } else if(channel == 2) {
               this.params.shortData[pos + channel] = this.scaleSample(this.params.shortData[pos + channel], this.params.whiteBalance[3]);
            }

            pos += this.params.channels;
         }
      }

      return null;
   }

   @Override
   public void done() {
      try {
         this.get();
      } catch (InterruptedException e) {
         ;
      } catch (ExecutionException e) {
         ModuleErrorDialog.showModuleError(e, new String("NormalizeShortCFAWorker"));
      } catch (CancellationException e) {
         ;
      }

   }

   @Override
   protected Object doInBackground() {
      return this.normalize();
   }
}
