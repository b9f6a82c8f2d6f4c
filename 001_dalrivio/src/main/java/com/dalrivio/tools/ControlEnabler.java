/*
 * Works out which controls in the main window are enabled, using the current state of check boxes
 * and combo boxes kept as static fields on AstroPixelProcessor. Each combo selection is read once
 * as a string and compared with entries 2 and 3 of selectionOptions. Some dependent setting boxes
 * are reset to index 0 before whole groups are switched on or off. The class keeps no state of its
 * own, so the result depends only on the widgets at the moment of the call, apart from the index-0
 * resets it makes itself.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class ControlEnabler {
	
	/**
	 * Order matters: the setting boxes are reset before the enable flags are worked out. The
	 * exclusive option box is also enabled or disabled before its detail control reads
	 * isEnabled().
	 */
	public static void updateEnabledStates() {
		AstroPixelProcessor.firstToggledControl.setEnabled(AstroPixelProcessor.firstToggleCheckBox.isSelected());
		AstroPixelProcessor.secondToggledControl.setEnabled(AstroPixelProcessor.secondToggleCheckBox.isSelected());
		AstroPixelProcessor.thirdToggledControl.setEnabled(AstroPixelProcessor.thirdToggleCheckBox.isSelected());

		// Each selection is the item at the selected index cast to String, so every item in these
		// boxes must be a String or the cast throws ClassCastException.
		Object selectedObject=AstroPixelProcessor.fitComboBox.getItemAt(AstroPixelProcessor.fitComboBox.getSelectedIndex());
		String selectedStrgFit=(String)selectedObject;
		Object selectedObject2=AstroPixelProcessor.infComboBox.getItemAt(AstroPixelProcessor.infComboBox.getSelectedIndex());
		String selectedStrgInf=(String)selectedObject2;
		Object selectedObject3=AstroPixelProcessor.tqComboBox.getItemAt(AstroPixelProcessor.tqComboBox.getSelectedIndex());
		String selectedStrgTq=(String)selectedObject3;
		Object selectedObject4=AstroPixelProcessor.addComboBox.getItemAt(AstroPixelProcessor.addComboBox.getSelectedIndex());
		String selectedStrgAddd=(String)selectedObject4;
		Object selectedObject5=AstroPixelProcessor.transformationComboBox.getItemAt(AstroPixelProcessor.transformationComboBox.getSelectedIndex());
		String selectedStrgTransformationObj=(String)selectedObject5;
		
		// option 2 resets the dependent setting to its first entry
		if (selectedStrgFit.equals(AstroPixelProcessor.selectionOptions[2])) AstroPixelProcessor.fitSettingComboBox.setSelectedIndex(0);
		if (selectedStrgInf.equals(AstroPixelProcessor.selectionOptions[2])) AstroPixelProcessor.infSettingComboBox.setSelectedIndex(0);
		if (selectedStrgTq.equals(AstroPixelProcessor.selectionOptions[2])) AstroPixelProcessor.tqSettingComboBox.setSelectedIndex(0);
		if (selectedStrgAddd.equals(AstroPixelProcessor.selectionOptions[2])) AstroPixelProcessor.addSettingComboBox.setSelectedIndex(0);
		
		// The fit group is enabled only when fit is neither option 3 nor option 2. The
		// non-short-circuit & gives the same result as && here because both sides are plain
		// comparisons.
		boolean enableState = !selectedStrgFit.equals(AstroPixelProcessor.selectionOptions[3]) & !selectedStrgFit.equals(AstroPixelProcessor.selectionOptions[2]);
		
		AstroPixelProcessor.fitSettingComboBox.setEnabled(enableState);
		AstroPixelProcessor.fitFirstControl.setEnabled(enableState);
		AstroPixelProcessor.fitSecondControl.setEnabled(enableState);
		
		// This group and each group after it also tests the fit selection against option 2, not
		// its own. So setting fit to option 2 disables the inf, tq, add and transformation groups
		// as well.
		enableState = !selectedStrgInf.equals(AstroPixelProcessor.selectionOptions[3]) & !selectedStrgFit.equals(AstroPixelProcessor.selectionOptions[2]);
		
		AstroPixelProcessor.infSettingComboBox.setEnabled(enableState);
		AstroPixelProcessor.infFirstControl.setEnabled(enableState);
		AstroPixelProcessor.infSecondControl.setEnabled(enableState);
		
		enableState = !selectedStrgTq.equals(AstroPixelProcessor.selectionOptions[3]) & !selectedStrgFit.equals(AstroPixelProcessor.selectionOptions[2]);
		
		AstroPixelProcessor.tqSettingComboBox.setEnabled(enableState);
		AstroPixelProcessor.tqFirstControl.setEnabled(enableState);
		AstroPixelProcessor.tqSecondControl.setEnabled(enableState);
		
		enableState = !selectedStrgAddd.equals(AstroPixelProcessor.selectionOptions[3]) & !selectedStrgFit.equals(AstroPixelProcessor.selectionOptions[2]);
		AstroPixelProcessor.addSettingComboBox.setEnabled(enableState);
		AstroPixelProcessor.addFirstControl.setEnabled(enableState);
		AstroPixelProcessor.addSecondControl.setEnabled(enableState);
		AstroPixelProcessor.addThirdControl.setEnabled(enableState);
		AstroPixelProcessor.addFourthControl.setEnabled(enableState);
		
		// The transformation group has no setting box, so only its two controls follow the flag.
		enableState = !selectedStrgTransformationObj.equals(AstroPixelProcessor.selectionOptions[3]) & !selectedStrgFit.equals(AstroPixelProcessor.selectionOptions[2]);
		
		AstroPixelProcessor.transformationFirstControl.setEnabled(enableState);
		AstroPixelProcessor.transformationSecondControl.setEnabled(enableState);

		// Selecting the exclusive check box disables its two controls and the option check box.
		AstroPixelProcessor.exclusiveFirstControl.setEnabled(!AstroPixelProcessor.exclusiveCheckBox.isSelected());
		AstroPixelProcessor.exclusiveSecondControl.setEnabled(!AstroPixelProcessor.exclusiveCheckBox.isSelected());
		AstroPixelProcessor.exclusiveOptionCheckBox.setEnabled(!AstroPixelProcessor.exclusiveCheckBox.isSelected());
		
		// The detail control follows the option box only while that box is enabled, so a selected
		// but disabled option still leaves the detail off.
		if (AstroPixelProcessor.exclusiveOptionCheckBox.isEnabled())
			AstroPixelProcessor.exclusiveOptionDetailControl.setEnabled(AstroPixelProcessor.exclusiveOptionCheckBox.isSelected());
		else
			AstroPixelProcessor.exclusiveOptionDetailControl.setEnabled(false);
		
		// A selected groupDisableCheckBox turns the whole group off.
		setGroupEnabled(!AstroPixelProcessor.groupDisableCheckBox.isSelected());
		// A selected overrideCheckBox disables all four overridden controls.
		AstroPixelProcessor.overriddenFirstControl.setEnabled(!AstroPixelProcessor.overrideCheckBox.isSelected());
		AstroPixelProcessor.overriddenSecondControl.setEnabled(!AstroPixelProcessor.overrideCheckBox.isSelected());
		AstroPixelProcessor.overriddenThirdControl.setEnabled(!AstroPixelProcessor.overrideCheckBox.isSelected());
		AstroPixelProcessor.overriddenFourthControl.setEnabled(!AstroPixelProcessor.overrideCheckBox.isSelected());

		Object selectedObjectSharp=AstroPixelProcessor.sharpComboBox.getItemAt(AstroPixelProcessor.sharpComboBox.getSelectedIndex());
		String selectedStrgSharp=(String)selectedObjectSharp;

		// Options 2 and 3 both disable the sharpening and deconvolution controls. Only option 2
		// also resets the deconvolution type and sharp setting to index 0 and disables the setting
		// controls; option 3 keeps the setting controls on.
		if (selectedStrgSharp.equals(AstroPixelProcessor.selectionOptions[3]) || selectedStrgSharp.equals(AstroPixelProcessor.selectionOptions[2])){
			if (selectedStrgSharp.equals(AstroPixelProcessor.selectionOptions[2]))
			{
				AstroPixelProcessor.deconvTypeComboBox.setSelectedIndex(0);
				AstroPixelProcessor.sharpSettingComboBox.setSelectedIndex(0);
				AstroPixelProcessor.sharpSettingComboBox.setEnabled(false);
				AstroPixelProcessor.sharpSettingFirstControl.setEnabled(false);
				AstroPixelProcessor.sharpSettingSecondControl.setEnabled(false);
			}
			else
			{
				AstroPixelProcessor.sharpSettingComboBox.setEnabled(true);
				AstroPixelProcessor.sharpSettingFirstControl.setEnabled(true);
				AstroPixelProcessor.sharpSettingSecondControl.setEnabled(true);
			}

			AstroPixelProcessor.sharpFirstControl.setEnabled(false);
			AstroPixelProcessor.deconvDetailControl.setEnabled(false);
			AstroPixelProcessor.deconvTypeComboBox.setEnabled(false);
			AstroPixelProcessor.sharpSecondControl.setEnabled(false);
			AstroPixelProcessor.sharpThirdControl.setEnabled(false);
			AstroPixelProcessor.sharpFourthControl.setEnabled(false);
		}else{
			// The deconvolution type is read only on this path; the detail control is enabled for
			// any type except deconvTypes[0].
			Object selectedObjectDeconvtype=AstroPixelProcessor.deconvTypeComboBox.getItemAt(AstroPixelProcessor.deconvTypeComboBox.getSelectedIndex());
			String selectedStrgDeconvtype=(String)selectedObjectDeconvtype;

			AstroPixelProcessor.deconvDetailControl.setEnabled(!selectedStrgDeconvtype.equals(AstroPixelProcessor.deconvTypes[0]));
			AstroPixelProcessor.sharpFirstControl.setEnabled(true);

			AstroPixelProcessor.deconvTypeComboBox.setEnabled(true);
			AstroPixelProcessor.sharpSecondControl.setEnabled(true);
			AstroPixelProcessor.sharpThirdControl.setEnabled(true);
			AstroPixelProcessor.sharpFourthControl.setEnabled(true);
			AstroPixelProcessor.sharpSettingComboBox.setEnabled(true);
			AstroPixelProcessor.sharpSettingFirstControl.setEnabled(true);
			AstroPixelProcessor.sharpSettingSecondControl.setEnabled(true);
		}

	}

	/**
	 * Switches the four group controls and the group combo box together.
	 */
	private static void setGroupEnabled(boolean enable)
	{
		AstroPixelProcessor.groupFirstControl.setEnabled(enable);
		AstroPixelProcessor.groupSecondControl.setEnabled(enable);
		AstroPixelProcessor.groupThirdControl.setEnabled(enable);
		AstroPixelProcessor.groupFourthControl.setEnabled(enable);
		AstroPixelProcessor.groupComboBox.setEnabled(enable);
		AstroPixelProcessor.groupComboBox.setSelectedIndex(AstroPixelProcessor.groupComboBox.getSelectedIndex());
	}

}
