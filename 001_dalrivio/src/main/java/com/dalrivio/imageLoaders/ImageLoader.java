/*
 * Loads one raw frame file into the inherited results array without demosaicing or alignment,
 * ending with a CFA image in results[1]. A RawConverter reads the header and metadata and loads
 * the master dark. Optional black subtraction, light-frame calibration, and background
 * normalization or neutralization, followed by CFA image creation, each run on
 * AstroPixelProcessor.primaryExecutor while this thread polls every millisecond. Stages hand data
 * back through results slots or by returning a replacement results array. Failures show a module
 * error and cancel the task, any cancelled exit returns null, and a finally block closes the
 * converter on every path.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrationWorker;
import com.dalrivio.demosaic.BlackSubtractWorker;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.rawConversion.RawConverter;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

final class ImageLoader extends BaseImageLoader{
	public ImageLoader(File imageFile, double exposure, double iso, double temperature, boolean isRawFile, String filter,
								String frameType, boolean applyBias, boolean applyDark, boolean applyFlat, File biasFile,
								String biasName, boolean biasLoaded, File darkFile, String darkName, boolean darkLoaded, 
								File flatFile, String flatName, boolean flatLoaded, File darkFlatFile, String darkFlatName, boolean darkFlatLoaded,
								Object frameSettings[][][], int frameIndex, Object normalizationSettings[], String demosaic, String cfaPattern, 
								boolean alignFrame, boolean neutralizeBackground, boolean forceCfa, double scaleFactor, double rotationAngle, 
								String registrationMode, boolean sameCamera, String integrationMode, String outputFormat, 
								String colorSpaceName, String bayerPatternName, String filterType, boolean rotateFrame, double lowClipValue,
								String interpolation, boolean removeBackgroundGradient, double referenceLevels[], boolean computeWeights, double referenceStatistics[][],
								double backgroundStatistics[][], boolean useMatrix, double matrixValue, boolean useDefects, double defectValue,
								boolean useHotPixelFilter, double hotPixelValue, boolean useNoiseFilter){
		super(imageFile, exposure, iso, temperature, isRawFile, filter, frameType, applyBias, applyDark, applyFlat, biasFile, biasName, biasLoaded, darkFile, darkName, darkLoaded, flatFile, flatName,
				flatLoaded,darkFlatFile, darkFlatName, darkFlatLoaded, frameSettings, frameIndex, normalizationSettings, demosaic, cfaPattern, alignFrame, neutralizeBackground, forceCfa, scaleFactor, rotationAngle, registrationMode, sameCamera, integrationMode,
				outputFormat, colorSpaceName, bayerPatternName, filterType,rotateFrame,lowClipValue,interpolation,removeBackgroundGradient, referenceLevels, computeWeights, referenceStatistics, backgroundStatistics, useMatrix, matrixValue,useDefects, 
				defectValue, useHotPixelFilter, hotPixelValue, useNoiseFilter);
	}
	
	@Override
	public Object[] runPipeline(){
		if(isCancelled())return null;
		// results[16] is set here and again before returning because the background stage may
		// replace the results array.
		results[16] = imageFile;
		results[2] = 1;
		setProgress(1);
		RawConverter converter = new RawConverter();
		// The whole pipeline sits in a try whose finally closes the converter, so the returned
		// array and every null exit both release the file.
		try{
		// Converter failures are wrapped in ExecutionException for the error dialog, which gets
		// the same RawConverter tag for all three converter calls.
		try{ converter.open(imageFile); }catch(IOException e){
			ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("RawConverter"));cancel(true);}
		
		if(isCancelled())return null;
		setProgress(5);
		try{results[0] = converter.readHeader(); }catch(IOException e){
			ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("RawConverter"));cancel(true);}
		
		if(isCancelled())return null;
		setProgress(10);
		converter.prepare();
		results[17] = converter.getCameraInfo();
		results[18] = converter.getWhiteBalance();
		results[19] = converter.getColorMatrix();
		results[20] = converter.getExposure();
		results[21] = converter.getTimestamp();
		results[22] = converter.getFilterInfo();
		
		if(isCancelled())return null;
		setProgress(13);
		results[3] = converter.getSensorInfo();
		if(isCancelled())return null;
		setProgress(15);
		results[2] = converter.getChannelCount();
		if(isCancelled())return null;
		
		// The master dark is loaded with the flag false. No separate bias, flat or defect masters
		// are applied in the converter before the workers run.
		try{ converter.loadCalibration(masterDark, false); }catch(IOException e){
			ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("RawConverter"));cancel(true);}
		if(isCancelled())return null;
		setProgress(45);
		converter.applyBias(false);
		double[] levels = converter.getLevels();
		results[4] = levels;
		if(isCancelled())return null;
		setProgress(52);
		int cfaBlackLevel = converter.getBlackLevel();
		// A black level of zero skips the worker. Otherwise its raster replaces the converter's
		// pixels, and the cancel check keeps a null raster away from setRaster.
		if(cfaBlackLevel != 0){
			BlackSubtractWorker blackSubtractWorker = new BlackSubtractWorker(
					converter.getRawPixels(), cfaBlackLevel);
			AstroPixelProcessor.primaryExecutor.submit(blackSubtractWorker);
			// Polled every millisecond. Interrupts are swallowed, so only the cancel flag stops
			// the wait, and the worker is cancelled first.
			while(!blackSubtractWorker.isDone()){
				try{Thread.sleep(1);}catch (InterruptedException e){}
				if(isCancelled()){ blackSubtractWorker.cancel(true);return null;}
			}
			WritableRaster raster = null;
			try{raster = (WritableRaster) blackSubtractWorker.get();}
			catch(InterruptedException e){cancel(true);}
			catch(ExecutionException e){
				ModuleErrorDialog.showModuleError(e, new String("SubtractBlackFromCFAPixels"));cancel(true);}
			catch(CancellationException e){cancel(true);}
			
			if(isCancelled())return null;
			converter.setRaster(raster);
			raster=null;
		}
		if(isCancelled())return null;
		setProgress(58);
		// maximum 16-bit pixel value
		results[23] = PowerUtil.power(2.0D,16.0D)-1.0D;
		// The flags are combined with non-short-circuit |, which gives the same answer as || for
		// booleans. Any one set flag runs light-frame calibration.
		if(useBias | useDark | useFlat | useCfa | useFlatCorrection
				| useDefectMap | useHotPixels){
			results[15] = converter.getChannelImage(demosaicAlgorithm,false);
			converter.resetChannels();
			results[1] = converter.getImage();
			
			// results[18] and results[17] must hold Double values or the casts throw. The last
			// argument is the constant 1.0.
			LightFrameCalibrationWorker calibrationWorker = new LightFrameCalibrationWorker
			(results, blackLevel, 
					exposureTime, 
					biasLevel, 
					darkLevel, 
					gainLevel,
					offsetLevel, 
					flatLevel, 
					cfaLevel, 
					weighted, 
					calibrationSettings, 
					demosaicAlgorithm,
					(Double)results[18],
					(Double)results[17],
					matrixLevel,
					useFlatCorrection, 
					defectLevel,
					useDefectMap, 
					hotPixelLevel, 
					useHotPixels,
					noiseLevel, 
					1.0D);
			AstroPixelProcessor.primaryExecutor.submit(calibrationWorker);
			while(!calibrationWorker.isDone()){
				try{Thread.sleep(1);}catch (InterruptedException e){}
				if(isCancelled()){ calibrationWorker.cancel(true);return null;}
			}
			try{
				calibrationWorker.get();
				// Only weighted calibration stores the worker's result in results[42].
				if(weighted)results[42] = calibrationWorker.getResult();}
			catch(InterruptedException e){cancel(true);}
			catch(ExecutionException e){
				ModuleErrorDialog.showModuleError(e, new String("LightFrameCalibration"));
				cancel(true);
			}
			catch(CancellationException e){cancel(true);}
			calibrationWorker=null;
			if(isCancelled())return null;
			// The calibrated image in results[1] goes back into the converter so the re-read below
			// reflects it.
			converter.setImage((BufferedImage)results[1]);
		}
		if(isCancelled())return null;
		setProgress(75);
		// Channels are reset and re-read after calibration, so results[15] and results[1] describe
		// the converter's current pixels whether or not calibration ran.
		converter.resetChannels();
		if(isCancelled())return null;
		setProgress(77);
		results[15] = converter.getChannelImage(demosaicAlgorithm,false);
		if(isCancelled())return null;
		setProgress(80);
		results[1] = converter.getImage();
		if(backgroundSettings != null){
			ImageNormalizer imageNormalizer = new ImageNormalizer(results,
					(Boolean)backgroundSettings[3],
					(Object[][])backgroundSettings[0],
					alignSettings,backgroundLevels,neutralize,false,
					null,null,0,0,0.0); 
			AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
			while(!imageNormalizer.isDone()){
				// An interrupt here cancels the normalizer and returns null immediately, unlike
				// the black-subtraction and calibration waits.
				try{Thread.sleep(1);}catch (InterruptedException e){ imageNormalizer.cancel(true);return null;}
				// Maps normalizer progress 0 to 100 onto 80 to 90; for example, progress 40 gives
				// 0.1 * 40 + 80 = 84.
				setProgress((int)((0.1*imageNormalizer.getProgress())+80));
			}
			try{results = (Object[]) imageNormalizer.get();}
			catch(InterruptedException e){cancel(true);}
			catch(ExecutionException e){
				ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));cancel(true);}
			catch(CancellationException e){cancel(true);}
			imageNormalizer=null;
			if(isCancelled())return null;
		}
		else if(backgroundSettings==null & neutralize){
			BackgroundNeutralizerWorker neutralizerWorker = new BackgroundNeutralizerWorker(results);
			AstroPixelProcessor.primaryExecutor.submit(neutralizerWorker);
			while(!neutralizerWorker.isDone()){
				try{Thread.sleep(1);}catch (InterruptedException e){}
				if(isCancelled()){ neutralizerWorker.cancel(true);return null;}
				setProgress((int)((0.1*neutralizerWorker.getProgress())+80));
			}
			try{results = (Object[]) neutralizerWorker.get();}
			catch(InterruptedException e){cancel(true);}
			catch(ExecutionException e){
				ModuleErrorDialog.showModuleError(e, new String("BackgroundNeutralizerWorker"));cancel(true);}
			catch(CancellationException e){cancel(true);}
			neutralizerWorker=null;
			if(isCancelled())return null;
		}
		
		if(isCancelled())return null;
		setProgress(90);
		// CFA image creation always runs on whatever BufferedImage is in results[1], possibly from
		// the array the background stage returned. Progress runs 90 to 98; for example, 100 gives
		// 0.08 * 100 + 90 = 98.
		CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage)results[1]); 
		AstroPixelProcessor.primaryExecutor.submit(cfaImageCreator);
		while(!cfaImageCreator.isDone()){
			try{Thread.sleep(1);}catch (InterruptedException e){ cfaImageCreator.cancel(true);return null;}
			setProgress((int)((0.08*cfaImageCreator.getProgress())+90));
		}
		try{results[1] = cfaImageCreator.get();}
		catch(InterruptedException e){cancel(true);}
		catch(ExecutionException e){
			ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));cancel(true);}
		catch(CancellationException e){cancel(true);}
		cfaImageCreator=null;
		// Four zeros replace the channel image once results[1] holds the CFA image.
		results[15] = new int[]{0,0,0,0};
		
		
		if(isCancelled())return null;
		// The converter is closed in the finally block below.
		
		results[16] = imageFile;
		setProgress(100);
		return results;
		}finally{
			// Close failures are ignored so they cannot replace the returned array or a null
			// result.
			try{converter.close();}catch(IOException e){}
		}
	}
	/**
	 * Runs the same pipeline on the background thread.
	 */
	@Override
	public Object doInBackground() {return runPipeline();}
}
