package com.dalrivio.astropixelprocessor;

import com.dalrivio.exceptionHandlers.ItemNotFoundException;
import com.dalrivio.tools.ComboBoxTools;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Copies the state of the Tab3, Tab4 and Tab5 controls into one Preferences node per tab. Combo
 * boxes are stored by their position in the list, not by their value. Inserting, removing or
 * reordering items in one of those combo boxes therefore makes a stored index point at a different
 * item in the next session.
 */
public class PreferenceSaver {

	/**
	 * Put in front of every LogWriter line in this class, so all preference save messages can be
	 * found by one prefix.
	 */
	public static String logPrefix = "USER PREFERENCES : ";

	// the Tab3 preferences
	private static final Preferences tab3Prefs = appPrefs.node("Tab3");
	
	/**
	 * node creates the child node under appPrefs if it does not exist yet. Giving each tab its own
	 * node lets two tabs use the same key name without colliding.
	 */
	private static final Preferences tab4Prefs = appPrefs.node("Tab4");

	private static final Preferences tab5Node = appPrefs.node("Tab5");
	
		private static int defaultFrameListY;
		
		private static Boolean defaultMasterDarkRejectionMap;
		private static Boolean masterDarkRejectionMap;

		private static Boolean defaultMasterFlatRejectionMap;
		
	// preference keys, Tab3
		private static String disableStarAnalysisActive = "disable.staranalysis.active";

		/**
		 * Each key string is the name its value is stored under. Changing a string leaves any
		 * value already saved under the old name unread. A key only has to be unique within its
		 * own tab node, not across tabs.
		 */
		private static String cosmicRayNoiseReducerActive = "cosmicray.noisereducer.active";

		// this key holds the index of the selected item
		private static String lowerLimitAreaSizeIndex = "lowerlimit.areasize.index";

		private static String automaticStarsTargetActive = "automatic.starstarget.active";

		private static String automaticStarNumberIndex = "automatic.starnumber.index";
		
	// preference keys, Tab4
		private static String disableRegistrationActive = "disable.registration.active";

		private static String patternRecognitionDescriptorsKey = "pattern.recognitionsdescr.index";
		
		private static String useDynamicDistortionActive = "use.dynamicdistortion.active";
		
		private static String registrationModeIndex2 = "registration.mode.index";
		
		private static String registrationModelIndex2 = "registration.model.index";
		
		private static String projectionMethodIndex = "projection.method.index";
		
		private static String registeredFramesScaleIndex = "registered.framesscale.index";
		
		// also used for the interpolation method in Tab5
		private static String interpolationMethodIndex2 = "interpolation.method.index";
		
		private static String noUnderOvershootActive = "no.underovershoot.active";
		
	// preference keys, Tab5
		private static String disableNormalizationActive = "disable.normalization.active";
		
		private static String normalizationModeIndex2 = "normalization.mode.index";
		
		private static String normalizationMethodIndex2 = "normalization.method.index";
		
		private static String normalizationScaleIndex2 = "normalization.scale.index";
		
		private static String neutralizeBackgroundActive = "neutralize.background.active";
		
		private static String saveNormalizedFramesScaleIndex = "savenormalized.framesscale.index";
		
		private static String normalizationUnderOvershootActive = "normalization.underovershoot.active";
		
		private static String applyRegistrationKey = "apply.registration.active";
	
	/**
	 * Only flush failures are reported through this logger; the result of each individual setting
	 * goes to LogWriter.
	 */
	private static final Logger logger = Logger.getLogger(PreferenceSaver.class.getName());
	


