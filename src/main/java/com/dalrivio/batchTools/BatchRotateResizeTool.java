/*
 * Starts a rotate/resize job on either the image now in the viewer or frames picked in a file
 * chooser, and passes the job's progress to a progress dialog. actionPerformed asks which source
 * to use and makes sure a working directory is set. It then either starts a RotateResizeWorker
 * directly with a copy of the viewer's image data, or defers to FrameSelectionTask, which starts
 * one with the chosen files. Both workers get this object as their property-change listener, so
 * propertyChange receives their progress events, forwards the percentage and cancels the worker
 * when the dialog is cancelled. The static flags rotateCurrent and resizeOnly hold the choice made
 * in the last dialog.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

//this class batch rotates or resizes the current image or frames chosen in a file chooser
public class BatchRotateResizeTool implements  ActionListener,PropertyChangeListener
{
     /**
      * Static, so the choice is shared by every instance; it is set true only when the user
      * answered yes while the viewer held an image.
      */
     static boolean rotateCurrent;
     /**
      * True when frames are to be picked from files: either the user answered no, or the viewer
      * held no image and no question was asked.
      */
     private static boolean resizeOnly; 
     /**
      * currentFrames is assigned only on the yes path and becomes the worker's third constructor
      * argument, the in-memory source.
      */
     Object[]currentFrames,unusedParams; //current image in the image viewer
     double progressValue;
     JTextArea messageArea;
     RotatedAndResizedImageLoader deepSkyController;
     static boolean cancelRequested;
     File selectedFile;
     /**
      * Assigned here for the viewer image or by FrameSelectionTask for chosen files;
      * propertyChange queries it for cancellation and completion.
      */
     RotateResizeWorker batchWorker;
     /**
      * Receives the percentage and status text in propertyChange; its cancelled state is what
      * makes propertyChange cancel the worker.
      */
     ProgressDialog progressMonitor;
     private static final Logger LOGGER = Logger.getLogger(BatchRotateResizeTool.class.getName());
     private static final String clockwiseString = "clockwise";
     private static final String counterClockWiseString = "counter clockwise";
          
     public BatchRotateResizeTool() {}
     
     //callback from worker thread to update completion progress indicator and text area
    @Override
    public void propertyChange(final PropertyChangeEvent evt)  
     {
        if ("progress" == evt.getPropertyName() ) 
          {
             // The new value is the worker's percentage: for example 42 moves the bar to 42 and
             // sets the status to "Completed 42% " followed by a newline.
             int progress = (Integer) evt.getNewValue();
             progressMonitor.setProgress(progress);
             String message = String.format("Completed %d%% \n",progress);
             progressMonitor.setStatus(message);
             message = null;
             // Cancellation and completion are checked only when a progress event arrives, so a
             // cancel pressed in the dialog takes effect at the worker's next progress update.
             if (progressMonitor.isCancelled() || batchWorker.isDone()) 
               {
                   if (progressMonitor.isCancelled()) {batchWorker.cancel(true);}
                   else if (batchWorker.isDone()) {progressMonitor.close();}
               } 
          }
     }
     
     @Override public void actionPerformed(final ActionEvent ae)     
          {   
               // Only the batchRotateResize command is handled; any other command leaves all state
               // unchanged.
               if ("batchRotateResize".equals(ae.getActionCommand())) 
                 {
                     // With an image loaded the user chooses the source: yes processes the
                     // viewer's image, no goes to the file chooser, and cancel or closing the
                     // dialog runs nothing. Without an image the file chooser path is taken
                     // without asking.
                     if (PreviewFilter.imageData != null) 
                       {
                            JTextArea messageArea = new JTextArea();
                            messageArea.setEditable(false);
                            messageArea.setFont(AstroPixelProcessor.defaultFont);
                            messageArea.setBackground(Color.DARK_GRAY);
                            messageArea.setForeground(new Color(204,255,255));
                            messageArea.append(System.lineSeparator()+System.lineSeparator());
                            messageArea.append("Do you want to rotate/resize the current image in the image viewer?");
                            messageArea.append(System.lineSeparator()+System.lineSeparator());
                            int proceed = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                              messageArea,"Rotate/resize current image?",JOptionPane.YES_NO_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,AstroPixelProcessor.dialogIcon);
                            messageArea = null;
                            if (proceed == JOptionPane.YES_OPTION)
                              {
                                   rotateCurrent = true;
                                   resizeOnly = false;
                                   // A copy of the array: prepareTask below empties slot 1 of the viewer's own.
                                   currentFrames = PreviewFilter.imageData.clone();
                              }
                            else if (proceed == JOptionPane.NO_OPTION)
                              {
                                   rotateCurrent = false;
                                   resizeOnly = true;
                              }
                            else //cancelled or dialog closed
                              {
                                   rotateCurrent = false;
                                   resizeOnly = false;
                              }
                       }
                      else 
                        {
                         rotateCurrent = false;
                         resizeOnly = true;
                        }
                       // Both flags false means the dialog was cancelled, so neither the directory
                       // check nor a worker runs.
                       if (rotateCurrent | resizeOnly ) 
                        {
                            
                            // Runs on both paths before the directory check, and on the yes path
                            // only after currentFrames has already been copied.
                            MainWindow.prepareTask();
                            MainWindow.checkWorkingDirectory();
                            // Without a working directory the user is told to choose one, and the
                            // working directory button is briefly enabled and clicked
                            // programmatically so its own handler runs. The flag is read again
                            // afterwards, and the job is abandoned if it is still unset.
                            if (!MainWindow.workDirectorySet)
                              {
                                  JTextArea messageArea = new JTextArea();
                                  messageArea.setEditable(false);
                                  messageArea.setFont(AstroPixelProcessor.defaultFont);
                                  messageArea.setBackground(Color.DARK_GRAY);
                                  messageArea.setForeground(new Color(204,255,255));
                                  messageArea.append(System.lineSeparator());
                                  messageArea.append("Please choose a working directory");
                                     messageArea.append(System.lineSeparator()+System.lineSeparator());
                                     messageArea.append("APP will save temporary files and results in this directory");
                                     messageArea.append(System.lineSeparator()+System.lineSeparator());
                                     JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                     messageArea,"Choose a working directory",JOptionPane.PLAIN_MESSAGE,AstroPixelProcessor.dialogIcon);
                                     messageArea = null;      
                                     AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                                     AstroPixelProcessor.workingDirectoryButton.doClick();
                                     AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
                                     if (!MainWindow.workDirectorySet) {return;}
                              }
                            // The viewer image is processed straight away. On the files path the
                            // chooser is deferred to a later event-dispatch turn through
                            // FrameSelectionTask, which builds the worker itself.
                            if (rotateCurrent) //rotate/resize the current image
                              {
                                
                                BusyStateSwitcher.setBusyState(false,true,true,true,true); 
                                // A null file array together with the copied frames selects the
                                // in-memory source; FrameSelectionTask passes the opposite pair.
                                batchWorker = new RotateResizeWorker(this,null,currentFrames);
                                // Registered before execute, so the first progress events already
                                // reach propertyChange.
                                batchWorker.addPropertyChangeListener(this);
                                batchWorker.execute();
                              }
                            else if (resizeOnly) {SwingUtilities.invokeLater(new FrameSelectionTask(this));}
                        }
                 }
     }
    
}
