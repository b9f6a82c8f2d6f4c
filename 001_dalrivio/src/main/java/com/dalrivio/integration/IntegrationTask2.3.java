package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.imageLoaders.ImageFrame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.swing.SwingWorker;

 public  class IntegrationTask2 extends SwingWorker implements PropertyChangeListener{

	/**
	 * A single worker thread, shared by every instance, so submitted tasks run one at a time in
	 * submission order.
	 */
	private static final ExecutorService executor = 
		     Executors.newSingleThreadExecutor(AstroPixelProcessor.threadFactory);
	/** variable holding the maximum value a byte can hold */
	   private static final short byteMax = (short)(Math.pow(2.0,8.0)-1.0); 
	/** SwingWorkers that handle loading of the frames */
	private ImageFrame[] frameLoaders;
	/** 3D float array that holds the data loaded from the frames */
	float [][][] frameData;
	/** 3D float array that holds the frame data organized by channel */
	float [][][] channelData;
	/** 2D float array that holds the normalization coefficients for each channel */
	float [][] normalizationCoeffs;
	/** 2D float auxiliary buffer */
	float [][] auxBuffer;
	/** List of active Futures for calculating values for a channel */ 
	private List calculatorFutures;
	/** List of all active Futures that have not been finalized */ 
	private List activeFutures; 
	/** Number of data entries (# of pixels * # of channels) of 1 frame. */
	public  static int pixelCount = 0;
	/** Number of frames. */
	int frameCount;
    static  String logPrefix;
	/** Bytes of a single frame. Held for estimating purposes */
	public long bufferBytes;
	/** Dimensions of loaded image files. */
	private int [] dimensions;

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ( "progress" == evt.getPropertyName() ) {
			// SwingWorker progress values lie in 0 to 100.
			int progress = (Integer) evt.getNewValue();
			AstroPixelProcessor.progressBar.setValue(progress);
		}
	}
	public int getFrameCount() { return frameCount; }
	public int[] getDimensions() {return dimensions;}
	 /**
	  * Logs in mebibytes (2^20 bytes) and returns gibibytes (2^30 bytes); for example, 536870912
	  * bytes logs 512 and returns 0.5.
	  */
	 public double getFrameSizeGigabytes(){
		 ConsolePanel.writeLine(logPrefix + " got size of 1 frame: " + (int)Math.round(bufferBytes/1048576d) + " MegaBytes");
			ConsoleDispatcher.instance.dispatch("writeLineToConsoleString",0,0,logPrefix + " got size of 1 frame: " + (int)Math.round(bufferBytes/1048576d) + " MegaBytes",null,0,0);
		return bufferBytes/1073741824d;}
	 public double getPixelDataGigabytes(){
		 ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round(pixelCount/1048576d) + " Mega Pixels");
		ConsoleDispatcher.instance.dispatch("writeLineToConsoleString",0,0,logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round(pixelCount/1048576d) + " Mega Pixels",null,0,0);
		return pixelCount/1073741824d;}
	 public static int getPixelCount(){
		 ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount + " pixels " );
		ConsoleDispatcher.instance.dispatch("writeLineToConsoleString",0,0,logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount + " pixels ",null,0,0);
		 return pixelCount;}
	

	/**
	 * Clamps only the top, to 255. The cast keeps the low 8 bits, so 200 becomes -56, 300 becomes
	 * 255 and then -1, and negative inputs pass through unclamped.
	 */
	private static byte toByte(double f){
		  f = f > byteMax ? byteMax : f;
		  return (byte)f;  
	  }
	
	private static byte toScaledByte(double f){
		// Scales so that 10000 maps to 65535 / 256 = 255.996, which is clamped to 255.
		f = (f * 6.5535d)/256;
		  f = f > byteMax ? byteMax : f;
		
	  return (byte)f;  
	  }
	


	
	/**
	 * Interrupts only unfinished loaders, and nulls every slot so a repeated call skips it.
	 */
	private void cancelLoaders(){
		if (frameLoaders != null){
			for (int i = 0; i < frameLoaders.length;i++){
				if (frameLoaders[i] != null){
					if (!frameLoaders[i].isDone()){
						frameLoaders[i].cancel(true);
					}
					frameLoaders[i] = null;
				}
				}
		}
	}
	
	/**
	 * cancel(true) interrupts running tasks. The lists themselves keep their entries.
	 */
	private void cancelFutures(){
		if (activeFutures != null){
			for (Iterator iter = activeFutures.iterator(); iter.hasNext();){
				Future future = (Future)iter.next();
				if (future != null) {
					if (!future.isDone()) future.cancel(true);
					future = null;
				}
			}
		}
		  if (calculatorFutures != null){
				for (Iterator iter = calculatorFutures.iterator(); iter.hasNext();){
					Future future = (Future)iter.next();
					if (future != null) {
						if (!future.isDone()) future.cancel(true);
						future = null;
					}
				}
			}
	}

	
}
