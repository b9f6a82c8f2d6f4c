/*
 * Handles the batch-save command: it picks the image source, makes sure a working directory
 * exists, then starts a BatchSaveWorker and shows its progress. actionPerformed first asks whether
 * to use the image held in PreviewFilter.imageData. Yes starts a worker on those data at once. No
 * posts an ImportFramesTask to let the user pick files, and Cancel ends the action. The static
 * flags importCurrent and pickFrames carry that choice from the dialog to the start-up code
 * further down. propertyChange receives the worker's progress events, including those of a worker
 * started by ImportFramesTask, and either cancels the worker or closes the dialog.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.myProgressMonitor.ProgressDialog;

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

public class BatchSaveAction  implements  ActionListener,  PropertyChangeListener
{
    /**
     * Set by each batchSave command. True means the current preview image goes straight to a
     * worker. Static, so every instance shares it.
     */
    private static boolean importCurrent;
    /**
     * True when frames are to be chosen from disk. It is set together with importCurrent, and at
     * most one of the two is true after the dialog.
     */
    private static boolean pickFrames;
    /**
     * Holds the PreviewFilter.imageData reference taken on Yes. It becomes the worker's third
     * argument.
     */
    Object [] currentImages;

    static boolean selectedFlag;
    File tempFile;
    /**
     * The most recent worker. ImportFramesTask also assigns it, and propertyChange reads it to
     * cancel it or test whether it is done.
     */
    BatchSaveWorker worker;
    /**
     * propertyChange uses this on every progress event, so it must be non-null before the worker
     * reports its first progress.
     */
    ProgressDialog progressMonitor;
    
    
    private static final Logger logger = Logger.getLogger(BatchSaveAction.class.getName());


    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // SwingWorker reports setProgress values as "progress" events with Integer values from 0
        // to 100. Other properties, such as "state", are ignored here.
        if("progress" == evt.getPropertyName())
        {
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            // For example, progress 45 gives "Completed 45% " followed by a newline.
            String message = String.format("Completed %d%% \n", progress);
            progressMonitor.setStatus(message);
            message = null;
            
            // These checks run only when a progress event arrives, so a cancel click takes effect
            // at the worker's next progress update.
            if(progressMonitor.isCancelled() || worker.isDone())
            {
                if(progressMonitor.isCancelled())
                {
                    // true interrupts the worker thread if it is running, so blocking calls inside
                    // it can stop early.
                    worker.cancel(true);
                }
                else if(worker.isDone())
                {
                    progressMonitor.close();
                }
            }
        }
    }
    
    @Override
        public void actionPerformed(ActionEvent event)
        {
            if("batchSave".equals(event.getActionCommand()))
            {
                // With a current image the user picks the source. Yes uses that image and No opens
                // the file chooser. Cancel, or closing the dialog, reaches the last branch and
                // clears both flags.
                if(com.dalrivio.previewFilter.PreviewFilter.imageData != null)
                {
                    JTextArea area = new JTextArea();
                    area.setEditable(false);
                    area.setFont(AstroPixelProcessor.consoleFont);
                    area.setBackground(Color.DARK_GRAY);
                    area.setForeground(new Color(204,255,255));
                    area.append(System.lineSeparator() + System.lineSeparator());
                    area.append("Do you want to import the current image into the batch save tool?");
                    area.append(System.lineSeparator() + System.lineSeparator());
                  
                    int choice = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, area, "Import current image into batch save tool?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                    area = null;
                    
                    if(choice == JOptionPane.YES_OPTION)
                    {
                        importCurrent = true;
                        pickFrames = false;
                        currentImages = com.dalrivio.previewFilter.PreviewFilter.imageData;
                    }
                    else if(choice == JOptionPane.NO_OPTION)
                    {
                        importCurrent = false;
                        pickFrames = true;
                    }
                    else
                    {
                        importCurrent = false;
                        pickFrames = false;
                    }
                }
                else
                {
                    // With no current image, the only source is frames picked from disk.
                    importCurrent = false;
                    pickFrames = true;
                }
                
                // Both flags false means the user cancelled, and the action ends here.
                if(importCurrent | pickFrames)
                {
                    com.dalrivio.deepSky.MainWindow.updateWorkDirectoryLabel();
                    com.dalrivio.deepSky.MainWindow.checkWorkingDirectory();

                    // With no working directory set, the directory button is enabled just long
                    // enough for doClick to fire its handler, then disabled again. The check runs
                    // again afterwards, and if still no directory is set, nothing is started.
                    if(!com.dalrivio.deepSky.MainWindow.workDirectorySet)
                    {
                        JTextArea area = new JTextArea();
                        area.setEditable(false);
                        area.setFont(AstroPixelProcessor.consoleFont);
                        area.setBackground(Color.DARK_GRAY);
                        area.setForeground(new Color(204,255,255));
                        area.append(System.lineSeparator());
                        area.append("Please choose a working directory");
                        area.append(System.lineSeparator() + System.lineSeparator());
                        area.append("APP will save temporary files and results in this directory");
                        area.append(System.lineSeparator() + System.lineSeparator());
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, area, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
                        area = null;
                        AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                        AstroPixelProcessor.workingDirectoryButton.doClick();
                        AstroPixelProcessor.workingDirectoryButton.setEnabled(false);

                        if(!com.dalrivio.deepSky.MainWindow.workDirectorySet)
                        {
                            return;
                        }
                    }    
                
                
                    
                
                    if(importCurrent)
                    {
                        BusyStateSwitcher.setBusyState(false, true, true, true, true);
                        // A direct-import worker gets null for the file array and the current
                        // image data. ImportFramesTask builds the opposite: files and null data.
                        worker = new BatchSaveWorker(this, null, currentImages);
                        // The listener is added before execute, so no progress event is missed.
                        worker.addPropertyChangeListener(this);
                        worker.execute();
                    }
                    else if(pickFrames)
                    {
                        // invokeLater opens the file chooser after this event has finished. The
                        // task then creates and starts the worker itself.
                        SwingUtilities.invokeLater(new ImportFramesTask(this));
                    }
                }    
            }    
        }
    
    
}
