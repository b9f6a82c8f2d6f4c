/*
 * Brings the enabled state, and some selections, of the main window's shared static Swing controls
 * into line with the checkboxes and combo boxes that govern them. All state lives in static fields
 * of AstroPixelProcessor, so this code holds nothing of its own. It reads the five model choices
 * first and resets a section's value combo where modelOptions[2] is chosen. It then derives one
 * enable flag per section, and handles the lock, advanced, extras and enhancement groups in turn.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Purely static logic that reads and writes the controls other code shows on screen.
 */
public class ControlStates {

	/**
	 * Recomputes every dependent control in one pass, so it can be called after any change without
	 * tracking which control moved. Every combo box read here must hold a selected item, because
	 * each chosen string is compared with equals and a missing item would throw.
	 */
	public static void updateControlStates() {
		
		// Each of these three checkboxes gates only its own option; each if/else is equivalent to
		// setEnabled(isSelected()).
		if (AstroPixelProcessor.luminanceCheckBox.isSelected()) {
			AstroPixelProcessor.luminanceOption.setEnabled(true);
		} else {
			AstroPixelProcessor.luminanceOption.setEnabled(false);
		}
		
		if (AstroPixelProcessor.monoCheckBox.isSelected()) {
			AstroPixelProcessor.monoOption.setEnabled(true);
		} else {
			AstroPixelProcessor.monoOption.setEnabled(false);
		}
		
		if (AstroPixelProcessor.redCheckBox.isSelected()) {
			AstroPixelProcessor.redOption.setEnabled(true);
		} else {
			AstroPixelProcessor.redOption.setEnabled(false);
		}
		
		// The model choices are read up front as strings, so later checks compare by value against
		// entries of modelOptions; selectedIndex is reused for each read.
		int selectedIndex = AstroPixelProcessor.distortionCorrectionModelComboBox.getSelectedIndex();
		String distortionCorrectionModel = AstroPixelProcessor.distortionCorrectionModelComboBox.getItemAt(selectedIndex);
		
		selectedIndex = AstroPixelProcessor.fineTuneModelComboBox.getSelectedIndex();
		String fineTuneModel = AstroPixelProcessor.fineTuneModelComboBox.getItemAt(selectedIndex);
		
		selectedIndex = AstroPixelProcessor.starAlignmentModelComboBox.getSelectedIndex();
		String starAlignmentModel = AstroPixelProcessor.starAlignmentModelComboBox.getItemAt(selectedIndex);
		
		selectedIndex = AstroPixelProcessor.backgroundCorrectionModelComboBox.getSelectedIndex();
		String backgroundCorrectionModel = AstroPixelProcessor.backgroundCorrectionModelComboBox.getItemAt(selectedIndex);
		
		selectedIndex = AstroPixelProcessor.lowPassFilterComboBox.getSelectedIndex();
		String lowPassFilter = AstroPixelProcessor.lowPassFilterComboBox.getItemAt(selectedIndex);
		
		// Choosing modelOptions[2] for a model forces that section's value combo back to its first
		// entry. The section stays enabled unless its own model is modelOptions[3] or the
		// distortion correction model is modelOptions[2].
		if (distortionCorrectionModel.equals(AstroPixelProcessor.modelOptions[2])) {
			AstroPixelProcessor.distortionCorrectionComboBox.setSelectedIndex(0);
		}
		if (fineTuneModel.equals(AstroPixelProcessor.modelOptions[2])) {
			AstroPixelProcessor.fineTuneComboBox.setSelectedIndex(0);
		}
		if (starAlignmentModel.equals(AstroPixelProcessor.modelOptions[2])) {
			AstroPixelProcessor.starAlignmentComboBox.setSelectedIndex(0);
		}
		if (backgroundCorrectionModel.equals(AstroPixelProcessor.modelOptions[2])) {
			AstroPixelProcessor.backgroundCorrectionComboBox.setSelectedIndex(0);
		}
				
		// Each section's flag is true only when its own model is not modelOptions[3] and the
		// distortion correction model is not modelOptions[2]. So choosing modelOptions[2] for
		// distortion correction turns all five sections off at once, whatever their own models
		// are.
		boolean isEnabledCC1 = (!distortionCorrectionModel.equals(AstroPixelProcessor.modelOptions[3]) && 
				!distortionCorrectionModel.equals(AstroPixelProcessor.modelOptions[2]));

		AstroPixelProcessor.distortionCorrectionComboBox.setEnabled(isEnabledCC1);
		AstroPixelProcessor.distortionCorrectionLabel.setEnabled(isEnabledCC1);
		AstroPixelProcessor.distortionCorrectionField.setEnabled(isEnabledCC1);
		
		boolean isEnabledFT = (!fineTuneModel.equals(AstroPixelProcessor.modelOptions[3]) && 
				!distortionCorrectionModel.equals(AstroPixelProcessor.modelOptions[2]));

		AstroPixelProcessor.fineTuneComboBox.setEnabled(isEnabledFT);
		AstroPixelProcessor.fineTuneLabel.setEnabled(isEnabledFT);
		AstroPixelProcessor.fineTuneField.setEnabled(isEnabledFT);
		
		boolean isEnabledSA = (!starAlignmentModel.equals(AstroPixelProcessor.modelOptions[3]) && 
				!distortionCorrectionModel.equals(AstroPixelProcessor.modelOptions[2]));

		AstroPixelProcessor.starAlignmentComboBox.setEnabled(isEnabledSA);
		AstroPixelProcessor.starAlignmentLabel.setEnabled(isEnabledSA);
		AstroPixelProcessor.starAlignmentField.setEnabled(isEnabledSA);	
		
		// Background correction has two extra controls that follow the same flag.
		boolean isEnabledBC = (!backgroundCorrectionModel.equals(AstroPixelProcessor.modelOptions[3]) && 
				!distortionCorrectionModel.equals(AstroPixelProcessor.modelOptions[2]));

		AstroPixelProcessor.backgroundCorrectionComboBox.setEnabled(isEnabledBC);
		AstroPixelProcessor.backgroundCorrectionLabel.setEnabled(isEnabledBC);
		AstroPixelProcessor.backgroundCorrectionField.setEnabled(isEnabledBC);
		AstroPixelProcessor.backgroundCorrectionExtraLabel.setEnabled(isEnabledBC);
		AstroPixelProcessor.backgroundCorrectionExtraField.setEnabled(isEnabledBC);
		
		// Only the low-pass filter's label and field follow this flag; lowPassFilterComboBox
		// itself is not touched here, so its value can still be changed.
		boolean isEnabledLPF =
				(!lowPassFilter.equals(AstroPixelProcessor.modelOptions[3]) && 
				!distortionCorrectionModel.equals(AstroPixelProcessor.modelOptions[2]));
		
		AstroPixelProcessor.lowPassFilterLabel.setEnabled(isEnabledLPF);
		AstroPixelProcessor.lowPassFilterField.setEnabled(isEnabledLPF);
		
		// Locking settings disables the lockable label, field and checkbox together.
		AstroPixelProcessor.lockableLabel.setEnabled(!AstroPixelProcessor.lockSettingsCheckBox.isSelected());	
		AstroPixelProcessor.lockableField.setEnabled(!AstroPixelProcessor.lockSettingsCheckBox.isSelected());

		// The checkbox's enabled state must be set before the test below reads it back. Its option
		// is enabled only when settings are unlocked and the checkbox is selected.
		AstroPixelProcessor.lockableCheckBox.setEnabled(!AstroPixelProcessor.lockSettingsCheckBox.isSelected());
		if (AstroPixelProcessor.lockableCheckBox.isEnabled()) {
			AstroPixelProcessor.lockableCheckBoxOption.setEnabled(AstroPixelProcessor.lockableCheckBox.isSelected());
		} else {
			AstroPixelProcessor.lockableCheckBoxOption.setEnabled(false);
		}
		// The disable checkbox is inverted: when it is selected, the advanced group is switched
		// off.
		setAdvancedEnabled(!AstroPixelProcessor.disableAdvancedCheckBox.isSelected()); 	
		
		// Extras follow the same inverted rule across four controls.
		AstroPixelProcessor.extrasLabel.setEnabled(!AstroPixelProcessor.disableExtrasCheckBox.isSelected());
		AstroPixelProcessor.extrasField.setEnabled(!AstroPixelProcessor.disableExtrasCheckBox.isSelected());
		AstroPixelProcessor.extrasOption.setEnabled(!AstroPixelProcessor.disableExtrasCheckBox.isSelected());	
		AstroPixelProcessor.extrasCheckBox.setEnabled(!AstroPixelProcessor.disableExtrasCheckBox.isSelected());

		// The enhance setting picks one of three cases: modelOptions[2], modelOptions[3], or any
		// other entry.
		selectedIndex = AstroPixelProcessor.enhanceSettingComboBox.getSelectedIndex();
		String enhanceSetting  = AstroPixelProcessor.enhanceSettingComboBox.getItemAt(selectedIndex);
		
		// the enhancement controls stay disabled while modelOptions[2] or modelOptions[3] is chosen
		if (enhanceSetting.equals(AstroPixelProcessor.modelOptions[3]) ||
			enhanceSetting.equals(AstroPixelProcessor.modelOptions[2])) {
			
			// modelOptions[2] also resets the image type and enhance mode to their first entries
			// and locks enhance mode. modelOptions[3] leaves enhance mode usable while the rest of
			// the group is disabled.
			if (enhanceSetting.equals(AstroPixelProcessor.modelOptions[2])) {
				AstroPixelProcessor.dsImageTypeComboBox.setSelectedIndex(0);
				AstroPixelProcessor.enhanceModeComboBox.setSelectedIndex(0);
				AstroPixelProcessor.enhanceModeComboBox.setEnabled(false);
				AstroPixelProcessor.enhanceModeLabel.setEnabled(false);
				AstroPixelProcessor.enhanceModeField.setEnabled(false);
			} else {
				AstroPixelProcessor.enhanceModeComboBox.setEnabled(true);
				AstroPixelProcessor.enhanceModeLabel.setEnabled(true);
				AstroPixelProcessor.enhanceModeField.setEnabled(true);
			}
			
			AstroPixelProcessor.enhanceLabel.setEnabled(false);
			AstroPixelProcessor.dsImageTypeOption.setEnabled(false);
			
			AstroPixelProcessor.dsImageTypeComboBox.setEnabled(false);
			AstroPixelProcessor.enhanceField.setEnabled(false);
			AstroPixelProcessor.enhanceOption.setEnabled(false);
			AstroPixelProcessor.enhanceCheckBox.setEnabled(false);
		} else {
			// For any other setting the whole enhancement group is enabled.
			AstroPixelProcessor.enhanceLabel.setEnabled(true);
			
			selectedIndex = AstroPixelProcessor.dsImageTypeComboBox.getSelectedIndex();
			String dsImageType  = AstroPixelProcessor.dsImageTypeComboBox.getItemAt(selectedIndex);
			
			// The image type option is usable only when the chosen type differs from
			// dsImageTypes[0]. dsImageTypeComboBox must hold a selection for this equals call.
			AstroPixelProcessor.dsImageTypeOption.setEnabled(!dsImageType.equals(AstroPixelProcessor.dsImageTypes[0]));
			AstroPixelProcessor.dsImageTypeComboBox.setEnabled(true);
			AstroPixelProcessor.enhanceField.setEnabled(true);
			AstroPixelProcessor.enhanceOption.setEnabled(true);
			AstroPixelProcessor.enhanceCheckBox.setEnabled(true);
			
			AstroPixelProcessor.enhanceModeComboBox.setEnabled(true);
			AstroPixelProcessor.enhanceModeLabel.setEnabled(true);
			AstroPixelProcessor.enhanceModeField.setEnabled(true);
		}
		
	}

	/**
	 * Switches the advanced group's five controls on or off together.
	 */
	private static void setAdvancedEnabled(boolean isEnabled) {
		AstroPixelProcessor.advancedLabel.setEnabled(isEnabled);
		AstroPixelProcessor.advancedField.setEnabled(isEnabled);
		AstroPixelProcessor.advancedCheckBox.setEnabled(isEnabled);
		AstroPixelProcessor.advancedComboBoxLabel.setEnabled(isEnabled);
		AstroPixelProcessor.advancedComboBox.setEnabled(isEnabled);
		// Re-selecting the current index leaves the choice unchanged, but JComboBox still notifies
		// its action listeners.
		AstroPixelProcessor.advancedComboBox.setSelectedIndex(AstroPixelProcessor.advancedComboBox.getSelectedIndex());
	}
	
}
