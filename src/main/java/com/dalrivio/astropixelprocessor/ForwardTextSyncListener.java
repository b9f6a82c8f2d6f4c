package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.dalrivio.fitsConvertors.FitsHelper;

/**
 * Synchronizes two text fields, forwarding changes from the first text field
 * to the second, and setting the object-name flag when the first field is non-empty.
 */
class ForwardTextSyncListener implements DocumentListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    ForwardTextSyncListener(AstroPixelProcessor outer) {
        // outer is only null-checked, never stored; the listener works on static state.
        Objects.requireNonNull(outer);
    }
    
    /**
     * Copies text from the primary text field to the secondary text field,
     * unless a backward sync is active. Sets or clears objectNameSet
     * based on emptiness of the primary field.
     */
    private void copyTextForward() {
        
        // setText on textFieldB fires its document listener; forwardSyncing makes that listener
        // skip, so a copy never bounces back.
        if (!AstroPixelProcessor.backwardSyncing) {
            AstroPixelProcessor.forwardSyncing = true;
            // setText can fire both a remove and an insert event on textFieldB; the flag covers
            // both because it stays set until this call returns.
            AstroPixelProcessor.textFieldB.setText(AstroPixelProcessor.textFieldA.getText());
            
            // Empty text clears objectNameSet; any non-empty text, even only spaces, sets it.
            if (AstroPixelProcessor.textFieldA.getText().isEmpty()) {
                FitsHelper.objectNameSet = false;
            } else {
                FitsHelper.objectNameSet = true;
            }
            
            // Cleared afterwards so the next edit made in textFieldB syncs back again.
            AstroPixelProcessor.forwardSyncing = false;
        }
        
    }
    
    /**
     * Called when text is inserted into the primary text field.
     * Synchronizes the content to the secondary field.
     *
     * @param event the document event triggered by the insertion
     */
    @Override
    public void insertUpdate(DocumentEvent event) {
        copyTextForward();
    }
    
    /**
     * Called when text is removed from the primary text field.
     * Synchronizes the content to the secondary field.
     *
     * @param event the document event triggered by the removal
     */
    @Override
    public void removeUpdate(DocumentEvent event) {
        copyTextForward();
    }
    
    /**
     * Called when text attributes of the primary text field change.
     * Synchronizes the content to the secondary field.
     *
     * @param event the document event triggered by the attribute change
     */
    @Override
    public void changedUpdate(DocumentEvent event) {
        copyTextForward();
    }
    
}
