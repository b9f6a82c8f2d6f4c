/*
 * Clears, in place, bytes of an interleaved byte image over one band of rows: for each pixel
 * position a CfaLayout gives inside a pattern block, it zeroes the neighbouring bytes of that
 * pixel. sixBySixPattern chooses between four offsets for a 2×2 block and 36 offsets for a 6×6
 * block. zeroHoles walks the band one block row at a time, skipping trailing columns that do not
 * fill a whole block. Progress goes 1, then 5..95, then 100.
 */
package com.dalrivio.demosaic;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Covers one band of one byte array, which it changes in place.
 */
class FixByteCFAHolesWorker extends SwingWorker {
   int startRow;
   int endRow;
   /**
    * Row count of the image; endRow is capped to it.
    */
   int height;
   /**
    * Bytes per image row; block offsets are added to stride × row.
    */
   int stride;
   byte[] data;
   final CfaLayout params;

   /**
    * A null layout throws NullPointerException at once; endRow is capped to height, while start is
    * taken as given and so must not be negative.
    */
   public FixByteCFAHolesWorker(CfaLayout params, int start, int end, int height, int stride, byte[] cfa) {
      this.params = Objects.requireNonNull(params);
      this.data = cfa;
      this.stride = stride;
      this.height = height;
      this.startRow = start;
      this.endRow = end;
      if(this.endRow > this.height) {
         this.endRow = this.height;
      }

   }

