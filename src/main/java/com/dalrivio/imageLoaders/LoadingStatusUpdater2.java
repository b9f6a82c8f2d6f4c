package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Changes Swing components, so it must run only on the event dispatch thread, as FrameLoader
 * arranges through SwingUtilities.invokeLater.
 */
class LoadingStatusUpdater2 implements Runnable {
	// ===============================================================
	// DESCRIPTION: this class updates the status label to show that a new image is being loaded into the image viewer
	// RESPONSIBILITIES:
	// - 1. update the colour and text of the status label
	// - 2. revalidate and repaint the viewer panel
	// CRITICAL RISKS:
	// - 1. swing components should only be modified from the EDT
	// COLLABORATION:
	// - 1. is scheduled on the EDT by the "FrameLoader"
	// ===============================================================
	
	// ==========================================================================================================
	// CONSTRUCTOR
	// ==========================================================================================================
	
	LoadingStatusUpdater2(FrameLoader frameLoader) {    
		// The loader is only checked for null and is not kept; run reads static application fields
		// only.
		Objects.requireNonNull(frameLoader);
    }    

	// ==========================================================================================================
	// INSTANCE SUBROUTINES
	// ==========================================================================================================

    // ******************************************************************************
    // SUBROUTINE: (OVERRIDDEN) RUN
    // PURPOSE: use the "Runnable" interface to update the status label and the viewer panel
    // PARAMETERS:
    //     none
    // RETURNS:
    //     void
    // ******************************************************************************
	@Override
	public void run() {
        // SET THE STATUS LABEL COLOUR AND TEXT TO INDICATE LOADING STATUS
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText("loading new image into image viewer...");
        // REVALIDATE AND REPAINT THE VIEWER PANEL TO UPDATE THE GUI
        AstroPixelProcessor.viewerPanel.revalidate();
        // revalidate comes first so the layout is redone for the new label text before the panel
        // is repainted.
        AstroPixelProcessor.viewerPanel.repaint();
    }
}
