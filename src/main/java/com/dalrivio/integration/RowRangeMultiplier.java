/*
 * Fills the output rows from startRow up to endRow of its owner, multiplying the samples at one
 * offset in each stride-wide group of the input by the scale at owner.scaleIndex.
 */
package com.dalrivio.integration;

import java.util.Objects;

//multiplies the input samples of a range of rows by the selected scale factor
class RowRangeMultiplier implements Runnable {
   final ShortWeightLayerLoader owner;
   private final int startRow;
   private final int endRow;

   RowRangeMultiplier(final ShortWeightLayerLoader owner, final int startRow, final int endRow) {
       Objects.requireNonNull(owner);
         this.owner = owner;
      this.startRow = startRow;
      // Clamps the end row, because the owner's rounded-up split can reach past the last row.
      if(endRow>owner.height)
         this.endRow = owner.height;
      else
         this.endRow = endRow;
   }

   @Override
   public void run() {
      // spo is the number of input samples in one row.
      int spo = owner.width * owner.stride;
      short fact=owner.scales[owner.scaleIndex];
      for (int r = startRow; r < endRow; r++) {
         int oo = r * owner.width;
         // For width 4, stride 3 and offset 1, row 2 pixel 1 reads input[2*12 + 1 + 3], which is
         // input[28], and writes output[9].
         int ii = r * spo + owner.offset;
         for (int i = 0; i < owner.width; i++) {
            final int ioo = i + oo;
            final int iii = i * owner.stride + ii;
            // The int product is cast to short, so values outside the short range wrap around.
            owner.output[ioo] = (short) (owner.input[iii] * fact);
         }
      }
   }
}
