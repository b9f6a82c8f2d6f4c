package com.dalrivio.calibration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A calibration tool with the embedded OpenGL viewer: the boxes drawn on the canvas sample the image where they were drawn. */
class OpenGlCalibrationToolsTest {

    @TempDir
    static Path dir;

    @Test
    void backgroundSamplerOnTheOpenGlViewer() throws Exception {
        StartedProgram.startWithOpenGl();
        assertTrue(AstroPixelProcessor.openGlViewerActive && !AstroPixelProcessor.imageViewerDetached);
        CalibrationToolsTest.dir = dir;
        MainWindow.workDirectory = dir.toFile();
        CalibrationToolsTest.sampleTwoHalves(false);
    }
}
