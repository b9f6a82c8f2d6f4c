/*
 * Iteratively fits local normalization corrections and applies them to every light frame stored in
 * a memory-mapped file, running as a Callable on an executor. Each pass of runCorrections first
 * gathers per-light statistics with NormalizationCalculator. It then hands them, with
 * correctionData, to LncFitTask, and accepts the fit only if its summed per-channel RMS is below
 * 99.5% of the best total so far. For each light and channel it then runs LncBatchTask on a
 * channel buffer before writing that buffer back. When another pass follows, the corrected
 * channels are analysed while they are written, and their statistics are cached so the next pass
 * can skip reading those lights; when memory allows, reading, analysing and correcting overlap
 * across two alternating buffers.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.NormalizationCalculator;
import com.dalrivio.localNormalizationCorrection.LncBatchTask;
import com.dalrivio.localNormalizationCorrection.LncFitTask;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Raw Callable whose call result is either the Object[3] built by runCorrections or null. Each
 * instance keeps its own buffers, but it shares the IntegrationTask context and the memory-mapped
 * file with the rest of the integration.
 */
class LocalNormalizationCorrectionTask implements Callable {

  /**
   * Shared state read throughout: cancellation flag, bufferBytes, frameCount, localNormalization,
   * localNormalizationScale and elapsedTime. localNormalization is also written here, set to false
   * once no model can be fitted.
   */
  final IntegrationTask context;
  /**
   * Threshold for the overlap mode, 30% of the application's maximum memory; for example, 8 GiB of
   * maximum memory gives about 2.4 GiB.
   */
  private final double memoryLimitBytes;
  /**
   * Passed unchanged to every LncFitTask; it is never read directly by this class.
   */
  private final double[][] correctionData;
  /**
   * Index 1 must hold a BufferedImage, whose raster receives each channel read for analysis; the
   * whole array is what NormalizationCalculator receives.
   */
  private final Object[] imageData;
  /**
   * Memory-mapped store of all lights, addressed per light; channel p of a light starts at float
   * offset p * pixelsPerChannel, for both readFloats and writeFloats.
   */
  private final com.dalrivio.io.MemoryToFileMapper pixelReader;
  /**
   * Not final: downgraded in place through LncFitTask.degreeNames when a fit returns no borders,
   * and the new name is used in later log lines and fits.
   */
  private String modelName;
  /**
   * Upper bound on passes; the loop may stop earlier when the RMS stops improving or the model
   * drops to the lowest degree.
   */
  private final int iterations;

  /**
   * Only context is checked for null; a null imageData, pixelReader or modelName fails later
   * inside runCorrections.
   */
  LocalNormalizationCorrectionTask(IntegrationTask context, Object[] imageData, double[][] correctionData, com.dalrivio.io.MemoryToFileMapper pixelReader, String modelName, int iterations) {
    Objects.requireNonNull(context);
    this.context = context;
    memoryLimitBytes = .30 * AstroPixelProcessor.maxMemoryInBytes;
    this.imageData = imageData;
    this.correctionData = correctionData;
    this.pixelReader = pixelReader;
    this.modelName = modelName;
    this.iterations = iterations;
  }

  /**
   * Returns {per-channel RMS of the best accepted fit, its degree name, the 1-based pass that
   * produced it}, or null when cancelled, interrupted, or when no fit was ever accepted. The
   * lights in pixelReader are overwritten with corrected data by each accepted pass.
   */
  public Object[] runCorrections() {
    // Whenever context.isCancelled() is true, the method returns null at once. These checks sit
    // between blocking steps so that a stop takes effect mid-frame.
    if (context.isCancelled() == true) {
      return null;
    }

    // Starting at Double.MAX_VALUE lets the first fit always count as an improvement; with three
    // channels the sum overflows to infinity, and any finite total is still smaller.
    double[] bestRMS = new double[IntegrationTask.channelCount];
    for (int i = 0; i < IntegrationTask.channelCount; i++) {
      bestRMS[i] = Double.MAX_VALUE;
    }

    // Filled only when a fit is accepted, so it always describes the last accepted fit, even when
    // a later pass quits without improvement.
    Object[] returnValue = new Object[3];

    //check if there is enough memory. If so, reading, writing and analysing of the lights may run simultaneously.
    boolean allowSimultaneousProccessingLightAndWriting = false;
    // Example: bufferBytes of 6 GiB with 3 channels gives 2 GiB per channel, below the 2.4 GiB
    // limit from 8 GiB of memory, so the two-buffer mode is chosen for both the analysis and the
    // apply phase.
    if ((context.bufferBytes / IntegrationTask.channelCount) < memoryLimitBytes) {
      allowSimultaneousProccessingLightAndWriting = true;
    }

    String s1 = IntegrationTask.frameLabel + " " + modelName + ": Starting Local Normalization Corrections with " + iterations + " iterations..." + System.lineSeparator() + IntegrationTask.frameLabel + " " + modelName
            + ": allow simultaneous read/write/analyse = " + allowSimultaneousProccessingLightAndWriting;
    ConsolePanel.writeLine(s1);
    // Each console line is mirrored to the progress monitor with a command string that matches the
    // ConsolePanel call just made (write, write-and-mark, replace-last).
    IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, s1, null, 0, 0);
    s1 = null;

