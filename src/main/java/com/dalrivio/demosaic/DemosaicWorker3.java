/*
 * Demosaics an image raster in place. The raster holds three interleaved samples per pixel, and a
 * 2×2 colour pattern picks one channel of each pixel. demosaic works out, from the pattern name,
 * the sample offsets of red, both greens and blue inside a 2×2 block. It then splits the rows into
 * overlapping bands and builds one worker per band, of the class that matches the DataBuffer type,
 * passing this instance to each worker's constructor. The calling thread joins the workers in
 * order and cancels the rest on interrupt or failure. done() reports any exception and drops the
 * raster and array references, and the static clamp helpers narrow computed levels back to each
 * storage type.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Demosaics a raster in place by splitting its rows among one worker per thread on
 * AstroPixelProcessor.primaryExecutor, choosing the worker class by DataBuffer type. Progress is 1 at the
 * start, then 35 to 95 while the first worker runs, and 100 only when every worker succeeds.
 */
public class DemosaicWorker3 extends SwingWorker {
   private static final double beta = 1.0D;
   private static final double upper = 1.0D;
   private static final double lower = 0.0D;
   private static final short BYTE_MASK = 255;
   /**
    * Evaluates to 2^8 - 1 = 255, the ceiling clampToByte uses.
    */
   private static final short BYTE_LEVEL = (short)((int)(Math.pow(2.0D, 8.0D) - 1.0D));
   private static final int SHORT_MASK = '\uffff';
   /**
    * Evaluates to 65535, the ceiling clampToShort uses.
    */
   private static final int SHORT_LEVEL = (int)(Math.pow(2.0D, 16.0D) - 1.0D);
   private static final long INTEGER_MASK = 4294967295L;
   /**
    * Evaluates to 4294967295, the unsigned 32-bit ceiling clampToInt uses; it is held as a long
    * because it exceeds Integer.MAX_VALUE.
    */
   private static final long INTEGER_LEVEL = (long)(Math.pow(2.0D, 32.0D) - 1.0D);
   private static final float FLOAT_LEVEL = 1.0F;
   private static final double DOUBLE_LEVEL = 1.0D;
   private static final double alphaByte = 1.0D;
   private static final double alphaShort = 16.0D;
   /**
    * Evaluates to 4294967296 / 4000 = 1073741.824; unlike the other alpha constants it is
    * package-visible.
    */
   static final double alphaInteger = Math.pow(2.0D, 32.0D) / 4000.0D;
   private static final double alphaFloat = 2.5E-4D;
   private static final double alphaDouble = 2.5E-4D;
   /**
    * Modified in place through its DataBuffer array and released in done().
    */
   private WritableRaster raster;
   /**
    * Must be non-null, since demosaic calls equals on it.
    */
   private String cfaPattern;
   private int width;
   /**
    * Rows actually processed, made even in demosaic; it and the layout and data fields below are
    * package-private, and each worker constructor receives this instance.
    */
   int height;
   private int dataType;
   int greenOffset2;
   /**
    * Samples per pixel, fixed at 3 in demosaic; rowStride is 3 × width.
    */
   int pixelStride;
   int rowStride;
   /**
    * Offsets from a 2×2 block's first sample, with the channel index already added: red +0, green
    * +1, blue +2.
    */
   int redOffset;
   int greenOffset;
   int blueOffset;
   /**
    * Exactly one of these arrays is set per run, matching the DataBuffer type; all of them are
    * nulled after a successful run and in done().
    */
   byte[] byteData;
   short[] shortData;
   int[] intData;
   float[] floatData;
   double[] doubleData;

   /**
    * Only stores the arguments; the sizes, offsets and arrays are set later in demosaic on the
    * background thread.
    */
   public DemosaicWorker3(WritableRaster inputRaster, String pattern) {
      // All four offsets stay 0 until demosaic derives them from the pattern.
      this.greenOffset2 = (this.redOffset = (this.greenOffset = (this.blueOffset = 0)));
      this.raster = inputRaster;
      this.cfaPattern = pattern;
   }

