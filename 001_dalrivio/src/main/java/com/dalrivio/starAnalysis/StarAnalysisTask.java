/*
 * Runs the star analysis of an image off the event thread as a SwingWorker, reporting progress up
 * to 100. For the whole image, or once per band, it builds an AnalysisData and runs its stage
 * workers in a fixed order on the primary executor: initial star map, star identification, probing
 * star positions, background probing, star details and removal of stars too close together. Each
 * stage is awaited before the next starts, a false star result skips the remaining stages, and
 * each result comes from buildStarMap or buildFallback. A failure in any stage cancels this task,
 * which then returns null.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class StarAnalysisTask extends SwingWorker implements PropertyChangeListener {

  /**
   * The constructor values are kept only to be handed unchanged to AnalysisData.initialize, once
   * in single-band mode and once per band otherwise.
   */
  private boolean multiBand;
  private Object[] images;
  private String fileName;
  private boolean calibrated;
  private int threshold;
  private boolean debug;
  private int mode;

  public StarAnalysisTask(Object[] img, boolean mtBnd, String fName, boolean calibrat, int treshold, boolean dbg, int md) {
    images = img;
    multiBand = mtBnd;
    fileName = fName;
    calibrated = calibrat;
    threshold = treshold;
    debug = dbg;
    mode = md;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Copies the integer new value of each "progress" event into the application's shared progress
    // model; other property names are ignored.
    if ("progress" == evt.getPropertyName()) {
      int progress = (Integer) evt.getNewValue();
      AstroPixelProcessor.progressModel.setValue(progress);
    }
  }

  /*
   * Executed in background thread.
   */
  protected Object[][] runAnalysis() {

    // Cancellation is checked between most stages and before most progress updates, so a cancel
    // from the user or from a failed stage makes the method return null at the next check instead
    // of running further workers.
    if (isCancelled()) return(null);
    setProgress(1);
    // The band count is read from the raster of images[1], so images must hold a BufferedImage at
    // index 1; only the multi-band branch uses it.
    int nBands = ((BufferedImage) images[1]).getRaster().getNumBands();
    Object[][] fallback, data;

    if (isCancelled()) return(null);
    setProgress(5);
    // Single-band mode yields a one-element result array; multi-band mode yields one entry per
    // raster band, each analysed by its own AnalysisData.
    if (!multiBand) {
      // single band analysis
      if (isCancelled()) return(null);
      AnalysisData ad = new AnalysisData();
      ad.initialize(images, multiBand, fileName, calibrated, threshold, true, debug, mode);
      // The image array is dropped right after initialization here because only one AnalysisData
      // is built; the multi-band branch keeps it until its loop ends, since every band initializes
      // from it again.
      images = null;
      fallback = new Object[1][];
      ad.prepareSingleBand();
      if (isCancelled()) return(null);
      setProgress(10);

// create initial starMap
      ad.initialStarMapWorker = ad.new InitialStarMapWorker(false, 3.0f);

      // The stage runs on the primary executor while this thread polls isDone every millisecond;
      // get is called only afterwards, to surface an exception or cancellation from the stage.
      AstroPixelProcessor.primaryExecutor.submit(ad.initialStarMapWorker);

      while (!ad.initialStarMapWorker.isDone()) {
        try {
          Thread.sleep(1); // 1 millisecond sleep
        } catch (InterruptedException ex) {
          // If this thread is interrupted while waiting, the stage is cancelled; that makes isDone
          // true so the loop ends, and the following get then throws CancellationException, which
          // cancels this task too.
          ad.initialStarMapWorker.cancel(true);
        }
      }
      try {
        ad.initialStarMapWorker.get();
      } catch (InterruptedException ex) {
        cancel(true);
      } catch (ExecutionException ex) {
        // A failure inside the stage is shown to the user under a stage-specific key and then
        // cancels the whole analysis.
        ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.createInitialStarMapWorker"));
        cancel(true);
      } catch (CancellationException ex) {
        cancel(true);
      }
      ad.initialStarMapWorker = null;

      if (isCancelled()) return(null);
      setProgress(25);
      
// identify stars
      ad.starIdentifier = ad.new StarIdentifier();
      
      AstroPixelProcessor.primaryExecutor.submit(ad.starIdentifier);

      while (!ad.starIdentifier.isDone()) {
        try {
          Thread.sleep(1); // 1 millisecond sleep
        } catch (InterruptedException ex) {
          ad.starIdentifier.cancel(true);
        }
      }
      // Starts false so that a failed or cancelled identification counts as finding no stars.
      boolean hasStars = false;
      try {
        hasStars = (boolean) ad.starIdentifier.get();
      } catch (InterruptedException ex) {
        cancel(true);
      } catch (ExecutionException ex) {
        ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.identifyStarsWorker"));
        cancel(true);
      } catch (CancellationException ex) {
        cancel(true);
      }
      ad.starIdentifier = null;

      if (isCancelled()) return(null);
      setProgress(30);
      
      // When no stars are identified, the probing and background stages are skipped and hasStars
      // stays false, so the later stages are skipped too and the fallback result is built.
      if (hasStars) {
// build arrays individual star data
        ad.probingWorker = ad.new ProbingStarPositionsWorker();

        AstroPixelProcessor.primaryExecutor.submit(ad.probingWorker);

        while (!ad.probingWorker.isDone()) {
          try {
            Thread.sleep(1); // 1 millisecond sleep
          } catch (InterruptedException ex) {
            ad.probingWorker.cancel(true);
          }
        }
        try {
          ad.probingWorker.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.probingStarPositionsWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        ad.probingWorker = null;

        if (isCancelled()) return(null);
        setProgress(40);
        
// find noise levels
        ad.backgroundWorker = ad.new StarBackgroundProbeWorker(null);

        AstroPixelProcessor.primaryExecutor.submit(ad.backgroundWorker);

        while (!ad.backgroundWorker.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ex) {
            ad.backgroundWorker.cancel(true);
          }
        }
        // hasStars is reset before each get that returns it, so a stage that throws leaves it
        // false; the background and details stages can thereby turn an earlier true into false.
        hasStars = false;
        try {
          hasStars = (boolean) ad.backgroundWorker.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        ad.backgroundWorker = null;

        if (isCancelled()) return(null);
      }

      // Reached with hasStars true only when identification and the background probe both returned
      // true.
      if (hasStars) {
        setProgress(50);
      
// find details on stars
        ad.detailsWorker = ad.new StarDetailsWorker(true, false);

        AstroPixelProcessor.primaryExecutor.submit(ad.detailsWorker);

        while (!ad.detailsWorker.isDone()) {
          try {
            Thread.sleep(1); // 1 millisecond sleep
          } catch (InterruptedException ex) {
            ad.detailsWorker.cancel(true);
          }
        }
        hasStars = false;
        try {
          hasStars = (boolean) ad.detailsWorker.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.starDetailsWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        ad.detailsWorker = null;

      }

      // The too-close removal returns nothing used here; only hasDetails afterwards decides
      // between the full star map and the fallback.
      if (hasStars) {

// reduce stars if there are two close to each other
        ad.tooCloseWorker = ad.new RemoveStarsThatAreTooCloseWorker();

        AstroPixelProcessor.primaryExecutor.submit(ad.tooCloseWorker);

        while (!ad.tooCloseWorker.isDone()) {
          try {
            Thread.sleep(1); // 1 millisecond sleep
          } catch (InterruptedException ex) {
            ad.tooCloseWorker.cancel(true);
          }
        }
        try {
          ad.tooCloseWorker.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        ad.tooCloseWorker = null;

        if (isCancelled()) return(null);
        setProgress(70);
        
        // After removal, a star map is built only if details remain; otherwise, as when no stars
        // were found, buildFallback fills the single result slot.
        if (ad.hasDetails(false)) {
// build data arrays
          if (isCancelled()) return(null);
          setProgress(90);

          fallback[0] = ad.buildStarMap();
        } else {
          fallback[0] = ad.buildFallback();
        }
      } else {
        fallback[0] = ad.buildFallback();
      }
      // The analysis data is released once its result has been taken, before the method returns.
      ad.release();
      ad = null;
      data = fallback;
    } else {
// multi band analysis
      data = new Object[nBands][];
      // Each band repeats the single-band stage order on a fresh AnalysisData selected with
      // setBand, writing its result into data[band].
      for (int band = 0; band<nBands; band++) {
        if (isCancelled()) return(null);
        // Progress spreads 90 points evenly over the bands after the first 5: 5 + f*(90/nBands) +
        // 90*band/nBands, where f is the fraction of the current band done. With 3 bands, band 1
        // at f = 0.05 gives 5 + 1.5 + 30 = 36.5, stored as 36.
        setProgress((int) (5 + 0.05 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        AnalysisData ad = new AnalysisData();
        ad.initialize(images, multiBand, fileName, calibrated, threshold, true, debug, mode);
        ad.setBand(band);
        if (isCancelled()) return(null);
        setProgress((int) (5 + 0.1 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        if (isCancelled()) return(null);
        setProgress((int) (5 + 0.2 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));

// create initial starMap
        ad.initialStarMapWorker = ad.new InitialStarMapWorker(false, 3.0f);

        AstroPixelProcessor.primaryExecutor.submit(ad.initialStarMapWorker);

        while (!ad.initialStarMapWorker.isDone()) {
          try {
            Thread.sleep(1); // 1 millisecond sleep
          } catch (InterruptedException ex) {
            ad.initialStarMapWorker.cancel(true);
          }
        }
        try {
          ad.initialStarMapWorker.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.createInitialStarMapWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        ad.initialStarMapWorker = null;

        if (isCancelled()) return(null);
        setProgress((int) (5 + 0.25 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        
//Identify stars
        ad.starIdentifier = ad.new StarIdentifier();

        AstroPixelProcessor.primaryExecutor.submit(ad.starIdentifier);

        while (!ad.starIdentifier.isDone()) {
          try {
            Thread.sleep(1); // 1 millisecond sleep
          } catch (InterruptedException ex) {
            ad.starIdentifier.cancel(true);
          }
        }
        boolean hasStars = false;
        try {
          hasStars = (boolean) ad.starIdentifier.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.identifyStarsWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        ad.starIdentifier = null;

        // Unlike the single-band branch, the cancellation check after identification sits inside
        // this block, so a band without stars goes straight to the check before the details stage.
        if (hasStars) {
          if (isCancelled()) return(null);
          setProgress((int) (5 + 0.3 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        
// build arrays individual star data
          ad.probingWorker = ad.new ProbingStarPositionsWorker();

          AstroPixelProcessor.primaryExecutor.submit(ad.probingWorker);

          while (!ad.probingWorker.isDone()) {
            try {
              Thread.sleep(1); // 1 millisecond sleep
            } catch (InterruptedException ex) {
              ad.probingWorker.cancel(true);
            }
          }
          try {
            ad.probingWorker.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.probingStarPositionsWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          ad.probingWorker = null;

          if (isCancelled()) return(null);
          setProgress((int) (5 + 0.4 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        
// find noise levels
          ad.backgroundWorker = ad.new StarBackgroundProbeWorker(null);

          AstroPixelProcessor.primaryExecutor.submit(ad.backgroundWorker);

          while (!ad.backgroundWorker.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ex) {
              ad.backgroundWorker.cancel(true);
            }
          }
          hasStars = false;
          try {
            hasStars = (boolean) ad.backgroundWorker.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          ad.backgroundWorker = null;
        }
        
        if (isCancelled()) return(null);
        setProgress((int) (5 + 0.5 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        
        if (hasStars) {

// find details on stars
          ad.detailsWorker = ad.new StarDetailsWorker(true, false);

          AstroPixelProcessor.primaryExecutor.submit(ad.detailsWorker);

          while (!ad.detailsWorker.isDone()) {
            try {
              Thread.sleep(1); // 1 millisecond sleep
            } catch (InterruptedException ex) {
              ad.detailsWorker.cancel(true);
            }
          }
          hasStars = false;
          try {
            hasStars = (boolean) ad.detailsWorker.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.starDetailsWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          ad.detailsWorker = null;

        }

        if (hasStars) {

// reduce stars if there are two close to each other
          ad.tooCloseWorker = ad.new RemoveStarsThatAreTooCloseWorker();

          AstroPixelProcessor.primaryExecutor.submit(ad.tooCloseWorker);

          while (!ad.tooCloseWorker.isDone()) {
            try {
              Thread.sleep(1); // 1 millisecond sleep
            } catch (InterruptedException ex) {
              ad.tooCloseWorker.cancel(true);
            }
          }
          try {
            ad.tooCloseWorker.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          ad.tooCloseWorker = null;
        
          if (isCancelled()) return(null);
          setProgress((int) (5 + 0.7 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
          
          if (ad.hasDetails(false)) {

// build data arrays
        
            if (isCancelled()) return(null);
            setProgress((int) (5 + 0.8 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        
            if (isCancelled()) return(null);
            // With f = 1.0 this equals 5 + 90*(band + 1)/nBands, so the last band reaches 95
            // before the final step to 100.
            setProgress((int) (5 + 1.0 * (90.0/((double) nBands)) + 90.0 * (((double) band)/((double) nBands))));
        
            data[band] = ad.buildStarMap();
          } else {
            data[band] = ad.buildFallback();
          }
        } else {
          data[band] = ad.buildFallback();
        }
        ad.release();
        ad = null;
      }
      images = null;
    }

    // A cancellation that arrives after the last stage check still yields null rather than the
    // built data.
    if (isCancelled()) return(null);

    setProgress(100);
    return(data);
  }

  /*
   * Executed in event dispatching thread
   */
  @Override
  public void done() {
    // get rethrows what doInBackground threw: an ExecutionException is shown to the user, while
    // interruption and cancellation end quietly.
    try {
      get();
    } catch (InterruptedException ingore) {
    } catch (java.util.concurrent.ExecutionException x) {
      ModuleErrorDialog.showModuleError(x, new String("StarAnalysisTask"));
    } catch (CancellationException xx) {
      // ignore
    }
    // The image reference is dropped in every outcome, including cancellation, so this task no
    // longer holds it.
    images = null;
  }

   /**
    * Execute the StarAnalysisTask.
    *
    * @return Object[][] with one result array per analysed band, or a single one when bands are not
    * analysed separately; null when cancelled.
    */
  @Override
  protected Object doInBackground() {
    // Runs on the worker thread; the returned array is what get yields in done.
    return(runAnalysis());
  }
}
