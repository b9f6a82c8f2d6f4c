/*
 * Finds star candidates in three multithreaded passes over the shared mask, label and flux arrays,
 * run from the SwingWorker background thread through identifyStars. In pass one, CandidateLabeler
 * workers label connected regions and fill the area histogram through incrementArea; that
 * histogram yields radii, an initial FWHM and spread, and the minimum star area. In pass two,
 * StarHistogramCollector workers unmask regions below that area and bin the total flux of the rest
 * through incrementNoise, from which a kappa flux threshold is chosen. In pass three,
 * StarThresholdFilter workers unmask regions under that threshold, and the surviving count is
 * stored in analysisData. Labels and the shared counter are reset between passes, so the passes
 * must run in this order.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ScientificFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

/**
 * The StarIdentifier labels connected star candidate pixels in the target image,
 * estimates an initial FWHM from the candidate areas and discards regions
 * by size and flux.
 */
public class StarIdentifier extends SwingWorker {
     
    /**
     * Number of distinct star candidates identified
     */
    AtomicInteger candidateCount;
    
    /**
     * Flood-fill tag limit for stars
     */
    final static private int pixelsMax = 2000;
    /**
     * Minimum candidate area in pixels: collectRadii sets a starting value, refineMinArea replaces
     * it, and identifyStars copies the result into minStarArea.
     */
    private int minAreaIndex;
    /**
     * One radius per counted candidate, built by collectRadii and released once the minimum area
     * has been refined.
     */
    private double[] radii;
    /**
     * Histogram of candidates, by area
     */
    private int[] areaH=new int[pixelsMax+1];
    /**
     * Results of Statistics.median2 and Statistics.trimmedMedian over the same radii sample, used
     * by estimateFwhm.
     */
    private float radiusMin, radiusMedian;
    /**
     * Upper and lower semideviations of radii, both measured around radiusMedian.
     */
    private double radiusHi, radiusLo;
    /**
     * histogram of calculated star fluxes
     */
    final int[] noiseH=new int[30000];
    private final static float starKappaLimit=4f;
    /**
     * Pointer to data elements for star analysis
     */
    final AnalysisData analysisData;

    /**
     * Constructor
     * @param a AnalysisData pointer
     */  
    public StarIdentifier(AnalysisData a){
        super();
        analysisData=Objects.requireNonNull(a);
    }

    /**
     * Populate candidate radii from the area histogram
     */
    private void collectRadii(){
        //minimum area index: 12 for color frames, 6 for greyscale frames
        int rMax=20; //maximum radius considered
        if (analysisData.isColor) {
            minAreaIndex=12;
        } else {
            minAreaIndex=6;
        }
        // Counts candidates whose radius sqrt(area) is at most rMax, which for rMax 20 means areas
        // up to 400 pixels.
        int radN=0;
        for (int i=minAreaIndex; i<areaH.length; i++) {
            if (Math.sqrt(i)<=rMax ) {
                radN+=areaH[i];
            }
        }
        
        // With fewer than 32 such candidates the limit widens to radius 40 (areas up to 1600) and
        // the count is redone, so radii is sized with the same bound that the fill loop below
        // uses.
        if (radN<32) {
            rMax=40;
            radN=0;
            for (int i=minAreaIndex; i<areaH.length; i++) {
                if (Math.sqrt(i)<=rMax) {
                    radN+=areaH[i];       
                }
            }        
        }
        
        // radN was counted with exactly the bounds of the fill loop, so c ends at radii.length.
        radii=new double[radN];
        
        int c=0;
        for (int i=minAreaIndex; i<areaH.length; i++) {
            if (Math.sqrt(i)<=rMax ) {
                for (int n=0 ; n<areaH[i]; n++) {
                    radii[c]=Math.sqrt(i);
                    //if the radius is less than 8, reduce it by a quarter of its distance to 8
                    if (radii[c]<8.0) {
                        // Example: area 16 gives radius 4, reduced to 4 - 4/4 = 3; area 6 gives
                        // about 2.45, reduced to about 1.06 and then raised to 1.5; area 64 gives
                        // 8 and is kept unchanged.
                        radii[c]=(radii[c]-((8.0-radii[c])/4));
                        if (radii[c]<1.5) { //lower limit of 1.5
                            radii[c]=1.5;
                        }
                    }
                    c++;
                }
            }
        }
    }
    
