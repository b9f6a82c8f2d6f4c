package com.dalrivio.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 6) INTEGRATE per channel: the lights of two channels, opened in multi-channel mode, give a stack each. */
class ChannelIntegrationTest {

    @Test
    void integratesEachChannelApart(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiChannelCheckBox.setSelected(true));   // tab 1's box
        File[] lights = RegisteredLights.make(dir);
        // the channels the open prompt hands on: lights 0 to 3 red, 4 to 6 green
        for (Object[] mark : MainWindow.secondaryRows) {
            mark[1] = new String[] {MainWindow.filterNames[Arrays.asList(lights).indexOf(mark[0]) < 4 ? 1 : 2]};
        }
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, null, null, true, false, false, true, null, null, false))
                .get(60, TimeUnit.SECONDS);
        RegisteredLights.waitForList();
        assertEquals("", RegisteredLights.normalize(lights));
        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.objectNameField.setText("chan"));
        File[] saved = IntegrateOptionsTest.integrate("chan-");   // the channel box as a new user finds it: per channel
        assertEquals("[chan-Green-3-lights-integration.fits, chan-Red-4-lights-integration.fits]",
                Arrays.toString(Arrays.stream(saved).map(File::getName).toArray()));
        for (File stack : saved) {
            assertEquals(RegisteredLights.sky(300, 300) / 65535, IntegrateStepTest.read(stack)[300][300], RegisteredLights.sky(300, 300) / 65535 * 0.01);
        }
    }
}
