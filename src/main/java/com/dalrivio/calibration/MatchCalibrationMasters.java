/*
 * Matches light frames to calibration masters on a SwingWorker thread and publishes the result.
 * doInBackground runs matchCalibrationMasters, which works on the MatrixUtils2.copyObjectArray2D
 * results for MainWindow.frameTable and MainWindow.secondaryRows. For each frameTypes[0] row it
 * builds bias, dark, flat and bad pixel map candidate pools, runs one CalibrationFrameWorker on
 * them and waits for eight results. These fill columns 1 to 8 of an 11-column table with one row
 * per frame-table row; column 9 holds the dark scaling flag and column 10 a value kept from the
 * previous table. done() stores the table in MainWindow and starts a FrameListUpdater.
 */
package com.dalrivio.calibration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.myProgressMonitor.ProgressDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that matches each row whose type starts with frameTypes[0] to master
 * calibration files taken from the other enabled rows. The resulting table becomes
 * MainWindow.lightCalibrationDetails in done(). As a property change listener it feeds progress into the
 * dialog.
 */
public class MatchCalibrationMasters extends SwingWorker<Object[][], Object> implements PropertyChangeListener {

        /**
         * Created in the constructor and updated from propertyChange and the matching loop, then
         * closed and set to null in done(). It also carries a user cancellation back to this
         * worker.
         */
        private ProgressDialog progressMonitor;

        /**
         * Copied from the scale-darks checkbox when the worker is built. It is passed to each
         * CalibrationFrameWorker, and a matched light frame gets it in column 9 unless its bias or
         * dark is missing.
         */
        private boolean scaleDarks;
        /**
         * The result table from the run before this one, captured in the constructor before done()
         * overwrites MainWindow.lightCalibrationDetails. Rows are looked up in it by file path, so
         * column 10 can be kept for frames whose dark scaling stays on.
         */
        private Object[][] previousMatches;
        /**
         * Static, so one value is shared by every instance; the constructor resets it to false.
         */
        public static boolean matchInProgress;
        private String bayerPattern;
        private boolean debayerEnabled;

        /**
         * Reads the dark scaling, CFA pattern and forced-CFA controls once. The background pass
         * works from these fields, so changing the controls later does not affect a run already
         * under way. It also records the current result table and creates the progress dialog
         * before execution starts.
         */
        public MatchCalibrationMasters() {

          matchInProgress = false;
          // This must happen before this worker's done() runs. done() replaces
          // MainWindow.lightCalibrationDetails with the new table, and the old column 10 values
          // would then no longer be reachable here.
          previousMatches = MainWindow.lightCalibrationDetails;
          MainWindow.setStatus(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS"));

          progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "2) CALIBRATE: MATCH CALIBRATION MASTERS", "2) CALIBRATE: MATCH CALIBRATION MASTERS", true, AstroPixelProcessor.progressIcon);

          scaleDarks = false;

          if (AstroPixelProcessor.scaleDarksCheckBox.isSelected()) {
            scaleDarks = true;
          } else {
            scaleDarks = false;
          }

          bayerPattern = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

          if (AstroPixelProcessor.forceCfaBox.isSelected()) {
            debayerEnabled = true;
          } else {
            debayerEnabled = false;
          }



        }

