/*
 * Recomputes the dialog's description via getDescriptionText and shows it in
 * actualDescriptionValue on every key press, type and release, so one keystroke refreshes it three
 * times.
 */
package com.dalrivio.combineRGB;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class TextUpdateKeyListener implements KeyListener {
	final CompositeFormulaDialog cF1;
	TextUpdateKeyListener(CompositeFormulaDialog dialog) {cF1 = dialog; }
	public void keyTyped(KeyEvent ke) { 
		cF1.actualDescriptionValue.setText(cF1.getDescriptionText());  
	}
	public void keyPressed(KeyEvent ke) { 
		cF1.actualDescriptionValue.setText(cF1.getDescriptionText()); 
	}
	public void keyReleased(KeyEvent ke) { 
		cF1.actualDescriptionValue.setText(cF1.getDescriptionText()); 
	}	
}
