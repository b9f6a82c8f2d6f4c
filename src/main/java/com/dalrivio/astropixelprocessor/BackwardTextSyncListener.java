package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.dalrivio.fitsConvertors.FitsHelper;

/**
 * Synchronizes two text fields, forwarding changes from the second text field
 * to the first, and setting the object-name flag when the second field is non-empty.
 */
class BackwardTextSyncListener implements DocumentListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    BackwardTextSyncListener(AstroPixelProcessor outer) {
        // outer is only null-checked, never stored; the listener works on static state.
        Objects.requireNonNull(outer);
    }
    
    /**
     * Copies text from the secondary text field to the primary text field,
     * unless a forward sync is active. Sets or clears objectNameSet
     * based on emptiness of the secondary field.
     */
    private void copyTextBackward() {
        
        // setText on textFieldA fires its document listener; backwardSyncing makes that listener
        // skip, so a copy never bounces back.
        if (!AstroPixelProcessor.forwardSyncing) {
            AstroPixelProcessor.backwardSyncing = true;
            // setText can fire both a remove and an insert event on textFieldA; the flag covers
            // both because it stays set until this call returns.
            AstroPixelProcessor.textFieldA.setText(AstroPixelProcessor.textFieldB.getText());
            
            // Empty text clears objectNameSet; any non-empty text, even only spaces, sets it.
            if (AstroPixelProcessor.textFieldB.getText().isEmpty()) {
                FitsHelper.objectNameSet = false;
            } else {
                FitsHelper.objectNameSet = true;
            }
            
            // Cleared afterwards so the next edit made in textFieldA syncs forward again.
            AstroPixelProcessor.backwardSyncing = false;
        }
        
    }
    
    /**
     * Called when text is inserted into the secondary text field.
     * Synchronizes the content to the primary field.
     *
     * @param event the document event triggered by the insertion
     */
    @Override
    public void insertUpdate(DocumentEvent event) {
        copyTextBackward();
    }
    
    /**
     * Called when text is removed from the secondary text field.
     * Synchronizes the content to the primary field.
     *
     * @param event the document event triggered by the removal
     */
    @Override
    public void removeUpdate(DocumentEvent event) {
        copyTextBackward();
    }
    
    /**
     * Called when text attributes of the secondary text field change.
     * Synchronizes the content to the primary field.
     *
     * @param event the document event triggered by the attribute change
     */
    @Override
    public void changedUpdate(DocumentEvent event) {
        copyTextBackward();
    }
    
}
