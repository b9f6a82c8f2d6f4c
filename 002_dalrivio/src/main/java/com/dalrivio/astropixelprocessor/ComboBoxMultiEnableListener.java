/*
 * Mirrors the primary combo handler for secondaryCombo: each action event enables or disables the
 * five multiDependent controls from the selected entry. The controls are static fields of
 * AstroPixelProcessor, so this listener keeps no state of its own.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.comboItems;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.multiDependentA;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.multiDependentB;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.multiDependentC;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.multiDependentD;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.multiDependentE;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.secondaryCombo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
* handles enabling or disabling the controls that depend on the selected combo box item
* 
*/
class ComboBoxMultiEnableListener implements ActionListener { 

	/**
	 * Only a null check is done on the argument; nothing is stored.
	 */
	@SuppressWarnings("unused")
	ComboBoxMultiEnableListener (AstroPixelProcessor astroPixelProcessor ) { 
		Objects.requireNonNull(astroPixelProcessor);
	}


	@Override 
	public void actionPerformed(ActionEvent e) {

		/* handle enabling the dependent combo boxes */
		String selected=(String)secondaryCombo.getItemAt(secondaryCombo.getSelectedIndex());

		// Entries comboItems[2] and comboItems[3] disable all five controls, and comboItems[2]
		// first resets multiDependentA to its first item, so it sits on that item while locked.
		// Every other entry enables all five.
		if( (selected.equals(comboItems[3])) || (selected.equals(comboItems[2])) ) {
			if(selected.equals(comboItems[2])) { 
				multiDependentA.setSelectedIndex(0);
			} 

			multiDependentA.setEnabled(false);
			multiDependentB.setEnabled(false);
			multiDependentC.setEnabled(false);
			multiDependentD.setEnabled(false);
			multiDependentE.setEnabled(false);
		} else {
			multiDependentA.setEnabled(true);
			multiDependentB.setEnabled(true);
			multiDependentC.setEnabled(true);
			multiDependentD.setEnabled(true);
			multiDependentE.setEnabled(true);
		} 
	}
}
