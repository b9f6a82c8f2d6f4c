package com.dalrivio.imageLoaders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A light in the frame list loads for the viewer with the step tabs' settings (tab 0, cosmetic correction kappas). */
class LightViewerLoadTest {

    @Test
    void lightLoadsThroughBothViewerLoaders(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        File light = FrameLoaderTest.write(dir, "light.fits", new short[12][16], null);
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, new File[] {light}, AstroPixelProcessor.frameTypes[0],
                true, false, false, true, null, null, true));
        long end = System.currentTimeMillis() + 60_000;
        do Thread.sleep(200);
        while ((FrameListUpdater.isRunning || MainWindow.frameTable == null) && System.currentTimeMillis() < end);
        int index = MainWindow.frameTable.length - 1;
        while (!light.equals(MainWindow.frameTable[index][2])) index--;
        MainWindow.selectedFrameIndex = index;

        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.progressBar.setValue(0));
        MainWindow.submitLoadForType(light, "light", AstroPixelProcessor.frameTypes[0]);
        MainWindow.lightFilterTask.get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> assertEquals(100, AstroPixelProcessor.progressBar.getValue()));

        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.progressBar.setValue(0));
        AstroPixelProcessor.primaryExecutor.submit(new FrameLoader2("light", light, MainWindow.frameTable, null, null, index))
                .get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> assertEquals(100, AstroPixelProcessor.progressBar.getValue()));
    }
}
