/*
 * Handles the open buttons for each frame category. It makes sure a working directory exists,
 * stores the action command on the owner and maps it to a display label. It then queues
 * FileChooserTask, which shows the chooser and starts the loader.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OpenFileActionListener implements ActionListener
 {
    
     /**
      * Holds openCommand, which this listener writes and FileChooserTask reads later.
      */
     final MainWindow owner;
    
    public OpenFileActionListener(final MainWindow owner)
        {
            this.owner = Objects.requireNonNull(owner);
        }

    @Override
    public void actionPerformed(ActionEvent e)
     {
        if (!FrameListUpdater.loadInProgress) 
            {
                AstroPixelProcessor.prepareForExit();
                System.exit(0);
            }
        
        // With no working directory set, the chooser is forced open through
        // workingDirectoryButton. The button is enabled for doClick, which runs its listeners
        // before returning; the chooser then gives it back the busy state's value. If still no
        // directory is set, the open is abandoned.
        if (!MainWindow.workDirectorySet)
            {  
                // The message area is built and styled by hand for the dialog's dark background.
                JTextArea area = new JTextArea();
                                
                area.setEditable(false);
                area.setFont(AstroPixelProcessor.dialogFont);
                area.setBackground(Color.DARK_GRAY);
                area.setForeground(new Color(204, 255, 255));
                
                area.append(System.lineSeparator());  
                area.append("Please choose a working directory");
                area.append(System.lineSeparator() + System.lineSeparator());  
                area.append("APP will save temporary files and results in this directory");
                area.append(System.lineSeparator() + System.lineSeparator());  
                
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                    area, 
                    "Choose a working directory",
                    JOptionPane.PLAIN_MESSAGE,
                    AstroPixelProcessor.dialogIcon);
                
                AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                AstroPixelProcessor.workingDirectoryButton.doClick();
                AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
                
                
                        if (!MainWindow.workDirectorySet)
                            return;
            }
        
        // Must be stored before the chooser task is queued, because the task reads it back from
        // the owner.
        owner.openCommand = e.getActionCommand();

        String fileType;

        // A null action command would throw in this String switch. Any command not listed maps to
        // an empty label. Example: "OpenBiass" gives "bias", so the chooser asks for the bias
        // frames.
        switch (owner.openCommand) 
        {
            case "OpenLights" -> fileType = "light";
            case "OpenDarks" -> fileType = "dark";
            case "OpenFlats" -> fileType = "flat";
            case "OpenBiass" -> fileType = "bias";
            case "OpenDarkFlats" -> fileType = "dark flat";
            case "OpenMasterFlat" -> fileType = "MasterFlat";
            case "OpenMasterDark" -> fileType = "MasterDark";
            case "OpenMasterDarkFlat" -> fileType = "MasterDarkFlat";
            case "OpenMasterBiass" -> fileType = "MasterBias";
            case "openBPM" -> fileType = "Bad Pixel Map";
            case "OpenOtherProcessed" -> fileType = "Other/Processed";
            default -> fileType = "";
        }

        // Deferred with invokeLater, so the chooser opens after this event handler has returned.
        SwingUtilities.invokeLater(new FileChooserTask(OpenFileActionListener.this, fileType, e));
     }
      
 }