    /**
     * set initial FWHM and spread from median and semideviations
     */
    private void estimateFwhm(){
        radiusMin=(float)Statistics.median2(radii);
        radiusMedian=(float)Statistics.trimmedMedian(radii);
        radiusHi=Statistics.upperSemiDeviation2(radii, radiusMedian, true);
        radiusLo=Statistics.lowerSemiDeviation2(radii, radiusMedian, true);

        // Chosen when the upper spread is under half the lower one and radiusMin lies below
        // radiusMedian - 1.5*radiusHi. The FWHM is then the larger of that bound and the mean of
        // the two central values, and the spread weights the upper side twice.
        if (radiusHi<.5*radiusLo && radiusMin<(radiusMedian-1.50*radiusHi)) {
            analysisData.fwhm=(float)(radiusMedian-1.50*radiusHi);
            if (((radiusMedian+radiusMin)/2f)>analysisData.fwhm) {
                analysisData.fwhm=((radiusMedian+radiusMin)/2f);
            }
            analysisData.fwhmSpread=(float)((radiusHi*2+radiusLo)/3);
        } else if (radiusHi>=radiusLo){
            //average of four estimates
            float fHi=(float)(radiusMedian+(radiusHi-radiusLo)/2);
            float fMid=radiusMedian;
            float fMin=(radiusMedian+radiusMin)/2f;
            float fLo=(float)(radiusMin+(radiusHi-radiusLo)/2);
            analysisData.fwhm=((fHi+fMid+fMin+fLo)/4f);
            analysisData.fwhmSpread=(analysisData.fwhm*0.25f);
        } else {
            // Remaining case, radiusHi below radiusLo without the first condition: the FWHM is the
            // mean of the two central values and the spread is the mean of both semideviations.
            analysisData.fwhm=((radiusMedian+radiusMin)/2f);
            analysisData.fwhmSpread=((float)((radiusHi+radiusLo)/2));
        }
        // Every branch ends here, so the spread never exceeds a quarter of the FWHM.
        if (analysisData.fwhmSpread>(.25f*analysisData.fwhm)){
            analysisData.fwhmSpread=(.25f*analysisData.fwhm);
        }
    }
    
    /**
     * Refine minAreaIndex
     */
    private void refineMinArea() {
        //initial minimum area from the FWHM estimate
        float rFac;
        // For an FWHM of 5 or more, rFac*fwhm² reduces to 5*fwhm, so the starting area grows
        // linearly (fwhm 8 gives 40); below 5 it is fwhm², so fwhm 3 gives 9.
        if (analysisData.fwhm>=5f) {
            rFac=5f/(analysisData.fwhm);
        }
        else {
            rFac=1f;
        }
        minAreaIndex=(int)Math.floor(rFac*Math.pow(analysisData.fwhm, 2));
        //area floors derived from FWHM and its spread
        float lowArea=(int)Math.floor(Math.pow(analysisData.fwhm-(analysisData.fwhm/2.0), 2))+1;
        // highArea is floor((fwhm - spread)²) + 1, capped at the starting minAreaIndex and at 20;
        // it is the floor the search below steps back up to.
        float highArea=(int)Math.floor(Math.pow(analysisData.fwhm-(1.0*analysisData.fwhmSpread), 2))+1;
        if (highArea>minAreaIndex) {
            highArea=minAreaIndex+0f;
        }
        if (highArea>20f) {
            highArea=20f;
        }
        
        //reduce value of minArea till we find at least targetCount candidates
        boolean reEstimate=true;
        while (reEstimate) {
            int acc=0;
            // acc counts candidates with an area of at least minAreaIndex; each round lowers the
            // index by one until that count reaches targetCount or a floor is hit.
            for (int i=minAreaIndex; i<areaH.length; i++) {
                acc+=areaH[i];
            }
            if (acc<analysisData.targetCount) {
                minAreaIndex=minAreaIndex-1;
                if (analysisData.isColor) {
                    if (minAreaIndex<10) {
                        reEstimate=false;
                        minAreaIndex=10;
                    } else {
                        reEstimate=true;
                    }
                } else {
                    if (minAreaIndex<3) {
                        reEstimate=false;
                        minAreaIndex=3;
                    } else {
                        reEstimate=true;
                    }
                }
                // Dropping below highArea ends the search one step back up. Example: fwhm 3 and
                // spread 0.75 give highArea 6 and a start of 9; with too few candidates the index
                // runs 8, 7, 6, 5 and settles at 6.
                if (minAreaIndex<highArea && minAreaIndex<20) {
                    reEstimate=false;
                    minAreaIndex=minAreaIndex+1;
                }
            } else {
                reEstimate=false;
            }
        }
        //impose a lower limit
        if (analysisData.isColor) {
            if (minAreaIndex<10) {
                minAreaIndex=10;
            }
        } else {
            if (minAreaIndex<3) {
                minAreaIndex=3;
            }
        }
    }
    
