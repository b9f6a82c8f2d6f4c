/*
 * Calibrates one half-open batch of rows of the owner's light image through the raster sample API,
 * running as a SwingWorker that reports progress from 1 to 100 and shows failures in done(). For
 * each sample it subtracts the bias, maps dark minus bias through the owner's piecewise curve,
 * adds the offset, clamps to [0, ceiling], and writes the result back only when owner.writeBack is
 * set. Which loop runs depends on whether the light, bias and dark images have one or three bands.
 * All configuration is read from the owner, which must already have set width, height and band
 * counts.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RowCalibrationWorker extends SwingWorker<Void, Object> {
	private int startRow;
	private int endRow;
	final BiasDarkCalibrator owner;
	
	RowCalibrationWorker(BiasDarkCalibrator owner, int startRow, int endRow) {
		super();
		
		Objects.requireNonNull(owner);
		this.owner = owner;
		
		this.startRow = startRow;
		this.endRow = endRow;
		// Caps the range at the owner's height, so an oversized batch end is clipped to the image.
		if (this.endRow > this.owner.height) this.endRow = this.owner.height;
	}
	
	protected Void calibrateRows() {

		// A worker cancelled before it starts does no work and reports no progress.
		if (isCancelled()) {
			return null;
		}
		
		this.setProgress(1);		
		double tempVal = 0;
		
		// Only light band counts 1 and 3, with bias and dark counts of 1 or 3, are processed; any
		// other combination leaves the rows untouched but still reports 100.
		if (owner.lightBands == 1) {	
			for (int y = startRow; y < endRow; y++) {
				for (int x = 0; x < owner.width; x++) {
					double lightVal = ((BufferedImage)owner.lightFrames[1]).getRaster().getSampleDouble(x, y, 0);
            		double biasVal = ((BufferedImage)owner.biasFrames[1]).getRaster().getSampleDouble(x, y, 0);            		
            		double darkVal = ((BufferedImage)owner.darkFrames[1]).getRaster().getSampleDouble(x, y, 0);
            		// Dark signal above bias, mapped through the curve; with the identity curve
            		// this is simply darkVal - biasVal.
            		tempVal = this.applyCurve((darkVal - biasVal), tempVal);
		            // Example with offset 100: light 1200, bias 300 and dark term 200 give 800;
		            // light 400 gives -100, which is clamped to 0 and may be counted.
		            double calibrated = clampValue((lightVal - biasVal - tempVal + owner.offset), owner.ceiling, owner.countClipped, x, y);
		            if (owner.writeBack) {
		            	((BufferedImage)owner.lightFrames[1]).getRaster().setSample(x, y, 0, calibrated);
		            }
				}
				
				if (isCancelled()) {
					return null;
				}	
				
            	// Progress spans 1 to 99 across the batch: for rows 0..100, y=50 gives 1 + 98*0.5
            	// = 50.
            	this.setProgress((int)(1 + 98 * ((double)(y - this.startRow) / (double)(this.endRow - this.startRow))));
            }					
		} else if (owner.lightBands == 3) {			
			if (owner.biasBands == 1) {
				// Bias Monochrome				
				if (owner.darkBands == 1) {
					for (int y = startRow; y < endRow; y++) {
						for (int x = 0; x < owner.width; x++) {
							double biasVal = ((BufferedImage)owner.biasFrames[1]).getRaster().getSampleDouble(x, y, 0);
							double darkVal = ((BufferedImage)owner.darkFrames[1]).getRaster().getSampleDouble(x, y, 0);
				            // With mono bias and mono dark, the curve value is computed once per
				            // pixel and reused for all three light bands.
				            tempVal = this.applyCurve((darkVal - biasVal), tempVal);							
							for(int b = 0; b < owner.lightBands; b++) {
								double lightVal = ((BufferedImage)owner.lightFrames[1]).getRaster().getSampleDouble(x, y, b);
								// In the three-band paths, light samples equal to zero are skipped
								// and keep their value; the mono path has no such check.
								if (lightVal != (double)0) {
						            double calibrated = clampValue((lightVal - biasVal - tempVal + owner.offset), owner.ceiling, owner.countClipped, x, y);
						            if (owner.writeBack) {
						            	((BufferedImage)owner.lightFrames[1]).getRaster().setSample(x, y, b, calibrated);
						            }
								}
							}
						}
						
						if (isCancelled()) {
							return null;
						}	
						
		            	this.setProgress((int)(1 + 98 * ((double)(y - this.startRow) / (double)(this.endRow - this.startRow))));
		            }					
				} else if (owner.darkBands == 3) {	 
    		        // RGB dark frame
            		for (int y = startRow; y < endRow; y++) {
            			for (int x = 0; x < owner.width; x++) {
							double biasVal = ((BufferedImage)owner.biasFrames[1]).getRaster().getSampleDouble(x, y, 0);
        					for(int b = 0; b < owner.lightBands; b++) {			
        						double lightVal = ((BufferedImage)owner.lightFrames[1]).getRaster().getSampleDouble(x, y, b);
        	            		if (lightVal != (double)0) {
        	        				// The dark sample for each band is paired with the single bias
        	        				// sample.
        	        				double darkVal = ((BufferedImage)owner.darkFrames[1]).getRaster().getSampleDouble(x, y, b);
        	    		            tempVal = this.applyCurve((darkVal - biasVal), tempVal);            						

        	            			double calibrated = clampValue((lightVal - biasVal - tempVal + owner.offset), owner.ceiling, owner.countClipped, x, y);
        	            			if (owner.writeBack) {
        	            				((BufferedImage)owner.lightFrames[1]).getRaster().setSample(x, y, b, calibrated);
        	            			}
        	            		}
        					}	
        				}	
	        			
        				if (isCancelled()) {
        					return null;
        				}	
        				
		            	this.setProgress((int)(1 + 98 * ((double)(y - this.startRow) / (double)(this.endRow - this.startRow))));
		            }
				}
			} else if (owner.biasBands == 3) {
  		        // RGB bias
				if (owner.darkBands == 1) {
					 // Mono darks
		    		for (int y = startRow; y < endRow; y++) {
		    			for (int x = 0; x < owner.width; x++) {   
	            			for(int b = 0; b < owner.lightBands; b++) {
	    						double lightVal = ((BufferedImage)owner.lightFrames[1]).getRaster().getSampleDouble(x, y, b);
	    	            		if (lightVal != (double)0) {
	    							// The bias sample for each band is paired with the single mono
	    							// dark sample read below.
	    							double biasVal = ((BufferedImage)owner.biasFrames[1]).getRaster().getSampleDouble(x, y, b);
	    				            double darkVal = ((BufferedImage)owner.darkFrames[1]).getRaster().getSampleDouble(x, y, 0);
	    				            tempVal = this.applyCurve((darkVal - biasVal), tempVal);				                   
	    
	    			            	double calibrated = clampValue((lightVal - biasVal - tempVal + owner.offset), owner.ceiling, owner.countClipped, x, y);
	    			            	if (owner.writeBack) {
	    			            		((BufferedImage)owner.lightFrames[1]).getRaster().setSample(x, y, b, calibrated);
	    			            	}
	    		            	}
	            			}	
    					}	
	        			
        				if (isCancelled()) {
        					return null;
        				}	
        				
		            	this.setProgress((int)(1 + 98 * ((double)(y - this.startRow) / (double)(this.endRow - this.startRow))));
		            }
				} else if (owner.darkBands == 3) {	        	  
    				// RGB Darks
            		for (int y = startRow; y < endRow; y++) {
            			for (int x = 0; x < owner.width; x++) {
        					for(int b = 0; b < owner.lightBands; b++) {
        						double lightVal = ((BufferedImage)owner.lightFrames[1]).getRaster().getSampleDouble(x, y, b);
        	            		if (lightVal != (double)0) {
	        						double biasVal = ((BufferedImage)owner.biasFrames[1]).getRaster().getSampleDouble(x, y, b);
	        	            		double darkVal = ((BufferedImage)owner.darkFrames[1]).getRaster().getSampleDouble(x, y, b);
	        	            		tempVal = this.applyCurve((darkVal - biasVal), tempVal);
	        	            							
	        	            		double calibrated = clampValue((lightVal-biasVal-tempVal)+owner.offset, owner.ceiling, owner.countClipped, x, y);
	        	            		if (owner.writeBack) {
	        	            			((BufferedImage)owner.lightFrames[1]).getRaster().setSample(x, y, b, calibrated);
	        	            		}
        	            		}
        					}
        				}	
	        			
        				if (isCancelled()) {
        					return null;
        				}	
        				
		            	this.setProgress((int)(1 + 98 * ((double)(y - this.startRow) / (double)(this.endRow - this.startRow))));
		            }
				}
			}
		} 		
		
		if (isCancelled()) {
			return null;
		}	
		
		// Reached only when the worker was not cancelled, so 100 marks a complete batch.
		this.setProgress(100);
		return null;
	}
	
	@Override
	public void done() {
        try { 
        	// get() rethrows any exception from calibrateRows as an ExecutionException, which is
        	// shown in a module error dialog; interruptions and cancellations are ignored here.
        	this.get();
        } catch (InterruptedException e) {
        	
        } catch (ExecutionException e) {
        	ModuleErrorDialog.showModuleError(e, new String("BiasDarkCalibratorBufferedImageWorker"));
        } catch (CancellationException e) {
        	
        }	
	}
	
	/**
	 * Piecewise map: at or below curve[2] it returns c0*x; up to curve[3] it adds c1*(x-c2)^2;
	 * beyond that it continues linearly from the value at curve[3] with owner.tailSlope. The
	 * second argument is overwritten in every branch. Example with c0=1, c1=0.001, c2=100, c3=200:
	 * input 150 gives 152.5, and input 250 gives 210 + 1.2*50 = 270.
	 */
	private double applyCurve(double input, double currentRed) {
    	if (input <= this.owner.curve[2]) currentRed = this.owner.curve[0]*input;
        else if ((input > this.owner.curve[2]) && (input <= this.owner.curve[3])) currentRed =
                this.owner.curve[0]*input + 
                this.owner.curve[1]*(input-this.owner.curve[2])*(input-this.owner.curve[2]);
        else currentRed =                 
                this.owner.curve[0]*this.owner.curve[3] + 
                this.owner.curve[1]*(this.owner.curve[3]-this.owner.curve[2])*(this.owner.curve[3]-this.owner.curve[2]) +
                this.owner.tailSlope*(input-this.owner.curve[3]);
    	
    	return currentRed;
    }

	/**
	 * Limits a value to [0, ceiling]. Only results below zero are counted, and only strictly
	 * inside the owner's min/max box, so pixels lying on minX, maxX, minY or maxY are not counted;
	 * values above the ceiling are clamped without counting.
	 */
	private double clampValue(double input, double ceiling, boolean isCount, int x, int y) {
		double result = input;
		
		if (result < 0) {
			result = 0.0;
			
			if (isCount) {
				if (x > this.owner.minX && x < this.owner.maxX && y > this.owner.minY && y < this.owner.maxY) {
					// All workers share the owner's counter, so the increment is guarded by the
					// owner's monitor.
					synchronized (this.owner) {
						this.owner.clippedCount++;
					}
				}			
			}
		} else if (result > ceiling) {
			result = ceiling;
		}
		
		return result;
	}
	
	@Override
	protected Void doInBackground() {
		return this.calibrateRows();
	}	
	
}
