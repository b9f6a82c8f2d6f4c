/*
 * When a formula is selected in the dialog's combo, stores its text and index in
 * CompositeFormulaDialog's static fields, then selects that index in ChannelController's filter
 * combo.
 */
package com.dalrivio.combineRGB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboSelectionListener2 implements ActionListener {
	final CompositeFormulaDialog cF1;
	ComboSelectionListener2(CompositeFormulaDialog dialog) {cF1 = dialog; }
	@Override
	public void actionPerformed(ActionEvent ae) {
		CompositeFormulaDialog.lastFormula = (String)cF1.filterCombo.getItemAt(cF1.filterCombo.getSelectedIndex());
		CompositeFormulaDialog.lastFilterIndex = cF1.filterCombo.getSelectedIndex();
		ChannelController.filterCombo.setSelectedIndex(CompositeFormulaDialog.lastFilterIndex);
	}
}