	/**
	 * Stores the Tab3 checkboxes as booleans and the lower limit area size and maximum star target
	 * selections as indices, then flushes the Tab3 node. A setting whose put fails keeps its
	 * earlier stored value while the others are still written.
	 */
	public static void saveTabThree() {

        // Retrieve values from GUI components
        Object lowerLimitAreaSizeValue = AstroPixelProcessor.lowerLimitAreaSizeComboBox.getSelectedItem();
        // getSelectedItem gives null when nothing is selected. null fails every instanceof test
        // below, so that setting is skipped without a log line, and the index saved in an earlier
        // session stays in place.
        Object maximumStarTargetValue = AstroPixelProcessor.maximumStarTargetComboBox.getSelectedItem();

        try {
            // Each put sits in its own try, so a rejected value does not stop the settings after
            // it. Preferences throws IllegalArgumentException for a key or value that is too long,
            // and IllegalStateException once the node has been removed. A NullPointerException
            // from a null key is not caught here.
            tab3Prefs.putBoolean(disableStarAnalysisActive, AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the skip star analysis checkbox value: " + AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the skip star analysis checkbox value: " + AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        try {
            tab3Prefs.putBoolean(cosmicRayNoiseReducerActive, AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the cosmic ray reducer checkbox value: " + AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
        	LogWriter.writeLine(logPrefix + " we could NOT save the cosmic ray reducer checkbox value: " + AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        // Check if the item is an Integer before casting
        if (lowerLimitAreaSizeValue instanceof Integer) {
            try {
            	// If findIndex throws ItemNotFoundException, putInt is never reached, so the
            	// previously stored index for this key is left as it was.
            	int indexLowerLimitArea = ComboBoxTools.findIndex(AstroPixelProcessor.lowerLimitAreaSizeComboBox, (Integer) lowerLimitAreaSizeValue);
                tab3Prefs.putInt(lowerLimitAreaSizeIndex, indexLowerLimitArea);
                
                LogWriter.writeLine(logPrefix + " the lower limit areasize value: " + lowerLimitAreaSizeValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
            	LogWriter.writeLine(logPrefix + " we could NOT save the lower limit areasize value: " + lowerLimitAreaSizeValue + " for a next Astro Pixel Processor session.");
            }
        }

            try {
                tab3Prefs.putBoolean(automaticStarsTargetActive, AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected());
                LogWriter.writeLine(logPrefix + " the automatic stars target checkbox value: " + AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the automatic stars target checkbox value: " + AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
            }
        

        // Check if the item is an Integer before casting
        if (maximumStarTargetValue instanceof Integer) {
            try {
            	int indexMaximumStarTarget = ComboBoxTools.findIndex(AstroPixelProcessor.maximumStarTargetComboBox, (Integer) maximumStarTargetValue);
            	
                tab3Prefs.putInt(automaticStarNumberIndex, indexMaximumStarTarget);
                
                LogWriter.writeLine(logPrefix + " the maximum star detection target value: " + maximumStarTargetValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the maximum star detection target value: " + maximumStarTargetValue + " for a next Astro Pixel Processor session.");
            }
        }
		try {
			// Only Tab3 is flushed here. The other tab nodes are flushed by their own save
			// methods.
			tab3Prefs.flush();
		} catch (BackingStoreException e) {
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabThree" + e);
		}
	}
	
	
	/**
	 * Stores the Tab4 checkboxes as booleans and the six registration combo box selections as
	 * indices in the Tab4 node, then flushes that node. Each setting succeeds or fails on its own.
	 */
	public static void saveTabFour() {
        
        // Retrieve values from GUI components
        Object patternRecognitionDescriptorsValue = AstroPixelProcessor.patternRecognitionDescriptorsComboBox.getSelectedItem();
        
        Object registrationModeValue = AstroPixelProcessor.registrationModeComboBox.getSelectedItem();
        Object registrationModelValue = AstroPixelProcessor.registrationModelComboBox.getSelectedItem();
        Object projectionMethodValue = AstroPixelProcessor.projectionMethodComboBox.getSelectedItem();
        Object saveRegisteredFramesScaleValue = AstroPixelProcessor.saveRegisteredFramesScaleComboBox.getSelectedItem();
        Object registerInterpolationMethodValue = AstroPixelProcessor.registerInterpolationMethodComboBox.getSelectedItem();
        
        
        try {
            tab4Prefs.putBoolean(disableRegistrationActive, AstroPixelProcessor.disableRegistrationCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the disable registration checkbox value: " + AstroPixelProcessor.disableRegistrationCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the disable registration checkbox value: " + AstroPixelProcessor.disableRegistrationCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        
     // Check if the item is an String before casting
        if (patternRecognitionDescriptorsValue instanceof String) {
            try {
            	int indexPatternRecognitionDescriptors = ComboBoxTools.findIndex(AstroPixelProcessor.patternRecognitionDescriptorsComboBox, (String) patternRecognitionDescriptorsValue);
            	
                tab4Prefs.putInt(patternRecognitionDescriptorsKey, indexPatternRecognitionDescriptors);
                
                // The log line prints the selected item itself, while the value put under the key
                // is that item's position in the combo box.
                LogWriter.writeLine(logPrefix + " the pattern recognition descriptors combobox index: " + patternRecognitionDescriptorsValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the pattern recognition descriptors combobox index: " + patternRecognitionDescriptorsValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab4Prefs.putBoolean(useDynamicDistortionActive, AstroPixelProcessor.useDynamicDistortionCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the use dynamic distortion checkbox value: " + AstroPixelProcessor.useDynamicDistortionCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the use dynamic distortion checkbox value: " + AstroPixelProcessor.useDynamicDistortionCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        
        
     // Check if the item is an String before casting
        if (registrationModeValue instanceof String) {
            try {
            	// registrationModeValue passed the String test, so the cast cannot fail. The only
            	// failure left before the put is the item not being found in the list.
            	int indexregistrationMode = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModeComboBox, (String) registrationModeValue);
            	
            	 tab4Prefs.putInt(registrationModeIndex2, indexregistrationMode);
                
                LogWriter.writeLine(logPrefix + " the registration mode combobox index: " + registrationModeValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the registration mode combobox index: " + registrationModeValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        
     // Check if the item is an String before casting
        if (registrationModelValue instanceof String) {
            try {
            	int indexRegistrationModel = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModelComboBox, (String) registrationModelValue);
            	
                tab4Prefs.putInt(registrationModelIndex2, indexRegistrationModel);
                
                LogWriter.writeLine(logPrefix + " the registration model combobox index: " + registrationModelValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the registration model combobox index: " + registrationModelValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an String before casting
        if (projectionMethodValue instanceof String) {
            try {
            	int indexProjectionMethod = ComboBoxTools.findIndex(AstroPixelProcessor.projectionMethodComboBox, (String) projectionMethodValue);

                tab4Prefs.putInt(projectionMethodIndex, indexProjectionMethod);
                LogWriter.writeLine(logPrefix + " the projection method combobox index: " + projectionMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the projection method combobox index: " + projectionMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an Float before casting
        if (saveRegisteredFramesScaleValue instanceof Float) {
            // Only a Float item gets here. A scale held in the combo box as a Double or a String
            // fails the test above and is not saved at all.
            try {
            	int indexSavedRegisteredFramesScale  = ComboBoxTools.findIndex(AstroPixelProcessor.saveRegisteredFramesScaleComboBox, (Float) saveRegisteredFramesScaleValue);

                tab4Prefs.putInt(registeredFramesScaleIndex, indexSavedRegisteredFramesScale);
                
                LogWriter.writeLine(logPrefix + " the save registered frames scale combobox index: " + saveRegisteredFramesScaleValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the save registered frames scale combobox index: " + saveRegisteredFramesScaleValue + " for a next Astro Pixel Processor session.");
            }
        }
        
      // Check if the item is an String before casting
        if (registerInterpolationMethodValue instanceof String) {
            try {
            	int indexSaveInterpolationMethod  = ComboBoxTools.findIndex(AstroPixelProcessor.registerInterpolationMethodComboBox, (String) registerInterpolationMethodValue);

                tab4Prefs.putInt(interpolationMethodIndex2, indexSaveInterpolationMethod);
                LogWriter.writeLine(logPrefix + " the save register interpolation method combobox index: " + registerInterpolationMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the register interpolation method combobox index: " + registerInterpolationMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab4Prefs.putBoolean(noUnderOvershootActive, AstroPixelProcessor.registerNoUnderOvershootCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the register no under/overshoot checkbox value: " + AstroPixelProcessor.registerNoUnderOvershootCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the register no under/overshoot checkbox value: " + AstroPixelProcessor.registerNoUnderOvershootCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

		try {		
			tab4Prefs.flush();
		} catch (BackingStoreException e) {
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabFour" + e);
		}
	}
	
	/**
	 * Stores the Tab5 checkboxes as booleans and the five normalization combo box selections as
	 * indices in the Tab5 node, then flushes that node. Each setting succeeds or fails on its own.
	 */
	public static void saveTabFive() {
        // Retrieve values from GUI components
        Object normalizationModeValue = AstroPixelProcessor.normalizationModeComboBox.getSelectedItem();
        Object normalizationMethodValue = AstroPixelProcessor.normalizationMethodComboBox.getSelectedItem();
        Object normalizationScaleValue = AstroPixelProcessor.normalizationScaleComboBox.getSelectedItem();
        Object saveNormalizedFramesScaleValue = AstroPixelProcessor.saveNormalizedFramesScaleComboBox.getSelectedItem();
        Object normalizationInterpolationMethodValue = AstroPixelProcessor.interpolationMethodComboBox.getSelectedItem();
        
        try {
            tab5Node.putBoolean(disableNormalizationActive, AstroPixelProcessor.disableNormalizationCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the disable normalization checkbox value: " + AstroPixelProcessor.disableNormalizationCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the disable normalization checkbox value: " + AstroPixelProcessor.disableNormalizationCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
     // Check if the item is an String before casting
        if (normalizationModeValue instanceof String) {
            try {
            	int indexNormalizationMode = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationModeComboBox, (String) normalizationModeValue);
                tab5Node.putInt(normalizationModeIndex2, indexNormalizationMode);
                
                LogWriter.writeLine(logPrefix + " the normalization mode index: " + normalizationModeValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the normalization mode index: " + normalizationModeValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an String before casting
        if (normalizationMethodValue instanceof String) {
            try {
            	int indexNormalizationMethod = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationMethodComboBox, (String) normalizationMethodValue);
            	tab5Node.putInt(normalizationMethodIndex2, indexNormalizationMethod);
                
                LogWriter.writeLine(logPrefix + " the normalization method index: " + normalizationMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the normalization method index: " + normalizationMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        // Check if the item is an String before casting
        if (normalizationScaleValue instanceof String) {
            try {
            	int indexNormalizationScale = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationScaleComboBox, (String) normalizationScaleValue);

                tab5Node.putInt(normalizationScaleIndex2, indexNormalizationScale);
                
                LogWriter.writeLine(logPrefix + " the normalization scale index: " + normalizationScaleValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the normalization scale index: " + normalizationScaleValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab5Node.putBoolean(neutralizeBackgroundActive, AstroPixelProcessor.neutralizeBackgroundCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the neutralize background checkbox value: " + AstroPixelProcessor.neutralizeBackgroundCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the neutralize background checkbox value: " + AstroPixelProcessor.neutralizeBackgroundCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
     // Check if the item is an Float before casting
        if (saveNormalizedFramesScaleValue instanceof Float) {
            try {
            	int indexSaveNormalizedFramesScale  = ComboBoxTools.findIndex(AstroPixelProcessor.saveNormalizedFramesScaleComboBox, (Float) saveNormalizedFramesScaleValue);

                tab5Node.putInt(saveNormalizedFramesScaleIndex, indexSaveNormalizedFramesScale);
                
                LogWriter.writeLine(logPrefix + " the save normalized frames scale index: " + saveNormalizedFramesScaleValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the normalized frames scale index: " + saveNormalizedFramesScaleValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an String before casting
        if (normalizationInterpolationMethodValue instanceof String) {
            try {
            	int indexNormalizationInterpolationMethod = ComboBoxTools.findIndex(AstroPixelProcessor.interpolationMethodComboBox, (String) normalizationInterpolationMethodValue);

                // Tab4 writes this same key, but into its own node. The Tab4 and Tab5
                // interpolation choices are therefore stored independently, and neither save
                // overwrites the other.
                tab5Node.putInt(interpolationMethodIndex2, indexNormalizationInterpolationMethod);
                
                LogWriter.writeLine(logPrefix + " the interpolation method index: " + normalizationInterpolationMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                LogWriter.writeLine(logPrefix + " we could NOT save the interpolation method index: " + normalizationInterpolationMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab5Node.putBoolean(normalizationUnderOvershootActive, AstroPixelProcessor.normalizationNoUnderOvershootCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the normalization no under/overshoot checkbox value: " + AstroPixelProcessor.normalizationNoUnderOvershootCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the normalization no under/overshoot checkbox value: " + AstroPixelProcessor.normalizationNoUnderOvershootCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        try {
            // This checkbox is stored in the Tab5 node under its own key. It is separate from
            // disable.registration.active, which lives in the Tab4 node.
            tab5Node.putBoolean(applyRegistrationKey, AstroPixelProcessor.applyRegistrationCheckBox.isSelected());
            LogWriter.writeLine(logPrefix + " the apply registration checkbox value: " + AstroPixelProcessor.applyRegistrationCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogWriter.writeLine(logPrefix + " we could NOT save the apply registration checkbox value: " + AstroPixelProcessor.applyRegistrationCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

		// flush pushes this node's pending changes to the backing store. A BackingStoreException
		// is only logged and the method still returns normally, so callers get no sign that
		// writing to disk failed.
		try {		
			tab5Node.flush();
		} catch (BackingStoreException e) {
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabFive" + e);
		}
	}

}
