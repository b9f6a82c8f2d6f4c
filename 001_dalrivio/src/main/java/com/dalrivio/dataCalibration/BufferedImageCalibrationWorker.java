package com.dalrivio.dataCalibration;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/* BufferedImageCalibrationWorker
 *
 *	Helper class to subtract the dark frames from the light frames and divide the 
 *	result by the flat field frames, working on a range of rows so that multiple 
 *	threads can be used.  BufferedImage is used in this worker.
 */
class BufferedImageCalibrationWorker extends SwingWorker {
//Instance Variables
private int startRow, endRow;
final DarkFlatCalibrator calibration;
//Constructor
BufferedImageCalibrationWorker(DarkFlatCalibrator fileProcessor, 
		int start, int end){
	// Rows from start up to but not including end are processed, so workers given disjoint ranges
	// never touch the same pixel.
	super();
	Objects.requireNonNull(fileProcessor);
	this.calibration= fileProcessor;
	this.startRow= start;
	this.endRow= end;
	// Only the end is trimmed to the image height; an end at or below start leaves the row loops
	// empty, so no progress division runs.
	if (this.endRow> this.calibration.imageHeight)
		this.endRow= this.calibration.imageHeight;
}//END BufferedImageCalibrationWorker Constructor method
//Instance Methods
//Clamps the value to [0, valueMax]; negative values inside the region are counted when addResult is set
private double clampDouble(double value, double valueMax, boolean addResult, int col, int row){
	// Only negatives and values above valueMax are changed; anything in between, including NaN, is
	// returned as it came in.
	if (value< 0.0) {
		value= 0.0;
		// The counter is bumped only for a clamped negative, with col tested against regionLeft
		// and regionTop and row against regionRight and regionBottom, each bound exclusive.
		if (addResult &&
				col>this.calibration.regionLeft && col< this.calibration.regionTop &&
				row> this.calibration.regionRight && row< this.calibration.regionBottom) {
			synchronized (this.calibration) {
				this.calibration.processedRows++;
			}
		}
	}else if (value> valueMax){
		value= valueMax;
	}
	return value;
}//END private clampDouble method
/**
 * Works the light raster in place, row by row, and checks for cancellation after each row, so a
 * cancel leaves earlier rows already written.
 */
protected Void calibrate(){
	if (this.isCancelled()){
		return null;
	}
	// Progress starts at 1 and the row loop stays below 99, so 100 is set only when every row has
	// finished uncancelled.
	this.setProgress(1);
	//Convenience variable,
	int readBands;
	// With one light band, dark and flat are read from band 0 and coefficients[0] is used whatever
	// darkBands and flatBands are.
	if (this.calibration.lightBands== 1){	//lightBands == 1
		for (int y= this.startRow; y< this.endRow; y++) {
			for (int x= 0; x< this.calibration.imageWidth; x++) {
				double flatValue= ((BufferedImage)this.calibration.flatData[1]).getRaster().getSampleDouble(x,y,0);
				// A zero flat would divide by zero, so that pixel keeps its original light value.
				if (flatValue== 0.0)	continue;
				readBands= 0;
				double lightValue= ((BufferedImage)this.calibration.lightData[1]).getRaster().getSampleDouble(x,y,readBands);
				//Subtract off the dark frame pixels to calibrate the lights
				double darkValue= ((BufferedImage)this.calibration.darkData[1]).getRaster().getSampleDouble(x,y,readBands);
				//Depending on the index, determine the proper flat field coefficient
				lightValue= (lightValue- darkValue)*(this.calibration.coefficients[readBands]/flatValue);
				// The offset is added before clamping to [0, flatScale]; with light 100, dark 20,
				// coefficient 1.0 and flat 0.5 the product is 160, then maxValue is added.
				lightValue= this.clampDouble((lightValue+ this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
				// With writeResult false the value is computed and clamped, possibly bumping the
				// counter, but the raster is left unchanged.
				if (this.calibration.writeResult){
					((BufferedImage)this.calibration.lightData[1]).getRaster().setSample(x,y,readBands, lightValue);
				}
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			// Rows 0 to 100 at y=49 give 1+98*0.49 = 49.02, so 49, keeping within the 0 to 100
			// range SwingWorker accepts.
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 3){	//lightBands == 3
		if (this.calibration.darkBands== 1){	//lightBands == 3, darkBands == 1
			// A single dark and flat band are read once per pixel and shared by all three light
			// bands.
			if (this.calibration.flatBands== 1){	//lightBands == 3, darkBands == 1, flatBands == 1
				for (int y= this.startRow; y< this.endRow; y++) {
					for (int x= 0; x< this.calibration.imageWidth; x++) {
						double darkValue= ((BufferedImage)this.calibration.darkData[1]).getRaster().getSampleDouble(x,y,0);
						double flatValue= ((BufferedImage)this.calibration.flatData[1]).getRaster().getSampleDouble(x,y,0);
						if (flatValue== 0.0)	continue;
						for (int c= 0; c< this.calibration.lightBands; c++) {
							double lightValue= ((BufferedImage)this.calibration.lightData[1]).getRaster().getSampleDouble(x,y,c);
							// Zero light samples are left as they are and never counted or
							// clamped.
							if (lightValue== 0.0)	continue;
							//Subtract off the dark frame pixels to calibrate the lights
							lightValue= (lightValue- darkValue)*(this.calibration.coefficients[c]/flatValue);
							lightValue= this.clampDouble((lightValue+ this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
							if (this.calibration.writeResult){
								((BufferedImage)this.calibration.lightData[1]).getRaster().setSample(x,y,c, lightValue);
							}
						}//END for c
					}//END for x
					//Check for interrupt between rows
					if (this.isCancelled()){
						return null;
					}
					double rangeFraction= y- this.startRow;
					rangeFraction/= (this.endRow- this.startRow);
					this.setProgress((int)(1.0+ 98.0*rangeFraction));
				}
			}else if (this.calibration.flatBands== 3){	//lightBands == 3, darkBands == 1, flatBands == 3
				for (int y= this.startRow; y< this.endRow; y++) {
					for (int x= 0; x< this.calibration.imageWidth; x++) {
						double darkValue= ((BufferedImage)this.calibration.darkData[1]).getRaster().getSampleDouble(x,y,0);
						for (int c= 0; c< this.calibration.lightBands; c++) {
							double flatValue= ((BufferedImage)this.calibration.flatData[1]).getRaster().getSampleDouble(x,y,c);
							// With three flat bands a zero flat skips only that band; the other
							// bands of the pixel are still processed.
							if (flatValue== 0.0)	continue;
							double lightValue= ((BufferedImage)this.calibration.lightData[1]).getRaster().getSampleDouble(x,y,c);
							if (lightValue== 0.0)	continue;
							//Subtract off the dark frame pixels to calibrate the lights
							lightValue= (lightValue- darkValue)*(this.calibration.coefficients[c]/flatValue);
							lightValue= this.clampDouble((lightValue+ this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
							if (this.calibration.writeResult){
								((BufferedImage)this.calibration.lightData[1]).getRaster().setSample(x,y,c, lightValue);
							}
						}//END for c
					}//END for x
					//Check for interrupt between rows
					if (this.isCancelled()){
						return null;
					}
					double rangeFraction= y- this.startRow;
					rangeFraction/= (this.endRow- this.startRow);
					this.setProgress((int)(1.0+ 98.0*rangeFraction));
				}//END for y
			}
		}else if (this.calibration.darkBands== 3){	//lightBands == 3, darkBands == 3
			if (this.calibration.flatBands== 1){	//lightBands == 3, darkBands == 3, flatBands == 1
				for (int y= this.startRow; y< this.endRow; y++) {
					for (int x= 0; x< this.calibration.imageWidth; x++) {
						double flatValue= ((BufferedImage)this.calibration.flatData[1]).getRaster().getSampleDouble(x,y,0);
						if (flatValue== 0.0)	continue;
						for (int c= 0; c< this.calibration.lightBands; c++) {
							double darkValue= ((BufferedImage)this.calibration.darkData[1]).getRaster().getSampleDouble(x,y,c);
							double lightValue= ((BufferedImage)this.calibration.lightData[1]).getRaster().getSampleDouble(x,y,c);
							if (lightValue== 0.0)	continue;
							//Subtract off the dark frame pixels to calibrate the lights
							lightValue= (lightValue- darkValue)*(this.calibration.coefficients[c]/flatValue);
							lightValue= this.clampDouble((lightValue+ this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
							if (this.calibration.writeResult){
								((BufferedImage)this.calibration.lightData[1]).getRaster().setSample(x,y,c, lightValue);
							}
						}//END for c
					}//END for x
					//Check for interrupt between rows
					if (this.isCancelled()){
						return null;
					}
					double rangeFraction= y- this.startRow;
					rangeFraction/= (this.endRow- this.startRow);
					this.setProgress((int)(1.0+ 98.0*rangeFraction));
				}//END for y
			}else if (this.calibration.flatBands== 3){	//lightBands == 3, darkBands == 3, flatBands == 3
				for (int y= this.startRow; y< this.endRow; y++) {
					for (int x= 0; x< this.calibration.imageWidth; x++) {
						for (int c= 0; c< this.calibration.lightBands; c++) {
							double lightValue= ((BufferedImage)this.calibration.lightData[1]).getRaster().getSampleDouble(x,y,c);
							if (lightValue== 0.0)	continue;
							double darkValue= ((BufferedImage)this.calibration.darkData[1]).getRaster().getSampleDouble(x,y,c);
							double flatValue= ((BufferedImage)this.calibration.flatData[1]).getRaster().getSampleDouble(x,y,c);
							if (flatValue== 0.0)	continue;
							//Subtract off the dark frame pixels to calibrate the lights
							lightValue= (lightValue- darkValue)*(this.calibration.coefficients[c]/flatValue);
							lightValue= this.clampDouble((lightValue+ this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
							if (this.calibration.writeResult){
								((BufferedImage)this.calibration.lightData[1]).getRaster().setSample(x,y,c, lightValue);
							}
						}//END for c
					}//END for x
					//Check for interrupt between rows
					if (this.isCancelled()){
						return null;
					}
					double rangeFraction= y- this.startRow;
					rangeFraction/= (this.endRow- this.startRow);
					this.setProgress((int)(1.0+ 98.0*rangeFraction));
				}//END for y
			}
		}//END if darkBands

	}//END if lightBands
	// A cancel after the last row keeps progress short of 100.
	if (this.isCancelled()){
		return null;
	}else{
		this.setProgress(100);
	}
	return null;
}//END protected calibrate method
@Override
public void done(){
	// get() rethrows any exception from calibrate wrapped in ExecutionException; only that case is
	// reported, while interruption and cancellation are silently dropped.
	try {
		@SuppressWarnings("unused")
		Object o= this.get();
	} catch (InterruptedException ignore) {}
	catch (ExecutionException e) {
		ModuleErrorDialog.showModuleError(e, new String("DarkFlatBufferedImageCalibratorWorker"));
	}
	catch (CancellationException ignore) {}
}//END public void done method
@Override
protected Object doInBackground() {
	// calibrate always returns null; the result lives in the shared light raster.
	return this.calibrate();
}
}//END class BufferedImageCalibrationWorker