    /**
     * Thread worker to identify star candidates
     * @return true or false
     */
    protected Boolean identifyStars() {
    
        ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": identifying star candidates...");
        // Define boundary vectors for the workers
        {
            final int w=AstroPixelProcessor.threadCount;
            // size minus 6 pixels top and bottom removed
            final int rStepPrelim=(analysisData.size-6-6)/w;
            int rStepResidual=(analysisData.size-6-6)%w;
            final int[][] xVals=new int[w][2];
            int actualW=1;
            for (int i=0; i<w; i++) {
                if (i==0) {
                    xVals[i][0]=6;
                } else {
                    xVals[i][0]=xVals[i-1][1];
                }
                if (rStepResidual>0) {
                    xVals[i][1]=xVals[i][0]+rStepPrelim+1;
                    rStepResidual=rStepResidual-1;
                } else { 
                    xVals[i][1]=xVals[i][0]+rStepPrelim;
                }
                // Stops once a band ends at the last row, so with fewer rows than threads only
                // non-empty bands are used: size 20 and w 16 give eight one-row bands.
                if (xVals[i][1]==(analysisData.size-6)) {
                    actualW=i+1;
                    break;
                }
            }
            // init candidate count
            candidateCount=new AtomicInteger(0);
            // initial tag value
            int tag=-1;
            // reset area histogram
            areaH=new int[pixelsMax+1];
            // zero labels array
            Arrays.fill(AnalysisData.labels, 0);
            // --- Start of pass 1 ----
            List<Future<Void>> futures=new ArrayList<>();
            // Each CandidateLabeler labels the regions seeded in its band, keeps those that pass
            // its size and mean-flux tests, and adds their areas to areaH. A region may reach into
            // other bands, so the workers label each region under a shared lock.
            for (int i=0; i<actualW; i++) {
                futures.add(AstroPixelProcessor.primaryExecutor.submit(new CandidateLabeler(this, xVals[i][0], xVals[i][1])));
            }
            for (Future f : futures) {
                try {
                    // Waits for each band in turn. An interrupt or cancellation only restores the
                    // thread's interrupt flag, and isCancelled then decides whether to cancel the
                    // remaining futures and return null.
                    f.get();
                } catch (InterruptedException | CancellationException exc){
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exc){
                    ModuleErrorDialog.showModuleError(exc, "IdentifyStarsWorkerStepOneWorker");
                }
                if (this.isCancelled()) {
                    for (Future g : futures) {
                        if (g!=null) {
                            if (!g.isDone()) {
                                g.cancel(true);
                            }
                            g=null;
                        }
                    }
                    futures=null;
                    return null;
                }
            }
            futures=null;
        }        
        
        candidateCount.get();
        
        collectRadii(); // build radii from the area histogram

        // At least six radii are required; with fewer the run returns false, and because pass one
        // only labels, no mask pixel has been cleared yet.
        if (radii.length<=(int)5) {
            //abort star-identification due to lack of appropriate candidates
            return false;
        }
        