   /**
    * Returns null. Cancellation is checked before starting and before each block row, so a
    * cancelled run can leave part of the band cleared.
    */
   protected Void zeroHoles() {
      if(this.isCancelled()) {
         return null;
      } else {
         this.setProgress(1);
         int i;
         int j;
         if(!this.params.sixBySixPattern) {
            // k is the byte width scanned per row; an odd pixel count leaves out the last column
            // so each 2×2 block fits in the row. For example, stride 15 with pixelStride 3 gives 5
            // pixels and k = 12, which is two blocks.
            int k = this.stride;
            int l = this.stride / this.params.pixelStride;
            if(l % 2 != 0) {
               k = (l - 1) * this.params.pixelStride;
            }

            // Steps two rows at a time from startRow, so startRow fixes which rows begin blocks.
            for(i = this.startRow; i < this.endRow; i += 2) {
               if(this.isCancelled()) {
                  return null;
               }

               j = this.stride * i;

               for(int idx5 = 0; idx5 < k; idx5 += 2 * this.params.pixelStride) {
                  int idx0 = idx5 + j;
                  // The writes clear +1 and +2 after top-left, -1 and +1 around top-right and
                  // bottom-left, and -2 and -1 before bottom-right. With 3-byte pixels and offsets
                  // landing on channels 0, 1, 1 and 2, that leaves one channel byte per pixel.
                  int idx10 = idx0 + this.params.pixelTopLeft;
                  int idx15 = idx0 + this.params.pixelTopRight;
                  int idx20 = idx0 + this.params.pixelBottomLeft;
                  int idx25 = idx0 + this.params.pixelBottomRight;
                  this.data[idx15 - 1] = 0;
                  this.data[idx20 - 1] = 0;
                  this.data[idx25 - 2] = 0;
                  this.data[idx10 + 1] = 0;
                  this.data[idx25 - 1] = 0;
                  this.data[idx10 + 2] = 0;
                  this.data[idx15 + 1] = 0;
                  this.data[idx20 + 1] = 0;
               }

               // Maps the share of the band done onto 5..95: for band 0..100, row 0 gives 5.9,
               // truncated to 5, and row 98 gives 94. The division runs only inside the loop,
               // where endRow > startRow.
               this.setProgress((int)(5.0D + 90.0D * (((double)(i + 1) - (double)this.startRow) / ((double)this.endRow - (double)this.startRow))));
            }
         } else {
            // In this branch i holds the byte width scanned and j the pixels per row, trimmed to a
            // multiple of 6: 20 pixels give 18.
            i = this.stride;
            j = this.stride / this.params.pixelStride;
            if(j % 6 != 0) {
               i = (j - j % 6) * this.params.pixelStride;
            }

            // Six rows per block row.
            for(int row = this.startRow; row < this.endRow; row += 6) {
               if(this.isCancelled()) {
                  return null;
               }

               int rowStart = this.stride * row;

               for(int idx5 = 0; idx5 < i; idx5 += 6 * this.params.pixelStride) {
                  int idx0 = idx5 + rowStart;
                  // Of the 36 offsets, 8 (Z and CapA to CapG) lose the two bytes after them, 8
                  // (CapH to CapO) the two bytes before them, and the other 20 (F to Y) the byte
                  // on each side.
                  int idx1 = idx0 + this.params.patternOffsetZ;
                  int idx2 = idx0 + this.params.patternOffsetCapA;
                  int idx3 = idx0 + this.params.patternOffsetCapB;
                  int idx4 = idx0 + this.params.patternOffsetCapC;
                  int idx5val = idx0 + this.params.patternOffsetCapD;
                  int idx6 = idx0 + this.params.patternOffsetCapE;
                  int idx7 = idx0 + this.params.patternOffsetCapF;
                  int idx8 = idx0 + this.params.patternOffsetCapG;
                  int idx9 = idx0 + this.params.patternOffsetCapH;
                  int idx10 = idx0 + this.params.patternOffsetCapI;
                  int idx11 = idx0 + this.params.patternOffsetCapJ;
                  int idx12 = idx0 + this.params.patternOffsetCapK;
                  int idx13 = idx0 + this.params.patternOffsetCapL;
                  int idx14 = idx0 + this.params.patternOffsetCapM;
                  int idx15 = idx0 + this.params.patternOffsetCapN;
                  int idx16 = idx0 + this.params.patternOffsetCapO;
                  int idx17 = idx0 + this.params.patternOffsetF;
                  int idx18 = idx0 + this.params.patternOffsetG;
                  int idx19 = idx0 + this.params.patternOffsetH;
                  int idx20 = idx0 + this.params.patternOffsetI;
                  int idx21 = idx0 + this.params.patternOffsetJ;
                  int idx22 = idx0 + this.params.patternOffsetK;
                  int idx23 = idx0 + this.params.patternOffsetL;
                  int idx24 = idx0 + this.params.patternOffsetM;
                  int idx25 = idx0 + this.params.patternOffsetN;
                  int idx26 = idx0 + this.params.patternOffsetO;
                  int idx27 = idx0 + this.params.patternOffsetP;
                  int idx28 = idx0 + this.params.patternOffsetQ;
                  int idx29 = idx0 + this.params.patternOffsetR;
                  int idx30 = idx0 + this.params.patternOffsetS;
                  int idx31 = idx0 + this.params.patternOffsetT;
                  int idx32 = idx0 + this.params.patternOffsetU;
                  int idx33 = idx0 + this.params.patternOffsetV;
                  int idx34 = idx0 + this.params.patternOffsetW;
                  int idx35 = idx0 + this.params.patternOffsetX;
                  int idx36 = idx0 + this.params.patternOffsetY;
                  this.data[idx17 - 1] = 0;
                  this.data[idx18 - 1] = 0;
                  this.data[idx19 - 1] = 0;
                  this.data[idx20 - 1] = 0;
                  this.data[idx21 - 1] = 0;
                  this.data[idx22 - 1] = 0;
                  this.data[idx23 - 1] = 0;
                  this.data[idx24 - 1] = 0;
                  this.data[idx25 - 1] = 0;
                  this.data[idx26 - 1] = 0;
                  this.data[idx27 - 1] = 0;
                  this.data[idx28 - 1] = 0;
                  this.data[idx29 - 1] = 0;
                  this.data[idx30 - 1] = 0;
                  this.data[idx31 - 1] = 0;
                  this.data[idx32 - 1] = 0;
                  this.data[idx33 - 1] = 0;
                  this.data[idx34 - 1] = 0;
                  this.data[idx35 - 1] = 0;
                  this.data[idx36 - 1] = 0;
                  this.data[idx17 + 1] = 0;
                  this.data[idx18 + 1] = 0;
                  this.data[idx19 + 1] = 0;
                  this.data[idx20 + 1] = 0;
                  this.data[idx21 + 1] = 0;
                  this.data[idx22 + 1] = 0;
                  this.data[idx23 + 1] = 0;
                  this.data[idx24 + 1] = 0;
                  this.data[idx25 + 1] = 0;
                  this.data[idx26 + 1] = 0;
                  this.data[idx27 + 1] = 0;
                  this.data[idx28 + 1] = 0;
                  this.data[idx29 + 1] = 0;
                  this.data[idx30 + 1] = 0;
                  this.data[idx31 + 1] = 0;
                  this.data[idx32 + 1] = 0;
                  this.data[idx33 + 1] = 0;
                  this.data[idx34 + 1] = 0;
                  this.data[idx35 + 1] = 0;
                  this.data[idx36 + 1] = 0;
                  this.data[idx1 + 1] = 0;
                  this.data[idx2 + 1] = 0;
                  this.data[idx3 + 1] = 0;
                  this.data[idx4 + 1] = 0;
                  this.data[idx5val + 1] = 0;
                  this.data[idx6 + 1] = 0;
                  this.data[idx7 + 1] = 0;
                  this.data[idx8 + 1] = 0;
                  this.data[idx1 + 2] = 0;
                  this.data[idx2 + 2] = 0;
                  this.data[idx3 + 2] = 0;
                  this.data[idx4 + 2] = 0;
                  this.data[idx5val + 2] = 0;
                  this.data[idx6 + 2] = 0;
                  this.data[idx7 + 2] = 0;
                  this.data[idx8 + 2] = 0;
                  this.data[idx9 - 1] = 0;
                  this.data[idx10 - 1] = 0;
                  this.data[idx11 - 1] = 0;
                  this.data[idx12 - 1] = 0;
                  this.data[idx13 - 1] = 0;
                  this.data[idx14 - 1] = 0;
                  this.data[idx15 - 1] = 0;
                  this.data[idx16 - 1] = 0;
                  this.data[idx9 - 2] = 0;
                  this.data[idx10 - 2] = 0;
                  this.data[idx11 - 2] = 0;
                  this.data[idx12 - 2] = 0;
                  this.data[idx13 - 2] = 0;
                  this.data[idx14 - 2] = 0;
                  this.data[idx15 - 2] = 0;
                  this.data[idx16 - 2] = 0;
               }

               this.setProgress((int)(5.0D + 90.0D * (((double)(row + 1) - (double)this.startRow) / ((double)this.endRow - (double)this.startRow))));
            }
         }

         // Reached only if no cancellation was seen.
         this.setProgress(100);
         return null;
      }
   }

   @Override
   public void done() {
      try {
         this.get();
      } catch (InterruptedException e) {
         ;
      } catch (ExecutionException e) {
         ModuleErrorDialog.showModuleError(e, new String("FixByteCFAHolesWorker"));
      } catch (CancellationException e) {
         ;
      }

   }

   @Override
   protected Object doInBackground() {
      return this.zeroHoles();
   }
}
