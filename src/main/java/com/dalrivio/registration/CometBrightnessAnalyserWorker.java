/*
 * Sums pixel minus background over a square box of side 2·radius+1 centred on each pixel of a
 * region. The rows are split among row workers that run on the shared primary executor and update
 * this worker's fields under its lock. analyseBrightness waits for them by polling every
 * millisecond and cancels them all if this worker is cancelled. It then returns either the
 * brightest box or the count of boxes above 95% of the reference.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import javax.swing.SwingWorker;

/**
 * Sums the background-subtracted brightness of the square box around each pixel of a region,
 * either finding the brightest box or counting the boxes brighter than 95% of a reference sum.
 */
public class CometBrightnessAnalyserWorker extends SwingWorker<Object[],Object[]> {
	/**
	 * The row workers index this as image[y - originY][x - originX], and box centres stay at least
	 * radius pixels inside the region.
	 */
	double [][] image;
	double background;
	int originX, originY, maxX, radius;
	private int maxY;
	double bestSum;
	int bestX = -1, bestY = -1;
	double bestValue;
	boolean findBrightest;
	double reference;
	int count;
	public CometBrightnessAnalyserWorker(double [][] image,double background,int originX,int maxX,int originY,
	                                     int maxY,int radius,boolean findBrightest,double reference){
		super();
		this.image = image;
		this.background = background;
		this.originX = originX;
		this.maxX = maxX;
		this.originY = originY;
		this.maxY = maxY;
		this.radius = radius;
		this.findBrightest = findBrightest;
		this.reference = reference;
	}

	@Override
	protected Object[] doInBackground(){
		return analyseBrightness();
	}

	@Override
	public void done(){
		try{
			get();
		}catch(InterruptedException ignore){
		}catch(java.util.concurrent.ExecutionException e){
			ModuleErrorDialog.showModuleError(e,new String("CometBrightnessAnalyser"));
		}catch(java.util.concurrent.CancellationException ignore){}
		image = null;
	}

	protected Object[] analyseBrightness(){
		int jump, i;
		///Rows from originY + radius to maxY - radius are analysed.
		int height = maxY - radius - (originY + radius) + 1;
		jump = height / AstroPixelProcessor.threadCount;
		int jumpLeftOver = height % AstroPixelProcessor.threadCount;
		int [][] bounds = new int[AstroPixelProcessor.threadCount][2];
		int yElements = 1;
		for (i=0; i<AstroPixelProcessor.threadCount; i++){
			if (i==0){
				bounds[i][0] = originY + radius;
			}else{
				bounds[i][0] = bounds[i-1][1];
			}
			// The first height % threadCount bands take one extra row; e.g. 10 rows over 4 threads
			// gives bands of 3, 3, 2 and 2.
			if (0<jumpLeftOver--){
				bounds[i][1] = bounds[i][0] + jump + 1;
			}else{
				bounds[i][1] = bounds[i][0] + jump;
			}
			// The loop stops once a band reaches past the last analysed row, so with fewer rows
			// than threads, only as many workers as rows are started.
			if (bounds[i][1] == maxY - radius + 1){
				yElements = i+1; break;
			}
		}
		// Only boxes with a positive sum can become the brightest; if none does, bestX and bestY
		// keep their initial -1 on a fresh worker.
		bestSum = 0;
		count = 0;
		CometBrightnessRowWorker [] R = new CometBrightnessRowWorker[AstroPixelProcessor.threadCount];
		for (i=0; i<yElements; i++){
			R[i] = new CometBrightnessRowWorker(this,bounds[i][0],bounds[i][1]);
			AstroPixelProcessor.primaryExecutor.submit(R[i]);
		}
		for (i=0; i<yElements; i++){
			while (!R[i].isDone()){
				try{
					Thread.sleep(1);
				}catch(InterruptedException ignore){}
				if (isCancelled()){
					for (int jj=0; jj<R.length; jj++){
						if (null != R[jj]){
							if (!R[jj].isDone()) R[jj].cancel(true);
							R[jj] = null;
						}
					}
					R = null;
					return null;
				}
			}
			try{
				R[i].get();
				R[i] = null;
			}catch(InterruptedException ee){
				// Any failing row worker cancels this worker, so the check after the loop returns
				// null.
				cancel(true);
			}catch(java.util.concurrent.ExecutionException e){
				ModuleErrorDialog.showModuleError(e,new String("CometBrightnessAnalyserWorker"));
				cancel(true);
			}catch(java.util.concurrent.CancellationException ex){
				cancel(true);
			}
		}
		if (isCancelled()) return null;
		for (i=0; i<R.length; i++){
			if (null != R[i]){
				if (!R[i].isDone()) R[i].cancel(true);
				R[i] = null;
			}
		}
		R = null;
		bounds = null;
		Object [] randomStuff;
		// Brightest mode returns the sum, x, y and the centre pixel's background-subtracted value;
		// counting mode returns only the count.
		if (findBrightest){
			randomStuff = new Object[4];
			randomStuff[0] = bestSum;
			randomStuff[1] = bestX;
			randomStuff[2] = bestY;
			randomStuff[3] = bestValue;
		}else{
			randomStuff = new Object[1];
			randomStuff[0] = count;
		}
		return randomStuff;
	}
}