        estimateFwhm();
        
        ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": identifying star candidates: initial FWHM estimate: "+AstroPixelProcessor.fwhmFormat.format(analysisData.fwhm)+" +- "+AstroPixelProcessor.fwhmFormat.format(analysisData.fwhmSpread)+" pixels");
        
        //refine minArea
        refineMinArea();

        // Both are rebuilt at the start of the first pass, and no later step reads them.
        radii=null;
        areaH=null;
        //minimum star area, adjusted when the cosmic ray reducer is on
        analysisData.minStarArea=minAreaIndex;
        // With the cosmic ray reducer on, areas from 10 to 40 are scaled by a factor that falls
        // from 1.5 to 0.75, so 10 gives 15, 20 gives 25 and 40 gives 30. Above 40 the area is
        // scaled by 0.75, and below 10 the minAreaLimit is used.
        if (analysisData.cosmicRayReducer) {
            if (minAreaIndex>40) {
                analysisData.minStarArea=Math.round(0.75f*minAreaIndex);
            } else if (minAreaIndex<10) {
                analysisData.minStarArea=analysisData.minAreaLimit;
            } else {
                float f=0.75f+0.75f*(1f-(minAreaIndex-10f)/30f);
                analysisData.minStarArea=Math.round(f*minAreaIndex);
            }
        
            //make sure we don't set it  below the minAreaLimit
            if (analysisData.minStarArea<analysisData.minAreaLimit) {
                analysisData.minStarArea=analysisData.minAreaLimit;
            }
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": cosmic ray reducer : setting lower area-limit for star detection to : "+analysisData.minStarArea);
        }
        
        // Prepare for next run
        Arrays.fill(AnalysisData.labels, 0);
        // Pass two numbers regions from 1 again over zeroed labels; the regions it rejects are
        // also removed from the mask, so pass three never sees them.
        candidateCount.set(0);
        {
            final int w=AstroPixelProcessor.threadCount;
            // size minus 6 pixels top and bottom removed
            final int rStepPrelim=(analysisData.size-6-6)/w;
            int rStepResidual=(analysisData.size-6-6)%w;
            final int[][] xVals=new int[w][2];
            int actualW=1;
            for (int i=0; i<w; i++) {
                if (i==0) {
                    xVals[i][0]=6;
                } else {
                    xVals[i][0]=xVals[i-1][1];
                }
                if (rStepResidual>0) {
                    xVals[i][1]=xVals[i][0]+rStepPrelim+1;
                    rStepResidual=rStepResidual-1;
                } else { 
                    xVals[i][1]=xVals[i][0]+rStepPrelim;
                }
                if (xVals[i][1]==(analysisData.size-6)) {
                    actualW=i+1;
                    break;
                }
            }  
            List<Future<Void>> futures=new ArrayList<>();
            for (int i=0; i<actualW; i++) {
                // For each region of at least minStarArea pixels, each StarHistogramCollector adds
                // one count to noiseH at bin floor(10*totalFlux/noiseSigma), clipped to the last
                // bin.
                futures.add(AstroPixelProcessor.primaryExecutor.submit(new StarHistogramCollector(this, xVals[i][0], xVals[i][1])));
            }
            for (Future f : futures) {
                try {
                    f.get();
                } catch (InterruptedException | CancellationException exc){
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exc){
                    ModuleErrorDialog.showModuleError(exc, "IdentifyStarsWorkerStepTwoWorker");
                }
                if (this.isCancelled()) {
                    for (Future g : futures) {
                        if (g!=null) {
                            if (!g.isDone()) {
                                g.cancel(true);
                            }
                            g=null;
                        }
                    }
                    futures=null;
                    return null;
                }
            }
            futures=null;
        }        
        candidateCount.get();  
        int tCount=0;
        float kappa=1f;
        // Walks noiseH from the brightest bin down to bin 10 and stops at the first bin where more
        // than targetCount regions lie at or above it; kappa is that bin divided by 10. Example:
        // if the count first exceeds targetCount at bin 523, kappa is 52.3; if it never does,
        // kappa stays 1.
        for (int i=(noiseH.length-1); i>=(10*kappa); i--) {
            tCount+=noiseH[i];
            if (tCount>analysisData.targetCount) {
                kappa=(float)i/(10f);
                break;
            }
        }
        // Threshold on a region's summed flux, in the same units as the flux array.
        float thresholdNonStar=kappa*analysisData.noiseSigma;
        ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": identifying star candidates: target noise level is at kappa "+AstroPixelProcessor.kappaFormat.format(kappa)+System.lineSeparator()+"3) ANALYSE STARS: "+analysisData.name+": identifying star candidates: target luminosity of stars is "+ScientificFormatter.formatScientific(thresholdNonStar, 10));
        //prepare for final run
        Arrays.fill(AnalysisData.labels, 0);

        // Pass two leaves accepted regions labelled, so labels and the counter are cleared again
        // before the final scan.
        candidateCount.set(0);
        {
            final int w=AstroPixelProcessor.threadCount;
            // size minus 6 pixels top and bottom removed
            final int rStepPrelim=(analysisData.size-6-6)/w;
            int rStepResidual=(analysisData.size-6-6)%w;
            final int[][] xVals=new int[w][2];
            int actualW=1;
            for (int i=0; i<w; i++) {
                if (i==0) {
                    xVals[i][0]=6;
                } else {
                    xVals[i][0]=xVals[i-1][1];
                }
                if (rStepResidual>0) {
                    xVals[i][1]=xVals[i][0]+rStepPrelim+1;
                    rStepResidual=rStepResidual-1;
                } else { 
                    xVals[i][1]=xVals[i][0]+rStepPrelim;
                }
                if (xVals[i][1]==(analysisData.size-6)) {
                    actualW=i+1;
                    break;
                }
            }  
            List<Future<Void>> futures=new ArrayList<>();
            for (int i=0; i<actualW; i++) {
                // Each StarThresholdFilter unmasks regions under minStarArea pixels or under
                // thresholdNonStar in total flux and decrements the counter for each one, so
                // afterwards the counter equals the number of kept regions.
                futures.add(AstroPixelProcessor.primaryExecutor.submit(new StarThresholdFilter(this, xVals[i][0], xVals[i][1], thresholdNonStar)));
            }
            for (Future f : futures) {
                try {
                    f.get();
                } catch (InterruptedException | CancellationException exc){
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exc){
                    ModuleErrorDialog.showModuleError(exc, "IdentifyStarsWorkerStepThreeWorker");
                }
                if (this.isCancelled()) {
                    for (Future g : futures) {
                        if (g!=null) {
                            if (!g.isDone()) {
                                g.cancel(true);
                            }
                            g=null;
                        }
                    }
                    futures=null;
                    return null;
                }
            }
            futures=null;
        }   
        
        //store data
        analysisData.starCandidateCount=candidateCount.get();
        // minArea is minStarArea with a lower bound of 2.
        analysisData.minArea=(int)Math.floor((float)analysisData.minStarArea);
        if (analysisData.minArea<2) {
            analysisData.minArea=2;
        }
        
        analysisData.candidateTotal=analysisData.starCandidateCount;
        ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": identifying star candidates: initially identified "+analysisData.starCandidateCount+" of possible star candidates");
        
        if (analysisData.starCandidateCount<6){
            //need at least 6 candidates
            return false;
        }
        
        return true;
    }
            
    /**
     * Override SwingWorker's done() method
     */            
    @Override
    public void done() {
        // Success is logged whenever get() returns normally, whatever Boolean identifyStars
        // produced; a cancelled run reaches the first catch.
        try {
            get();
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": identified star candidates successfully");
        } catch (InterruptedException | CancellationException e){
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": identifying star candidates was cancelled");
        } catch (ExecutionException e){
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysisData.name+": identifying star candidates encountered an execution exception");
            ModuleErrorDialog.showModuleError(e,"IdentifyStarsWorker");
        }
    }
    
    /**
     * Called concurrently by pass-one workers, and synchronized keeps increments from being lost.
     * Accepted areas are below 2000, so they index areaH, which has 2001 entries.
     */
    final synchronized void incrementArea(final int area) {
        areaH[area]++;
    }
    
    /**
     * Pass-two counterpart of incrementArea; callers clip the bin to noiseH.length-1 before
     * calling.
     */
    final synchronized void incrementNoise(final int bin) {
        noiseH[bin]++;
    }

    /**
     * Override SwingWorker's doInBackground() method
     * @return true or false
     */         
    @Override
    protected Object doInBackground()  {
        // Its Boolean, or null after cancellation, becomes the worker's result, which done() reads
        // through get().
        return identifyStars();
    } 
    
}