    StringBuilder sb = null;
    NormalizationCalculator newNC = null;
    Future futureNC = null;
    if (context.isCancelled() == true) {
      return null;
    }
    // Holds one channel of one light, and is reused for every read, correction and write so that
    // no per-frame allocation is needed.
    float[] sampleBuffer = new float[IntegrationTask.pixelsPerChannel];
    // One slot per light, filled by the apply phase of a pass with the statistics of the corrected
    // light, and consumed by the analysis phase of the next pass.
    Object[][] cachedNormalizations = new Object[context.frameCount][];
    // Raster of imageData[1]; writing samples here is how a light is handed to
    // NormalizationCalculator, which receives imageData rather than the buffer.
    WritableRaster wr = ((BufferedImage) imageData[1]).getRaster();

    // Labelled so that the quit-on-no-improvement and the LNC-turned-off cases can leave all
    // remaining passes at once.
    iterationLoop:
    for (int h = 0; h < iterations; h++) {
      int photometryIteration = h;
      if (context.isCancelled() == true) {
        return null;
      }
      String locationMode;
      // The same location mode, scale estimator, window size and flags are used for every
      // NormalizationCalculator in all passes, so the cached statistics match the freshly computed
      // ones in form.
      locationMode = "lokationForLNC";
      String scaleEstimator;
      scaleEstimator = AstroPixelProcessor.scaleEstimators[1];
      boolean normalizeResults = true;
      boolean replacePreviousResults = false;

      // Per-light statistics for this pass, in light order, as handed to LncFitTask; rebuilt each
      // pass.
      Object[][] normalizefactors = new Object[context.frameCount][2];
      int iterationWindowSize = 128;
      if (allowSimultaneousProccessingLightAndWriting == false) {

        //read one light frame at a time and analyse it, unless the previous iteration already analysed it.
        for (int k = 0; k < context.frameCount; k++) {
          if (context.isCancelled() == true) {
            return null;
          }

          // Entries in cachedNormalizations were filled while the previous iteration wrote its
          // corrected light. They save a second read and analysis, and are nulled once used so
          // that a stale entry cannot leak into a later iteration.
          if (cachedNormalizations[k] != null) {
            normalizefactors[k] = cachedNormalizations[k];
            cachedNormalizations[k] = null;

            s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + photometryIteration) + " analysed light " + (k + 1);
            // The first light starts a marked console line and later lights overwrite it, so the
            // pass shows a single updating progress line.
            if (k == 0) {
              ConsolePanel.writeLineAndMarkStart(s1);
              IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s1, null, 0, 0);
            } else {
              ConsolePanel.replaceLastLine(s1);
              IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
            }
            s1 = null;
          } else {
            for (int p = 0; p < IntegrationTask.channelCount; p++) {
              if (context.isCancelled() == true) {
                return null;
              }
              //read the pixels from the memory mapped file directly.
              pixelReader.readFloats((p * IntegrationTask.pixelsPerChannel), IntegrationTask.pixelsPerChannel, k, sampleBuffer);
              // frameWidth and frameHeight are the width and height of the region set in the
              // raster. Their product must not exceed the length of sampleBuffer.
              wr.setSamples(0, 0, IntegrationTask.frameWidth, IntegrationTask.frameHeight, p, sampleBuffer);
            }

            // Given the image, the calculator is passed -1 for width and height; in the apply
            // phase it is given a float buffer together with frameWidth and frameHeight instead.
            newNC = new NormalizationCalculator(imageData, null, locationMode, scaleEstimator, true, iterationWindowSize, -1, -1, normalizeResults, 0, null, replacePreviousResults);
            // Submitting and then waiting at once keeps this path strictly sequential: the raster
            // is not refilled for the next light until this analysis has finished.
            futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);
            try {
              futureNC.get();
              s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + photometryIteration) + " analysed light " + (k + 1);
              if (k == 0) {
                ConsolePanel.writeLineAndMarkStart(s1);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s1, null, 0, 0);
              } else {
                ConsolePanel.replaceLastLine(s1);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
              }
              s1 = null;
            } catch (InterruptedException ignore) {
              Thread.currentThread().interrupt();
              return null;
            } catch (java.util.concurrent.CancellationException ce) {
              Thread.currentThread().interrupt();
            } catch (java.util.concurrent.ExecutionException e) {
              com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LokationAndScaleEstimateWorker");
              Thread.currentThread().interrupt();
            }
            if (context.isCancelled() == true) {
              return null;
            }

            // Results are taken before clearResults is called, and the references are dropped so
            // the calculator can be collected.
            normalizefactors[k] = newNC.getResults();

            newNC.clearResults();
            newNC = null;
            futureNC = null;
          }
        }
      } else { //we are allowed to do simultaneous processing ! 

        // Set when any light has cached statistics; in that case no light is read or analysed in
        // this pass, and only the cached entries are copied into normalizefactors.
        boolean brokenCache = false;
        for (int l = 0; l < context.frameCount; l++) {
          if (cachedNormalizations[l] != null) {
            normalizefactors[l] = cachedNormalizations[l];
            cachedNormalizations[l] = null;
            s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + photometryIteration) + " analysed light " + (l + 1);
            if (l == 0) {
              ConsolePanel.writeLineAndMarkStart(s1);
              IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s1, null, 0, 0);
            } else {
              ConsolePanel.replaceLastLine(s1);
              IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
            }
            s1 = null;
            brokenCache = true;
          }
        }
        if (brokenCache == false) {
          // A second image of the same form gives the overlap mode somewhere to hold the
          // odd-indexed light while the even one sits in imageData.
          Object[] imageDataSimultaneous = com.dalrivio.tools.ImageDataCloner.cloneAndCropConverted(imageData, false);
          WritableRaster wr2 = ((BufferedImage) imageDataSimultaneous[1]).getRaster();
          newNC = null;
          futureNC = null;
          //the lights are read alternately into two images, so that reading the next light overlaps the analysis of the current one.
          for (int k = 0; k < context.frameCount; k = k + 2) {
            //analyse the previous light, held in the second image
            if (k - 1 > 0 && k - 1 < context.frameCount) {

              newNC = new NormalizationCalculator(imageDataSimultaneous, null, locationMode, scaleEstimator, true, iterationWindowSize, -1, -1, normalizeResults, 0, null, replacePreviousResults);

              futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);

            }
            if (context.isCancelled() == true) {
              return null;
            }
            // Refilling wr is allowed here because the analysis of imageData from the previous k
            // was awaited before that k ended.
            for (int p = 0; p < IntegrationTask.channelCount; p++) {
              if (context.isCancelled() == true) {
                return null;
              }
              pixelReader.readFloats((p * IntegrationTask.pixelsPerChannel), IntegrationTask.pixelsPerChannel, k, sampleBuffer);
              wr.setSamples(0, 0, IntegrationTask.frameWidth, IntegrationTask.frameHeight, p, sampleBuffer);
            }
            // The awaited result belongs to light index k-1, and its 1-based label is therefore k.
            if (k - 1 > 0 && k - 1 < context.frameCount) {
              try {
                futureNC.get();
                s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + photometryIteration) + " analysed light " + (k);
                ConsolePanel.replaceLastLine(s1);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
                s1 = null;
              } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
                return null;
              } catch (java.util.concurrent.CancellationException ce) {
                Thread.currentThread().interrupt();
              } catch (java.util.concurrent.ExecutionException e) {
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
                Thread.currentThread().interrupt();
              }
              if (context.isCancelled() == true) {
                return null;
              }
              normalizefactors[k - 1] = newNC.getResults();
              newNC.clearResults();
              newNC = null;
              futureNC = null;
            }
            // Light k now sits in imageData. Its analysis is submitted before light k+1 is read,
            // so the read overlaps it.
            newNC = new NormalizationCalculator(imageData, null, locationMode, scaleEstimator, true, iterationWindowSize, -1, -1, normalizeResults, 0, null, replacePreviousResults);

            futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);

            //meanwhile read the next light into the second image
            if (k + 1 < context.frameCount) {
              for (int p = 0; p < IntegrationTask.channelCount; p++) {
                if (context.isCancelled() == true) {
                  return null;
                }
                pixelReader.readFloats((p * IntegrationTask.pixelsPerChannel), IntegrationTask.pixelsPerChannel, k + 1, sampleBuffer);
                wr2.setSamples(0, 0, IntegrationTask.frameWidth, IntegrationTask.frameHeight, p, sampleBuffer);
              }
            }
            try {
              futureNC.get();

              s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + photometryIteration) + " analysed light " + (k + 1);
              if (k == 0) {
                ConsolePanel.writeLineAndMarkStart(s1);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s1, null, 0, 0);
              } else {
                ConsolePanel.replaceLastLine(s1);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
              }
              s1 = null;
            } catch (InterruptedException ignore) {
              Thread.currentThread().interrupt();
              return null;
            } catch (java.util.concurrent.CancellationException ce) {
              Thread.currentThread().interrupt();
            } catch (java.util.concurrent.ExecutionException e) {
              com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
              Thread.currentThread().interrupt();
            }
            if (context.isCancelled() == true) {
              return null;
            }
            normalizefactors[k] = newNC.getResults();

            newNC.clearResults();
            newNC = null;
            futureNC = null;
            // Handles an even light count. With 4 lights, at k=2 light 3 was read into the second
            // image and no later k would analyse it. With 5 lights, k=4 reads nothing further and
            // this branch is skipped.
            if (k + 1 == context.frameCount - 1) //then analyse the last light, held in the second image.
            {
              newNC = new NormalizationCalculator(imageDataSimultaneous, null, locationMode, scaleEstimator, true, iterationWindowSize, -1, -1, normalizeResults, 0, null, replacePreviousResults);
              futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);
              try {
                futureNC.get();
                s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + photometryIteration) + " analysed light " + (k + 2);
                ConsolePanel.replaceLastLine(s1);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
                s1 = null;
              } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
                return null;
              } catch (java.util.concurrent.CancellationException ce) {
                Thread.currentThread().interrupt();
              } catch (java.util.concurrent.ExecutionException e) {
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
                Thread.currentThread().interrupt();
              }
              if (context.isCancelled() == true) {
                return null;
              }
              normalizefactors[k + 1] = newNC.getResults();
              newNC.clearResults();
              newNC = null;
              futureNC = null;
            }
          }
        }
      }
      // At this point normalizefactors holds one entry per light, computed from the image or
      // copied from the cache.
      s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (photometryIteration + 1) + " performing LNC calculation...";
      ConsolePanel.writeLine(s1);
      IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, s1, null, 0, 0);
      s1 = null;
      if (context.isCancelled() == true) {
        return null;
      }

      double[][][] lncBorders = null;
      String degree = null;
      double[] errorStats = null;
      String s;
      boolean properDegree;
      properDegree = false;
      // Repeats the fit at ever lower model degrees until one returns borders, or until the model
      // reaches the lowest degree. When localNormalization is false the loop is skipped,
      // lncBorders stays null and nothing is applied.
      while (properDegree == false & context.localNormalization == true) {
        // The fit sees every light's statistics at once plus the frame geometry, and is submitted
        // to the same tertiary executor used for analysis.
        LncFitTask newLncFit = new LncFitTask(normalizefactors, context.localNormalizationScale, correctionData, IntegrationTask.channelCount, IntegrationTask.frameWidth, IntegrationTask.frameHeight, modelName);
        Future lncfit = AstroPixelProcessor.tertiaryExecutor.submit(newLncFit);
        Object[] results = null;
        try {
          results = (Object[]) lncfit.get();
        } catch (InterruptedException ignore) {
          Thread.currentThread().interrupt();
          return null;
        } catch (java.util.concurrent.CancellationException ce) {
          Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
          com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LocalNormalizationCorrectionWorker");
          Thread.currentThread().interrupt();
        }
        if (context.isCancelled() == true) {
          return null;
        }
        // results holds the borders per light and channel at [0], the RMS per channel at [1] and
        // the degree name at [2]. A failed fit leaves results null, which is
        // handled like a missing border result.
        if (results != null) {
          lncBorders = (double[][][]) (results[0]);
          degree = (String) (results[2]);
        }
        // A null border array, from either a failed fit or a null result, triggers the downgrade
        // path, and the loop tries again with the lower model.
        if (lncBorders == null) //degradate model here!
        {
          ConsolePanel.writeLine(IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " no LNC result, trying to downgrade model");
          IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " no LNC result, trying to downgrade model",
                  null, 0, 0);
          if (context.isCancelled() == true) {
            return null;
          }
          //adjust modelname with a degraded modelname
          for (int i = 0; i < LncFitTask.degreeNames.length; i++) {
            if (modelName.equals(LncFitTask.degreeNames[i]) && i > 0) {
              modelName = LncFitTask.degreeNames[i - 1];
              ConsolePanel.writeLine(IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " downgrade IC model to " + modelName);
              IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " downgrade IC model to " + modelName, null, 0, 0);
              break;
            }
          }
          // Reaching the lowest degree switches local normalization off for the whole integration
          // and ends all passes. returnValue still holds any fit accepted in an earlier pass.
          if (modelName.equals(LncFitTask.degreeNames[0])) {
            ConsolePanel.writeLine(IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " LNC turned of");
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " LNC turned of", null, 0, 0);
            context.localNormalization = false;
            newLncFit = null;
            break iterationLoop;
          }
        } else {
          if (context.isCancelled() == true) {
            return null;
          }
          // Ends the retry loop after this pass through it, whether or not the fit is accepted
          // below.
          properDegree = true;
          ConsolePanel.writeLine(IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " received LNC result");
          IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,
                  IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " received LNC result", null, 0, 0);
          boolean foundBetterResult = false;
          errorStats = (double[]) (results[1]);
          double d1 = 0d;
          double d2 = 0d;
          // Compares channel totals rather than each channel. Example: a best total of 0.010 needs
          // a new total below 0.00995. A total of 0.00996 counts as no improvement.
          for (int c = 0; c < IntegrationTask.channelCount; c++) {
            d1 = d1 + errorStats[c];
            d2 = d2 + bestRMS[c];
          }
          if (d1 < .995d * d2) {
            foundBetterResult = true;
          }
          // Leaving here skips applying this fit, so the lights keep the corrections of the last
          // accepted pass.
          if (foundBetterResult == false) {
            ConsolePanel.writeLine(IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " no further improvement in LNC RMS error, so quitting...");
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " no further improvement in LNC RMS error, so quitting...",
                    null, 0, 0);
            break iterationLoop;
          } else {
            // bestRMS now points at this fit's RMS array, which becomes the bar for the next pass.
            returnValue[0] = (double[]) (results[1]);
            returnValue[1] = (String) (results[2]);
            returnValue[2] = (h + 1);
            bestRMS = errorStats;
          }
        }
        newLncFit = null;
      }
      if (context.isCancelled() == true) {
        return null;
      }
      // Only an accepted fit reaches this point, because every rejection path leaves iterationLoop
      // first.
      if (lncBorders != null) {
        if (context.isCancelled() == true) {
          return null;
        }
        s = "";
        // One line per channel of the first light's borders; u also indexes errorStats, so both
        // are expected to have one entry per channel.
        for (int u = 0; u < lncBorders[0].length; u++) {
          s = s + IntegrationTask.frameLabel + " " + modelName + ": iter " + (1 + h) + " channel " + (u + 1) + " RMS " + com.dalrivio.tools.NumberFormatter.format(errorStats[u], 10) + System.lineSeparator();
        }
        ConsolePanel.writeLine(s);
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
        s = null;

        // Marked line that the per-light, per-channel progress messages below keep replacing.
        s1 = IntegrationTask.frameLabel + " " + modelName + ": iter " + (h + 1) + " applying LNC...";
        ConsolePanel.writeLineAndMarkStart(s1);
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s1, null, 0, 0);
        s1 = null;

        // Sequential apply: light outer, channel inner, one buffer, each step awaited before the
        // next read.
        if (allowSimultaneousProccessingLightAndWriting == false) {
          for (int j = 0; j < lncBorders.length; j++) {
            // Per-channel statistics of the corrected light, merged into a single cache entry
            // after all its channels are done.
            Object[][] ICnormalizationVector = new Object[lncBorders[j].length][];
            for (int p1 = 0; p1 < lncBorders[j].length; p1++) {
              if (context.isCancelled() == true) {
                return null;
              }
              sb = new StringBuilder();
              sb.append(IntegrationTask.frameLabel).append(" ").append(modelName).append(": iter ").append(h + 1).append(" applying LNC...  light ").append(j + 1).append(" channel ").append(p1 + 1);
              s1 = sb.toString();
              sb = null;
              ConsolePanel.replaceLastLine(s1);
              IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
              s1 = null;
              // Example: with pixelsPerChannel of 1,000,000, channel 2 of light j is read from
              // offset 2,000,000 of that light.
              pixelReader.readFloats((p1 * IntegrationTask.pixelsPerChannel), IntegrationTask.pixelsPerChannel, j, sampleBuffer);
              // The task receives the full border array plus light and channel indices and the
              // accepted degree name. sampleBuffer is what is written back after it finishes.
              LncBatchTask newLNCBandCorrector = new LncBatchTask(sampleBuffer, IntegrationTask.frameWidth, lncBorders, j, p1, degree, context.elapsedTime
              );

              Future lncbandcorrection = AstroPixelProcessor.tertiaryExecutor.submit(newLNCBandCorrector);

              try {
                lncbandcorrection.get();
              } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
                return null;
              } catch (java.util.concurrent.CancellationException ce) {
                Thread.currentThread().interrupt();
              } catch (java.util.concurrent.ExecutionException e) {
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
                Thread.currentThread().interrupt();
              }
              newLNCBandCorrector = null;
              lncbandcorrection = null;
              if (context.isCancelled() == true) {
                return null;
              }
              // Only when another iteration follows is the corrected channel analysed while it is
              // written back. Its statistics are cached in cachedNormalizations so the next
              // iteration does not read the light again. On the last iteration the channel is only
              // written.
              if (h < iterations - 1) {
                //analyse the corrected channel for the next iteration while writing it back
                newNC = new NormalizationCalculator(null, sampleBuffer, locationMode, scaleEstimator, true, iterationWindowSize, IntegrationTask.frameWidth, IntegrationTask.frameHeight, normalizeResults, 0, null, replacePreviousResults);
                futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);
                pixelReader.writeFloats((p1 * IntegrationTask.pixelsPerChannel), sampleBuffer.length, sampleBuffer, j);
                try {
                  futureNC.get();
                } catch (InterruptedException ignore) {
                  Thread.currentThread().interrupt();
                  return null;
                } catch (java.util.concurrent.CancellationException ce) {
                  Thread.currentThread().interrupt();
                } catch (java.util.concurrent.ExecutionException e) {
                  com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
                  Thread.currentThread().interrupt();
                }
                if (context.isCancelled() == true) {
                  return null;
                }
                ICnormalizationVector[p1] = newNC.getResults();
                newNC.clearResults();
                newNC = null;
                futureNC = null;
              }
              else
              {
                  pixelReader.writeFloats((p1 * IntegrationTask.pixelsPerChannel), sampleBuffer.length, sampleBuffer, j);
              }
              
              if (context.isCancelled() == true) {
                return null;
              }
            }
            // Channel 0's statistics become the cache entry for this light; on the last pass
            // nothing is cached.
            if (h < iterations - 1) {
              cachedNormalizations[j] = ICnormalizationVector[0];

              // Each channel was analysed alone, so entries 1 and 11 hold one channel each; they
              // are rebuilt with one element per channel. Example: for 3 channels, temp2 gets 3
              // arrays and temp3 gets 3 numbers. A single channel is cached as it is.
              if (lncBorders[j].length != 1)
              {
                //merge the results of all channels into the first one
                double[][] temp2 = new double[lncBorders[j].length][];
                double[] temp3 = new double[lncBorders[j].length];
                for (int c = 0; c < lncBorders[j].length; c++) {
                  temp2[c] = ((double[][]) (ICnormalizationVector[c][1]))[0];
                  temp3[c] = ((double[]) (ICnormalizationVector[c][11]))[0];
                }
                cachedNormalizations[j][1] = temp2;
                cachedNormalizations[j][11] = temp3;
              }
            }
            ICnormalizationVector = null;
          }
        } else { //apply with two buffers, so that reading, correcting and writing of the lights overlap.
          // Holds the odd-indexed light of the current channel while sampleBuffer holds the even
          // one.
          float[] secondBuffer = new float[IntegrationTask.pixelsPerChannel];
          LncBatchTask newLNCBandCorrector = null;
          Future lncbandcorrection = null;
          // Indexed [light][channel], filled only when another pass follows, then merged into
          // cachedNormalizations once all channels are done.
          Object[][][] channelNormalizations = new Object[lncBorders.length][lncBorders[0].length][];
          // Channel outer, light inner, so both buffers always hold the same channel of two
          // neighbouring lights.
          for (int p1 = 0; p1 < lncBorders[0].length; p1++) {
            for (int j = 0; j < lncBorders.length; j = j + 2) {
              if (j - 1 > 0 && j - 1 < context.frameCount) //correct the previous light, held in the second buffer
              {
                // Corrects light j-1, read into secondBuffer during the previous j; its progress
                // label j is the 1-based number of that light.
                newLNCBandCorrector = new LncBatchTask(secondBuffer, IntegrationTask.frameWidth, lncBorders, j - 1, p1, degree, context.elapsedTime
                );
                lncbandcorrection = AstroPixelProcessor.tertiaryExecutor.submit(newLNCBandCorrector);
                sb = new StringBuilder();
                sb.append(IntegrationTask.frameLabel).append(" ").append(modelName).append(": iter ").append(h + 1).append(" applying LNC...  light ").append(j).append(" channel ").append(p1 + 1);
                s1 = sb.toString();
                sb = null;
                ConsolePanel.replaceLastLine(s1);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
                s1 = null;
              }
              if (context.isCancelled() == true) {
                return null;
              }
              // Reading light j into sampleBuffer overlaps the correction of light j-1 in
              // secondBuffer; sampleBuffer is free because light j-2 was written during the
              // previous j.
              pixelReader.readFloats(((p1) * IntegrationTask.pixelsPerChannel), IntegrationTask.pixelsPerChannel, j, sampleBuffer);

              // Light j-1 is written back only after its correction has been awaited.
              if (j - 1 > 0 && j - 1 < context.frameCount)
              {
                try {
                  lncbandcorrection.get();
                } catch (InterruptedException ignore) {
                  Thread.currentThread().interrupt();
                  return null;
                } catch (java.util.concurrent.CancellationException ce) {
                  Thread.currentThread().interrupt();
                } catch (java.util.concurrent.ExecutionException e) {
                  com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
                  Thread.currentThread().interrupt();
                }
                lncbandcorrection = null;
                if (context.isCancelled() == true) {
                  return null;
                }
                if (h < iterations - 1) {
                  newNC = new NormalizationCalculator(null, secondBuffer, locationMode, scaleEstimator, true, iterationWindowSize, IntegrationTask.frameWidth, IntegrationTask.frameHeight, normalizeResults, 0, null, replacePreviousResults);
                  futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);
                  // The count is taken from sampleBuffer.length; both buffers are pixelsPerChannel
                  // long, so it also fits secondBuffer.
                  pixelReader.writeFloats((p1) * IntegrationTask.pixelsPerChannel, sampleBuffer.length, secondBuffer, j - 1);
                  try {
                    futureNC.get();
                  } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                    return null;
                  } catch (java.util.concurrent.CancellationException ce) {
                    Thread.currentThread().interrupt();
                  } catch (java.util.concurrent.ExecutionException e) {
                    com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
                    Thread.currentThread().interrupt();
                  }
                  if (context.isCancelled() == true) {
                    return null;
                  }
                  channelNormalizations[j - 1][p1] = newNC.getResults();
                  newNC.clearResults();
                  newNC = null;
                } else {
                  pixelReader.writeFloats((p1) * IntegrationTask.pixelsPerChannel, sampleBuffer.length, secondBuffer, j - 1);
                }
                if (context.isCancelled() == true) {
                  return null;
                }
              }
              // Light j is corrected in sampleBuffer while light j+1 is read into secondBuffer
              // below.
              newLNCBandCorrector = new LncBatchTask(sampleBuffer, IntegrationTask.frameWidth, lncBorders, j, p1, degree, context.elapsedTime
              );
              lncbandcorrection = AstroPixelProcessor.tertiaryExecutor.submit(newLNCBandCorrector);
              sb = new StringBuilder();
              sb.append(IntegrationTask.frameLabel).append(" ").append(modelName).append(": iter ").append(h + 1).append(" applying LNC...  light ").append(j + 1).append(" channel ").append(p1 + 1);
              s1 = sb.toString();
              sb = null;
              ConsolePanel.replaceLastLine(s1);
              IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
              s1 = null;
              //meanwhile read the next light into the second buffer
              if (j + 1 < context.frameCount) {
                // secondBuffer can be refilled now because light j-1 was already corrected and
                // written from it above.
                pixelReader.readFloats((p1) * IntegrationTask.pixelsPerChannel, IntegrationTask.pixelsPerChannel, j + 1, secondBuffer);
              }
              try {
                lncbandcorrection.get();
              } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
                return null;
              } catch (java.util.concurrent.CancellationException ce) {
                Thread.currentThread().interrupt();
              } catch (java.util.concurrent.ExecutionException e) {
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
                Thread.currentThread().interrupt();
              }
              lncbandcorrection = null;
              if (context.isCancelled() == true) {
                return null;
              }
              // As in the sequential mode, analysis of the corrected light overlaps its write, and
              // the result is kept only when another pass follows.
              if (h < iterations - 1) {
                newNC = new NormalizationCalculator(null, sampleBuffer, locationMode, scaleEstimator, true, iterationWindowSize, IntegrationTask.frameWidth, IntegrationTask.frameHeight, normalizeResults, 0, null, replacePreviousResults);
                futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);
                pixelReader.writeFloats((p1 * IntegrationTask.pixelsPerChannel), sampleBuffer.length, sampleBuffer, j);
                try {
                  futureNC.get();
                } catch (InterruptedException ignore) {
                  Thread.currentThread().interrupt();
                  return null;
                } catch (java.util.concurrent.CancellationException ce) {
                  Thread.currentThread().interrupt();
                } catch (java.util.concurrent.ExecutionException e) {
                  com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LokationAndScaleEstimateWorker");
                  Thread.currentThread().interrupt();
                }
                if (context.isCancelled() == true) {
                  return null;
                }
                channelNormalizations[j][p1] = newNC.getResults();
                newNC.clearResults();
                newNC = null;
              } else {
                pixelReader.writeFloats((p1 * IntegrationTask.pixelsPerChannel), sampleBuffer.length, sampleBuffer, j);
              }
              if (context.isCancelled() == true) {
                return null;
              }
              if (j + 1 == context.frameCount - 1) //then correct the last light, held in the second buffer.
              {
                newLNCBandCorrector = new LncBatchTask(secondBuffer, IntegrationTask.frameWidth, lncBorders, j + 1, p1, degree, context.elapsedTime
                );
                lncbandcorrection = AstroPixelProcessor.tertiaryExecutor.submit(newLNCBandCorrector);
                sb = new StringBuilder();
                sb.append(IntegrationTask.frameLabel).append(" ").append(modelName).append(": iter ").append(h + 1).append(" applying LNC...  light ").append(j + 2).append(" channel ").append(p1 + 1);
                s1 = sb.toString();
                sb = null;
                ConsolePanel.replaceLastLine(s1);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, s1, null, 0, 0);
                s1 = null;
                try {
                  lncbandcorrection.get();
                } catch (InterruptedException ignore) {
                  Thread.currentThread().interrupt();
                  return null;
                } catch (java.util.concurrent.CancellationException ce) {
                  Thread.currentThread().interrupt();
                } catch (java.util.concurrent.ExecutionException e) {
                  com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
                  Thread.currentThread().interrupt();
                }
                lncbandcorrection = null;
                if (context.isCancelled() == true) {
                  return null;
                }
                if (h < iterations - 1) {
                  newNC = new NormalizationCalculator(null, secondBuffer, locationMode, scaleEstimator, true, iterationWindowSize, IntegrationTask.frameWidth, IntegrationTask.frameHeight, normalizeResults, 0, null, replacePreviousResults);
                  futureNC = AstroPixelProcessor.tertiaryExecutor.submit(newNC);
                  pixelReader.writeFloats((p1) * IntegrationTask.pixelsPerChannel, sampleBuffer.length, secondBuffer, j + 1);
                  try {
                    futureNC.get();
                  } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                    return null;
                  } catch (java.util.concurrent.CancellationException ce) {
                    Thread.currentThread().interrupt();
                  } catch (java.util.concurrent.ExecutionException e) {
                    com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LokationAndScaleEstimateWorker");
                    Thread.currentThread().interrupt();
                  }
                  if (context.isCancelled() == true) {
                    return null;
                  }
                  channelNormalizations[j + 1][p1] = newNC.getResults();
                  newNC.clearResults();
                  newNC = null;
                } else {
                  pixelReader.writeFloats((p1) * IntegrationTask.pixelsPerChannel, sampleBuffer.length, secondBuffer, j + 1);
                }
                if (context.isCancelled() == true) {
                  return null;
                }
              }
            }
          }

          // Same merge as in the sequential mode, but taken from channelNormalizations once every
          // channel of every light has been processed.
          if (h < iterations - 1) {
            //merge the results of all channels of each light into cachedNormalizations[j]
            for (int j = 0; j < lncBorders.length; j++) {
              // Channel 0's result object is reused as the cache entry, and its entries 1 and 11
              // are replaced below when there are several channels.
              cachedNormalizations[j] = channelNormalizations[j][0];
              if (lncBorders[j].length != 1)
              {
                double[][] temp2 = new double[lncBorders[j].length][];
                double[] temp3 = new double[lncBorders[j].length];
                for (int p1 = 0; p1 < lncBorders[j].length; p1++) {
                  temp2[p1] = ((double[][]) (channelNormalizations[j][p1][1]))[0];
                  temp3[p1] = ((double[]) (channelNormalizations[j][p1][11]))[0];
                }
                cachedNormalizations[j][1] = temp2;
                cachedNormalizations[j][11] = temp3;
              }
            }
          }
          // Drops the large per-pass arrays before the next pass allocates new ones.
          lncBorders = null;
          newNC = null;
          channelNormalizations = null;
        }
      }
      // Requests a collection between passes, after the per-pass buffers and analysis results have
      // been released.
      System.gc();
    }
    // Both slots are set together only when a fit is accepted, so null here means no pass produced
    // an accepted fit.
    if (returnValue[2] == null || returnValue[0] == null) {
      returnValue = null;
      return null;
    } else {
      newNC = null;
      s1 = null;
      sb = null;
      return returnValue;
    }
  }

  /**
   * Lets the task be submitted to an executor; the future yields the same array or null as
   * runCorrections.
   */
  @Override
  public Object call() {
    return runCorrections();
  }

}
