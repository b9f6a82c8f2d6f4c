package com.dalrivio.previewFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageViewer.ImagePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The preview stretch brightens a faint frame and the histogram follows; a slider, its reset, neutralize and invert each restretch it. */
class PreviewStretchTest {

    @Test
    void stretchThenSliderResetNeutralizeAndInvert() throws Exception {
        StartedProgram.start();
        // a faint 16-bit colour frame with a red-blue cast and a bright patch on the right
        BufferedImage image = com.dalrivio.tools.RasterImageFactory.createRGBImage(120, 80, java.awt.image.DataBuffer.TYPE_USHORT);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                int signal = (x * 7 + y * 13) % 40 + (x >= 100 ? 20000 : 0);
                image.getRaster().setPixel(x, y, new int[] {1500 + signal, 1000 + signal, 2500 + signal});
            }
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("m31.fits");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        Raster shown = waitForPreview();
        // the sliders and the preview boxes stand in the main window
        assertTrue(SwingUtilities.isDescendingFrom(PreviewFilter.stretchControls.backgroundSlider, AstroPixelProcessor.mainFrame));
        assertTrue(SwingUtilities.isDescendingFrom(PreviewFilter.neutralizeCheckBox, AstroPixelProcessor.mainFrame));
        assertEquals(120, shown.getWidth());
        // the histogram of the visible area follows once the view has settled
        for (long end = System.currentTimeMillis() + 60_000; !MainWindow.histogramShown && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertTrue(MainWindow.histogramShown);
        assertTrue(shown.getSample(2, 40, 0) > 2 * image.getRaster().getSample(2, 40, 0));
        assertTrue(shown.getSample(110, 40, 0) > shown.getSample(2, 40, 0));
        assertTrue(shown.getSample(2, 40, 2) > 1.3 * shown.getSample(2, 40, 0));

        // a higher background level brightens the background; the reset button restores it
        Raster brighter = changeAndWait(() -> PreviewFilter.stretchControls.backgroundSlider.setValue(400));
        assertTrue(brighter.getSample(2, 40, 0) > shown.getSample(2, 40, 0));
        Raster reset = changeAndWait(() -> resetButton(PreviewFilter.stretchControls).doClick());
        assertEquals(200, PreviewFilter.stretchControls.backgroundSlider.getValue());
        assertEquals(shown.getSample(2, 40, 0), reset.getSample(2, 40, 0));

        Raster neutral = clickAndWait(PreviewFilter.neutralizeCheckBox);
        assertEquals(neutral.getSample(2, 40, 2), neutral.getSample(2, 40, 0), 0.1 * neutral.getSample(2, 40, 0));
        // the box's change listener drops the statistics, so the restretch shows what a new stretch with the box on shows
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        Raster fresh = waitForPreview();
        assertEquals(fresh.getSample(2, 40, 0), neutral.getSample(2, 40, 0), 1);

        Raster inverted = clickAndWait(PreviewFilter.invertCheckBox);
        assertTrue(inverted.getSample(2, 40, 0) > inverted.getSample(110, 40, 0));

        // a bad pixel map is shown with gamma 1: the gamma slider goes back to its base, its field reads 1.00
        SwingUtilities.invokeAndWait(() -> PreviewFilter.stretchControls.gammaSlider.setValue(2600));
        waitForPreview();
        frame[24] = AstroPixelProcessor.frameTypes[6];
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        waitForPreview();
        for (long end = System.currentTimeMillis() + 60_000; PreviewFilter.stretchControls.gammaSlider.getValue() != PreviewFilter.GammaSliderBase
                && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertEquals(PreviewFilter.GammaSliderBase, PreviewFilter.stretchControls.gammaSlider.getValue());
        waitForPreview();
    }

    /** A black frame's histogram, all in the edge bins, is still drawn. */
    @Test
    void blackFrameGetsAHistogram() throws Exception {
        StartedProgram.start();
        Object[] frame = new Object[52];
        frame[1] = new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY);
        frame[2] = 1;
        frame[16] = new File("bias.fits");
        java.util.concurrent.Future<?> before = MainWindow.previewFuture;
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        waitForPreview();
        for (long end = System.currentTimeMillis() + 60_000; (MainWindow.previewFuture == before || !MainWindow.previewFuture.isDone())
                && System.currentTimeMillis() < end; ) Thread.sleep(100);
        MainWindow.previewFuture.get();
    }

    /** With float data whose maximum is 2, a typed black or white level lands on that level, not on one scaled as if the maximum were 1. */
    @Test
    void typedLevelsFollowTheFloatMaximum() throws Exception {
        StartedProgram.start();
        double[] levels = new double[2];
        SwingUtilities.invokeAndWait(() -> {
            StretchControlPanel shown = StretchControlPanel.instance;
            boolean locked = StretchControlPanel.settingsLocked;
            // locked, so the slider moves start no preview
            StretchControlPanel.settingsLocked = true;
            StretchControlPanel panel = new StretchControlPanel(StretchControlPanel.imageFile, false, 2.0, PreviewFilter.GammaSliderBase,
                    0d, 2.0, 200, 30, 0d, 250, 0, 200, 0, 1000, 0d, java.awt.image.DataBuffer.TYPE_FLOAT, "");
            type(panel, panel.blackSlider, "0.5");
            type(panel, panel.whiteSlider, "1.5");
            levels[0] = panel.getBlackLevel();
            levels[1] = panel.getWhiteLevel();
            StretchControlPanel.instance = shown;
            StretchControlPanel.settingsLocked = locked;
        });
        assertEquals(0.5, levels[0], 1e-9);
        assertEquals(1.5, levels[1], 1e-9);
    }

    /** Types into the text field laid out just before the slider and presses enter. */
    private static void type(java.awt.Container panel, javax.swing.JSlider slider, String text) {
        javax.swing.JTextField field = null;
        for (java.awt.Component component : panel.getComponents()) {
            if (component == slider) break;
            if (component instanceof javax.swing.JTextField) field = (javax.swing.JTextField) component;
        }
        field.setText(text);
        field.postActionEvent();
    }

    private static Raster clickAndWait(AbstractButton box) throws Exception {
        return changeAndWait(box::doClick);
    }

    private static Raster changeAndWait(Runnable change) throws Exception {
        java.util.concurrent.Future<?> before = MainWindow.previewTask;
        SwingUtilities.invokeAndWait(change);
        assertTrue(MainWindow.previewTask != before);
        return waitForPreview();
    }

    private static AbstractButton resetButton(java.awt.Container panel) {
        for (java.awt.Component component : panel.getComponents()) {
            if (component instanceof AbstractButton && "resetLevels".equals(((AbstractButton) component).getActionCommand())) return (AbstractButton) component;
        }
        return null;
    }

    private static Raster waitForPreview() throws Exception {
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> { });
        return ImagePanel.displayImage.getRaster();
    }
}
