package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Runs the Gaussian profile fit for all star candidates off the Swing thread and writes the
 * results back into analysis.stars. In filter mode the result is true only when at least 6 stars
 * survive.
 */
public class StarDetailsWorker extends SwingWorker<Boolean, Void> {

    final AnalysisData analysis;
    boolean analyse = false;
    boolean updateInPlace = false;
    
    /**
     * analysis must not be null. analyse is handed to the analyser, and updateInPlace picks
     * between refitting every star and filtering out poor fits.
     */
    public StarDetailsWorker(final AnalysisData analysis1, boolean analyse, boolean updateInPlace){
        Objects.requireNonNull(analysis1);
        analysis = analysis1;
        this.analyse = analyse;
        this.updateInPlace = updateInPlace;

    }
    
    @SuppressWarnings("Duplicates")
    protected Boolean analyseStars() {
        // A missing star table cancels the worker, so the check below returns false before any
        // task is submitted.
        if(analysis.stars == null) {
            cancel(true);
        }

        if(isCancelled()) {
            return false;
        }
        
        // All stars are fitted by one task on the shared executor, and this thread blocks on get()
        // until it ends.
        final Future<Object[][]> profileRegressionIWFuzzyCentroidingTask = AstroPixelProcessor.primaryExecutor.submit(new GeneralGaussianStarAnalyser(
        	     analysis.stars,
        	     AnalysisData.kernel,
        	     analysis.width,
        	     analysis.height,
        	     analysis.minStarArea,
        	     analyse));
        
        Object [] [] starAnalysisTaskResults = null;
        
        
        try {

            // Result row i belongs to star row i: [0] is a double[][] of fitted parameters, [1]
            // the SNR, [2] the int fit status. A null row means that star has no fit.
            starAnalysisTaskResults = profileRegressionIWFuzzyCentroidingTask.get();

            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": performed & collecting 2D general gaussian star profile regression and IW centroiding on all stars successfully");
        }
        catch(InterruptedException | CancellationException eie) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": performing 2D general gaussian star profile regression and centroiding on all stars was cancelled");
            cancel(true);
        }
        catch (ExecutionException ee) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": performing 2D general gaussian star profile regression and centroiding on all stars encountered an execution exception");
            ModuleErrorDialog.showModuleError(ee, new String("StarAnalyser"));
            cancel(true);

        }
        
        if(isCancelled()) {
            return false;
        }

        if(updateInPlace){

            // Only the first starCount rows are refitted; any rows past it keep their earlier
            // values.
            for(int i = 0 ; i < analysis.starCount ; i++){
            	 if (starAnalysisTaskResults[i] != null) {
               	  
                     double [] [] starAnalysisResults = (double[][]) starAnalysisTaskResults[i][0];
                     double star_snr =(double)starAnalysisTaskResults[i][1];
                     
                     int starFitStatus = (int)starAnalysisTaskResults[i][2]; 
                	   
             		// Status 0 leaves the row as it was in this mode; it is neither cleared nor
             		// counted.
             		if(starFitStatus != 0){

             			analysis.stars[i][10] = (float)starAnalysisResults[0][0]; //Gaussian bkg					
         				analysis.stars[i][11] = (float)starAnalysisResults[1][0]; // peak position from fuzzy intensity weighted Centroid x        				
         				analysis.stars[i][12] = (float)starAnalysisResults[2][0]; // peak position from fuzzy intensity weighted Centroid y

             			// Columns 11 and 12 are offsets from the moment centroid, so adding them
             			// moves columns 1 and 2 to the fitted centre.
             			analysis.stars[i][1] = analysis.stars[i][1] + analysis.stars[i][11]; // add  intensity weighted fuzzy centroid x pixel position to x pixel position of  original center of mass
             			analysis.stars[i][2] = analysis.stars[i][2] + analysis.stars[i][12]; // add  intensity weighted fuzzy centroid y pixel position to y pixel position of original center of mass

               			analysis.stars[i][13] = 0; // set bkg sigma (measurement noise of bkg) to be redetermined in flux measurement for phot routines for star pixels                                                                    
        				     
             			analysis.stars[i][14] = 0; // set starPeak_MAA_to_mean_STD_ratio (ii) to be redetermined in flux measurement for phot routines for star pixels
        				     
             			analysis.stars[i][15] = 0; // set noiseBrightestPixelsAvgSigma (iii) to be redetermined in flux measurement for phot routines for star pixels
             					
         			   // A row whose current FWHM is 0 never takes the fitted width, because a
         			   // square root is never below 0.
         			   float starFWHMmean = (analysis.stars[i][18]+analysis.stars[i][19])/2;

             	          // Entries 4 and 5 are variances. sqrt gives sigma, and 2.35482 =
             	          // 2*sqrt(2 ln 2) turns sigma into FWHM, e.g. variance 4 -> sigma 2 ->
             	          // FWHM about 4.71 px.
             	          float starFitFWHMmean =  ((float)(Math.sqrt(starAnalysisResults[4][0]) * 2.3548200130462646) + (float)(Math.sqrt(starAnalysisResults[5][0]) * 2.3548200130462646))/2;
             	          
             	       // only take over the fitted profile when it is narrower than the current one
             	       if(starFitFWHMmean < starFWHMmean){
             			// update original moment centroiding  StdX and StdY
         				analysis.stars[i][16] = (float)Math.sqrt(starAnalysisResults[4][0]); // std x is a fit to Gaussian disribution of star profile   in pixels               				
         				analysis.stars[i][17] = (float)Math.sqrt(starAnalysisResults[5][0]); // std Y is a fit to Gaussian disribution of star profile   in  pixels 
         				analysis.stars[i][18] =(float)(Math.sqrt(starAnalysisResults[4][0]) * 2.3548200130462646); // FWHM (fit in pixels) along x
                   	        analysis.stars[i][19] = (float)(Math.sqrt(starAnalysisResults[5][0]) * 2.3548200130462646); // FWHM (fit in pixels) along y
             	       }
                   	       
                            analysis.stars[i][20] = (float)starAnalysisResults[3][0]; // set Gaussian Ampitudet
        				    analysis.stars[i][21] = (float)star_snr;// set gaussian SNR
        				    analysis.stars[i][22] =  starFitStatus ; // set Gaussian Fit success flag

             		}
            	 
            	 }}
        	
        	// The bounds are strict, e.g. width 100 keeps 4 < x < 95. The test uses the centroids
        	// already refitted above and covers every row, not only the first starCount.
        	ArrayList<float[]> preferredStars = new ArrayList<float[]>();

        	// keep only stars away from the image border
        	for(int i = 0; i < analysis.stars.length; i++)
        	   {
        			float x = analysis.stars[i][1];
     				float y = analysis.stars[i][2];
     				
     				if (x > 4 && x < analysis.width - 5 && y > 4 && y < analysis.height - 5) {
     					preferredStars.add(analysis.stars[i]);
     				}
        	   }
        	
        	analysis.stars = null;

        	// The 33-wide rows allocated here are replaced by the kept row objects below, so each
        	// entry shares its original star vector and keeps that vector's length.
        	analysis.stars =  new float[preferredStars.size()][33];
        	
        	for(int i = 0; i < preferredStars.size(); i++) {
        		
    			float[] starVector = preferredStars.get(i);
    			analysis.stars[i] = starVector;
    			starVector = null;
        	}
        	
        	analysis.starCount = preferredStars.size();
        	preferredStars = null;
        	starAnalysisTaskResults = null;
        	
        	
            // This mode returns true however many stars are kept.
            return true;

        }
        else{
            // Rejected stars are replaced in place by an all-zero 33-element row, so indices still
            // line up with the task results.
            int counted = 0;
            int bad = 0;

            for(int i = 0 ; i < analysis.starCount ; i++){
                if(starAnalysisTaskResults[i] == null) {
                    analysis.stars[i] = new float[33];
                    bad++;

                    if(isCancelled()) {
                        return false;
                    }
                    continue;

                }
                boolean hasFuzzyEllipse = true;
                
	                 double [] [] starAnalysisResults = (double[][]) starAnalysisTaskResults[i][0];
	                 double star_snr =(double)starAnalysisTaskResults[i][1];				        				
					 int starFitStatus = (int)starAnalysisTaskResults[i][2]; 
           	   
           		if(starFitStatus != 0){

           			analysis.stars[i][10] = (float)starAnalysisResults[0][0]; //Gaussian bkg					
       				analysis.stars[i][11] = (float)starAnalysisResults[1][0]; // peak position from fuzzy intensity weighted Centroid x        				
       				analysis.stars[i][12] = (float)starAnalysisResults[2][0]; // peak position from fuzzy intensity weighted Centroid y

           			analysis.stars[i][1] = analysis.stars[i][1] + analysis.stars[i][11]; // add  intensity weighted fuzzy centroid x pixel position to x pixel position of  original center of mass
           			analysis.stars[i][2] = analysis.stars[i][2] + analysis.stars[i][12]; // add  intensity weighted fuzzy centroid y pixel position to y pixel position of original center of mass

             			analysis.stars[i][13] = 0; // set bkg sigma (measurement noise of bkg) to be redetermined in flux measurement for phot routines for star pixels                                                                    
      				     
           			analysis.stars[i][14] = 0; // set starPeak_MAA_to_mean_STD_ratio (ii) to be redetermined in flux measurement for phot routines for star pixels
      				     
           			analysis.stars[i][15] = 0; // set noiseBrightestPixelsAvgSigma (iii) to be redetermined in flux measurement for phot routines for star pixels
           					
       				// update original moment centroiding  StdX and StdY
    				analysis.stars[i][16] = (float)Math.sqrt(starAnalysisResults[4][0]); // std x is a fit to Gaussian disribution of star profile   in pixels               				
    				analysis.stars[i][17] = (float)Math.sqrt(starAnalysisResults[5][0]); // std Y is a fit to Gaussian disribution of star profile   in  pixels 

    			analysis.stars[i][18] =(float)(Math.sqrt(starAnalysisResults[4][0]) * 2.3548200130462646); // FWHM (fit in pixels) along x
          	    analysis.stars[i][19] = (float)(Math.sqrt(starAnalysisResults[5][0]) * 2.3548200130462646); // FWHM (fit in pixels) along y
        		
       			analysis.stars[i][20] = (float)starAnalysisResults[3][0]; // set Gaussian MAA peak flux
   			    analysis.stars[i][21] = (float)star_snr;// set gaussian SNR
   			    analysis.stars[i][22] =  starFitStatus ; // set Gaussian Fit success flag
           			
           		}else{

           			hasFuzzyEllipse = false;
                    analysis.stars[i] = new float[33];
                    bad++;

                    continue;

           		}

                    if(hasFuzzyEllipse) {

                        float fullMajorAxis =0;
                        float fullMinorAxis = 0;
                          // Major axis is the larger of the x and y FWHM.
                          if(analysis.stars[i][18] >=  analysis.stars[i][19]){
                        	  fullMajorAxis = analysis.stars[i][18];
                        	  fullMinorAxis = analysis.stars[i][19];
                          }else{
                        	  fullMinorAxis = analysis.stars[i][18];
                        	  fullMajorAxis = analysis.stars[i][19];
                          }

                        // A star is rejected if either FWHM is under 1.1 px. The next check also
                        // rejects a major axis over 40 px.
                        boolean hasStarSeeing = !((fullMinorAxis < 1.1) | (fullMajorAxis < 1.1));
                        
                        if(!hasStarSeeing) {
                            analysis.stars[i] = new float[33];
                            bad++;
                            continue;
                        }
                       
                        if(fullMajorAxis>40){
                        	  analysis.stars[i] = new float[33];
                               bad++;
                        	  continue;
                        }
                        
                        float starFuzzyFWHM = (float) (((double) fullMajorAxis + fullMinorAxis) /2f);

                        // Example: major 4 and minor 2 give FWHM 3 and ellipticity (2/4)*(3/3) =
                        // 0.5. A twice-larger star, major 8 and minor 4, gives 0.5*(3/6) = 0.25.
                        float starEllipticity =(float)( (fullMinorAxis/fullMajorAxis) * (3f/starFuzzyFWHM));
                         analysis.stars[i][9] = starEllipticity; // update star Ellipticity to account for star size minor/major * (3.0/FWHM)

                        // A NaN width passes the size checks above, since every comparison with
                        // NaN is false. It is caught here through the ellipticity.
                        boolean isStarBad = Float.isNaN(analysis.stars[i][9]);// ellipticity is not a number 

                        if(isStarBad) {
                            analysis.stars[i] = new float[33];
                            bad++;
                            starAnalysisResults = null;
                            continue;
                        }

                        isStarBad = starFuzzyFWHM < 1.0f;// mean star FWHM is less than 1.0

                        if(isStarBad) {
                            analysis.stars[i] = new float[33];
                            bad++;
                            starAnalysisResults = null;
                            continue;
                        }

                        if(hasFuzzyEllipse) {
                            counted++;
                        }
                        
                    }

                starAnalysisResults = null;

                // Cancellation is checked after every star so a long list stops early.
                if(isCancelled()) {
                    return false;
                }
            } 
            
            starAnalysisTaskResults = null;

            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": removed " + bad + " star candidates stars from the initial star candidates" + System.lineSeparator()
                    + "3) ANALYSE STARS: " + analysis.name + ": " + counted + " star candidates left");

            // bad + counted always equals the old starCount, because each visited star increments
            // exactly one of them.
            analysis.removedCount = bad;
            analysis.remainingCount = counted;

            // starCount now counts the survivors, while stars.length is unchanged and rejected
            // stars remain as zero rows.
            analysis.starCount = analysis.remainingCount;

            // Fewer than 6 surviving stars makes the worker's result false.
            if(analysis.starCount < 6){
                return false;
            }
            else{
                return true;
            }

        }
    }
    
    @Override
    public void done(){
    	
        // get() rethrows a failure from analyseStars wrapped in ExecutionException. The Boolean
        // itself is not read here, so a false result also logs the success line.
        try{
            get();
            
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": got all star details succesfully");
        }
        catch(InterruptedException | CancellationException eie){
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": getting all star details was cancelled");
        }
        catch (ExecutionException ee){
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": getting all star details encountered an execution exception");
            ModuleErrorDialog.showModuleError(ee, new String("StarDetailsWorker"));
           
        }

        
    }

    @Override
    protected Boolean doInBackground() {
        return analyseStars();
    }
}
