/*
 * A Swing panel that gathers the registration save settings from the main window's controls and
 * starts a RegistrationSaveWorker that saves the registered light frames. When the save command
 * arrives, actionPerformed copies slider, checkbox and combo box values into this panel's fields
 * and asks for a directory while the default one is set. It then scans the frame table for
 * selected light frames, logs the settings and submits the worker, passing it this panel. Progress
 * events from the worker then come back through propertyChange to drive the ProgressDialog. The
 * static save directory and its default flag are shared by the directory button and the save
 * action, so a choice made with either applies to later saves.
 */
package com.dalrivio.registration;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This class is the GUI panel used to save the registered light frames
 */
public class SaveRegisteredPanel extends JPanel implements ActionListener, PropertyChangeListener 	
	{
	private static final long serialVersionUID = 1L;
	
	//	Progress monitor
	ProgressDialog progressMonitor;
	
	Object[] savedArgs;
	String defaultProjection;
	String pendingPath;
	boolean lightsRegistered;
	boolean hasLightFrames;
	boolean allLightsRegistered;

	double redWeight = 1;

	double greenWeight = 1;

	double blueWeight = 1;

	boolean cameraWhiteBalance;
	boolean detectTrailed;
	String primarySetting;
	String secondarySetting;
	boolean ignoreOutliers;

	boolean JJ;
	double coldColumnKappa;
	boolean LI;
	double hotColumnKappa;
	boolean forceCfa;
	double hotPixelCorrectionKappa;
	boolean lightsReduced;
	boolean writeInterpolated;
	boolean adaptivePedestal;
	boolean scaleChanged;
	double scale;
	double scaleDefault = 1;
	String pendingNote;
	String compositionMode;
	String interpolationMethod;
	/**
	 * Worker of the most recent save; propertyChange reads it, so it must be assigned before any
	 * progress event arrives.
	 */
	private RegistrationSaveWorker mt;
	String projectionName;

	/** True if the "save registered frames" directory is the default path.*/
	public static boolean saveDirIsDefault;
	/** Image save directory used to save the registered frames */
	public static File saveDirectory;
	

	
	/** @inheritDoc */
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
		{
		// Reacts only to the worker's "progress" property; the new value is an Integer percentage,
		// so 42 is shown as "Completed 42% ".
		if ("progress" == evt.getPropertyName()) 	
			{
	        int centProgress = (Integer) evt.getNewValue();
	        progressMonitor.setProgress(centProgress);
	        String message =
	           String.format("Completed %d%% \n", centProgress);
	        progressMonitor.setStatus(message);

	        // Cancellation is checked first, so a cancelled dialog cancels the worker with
	        // interruption even if it has finished; the dialog is closed only when the worker is
	        // done and the dialog was not cancelled.
	        if (progressMonitor.isCancelled() || mt.isDone())
	        	{
	            if (progressMonitor.isCancelled()) 				
	             	{
	                mt.cancel(true);
	                
	             	} 
	            else if (mt.isDone()) 						
	                {
	                progressMonitor.close();
	            	}
	        	}
	    	}
		}

		
	@Override
	/** 
	 * Listen for button click events and save the registered frames per selected option.
	 */
	public void actionPerformed(ActionEvent e) 
		{
		// The directory button only updates the shared save directory and its tooltip; it starts
		// no save.
		if ("setSaveRegisteredLightsDirectory".equals(e.getActionCommand()))
			{
	        Object[] saveDirObjs = ImageSaverWorker.chooseSaveDirectory("saveRegisteredFramesSource");
	        saveDirectory = (File) saveDirObjs[0];
	        saveDirIsDefault = (boolean) saveDirObjs[1];
	       
	        // The non-short-circuit & evaluates both operands; the tooltip changes only when a
	        // non-default, non-null directory came back.
	        if (!saveDirIsDefault & saveDirectory != null) 
	       		{
                // The tooltip embeds the chosen directory so the button shows where frames will be
                // written.
                AstroPixelProcessor.registeredFramesDirectoryButton.setToolTipText(
                	"<html>\r\n" +
                	"<table cellpadding=\"20\">\r\n" +
                	"<tr> \r\n" +
                	"<td width=\"500\" bgcolor=\"#404040\">  \r\n" +
                	"<font color=\"ccffff\">\r\n" +
                	"Current Save Directory:" +
                	"<br><br>" +
                	"<b>" +
                		saveDirectory +
            		"</b>" + 
                	"<br><br>" +
                 	"Click this button to choose where " +
                 	"to save the registered frames." +
                 	"<br><br>" +
                 	"</font>\r\n" +
                 	"</td> \r\n" +
                 	"</tr>\r\n" +
                 	"</table>\r\n" +
                 	"</html>");
	        	}
			}
		
	    if ("saveRegisteredLights".equals(e.getActionCommand()))
	    	{
	    	// update the status label
	    	MainWindow.setStatusText(
	    			new String("4) REGISTER: save registered frames"));
	    	
	    	// The task is prepared before the interface switches to the busy state and the
	    	// controls are refreshed.
	    	MainWindow.prepareTask();

	    	// switch the interface to the busy state
	    	lightsRegistered = BusyStateSwitcher.setBusyState(
				false,
				false,
				false,
				true,
				true);

	        MainWindow.refreshControls();
	    	
	    	// set the settings
	        double R;

	        // Slider positions are scaled by 1/1000 into channel weights, so a slider value of
	        // 1250 gives a weight of 1.25.
	        RgbSliderPanel widget = MainWindow.rgbSliderPanel;
	        R = RgbSliderPanel.redSlider.getValue();
	        redWeight = R / 1000.0;

	        RgbSliderPanel widget2 = MainWindow.rgbSliderPanel;
	        R = RgbSliderPanel.greenSlider.getValue();
	        greenWeight = R / 1000.0;

	        RgbSliderPanel widget3 = MainWindow.rgbSliderPanel;
	        R = RgbSliderPanel.blueSlider.getValue();
	        blueWeight = R / 1000.0;

	        if( AstroPixelProcessor.cameraWhiteBalanceBox.isSelected()) 
	        	{
	        	cameraWhiteBalance = true;
	        	}
	        else cameraWhiteBalance = false;
	        
	        if( AstroPixelProcessor.detectTrailedCheckBox.isSelected()) 
	        	{
	        	detectTrailed = true;
	        	}
	        else detectTrailed = false;

	        // The demosaic and CFA pattern choices are read as the items at the selected indices
	        // of their combo boxes.
	        primarySetting = AstroPixelProcessor.demosaicComboBox.getItemAt(
	        	AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            secondarySetting = AstroPixelProcessor.cfaPatternComboBox.getItemAt(
         		AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
		
	        ignoreOutliers = false;
	        if( AstroPixelProcessor.ignoreOutliersCheckBox.isSelected()) 
	        	{
		        ignoreOutliers = true;
	        	}
	        
	        // Each kappa combo box item is cast to double, so its items must be numeric.
	        coldColumnKappa = (double) AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(
				AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());
	        
	        lightsReduced = false;
	        if( AstroPixelProcessor.secondPassCheckBox.isSelected()) 
	        	{
	        	lightsReduced = true;
	        	}

	        hotColumnKappa = (double) AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(
       			AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());

	        writeInterpolated = false;
	        if( AstroPixelProcessor.skyMaskCheckBox.isSelected()) 
	        	{
	        	writeInterpolated = true;
	        	}
	        
	        hotPixelCorrectionKappa = (double) AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(
   				AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());

	        adaptivePedestal = false;
	        if( AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) 
	        	{
	        	adaptivePedestal = true;
	        	}
	        else adaptivePedestal = false;

	        if( AstroPixelProcessor.forceCfaBox.isSelected()) 
	        	{
	        	forceCfa = true;
	        	}
	        else forceCfa = false;
	        
	        JJ = false;

	        // set the string for the composition mode
	        compositionMode = AstroPixelProcessor.compositionModes[0];

	        //	Set the interpolation method
	        String interpolationMethod2 =
				AstroPixelProcessor.registeredInterpolationComboBox.getItemAt(
	    		AstroPixelProcessor.registeredInterpolationComboBox.getSelectedIndex());

	        // append the NUOS suffix except for the first two interpolation methods
	        String NuosSuffix = "";
	        // The suffix is empty unless the NUOS checkbox is selected.
	        if( AstroPixelProcessor.nuosCheckBox.isSelected()) NuosSuffix = "-NUOS";
		
	        // The first two resampling filter names never get the suffix; any other method does,
	        // so a method "M" with the box checked becomes "M-NUOS". Both equals calls run because
	        // | does not short-circuit.
	        if (interpolationMethod2.equals(AstroPixelProcessor.resamplingFilterNames[0]) |
        			interpolationMethod2.equals(AstroPixelProcessor.resamplingFilterNames[1])) 
	        	{
		        interpolationMethod = interpolationMethod2;
	        	}
	        else interpolationMethod = interpolationMethod2 + NuosSuffix;

	  		//	clear the cached composition
	  		AlignmentTask.cachedComposition = null;
	  		
	        // set the scale
	        scale = (AstroPixelProcessor.registeredScaleComboBox.getItemAt(
   				AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex())).floatValue();

	        LI = false;
	        scaleChanged = false;
	        pendingNote = null;
	        
	        projectionName = AstroPixelProcessor.projectionComboBox.getItemAt(
	    		AstroPixelProcessor.projectionComboBox.getSelectedIndex());
	        // These per-run fields are reset on every save so nothing carries over from an earlier
	        // run.
	        savedArgs = null;
	        defaultProjection = AstroPixelProcessor.projectionNames[0];
	    	pendingPath = null;
        
        	{
        	// initiate the progress bar 
        	progressMonitor = new ProgressDialog(
        			AstroPixelProcessor.mainFrame,
        			"4) REGISTER: Saving registered lights...",
        			"4) REGISTER: " + "Saving registered lights...",
        			true,
        			AstroPixelProcessor.progressIcon);
	        
	        // prompt for the directory while the default one is set
	        if (saveDirIsDefault) 
	        	{
	        	// This prompt runs only while the default directory flag is set; once a
	        	// non-default directory is chosen, later saves skip it because the flag is static.
	        	Object[] saveDirObjs = ImageSaverWorker.chooseSaveDirectory("saveRegisteredFramesSource");
	        	saveDirectory = (File) saveDirObjs[0];
	        	saveDirIsDefault = (boolean) saveDirObjs[1];
	       
	        	if (!saveDirIsDefault & saveDirectory != null) 
	        		{
					// update the button's tooltip to show the current directory
					AstroPixelProcessor.registeredFramesDirectoryButton.setToolTipText(
                		"<html>\r\n" +
                		"<table cellpadding=\"20\">\r\n" +
                		"<tr> \r\n" +
                		"<td width=\"500\" bgcolor=\"#404040\">  \r\n" +
                		"<font color=\"ccffff\">\r\n" +
                		"Current Save Directory:" +
                		"<br><br>" +
                		"<b>" +
                			saveDirectory +
                		"</b>" + 
                		"<br><br>" +
	                 	"Click this button to choose where to save" +
	                 	" the registered frames." +
                	 	"<br><br>" +
                	 	"</font>\r\n" +
                	 	"</td> \r\n" +
                	 	"</tr>\r\n" +
                	 	"</table>\r\n" +
                	 	"</html>");
	        		} 
	        	}

	        // With no frame table, hasLightFrames becomes false and allLightsRegistered keeps the
	        // value it had before.
	        if (MainWindow.frameTable == null) hasLightFrames = false;
	        	
        	else 
	        	{
	        	// Array clone is shallow: the outer array is new, but its rows are the table's own
	        	// row arrays.
	        	Object[][] aa1 = MainWindow.frameTable.clone();
	        	allLightsRegistered = true;
	        	hasLightFrames = false;
        	
	        	for (int i=0; i<aa1.length; i++) 
		        	{
		        	// Column 0 holds the selected flag and column 1 the type text; a selected row
		        	// whose type contains the first frame type counts as a light, and it counts as
		        	// registered only if the text also contains " REG".
		        	if (((String) aa1[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && 
		        			(boolean) aa1[i][0])
		        		{
		        		hasLightFrames = true;
		         		if (!((String) aa1[i][1]).contains(" REG")) allLightsRegistered = false;
		        		}
		        	}
	        	
		        //	No light frames...inform the user
		        if (!hasLightFrames)
		           	{
		           	// create the text area for the warning
		            JTextArea textArea = new JTextArea();
		            // The warning text sits in a read-only, dark text area styled like the
		            // tooltips and is shown in a modal warning dialog.
		            textArea.setEditable(false);
		            textArea.setFont(AstroPixelProcessor.dialogFont);
		            textArea.setBackground(Color.DARK_GRAY);
		            textArea.setForeground(new Color(204,255,255));
					textArea.append(System.lineSeparator() + System.lineSeparator());
					textArea.append("No light frames are available, so I can't " +
						"save any registered frames");
		            textArea.append(System.lineSeparator() + System.lineSeparator());
		            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
		                textArea,
		                "No lights available", 
		                JOptionPane.WARNING_MESSAGE,
		                AstroPixelProcessor.warningIcon);
			
				   	// Dropping the references lets the cloned table and the text area be garbage
				   	// collected.
				   	aa1 = null;
		           	textArea = null;
		           	}
		        
		        //	Make sure to register all light frames
		        if (!allLightsRegistered)
		           	{
		           	// create the text area for the warning
		            JTextArea textArea = new JTextArea();
		            textArea.setEditable(false);
		            textArea.setFont(AstroPixelProcessor.dialogFont);
		            textArea.setBackground(Color.DARK_GRAY);
		            textArea.setForeground(new Color(204,255,255));
					textArea.append(System.lineSeparator() + System.lineSeparator());
					textArea.append("Please register all light frames " +
						"before saving the registered frames");
		            textArea.append(System.lineSeparator() + System.lineSeparator());
		            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
		                textArea,
		                "Register all lights", 
		                JOptionPane.WARNING_MESSAGE,
		                AstroPixelProcessor.warningIcon);
			
				   	aa1 = null;
		           	textArea = null;
		           	}

		        // The clone reference is cleared whether or not a warning was shown.
		        aa1 = null;
	        	} 

        	// log the save settings
        	ConsolePanel.writeLine(
        		"4) REGISTER: saving registered frames with settings:" +
        		System.lineSeparator() +
        		"4) REGISTER: saving registered frames: compostion mode: " +
        		compositionMode +
        		System.lineSeparator() +
        		"4) REGISTER: saving registered frames: interpolation method: " +
        		interpolationMethod +
        		System.lineSeparator() +
        		"4) REGISTER: saving registered frames: scale: " +
        		scale +
        		System.lineSeparator() +
        		"4) REGISTER: saving registered frames: projection: " +
        		projectionName);
        	
        	//	start the worker that saves the registered frames
			mt = new RegistrationSaveWorker(this);
			mt.addPropertyChangeListener(this);
        	// The worker runs on the primary executor, not on the event thread, so the interface
        	// stays responsive while it saves.
        	AstroPixelProcessor.primaryExecutor.submit(mt);        	
        	}
	    	
	    	
	    	
	    	}	    	
        }
	
	}
