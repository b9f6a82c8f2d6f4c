/*
 * Starts the normalize stage when it receives the "fixNormalization" action. The handler resets
 * the stage flags of the calibration, star analysis and registration panels and copies the current
 * UI control values into this panel's fields. It then scans the frame table for selected lights
 * and opens a progress dialog. Finally it submits a NormalizationWorker, which is given this
 * panel, to the primary executor. propertyChange connects that worker to the dialog: it forwards
 * progress, cancels the worker when the dialog is cancelled and closes the dialog once the worker
 * is done.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.starAnalysis.StarAnalysisPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public class NormalizationPanel extends JPanel implements ActionListener,PropertyChangeListener 
{	
	private static final long serialVersionUID = 1L;
	
        /**
         * A new dialog is created for each run before the worker is submitted, so progress events
         * always find it set.
         */
        ProgressDialog progressMonitor;

	/**
	 * Both override flags are set back to false at the start of every normalize run.
	 */
	public static boolean overrideA = false;
	public static boolean overrideB = false;
	
	boolean useBiasFrames;
        boolean lightsLoaded;
        double blackPoint;
        double whitePoint;
	double midpoint;
        boolean removeOutliers;
        boolean useSigmaClip;
        String normalizationMethod;
        String interpolationMode; 
        boolean useSmoothing;
	String projection;
        String projectionFilter;
        boolean useCosmetic;
        protected boolean keepOriginal;
        boolean useBias;
	boolean useDarkFrame;
        boolean useFlat;
        double kernelSize;
        boolean useAverage;
        double sigma;
	boolean useMedian;
        double threshold;

        String projectionName;
        /**
         * Starts at 1 and is reset only in the advanced mode; any other mode keeps the value from
         * an earlier run.
         */
        double scaleFactor = 1;        
        String projectionParameterA;
        String projectionLabel;
        boolean useDistortion;
        double distortionStrength;
        
        public static boolean debugA = false;
        
        public static boolean debugB = false;
	
	/**
	 * Replaced on each run, and propertyChange queries it to decide whether to cancel the worker
	 * or close the dialog.
	 */
	public NormalizationWorker normalizationTask;
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Only progress events are handled; every other property change is ignored.
		if ("progress" == evt.getPropertyName()) 
		{	                           	    
		    int progress = (Integer) evt.getNewValue();
	            
                    progressMonitor.setProgress(progress);	           
		    // For example, a progress of 42 shows "Completed 42% ".
		    String message = String.format("Completed %d%% \n", progress);	           
		    progressMonitor.setStatus(message);
                    
                    NormalizationWorker snw = null;
	            
	            // A cancelled dialog takes precedence: the worker is cancelled, and the dialog is
	            // closed only when the worker finished and the dialog was not cancelled.
	            if (progressMonitor.isCancelled()|| normalizationTask.isDone()) 
	            {
	              if (progressMonitor.isCancelled()) 	         
	                   normalizationTask.cancel(true);                    
	              
	              else if (normalizationTask.isDone()) 
	                   progressMonitor.close();        
	            }
		}
	}
	
	@Override
    public void actionPerformed(ActionEvent e)
    {
        // No other action command is handled.
        if ("fixNormalization".equals(e.getActionCommand()))
        {
        	CalibrationPanel.calibrationReady = true;
        	CalibrationPanel.calibrationCancelled = false; 
        	StarAnalysisPanel.skipRegistration = true;
        	StarAnalysisPanel.analysisFailed = false;
        	RegistrationPanel.registrationStarted = true;
        	RegistrationPanel.registrationFailed = false;
        	
        	NormalizationPanel.overrideA = false;
        	NormalizationPanel.overrideB = false;
        	
            MainWindow.setStatus(new String("5) NORMALIZE"));
            MainWindow.resetProgress();
            
            // The flag is taken from the return value of setBusyState.
            useBiasFrames = BusyStateSwitcher.setBusyState(false, false, false, true, true);

            MainWindow.pendingSelection = null;
            ImageNormalizer.neutralizationAllowed = true;
            
            // Slider values divided by 1000
            blackPoint = MainWindow.rgbSliderPanel.redSlider.getValue() / 1000.0;
            // Each slider value is divided by 1000; for example, 250 becomes 0.25.
            whitePoint = MainWindow.rgbSliderPanel.greenSlider.getValue() / 1000.0;
            midpoint = MainWindow.rgbSliderPanel.blueSlider.getValue() / 1000.0;
                        
            // Job: Remove Outliers
            if(AstroPixelProcessor.cameraWhiteBalanceBox.isSelected())
                removeOutliers = true;
            else removeOutliers = false;
            
            // Job: Sigma Clipping
            if(AstroPixelProcessor.sigmaClipBox.isSelected()) 
                useSigmaClip = true;
            else useSigmaClip = false;
            
            // demosaic algorithm
            normalizationMethod = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            // Modes 17 to 22 are mapped onto mode 10.
            if (normalizationMethod.equals(DemosaicWorker.demosaicModes[17])||normalizationMethod.equals(DemosaicWorker.demosaicModes[18])||
                normalizationMethod.equals(DemosaicWorker.demosaicModes[19])||normalizationMethod.equals(DemosaicWorker.demosaicModes[20])||
                normalizationMethod.equals(DemosaicWorker.demosaicModes[21])||normalizationMethod.equals(DemosaicWorker.demosaicModes[22]))
                    normalizationMethod = DemosaicWorker.demosaicModes[10];
        
            // Like the other combo box reads here, this takes the selected item through its index.
            interpolationMode = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            
            useFlat = false;
            if(AstroPixelProcessor.useFlatBox.isSelected())
                useFlat = true;
            
            // The selected combo box item is unboxed into a double.
            kernelSize = AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());
            useAverage = false;
            if(AstroPixelProcessor.useAverageBox.isSelected())
                useAverage = true;
                        
            sigma = AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());
            
            useMedian = false;
            if(AstroPixelProcessor.useMedianBox.isSelected())
                useMedian = true;
            
            threshold = AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());
            
            useDarkFrame = false;
            if(AstroPixelProcessor.adaptivePedestalCheckBox.isSelected())
                useDarkFrame = true;
            else useDarkFrame = false;

            if (AstroPixelProcessor.forceCfaBox.isSelected()) 
                useSmoothing = true;
            else useSmoothing = false;
            
            projectionName = AstroPixelProcessor.normalizationModeComboBox.getItemAt(AstroPixelProcessor.normalizationModeComboBox.getSelectedIndex());
            projection = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
            
            // Both flags are fixed to false on every run, whatever the controls show.
            useCosmetic = false;
            useBias = false;
                        
            if (AstroPixelProcessor.keepOriginalBox.isSelected()) 
                keepOriginal = true;
            else keepOriginal = false;
            
            projectionFilter = AstroPixelProcessor.scaleMethodComboBox.getItemAt(AstroPixelProcessor.scaleMethodComboBox.getSelectedIndex());
             
            if (AstroPixelProcessor.debugBBox.isSelected())
                debugB = true;
            else debugB = false;           
    
            // Defaults for the advanced normalization mode.
            if (projectionName.equals(AstroPixelProcessor.normalizationModes[1])) 
            {
                // Set only in the advanced mode. The regular mode keeps the values from an earlier
                // run, a scale of 1 before any.
                scaleFactor = 1;
                projectionLabel = "Sinusoidal";
                projectionParameterA = AstroPixelProcessor.projectionNames[0];
                useDistortion = false;
                distortionStrength = 0;
            }
 
            // The cached composition is cleared so this run does not reuse one from earlier.
            AlignmentTask.cachedComposition = null;
            
            // Check for loaded lights.
            lightsLoaded = false;
            boolean registered = true;
            // With no frame table, lightsLoaded stays false and the warning below is shown.
            if (MainWindow.frameTable != null)
            {
                for (int i = 0; i < MainWindow.frameTable.length; i++)
                {
                    // Column 1 holds the frame type text and column 0 holds the selection flag;
                    // only selected rows of type frameTypes[0] count as lights.
                    if ((((String) MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0])))
                    {
                        if ((Boolean) MainWindow.frameTable[i][0])
                        {
                            lightsLoaded = true;
                            // If a light is not registered, flag.
                            if (!(((String) MainWindow.frameTable[i][1])).contains(" REG") || 
                                (((String) MainWindow.frameTable[i][14])).contains("not selected"))  
                                    registered = false;
                        }
                    }
                }
            }     
	            
            // Report to user if no lights detected.
            if(!lightsLoaded) 
                new WarningDialog().showTextWarning("No lights available yet...", AstroPixelProcessor.noLightsLoadedYet);
            
            // If any selected light is not registered, click the button once.
            if (lightsLoaded && registered == false) 
            {
                // The button is enabled only for the duration of doClick so that its listeners
                // fire, then it is disabled again.
                AstroPixelProcessor.normalizeButton.setEnabled(true);
                AstroPixelProcessor.normalizeButton.doClick();
                AstroPixelProcessor.normalizeButton.setEnabled(false);
            }
                     	
            progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "5) NORMALIZE: normalizing lights...", "5) NORMALIZE: normalizing lights...", true, AstroPixelProcessor.progressIcon);
      	 
            normalizationTask = new NormalizationWorker(this);
            // The listener is attached before the submit, so no progress event from the worker is
            // missed.
            normalizationTask.addPropertyChangeListener(this);
            AstroPixelProcessor.primaryExecutor.submit(normalizationTask);
        }
    }
}
