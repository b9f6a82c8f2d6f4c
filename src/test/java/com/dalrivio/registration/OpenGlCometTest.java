package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Comet mode with OpenGL found at the start: the clicks on the OpenGL viewer find the comet as on the CPU viewer. */
class OpenGlCometTest {

    @Test
    void cometModeFindsTheCometWhereTheUserClicksOnTheOpenGlViewer(@TempDir Path dir) throws Exception {
        StartedProgram.startWithOpenGl();
        assertTrue(AstroPixelProcessor.openGlViewerActive && !AstroPixelProcessor.imageViewerDetached);
        RegistrationStepTest.registerComet(dir);
    }
}
