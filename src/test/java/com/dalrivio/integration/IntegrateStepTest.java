/*
 * Stacks seven normalized lights from the integrate tab with outlier rejection selected, then
 * checks that one light's hot row leaves no trace by averaging 41-pixel stretches of the stack
 * against the known sky. It also holds read, which the other integration tests use to load any
 * FITS image as doubles. The test ends by checking that a tile reader waiting on the busy flag
 * leaves its thread once interrupted.
 */
package com.dalrivio.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.fitsConvertors.FitsHelper;

import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 6) INTEGRATE from the program's start: the normalized lights stacked with their outliers rejected. */
public class IntegrateStepTest {

    /**
     * Reads the first HDU whatever its primitive pixel type by walking the kernel through
     * java.lang.reflect.Array, so short, int, float and double images all come back as
     * double[rows][columns].
     */
    public static double[][] read(File file) throws Exception {
        try (Fits fits = new Fits(file)) {
            nom.tam.fits.BasicHDU<?> hdu = fits.getHDU(0);
            Object kernel = hdu.getKernel();
            // A missing BZERO counts as 0, so float stacks come back unchanged while signed-short
            // lights regain their 32768 offset.
            double zero = hdu.getHeader().getDoubleValue("BZERO", 0);
            int height = java.lang.reflect.Array.getLength(kernel);
            double[][] image = new double[height][];
            for (int y = 0; y < height; y++) {
                Object row = java.lang.reflect.Array.get(kernel, y);
                image[y] = new double[java.lang.reflect.Array.getLength(row)];
                // Array.get boxes each primitive, and every boxed primitive here is a Number, so
                // one cast serves all pixel types.
                for (int x = 0; x < image[y].length; x++) image[y][x] = ((Number) java.lang.reflect.Array.get(row, x)).doubleValue() + zero;
            }
            return image;
        }
    }

    @Test
    void stacksTheNormalizedLightsRejectingTheHotRow(@TempDir Path dir) throws Exception {
        File[] lights = RegisteredLights.make(dir);
        assertEquals("", RegisteredLights.normalize(lights));

        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.objectNameField.setText("test");
            AstroPixelProcessor.lightIntegrationComboBox.setSelectedItem(AstroPixelProcessor.integrationMethods[0]);
            AstroPixelProcessor.lightRejectionComboBox.setSelectedItem(AstroPixelProcessor.rejectionFilters[2]);
            // Selected by position, not by item, so this depends on the order of the combo box's
            // entries.
            AstroPixelProcessor.lightKappaHighComboBox.setSelectedIndex(20);
            AstroPixelProcessor.weightsComboBox.setSelectedItem(AstroPixelProcessor.weightOptions[2]);
            AstroPixelProcessor.integrationModeComboBox.setSelectedItem(AstroPixelProcessor.integrationModes[0]);
        });
        RegisteredLights.click("6) INTEGRATE", "stackLights");
        assertEquals("", RegisteredLights.waitFor(() -> IntegrationPanel.integrationFinished));
        RegisteredLights.waitForList();
        RegisteredLights.closeDialogs();
        assertTrue(IntegrationPanel.integrationFinished && !IntegrationPanel.integrationFailed);
        // in the integration directory: the stack and its maps
        File[] saved = IntegrationPanel.integrationSourceDirectory.listFiles((d, name) -> name.startsWith("test-"));
        assertNotNull(saved);
        File stack = null;
        // The count in the name checks that all seven lights went into the stack.
        for (File file : saved) if (file.getName().startsWith("test-7-lights-integration")) stack = file;
        assertNotNull(stack, java.util.Arrays.toString(saved));
        double[][] image = read(stack);
        // the hot row of one light is rejected: the stack follows the sky there as elsewhere
        int x = 200, y = RegisteredLights.HOT_ROW;
        // normalized to the reference light (offset 0, scale 1), in units of the 16-bit range
        for (int row : new int[] {y - 1, y, y + 1, 300}) {
            // along 41 pixels of the row, the noise averaged out
            double mean = 0, sky = 0;
            // Both sums divide each term by 41 as they go, so after x - 20 to x + 20 inclusive
            // they are plain means.
            for (int i = x - 20; i <= x + 20; i++) {
                mean += image[row][i] / 41;
                sky += RegisteredLights.sky(i, row) / 65535 / 41;
            }
            // A 0.3 % tolerance; row 300 lies away from the hot row and serves as the control.
            assertEquals(sky, mean, sky * 0.003, "row " + row);
        }
        // a block reader still waiting on the engine's busy flag stops when it is cancelled, freeing the one reader thread
        IntegrationTask task = new IntegrationTask(new com.dalrivio.imageLoaders.FrameLoader[0], false, null, "", false, 0, 0, false, "none",
                "", "", null, null, false, false, false, false, false, 0, null, 0, "", false, null, false, null, 0);
        task.readerBusy = true;
        Thread reader = new Thread(new RowTileTask(task, 0, 0, 0, false, 0, null, null, null, null, null)::runTile);
        // Daemon, so a reader that never stops cannot keep the JVM alive after the test.
        reader.setDaemon(true);
        reader.start();
        reader.interrupt();
        // The join waits at most 5 s, so a reader stuck in its wait fails the assertion below
        // instead of hanging the run.
        reader.join(5000);
        assertFalse(reader.isAlive());
    }
}
