package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * This task analyzes the stars in a background task, using an
 * instance of the StarFieldAnalyzer class.
 */

public class StarAnalysisTask2 extends SwingWorker
implements PropertyChangeListener {

	// Our tracker of whether we are analyzing the input color image
	// one band at a time, or as a whole.
	//
	private boolean perBand;
	
	// The images.
	//
	private Object[] images;
	
	// The label used in the console messages.
	//
	private String label;
	
	/**
	 * These four values are passed unchanged to every StarFieldAnalyzer this task builds.
	 */
	private boolean limitStars;
	
	private int maxStars;
	
	private boolean fastMode;
	
	private int minimumStarArea;

	/**
	 * This constructor receives all the information a StarFieldAnalyzer
	 * object will need to analyze stars, either one color band at a time,
	 * or as a whole if perBand is false.
	 */
	public StarAnalysisTask2(Object[] images, boolean perBand, String label,
			boolean limitStars, int maxStars, boolean fastMode, int minimumStarArea) {
		// The array is kept by reference. It is only released once the analysis no longer needs
		// it.
		this.images = images;
		this.perBand = perBand;
		this.label = label;
		this.limitStars = limitStars;
		this.maxStars = maxStars;
		this.fastMode = fastMode;
		this.minimumStarArea = minimumStarArea;
	}

	/**
	 * Update the progress bar with the progress setting
	 * received by SwingWorker.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName() ) {
            int progress = (Integer) evt.getNewValue();
            // SwingWorker delivers progress changes on the event dispatch thread, so the bar is
            // set directly.
            AstroPixelProcessor.progressBar.setValue(progress);
		}
	}

	/**
	 * Runs the whole pipeline on this worker thread and returns one row of star details per
	 * analysed image: one row when perBand is false, numBands rows otherwise. It returns null as
	 * soon as a cancellation checkpoint finds the worker cancelled. Each step is submitted to
	 * starAnalysisExecutor and waited for before the next step starts. A failed or cancelled step
	 * calls cancel(true), so the next isCancelled() check ends the run.
	 */
	protected Object[][] analyseStars() {
		
		if(isCancelled())
			return null;
		
		setProgress(1);
		
	    Object[][] finalDetails = null;
	    
		// Get the number of color bands we have.
		//
		int numBands = ((BufferedImage) images[1]).getRaster().getNumBands();

		if(isCancelled())
			return null;
	
		setProgress(5);

		// The analyzer for each band, or for the whole image,
		// depending on the value of perBand.
		//
		StarFieldAnalyzer starAnalyzer;
		
		// Now, we need to check whether we are doing this analysis
		// per band, or not.
		//
		if(!perBand) {

			// The whole image is analysed by a single analyzer.
			//
			if(isCancelled())
				return null;

			// The analyzer receives the images array before this task drops its own reference
			// below.
			starAnalyzer =
					new StarFieldAnalyzer(images, perBand, label,
							limitStars, maxStars, true,
							fastMode, minimumStarArea);
			
			// don't forget to free up the image references. it's just
			// a temporary holding place.
			//
			images = null;
			
			// A single row, because the whole image is analysed at once.
			finalDetails = new Object[1][];

			// This runs on the worker thread itself, not on the executor.
			starAnalyzer.extractLuminosity();

			if(isCancelled())
				return null;

			setProgress(10);

			// ------------------------------------------------------------
			// STEP #1.A1 CREATE A STAR MAP.
			//
			starAnalyzer.psfTask =
					AstroPixelProcessor.primaryExecutor.submit(new StarMapBuilder(starAnalyzer,
							false, 3.0f));
			try {
				starAnalyzer.psfTask.get();
				ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": star map created successfully");
			} catch (InterruptedException | CancellationException e) {
				ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": star map creation was cancelled");
				cancel(true);
			} catch (ExecutionException e) {
				ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": star map creation encountered an execution exception");
				ModuleErrorDialog.showModuleError(
					e, "starAnalysis.createInitialStarMapWorker");
				cancel(true);
			}
			starAnalyzer.psfTask = null;

			if(isCancelled())
				return null;

			setProgress(25);

			// ------------------------------------------------------------
			// STEP #1.A2 FIND STAR CANDIDATES IN THE STAR MAP.
			//
			boolean anyStarCandidates = false;

			starAnalyzer.starListTask =
					AstroPixelProcessor.primaryExecutor.submit(new StarCandidateFinder(starAnalyzer));

			// Wait until the task is done.
			//
			while(!starAnalyzer.starListTask.isDone()){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
					// An interrupt only cancels the subtask. The loop keeps polling until the
					// subtask is done, then get() throws CancellationException, which cancels this
					// worker.
					starAnalyzer.starListTask.cancel(true);
				}
			}

			try {
				anyStarCandidates = (Boolean) starAnalyzer.starListTask.get();
				ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": identified star candidates successfully");
			} catch (InterruptedException | CancellationException e) {
				ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": identifying star candidates was cancelled");
				cancel(true);
			} catch (ExecutionException e) {
				ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": identifying star candidates encountered an execution exception");
				ModuleErrorDialog.showModuleError(e, "starAnalysis.identifyStarsWorker");
				cancel(true);
			}
			starAnalyzer.starListTask = null;

			if(isCancelled())
				return null;

			setProgress(30);

			// Probing and local background measurement run only when candidates were found.
			// Otherwise the flag stays false and the empty-details branch is taken.
			if(anyStarCandidates) {

				// -----------------------------------------------------------
				// STEP #1.B1 PROBE EACH STAR'S POSITION AND LUMINOSITY.
				//
				starAnalyzer.luminosityTask =
						AstroPixelProcessor.primaryExecutor.submit(new StarProbe(
								starAnalyzer));

				// Wait until the task is done.
				//
				while(!starAnalyzer.luminosityTask.isDone()){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e1) {
						starAnalyzer.luminosityTask.cancel(true);
					}
				}

				try {
					starAnalyzer.luminosityTask.get();
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probed star positions and luminosities successfully");
				} catch (InterruptedException | CancellationException e) {
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing star positions and luminosities was cancelled");
					cancel(true);
				} catch (ExecutionException e) {
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing star positions and luminosities encountered an execution exception");
					ModuleErrorDialog.showModuleError(
							e, "starAnalysis.probingStarPositionsWorker");
						cancel(true);
				}
				starAnalyzer.luminosityTask = null;

				if(isCancelled())
					return null;

				setProgress(40);

				// ------------------------------------------------------------
				// STEP #1.C1 PROBE LOCAL BACKGROUND, NOISE AND FWHM FOR ALL STARS.
				//
				starAnalyzer.channelTask =
						AstroPixelProcessor.primaryExecutor.submit(new StarAnalysisTask(
								starAnalyzer, null));

				// Reset before get() so that a failed or cancelled probe leaves it false and the
				// later steps are skipped.
				anyStarCandidates = false;

				try {
					anyStarCandidates = (Boolean) starAnalyzer.channelTask.get();
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + (anyStarCandidates ? ": probed local background, noise and FWHM for all stars successfully"
							: ": probing local background, noise and FWHM for all stars failed, fewer than 6 usable stars"));
				} catch (InterruptedException | CancellationException e) {
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing local background, noise and FWHM for all stars was cancelled");
					cancel(true);
				} catch (ExecutionException e) {
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing local background, noise and FWHM for all stars encountered an execution exception");
					ModuleErrorDialog.showModuleError(
							e, "starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker");
						cancel(true);
				}
				starAnalyzer.channelTask = null;

				if(isCancelled())
					return null;
			}

			// The flag now holds the result of the last step that ran, so every later step is
			// gated on it.
			if(anyStarCandidates) {

				setProgress(50);

				// ------------------------------------------------------
				// STEP #1.C2 GATHER THE STAR DETAILS.
				//
				starAnalyzer.chartTask =
					AstroPixelProcessor.primaryExecutor.submit(new StarFitTask(starAnalyzer,true,false));

				// Reset so that a failed fit skips proximity filtering and yields empty details.
				anyStarCandidates = false;

				try {
					anyStarCandidates = (Boolean) starAnalyzer.chartTask.get();
				} catch (InterruptedException | CancellationException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ModuleErrorDialog.showModuleError(
							e, "starAnalysis.starDetailsWorker");
					cancel(true);
				}
				starAnalyzer.chartTask = null;
			}

			if(anyStarCandidates) {

				// ---------------------------------------
				// STEP #1.D ELIMINATE STARS THAT ARE TOO CLOSE TO EACH OTHER
				//
				starAnalyzer.analysisTask =
						AstroPixelProcessor.primaryExecutor.submit(new StarProximityFilter(starAnalyzer));

				try {
					starAnalyzer.analysisTask.get();
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probed local background, noise and FWHM for all stars successfully");
				} catch (InterruptedException | CancellationException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ModuleErrorDialog.showModuleError(
							e, "starAnalysis.removeStarsThatAreTooCloseWorker");
					cancel(true);
				}
				starAnalyzer.analysisTask = null;

				if(isCancelled())
					return null;

				setProgress(70);

				// ----------------------------------------------------
				// STEP 2 REFINE THE STAR LIST
				//
				if(starAnalyzer.refineStarList(false)) {

					if(isCancelled())
						return null;

					setProgress(90);

					// Final details are read only when refining left stars. Otherwise the row is
					// filled with empty details, so no row stays null.
					finalDetails[0] = starAnalyzer.getFinalDetails();

				} else {
					// no stars from last step, so no stars at the end!

					finalDetails[0] = starAnalyzer.getEmptyDetails();
				}
			} else {

				// no stars, so no stars!

				finalDetails[0] = starAnalyzer.getEmptyDetails();
			}

			// do not forget to release references to all non-final
			// objects in our star analyzer to clear them for gc.
			//
			starAnalyzer.releaseResources();
			// releaseResources() runs on every non-cancelled path, including the empty ones.
			starAnalyzer = null;
			
		} else {
			
			// One row per colour band, indexed by band.
			finalDetails = new Object[numBands][];
			
			// Now, we extract one band at a time and analyse it.
			//
			for(int band = 0; band < numBands; band++) {

				if(isCancelled())
					return null;
	
				// Each band gets an equal share of the 5–95 range, and the step fraction moves
				// within that share. With numBands 3, band 1 and fraction 0.5, this gives 5 + 15 +
				// 30 = 50. The last band at fraction 1.0 reaches 5 + 30 + 60 = 95.
				setProgress((int) (5.0 + 0.05 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

				// A new analyzer is built for each band because the previous one was released.
				// This is why images is kept until the loop finishes.
				starAnalyzer =
						new StarFieldAnalyzer(images, perBand, label,
								limitStars, maxStars, true,
								fastMode, minimumStarArea);
	
				// The analyzer works on this single band only.
				starAnalyzer.extractChannel(band);

				if(isCancelled())
					return null;
	
				setProgress((int) (5.0 + 0.1 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

					// ------------------------------------------------------------
					// STEP #1.A1 CREATE A STAR MAP.
				
					if(isCancelled())
						return null;
				
					setProgress((int) (5.0 + 0.2 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

					starAnalyzer.psfTask =
							AstroPixelProcessor.primaryExecutor.submit(new StarMapBuilder(starAnalyzer,
									false, 3.0f));
					try {
						starAnalyzer.psfTask.get();
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": star map created successfully");
					} catch (InterruptedException | CancellationException e) {
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": star map creation was cancelled");
						cancel(true);
					} catch (ExecutionException e) {
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": star map creation encountered an execution exception");
						ModuleErrorDialog.showModuleError(
							e, "starAnalysis.createInitialStarMapWorker");
						cancel(true);
					}
					starAnalyzer.psfTask = null;
					
				if(isCancelled())
					return null;
				
				setProgress((int) (5.0 + 0.25 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

				// ------------------------------------------------------------
				// STEP #1.A2 FIND STAR CANDIDATES IN THE STAR MAP.
				//
				boolean anyStarCandidates = false;

				starAnalyzer.starListTask =
						AstroPixelProcessor.primaryExecutor.submit(new StarCandidateFinder(starAnalyzer));

				// Wait until the task is done.
				//
				while(!starAnalyzer.starListTask.isDone()){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e1) {
						starAnalyzer.starListTask.cancel(true);
					}
				}

				try {
					anyStarCandidates = (Boolean) starAnalyzer.starListTask.get();
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": identified star candidates successfully");
				} catch (InterruptedException | CancellationException e) {
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": identifying star candidates was cancelled");
					cancel(true);
				} catch (ExecutionException e) {
					ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": identifying star candidates encountered an execution exception");
					ModuleErrorDialog.showModuleError(e, "starAnalysis.identifyStarsWorker");
					cancel(true);
				}
				starAnalyzer.starListTask = null;
				
				// The probe and the background/FWHM steps run only for a band with candidates. The
				// flag is reset before step 1.C1, so its outcome decides the later steps.
				if(anyStarCandidates) {

					if(isCancelled())
						return null;

				setProgress((int) (5.0 + 0.3 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

					// -----------------------------------------------------------
					// STEP #1.B1 PROBE EACH STAR'S POSITION AND LUMINOSITY.
					//
					starAnalyzer.luminosityTask =
							AstroPixelProcessor.primaryExecutor.submit(new StarProbe(
									starAnalyzer));
	
					// Wait until the task is done.
					//
					while(!starAnalyzer.luminosityTask.isDone()){
						try {
							Thread.sleep(1);
						} catch (InterruptedException e1) {
							starAnalyzer.luminosityTask.cancel(true);
						}
					}
	
					try {
						starAnalyzer.luminosityTask.get();
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probed star positions and luminosities successfully");
					} catch (InterruptedException | CancellationException e) {
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing star positions and luminosities was cancelled");
						cancel(true);
					} catch (ExecutionException e) {
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing star positions and luminosities encountered an execution exception");
						ModuleErrorDialog.showModuleError(
								e, "starAnalysis.probingStarPositionsWorker");
							cancel(true);
					}
					starAnalyzer.luminosityTask = null;
					
					if(isCancelled())
						return null;
	
				setProgress((int) (5.0 + 0.4 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

					// ------------------------------------------------------------
					// STEP #1.C1 PROBE LOCAL BACKGROUND, NOISE AND FWHM FOR ALL STARS.
				    //
					anyStarCandidates = false;
					
					starAnalyzer.channelTask =
							AstroPixelProcessor.primaryExecutor.submit(new StarAnalysisTask(
									starAnalyzer, null));
	
					try {
						anyStarCandidates = (Boolean) starAnalyzer.channelTask.get();
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + (anyStarCandidates ? ": probed local background, noise and FWHM for all stars successfully"
								: ": probing local background, noise and FWHM for all stars failed, fewer than 6 usable stars"));
					} catch (InterruptedException | CancellationException e) {
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing local background, noise and FWHM for all stars was cancelled");
						cancel(true);
					} catch (ExecutionException e) {
						ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": probing local background, noise and FWHM for all stars encountered an execution exception");
						ModuleErrorDialog.showModuleError(
								e, "starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker");
							cancel(true);
					}
					starAnalyzer.channelTask = null;
				}
				
				if(isCancelled())
					return null;

			setProgress((int) (5.0 + 0.5 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

				if(anyStarCandidates) {
	    		
	    		// ------------------------------------------------------
	    		// STEP #1.C2 GATHER THE STAR DETAILS.
	    		//
					anyStarCandidates = false;
		    		
					starAnalyzer.chartTask =
						AstroPixelProcessor.primaryExecutor.submit(new StarFitTask(starAnalyzer,true,false));
	
					try {
						anyStarCandidates = (Boolean) starAnalyzer.chartTask.get();
					} catch (InterruptedException | CancellationException e) {
						cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError(
								e, "starAnalysis.starDetailsWorker");
						cancel(true);
					}
					starAnalyzer.chartTask = null;
	    		
				}
	    		
	    		if(anyStarCandidates) {
			    		
					// ---------------------------------------
		    		// STEP #1.D ELIMINATE STARS THAT ARE TOO CLOSE TO EACH OTHER
		    		//
		    		starAnalyzer.analysisTask =
		    				AstroPixelProcessor.primaryExecutor.submit(new StarProximityFilter(starAnalyzer));
	
					try {
						starAnalyzer.analysisTask.get();
					} catch (InterruptedException | CancellationException e) {
						cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError(
								e, "starAnalysis.removeStarsThatAreTooCloseWorker");
						cancel(true);
					}
					starAnalyzer.analysisTask = null;
					
					if(isCancelled())
						return null;

					setProgress((int) (5.0 + 0.7 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

					// ----------------------------------------------------
					// STEP 2 REFINE THE STAR LIST
					//
					if(starAnalyzer.refineStarList(false)) {

						if(isCancelled())
							return null;

						setProgress((int) (5.0 + 0.8 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

						if(isCancelled())
							return null;
		
						setProgress((int) (5.0 + 1.0 * (90.0/numBands) + (90.0) * ((double) band / numBands)));

						finalDetails[band] = starAnalyzer.getFinalDetails();

					} else {
						// no stars from last step, so no stars at the end!
	
						finalDetails[band] = starAnalyzer.getEmptyDetails();
					}
				} else {
					
					// no stars, so no stars!
					
					finalDetails[band] = starAnalyzer.getEmptyDetails();
				}

				// do not forget to release references to all non-final
				// objects in our star analyzer to clear them for gc.
				//
				starAnalyzer.releaseResources();
				// Dropped so the next band starts from a fresh analyzer.
				starAnalyzer = null;
			}

			// don't forget to free up the image references. it's just
			// a temporary holding place.
			//
			images = null;
		}

		// Checked again so a cancellation during the last step returns null rather than partial
		// rows.
		if(isCancelled())
			return null;
	
		setProgress(100);

	    return finalDetails;
	}

	/**
	 * Runs after doInBackground ends. get() rethrows a background failure as an
	 * ExecutionException, which is shown in the error dialog. Interruption and cancellation are
	 * not reported.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore){
		} catch (java.util.concurrent.ExecutionException e) {
			ModuleErrorDialog.showModuleError(
					e, new String("StarAnalysisTask"));
		} catch(CancellationException ignore2) {
			// cancellation is not reported to the user.
			//
		}

		// Released here as well, because a cancelled run returns before either images = null in
		// analyseStars.
		images = null;
	}

	/**
	 * The result is Object[][] or null, as produced by analyseStars().
	 */
	@Override
	protected Object doInBackground() {
		return analyseStars();
	}
}