        /**
         * Forwards progress events, which SwingWorker fires on the event dispatch thread, to the
         * dialog's bar and status text. The same event is the moment it checks whether the user
         * pressed cancel in the dialog.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
          if ("progress" == event.getPropertyName()) {
            // setProgress accepts only 0 to 100, so the value read here is always in that range.
            int progress = ((Integer)event.getNewValue()).intValue();
            progressMonitor.setProgress(progress);
            String message = String.format("Completed %d%% \n", new Object[] { Integer.valueOf(progress) });
            progressMonitor.setStatus(message);
            message = null;
            // A cancel in the dialog is noticed only when a progress event arrives, and the loop
            // fires one after each frame-table row. cancel(true) interrupts the background thread,
            // which then sees isCancelled() at its next check and returns null.
            if ((progressMonitor.isCancelled()) || (isDone())) {
              if (progressMonitor.isCancelled()) {
                cancel(true);
              } else if (isDone())
                progressMonitor.close();
            }

          }

        }

        /**
         * Builds the calibration table, or returns null as soon as isCancelled() is seen at any of
         * its checks. Progress goes to 1, then 5, then 5 to 99 across the rows, and 100 at the
         * end. Each frame-table row gets an output row at the same index, so the result lines up
         * with the frame table as it was read here.
         */
        protected Object[][] matchCalibrationMasters() {

          if (isCancelled()) {
            return null;
          }

          int progress = 0;

          // Progress steps before the main loop: 1 here, then 5 once the tables are read and the
          // worker state is reset.
          setProgress(Math.min(1, 100));
          // Cleared at the start of the pass; done() clears it again after a successful get().
          MainWindow.calibrationDetailsPending = false;
          progressMonitor.refreshLayout(false);
          // Every later read in this pass goes through these two locals, not through MainWindow's
          // fields.
          Object[][] originalFrameDataCopy = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
          // Each secondary row is read with a File in column 0, a String[] of channels in column 1
          // and a String[] of sessions in column 2; either array may be null. The whole table may
          // also be null, and then no frame has channel or session limits.
          Object[][] channelSelections = MatrixUtils2.copyObjectArray2D(MainWindow.secondaryRows);

          // Called once per pass, before the first CalibrationFrameWorker of this pass is created.
          CalibrationFrameWorker.resetState();

          // Column layout: 0 is the frame file, 1 to 8 are the worker's eight results, 9 is the
          // dark scaling flag and 10 is the carried-over value. Non-light rows keep null in
          // columns 1 to 10.
          Object[][] calibrationFrameList = new Object[originalFrameDataCopy.length][11];

          if (isCancelled()) {
            return null;
          }
          progress = Math.min(5, 100);
          setProgress(progress);
          int countDarksForProgressIndicator = 0;

          // Counts rows whose type starts with frameTypes[0]. The count is the progress
          // denominator, and the same counter is reset and reused as the numerator in the main
          // loop.
          for (int i = 0; i < originalFrameDataCopy.length; i++) {
            // Every row must hold a non-null String in column 1. A null there throws
            // NullPointerException from startsWith, and done() then reports it as an
            // ExecutionException.
            if (((String)originalFrameDataCopy[i][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {
              countDarksForProgressIndicator++;
            }
          }
          int totalNumberLightFrames = countDarksForProgressIndicator;
          File masterBias = null;
          File masterDark = null;
          File masterFlat = null;
          File badPixelMap = null;

          if (isCancelled()) {
            return null;
          }

          int adjustedProgressMax = 94;
          countDarksForProgressIndicator = 0;
          // Every input row gets a result row. Only frameTypes[0] rows are matched; all other
          // rows get null in columns 1 to 10.
          for (int i = 0; i < originalFrameDataCopy.length; i++) {
            if (isCancelled()) {
              return null;
            }
            // Set for every row, light or not, so column 0 always identifies the frame and the
            // previous-table lookup can match rows by path.
            calibrationFrameList[i][0] = ((File)originalFrameDataCopy[i][2]);
            if (((String)originalFrameDataCopy[i][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {
              countDarksForProgressIndicator++;

              String[] lightFrameChannels = null;
              String[] lightFrameSessions = null;

              if (isCancelled()) {
                return null;
              }

              // Looks up this light frame's secondary row by path string and stops at the first
              // match. If there is no such row, or its cells are null, channels and sessions stay
              // null, which means the light frame has no restriction of that kind.
              if (channelSelections != null) {
                String lightFrame = ((File)originalFrameDataCopy[i][2]).toString();
                for (int x = 0; x < channelSelections.length; x++) {
                  if (lightFrame.equals(((File)channelSelections[x][0]).toString())) {
                    if (channelSelections[x][1] != null) {
                      lightFrameChannels = (String[])channelSelections[x][1];
                    }
                    if (channelSelections[x][2] != null) {
                      lightFrameSessions = (String[])channelSelections[x][2];
                    }
                    break;
                  }
                }
              }

              if (isCancelled()) {
                return null;
              }
              // These are provisional values; both columns are set again after the worker returns,
              // depending on whether a bias and a dark were found.
              calibrationFrameList[i][9] = Boolean.valueOf(scaleDarks);
              calibrationFrameList[i][10] = null;

              // Exposure and temperature must be non-null Doubles in columns 3 and 4. A null fails
              // on unboxing with NullPointerException and ends the whole pass.
              double lightFrameExposure = ((Double)originalFrameDataCopy[i][3]).doubleValue();
              double lightFrameTemperature = ((Double)originalFrameDataCopy[i][4]).doubleValue();
              // The filter from column 15 goes to the worker unchanged, even if it is null.
              String lightFrameFilter = (String)originalFrameDataCopy[i][15];
              String lightFramecolorSpace = (String)originalFrameDataCopy[i][18];
              String debayeredLightFramecfaPattern = "";
              if ((!lightFramecolorSpace.equals("no")) && (!lightFramecolorSpace.equals("yes"))) {
                debayeredLightFramecfaPattern = lightFramecolorSpace;
                lightFramecolorSpace = "yes";
              }
              if (debayerEnabled) {
                lightFramecolorSpace = "yes";
                if (bayerPattern.equals(DemosaicWorker.cfaPatternsWithSupported[0])) {
                  debayeredLightFramecfaPattern = "RGGB";
                }
              }
              String colorSpaceDarkToMatch = lightFramecolorSpace;
              String cfaPatternDarkToMatch = debayeredLightFramecfaPattern;
              int lightFrameXBinning = 0;
              int lightFrameYBinning = 0;
              // binning holds either {x, y} or four values with x and y at the end
              Object lightFrameBinning = (int[])originalFrameDataCopy[i][17];
              if (lightFrameBinning != null) {
                // For {1, 1, 2, 2} the light frame counts as binned 2 x 2. A null array, or one of
                // length 3, leaves 0 x 0, and that is what the worker receives.
                if (((int[])lightFrameBinning).length == 2) {
                  lightFrameXBinning = ((int[])lightFrameBinning)[0];
                  lightFrameYBinning = ((int[])lightFrameBinning)[1];
                } else if (((int[])lightFrameBinning).length == 4) {
                  lightFrameXBinning = ((int[])lightFrameBinning)[2];
                  lightFrameYBinning = ((int[])lightFrameBinning)[3];
                }
              }
              lightFrameBinning = null;

              if (isCancelled()) {
                return null;
              }



              // All four pools are rebuilt for every light frame, because which candidates qualify
              // depends on that frame's own channels and sessions. Each pool scans every row of
              // the copy, so the work grows with light frames times total rows.
              ArrayList<Object[]> biasPool = new ArrayList();
              // Biases come only from enabled frameTypes[9] rows. The rule shared by the bias,
              // dark and flat pools: a light frame with neither channels nor sessions accepts
              // every candidate. Each restriction it does have must be met by the candidate naming
              // one of its values, or "all channels" / "all sessions". With both set, both must
              // match.
              for (int j = 0; j < originalFrameDataCopy.length; j++) {
                if (isCancelled()) {
                  return null;
                }
                // Disabled rows (column 0 false) are never offered, whatever their type. Column 0
                // must hold a Boolean.
                if ((((String)originalFrameDataCopy[j][1]).startsWith(AstroPixelProcessor.frameTypes[9])) &&
                  (((Boolean)originalFrameDataCopy[j][0]).booleanValue())) {
                  // Candidate lists default to empty arrays, unlike the light frame's null. A
                  // candidate with no secondary row therefore matches only a light frame that has
                  // no restrictions. Once the light frame names channels or sessions, such a
                  // candidate is left out.
                  String[] biasSubframeChannels = new String[0];
                  String[] biasSubframeSessions = new String[0];
                  if (channelSelections != null) {
                    String biasFrame = ((File)originalFrameDataCopy[j][2]).toString();
                    for (int x = 0; x < channelSelections.length; x++) {
                      if (biasFrame.equals(((File)channelSelections[x][0]).toString())) {
                        if (channelSelections[x][1] != null) {
                          biasSubframeChannels = (String[])channelSelections[x][1];
                        }
                        if (channelSelections[x][2] != null) {
                          biasSubframeSessions = (String[])channelSelections[x][2];
                        }
                        break;
                      }
                    }
                  }
                  // Exactly one of the four branches runs, chosen by which of the light frame's
                  // two lists are null.
                  if ((lightFrameChannels == null) && (lightFrameSessions == null)) {
                    // Bias candidate layout: file, column 19, exposure, x binning, y binning. A
                    // binning array of any length other than 2 or 4 leaves both at 0.
                    Object[] candidate = new Object[5];
                    candidate[0] = ((File)originalFrameDataCopy[j][2]);
                    candidate[1] = ((String)originalFrameDataCopy[j][19]);
                    // Column 3 must be a non-null Double for every enabled bias row as well as for
                    // the light frames.
                    candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[j][3]).doubleValue());
                    Object darkBinning = (int[])originalFrameDataCopy[j][17];
                    candidate[3] = Integer.valueOf(0);
                    candidate[4] = Integer.valueOf(0);
                    if (darkBinning != null) {
                      if (((int[])darkBinning).length == 2) {
                        candidate[3] = Integer.valueOf(((int[])darkBinning)[0]);
                        candidate[4] = Integer.valueOf(((int[])darkBinning)[1]);
                      } else if (((int[])darkBinning).length == 4) {
                        candidate[3] = Integer.valueOf(((int[])darkBinning)[2]);
                        candidate[4] = Integer.valueOf(((int[])darkBinning)[3]);
                      }
                    }
                    darkBinning = null;
                    biasPool.add(candidate);
                    candidate = null;
                  } else if ((lightFrameChannels != null) && (lightFrameSessions == null)) {
                    boolean channelMatch = false;
                    // The inner break leaves only the inner loop; the outer loop stops through its
                    // !channelMatch test. Example: light channels {"R"} against bias channels
                    // {"G", "all channels"} fail on "G" and succeed on "all channels", so the bias
                    // is accepted.
                    for (int k = 0; k < lightFrameChannels.length && !channelMatch; k++) {
                      for (int l = 0; l < biasSubframeChannels.length; l++) {
                        if ((lightFrameChannels[k].equals(biasSubframeChannels[l])) | (biasSubframeChannels[l].equals("all channels"))) {
                          channelMatch = true;
                          break;
                        }

                      }

                    }

                    if (channelMatch) {
                      Object[] candidate = new Object[5];
                      candidate[0] = ((File)originalFrameDataCopy[j][2]);
                      candidate[1] = ((String)originalFrameDataCopy[j][19]);
                      candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[j][3]).doubleValue());
                      Object darkBinning = (int[])originalFrameDataCopy[j][17];
                      candidate[3] = Integer.valueOf(0);
                      candidate[4] = Integer.valueOf(0);
                      if (darkBinning != null) {
                        if (((int[])darkBinning).length == 2) {
                          candidate[3] = Integer.valueOf(((int[])darkBinning)[0]);
                          candidate[4] = Integer.valueOf(((int[])darkBinning)[1]);
                        } else if (((int[])darkBinning).length == 4) {
                          candidate[3] = Integer.valueOf(((int[])darkBinning)[2]);
                          candidate[4] = Integer.valueOf(((int[])darkBinning)[3]);
                        }
                      }
                      darkBinning = null;
                      biasPool.add(candidate);
                      candidate = null;
                    }

                  } else if ((lightFrameChannels == null) && (lightFrameSessions != null)) {
                    boolean sessionMatch = false;
                    for (int k = 0; k < lightFrameSessions.length && !sessionMatch; k++) {
                      for (int l = 0; l < biasSubframeSessions.length; l++) {
                        // Same rule as the channel test, written with continue: a session entry is
                        // skipped unless it equals one of the light frame's sessions or is "all
                        // sessions".
                        if ((!lightFrameSessions[k].equals(biasSubframeSessions[l])) && (!biasSubframeSessions[l].equals("all sessions")))
                          continue;
                        sessionMatch = true;
                        break;
                      }

                    }

                    if (sessionMatch) {
                      Object[] candidate = new Object[5];
                      candidate[0] = ((File)originalFrameDataCopy[j][2]);
                      candidate[1] = ((String)originalFrameDataCopy[j][19]);
                      candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[j][3]).doubleValue());
                      Object darkBinning = (int[])originalFrameDataCopy[j][17];
                      candidate[3] = Integer.valueOf(0);
                      candidate[4] = Integer.valueOf(0);
                      if (darkBinning != null) {
                        if (((int[])darkBinning).length == 2) {
                          candidate[3] = Integer.valueOf(((int[])darkBinning)[0]);
                          candidate[4] = Integer.valueOf(((int[])darkBinning)[1]);
                        } else if (((int[])darkBinning).length == 4) {
                          candidate[3] = Integer.valueOf(((int[])darkBinning)[2]);
                          candidate[4] = Integer.valueOf(((int[])darkBinning)[3]);
                        }
                      }
                      darkBinning = null;
                      biasPool.add(candidate);
                      candidate = null;
                    }
                  } else if ((lightFrameChannels != null) && (lightFrameSessions != null)) {
                    boolean channelMatch = false;
                    for (int k = 0; k < lightFrameChannels.length && !channelMatch; k++) {
                      for (int l = 0; l < biasSubframeChannels.length; l++) {
                        if ((lightFrameChannels[k].equals(biasSubframeChannels[l])) | (biasSubframeChannels[l].equals("all channels"))) {
                          channelMatch = true;
                          break;
                        }

                      }

                    }

                    boolean sessionMatch = false;
                    for (int k = 0; k < lightFrameSessions.length && !sessionMatch; k++) {
                      for (int l = 0; l < biasSubframeSessions.length; l++) {
                        if ((!lightFrameSessions[k].equals(biasSubframeSessions[l])) && (!biasSubframeSessions[l].equals("all sessions")))
                          continue;
                        sessionMatch = true;
                        break;
                      }

                    }

                    // Example: light channels {"R"} and sessions {"S1"}. A bias with channels
                    // {"R"} and no sessions has an empty session array, so sessionMatch stays
                    // false and the bias is left out.
                    if ((sessionMatch) && (channelMatch)) {
                      Object[] candidate = new Object[5];
                      candidate[0] = ((File)originalFrameDataCopy[j][2]);
                      candidate[1] = ((String)originalFrameDataCopy[j][19]);
                      candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[j][3]).doubleValue());
                      Object darkBinning = (int[])originalFrameDataCopy[j][17];
                      candidate[3] = Integer.valueOf(0);
                      candidate[4] = Integer.valueOf(0);
                      if (darkBinning != null) {
                        if (((int[])darkBinning).length == 2) {
                          candidate[3] = Integer.valueOf(((int[])darkBinning)[0]);
                          candidate[4] = Integer.valueOf(((int[])darkBinning)[1]);
                        } else if (((int[])darkBinning).length == 4) {
                          candidate[3] = Integer.valueOf(((int[])darkBinning)[2]);
                          candidate[4] = Integer.valueOf(((int[])darkBinning)[3]);
                        }
                      }
                      darkBinning = null;
                      biasPool.add(candidate);
                      candidate = null;
                    }
                  }

                }

              }

              if (isCancelled()) {
                return null;
              }

              // The dark pool uses the same restriction rule as the bias pool but builds its own
              // six-element candidates.
              ArrayList<Object[]> darkPool = new ArrayList();
              for (int k = 0; k < originalFrameDataCopy.length; k++) {
                if (isCancelled()) {
                  return null;
                }

                // Darks come from enabled rows whose type starts with frameTypes[8] and does
                // not contain frameTypes[12].
                if ((((String)originalFrameDataCopy[k][1]).startsWith(AstroPixelProcessor.frameTypes[8])) &&
                  (!((String)originalFrameDataCopy[k][1]).contains(AstroPixelProcessor.frameTypes[12]))) {
                  // Checked only after the type test, so the enabled flag is read only for rows of
                  // the dark type.
                  if (((Boolean)originalFrameDataCopy[k][0]).booleanValue()) {
                    String[] darkSubframeChannels = new String[0];
                    String[] darkSubframeSessions = new String[0];
                    if (channelSelections != null) {
                      String darkFrame = ((File)originalFrameDataCopy[k][2]).toString();
                      for (int x = 0; x < channelSelections.length; x++) {
                        if (darkFrame.equals(((File)channelSelections[x][0]).toString())) {
                          if (channelSelections[x][1] != null) {
                            darkSubframeChannels = (String[])channelSelections[x][1];
                          }
                          if (channelSelections[x][2] != null) {
                            darkSubframeSessions = (String[])channelSelections[x][2];
                          }
                          break;
                        }
                      }
                    }

                    // Same four-branch choice as for biases, applied to this dark's own channel
                    // and session lists.
                    if ((lightFrameChannels == null) && (lightFrameSessions == null)) {
                      // Dark candidates carry the temperature at index 3, which moves binning to 4
                      // and 5. Biases and flats keep binning at 3 and 4.
                      Object[] candidate = new Object[6];
                      candidate[0] = ((File)originalFrameDataCopy[k][2]);
                      candidate[1] = ((String)originalFrameDataCopy[k][19]);
                      candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[k][3]).doubleValue());
                      // Column 4 is the same temperature column read for the light frame, and it
                      // must be a non-null Double here too.
                      candidate[3] = Double.valueOf(((Double)originalFrameDataCopy[k][4]).doubleValue());
                      Object flatBinning = (int[])originalFrameDataCopy[k][17];
                      candidate[4] = Integer.valueOf(0);
                      candidate[5] = Integer.valueOf(0);
                      if (flatBinning != null) {
                        if (((int[])flatBinning).length == 2) {
                          candidate[4] = Integer.valueOf(((int[])flatBinning)[0]);
                          candidate[5] = Integer.valueOf(((int[])flatBinning)[1]);
                        } else if (((int[])flatBinning).length == 4) {
                          candidate[4] = Integer.valueOf(((int[])flatBinning)[2]);
                          candidate[5] = Integer.valueOf(((int[])flatBinning)[3]);
                        }
                      }
                      flatBinning = null;
                      darkPool.add(candidate);
                      candidate = null;
                    } else if ((lightFrameChannels != null) && (lightFrameSessions == null)) {
                      boolean channelMatch = false;
                      for (int m = 0; m < lightFrameChannels.length && !channelMatch; m++) {
                        for (int n = 0; n < darkSubframeChannels.length; n++) {
                          if ((lightFrameChannels[m].equals(darkSubframeChannels[n])) | (darkSubframeChannels[n].equals("all channels"))) {
                            channelMatch = true;
                            break;
                          }

                        }

                      }

                      if (channelMatch) {
                        Object[] candidate = new Object[6];
                        candidate[0] = ((File)originalFrameDataCopy[k][2]);
                        candidate[1] = ((String)originalFrameDataCopy[k][19]);
                        candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[k][3]).doubleValue());
                        candidate[3] = Double.valueOf(((Double)originalFrameDataCopy[k][4]).doubleValue());
                        Object flatBinning = (int[])originalFrameDataCopy[k][17];
                        candidate[4] = Integer.valueOf(0);
                        candidate[5] = Integer.valueOf(0);
                        if (flatBinning != null) {
                          if (((int[])flatBinning).length == 2) {
                            candidate[4] = Integer.valueOf(((int[])flatBinning)[0]);
                            candidate[5] = Integer.valueOf(((int[])flatBinning)[1]);
                          } else if (((int[])flatBinning).length == 4) {
                            candidate[4] = Integer.valueOf(((int[])flatBinning)[2]);
                            candidate[5] = Integer.valueOf(((int[])flatBinning)[3]);
                          }
                        }
                        flatBinning = null;
                        darkPool.add(candidate);
                        candidate = null;
                      }
                    } else if ((lightFrameChannels == null) && (lightFrameSessions != null)) {
                      boolean sessionMatch = false;
                      for (int m = 0; m < lightFrameSessions.length && !sessionMatch; m++) {
                        for (int n = 0; n < darkSubframeSessions.length; n++) {
                          if ((lightFrameSessions[m].equals(darkSubframeSessions[n])) || (darkSubframeSessions[n].equals("all sessions"))) {
                            sessionMatch = true;
                            break;
                          }

                        }

                      }

                      if (sessionMatch) {
                        Object[] candidate = new Object[6];
                        candidate[0] = ((File)originalFrameDataCopy[k][2]);
                        candidate[1] = ((String)originalFrameDataCopy[k][19]);
                        candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[k][3]).doubleValue());
                        candidate[3] = Double.valueOf(((Double)originalFrameDataCopy[k][4]).doubleValue());
                        Object flatBinning = (int[])originalFrameDataCopy[k][17];
                        candidate[4] = Integer.valueOf(0);
                        candidate[5] = Integer.valueOf(0);
                        if (flatBinning != null) {
                          if (((int[])flatBinning).length == 2) {
                            candidate[4] = Integer.valueOf(((int[])flatBinning)[0]);
                            candidate[5] = Integer.valueOf(((int[])flatBinning)[1]);
                          } else if (((int[])flatBinning).length == 4) {
                            candidate[4] = Integer.valueOf(((int[])flatBinning)[2]);
                            candidate[5] = Integer.valueOf(((int[])flatBinning)[3]);
                          }
                        }
                        flatBinning = null;
                        darkPool.add(candidate);
                        candidate = null;
                      }

                    }
                    else if ((lightFrameChannels != null) && (lightFrameSessions != null)) {
                      boolean channelMatch = false;
                      for (int m = 0; m < lightFrameChannels.length && !channelMatch; m++) {
                        for (int n = 0; n < darkSubframeChannels.length; n++) {
                          if ((lightFrameChannels[m].equals(darkSubframeChannels[n])) | (darkSubframeChannels[n].equals("all channels"))) {
                            channelMatch = true;
                            break;
                          }

                        }

                      }

                      boolean sessionMatch = false;
                      for (int m = 0; m < lightFrameSessions.length && !sessionMatch; m++) {
                        for (int n = 0; n < darkSubframeSessions.length; n++) {
                          if ((lightFrameSessions[m].equals(darkSubframeSessions[n])) || (darkSubframeSessions[n].equals("all sessions"))) {
                            sessionMatch = true;
                            break;
                          }

                        }

                      }

                      // A dark that fails either list is not added. A light frame can therefore
                      // end up with an empty dark pool, and the worker receives that empty list.
                      if ((sessionMatch) && (channelMatch)) {
                        Object[] candidate = new Object[6];
                        candidate[0] = ((File)originalFrameDataCopy[k][2]);
                        candidate[1] = ((String)originalFrameDataCopy[k][19]);
                        candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[k][3]).doubleValue());
                        candidate[3] = Double.valueOf(((Double)originalFrameDataCopy[k][4]).doubleValue());
                        Object flatBinning = (int[])originalFrameDataCopy[k][17];
                        candidate[4] = Integer.valueOf(0);
                        candidate[5] = Integer.valueOf(0);
                        if (flatBinning != null) {
                          if (((int[])flatBinning).length == 2) {
                            candidate[4] = Integer.valueOf(((int[])flatBinning)[0]);
                            candidate[5] = Integer.valueOf(((int[])flatBinning)[1]);
                          } else if (((int[])flatBinning).length == 4) {
                            candidate[4] = Integer.valueOf(((int[])flatBinning)[2]);
                            candidate[5] = Integer.valueOf(((int[])flatBinning)[3]);
                          }
                        }
                        flatBinning = null;
                        darkPool.add(candidate);
                        candidate = null;
                      }
                    }
                  }
                }
              }

              if (isCancelled()) {
                return null;
              }
              ArrayList<Object[]> flatPool = new ArrayList();
              // Flats come from enabled frameTypes[7] rows and use the bias layout.
              for (int l = 0; l < originalFrameDataCopy.length; l++) {
                if (isCancelled()) {
                  return null;
                }
                if ((((String)originalFrameDataCopy[l][1]).startsWith(AstroPixelProcessor.frameTypes[7])) &&
                  (((Boolean)originalFrameDataCopy[l][0]).booleanValue())) {
                  // The same empty-array defaults as for biases and darks apply, so a flat without
                  // a secondary row is accepted only by unrestricted light frames.
                  String[] flatSubframeChannels = new String[0];
                  String[] flatSubframeSessions = new String[0];
                  if (channelSelections != null) {
                    String flatFrame = ((File)originalFrameDataCopy[l][2]).toString();
                    for (int x = 0; x < channelSelections.length; x++) {
                      if (flatFrame.equals(((File)channelSelections[x][0]).toString())) {
                        if (channelSelections[x][1] != null) {
                          flatSubframeChannels = (String[])channelSelections[x][1];
                        }
                        if (channelSelections[x][2] != null) {
                          flatSubframeSessions = (String[])channelSelections[x][2];
                        }
                        break;
                      }
                    }
                  }
                  // Flat candidates reuse the bias layout, with the exposure at index 2 and
                  // binning at 3 and 4.
                  if ((lightFrameChannels == null) && (lightFrameSessions == null)) {
                    Object[] candidate = new Object[5];
                    candidate[0] = ((File)originalFrameDataCopy[l][2]);
                    candidate[1] = ((String)originalFrameDataCopy[l][19]);
                    candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[l][3]).doubleValue());
                    Object biasBinning = (int[])originalFrameDataCopy[l][17];
                    candidate[3] = Integer.valueOf(0);
                    candidate[4] = Integer.valueOf(0);
                    if (biasBinning != null) {
                      if (((int[])biasBinning).length == 2) {
                        candidate[3] = Integer.valueOf(((int[])biasBinning)[0]);
                        candidate[4] = Integer.valueOf(((int[])biasBinning)[1]);
                      } else if (((int[])biasBinning).length == 4) {
                        candidate[3] = Integer.valueOf(((int[])biasBinning)[2]);
                        candidate[4] = Integer.valueOf(((int[])biasBinning)[3]);
                      }
                    }
                    biasBinning = null;
                    flatPool.add(candidate);
                    candidate = null;
                  } else if ((lightFrameChannels != null) && (lightFrameSessions == null)) {
                    boolean channelMatch = false;
                    for (int m = 0; m < lightFrameChannels.length && !channelMatch; m++) {
                      for (int n = 0; n < flatSubframeChannels.length; n++) {
                        if ((lightFrameChannels[m].equals(flatSubframeChannels[n])) | (flatSubframeChannels[n].equals("all channels"))) {
                          channelMatch = true;
                          break;
                        }

                      }

                    }

                    if (channelMatch) {
                      Object[] candidate = new Object[5];
                      candidate[0] = ((File)originalFrameDataCopy[l][2]);
                      candidate[1] = ((String)originalFrameDataCopy[l][19]);
                      candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[l][3]).doubleValue());
                      Object biasBinning = (int[])originalFrameDataCopy[l][17];
                      candidate[3] = Integer.valueOf(0);
                      candidate[4] = Integer.valueOf(0);
                      if (biasBinning != null) {
                        if (((int[])biasBinning).length == 2) {
                          candidate[3] = Integer.valueOf(((int[])biasBinning)[0]);
                          candidate[4] = Integer.valueOf(((int[])biasBinning)[1]);
                        } else if (((int[])biasBinning).length == 4) {
                          candidate[3] = Integer.valueOf(((int[])biasBinning)[2]);
                          candidate[4] = Integer.valueOf(((int[])biasBinning)[3]);
                        }
                      }
                      biasBinning = null;
                      flatPool.add(candidate);
                      candidate = null;
                    }

                  } else if ((lightFrameChannels == null) && (lightFrameSessions != null)) {
                    boolean sessionMatch = false;
                    for (int m = 0; m < lightFrameSessions.length && !sessionMatch; m++) {
                      for (int n = 0; n < flatSubframeSessions.length; n++) {
                        if ((!lightFrameSessions[m].equals(flatSubframeSessions[n])) && (!flatSubframeSessions[n].equals("all sessions")))
                          continue;
                        sessionMatch = true;
                        break;
                      }

                    }

                    if (sessionMatch) {
                      Object[] candidate = new Object[5];
                      candidate[0] = ((File)originalFrameDataCopy[l][2]);
                      candidate[1] = ((String)originalFrameDataCopy[l][19]);
                      candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[l][3]).doubleValue());
                      Object biasBinning = (int[])originalFrameDataCopy[l][17];
                      candidate[3] = Integer.valueOf(0);
                      candidate[4] = Integer.valueOf(0);
                      if (biasBinning != null) {
                        if (((int[])biasBinning).length == 2) {
                          candidate[3] = Integer.valueOf(((int[])biasBinning)[0]);
                          candidate[4] = Integer.valueOf(((int[])biasBinning)[1]);
                        } else if (((int[])biasBinning).length == 4) {
                          candidate[3] = Integer.valueOf(((int[])biasBinning)[2]);
                          candidate[4] = Integer.valueOf(((int[])biasBinning)[3]);
                        }
                      }
                      biasBinning = null;
                      flatPool.add(candidate);
                      candidate = null;
                    }
                  } else if ((lightFrameChannels != null) && (lightFrameSessions != null)) {
                    boolean channelMatch = false;
                    for (int m = 0; m < lightFrameChannels.length && !channelMatch; m++) {
                      for (int n = 0; n < flatSubframeChannels.length; n++) {
                        if ((lightFrameChannels[m].equals(flatSubframeChannels[n])) | (flatSubframeChannels[n].equals("all channels"))) {
                          channelMatch = true;
                          break;
                        }

                      }

                    }

                    boolean sessionMatch = false;
                    for (int m = 0; m < lightFrameSessions.length && !sessionMatch; m++) {
                      for (int n = 0; n < flatSubframeSessions.length; n++) {
                        if ((!lightFrameSessions[m].equals(flatSubframeSessions[n])) && (!flatSubframeSessions[n].equals("all sessions")))
                          continue;
                        sessionMatch = true;
                        break;
                      }

                    }

                    if ((sessionMatch) && (channelMatch)) {
                      Object[] candidate = new Object[5];
                      candidate[0] = ((File)originalFrameDataCopy[l][2]);
                      candidate[1] = ((String)originalFrameDataCopy[l][19]);
                      candidate[2] = Double.valueOf(((Double)originalFrameDataCopy[l][3]).doubleValue());
                      Object biasBinning = (int[])originalFrameDataCopy[l][17];
                      candidate[3] = Integer.valueOf(0);
                      candidate[4] = Integer.valueOf(0);
                      if (biasBinning != null) {
                        if (((int[])biasBinning).length == 2) {
                          candidate[3] = Integer.valueOf(((int[])biasBinning)[0]);
                          candidate[4] = Integer.valueOf(((int[])biasBinning)[1]);
                        } else if (((int[])biasBinning).length == 4) {
                          candidate[3] = Integer.valueOf(((int[])biasBinning)[2]);
                          candidate[4] = Integer.valueOf(((int[])biasBinning)[3]);
                        }
                      }
                      biasBinning = null;
                      flatPool.add(candidate);
                      candidate = null;
                    }
                  }

                }

              }

              if (isCancelled()) {
                return null;
              }
              // Bad pixel maps are not filtered by channel or session. Their candidates hold the
              // filter at index 2 where biases hold the exposure.
              ArrayList<Object[]> badPixelMapPool = new ArrayList();
              for (int l = 0; l < originalFrameDataCopy.length; l++) {
                if (isCancelled()) {
                  return null;
                }
                // Only enabled rows whose type starts with frameTypes[6] are taken, whatever the
                // light frame's channels or sessions are.
                if ((((String)originalFrameDataCopy[l][1]).startsWith(AstroPixelProcessor.frameTypes[6])) &&
                  (((Boolean)originalFrameDataCopy[l][0]).booleanValue())) {
                  Object[] candidate = new Object[5];
                  candidate[0] = ((File)originalFrameDataCopy[l][2]);
                  candidate[1] = ((String)originalFrameDataCopy[l][19]);
                  // Column 15 is the same column the light frame's filter was read from above.
                  candidate[2] = ((String)originalFrameDataCopy[l][15]);
                  Object badPixelMapBinning = (int[])originalFrameDataCopy[l][17];
                  candidate[3] = Integer.valueOf(0);
                  candidate[4] = Integer.valueOf(0);
                  if (badPixelMapBinning != null) {
                    if (((int[])badPixelMapBinning).length == 2) {
                      candidate[3] = Integer.valueOf(((int[])badPixelMapBinning)[0]);
                      candidate[4] = Integer.valueOf(((int[])badPixelMapBinning)[1]);
                    } else if (((int[])badPixelMapBinning).length == 4) {
                      candidate[3] = Integer.valueOf(((int[])badPixelMapBinning)[2]);
                      candidate[4] = Integer.valueOf(((int[])badPixelMapBinning)[3]);
                    }
                  }
                  badPixelMapBinning = null;
                  badPixelMapPool.add(candidate);
                  candidate = null;
                }
              }

              if (isCancelled()) {
                return null;
              }

              // One worker is created per light frame. It gets the four pools, the light frame's
              // exposure, temperature, filter, binning and file, plus frameTypes[0] and the dark
              // scaling flag. Its result is read back as an array of at least eight elements.
              CalibrationFrameWorker search = new CalibrationFrameWorker(biasPool, darkPool, flatPool, badPixelMapPool, lightFrameExposure, lightFrameTemperature, lightFrameFilter, lightFrameXBinning, lightFrameYBinning, (File)calibrationFrameList[i][0], AstroPixelProcessor.frameTypes[0], scaleDarks);

              // execute() hands the search to SwingWorker's own thread pool, so this thread only
              // waits for it.
              search.execute();

              // Polls every millisecond instead of blocking in get(), so a cancel of this worker
              // is noticed within one loop turn and passed on to the search. cancel(true)
              // interrupts this thread, which shows up as InterruptedException from sleep;
              // cancelling again there changes nothing, and isCancelled() then ends the wait.
              while (!search.isDone()) {
                try {
                  Thread.sleep(1L);
                } catch (InterruptedException ignore) {
                  cancel(true);
                }
                if (isCancelled()) {
                  search.cancel(true);
                  search = null;
                  return null;
                }
              }

              Object[] bestMatches = null;
              try {
                // The search is already done here, so get() returns or throws at once. Each
                // failure path cancels this whole worker, so one frame whose search fails or is
                // cancelled stops the pass for all remaining frames.
                bestMatches = search.get();
              } catch (InterruptedException ignore) {
                cancel(true);
              } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("MasterCalibrationFrameMatcher"));
                cancel(true);
              } catch (CancellationException ignore) {
                cancel(true);
              }

              // Every catch above calls cancel(true), so past this check bestMatches came from a
              // successful get().
              if (isCancelled()) {
                return null;
              }

              // Dropping the references lets this frame's pools become unreachable before the next
              // light frame builds its own.
              biasPool = null;
              darkPool = null;
              flatPool = null;
              badPixelMapPool = null;
              search = null;

              // Result elements 0 to 7 go to columns 1 to 8 in order. Columns 1, 3, 5 and 7 are
              // read below as the bias, dark, flat and bad pixel map files. The other columns are
              // stored but not read here.
              calibrationFrameList[i][1] = bestMatches[0];
              calibrationFrameList[i][2] = bestMatches[1];
              calibrationFrameList[i][3] = bestMatches[2];
              calibrationFrameList[i][4] = bestMatches[3];
              calibrationFrameList[i][5] = bestMatches[4];
              calibrationFrameList[i][6] = bestMatches[5];
              calibrationFrameList[i][7] = bestMatches[6];
              calibrationFrameList[i][8] = bestMatches[7];

              bestMatches = null;
              masterBias = null;
              masterDark = null;
              masterFlat = null;
              badPixelMap = null;

              // Dark scaling is recorded only when both a bias (column 1) and a dark (column 3)
              // were found. Otherwise column 9 is false, whatever the checkbox says.
              if ((calibrationFrameList[i][1] != null) && (calibrationFrameList[i][3] != null))
              {

                calibrationFrameList[i][9] = Boolean.valueOf(scaleDarks);
                calibrationFrameList[i][10] = null;

                // Column 10 is kept only if the previous table has a row with the same path whose
                // column 9 is true, and the new column 9 is also true. Example: a frame matched
                // earlier with scaling on keeps its column 10 value if it is matched again with
                // scaling still on. If scaling was turned off, or the old flag is null as on
                // non-light rows, column 10 becomes null. Only the first row with that path is
                // considered.
                if (previousMatches != null) {
                  int flen = previousMatches.length;
                  for (int x = 0; x < flen; x++) {
                    if (!((File)previousMatches[x][0]).toString().equals(((File)calibrationFrameList[i][0]).toString()))
                      continue;
                    if ((calibrationFrameList[i][9] != null) && (previousMatches[x][9] != null))
                    {
                      if ((((Boolean)calibrationFrameList[i][9]).booleanValue()) && (((Boolean)previousMatches[x][9]).booleanValue())) {
                        calibrationFrameList[i][10] = previousMatches[x][10];
                        break;
                      }

                      calibrationFrameList[i][10] = null;
                      break;
                    }

                    calibrationFrameList[i][10] = null;
                    break;
                  }
                }

              }
              else {
                // With no bias or no dark, column 9 is false and column 10 is null, whatever
                // previousMatches holds.
                calibrationFrameList[i][9] = Boolean.valueOf(false);
                calibrationFrameList[i][10] = null;
              }

              if (isCancelled()) {
                return null;
              }

              // Builds one console entry per light frame. The parts are joined in bias, dark,
              // flat, bad pixel map order, whatever order they are built in.
              String calFileType = "";
              boolean foundCalFiles = false;

              String masterBiasActionString = "";
              if (calibrationFrameList[i][1] != null) {
                foundCalFiles = true;
                masterBiasActionString = "2) CALIBRATE: frame: " + ((File)calibrationFrameList[i][0]).getName() + " MasterBias :" + ((File)calibrationFrameList[i][1]).getName() + System.lineSeparator();
              }
              String masterFlatActionString = "";
              if (calibrationFrameList[i][5] != null) {
                foundCalFiles = true;
                masterFlatActionString = "2) CALIBRATE: frame: " + ((File)calibrationFrameList[i][0]).getName() + " MasterFlat :" + ((File)calibrationFrameList[i][5]).getName() + System.lineSeparator();
              }
              String masterBadPixelMapActionString = "";
              // This part has no line separator because it comes last in the joined message.
              if (calibrationFrameList[i][7] != null) {
                foundCalFiles = true;
                masterBadPixelMapActionString = "2) CALIBRATE: frame: " + ((File)calibrationFrameList[i][0]).getName() + " Bad Pixel Map :" + ((File)calibrationFrameList[i][7]).getName();
              }
              String masterDarkActionString = "";
              if (calibrationFrameList[i][3] != null) {
                foundCalFiles = true;
                masterDarkActionString = "2) CALIBRATE: frame: " + ((File)calibrationFrameList[i][0]).getName() + " MasterDark :" + ((File)calibrationFrameList[i][3]).getName() + System.lineSeparator();
                // Column 9 is non-null here, because both branches above have just set it, so the
                // unboxing cannot throw.
                if (((Boolean)calibrationFrameList[i][9]).booleanValue()) {
                  masterDarkActionString = masterDarkActionString + "2) CALIBRATE: applying dark frame scaling... " + System.lineSeparator();
                }

              }

              // True if any of the four masters was found, so a frame with only a flat still gets
              // the "found" message.
              if (foundCalFiles) {
                calFileType = new String("2) CALIBRATE: MATCH CALIBRATION MASTERS: found calibration masters for light frame: " + ((File)calibrationFrameList[i][0]).getName() + System.lineSeparator() + masterBiasActionString + masterDarkActionString + masterFlatActionString + masterBadPixelMapActionString);
              }
              else
              {
                calFileType = new String("2) CALIBRATE: MATCH CALIBRATION MASTERS: DID NOT FIND calibration masters for light frame: " + ((File)calibrationFrameList[i][0]).getName());
              }

              masterBiasActionString = null;
              masterDarkActionString = null;
              masterFlatActionString = null;
              masterBadPixelMapActionString = null;

              // The same text goes to the main console panel and to the progress dialog's console.
              ConsolePanel.writeLine(calFileType);

              progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, calFileType, null, 0, 0);

              calFileType = null;
            } else {
              // rows that are not light frames get no calibration masters
              calibrationFrameList[i][1] = null;
              calibrationFrameList[i][2] = null;
              calibrationFrameList[i][3] = null;
              calibrationFrameList[i][4] = null;
              calibrationFrameList[i][5] = null;
              calibrationFrameList[i][6] = null;
              calibrationFrameList[i][7] = null;
              calibrationFrameList[i][8] = null;
              calibrationFrameList[i][9] = null;
              calibrationFrameList[i][10] = null;
            }

            // The cast applies to the count before the division, so this is floating division.
            // With 3 of 4 frames done it gives 5 + 0.75 * 94 = 75.5, stored as 75. The last frame
            // reaches 99, and 100 is set only after the loop. It is recomputed after every row,
            // not only after frameTypes[0] rows. If no row has that type, 0.0 / 0 is NaN, and
            // the int cast turns NaN into 0, so the bar drops from 5 to 0 instead of throwing.
            progress = (int)(5.0D + (double)countDarksForProgressIndicator / totalNumberLightFrames * adjustedProgressMax);
            // Clamps the value for setProgress, which rejects anything above 100.
            progress = Math.min(progress, 100);
            setProgress(progress);
          }

          masterBias = null;
          masterDark = null;
          masterFlat = null;
          badPixelMap = null;

          // Set only when every row has been handled. A cancelled pass returns earlier and never
          // reaches 100.
          progress = Math.min(100, 100);
          setProgress(progress);
          return calibrationFrameList;
        }

        /**
         * Runs on the event dispatch thread once doInBackground has ended, whether it returned,
         * threw or was cancelled. Only a normal finish replaces
         * MainWindow.lightCalibrationDetails; a cancelled or failed run leaves the previous table
         * in place.
         */
        @Override
        public void done() {
          boolean failed = false;
          try {
            // get() throws CancellationException when this worker was cancelled, even though
            // matchCalibrationMasters returned null. So the null from a cancelled pass is never
            // stored.
            MainWindow.lightCalibrationDetails = get();
            MainWindow.calibrationDetailsPending = false;
          } catch (InterruptedException|CancellationException e) {
            MainWindow.setStatus(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS:"));
          } catch (ExecutionException e) {
            // Only this path sets failed, so a cancelled run still ends with the finished status.
            failed = true;
            ModuleErrorDialog.showModuleError(e, new String("MasterCalibrationFrameMatcher"));
            MainWindow.setStatus(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS:"));
          }

          // Released once the new table is published; it is read only during the matching pass.
          previousMatches = null;
          // Created and submitted on every outcome, including failure and cancellation. The
          // updater is registered as its own property change listener before it goes to the
          // secondary executor.
          FrameListUpdater larryTheFrameListLackey = new FrameListUpdater(false, null, null, false, false, false, true, null, null, false);
          larryTheFrameListLackey.addPropertyChangeListener(larryTheFrameListLackey);
          AstroPixelProcessor.secondaryExecutor.submit(larryTheFrameListLackey);

          if (!failed) {
            MainWindow.setStatus(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS: finished"));
          }
          // The dialog is closed here even if propertyChange already closed it, and the field is
          // cleared afterwards.
          progressMonitor.close();
          progressMonitor = null;
        }

        /**
         * Runs on SwingWorker's background thread. The table it returns is what done() receives
         * from get().
         */
        @Override
        protected Object[][] doInBackground() {
          return matchCalibrationMasters();
        }

      }
