package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Choosing the working directory with the load tab's button: a writable folder is kept, shown on the button and made the save folders' default. */
class WorkingDirectoryTest {

    @Test
    void keepsAWritableDirectoryAndShowsIt() throws Exception {
        StartedProgram.start();
        File dir = Files.createTempDirectory("wd").toFile();
        SwingUtilities.invokeLater(AstroPixelProcessor.workingDirectoryButton::doClick);
        Gui.choose(dir);
        Gui.waitFor(() -> MainWindow.workDirectorySet ? true : null);
        assertEquals(dir, MainWindow.workDirectory);
        // the registered frames are saved there until another folder is chosen
        assertEquals(dir, com.dalrivio.registration.SaveRegisteredPanel.saveDirectory);
        assertTrue(com.dalrivio.registration.SaveRegisteredPanel.saveDirIsDefault);
        String label = AstroPixelProcessor.workingDirectoryButton.getText();
        assertTrue(dir.toString().endsWith(label.replace("..", "")), label);
    }
}
