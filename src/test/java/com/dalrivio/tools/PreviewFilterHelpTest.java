/*
 * Starts the program, clicks the preview filter help button, waits for the help frame and its
 * page, checks the page text and cached pictures, then closes the frame and waits for its
 * disposal.
 */
package com.dalrivio.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;

import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

/** The stretch panel's instructions button opens the preview filter help window with its pictures; its close button closes it. */
class PreviewFilterHelpTest {

    @Test
    void instructionsWindowOpensAndCloses() throws Exception {
        StartedProgram.start();
        Gui.click(AstroPixelProcessor.mainFrame, "previewFilterHelp");
        JFrame help = Gui.waitFor(() -> Gui.inWindows(JFrame.class, f -> "Preview filter instructions".equals(f.getTitle())));
        // The always-true predicate takes the first text pane found in the frame.
        JTextPane page = Gui.waitFor(() -> Gui.find(help, JTextPane.class, p -> true));
        assertTrue(page.getText().contains("Orion Nebula"));
        // The page is expected to have cached eleven pictures.
        assertEquals(11, ((Map<?, ?>) page.getDocument().getProperty("imageCache")).size());
        Gui.click(help, "close");
        // Returning null while the frame is displayable keeps waiting until it is disposed.
        Gui.waitFor(() -> help.isDisplayable() ? null : help);
    }
}
