/*
 * On any action event, recomputes the dialog's description via getDescriptionText and puts it in
 * actualDescriptionValue.
 */
package com.dalrivio.combineRGB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TextUpdateActionListener implements ActionListener {
	final CompositeFormulaDialog cF1;
	TextUpdateActionListener(CompositeFormulaDialog dialog) {cF1 = dialog; }
	public void actionPerformed(ActionEvent ae) { 
		cF1.actualDescriptionValue.setText(cF1.getDescriptionText());  
	}
}
