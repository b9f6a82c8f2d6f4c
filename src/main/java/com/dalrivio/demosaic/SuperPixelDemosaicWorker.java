/*
 * Builds a half-size, three-band RGB raster from a Bayer CFA raster by collapsing each 2x2 cell
 * into one output pixel. demosaic, called from doInBackground, picks per-pattern source offsets
 * for the red, two green and blue samples of a cell. It then clones the source samples into a
 * type-specific copy array and replaces raster with a new raster of half the width and height.
 * Rows are split into overlapping slices handled concurrently by a per-type slice worker that
 * receives this instance. Each worker reads the offsets, the copy array and the new data array
 * through package-visible fields, so all of these are set before any worker is created. The method
 * waits for the workers in order, cancels every one on interruption or failure, then clears the
 * working arrays and returns the new raster.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

public class SuperPixelDemosaicWorker extends SwingWorker{
		
	private static final short    BYTE_MASK               = 0xFF;				
	/**
	 * Full-scale values for each integer type are 255, 65535 and 4294967295, and 1.0 for float and
	 * double; the clamp helpers take one of them as their upper bound.
	 */
	static final short            BYTE_LEVEL              = (short)  (Math.pow(2, 8)-1 );		
	private static final int      SHORT_MASK              = 0xFFFF;					
	static final int              SHORT_LEVEL             = (int) (Math.pow(2, 16)-1);                  
	private static final long     INTEGER_MASK            = 4294967295L; 
	static final long             INTEGER_LEVEL           = (long) (Math.pow(2, 32)-1);                   
	private static final float    FLOAT_LEVEL             = 1.0f;
	private static final double   DOUBLE_LEVEL            = 1.0d;
        
        private WritableRaster        raster;
        private String                bayerPattern;
        private int                   width;
        /**
         * The package-visible height, channel count and stride describe the source raster; height
         * has already been cut to an even value when the workers read it.
         */
        int                           height, channels, stride;
        private int                   dataType;
        /**
         * In each pair, the copy array holds a clone of the source samples and the data array
         * holds the backing array of the new output raster. Only the pair matching the raster's
         * data type is filled.
         */
        byte[]                        byteData, byteCopy;        
        short[] shortData, shortCopy;             
        int[]   intData,   intCopy;                    
        float[] floatData, floatCopy;                      
        double[] doubleData, doubleCopy;      
                
        /**
         * The four offsets give the positions of a cell's red, first-green, second-green and blue
         * samples relative to the cell's top-left sample in the source array; they stay zero until
         * demosaic sets them.
         */
        int greenOffset2        = 0;
        int redOffset           = 0;
        int greenOffset1        = 0;
        int blueOffset          = 0;
	
    /**
     * Only stores the raster and pattern; geometry and offsets are worked out when demosaic runs.
     */
    public SuperPixelDemosaicWorker(WritableRaster r, String p){
        raster = r;
        bayerPattern = p;
    }	
    
    protected WritableRaster demosaic(){            
        if(isCancelled()) 
                return null;    
        setProgress(1);        
        width = raster.getWidth();
        height = raster.getHeight();        
        // An odd last row has no partner to form a 2x2 cell, so it is left out; for example, 1001
        // rows become 1000. Width is not adjusted; width/2 later drops an odd last column.
        if (height % 2 == 1) //if height is not an even number, drop height by one
            height -= 1;                
        channels = 3;
        // The source is read as three interleaved samples per pixel, so stride is the number of
        // array elements in one source row.
        stride = channels * width;
        int[] bands = {0, 1, 2};
        String demosaicBayerPattern;
        //unknown patterns fall back to RGGB
        if (bayerPattern.equals("RGGB")){
            // Known patterns are matched by exact, case-sensitive string comparison.
            demosaicBayerPattern = "RGGB";
        }        
        else if (bayerPattern.equals("GBRG")){
            demosaicBayerPattern = "GBRG";
        }
        else if (bayerPattern.equals("BGGR")){
            demosaicBayerPattern = "BGGR";
        }
        else if (bayerPattern.equals("GRBG")){
            demosaicBayerPattern = "GRBG";
        }
        else
            demosaicBayerPattern = "RGGB";                
        //source offsets of the R, G1, G2 and B samples within a 2x2 cell for the RGGB pattern
        if (demosaicBayerPattern.equals("RGGB")){            
            // Each offset adds a pixel step of channels, a row step of stride and a band index
            // that matches the colour. For RGGB the cell's pixels (0,0), (1,0), (0,1) and (1,1)
            // give red band 0 at 0, green band 1 at 4, green band 1 at stride+1, and blue band 2
            // at stride+5.
            redOffset = 0;            
            greenOffset1 = channels + 1;                           
            greenOffset2 = stride + 1;            
            blueOffset = stride + channels + 2;
        }
        //offsets for the GBRG pattern
        else if(demosaicBayerPattern.equals("GBRG")){
            // For GBRG, red sits at the bottom-left pixel, the first green at the bottom-right,
            // the second green at the top-left and blue at the top-right, each taken from the band
            // of its own colour.
            redOffset = stride;
            greenOffset1 = stride + channels + 1;
            greenOffset2 = 1;
            blueOffset = channels + 2;
        }
        //offsets for the BGGR pattern
        else if(demosaicBayerPattern.equals("BGGR")){
            // For BGGR, red is at the bottom-right pixel and blue at the top-left, with the greens
            // taken from the bottom-left and the top-right.
            redOffset = stride + channels;
            greenOffset1 = stride + 1;                     
            greenOffset2 = channels + 1;            
            blueOffset = 2;
        }
        //offsets for the GRBG pattern
        else if(demosaicBayerPattern.equals("GRBG")){
            // For GRBG, red is at the top-right pixel and blue at the bottom-left, with the greens
            // taken from the top-left and the bottom-right.
            redOffset = channels;            
            greenOffset1 = 1;            
            greenOffset2 = stride + channels + 1;
            blueOffset = stride + 2;
        }                
        dataType = raster.getDataBuffer().getDataType();
        //For multicore systems         
        int slice = AstroPixelProcessor.threadCount;		
        // The slice height is rounded up to an even number so that no slice boundary splits a 2x2
        // cell. For example, height 10 with 4 threads gives 10/4+1 = 3, which becomes 4.
        int sliceHeight = (height / slice) + 1;
        if (sliceHeight % 2 != 0)
            sliceHeight += 1; //must be evenly divisible by two!
        int[][] sliceIterations = new int[slice][2];		
	for(int i = 0; i < slice; ++i){
            // Each range is the nominal slice [i*h, (i+1)*h) widened by two rows on each side.
            // With h 4 and 4 threads this gives [-2,6), [2,10), [6,14) and [10,18), so the first
            // start is negative and the later ends pass the even height.
            sliceIterations[i][0] = (i * sliceHeight) - 2;
            sliceIterations[i][1] = ((i + 1) * sliceHeight) + 2;
	}                
        // The output has three samples per half-size pixel. For example, a 6x4 source gives 3x2
        // pixels and 18 samples.
        int destSize = ((width / 2) * (height / 2)) * channels;		
        if (dataType == DataBuffer.TYPE_BYTE){	
              byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
              // The source samples are cloned before the raster field is replaced, so the workers
              // read from the copy while writing into the new half-size buffer.
              byteCopy = byteData.clone();
              byteData = null;
              raster = null;
              // The new raster is pixel-interleaved with bands 0, 1 and 2 and a scanline stride of
              // three samples per output column. It has no origin offset and keeps the source data
              // type.
              raster = WritableRaster.createWritableRaster(
                      new PixelInterleavedSampleModel(
                            DataBuffer.TYPE_BYTE, 
                            width/2,  
                            height/2, 
                            channels, 
                            channels * (width / 2), 
                            bands
                      ), 
                      new DataBufferByte(destSize), 
                      null
              );              
              byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
              ByteSuperPixelWorker[] byteWorkers = 
                      new ByteSuperPixelWorker[slice];
              for(int i = 0; i < slice; ++i){
                    byteWorkers[i] = 
                            new ByteSuperPixelWorker(this, 
                                    sliceIterations[i][0], 
                                    sliceIterations[i][1]
                            );
                    // All slices are submitted before any is awaited, so they run concurrently on
                    // the shared executor.
                    AstroPixelProcessor.primaryExecutor.submit(byteWorkers[i]); 
              }                	
              for(int i = 0; i < slice; ++i){
                    // Workers are polled every millisecond in submission order; a later worker
                    // that finishes first is collected when its turn comes.
                    while(!byteWorkers[i].isDone()){
                          try{
                                  Thread.sleep(1);
                          }catch(InterruptedException ex){
                                  if (byteWorkers != null){
                                          for(int u = 0; u < slice; ++u){
                                                  if(byteWorkers[u] != null){
                                                          if(!byteWorkers[u].isDone()){
                                                                  byteWorkers[u].cancel(true);
                                                          }
                                                          byteWorkers[u] = null;
                                                  }
                                          }
                                          byteWorkers = null;
                                  }
                                  return null;
                          }
                          if ( i == 0){
                              // Only the first slice drives progress, mapping its 0..100 onto
                              // 35..95; for example, 50 becomes 65.
                              setProgress((int)((byteWorkers[i].getProgress() * 0.6) + 35));
                          }
                     }	
                	  try{
                              // get rethrows a worker's failure, which shows an error dialog and
                              // cancels this worker; the check below then stops the other slices.
                              byteWorkers[i].get();
                              byteWorkers[i] = null;                    		                    		
                      } catch(InterruptedException ignore) { cancel(true); }
                        catch(java.util.concurrent.ExecutionException e) {
                              ModuleErrorDialog.showModuleError(e, new String("ByteSuperPixelDemosaicWorker"));
                              cancel(true);
                        }catch(java.util.concurrent.CancellationException e) { cancel(true); }
                	  // Once cancelled, the remaining workers are cancelled, their references are
                	  // cleared and null is returned.
                	  if (isCancelled()){
                            if (byteWorkers != null){
                                  for(int u = 0; u < slice; ++u){
                                          if(byteWorkers[u] != null){
                                                  if(!byteWorkers[u].isDone()){
                                                          byteWorkers[u].cancel(true);
                                                  }
                                                  byteWorkers[u] = null;
                                          }
                                  }
                                  byteWorkers = null;	                    		
                          }
                          return null;
                  }
              }
              byteWorkers = null; 
        }
        else if ((dataType == DataBuffer.TYPE_USHORT) | (dataType == DataBuffer.TYPE_SHORT)){
                if (dataType == DataBuffer.TYPE_USHORT){
                    shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
                    shortCopy = shortData.clone();
                    shortData = null;
                    raster = null;
                }
                else if (dataType == DataBuffer.TYPE_SHORT){
                    shortData = ((DataBufferShort)raster.getDataBuffer()).getData();
                    shortCopy = shortData.clone();
                    shortData = null;
                    raster = null;
                }                
                // The output is always TYPE_USHORT here, even for a TYPE_SHORT source.
                raster = WritableRaster.createWritableRaster(
                      new PixelInterleavedSampleModel(
                            DataBuffer.TYPE_USHORT, 
                            width/2,  
                            height/2, 
                            channels, 
                            channels * (width / 2), 
                            bands
                      ), 
                      new DataBufferUShort(destSize), 
                      null
                );
                shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
                ShortSuperPixelWorker[] shortWorkers = new ShortSuperPixelWorker[slice];                
		for(int i = 0; i < slice; ++i){
			shortWorkers[i] = 
                                new ShortSuperPixelWorker(this, 
                                        sliceIterations[i][0], 
                                        sliceIterations[i][1]
                                );
			AstroPixelProcessor.primaryExecutor.submit(shortWorkers[i]); 
		}                		
		// The waiting, progress and cancellation logic repeats the byte branch, with the short
		// slice workers.
		for(int i = 0; i < slice; ++i){
			while(!shortWorkers[i].isDone()){
				try{
					Thread.sleep(1);
				}catch(InterruptedException ex){
					if (shortWorkers != null){
						for(int u = 0; u < slice; ++u){
							if(shortWorkers[u] != null){
								if(!shortWorkers[u].isDone()){
									shortWorkers[u].cancel(true);
								}
								shortWorkers[u] = null;
							}
						}
						shortWorkers = null;
					}
					return null;
				}
				if ( i == 0){
                                    // Progress is mapped from 0..100 onto 35..95, as in the other
                                    // branches.
                                    setProgress((int)((shortWorkers[i].getProgress() * 0.6) + 35));
				}
		 	}	
			try{
                                shortWorkers[i].get();
                                shortWorkers[i] = null;                    		                    		
                        } catch(InterruptedException ignore) { cancel(true); }
                          catch(java.util.concurrent.ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("ShortSuperPixelDemosaicWorker"));
                                cancel(true);
                          }catch(java.util.concurrent.CancellationException e) { cancel(true); }			
			if (isCancelled()){
                                if (shortWorkers != null){
                                        for(int u = 0; u < slice; ++u){
                                                if(shortWorkers[u] != null){
                                                        if(!shortWorkers[u].isDone()){
                                                                shortWorkers[u].cancel(true);
                                                        }
                                                        shortWorkers[u] = null;
                                                }
                                        }
                                        shortWorkers = null;	                    		
                                }
				return null;
			}
		}
		shortWorkers = null;	//help garbage collector            
        }
        else if (dataType == DataBuffer.TYPE_INT){
            // For int data, the backing array is cloned and an int output raster is created,
            // following the same flow as the byte branch.
            intData = ((DataBufferInt)raster.getDataBuffer()).getData();
            intCopy = intData.clone();
            intData = null;
            raster = null;
            raster = WritableRaster.createWritableRaster(
                      new PixelInterleavedSampleModel(
                            DataBuffer.TYPE_INT, 
                            width/2,  
                            height/2, 
                            channels, 
                            channels * (width / 2), 
                            bands
                      ), 
                      new DataBufferInt(destSize), 
                      null
              );
            intData = ((DataBufferInt)raster.getDataBuffer()).getData();
            IntegerSuperPixelWorker[] intWorkers = new IntegerSuperPixelWorker[slice];
            for(int i = 0; i < slice; ++i){
                intWorkers[i] = 
                        new IntegerSuperPixelWorker(this, 
                                sliceIterations[i][0], 
                                sliceIterations[i][1]
                        );
                AstroPixelProcessor.primaryExecutor.submit(intWorkers[i]); 
            }                		
            // The waiting and cancellation sequence repeats the other branches, for the integer
            // slice workers.
            for(int i = 0; i < slice; ++i){
                while(!intWorkers[i].isDone()){
                      try{
                              Thread.sleep(1);
                      }catch(InterruptedException ex){
                              if (intWorkers != null){
                                      for(int u = 0; u < slice; ++u){
                                              if(intWorkers[u] != null){
                                                      if(!intWorkers[u].isDone()){
                                                              intWorkers[u].cancel(true);
                                                      }
                                                      intWorkers[u] = null;
                                              }
                                      }
                                      intWorkers = null;
                              }
                              return null;
                      }
                      if ( i == 0){
                          setProgress((int)((intWorkers[i].getProgress() * 0.6) + 35));
                      }
                   }	
                      try{
                          intWorkers[i].get();
                          intWorkers[i] = null;                    		                    		
                  } catch(InterruptedException ignore) { cancel(true); }
                    catch(java.util.concurrent.ExecutionException e) {
                          ModuleErrorDialog.showModuleError(e, new String("IntegerSuperPixelDemosaicWorker"));
                          cancel(true);
                    }catch(java.util.concurrent.CancellationException e) { cancel(true); }
                      if (isCancelled()){
                        if (intWorkers != null){
                              for(int u = 0; u < slice; ++u){
                                      if(intWorkers[u] != null){
                                              if(!intWorkers[u].isDone()){
                                                      intWorkers[u].cancel(true);
                                              }
                                              intWorkers[u] = null;
                                      }
                              }
                              intWorkers = null;	                    		
                      }
                      return null;
                  }
            }
            intWorkers = null;
        }
        else if (dataType == DataBuffer.TYPE_FLOAT){
            // For float data, the samples are cloned into floatCopy before the half-size float
            // raster replaces the field.
            floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
            floatCopy = floatData.clone();
            // This clears intData, not floatData; floatData is reassigned to the new raster's
            // array a few lines below.
            intData = null;            
            raster = null;            
            raster = WritableRaster.createWritableRaster(
                      new PixelInterleavedSampleModel(
                            DataBuffer.TYPE_FLOAT, 
                            width/2,  
                            height/2, 
                            channels, 
                            channels * (width / 2), 
                            bands
                      ), 
                      new DataBufferFloat(destSize), 
                      null
              );
            floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
            FloatSuperPixelWorker[] floatWorkers = 
                    new FloatSuperPixelWorker[slice];            
            for(int i = 0; i < slice; ++i){
                floatWorkers[i] = 
                        new FloatSuperPixelWorker(this, 
                                sliceIterations[i][0], 
                                sliceIterations[i][1]
                        );
                AstroPixelProcessor.primaryExecutor.submit(floatWorkers[i]); 
            }                		
            // The waiting and cancellation sequence repeats the other branches, for the float
            // slice workers.
            for(int i = 0; i < slice; ++i){
                while(!floatWorkers[i].isDone()){
                      try{
                              Thread.sleep(1);
                      }catch(InterruptedException ex){
                              if (floatWorkers != null){
                                      for(int u = 0; u < slice; ++u){
                                              if(floatWorkers[u] != null){
                                                      if(!floatWorkers[u].isDone()){
                                                              floatWorkers[u].cancel(true);
                                                      }
                                                      floatWorkers[u] = null;
                                              }
                                      }
                                      floatWorkers = null;
                              }
                              return null;
                      }
                      if ( i == 0){
                          setProgress((int)((floatWorkers[i].getProgress() * 0.6) + 35));
                      }
                   }	
                      try{
                          floatWorkers[i].get();
                          floatWorkers[i] = null;                    		                    		
                  } catch(InterruptedException ignore) { cancel(true); }
                    catch(java.util.concurrent.ExecutionException e) {
                          ModuleErrorDialog.showModuleError(e, new String("FloatSuperPixelDemosaicWorker"));
                          cancel(true);
                    }catch(java.util.concurrent.CancellationException e) { cancel(true); }
                      if (isCancelled()){
                        if (floatWorkers != null){
                              for(int u = 0; u < slice; ++u){
                                      if(floatWorkers[u] != null){
                                              if(!floatWorkers[u].isDone()){
                                                      floatWorkers[u].cancel(true);
                                              }
                                              floatWorkers[u] = null;
                                      }
                              }
                              floatWorkers = null;	                    		
                      }
                      return null;
                  }
            }
            floatWorkers = null;
        }
        else if (dataType == DataBuffer.TYPE_DOUBLE){
            // For double data, the samples are cloned into doubleCopy before a half-size double
            // raster is created.
            doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
            doubleCopy = doubleData.clone();
            doubleData = null;
            raster = null;            
            raster = WritableRaster.createWritableRaster(
                      new PixelInterleavedSampleModel(
                            DataBuffer.TYPE_DOUBLE, 
                            width/2,  
                            height/2, 
                            channels, 
                            channels * (width / 2), 
                            bands), 
                      new DataBufferDouble(destSize), 
                      null
              );
            doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
            DoubleSuperPixelWorker[] doubleWorkers =
                    new DoubleSuperPixelWorker[slice];            
            for(int i = 0; i < slice; ++i){
                doubleWorkers[i] = 
                        new DoubleSuperPixelWorker(this, 
                                sliceIterations[i][0], 
                                sliceIterations[i][1]
                        );
                AstroPixelProcessor.primaryExecutor.submit(doubleWorkers[i]); 
            }                		
            // The waiting and cancellation sequence repeats the other branches, for the double
            // slice workers.
            for(int i = 0; i < slice; ++i){
                while(!doubleWorkers[i].isDone()){
                      try{
                              Thread.sleep(1);
                      }catch(InterruptedException ex){
                              if (doubleWorkers != null){
                                      for(int u = 0; u < slice; ++u){
                                              if(doubleWorkers[u] != null){
                                                      if(!doubleWorkers[u].isDone()){
                                                              doubleWorkers[u].cancel(true);
                                                      }
                                                      doubleWorkers[u] = null;
                                              }
                                      }
                                      doubleWorkers = null;
                              }
                              return null;
                      }
                      if ( i == 0){
                          setProgress((int)((doubleWorkers[i].getProgress() * 0.6) + 35));
                      }
                   }	
                      try{
                          doubleWorkers[i].get();
                          doubleWorkers[i] = null;                    		                    		
                  } catch(InterruptedException ignore) { cancel(true); }
                    catch(java.util.concurrent.ExecutionException e) {
                          ModuleErrorDialog.showModuleError(e, new String("DoubleSuperPixelDemosaicWorker"));
                          cancel(true);
                    }catch(java.util.concurrent.CancellationException e) { cancel(true); }
                      if (isCancelled()){
                        if (doubleWorkers != null){
                              for(int u = 0; u < slice; ++u){
                                      if(doubleWorkers[u] != null){
                                              if(!doubleWorkers[u].isDone()){
                                                      doubleWorkers[u].cancel(true);
                                              }
                                              doubleWorkers[u] = null;
                                      }
                              }
                              doubleWorkers = null;	                    		
                      }
                      return null;
                  }
            }
            doubleWorkers = null;
        }
        else
            cancel(true);            
        if (isCancelled()) 
                return null;    
        // Once every slice has finished, the working arrays are dropped; the new raster still owns
        // its own buffer through the raster field.
        byteData = null; 
        shortData = null; 
        intData = null; 
        floatData = null; 
        doubleData = null;           
        byteCopy = null; 
        shortCopy = null; 
        intCopy = null; 
        floatCopy = null; 
        doubleCopy = null;         
        if(isCancelled())
                return null;	
        setProgress(100);                  
        // The returned raster is half the source width and half the even-trimmed height, with
        // bands in red, green, blue order.
        return raster;	
    }
	
    @Override
    protected Object doInBackground() {
            // Runs on the SwingWorker background thread; its return value is what done retrieves
            // through get.
            return demosaic();            
    }  
	
    @Override
    public void done(){		
        try{
                get();        		
        }
        catch(InterruptedException ignore) {}         
        catch(java.util.concurrent.ExecutionException e){
                ModuleErrorDialog.showModuleError(e, new String("DemosaicSuperPixel"));
        }
        catch(java.util.concurrent.CancellationException e){}		
        raster = null;
        bayerPattern = null;        
        byteData = null; 
        shortData = null; 
        intData = null; 
        floatData = null; 
        doubleData = null;           
        byteCopy = null; 
        shortCopy = null; 
        intCopy = null; 
        floatCopy = null; 
        doubleCopy = null;
    }
	
    /**
     * clampToByte limits the result to [0, maxValue] and then narrows it. With maxValue 255, an
     * input of 300 becomes 255 and is stored as the signed byte -1, whose bit pattern masks back
     * to 255.
     */
    private static byte clampToByte(int result, short maxValue){	
        if(result > maxValue)
                result = maxValue;
        if(result < 0)
                result = 0;			
        return (byte) result;	
    }	
    
    /**
     * clampToShort limits the result to [0, maxValue] before the cast. With maxValue 65535, values
     * above 32767 are stored as negative shorts that keep the unsigned bit pattern.
     */
    private static short clampToShort(int result, int maxValue){	
        if(result > maxValue)
                result = maxValue;
        if(result < 0)
                result = 0;			
        return (short) result;	
    }	
    
    /**
     * clampToInt takes a long so that sums up to 4294967295 fit before clamping. The cast to int
     * keeps the low 32 bits, so values above Integer.MAX_VALUE appear negative.
     */
    private static int clampToInt(long result, long maxValue){	
        if(result > maxValue)
                result = maxValue;
        if(result < 0)
                result = 0;			
        return (int)result;	
    }	
    
    /**
     * clampToFloat compares the float against a double bound and, when it is too large, stores the
     * bound narrowed to float. Negative values become 0.
     */
    private static float clampToFloat(float result, double maxValue){	
        if(result > maxValue)
                result = (float)maxValue;
        if(result < 0)
                result = 0f;			
        return result;	
    }
    
    /**
     * clampToDouble limits the result to the range [0, maxValue].
     */
    private static double clampToDouble(double result, double maxValue){	
        if(result > maxValue)
                result = maxValue;
        if(result < 0)
                result = 0;			
        return result;	
    }
}
