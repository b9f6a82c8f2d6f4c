package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/* FloatCalibrationWorker
 *
 *	Helper class to subtract the dark frames from the light frames and divide the 
 *	result by the flat field frames, working on a range of rows so that multiple 
 *	threads can be used.  float[] is used in this worker.
 */
class FloatCalibrationWorker extends SwingWorker {
//Instance Variables
private int startRow, endRow;
final DarkFlatCalibrator calibration;
//Constructor
FloatCalibrationWorker(DarkFlatCalibrator fileProcessor, 
		int start, int end){
	super();
	// Fails at once on a null calibrator instead of later on the worker thread.
	Objects.requireNonNull(fileProcessor);
	this.calibration= fileProcessor;
	this.startRow= start;
	this.endRow= end;
	// Only the end row is trimmed to the image height; the start row is used as given.
	if (this.endRow> this.calibration.imageHeight)
		this.endRow= this.calibration.imageHeight;
}//END FloatCalibrationWorker Constructor method
//Instance Methods
//Clamps the value to [0, valueMax]; negative values inside the region are counted when addResult is set
private float clampFloat(float value, double valueMax, boolean addResult, int col, int row){
	// Only negatives and values above valueMax change; the counting rule matches the BufferedImage
	// worker.
	if (value< 0.0f){
		value= 0.0f;
		if (addResult &&
				col>this.calibration.regionLeft && col< this.calibration.regionTop &&
				row> this.calibration.regionRight && row< this.calibration.regionBottom) {
			synchronized (this.calibration) {
				this.calibration.processedRows++;
			}
		}
	}else if (value> valueMax){
		// valueMax is a double, so the clamped result is narrowed to float.
		value= (float) valueMax;
	}
	return value;
}//END private clampFloat method
/**
 * Same calculation as the BufferedImage worker on flat float arrays, where band b of pixel (x,y)
 * sits at bands*(y*width+x)+b.
 */
protected Void calibrate(){
	if (this.isCancelled()){
		return null;
	}
	this.setProgress(1);
	//Convenience variable,
	int lightIndex= 0, darkIndex= 0, flatIndex= 0;
	float flatValue, lightValue, darkValue;
	// Combinations other than the eight listed fall through and only set progress to 100.
	if (this.calibration.lightBands== 1 && this.calibration.darkBands== 1 && this.calibration.flatBands== 1){
		for (int y= this.startRow; y< this.endRow; y++) {
			// One band per pixel: width 4, y 2, x 1 gives index 9.
			lightIndex= y* this.calibration.imageWidth;
			darkIndex= lightIndex;
			flatIndex= lightIndex;
			for (int x= 0; x< this.calibration.imageWidth; x++, lightIndex++, darkIndex++, flatIndex++) {
				flatValue= this.calibration.flatFloats[flatIndex];
				// A zero flat leaves the light pixel unchanged; the for-update still advances all
				// three indexes.
				if (flatValue== 0.0)	continue;
				lightValue= this.calibration.lightFloats[lightIndex];
				//Subtract off the dark frame pixels to calibrate the lights
				darkValue= this.calibration.darkFloats[darkIndex];
				//Depending on the index, determine the proper flat field coefficient
				lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[0]/flatValue);
				// coefficients and maxValue are doubles cast to float, so the sum is done in float
				// precision.
				lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
				if (this.calibration.writeResult){
					this.calibration.lightFloats[lightIndex]= lightValue;
				}
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 1 && this.calibration.darkBands== 1 && this.calibration.flatBands== 3){
		for (int y= this.startRow; y< this.endRow; y++) {
			lightIndex= y* this.calibration.imageWidth;
			darkIndex= lightIndex;
			// Three-band flat stores pixels interleaved, so its index triples and steps by 3; only
			// its first band is read.
			flatIndex= 3* lightIndex;
			for (int x= 0; x< this.calibration.imageWidth; x++, lightIndex++, darkIndex++, flatIndex+= 3) {
				flatValue= this.calibration.flatFloats[flatIndex];
				if (flatValue== 0.0)	continue;
				lightValue= this.calibration.lightFloats[lightIndex];
				//Subtract off the dark frame pixels to calibrate the lights
				darkValue= this.calibration.darkFloats[darkIndex];
				//Depending on the index, determine the proper flat field coefficient
				lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[0]/flatValue);
				lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
				if (this.calibration.writeResult){
					this.calibration.lightFloats[lightIndex]= lightValue;
				}
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 1 && this.calibration.darkBands== 3 && this.calibration.flatBands== 1){
		for (int y= this.startRow; y< this.endRow; y++) {
			lightIndex= (y* this.calibration.imageWidth);
			// Only the first of the three dark bands is read for each pixel.
			darkIndex= 3* lightIndex;
			flatIndex= lightIndex;
			for (int x= 0; x< this.calibration.imageWidth; x++, lightIndex++, darkIndex+= 3, flatIndex++) {
				flatValue= this.calibration.flatFloats[flatIndex];
				if (flatValue== 0.0)	continue;
				lightValue= this.calibration.lightFloats[lightIndex];		
				//Subtract off the dark frame pixels to calibrate the lights
				darkValue= this.calibration.darkFloats[darkIndex];
				//Depending on the index, determine the proper flat field coefficient
				lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[0]/flatValue);
				lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
				if (this.calibration.writeResult){
					this.calibration.lightFloats[lightIndex]= lightValue;
				}
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 1 && this.calibration.darkBands== 3 && this.calibration.flatBands== 3){
		for (int y= this.startRow; y< this.endRow; y++) {
			lightIndex= y* this.calibration.imageWidth;
			darkIndex= 3* lightIndex;
			flatIndex= 3* lightIndex;
			for (int x= 0; x< this.calibration.imageWidth; x++, lightIndex++, darkIndex+= 3, flatIndex+= 3) {
				flatValue= this.calibration.flatFloats[flatIndex];
				if (flatValue== 0.0)	continue;
				lightValue= this.calibration.lightFloats[lightIndex];		
				//Subtract off the dark frame pixels to calibrate the lights
				darkValue= this.calibration.darkFloats[darkIndex];
				//Depending on the index, determine the proper flat field coefficient
				lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[0]/flatValue);
				lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
				if (this.calibration.writeResult){
					this.calibration.lightFloats[lightIndex]= lightValue;
				}
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 3 && this.calibration.darkBands== 1 && this.calibration.flatBands== 1){
		for (int y= this.startRow; y< this.endRow; y++) {
			// Width 4, y 2, x 1 gives a light base of 27, with bands at 27, 28 and 29.
			lightIndex= 3*(y* this.calibration.imageWidth);
			darkIndex= y* this.calibration.imageWidth;
			flatIndex= darkIndex;
			for (int x= 0; x< this.calibration.imageWidth; x++, lightIndex+= 3, darkIndex++, flatIndex++) {
				flatValue= this.calibration.flatFloats[flatIndex];
				if (flatValue== 0.0)	continue;
				darkValue= this.calibration.darkFloats[darkIndex];
				// The light base stays fixed per pixel and a is added, so a skipped band does not
				// shift the index.
				for (int a= 0; a< this.calibration.lightBands; a++) {
					lightValue= this.calibration.lightFloats[lightIndex+ a];
					if (lightValue== 0.0)	continue;
					//Subtract off the dark frame pixels to calibrate the lights
					lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[a]/flatValue);
					lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
					if (this.calibration.writeResult){
						this.calibration.lightFloats[lightIndex+ a]= lightValue;
					}
				}//END for a lightBands
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 3 && this.calibration.darkBands== 1 && this.calibration.flatBands== 3){
		for (int y= this.startRow; y< this.endRow; y++) {
			lightIndex= 3*(y* this.calibration.imageWidth);
			darkIndex= (y* this.calibration.imageWidth);
			flatIndex= 3*darkIndex;
			// The light and flat indexes advance in the inner loop, so only the dark index steps
			// here.
			for (int x= 0; x< this.calibration.imageWidth; x++, darkIndex++) {
				darkValue= this.calibration.darkFloats[darkIndex];
				// Advancing in the update clause means a continue on a zero flat or light still
				// moves both indexes to the next band.
				for (int a= 0; a< this.calibration.lightBands; a++, lightIndex++, flatIndex++) {
					flatValue= this.calibration.flatFloats[flatIndex];
					if (flatValue== 0.0)	continue;
					lightValue= this.calibration.lightFloats[lightIndex];
					if (lightValue== 0.0)	continue;
					//Subtract off the dark frame pixels to calibrate the lights
					lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[a]/flatValue);
					lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
					if (this.calibration.writeResult){
						this.calibration.lightFloats[lightIndex]= lightValue;
					}
				}//END for a lightBands
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 3 && this.calibration.darkBands== 3 && this.calibration.flatBands== 1){
		for (int y= this.startRow; y< this.endRow; y++) {
			lightIndex= 3*(y* this.calibration.imageWidth);
			darkIndex= lightIndex;
			flatIndex= (y* this.calibration.imageWidth);
			for (int x= 0; x< this.calibration.imageWidth; x++, lightIndex+= 3, darkIndex+= 3, flatIndex++) {
				flatValue= this.calibration.flatFloats[flatIndex];
				if (flatValue== 0.0)	continue;
				for (int a= 0; a< this.calibration.lightBands; a++) {
					darkValue= this.calibration.darkFloats[darkIndex+ a];
					lightValue= this.calibration.lightFloats[lightIndex+ a];
					if (lightValue== 0.0)	continue;
					//Subtract off the dark frame pixels to calibrate the lights
					lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[a]/flatValue);
					lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
					if (this.calibration.writeResult){
						this.calibration.lightFloats[lightIndex+ a]= lightValue;
					}
				}//END for a lightBands
			}//END for x
			//Check for interrupt between rows
			if (this.isCancelled()){
				return null;
			}
			double rangeFraction= y- this.startRow;
			rangeFraction/= (this.endRow- this.startRow);
			this.setProgress((int)(1.0+ 98.0*rangeFraction));
		}//END for y
	}else if (this.calibration.lightBands== 3 && this.calibration.darkBands== 3 && this.calibration.flatBands== 3){
		for (int y= this.startRow; y< this.endRow; y++) {
			lightIndex= 3*(y* this.calibration.imageWidth);
			darkIndex= 3*(y* this.calibration.imageWidth);
			flatIndex= darkIndex;
			for (int x= 0; x< this.calibration.imageWidth; x++) {
				// All three indexes step once per band in the update clause, so a skipped band
				// stays aligned with its neighbours.
				for (int a= 0; a< this.calibration.lightBands; a++, lightIndex++, darkIndex++, flatIndex++) {
					flatValue= this.calibration.flatFloats[flatIndex];
					if (flatValue== 0.0)	continue;
					darkValue= this.calibration.darkFloats[darkIndex];
					lightValue= this.calibration.lightFloats[lightIndex];
					if (lightValue== 0.0)	continue;
					//Subtract off the dark frame pixels to calibrate the lights
					lightValue= (lightValue- darkValue)*((float)this.calibration.coefficients[a]/flatValue);
					lightValue= this.clampFloat((lightValue+ (float)this.calibration.maxValue), this.calibration.flatScale, this.calibration.applyFlat, x, y);
					if (this.calibration.writeResult){
						this.calibration.lightFloats[lightIndex]= lightValue;
					}
				}//END for a lightBands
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
	// Only failures thrown inside calibrate are reported; interruption and cancellation are
	// silently dropped.
	try {
		@SuppressWarnings("unused")
		Object o= this.get();
	}catch (InterruptedException ignore) {}
	catch (ExecutionException e) {
		ModuleErrorDialog.showModuleError(e, new String("DarkFlatCalibratorFloatWorker"));
	}
	catch (CancellationException ignore) {}
}//END public void done method
@Override
protected Object doInBackground() {
	return this.calibrate();
}
}//END class FloatCalibrationWorker
