/*
 * Shows a modal OK/Cancel question over the main frame with the owner's channelMessage as content,
 * stores the chosen option in the owner's channelPromptResult and then clears the owner's
 * waitingForDialog flag.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JOptionPane;

class ChannelAssignPrompt implements Runnable {

    final FrameOpenWorker owner;
    
    ChannelAssignPrompt(FrameOpenWorker anOwner) {
        Objects.requireNonNull(anOwner);
        this.owner = anOwner;
    }

    @Override
    public void run() {
        owner.channelPromptResult = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, owner.channelMessage, "To which channel do we need to assign the frame(s)?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
        // Cleared only after the result is stored, so code that polls waitingForDialog reads
        // channelPromptResult already set.
        owner.waitingForDialog = false;
    }
    
}
