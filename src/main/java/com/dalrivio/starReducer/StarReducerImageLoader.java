/*
 * A SwingWorker that gets an image, either loaded from a file through a FrameLoader or cloned from
 * the viewer's data, and shows it in the viewer. On a later run it analyses the stars with a chain
 * of tasks on the shared primaryExecutor, then runs a StarReducer on a clone of the image. State
 * is shared with the StarReducerActionListener through its fields: fallbackFrames keeps the source
 * image, analysis and analysisComplete let a later run skip the analysis, and analysisPending
 * picks the progress scale. The constructor disables the controls, doInBackground calls
 * loadAndReduce, and done() stores the result in panel.frames and re-enables the controls. Every
 * background step checks isCancelled, and when the worker is cancelled it releases the analyzer
 * and returns null.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.starAnalysis.StarAnalysisTask;
import com.dalrivio.starAnalysis.StarCandidateFinder;
import com.dalrivio.starAnalysis.StarFieldAnalyzer;
import com.dalrivio.starAnalysis.StarFitTask;
import com.dalrivio.starAnalysis.StarMapBuilder;
import com.dalrivio.starAnalysis.StarProbe;
import com.dalrivio.starAnalysis.StarReducer;
import com.dalrivio.tools.ImageDataCloner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

//this worker thread will fetch the image from disk or duplicate the image data on screen,
//analyse the stars and reduce/remove them
class StarReducerImageLoader extends SwingWorker 
implements PropertyChangeListener
{  private File file;
   /**
    * Image data from the viewer; element 0 is read as a String for the viewer name label. A load
    * happens only when exactly one of file and viewerData is non-null.
    */
   private Object[] viewerData;
   /**
    * When true, the reduced result is also shown in the viewer; it is returned to done() either
    * way.
    */
   private boolean returnReduced;
   private boolean starless;
   /**
    * This field and the three after it are passed unchanged to StarReducer; noiseKappa also goes
    * to StarMapBuilder.
    */
   private float correctionRadius;
   float haloCorrection;
   private float starSizePercent;
   private float peakIntensityPercent;
   private int noiseKappa;
   
   /**
    * True from the start of loadAndReduce until done() clears it.
    */
   boolean running=false;
   
   /**
    * The owning listener; its widgets and fields are read and written both by the worker thread
    * and by the event thread.
    */
   final StarReducerActionListener panel;

   /**
    * Copies the value of each "progress" event, raised by setProgress, onto the panel's progress
    * bar. SwingWorker delivers these events on the event dispatch thread, so the bar is updated
    * there.
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt) 
   {  if("progress"==evt.getPropertyName()) 
      {  int progress=(Integer)evt.getNewValue();
         // The value stays within 0..100, because every setProgress call in this class clamps with
         // Math.min and passes no negative value.
         panel.progressBar.setValue(progress);
      }//end if
   }//end propertyChange
   //-------------------------------------------------------------------------
   
  StarReducerImageLoader(StarReducerActionListener parent, File file, Object[] viewerData, boolean returnReduced,
      boolean starless, float correctionRadius, float haloCorrection, float starSizePercent, float peakIntensityPercent, int noiseKappa)
   {  super();
      // Fail at construction, since every later step dereferences panel.
      panel=Objects.requireNonNull(parent);
      this.file=file;
      this.viewerData=viewerData;
      this.returnReduced=returnReduced;
      this.starless=starless;
      this.correctionRadius=correctionRadius;
      this.haloCorrection=haloCorrection;
      this.starSizePercent=starSizePercent;
      this.peakIntensityPercent=peakIntensityPercent;
      this.noiseKappa=noiseKappa;
      // The preview is hidden while the worker computes.
      PreviewFilter.setPreviewVisible(false);
      //update GUI
      panel.statusLabel.setText("calculating...");
      panel.toggleButton.setEnabled(false);
      panel.startButton.setEnabled(false);
      panel.stopButton.setEnabled(false);
      panel.browseButton.setEnabled(false);
      panel.thresholdSlider.setEnabled(false);
      panel.iterationSlider.setEnabled(false);
      panel.strengthSlider.setEnabled(false);
      panel.radiusSlider.setEnabled(false);
      panel.smoothingSlider.setEnabled(false);
      panel.linearCheckBox.setEnabled(false);
      // Reset is the only control left enabled during the run; done() disables it again.
      panel.resetButton.setEnabled(true);
   }//end constructor StarReducerImageLoader
   //----------------------------------------------------------------------------
   
   protected Object[] loadAndReduce()
   {  Object[] returnObject=null;
      // Runs on the worker thread and has three outcomes. With no cached image it only loads and
      // shows one and returns null. With no detectable stars it returns the cached frames.
      // Otherwise it returns the StarReducer output, or null on cancellation or when the analysis
      // is incomplete.
      running=true;
      // Math.min(1,100) is just 1. Every such call in this class passes a constant of at most 100,
      // so the result stays in setProgress's allowed range.
      setProgress(java.lang.Math.min(1,100));
      ConsolePanel.writeLine("STAR REDUCER image loader: starting...");
      if( isCancelled() ){ return null; }
      // With no cached source image, this run only loads or clones the image and shows it; the
      // analysis waits for a later run.
      if( panel.fallbackFrames==null )
      {  if( file!=null && viewerData==null )//image needs to be loaded from disk and processed
         {  ConsolePanel.writeLine("STAR REDUCER image loader: loading file: "+file.getAbsolutePath());
            //get the colour weights and load options from the main window
            double r=MainWindow.rgbSliderPanel.redSlider.getValue()/1000d;
            // The colour weights are the red, green and blue slider values divided by 1000; a
            // slider at 1000 gives a weight of 1.0.
            double g=MainWindow.rgbSliderPanel.greenSlider.getValue()/1000d;
            double b=MainWindow.rgbSliderPanel.blueSlider.getValue()/1000d;
            boolean debayerOpt=AstroPixelProcessor.debayerCheckBox.isSelected();
            boolean wbOpt=AstroPixelProcessor.whiteBalanceCheckBox.isSelected();
            boolean cropOpt=AstroPixelProcessor.cropCheckBox.isSelected();
            String demosaicAlgorithm=AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            String cfaPattern=AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            //determine type
            String type=ImageFileUtils.detectImageType(file);
            // The loader is built mostly from constants; only the file, its detected type, the
            // colour weights and the debayer, demosaic, CFA, crop and white-balance options come
            // from the main window.
            FrameLoader frameLoader=new FrameLoader(type,"linearImage",false,file,
                  r,g,b,debayerOpt,demosaicAlgorithm,cfaPattern,cropOpt,false,false,null,null,false,null,null,false,
                  null,null,false,null,null,false,null,0,
                  null,AstroPixelProcessor.normalizationMethods[0],null,false,false,false,1,1,null,false,MainWindow.noBlurString,
                  null,null,null,"getComposition",false,0.0d,null,false,null,false,
                  AstroPixelProcessor.defaultLoaderSetting,AstroPixelProcessor.defaultLoaderSetting,false,1,false,1,false,1,wbOpt);
            // The future is polled rather than waited on, so cancellation and progress are checked
            // every millisecond.
            Future future=AstroPixelProcessor.primaryExecutor.submit(frameLoader);
            while( !future.isDone() )
            {  if( isCancelled() ){ return null; }
               try{ Thread.sleep(1); }
               catch(InterruptedException ie)
               {  future.cancel(true);//stop loader
                  return null;
               }//end catch
               // With analysisPending, the loader's progress is mapped onto 1..99; for example, a
               // loader progress of 50 gives (int)(1+0.98*50)=50. Without it, the bar stays at 1.
               if( panel.analysisPending )
               {  setProgress(Math.min((int)(1.0f+0.98f*frameLoader.progressReporter.getProgress()),100));
               }
               else
               {  setProgress(java.lang.Math.min(1,100));
               }//end if
            }//end while
            try{ 
               // The future is already done, so get() returns at once or throws.
               returnObject=(Object[])future.get();
               if( frameLoader.isCalibrated() )
               {  double[] imageDarkAverages=null;
                  // For calibrated frames, element 42 of the result, when present, is taken as a
                  // double array.
                  if( returnObject[42]!=null )
                  {  imageDarkAverages=(double[])returnObject[42];
                  }//end if
                  // The array is stored into column 10 of the first lightCalibrationDetails row
                  // whose column-0 File has the same path string; without a match, nothing is
                  // stored.
                  File imageFile=frameLoader.getImageFile();
                  //find image in array
                  for(int img=0;img<MainWindow.lightCalibrationDetails.length;img++)
                  {  File frameFile=(File)MainWindow.lightCalibrationDetails[img][0];
                     if( imageFile.toString().equals(frameFile.toString()) )
                     {  MainWindow.lightCalibrationDetails[img][10]=imageDarkAverages;
                        imageDarkAverages=null;
                        break;
                     }//end if
                  }//end for
                  imageDarkAverages=null;
                  imageFile=null;
               }//end if
            }//end try
            catch(InterruptedException ie){ cancel(true); }//returnObject remains null
            catch(java.util.concurrent.ExecutionException e){ ModuleErrorDialog.showModuleError(e,new String("GeneralImageLoader")); cancel(true); }//returnObject remains null
            catch(java.util.concurrent.CancellationException c){ cancel(true); }
            // Every catch above calls cancel(true) and leaves returnObject null, so this check
            // returns null after any loader failure or cancellation.
            if( isCancelled() ){ return null; }
         }
         else if( file==null && viewerData!=null )//we already have the data available, only clone it
         {  ConsolePanel.writeLine("STAR REDUCER image loader: cloning image viewer data...");
            //duplicate data
            MainWindow.viewerNameLabel.setText((String)viewerData[0]);
            // The viewer data is copied with cloneAndCrop, so later processing does not change
            // what the viewer holds.
            returnObject=ImageDataCloner.cloneAndCrop(viewerData,false);
            if( isCancelled() ){ return null; }
         }//end if
         // The result is cached for later runs. When file and viewerData are both null or both
         // set, no branch runs and the cache is set to null.
         panel.fallbackFrames=returnObject;
         //show the image in the viewer and wait until it has been loaded
         PreviewFilter.finished=false;
         // PreviewFilter.finished is reset before the display task is submitted, and the loop
         // below spins until that task sets it true.
         ImageLoadTask2.submitAndShowPanel(panel.fallbackFrames);
         // An interrupt ends this wait only if the worker has been cancelled; otherwise the loop
         // keeps polling.
         while( !PreviewFilter.finished )
         {  try{ Thread.sleep(1); }
            catch(InterruptedException ie)
            {  if( isCancelled() ){ return null; }
            }//end catch
         }//end while
         //afterwards re-register the viewer's mouse listeners
         if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
         {  if( AstroPixelProcessor.imageViewerDetached )
            {  MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas );
               // Each listener is removed and then added again for whichever surface the OpenGL
               // flags select, so a listener that was registered once stays registered exactly
               // once.
               MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas );
               MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas );
               MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas );
               MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas );
               MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas );
               MainWindow.imageViewerCanvas.display();
            }
            else//secondary viewer active
            {  MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas );
               MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas );
               MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas );
               MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas );
               MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas );
               MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas );
               MainWindow.imageCanvas.display();
            }//end if
         }
         else//no dual-view or not active yet
         {  MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
            // Same removal and re-adding for the plain image panel, used when the OpenGL viewer is
            // unavailable or inactive.
            MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
            MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
            MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
            MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
            MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
            MainWindow.imagePanel.repaint();
         }//end if
         // done() receives null here, so panel.frames becomes null and the start and toggle
         // buttons are not enabled by this run.
         return null;
      }//end if
      // From here on, fallbackFrames is non-null and the image is already on screen.
      if( isCancelled() ){ return null; }
      // analysisPending picks the progress scale. True spreads 5..35 over the analysis; false
      // holds it at 1 until the reduction.
      if( panel.analysisPending )
      {  setProgress(java.lang.Math.min(5,100));
      }
      else
      {  setProgress(java.lang.Math.min(1,100));
      }//end if
      // The analysis is rebuilt when none exists or the last one did not complete.
      // analysisComplete is only set true by the tasks below.
      if( panel.analysis==null || !panel.analysisComplete )
      {  panel.statusLabel.setText("analysing stars...");
         //create the star analysis for the loaded image
         String defaultFileName=((File)panel.fallbackFrames[16]).toString();
         ConsolePanel.writeLine("STAR REDUCER image loader: starting star analysis...");
         // The analyzer reads the cached frames and takes a name from element 16 of those frames,
         // cast to File. The other constructor arguments are fixed values.
         panel.analysis=new StarFieldAnalyzer(panel.fallbackFrames,false,defaultFileName,false,500,true,false,4);
         String processName=null;
         // Each cancellation exit releases the analyzer and clears panel.analysis, so the next run
         // builds a fresh one.
         if( isCancelled() ){ panel.analysis.releaseResources(); panel.analysis=null; return null; }
         if( panel.analysisPending )
         {  setProgress(java.lang.Math.min(10,100));
         }
         else
         {  setProgress(java.lang.Math.min(1,100));
         }//end if
         // Luminosity extraction runs synchronously on this worker thread; a cancel during it is
         // seen only at the next check.
         panel.analysis.extractLuminosity();
         if( isCancelled() ){ panel.analysis.releaseResources(); panel.analysis=null; return null; }
         //now create the star map
         ConsolePanel.writeLine("STAR REDUCER image loader: creating star map...");
         panel.analysis.psfTask=AstroPixelProcessor.primaryExecutor.submit(new StarMapBuilder(panel.analysis,true,noiseKappa));
         if( panel.analysisPending )
         {  setProgress(java.lang.Math.min(15,100));
         }
         else
         {  setProgress(java.lang.Math.min(1,100));
         }//end if
         // get() blocks without polling. A cancel(true) on this worker interrupts the thread,
         // which shows up here as InterruptedException and is turned into cancellation.
         try{ 
            panel.analysis.psfTask.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": star map created successfully");
         }
         catch(InterruptedException | CancellationException e)
         {  //we have been stopping the execution 
             ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": star map creation was cancelled");
             cancel(true);
         }
         catch(java.util.concurrent.ExecutionException e)
         {  //raise dialog and show exception trace
            ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": star map creation encountered an execution exception");
            ModuleErrorDialog.showModuleError(e,"starAnalysis.createInitialStarMapWorker");
            cancel(true);
         }//end catch
         // The finished future is dropped from the analyzer before the next stage starts.
         panel.analysis.psfTask=null;
         //now step 2...try to detect the stars...
         if( isCancelled() ){ panel.analysis.releaseResources(); panel.analysis=null; return null; }
         ConsolePanel.writeLine("STAR REDUCER image loader: identifying stars...");
         // Candidate detection is polled like the file load, so cancellation also cancels this
         // task before the analyzer is released.
         panel.analysis.starListTask=AstroPixelProcessor.primaryExecutor.submit(new StarCandidateFinder(panel.analysis));
         if( panel.analysisPending )
         {  setProgress(java.lang.Math.min(20,100));
         }
         else
         {  setProgress(java.lang.Math.min(1,100));
         }//end if
         while( true )
         {   if( panel.analysis.starListTask.isDone() )
             {  break;
             }
             try{ Thread.sleep(1); }
             catch(InterruptedException ie){ cancel(true); }
             if( isCancelled() )
             {  panel.analysis.starListTask.cancel(true);
                panel.analysis.releaseResources();  panel.analysis=null; return null;
             }//end+if
          }//end while
          // Stays false when detection throws or reports no stars, and then probing and fitting
          // are skipped.
          boolean starsFound=false;
          try{ 
              starsFound=((Boolean)panel.analysis.starListTask.get());
              ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": identified star candidates successfully");
          }
          catch(InterruptedException | CancellationException e)
          {  //we have been stopping the execution 
             ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": identifying star candidates was cancelled");
             cancel(true);
          }
          catch(java.util.concurrent.ExecutionException e)
          {  //raise dialog and show exception trace
             ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": identifying star candidates encountered an execution exception");
             ModuleErrorDialog.showModuleError(e,"starAnalysis.identifyStarsWorker");
             cancel(true);
          }//end catch
          panel.analysis.starListTask=null;
          if( isCancelled() ){ panel.analysis.releaseResources(); panel.analysis=null; return null; }
          // Probing, FWHM estimation and fitting each need the result of the step before, so they
          // run in this fixed order.
          if( starsFound )
          {  //now pass list to luminosity task
             ConsolePanel.writeLine("STAR REDUCER image loader: probing star positions...");
             panel.analysis.luminosityTask=AstroPixelProcessor.primaryExecutor.submit(new StarProbe(panel.analysis));
             if( panel.analysisPending )
             {  setProgress(java.lang.Math.min(25,100));
             }
             else
             {  setProgress(java.lang.Math.min(1,100));
             }//end if
             // Same polling pattern as candidate detection, with the luminosity task cancelled
             // when the worker is cancelled.
             while( true )
                {   if( panel.analysis.luminosityTask.isDone() )
                    {  break;
                    }
                    try{ Thread.sleep(1); }
                    catch(InterruptedException ie){ cancel(true); }
                    if( isCancelled() )
                    {  panel.analysis.luminosityTask.cancel(true);
                       panel.analysis.releaseResources();  panel.analysis=null; return null;
                    }//end if
                }//end while
             try{ 
                 panel.analysis.luminosityTask.get();
                 ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": probed star positions and luminosities successfully");
             }
             catch(InterruptedException | CancellationException e)
             {  //we have been stopping the execution 
                ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": probing star positions and luminosities was cancelled");
                cancel(true);
             }
             catch(java.util.concurrent.ExecutionException e)
             {  //raise dialog and show exception trace
                ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": probing star positions and luminosities encountered an execution exception");
                ModuleErrorDialog.showModuleError(e,"starAnalysis.ProbingStarPositionsWorker");
                cancel(true);
             }//end catch
             // Clearing the handle after get() keeps the analyzer from holding a finished future.
             panel.analysis.luminosityTask=null;
             if( isCancelled() ){ panel.analysis.releaseResources();  panel.analysis=null; return null; }
             ConsolePanel.writeLine("STAR REDUCER image loader: getting FWHM estimates...");
             // StarAnalysisTask returns a Boolean that decides whether the analysis counts as
             // complete.
             panel.analysis.channelTask=AstroPixelProcessor.primaryExecutor.submit(new StarAnalysisTask(panel.analysis,null));
             if( panel.analysisPending )
             {  setProgress(java.lang.Math.min(30,100));
             }
             else
             {  setProgress(java.lang.Math.min(1,100));
             }//end if
             //now wait for future to return
             panel.analysisComplete=false;
             // analysisComplete was just set to false, so any exception from get() leaves the
             // analysis marked incomplete.
             try{ 
                 panel.analysisComplete=((Boolean)panel.analysis.channelTask.get());
                 ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+(panel.analysisComplete?": probed local background, noise and FWHM for all stars successfully":": probing local background, noise and FWHM for all stars failed, fewer than 6 usable stars"));
             }
             catch(InterruptedException | CancellationException e)
             {  //we have been stopping the execution 
                 ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": probing local background, noise and FWHM for all stars was cancelled");
                 cancel(true);
             }
             catch(java.util.concurrent.ExecutionException e)
             {  //raise dialog and show exception trace
                 ConsolePanel.writeLine("3) ANALYSE STARS: "+processName+": probing local background, noise and FWHM for all stars encountered an execution exception");
                 ModuleErrorDialog.showModuleError(e,"starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker");
                 cancel(true);
             }//end catch
             panel.analysis.channelTask=null;
             if( isCancelled() ){ panel.analysis.releaseResources();  panel.analysis=null; return null; }
             // The fitting stage runs only when the previous stage reported success.
             if( panel.analysisComplete )
             {  //star details analysis
                if( panel.analysisPending  )
                {  setProgress(java.lang.Math.min(35,100));
                }
                else
                {  setProgress(java.lang.Math.min(1,100));
                }//end if
                panel.analysis.chartTask=AstroPixelProcessor.primaryExecutor.submit(new StarFitTask(panel.analysis,false,true));
                // The fit result overwrites analysisComplete, so a failed fit also leaves the
                // analysis incomplete.
                try{ panel.analysisComplete=((Boolean)panel.analysis.chartTask.get()); }
                catch(InterruptedException | CancellationException e)
                {  cancel(true);
                }
                catch(java.util.concurrent.ExecutionException e)
                {  ModuleErrorDialog.showModuleError(e,"starAnalysis.starDetailsWorker");
                   cancel(true);
                }//end+catch
                panel.analysis.chartTask=null;
             }//end if
          }//end if
          if( isCancelled() ){ panel.analysis.releaseResources(); panel.analysis=null; return null; }
      }//end if
      // Reached both for a new analysis and for a kept one. A null star list ends the run early:
      // the original image is shown again and the cached frames are returned.
      if( panel.analysis.getStarList()==null )//no stars detected
      {  ConsolePanel.writeLine("STAR REDUCER TOOL: please lower the noise threshold value, with this threshold we detect no stars... data might be non-linear?");
         // done() compares the status text with this exact string to keep the warning visible, so
         // the two strings must stay identical.
         panel.statusLabel.setText("lower noise threshold!!!");
         //---------------------------------------------------------------------------------------------
         //we'll simply show the image and then already activate calculate button again.
         //---------------------------------------------------------------------------------------------
         //start image load tasks
         PreviewFilter.finished=false;
         ImageLoadTask2.submitAndShowPanel(panel.fallbackFrames);
         while( !PreviewFilter.finished )
         {  try{ Thread.sleep(1); }
            catch(InterruptedException ie)
            {  if( isCancelled() ){ return null; }
            }//end catch
         }//end while
         // A non-null result makes done() enable the start and toggle buttons, so the user can
         // retry with another threshold.
         returnObject=panel.fallbackFrames;//so done() gets the image and activates the buttons
         return returnObject;//don't go any further  
      }//end if
      // The reduction runs only on a complete analysis; the else branch below discards an
      // incomplete one.
      if( panel.analysisComplete )
      {  panel.statusLabel.setText("starting reducer/remover");
         if( isCancelled() )
         {  panel.analysis.releaseResources();
            panel.analysis=null;
            return null;
         }//end if
         // The scales differ: after a fresh analysis the reduction starts at 40, while with a kept
         // analysis it starts at 5.
         if( panel.analysisPending  )
         {  setProgress(java.lang.Math.min(40,100));
         }
         else
         {  setProgress(java.lang.Math.min(5,100));
         }//end if
         ConsolePanel.writeLine("STAR REDUCER image loader: creating clone for reducer...");
         // The reducer works on a clone, so fallbackFrames stays the original for the toggle and
         // for later runs.
         returnObject=ImageDataCloner.cloneAndCrop(panel.fallbackFrames, false);
         //---------------------------
         ConsolePanel.writeLine("STAR REDUCER image loader: reducing/removing stars...");
         if( panel.analysisPending  )
         {  setProgress(java.lang.Math.min(45,100));
         }
         else
         {  setProgress(java.lang.Math.min(10,100));
         }//end if
         // pendingStarTask is stored on the analyzer, where PreviewTextUpdater reads its status on
         // the event thread.
         panel.analysis.pendingStarTask=new StarReducer(panel.analysis,returnObject,starless,
            correctionRadius,haloCorrection,starSizePercent,peakIntensityPercent,noiseKappa);
         AstroPixelProcessor.primaryExecutor.submit(panel.analysis.pendingStarTask);
         // Only the reducer keeps the clone now; the result comes back through its get().
         returnObject=null;
         // Polled every millisecond so that cancellation can stop the reducer and progress follows
         // its getProgress value.
         while( !panel.analysis.pendingStarTask.isDone() )
         {  try{ Thread.sleep(1); }
            catch(InterruptedException ie)
            {  cancel(true);   
            }//end catch
            if( isCancelled() )
            {  panel.analysis.pendingStarTask.cancel(true);//stop background process
               panel.analysis.releaseResources();
               panel.analysis=null;
               return null;
            }//end if
            // With analysisPending, the reducer's progress is mapped onto 50..99 (progress 100
            // gives 50+49=99); otherwise onto 10..99, so progress 50 gives (int)(10+44.5)=54.
            if( panel.analysisPending )
            {  setProgress(java.lang.Math.min((int)(50.0d+0.49d*panel.analysis.pendingStarTask.getProgress()),100));
            }
            else
            {  setProgress(java.lang.Math.min((int)(10.0d+0.89d*panel.analysis.pendingStarTask.getProgress()),100));
            }//end if
            // One status update is posted per pass. PreviewTextUpdater ignores exceptions because
            // panel.analysis may already be null when it runs.
            SwingUtilities.invokeLater(new PreviewTextUpdater(this));
         }//end while
         // The task is done, so get() returns at once; each failure path cancels the worker, and
         // the check after this block returns null.
         try{ returnObject=panel.analysis.pendingStarTask.get(); }
         catch(InterruptedException ie)
         {  //could not complete
            cancel(true);    
         }//end catch
         catch(java.util.concurrent.ExecutionException e)
         {  ModuleErrorDialog.showModuleError(e, new String("starAnalysis.CreateStarLessImageObject"));
            cancel(true);
         }
         catch(java.util.concurrent.CancellationException c)
         {  cancel(true);
         }//end catch
         // The reducer handle is cleared, but the analyzer is kept with analysisComplete still
         // true, so the next run skips the analysis.
         panel.analysis.pendingStarTask=null;
         if( isCancelled() )
         {  panel.analysis.releaseResources();
            panel.analysis=null;
            return null;
         }//end if
         // Set to 100 only once the reducer has returned a result without cancellation.
         setProgress(java.lang.Math.min(100,100));
         // A finished reduction resets analysisPending, so the next run with the kept analysis
         // uses the narrow progress scale.
         panel.analysisPending=false;
         // When returnReduced is false, the result goes only to done(), and the viewer keeps its
         // current image.
         if( returnReduced )
         {  //show the reduced image in the viewer
            PreviewFilter.finished=false;
            ImageLoadTask2.submitAndShowPanel(returnObject);
            // As with the first display, an interrupt ends this wait only when the worker has been
            // cancelled.
            while( !PreviewFilter.finished )
            {  try{ Thread.sleep(1); }
               catch(InterruptedException ie)
               {  if( isCancelled() ){ returnObject=null; return null; }
               }//end catch
            }//end while
            //afterwards re-register the viewer's mouse listeners
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
            {  if( AstroPixelProcessor.imageViewerDetached )
               {  MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas );
                  MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas );
                  MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas );
                  MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas );
                  MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas );
                  MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas );
                  MainWindow.imageViewerCanvas.display();
               }
               else//secondary viewer active
               {  MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas );
                  MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas );
                  MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas );
                  MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas );
                  MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas );
                  MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas );
                  MainWindow.imageCanvas.display();
               }//end if
            }
            else//no dual-view or not active yet
            {  MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
               MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
               MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
               MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
               MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
               MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
               MainWindow.imagePanel.repaint();
            }//end if
            panel.analysisPending=false;
         }
         else//don't show the reduced image
         {  panel.analysisPending=false;
         }//end if
         // This is the reducer's output, which done() stores in panel.frames.
         return returnObject;
      }
      else//star analysis not ready, release the analyzer
      {  panel.analysisPending=true;
         //release analyzer to enable garbage collection
         panel.analysis.releaseResources();
         // An incomplete analysis is discarded and analysisPending is set, so the next run
         // rebuilds the analysis and uses the wide progress scale.
         panel.analysis=null;
         setProgress(java.lang.Math.min(100,100));
         // Returning null makes done() leave the start and toggle buttons as the constructor set
         // them.
         return null;
      }//end if
   }//end loadAndReduce
   //----------------------------------------------------------------------------
   
   @Override 
   protected Object doInBackground() 
   {  return loadAndReduce();
   }//end doInBackground
   //----------------------------------------------------------------------------

   @Override
   public void done() 
   {  try
      {
         // Runs on the event dispatch thread after the background work ends. get() throws
         // CancellationException when the worker was cancelled, and each catch clears panel.frames
         // and disables start and toggle.
         panel.frames=(Object[])get();
         //activate buttons
         if( panel.frames!=null )
         {  panel.startButton.setEnabled(true);
            panel.toggleButton.setEnabled(true);
         }//end if
      }//end try
      catch(InterruptedException ie)
      {  panel.frames=null;
        panel.startButton.setEnabled(false);
        panel.toggleButton.setEnabled(false);
      }
      catch(java.util.concurrent.ExecutionException e)
      {  ModuleErrorDialog.showModuleError(e,new String("StarReducerImageLoader"));
         panel.frames=null;
         panel.startButton.setEnabled(false);
         panel.toggleButton.setEnabled(false);
      }
      catch(java.util.concurrent.CancellationException c)
      {  panel.frames=null;
         panel.startButton.setEnabled(false);
         panel.toggleButton.setEnabled(false);
      }//end catch 
      // The inputs are dropped so this worker no longer holds the image data.
      file=null;
      viewerData=null;
      running=false;
      //update GUI reducer components, open actions again
      panel.toggleButton.setText("show original/reduced");
      panel.toggleButton.setSelected(true);
      panel.thresholdSlider.setEnabled(true);
      panel.iterationSlider.setEnabled(true);
      panel.strengthSlider.setEnabled(true);
      panel.radiusSlider.setEnabled(true);
      panel.smoothingSlider.setEnabled(true);
      panel.linearCheckBox.setEnabled(true);
      // Keeps the no-stars warning set by loadAndReduce instead of replacing it with the normal
      // prompt.
      if( !panel.statusLabel.getText().equals("lower noise threshold!!!") )
      {  panel.statusLabel.setText("click on calculate");
      }//end if
      panel.stopButton.setEnabled(true);
      panel.browseButton.setEnabled(true);
      // Reset is disabled again, which mirrors the constructor where it was the only enabled
      // control.
      panel.resetButton.setEnabled(false);
      panel.progressBar.setValue(0);
      // Asks the JVM to collect the released analyzer and image copies; the JVM is not required to
      // act on it.
      System.gc();
   }//end done
   //----------------------------------------------------------------------------
}//end class StarReducerImageLoader
//----------------------------------------------------------------------------
