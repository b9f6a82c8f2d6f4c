/*
 * Shows a modal warning over the main frame with the component shared in
 * FrameOpenWorker.noChannelArea, then clears the owner's waitingForDialog flag once the dialog is
 * closed.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JOptionPane;

class NoChannelNotice implements Runnable {

    final FrameOpenWorker owner;
    
    NoChannelNotice(FrameOpenWorker anOwner) {
        Objects.requireNonNull(anOwner);
        this.owner = anOwner;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, FrameOpenWorker.noChannelArea, "No channel was selected", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
        owner.waitingForDialog = false;
    }
    
}