   /**
    * Always returns null; success shows only as progress 100 with the worker not cancelled.
    */
   protected Void demosaic() {
      // A worker cancelled before it starts does no work and leaves progress at 0.
      if(this.isCancelled()) {
         return null;
      } else {
         this.setProgress(1);
         this.width = this.raster.getWidth();
         this.height = this.raster.getHeight();
         // An odd row count drops the last row so the rows form whole pairs for the 2×2 blocks,
         // e.g. 1001 rows become 1000.
         if((double)this.height % 2.0D == 1.0D) {
            --this.height;
         }

         // With width 4, rowStride is 12 samples.
         this.pixelStride = 3;
         this.rowStride = this.pixelStride * this.width;
         // Any name other than the four listed falls back to RGGB.
         String pattern = "RGGB";
         if(this.cfaPattern.equals("RGGB")) {
            pattern = "RGGB";
         } else if(this.cfaPattern.equals("GBRG")) {
            pattern = "GBRG";
         } else if(this.cfaPattern.equals("BGGR")) {
            pattern = "BGGR";
         } else if(this.cfaPattern.equals("GRBG")) {
            pattern = "GRBG";
         }

         // For RGGB with width 4 this gives red 0 (top-left, channel 0), green 4 (top-right,
         // channel 1), second green 13 (bottom-left, channel 1) and blue 12 + 3 + 2 = 17
         // (bottom-right, channel 2).
         if(pattern.equals("RGGB")) {
            this.redOffset = 0;
            this.greenOffset = this.pixelStride + 1;
            this.greenOffset2 = this.rowStride + 1;
            this.blueOffset = this.rowStride + this.pixelStride + 2;
         } else if(pattern.equals("GBRG")) {
            this.redOffset = this.rowStride;
            this.greenOffset = this.rowStride + this.pixelStride + 1;
            this.greenOffset2 = 1;
            this.blueOffset = this.pixelStride + 2;
         } else if(pattern.equals("BGGR")) {
            this.redOffset = this.rowStride + this.pixelStride;
            this.greenOffset = this.rowStride + 1;
            this.greenOffset2 = this.pixelStride + 1;
            this.blueOffset = 2;
         } else if(pattern.equals("GRBG")) {
            this.redOffset = this.pixelStride;
            this.greenOffset = 1;
            this.greenOffset2 = this.rowStride + this.pixelStride + 1;
            this.blueOffset = this.rowStride + 2;
         }

         // DataBuffer types 0 to 5 are byte, unsigned short, short, int, float and double; any
         // other type cancels this worker further down.
         this.dataType = this.raster.getDataBuffer().getDataType();
         // One band per thread; threadCount must be positive, because dividing by zero below would
         // throw ArithmeticException.
         int loops = AstroPixelProcessor.threadCount;
         // Rounding chunk up to even makes every band start on an even row, and the +1 makes chunk
         // × loops exceed height. With 1000 rows, 8 threads give 126 and 6 threads give 166 + 1 =
         // 167, rounded to 168.
         int chunk = this.height / loops + 1;
         if(chunk % 2 != 0) {
            ++chunk;
         }

         int[][] ranges = new int[loops][2];

         int i;
         // Each band reaches 2 rows past its chunk on both sides, overlapping its neighbours. With
         // chunk 126 and 8 threads, band 0 is -2..128 and band 7 is 880..1010, so the first start
         // is negative and the last end passes height; the workers get these raw bounds.
         for(i = 0; i < loops; ++i) {
            ranges[i][0] = i * chunk - 2;
            ranges[i][1] = (i + 1) * chunk + 2;
         }

         ByteDemosaicWorker2[] byteWorkers;
         ShortDemosaicWorker[] mySwingWorkers;
         if(this.dataType == 0) {
            // Byte path: the workers see the raster's own backing array, so their writes land in
            // the raster.
            this.byteData = ((DataBufferByte)this.raster.getDataBuffer()).getData();
            byteWorkers = null;
            byteWorkers = new ByteDemosaicWorker2[loops];

            for(i = 0; i < loops; ++i) {
               byteWorkers[i] = new ByteDemosaicWorker2(this, ranges[i][0], ranges[i][1]);
               // A SwingWorker is a RunnableFuture, so the executor runs it as a Runnable; the
               // code below polls the worker's own isDone, get and cancel, not the Future that
               // submit returns.
               AstroPixelProcessor.primaryExecutor.submit(byteWorkers[i]);
            }

            // Workers are joined in index order, polling isDone every millisecond; a later worker
            // that finished early is checked only when its turn comes.
            for(i = 0; i < loops; ++i) {
               while(!byteWorkers[i].isDone()) {
                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                     if(byteWorkers != null) {
                        for(int k = 0; k < loops; ++k) {
                           if(byteWorkers[k] != null) {
                              if(!byteWorkers[k].isDone()) {
                                 byteWorkers[k].cancel(true);
                              }

                              byteWorkers[k] = null;
                           }
                        }

                        byteWorkers = null;
                     }

                     return null;
                  }

                  // Only worker 0 drives the displayed progress, mapped onto 35..95: its 50 shows
                  // as 65 and its 100 as 95.
                  if(i == 0) {
                     this.setProgress((int)((double)byteWorkers[i].getProgress() * 0.6D + 35.0D));
                  }
               }

               try {
                  // get rethrows the worker's failure; nulling a finished slot makes the cancel
                  // sweep below skip it.
                  byteWorkers[i].get();
                  byteWorkers[i] = null;
               } catch (InterruptedException e) {
                  this.cancel(true);
               } catch (ExecutionException e) {
                  // A worker failure is shown in a dialog and cancels this worker, which sends the
                  // loop into the sweep that cancels all workers not yet joined.
                  ModuleErrorDialog.showModuleError(e, new String("ByteOIIIDemosaicWorker"));
                  this.cancel(true);
               } catch (CancellationException e) {
                  this.cancel(true);
               }

               // Once cancelled, every unjoined worker is cancelled with interruption and the
               // method returns before progress 100.
               if(this.isCancelled()) {
                  if(byteWorkers != null) {
                     for(int k = 0; k < loops; ++k) {
                        if(byteWorkers[k] != null) {
                           if(!byteWorkers[k].isDone()) {
                              byteWorkers[k].cancel(true);
                           }

                           byteWorkers[k] = null;
                        }
                     }

                     byteWorkers = null;
                  }

                  return null;
               }
            }

            byteWorkers = null;
         } else if(this.dataType == 1 | this.dataType == 2) {
            // Unsigned and signed short buffers both fill shortData and share ShortDemosaicWorker.
            if(this.dataType == 1) {
               this.shortData = ((DataBufferUShort)this.raster.getDataBuffer()).getData();
               mySwingWorkers = null;
            } else if(this.dataType == 2) {
               this.shortData = ((DataBufferShort)this.raster.getDataBuffer()).getData();
               mySwingWorkers = null;
            }

            mySwingWorkers = new ShortDemosaicWorker[loops];

            for(i = 0; i < loops; ++i) {
               mySwingWorkers[i] = new ShortDemosaicWorker(this, ranges[i][0], ranges[i][1]);
               AstroPixelProcessor.primaryExecutor.submit(mySwingWorkers[i]);
            }

            for(i = 0; i < loops; ++i) {
               while(!mySwingWorkers[i].isDone()) {
                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                     if(mySwingWorkers != null) {
                        for(int k = 0; k < loops; ++k) {
                           if(mySwingWorkers[k] != null) {
                              if(!mySwingWorkers[k].isDone()) {
                                 mySwingWorkers[k].cancel(true);
                              }

                              mySwingWorkers[k] = null;
                           }
                        }

                        mySwingWorkers = null;
                     }

                     return null;
                  }

                  if(i == 0) {
                     this.setProgress((int)((double)mySwingWorkers[i].getProgress() * 0.6D + 35.0D));
                  }
               }

               try {
                  mySwingWorkers[i].get();
                  mySwingWorkers[i] = null;
               } catch (InterruptedException e) {
                  this.cancel(true);
               } catch (ExecutionException e) {
                  ModuleErrorDialog.showModuleError(e, new String("ShortOIIIDemosaicWorker"));
                  this.cancel(true);
               } catch (CancellationException e) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  if(mySwingWorkers != null) {
                     for(int k = 0; k < loops; ++k) {
                        if(mySwingWorkers[k] != null) {
                           if(!mySwingWorkers[k].isDone()) {
                              mySwingWorkers[k].cancel(true);
                           }

                           mySwingWorkers[k] = null;
                        }
                     }

                     mySwingWorkers = null;
                  }

                  return null;
               }
            }

