package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.registration.RegistrationPanel;

/**
 * Listener for the "use transformed field of view" checkbox.
 */
class RegistrationCheckListener implements ActionListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    RegistrationCheckListener(AstroPixelProcessor outer) {
        Objects.requireNonNull(outer);
    }
    
    /**
     * Copies the checkbox state to the registration panel flag.
     *
     * @param evt the action event from the checkbox
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        
        // Runs on every click, so after user input the flag mirrors the checkbox; setSelected from
        // code fires no action event and leaves the flag as it was.
        if (AstroPixelProcessor.transformedFovBox.isSelected()) {
            RegistrationPanel.useTransformedFov = true;
        } else {
            RegistrationPanel.useTransformedFov = false;
        }
        
    }
    
}
