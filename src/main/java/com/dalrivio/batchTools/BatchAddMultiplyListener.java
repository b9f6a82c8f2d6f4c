/*
 * Runs the batch add/multiply command: it decides whether to work on the image shown in the
 * preview or on a file list, makes sure a working directory is set, then either starts a
 * BatchAddMultiplyTask on the preview data or queues a FileBatchRunnable on the event thread. The
 * same listener receives the task's property changes, copies each "progress" value into the
 * progress dialog, and cancels the task or closes the dialog. The mode flags are static, so every
 * instance shares them. progressMonitor is never assigned in this class, so it must be set before
 * the first progress event arrives.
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

public class BatchAddMultiplyListener  implements ActionListener, PropertyChangeListener
{   
    private static final String multiplyDataModeString = "multiplyDataModeString";
    private static final String addDataModeString = "addDataModeString";
    
    /**
     * After each prompt at most one of these two flags is true; both false means the user
     * cancelled and nothing runs.
     */
    private static boolean useCurrentImage = false;
    private static boolean useFileList = false;

    // image data of the current image in the viewer.
    Object[] currentImages = null;

    static boolean busy = false;

    // selected file.
    File selectedFile = null;

    // worker used by this program.
    BatchAddMultiplyTask worker = null;

    // Progress monitor dialog
    ProgressDialog progressMonitor = null;

    /** logger */
    private static final Logger logger = Logger.getLogger(BatchAddMultiplyListener.class.getName());
    
    /**
     * SwingWorker fires its property changes on the event dispatch thread, so the dialog can be
     * updated directly here; events with any other property name are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
        // The new value is unboxed to int, so a "progress" event must carry a non-null Integer,
        // which SwingWorker's setProgress provides.
        if ("progress" == evt.getPropertyName())             
        {
            // get progress
            int progress = (Integer) evt.getNewValue();
            
            // set progress
            progressMonitor.setProgress(progress);
            
            // continue message
            String message = String.format(
                "Completed %d%% \n", progress);
            
            // display message
            progressMonitor.setStatus(message);
            
            // null message reference.
            message = null;
            
            // check for cancellation
            if ((progressMonitor.isCancelled()) || (worker.isDone()))
            {
                // A cancelled dialog takes precedence: the worker is cancelled with interruption
                // even if it has already finished. The dialog is closed only on a progress event
                // that arrives after the worker is done.
                if (progressMonitor.isCancelled())
                {
                    // cancel worker and thread
                    worker.cancel(true);                    
                }
                else if (worker.isDone())
                {
                    // close the dialog.
                    progressMonitor.close();
                }
            }
        }
    }
        
    /**
     * Runs when the command is triggered; other action commands fall through without effect.
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        if ("batchAddMultiply".equals(e.getActionCommand())) 
        {
            // executed if preview panel exists.
            if (PreviewFilter.imageData != null)
            {
                // ask if to apply to current image.
                JTextArea previewMessage = 
                        new JTextArea();
                
                // The question is shown in a read-only text area in the console font, light text
                // on dark gray, used as the dialog's message component.
                previewMessage.setEditable(false);
                previewMessage.setFont(AstroPixelProcessor.consoleFont);
                previewMessage.setBackground(Color.DARK_GRAY);
                previewMessage.setForeground(new Color(204, 255, 255));
                previewMessage.append(System.lineSeparator() + System.lineSeparator());
                
                previewMessage.append("Do you want to modify the current image in the image viewer?");
                previewMessage.append(System.lineSeparator() + System.lineSeparator());
            
                // Message
                int selection = 
                      // Ask
                      JOptionPane.showConfirmDialog(
                      // Frame
                      AstroPixelProcessor.mainFrame,
                      // Message
                      previewMessage, 
                      // Title
                      "Modify current image?",
                      // option type
                      JOptionPane.YES_NO_CANCEL_OPTION,
                      // type
                      JOptionPane.QUESTION_MESSAGE,
                      // icon
                      AstroPixelProcessor.dialogIcon);
                
                // clear reference.
                previewMessage = null;
                
                // Yes selects the preview image, No selects a file list, and Cancel or closing the
                // dialog (CLOSED_OPTION) lands in the final branch, so the command ends without
                // running.
                if (selection == JOptionPane.YES_OPTION)
                {
                    useCurrentImage = true;
                    useFileList = false;
                    
                    // use the image data of the preview.
                    currentImages = PreviewFilter.imageData;
                }
                else if (selection == JOptionPane.NO_OPTION)
                {
                    // do not use current image.
                    useCurrentImage = false;
                    useFileList = true;
                } 
                else
                {
                    useCurrentImage = false;
                    useFileList = false;
                }
            }
            else
            {
                // do not use current image.
                useCurrentImage = false;
                // Without preview data there is nothing to ask about, so the file list is used
                // directly.
                useFileList = true;
            }
            
            if (useCurrentImage | useFileList)
            {
                // Check for a working directory.
                MainWindow.checkWorkingDirectory();
        
                // refresh controls
                MainWindow.refreshControls(); 

                // if no working directory set.
                if (!MainWindow.workDirectorySet)
                {
                    // The working-directory notice is built in the same styled text area as the
                    // earlier question.
                    JTextArea message = 
                            new JTextArea();
                    message.setEditable(false);
                    message.setFont(AstroPixelProcessor.consoleFont);
                    message.setBackground(Color.DARK_GRAY);
                    message.setForeground(new Color(204, 255, 255));
                    message.append(System.lineSeparator());
                    message.append("Please choose a working directory");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    message.append("APP will save temporary files and results in this directory");
                    message.append(System.lineSeparator() + System.lineSeparator());

                   // pop-up.
                   JOptionPane.showMessageDialog(
                        // parent
                        AstroPixelProcessor.mainFrame, 
                        // message
                        message, 
                        // title
                        "Choose a working directory", 
                        // message type
                        JOptionPane.PLAIN_MESSAGE,
                        // icon
                        AstroPixelProcessor.dialogIcon);

                    // null reference
                    message = null;

                    // The button is enabled just long enough for doClick to fire its listeners,
                    // which happens before doClick returns, then it is disabled again.
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false);

                    // The flag is checked again after the click; if no directory was chosen, the
                    // command ends here and no busy state is set.
                    if (!MainWindow.workDirectorySet)
                    {
                        return;
                    }
                }

                // The busy state is entered before the worker starts. The file-list path does not
                // set it here.
                if (useCurrentImage)
                {
                    // set program in busy state.
                    BusyStateSwitcher.setBusyState(false, true, true,
                            true, true);

                    // A null file list together with preview data tells the task to work on the
                    // current image.
                    worker = new BatchAddMultiplyTask(this, null, currentImages);
                    // The listener is registered before execute() so that no progress event from
                    // the background thread is missed.
                    worker.addPropertyChangeListener(this);
                    worker.execute(); 
                }
                else if (useFileList)
                {
                    // update GUI
                    SwingUtilities.invokeLater
                            (new FileBatchRunnable(this));
                }
            }    
        }
    }
}