            mySwingWorkers = null;
         } else if(this.dataType == 3) {
            // Int path, joined and cancelled exactly as in the byte path.
            this.intData = ((DataBufferInt)this.raster.getDataBuffer()).getData();
            mySwingWorkers = null;
            IntegerDemosaicWorker[] mySwingWorkers1 = new IntegerDemosaicWorker[loops];

            for(i = 0; i < loops; ++i) {
               mySwingWorkers1[i] = new IntegerDemosaicWorker(this, ranges[i][0], ranges[i][1]);
               AstroPixelProcessor.primaryExecutor.submit(mySwingWorkers1[i]);
            }

            for(i = 0; i < loops; ++i) {
               while(!mySwingWorkers1[i].isDone()) {
                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                     if(mySwingWorkers1 != null) {
                        for(int k = 0; k < loops; ++k) {
                           if(mySwingWorkers1[k] != null) {
                              if(!mySwingWorkers1[k].isDone()) {
                                 mySwingWorkers1[k].cancel(true);
                              }

                              mySwingWorkers1[k] = null;
                           }
                        }

                        mySwingWorkers1 = null;
                     }

                     return null;
                  }

                  if(i == 0) {
                     this.setProgress((int)((double)mySwingWorkers1[i].getProgress() * 0.6D + 35.0D));
                  }
               }

               try {
                  mySwingWorkers1[i].get();
                  mySwingWorkers1[i] = null;
               } catch (InterruptedException e) {
                  this.cancel(true);
               } catch (ExecutionException e) {
                  ModuleErrorDialog.showModuleError(e, new String("IntegerOIIIDemosaicWorker"));
                  this.cancel(true);
               } catch (CancellationException e) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  if(mySwingWorkers1 != null) {
                     for(int k = 0; k < loops; ++k) {
                        if(mySwingWorkers1[k] != null) {
                           if(!mySwingWorkers1[k].isDone()) {
                              mySwingWorkers1[k].cancel(true);
                           }

                           mySwingWorkers1[k] = null;
                        }
                     }

                     mySwingWorkers1 = null;
                  }

                  return null;
               }
            }

            mySwingWorkers1 = null;
         } else if(this.dataType == 4) {
            // Float path, joined and cancelled exactly as in the byte path.
            this.floatData = ((DataBufferFloat)this.raster.getDataBuffer()).getData();
            mySwingWorkers = null;
            FloatDemosaicWorker2[] mySwingWorkers2 = new FloatDemosaicWorker2[loops];

            for(i = 0; i < loops; ++i) {
               mySwingWorkers2[i] = new FloatDemosaicWorker2(this, ranges[i][0], ranges[i][1]);
               AstroPixelProcessor.primaryExecutor.submit(mySwingWorkers2[i]);
            }

            for(i = 0; i < loops; ++i) {
               while(!mySwingWorkers2[i].isDone()) {
                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                     if(mySwingWorkers2 != null) {
                        for(int k = 0; k < loops; ++k) {
                           if(mySwingWorkers2[k] != null) {
                              if(!mySwingWorkers2[k].isDone()) {
                                 mySwingWorkers2[k].cancel(true);
                              }

                              mySwingWorkers2[k] = null;
                           }
                        }

                        mySwingWorkers2 = null;
                     }

                     return null;
                  }

                  if(i == 0) {
                     this.setProgress((int)((double)mySwingWorkers2[i].getProgress() * 0.6D + 35.0D));
                  }
               }

               try {
                  mySwingWorkers2[i].get();
                  mySwingWorkers2[i] = null;
               } catch (InterruptedException e) {
                  this.cancel(true);
               } catch (ExecutionException e) {
                  ModuleErrorDialog.showModuleError(e, new String("FloatOIIIDemosaicWorker"));
                  this.cancel(true);
               } catch (CancellationException e) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  if(mySwingWorkers2 != null) {
                     for(int k = 0; k < loops; ++k) {
                        if(mySwingWorkers2[k] != null) {
                           if(!mySwingWorkers2[k].isDone()) {
                              mySwingWorkers2[k].cancel(true);
                           }

                           mySwingWorkers2[k] = null;
                        }
                     }

                     mySwingWorkers2 = null;
                  }

                  return null;
               }
            }

            mySwingWorkers2 = null;
         } else if(this.dataType == 5) {
            // Double path, joined and cancelled exactly as in the byte path.
            this.doubleData = ((DataBufferDouble)this.raster.getDataBuffer()).getData();
            mySwingWorkers = null;
            DoubleDemosaicWorker2[] mySwingWorkers3 = new DoubleDemosaicWorker2[loops];

            for(i = 0; i < loops; ++i) {
               mySwingWorkers3[i] = new DoubleDemosaicWorker2(this, ranges[i][0], ranges[i][1]);
               AstroPixelProcessor.primaryExecutor.submit(mySwingWorkers3[i]);
            }

            for(i = 0; i < loops; ++i) {
               while(!mySwingWorkers3[i].isDone()) {
                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                     if(mySwingWorkers3 != null) {
                        for(int k = 0; k < loops; ++k) {
                           if(mySwingWorkers3[k] != null) {
                              if(!mySwingWorkers3[k].isDone()) {
                                 mySwingWorkers3[k].cancel(true);
                              }

                              mySwingWorkers3[k] = null;
                           }
                        }

                        mySwingWorkers3 = null;
                     }

                     return null;
                  }

                  if(i == 0) {
                     this.setProgress((int)((double)mySwingWorkers3[i].getProgress() * 0.6D + 35.0D));
                  }
               }

               try {
                  mySwingWorkers3[i].get();
                  mySwingWorkers3[i] = null;
               } catch (InterruptedException e) {
                  this.cancel(true);
               } catch (ExecutionException e) {
                  ModuleErrorDialog.showModuleError(e, new String("DoubleOIIIDemosaicWorker"));
                  this.cancel(true);
               } catch (CancellationException e) {
                  this.cancel(true);
               }

               if(this.isCancelled()) {
                  if(mySwingWorkers3 != null) {
                     for(int k = 0; k < loops; ++k) {
                        if(mySwingWorkers3[k] != null) {
                           if(!mySwingWorkers3[k].isDone()) {
                              mySwingWorkers3[k].cancel(true);
                           }

                           mySwingWorkers3[k] = null;
                        }
                     }

                     mySwingWorkers3 = null;
                  }

                  return null;
               }
            }

            mySwingWorkers3 = null;
         } else {
            // An unsupported buffer type ends the run as cancelled, with no worker started.
            this.cancel(true);
         }

         if(this.isCancelled()) {
            return null;
         } else {
            // The arrays are dropped only after every band's worker has been joined.
            this.byteData = null;
            this.shortData = null;
            this.intData = null;
            this.floatData = null;
            this.doubleData = null;
            // Checked again because another thread can cancel this worker while the references are
            // released.
            if(this.isCancelled()) {
               return null;
            } else {
               this.setProgress(100);
               return null;
            }
         }
      }
   }

   @Override
   public void done() {
      try {
         this.get();
      } catch (InterruptedException e) {
         ;
      } catch (ExecutionException e) {
         ModuleErrorDialog.showModuleError(e, new String("DemosaicOIII"));
      } catch (CancellationException e) {
         ;
      }

      this.raster = null;
      this.cfaPattern = null;
      this.shortData = null;
      this.byteData = null;
      this.intData = null;
      this.floatData = null;
      this.doubleData = null;
   }

   /**
    * Clamps to 0..255, truncates any fraction (12.9 gives 12) and narrows: 200 is stored as the
    * signed byte -56 (bit pattern 0xC8). NaN becomes 0 through the int cast.
    */
   static byte clampToByte(double levels) {
      if(levels > (double)BYTE_LEVEL) {
         levels = (double)BYTE_LEVEL;
      }

      if(levels < 0.0D) {
         levels = 0.0D;
      }

      return (byte)((int)levels);
   }

   /**
    * Clamps to 0..65535 and narrows: 70000 becomes 65535, stored as -1, and 40000 is stored as
    * -25536, which reads back as 40000 when masked with 0xFFFF.
    */
   static short clampToShort(double levels) {
      if(levels > (double)SHORT_LEVEL) {
         levels = (double)SHORT_LEVEL;
      }

      if(levels < 0.0D) {
         levels = 0.0D;
      }

      return (short)((int)levels);
   }

   /**
    * Casting through long keeps the low 32 bits, so 4294967295 becomes -1 (all bits set); casting
    * the double straight to int would saturate at Integer.MAX_VALUE instead.
    */
   static int clampToInt(double levels) {
      if(levels > (double)INTEGER_LEVEL) {
         levels = (double)INTEGER_LEVEL;
      }

      if(levels < 0.0D) {
         levels = 0.0D;
      }

      return (int)((long)levels);
   }

   /**
    * Clamps to the caller's ceiling rather than a fixed level; NaN passes through unchanged,
    * because both comparisons are false for it.
    */
   static float clampToFloat(double levels, double maxLevels) {
      if(levels > maxLevels) {
         levels = maxLevels;
      }

      if(levels < 0.0D) {
         levels = 0.0D;
      }

      return (float)levels;
   }

   /**
    * Same clamp as clampToFloat, with no narrowing.
    */
   static double clampToDouble(double levels, double maxLevels) {
      if(levels > maxLevels) {
         levels = maxLevels;
      }

      if(levels < 0.0D) {
         levels = 0.0D;
      }

      return levels;
   }

   @Override
   protected Object doInBackground() {
      return this.demosaic();
   }
}
