/*
 * Enables or disables the three primaryDependent combo boxes from the current primaryCombo entry
 * each time an action event fires. The listener holds no state; it reads and writes controls
 * shared as static fields of AstroPixelProcessor.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.comboItems;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryCombo;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryDependent;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryDependentB;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryDependentC;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
* handles enabling or disabling the controls that depend on the selected combo box item
* 
*/
class ComboBoxEnableListener implements ActionListener { 

	/**
	 * The argument is only checked for null and is not kept.
	 */
	@SuppressWarnings("unused")
	ComboBoxEnableListener(AstroPixelProcessor astroPixelProcessor) { 
		Objects.requireNonNull(astroPixelProcessor);
	}


	@Override 
	public void actionPerformed(ActionEvent e) {

		/* handle enabling the dependent combo boxes */
		String selected=(String)primaryCombo.getItemAt(primaryCombo.getSelectedIndex());

		// comboItems[2] and comboItems[3] lock all three dependents, and any other entry unlocks
		// them; for example, picking comboItems[1] re-enables all three.
		if( (selected.equals(comboItems[3])) || (selected.equals(comboItems[2])) ) {
			if(selected.equals(comboItems[2])) { 
				primaryDependent.setSelectedIndex(0);
			} 

			primaryDependent.setEnabled(false);
			primaryDependentB.setEnabled(false);
			primaryDependentC.setEnabled(false);
		} else {
			primaryDependent.setEnabled(true);
			primaryDependentB.setEnabled(true);
			primaryDependentC.setEnabled(true);
		}
	}
}
