package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The listener of the integrate tab's composition combo box and APPLY CROP button (MainWindow.compositionSelectorListener)
 * and the state the composition check keeps between two choices: each choice is checked by a
 * CompositionSelectorWorker, which may start a crop selection on the reference frame.
 */
public class CompositionState implements ActionListener {

	String previousComposition;

	String selectedComposition = AstroPixelProcessor.compositionModes[0];

	int previousCompositionIndex;

	int referenceFrameIndex;

	boolean cropSelectionActive;

	@Override
	public void actionPerformed(ActionEvent e) {
		// APPLY CROP checks the composition again (still crop) only while a crop session runs, which ends it
		if (!"applyCrop".equals(e.getActionCommand()) || cropSelectionActive) new CompositionSelectorWorker(this).execute();
	}
}
