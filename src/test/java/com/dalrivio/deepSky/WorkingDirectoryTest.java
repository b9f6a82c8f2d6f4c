package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.io.FileValidator;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Choosing the working directory: a writable folder is kept, shown on the button and made the save folders' default. */
class WorkingDirectoryTest {

    @Test
    void keepsAWritableDirectoryAndShowsIt() throws Exception {
        File dir = Files.createTempDirectory("wd").toFile();
        assertTrue(FileValidator.isValidDirectory(dir, false));
        WorkDirListener.save(dir);
        MainWindow.applyWorkDirectory();
        assertEquals(dir, MainWindow.workDirectory);
        assertTrue(MainWindow.workDirectorySet);
        // the registered frames are saved there until another folder is chosen
        assertEquals(dir, com.dalrivio.registration.SaveRegisteredPanel.saveDirectory);
        assertTrue(com.dalrivio.registration.SaveRegisteredPanel.saveDirIsDefault);
        String label = AstroPixelProcessor.workingDirectoryButton.getText();
        assertTrue(dir.toString().endsWith(label.replace("..", "")), label);
    }
}
