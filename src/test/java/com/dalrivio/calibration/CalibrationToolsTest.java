package com.dalrivio.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageSavers.FrameSaveProcessor;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calibration tools of the tools tab on an image in the viewer: the tool button, its question,
 * area select boxes drawn on the viewer, (RE)-CALCULATE and OK & SAVE; the corrected image is shown
 * and saved as a 32-bit FITS in the working directory.
 */
class CalibrationToolsTest {

    static final int W = 240, H = 160;

    /** The background values of the frame shown next, as background calibration leaves them; null when not calibrated. */
    static double[] background;

    /** The orientation code of the frame shown next (slot 2); 1 unless a test turns it. */
    static int orientation = 1;

    static final long started = System.currentTimeMillis();

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        StartedProgram.start();
        com.dalrivio.imageLoaders.FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
    }

    @Test
    void lightPollutionRemovalFlattensAGradient() throws Exception {
        // a colour frame with a linear gradient, stronger in red, on a flat sky of 0.1
        BufferedImage image = image((x, y, band) -> 0.1 + (0.3 - 0.1 * band) * (x + 0.5 * y) / W);
        CalibrationTaskPanel panel = openTool("removeLP", image);
        drawBoxes(new int[][] {{10, 40, 10, 40}, {200, 230, 10, 40}, {10, 40, 120, 150}, {200, 230, 120, 150}, {105, 135, 65, 95}, {105, 135, 10, 40}});
        click(panel.calculateButton);
        waitFor(() -> panel.lightPollutionWorker != null && panel.lightPollutionWorker.isDone() && panel.okButton.isEnabled());
        click(panel.okButton);
        float[][][] saved = savedResult("-lpc");
        for (int band = 0; band < 3; band++) {
            // the gradient is gone: the corners differ by far less than the 0.2 to 0.45 they did
            assertEquals(saved[band][5][5], saved[band][H - 5][W - 5], 0.02);
            assertEquals(saved[band][5][W - 5], saved[band][H - 5][5], 0.02);
        }
    }

    @Test
    void removeRedDropsABoxOnANebulaAndCancelSavesNothing() throws Exception {
        // a gradient with a bright nebula under one of the boxes
        BufferedImage image = image((x, y, band) -> 0.1 + 0.2 * x / W + (Math.abs(x - 170) < 25 && Math.abs(y - 80) < 25 ? 0.2 : 0));
        CalibrationTaskPanel panel = openTool("removeLP", image);
        drawBoxes(new int[][] {{10, 40, 10, 40}, {200, 230, 10, 40}, {10, 40, 120, 150}, {200, 230, 120, 150}, {105, 135, 65, 95},
                {105, 135, 10, 40}, {155, 185, 65, 95}});
        click(panel.calculateButton);
        waitFor(() -> panel.lightPollutionWorker != null && panel.lightPollutionWorker.isDone() && panel.okButton.isEnabled());
        click(panel.removeRedButton);
        assertEquals(6, MainWindow.selectionBoxes.size());
        for (Object box : MainWindow.selectionBoxes) assertTrue(((double[]) box)[4] != 155, "the nebula box is gone");
        click(panel.cancelButton);
        CalibrationWorker worker = MainWindow.calibrationTaskPanel.task;
        assertEquals(null, worker.get(60, TimeUnit.SECONDS));
        waitFor(() -> !AstroPixelProcessor.toolPanelShown);
        assertEquals(0, dir.toFile().listFiles((d, name) -> name.endsWith("-lpc.fits") && new File(d, name).lastModified() >= started).length);
    }

    @Test
    void backgroundCalibrationNeutralizesAColourCast() throws Exception {
        // a red-cast sky with a green-blue nebula in the middle
        BufferedImage image = image((x, y, band) -> new double[] {0.2, 0.1, 0.15}[band]
                + (Math.abs(x - W / 2) < 30 && Math.abs(y - H / 2) < 20 ? 0.1 * band : 0));
        CalibrationTaskPanel panel = openTool("backgroundCalibration", image);
        drawBoxes(new int[][] {{10, 40, 10, 40}, {200, 230, 10, 40}, {10, 40, 120, 150}, {200, 230, 120, 150}});
        // the panel's text follows the boxes drawn
        waitFor(() -> panel.infoArea.getText().contains("4 area select boxes created"));
        click(panel.calculateButton);
        waitFor(() -> panel.calculateButton.isEnabled() && PreviewFilter.finished);
        click(panel.okButton);
        float[][][] saved = savedResult("-bgc");
        // the sky is grey, and the nebula keeps its colour above it
        assertEquals(saved[0][10][10], saved[1][10][10], 0.01);
        assertEquals(saved[0][10][10], saved[2][10][10], 0.01);
        assertTrue(saved[2][H / 2][W / 2] - saved[2][10][10] > saved[0][H / 2][W / 2] - saved[0][10][10] + 0.1);
    }

    @Test
    void vignettingCorrectionWithEachModelFlattensTheFalloff() throws Exception {
        // a flat sky with a colour cast, darkened towards the corners by about a third
        BufferedImage image = image((x, y, band) -> {
            double r2 = 3.8e-5 * ((x - W / 2.0) * (x - W / 2.0) + (y - H / 2.0) * (y - H / 2.0));
            return (0.3 - 0.05 * band) / ((1 + r2 / 4) * (1 + r2 / 4));
        });
        CalibrationTaskPanel panel = openTool("correctVignetting", image);
        drawBoxes(new int[][] {{5, 35, 5, 35}, {105, 135, 5, 35}, {205, 235, 5, 35}, {5, 35, 65, 95}, {105, 135, 65, 95},
                {205, 235, 65, 95}, {5, 35, 125, 155}, {105, 135, 125, 155}, {205, 235, 125, 155}});
        BufferedImage shown = null;
        for (int model = panel.vignetteModelCombo.getItemCount() - 1; model >= 0; model--) { // model 1 is shown last
            int index = model;
            SwingUtilities.invokeAndWait(() -> panel.vignetteModelCombo.setSelectedIndex(index));
            CalibrationWorker2 before = panel.vignetteWorker;
            click(panel.calculateButton);
            waitFor(() -> panel.vignetteWorker != before && panel.vignetteWorker.isDone() && panel.okButton.isEnabled() && PreviewFilter.finished);
            // the corrected image is shown: its corners are as bright as its centre
            shown = (BufferedImage) PreviewFilter.imageData[1];
            double centre = shown.getRaster().getSampleDouble(W / 2, H / 2, 1);
            assertEquals(1.0, shown.getRaster().getSampleDouble(3, 3, 1) / centre, 0.05, "model " + (model + 1));
            assertEquals(1.0, shown.getRaster().getSampleDouble(W - 3, H - 3, 1) / centre, 0.05, "model " + (model + 1));
        }
        click(findText(panel, "CREATE ARTIFICIAL FLAT"));
        click(panel.okButton);
        answerSaveDialog();
        float[][][] saved = savedResult("-vc");
        assertEquals(1.0, saved[1][3][3] / saved[1][H / 2][W / 2], 0.05);
        // what model 1 showed is what is saved
        for (int band = 0; band < 3; band++) assertEquals(shown.getRaster().getSampleDouble(W / 2, H / 2, band), saved[band][H / 2][W / 2], 0.002);
        // the artificial flat is the model: as dark in the corners as the frame was
        float[][][] flat = read(dir.resolve("m33-artificialFlat.fits").toFile());
        assertEquals(image.getRaster().getSampleDouble(3, 3, 1) / image.getRaster().getSampleDouble(W / 2, H / 2, 1), flat[1][3][3] / flat[1][H / 2][W / 2], 0.05);
    }

    @Test
    void starColourCalibrationTakesAColourCastOffTheStars() throws Exception {
        // a sky the background calibration left grey (slot 30)
        background = new double[] {0.1, 0.1, 0.1};
        assertStarsWhite(openTool("starColorCalibration", castStars()), "-scc");
    }

    /** The background values go with the saved file (CBG-1..3), so its stars' colours can be calibrated from the file. */
    @Test
    void starColourCalibrationOfABackgroundCalibratedFile() throws Exception {
        File saved = dir.resolve("m33-bgc.fits").toFile();
        saved.delete(); // backgroundCalibrationNeutralizesAColourCast may have saved it: no OVERWRITE dialog
        CalibrationTaskPanel panel = openTool("backgroundCalibration", castStars());
        drawBoxes(new int[][] {{30, 50, 30, 50}, {190, 210, 30, 50}, {30, 50, 110, 130}, {190, 210, 110, 130}});
        click(panel.calculateButton);
        waitFor(() -> panel.calculateButton.isEnabled() && PreviewFilter.finished);
        click(panel.okButton);
        savedResult("-bgc");
        try (Fits fits = new Fits(saved)) {
            for (int band = 1; band <= 3; band++) assertTrue(fits.getHDU(0).getHeader().getDoubleValue("CBG-" + band) > 0, "CBG-" + band);
        }
        Component previous = AstroPixelProcessor.toolScrollPane.getViewport().getView();
        Gui.tool("starColorCalibration");
        Gui.choose(saved); // not the viewer's image
        assertStarsWhite(panelAfter(previous), "-bgc-scc");
    }

    /** Calibrates the star colours of the whole frame and checks the white star of castStars is white again. */
    private static void assertStarsWhite(CalibrationTaskPanel panel, String suffix) throws Exception {
        drawBoxes(new int[][] {{0, 239, 0, 159}});
        click(panel.calculateButton);
        waitFor(() -> panel.calculateButton.isEnabled() && PreviewFilter.finished);
        click(panel.okButton);
        float[][][] saved = savedResult(suffix);
        // the white star (i = 3, j = 0) is white again: above the sky its channels match
        double red = saved[0][20][140] - saved[0][40][160], green = saved[1][20][140] - saved[1][40][160], blue = saved[2][20][140] - saved[2][40][160];
        assertEquals(1.0, red / green, 0.1);
        assertEquals(1.0, blue / green, 0.1);
    }

    /** 24 stars along the colour index lines (white in the middle), seen through a red-yellow cast, on a grey sky of 0.1. */
    private static BufferedImage castStars() {
        double[] cast = {1.3, 1.0, 0.8};
        return image((x, y, band) -> {
            int i = Math.round((x - 20) / 40f), j = Math.round((y - 20) / 40f);
            double dx = x - 20 - 40 * i, dy = y - 20 - 40 * j;
            double k = Math.pow(10, (((i + 6 * j) % 7) - 3) * 0.08 / 2.5);
            double colour = new double[] {k, 1, 1 / k}[band];
            return 0.1 + cast[band] * colour * (0.2 + 0.02 * j) * Math.exp(-(dx * dx + dy * dy) / (2 * 1.8 * 1.8));
        });
    }

    /** With no work directory and no image in the viewer, the sampler asks for a work directory, then a frame (the viewer's image: OpenGlCalibrationToolsTest). */
    @Test
    void backgroundSamplerLogsTheLocalBackgroundOfEachBox() throws Exception {
        MainWindow.workDirectory = null;
        // while the tool holds the viewer busy, the status bar says the viewer's image is gone
        java.util.List<Object> busyStatus = new java.util.ArrayList<>();
        java.beans.PropertyChangeListener status = e -> { if (!MainWindow.notBusy) busyStatus.add(e.getNewValue()); };
        AstroPixelProcessor.statusLabel.addPropertyChangeListener("text", status);
        sampleTwoHalves(true);
        AstroPixelProcessor.statusLabel.removePropertyChangeListener("text", status);
        assertTrue(busyStatus.contains("no image in image viewer"), busyStatus.toString());
    }

    /** With a work directory and no image in the viewer, the sampler's own chooser cancelled: tab 1's work directory button works again. */
    @Test
    void backgroundSamplerChooserCancelledLeavesTheWorkDirectoryButtonUsable() throws Exception {
        MainWindow.workDirectory = dir.toFile();
        PreviewFilter.imageData = null;
        AbstractButton[] button = new AbstractButton[1];
        waitFor(() -> (button[0] = find(AstroPixelProcessor.mainFrame, "sampleBackground")) != null && button[0].isEnabled());
        SwingUtilities.invokeLater(button[0]::doClick);
        Gui.waitFor(() -> { javax.swing.JFileChooser chooser = Gui.inWindows(javax.swing.JFileChooser.class, c -> true); if (chooser != null) chooser.cancelSelection(); return chooser; });
        waitFor(AstroPixelProcessor.workingDirectoryButton::isEnabled);
        SwingUtilities.invokeLater(AstroPixelProcessor.workingDirectoryButton::doClick);
        Gui.choose(dir.toFile());
        waitFor(() -> dir.toFile().equals(MainWindow.workDirectory) && AstroPixelProcessor.workingDirectoryButton.isEnabled());
    }

    /** The column beside the viewer keeps its width over repeated tool runs, and so does the viewer. */
    @Test
    void viewerKeepsItsWidthOverRepeatedToolRuns() throws Exception {
        int[] widths = new int[3];
        for (int run = 0; run < 3; run++) {
            sampleTwoHalves(false);
            dir.resolve("m33-sb.fits").toFile().delete();
            int index = run;
            SwingUtilities.invokeAndWait(() -> {
                AstroPixelProcessor.mainFrame.validate();
                widths[index] = AstroPixelProcessor.imageViewerPanel.getWidth();
            });
        }
        // the first run may still be settling the layout; each later run keeps the width it left
        assertEquals(widths[1], widths[2], Arrays.toString(widths));
    }

    /** Samples a box in each half of a two-level sky, shown in the viewer or chosen as a file, and saves the result. */
    static void sampleTwoHalves(boolean fromFile) throws Exception {
        // a darker left and a brighter right half of the sky, each with its own colour
        BufferedImage image = image((x, y, band) -> x < W / 2 ? 0.1 + 0.01 * band : 0.3 - 0.02 * band);
        CalibrationTaskPanel panel = openTool(fromFile ? "sampleBackground file" : "sampleBackground", image);
        drawBoxes(new int[][] {{20, 60, 40, 80}, {160, 200, 40, 80}});
        // the values this run logs, not those of an earlier run
        int logged = AstroPixelProcessor.consoleArea.getText().split("ch = 3 local background:", -1).length;
        click(panel.calculateButton);
        waitFor(() -> AstroPixelProcessor.consoleArea.getText().split("ch = 3 local background:", -1).length > logged);
        String log = AstroPixelProcessor.consoleArea.getText();
        for (int band = 0; band < 3; band++) {
            String[] values = log.substring(log.lastIndexOf("ch = " + (band + 1) + " local background:")).split("\\R")[0].split(":")[1].trim().split("\\s+");
            assertEquals(0.1 + 0.01 * band, Double.parseDouble(values[0]), 0.002);
            assertEquals(0.3 - 0.02 * band, Double.parseDouble(values[1]), 0.002);
        }
        // OK pressed while the sampling still ends asks to wait for it: pressed again, as a user does
        for (int waits = busyHints(); saveDialog() == null; waits = busyHints()) {
            click(panel.okButton);
            int before = waits;
            waitFor(() -> saveDialog() != null || busyHints() > before);
        }
        assertEquals(0.3, savedResult("-sb")[0][60][180], 0.002);
    }

    private interface Pixel {
        double value(int x, int y, int band);
    }

    /** A 32-bit float RGB frame in the loaders' 0..1 range. */
    private static BufferedImage image(Pixel pixel) {
        BufferedImage image = RasterImageFactory.createRGBImage(W, H, DataBuffer.TYPE_FLOAT);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                for (int band = 0; band < 3; band++) {
                    double noise = 0.002 * (((x * 7919 + y * 104729 + band * 31) % 97) / 97.0 - 0.5);
                    image.getRaster().setSample(x, y, band, (float) (pixel.value(x, y, band) + noise));
                }
            }
        }
        return image;
    }

    /**
     * Shows the frame in the viewer (with " file" after the command: saves it as m33.fits and empties
     * the viewer), clicks the tool's button, answers yes or picks the file, and waits for the tool panel to take boxes.
     */
    private static CalibrationTaskPanel openTool(String command, BufferedImage image) throws Exception {
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = orientation;
        frame[16] = new File("m33.fits");
        frame[30] = background;
        background = null;
        orientation = 1;
        boolean fromFile = command.endsWith(" file");
        command = command.replace(" file", "");
        if (fromFile) {
            float[][][] data = new float[3][H][W];
            for (int band = 0; band < 3; band++) for (int y = 0; y < H; y++) image.getRaster().getSamples(0, y, W, 1, band, data[band][y]);
            frame[16] = dir.resolve("m33.fits").toFile();
            try (Fits fits = new Fits(); nom.tam.util.FitsFile out = new nom.tam.util.FitsFile((File) frame[16], "rw")) {
                fits.addHDU(nom.tam.fits.FitsFactory.hduFactory(data));
                fits.write(out);
            }
            PreviewFilter.imageData = null;
        } else {
            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
            MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        }
        AbstractButton[] button = new AbstractButton[1];
        String tool = command;
        waitFor(() -> (button[0] = find(AstroPixelProcessor.mainFrame, tool)) != null && button[0].isEnabled());
        Component previous = AstroPixelProcessor.toolScrollPane.getViewport().getView();
        boolean asksForWorkDirectory = MainWindow.workDirectory == null;
        SwingUtilities.invokeLater(button[0]::doClick);
        if (asksForWorkDirectory) {   // "Please choose a working directory", then its chooser
            Gui.click(Gui.waitFor(() -> Gui.inWindows(javax.swing.JOptionPane.class, p -> true)), "OK");
            Gui.choose(dir.toFile());
        }
        if (fromFile) Gui.choose((File) frame[16]);
        else if (!"sampleBackground".equals(command)) answer("Yes");
        return panelAfter(previous);
    }

    /** Waits for the tool panel that takes the place of the previous view to take boxes. */
    private static CalibrationTaskPanel panelAfter(Component previous) throws Exception {
        Component viewer = !AstroPixelProcessor.openGlViewerActive ? MainWindow.imagePanel
                : AstroPixelProcessor.imageViewerDetached ? MainWindow.imageViewerCanvas : MainWindow.imageCanvas;
        waitFor(() -> AstroPixelProcessor.toolScrollPane.getViewport().getView() != previous && AstroPixelProcessor.toolScrollPane.isShowing()
                && Arrays.asList(viewer.getMouseListeners()).contains(MainWindow.selectionListener));
        return (CalibrationTaskPanel) AstroPixelProcessor.toolScrollPane.getViewport().getView();
    }

    /**
     * Drags each box {x1, x2, y1, y2} (image pixels) on the viewer and waits until the panel holds it;
     * a box drawn before the panel's loop waits for boxes is drawn again.
     */
    private static void drawBoxes(int[][] boxes) throws Exception {
        for (int[] box : boxes) {
            int count = MainWindow.selectionBoxes.size();
            for (int attempt = 0; attempt < 30 && MainWindow.selectionBoxes.size() == count; attempt++) {
                SwingUtilities.invokeAndWait(() -> {
                    mouse(MouseEvent.MOUSE_PRESSED, box[0], box[2]);
                    if (AstroPixelProcessor.openGlViewerActive) mouse(MouseEvent.MOUSE_DRAGGED, box[1], box[3]);
                    mouse(MouseEvent.MOUSE_RELEASED, box[1], box[3]);
                });
                for (long end = System.currentTimeMillis() + 2000; MainWindow.selectionBoxes.size() == count && System.currentTimeMillis() < end; ) Thread.sleep(20);
            }
            assertEquals(count + 1, MainWindow.selectionBoxes.size());
        }
    }

    private static void mouse(int id, int x, int y) {
        if (AstroPixelProcessor.openGlViewerActive) {
            // the OpenGL viewers centre the image they fit in the canvas
            boolean own = AstroPixelProcessor.imageViewerDetached;
            Component canvas = own ? MainWindow.imageViewerCanvas : MainWindow.imageCanvas;
            int offsetX = own ? Math.max(0, (MainWindow.imageViewerCanvas.canvasWidth2 - ImageViewerCanvas.fitWidth) / 2)
                    : Math.max(0, (MainWindow.imageCanvas.panelWidth - ImageCanvas.fitWidth) / 2);
            int offsetY = own ? Math.max(0, (MainWindow.imageViewerCanvas.canvasHeight - ImageViewerCanvas.fitHeight) / 2)
                    : Math.max(0, (MainWindow.imageCanvas.panelHeight - ImageCanvas.fitHeight) / 2);
            double scale = (own ? ImageViewerCanvas.fitScale : ImageCanvas.zoomFactor) * MainWindow.zoomLevel;
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                    offsetX + (int) Math.ceil(x * scale), offsetY + (int) Math.ceil(y * scale), 1, false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
            return;
        }
        int offsetX = ImagePanel.viewWidth > ImagePanel.imageWidth ? (ImagePanel.viewWidth - ImagePanel.imageWidth) / 2 : 0;
        int offsetY = ImagePanel.viewHeight > ImagePanel.imageHeight ? (ImagePanel.viewHeight - ImagePanel.imageHeight) / 2 : 0;
        double scale = ImagePanel.fitScale * (MainWindow.zoomLevel > 0 ? MainWindow.zoomLevel : 1.0);
        int viewX = offsetX + (int) Math.ceil(x * scale), viewY = offsetY + (int) Math.ceil(y * scale);
        MainWindow.imagePanel.dispatchEvent(new MouseEvent(MainWindow.imagePanel, id, System.currentTimeMillis(), 0, viewX, viewY, 1, false, MouseEvent.BUTTON1));
    }

    /** Reads back the FITS the tool saved, once its worker has finished, as [band][y][x]. */
    private static float[][][] savedResult(String suffix) throws Exception {
        CalibrationWorker worker = MainWindow.calibrationTaskPanel.task;
        answerSaveDialog();
        assertNotNull(worker.get(60, TimeUnit.SECONDS));
        waitFor(() -> !AstroPixelProcessor.toolPanelShown && AstroPixelProcessor.mainTabbedPane.isShowing()); // the tools tab is back
        File saved = dir.resolve("m33" + suffix + ".fits").toFile();
        // the result joins the frame list under its file name
        waitFor(() -> inFrameList(saved));
        return read(saved);
    }

    private static boolean inFrameList(File file) {
        Object[][] rows = MainWindow.frameTable;
        return rows != null && Arrays.stream(rows).anyMatch(row -> row != null && row[2] instanceof File && file.getName().equals(((File) row[2]).getName()));
    }

    /** Accepts the save dialog with the working directory, as FITS with 32-bit floats as the tool presets them. */
    private static void answerSaveDialog() throws Exception {
        waitFor(() -> saveDialog() != null);
        FrameSaveProcessor dialog = saveDialog();
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) dialog.getComponent(3)).setText(dir.toString());
            // "Ok" once the settings dialog was saved
            Gui.find(SwingUtilities.getWindowAncestor(dialog), AbstractButton.class, b -> "OK".equalsIgnoreCase(b.getText())).doClick();
        });
        waitFor(() -> saveDialog() != dialog);
    }

    private static float[][][] read(File file) throws Exception {
        assertTrue(file.isFile(), file + " saved");
        try (Fits fits = new Fits(file)) {
            Object kernel = fits.getHDU(0).getKernel();
            return kernel instanceof float[][][] ? (float[][][]) kernel : new float[][][] {(float[][]) kernel};
        }
    }

    private static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Clicks the button of that text in the dialog that shows up. */
    private static void answer(String text) throws Exception {
        waitFor(() -> dialogButton(text) != null);
        SwingUtilities.invokeAndWait(() -> dialogButton(text).doClick());
    }

    private static int busyHints() {
        return AstroPixelProcessor.consoleArea.getText().split("please wait for the current calculation", -1).length - 1;
    }

    private static FrameSaveProcessor saveDialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                FrameSaveProcessor panel = findSaver((Container) window);
                if (panel != null) return panel;
            }
        }
        return null;
    }

    private static FrameSaveProcessor findSaver(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof FrameSaveProcessor) return (FrameSaveProcessor) component;
            if (component instanceof Container) {
                FrameSaveProcessor found = findSaver((Container) component);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AbstractButton dialogButton(String text) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                AbstractButton button = findText((Container) window, text);
                if (button != null) return button;
            }
        }
        return null;
    }

    private static AbstractButton findText(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) return (AbstractButton) component;
            if (component instanceof Container) {
                AbstractButton found = findText((Container) component, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AbstractButton find(Container container, String command) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && command.equals(((AbstractButton) component).getActionCommand())) return (AbstractButton) component;
            if (component instanceof Container) {
                AbstractButton found = find((Container) component, command);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; dialogs shown: " + dialogTexts());
        }
    }

    private static String dialogTexts() {
        StringBuilder text = new StringBuilder();
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) texts((Container) window, text);
        }
        return text.toString();
    }

    private static void texts(Container container, StringBuilder text) {
        for (Component component : container.getComponents()) {
            if (component instanceof javax.swing.text.JTextComponent) text.append(((javax.swing.text.JTextComponent) component).getText()).append('|');
            if (component instanceof Container) texts((Container) component, text);
        }
    }
}
