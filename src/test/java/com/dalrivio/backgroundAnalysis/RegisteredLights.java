package com.dalrivio.backgroundAnalysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.transformations.TransformationUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

/**
 * Lights made for steps 5 and 6, in the frame list of the started program with the star analysis
 * and registration results the steps before leave: light k is OFFSET[k] + SCALE[k] * sky + noise,
 * already aligned (registered with the identity), light 0 the reference; light 2 holds a hot row; light k
 * exposed 30 (k + 1) s.
 * 400 pixels a side: the noise estimate needs tiles of that much background; seven lights: the
 * rejection filters leave five values or fewer alone.
 */
public final class RegisteredLights {

    public static final int WIDTH = 400, HEIGHT = 400, HOT_ROW = 90;
    public static final double[] OFFSET = {0, 200, -100, 50, 120, -60, 30};
    public static final double[] SCALE = {1, 1.2, 0.9, 1.1, 0.95, 1.05, 0.85};

    private RegisteredLights() {
    }

    /** The sky of the reference: a background of 1000 with a slope and a few stars. */
    private static final int[][] STARS = {{80, 70}, {250, 190}, {310, 60}, {150, 320}, {50, 250}};

    public static double sky(int x, int y) {
        double value = 1000 + 0.5 * x + 0.25 * y;
        for (int[] star : STARS) {
            double r2 = (x - star[0]) * (x - star[0]) + (y - star[1]) * (y - star[1]);
            value += 8000 * Math.exp(-r2 / 4.5);
        }
        return value;
    }

    public static File[] make(Path dir) throws Exception {
        return make(dir, null);
    }

    /**
     * The lights, with a CFA pattern as Bayer frames whose blue sites see the sky at half its level, 600 pixels a side:
     * at 400 the noise estimate's tiles (199 pixels) keep fewer than the 20000 background pixels it needs in the
     * interpolated red and blue planes.
     */
    public static File[] make(Path dir, String bayer) throws Exception {
        int size = bayer == null ? WIDTH : 600;
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        Random random = new Random(5);
        File[] lights = new File[OFFSET.length];
        for (int k = 0; k < lights.length; k++) {
            short[][] pixels = new short[size][size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double level = bayer != null && x % 2 == 1 && y % 2 == 1 ? 0.5 : 1;   // blue of RGGB
                    double value = y == HOT_ROW && k == 2 ? 60000 : OFFSET[k] + SCALE[k] * level * sky(x, y) + 5 * random.nextGaussian();
                    pixels[y][x] = (short) (Math.round(value) - 32768);
                }
            }
            lights[k] = dir.resolve("light" + k + ".fits").toFile();
            try (Fits fits = new Fits()) {
                BasicHDU<?> hdu = FitsFactory.hduFactory(pixels);
                hdu.getHeader().addValue("BZERO", 32768, "");
                hdu.getHeader().addValue("EXPTIME", 30.0 * (k + 1), "");
                if (bayer != null) hdu.getHeader().addValue("BAYERPAT", bayer, "");
                fits.addHDU(hdu);
                fits.write(lights[k]);
            }
        }
        // waited for: under load the list may not be busy yet when it is first looked at
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, lights, AstroPixelProcessor.frameTypes[0],
                true, false, false, true, null, null, true)).get(60, java.util.concurrent.TimeUnit.SECONDS);
        waitForList();

        // star analysis and registration results as those steps leave them, one row per frame list row
        Object[][] frames = MainWindow.frameTable;
        Object[][] stars = new Object[frames.length][];
        Object[][][] registration = new Object[frames.length][1][];
        for (int i = 0; i < frames.length; i++) {
            int k = indexOf(lights, (File) frames[i][2]);
            // per star: x, y, flux and the two star sizes in columns 18 and 19
            float[][] details = new float[STARS.length][20];
            for (int s = 0; s < STARS.length; s++) {
                details[s][1] = STARS[s][0];
                details[s][2] = STARS[s][1];
                details[s][5] = 8000;
                details[s][18] = 2.5f;
                details[s][19] = 2.5f;
            }
            stars[i] = new Object[] {STARS.length, 10f - k, new float[] {2.5f, 2.5f, 0f}, details, size, size, k >= 0, frames[i][2], false};
            Object[] row = new Object[RegistrationPanel.transformationObjectLength];
            row[2] = k == 0 ? RegistrationPanel.referenceFrameString : RegistrationPanel.registerFrameString;
            row[3] = frames[i][2];
            row[4] = k >= 0;
            row[5] = k == 0 ? RegistrationPanel.refRMSString : "0.00";
            row[6] = size;
            row[7] = size;
            row[8] = transformation(size);
            row[9] = transformation(size);
            row[12] = 10.0 - k;
            row[13] = new double[] {0, 0};
            row[14] = 5;
            row[15] = frames[i][2];
            registration[i][0] = row;
        }
        MainWindow.starResults = stars;
        MainWindow.registrationTarget = registration;
        MainWindow.referenceFile = lights[0];
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, null, null, true, false, false, true, null, null, false))
                .get(60, java.util.concurrent.TimeUnit.SECONDS);
        waitForList();
        for (File light : lights) {
            String type = (String) MainWindow.frameTable[indexIn(light)][1];
            assertTrue(type.contains(MainWindow.registeredMark), type);
        }
        return lights;
    }

    private static Object[] transformation(int size) {
        Object[] transformation = new Object[RegistrationPanel.transformationObjectLength];
        transformation[0] = TransformationUtils.projectiveTransformation;
        transformation[1] = size;
        transformation[2] = size;
        transformation[4] = new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        transformation[14] = AstroPixelProcessor.registrationModeNames[0];
        return transformation;
    }

    private static int indexOf(File[] files, File file) {
        for (int i = 0; i < files.length; i++) if (files[i].equals(file)) return i;
        return -1;
    }

    public static int indexIn(File light) {
        for (int i = 0; i < MainWindow.frameTable.length; i++) if (light.equals(MainWindow.frameTable[i][2])) return i;
        return -1;
    }

    public static void waitForList() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> { });   // a finished worker's done() starts the list's next pass
        } while ((FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() > 0 || MainWindow.frameTable == null
            || MainWindow.lightsStackWorker != null && !MainWindow.lightsStackWorker.isDone()) && System.currentTimeMillis() < end);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Normalizes the lights from tab 5 as the user does (regular mode, offset and scale); the error dialogs' text
     * comes back once the frame list marks them.
     */
    public static String normalize(File[] lights) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.normalizationModeComboBox.setSelectedItem(AstroPixelProcessor.normalizationModes[0]);
            AstroPixelProcessor.normalizationMethodComboBox.setSelectedItem("add-scale");
        });
        NormalizationPanel.overrideA = false;
        click("5) NORMALIZE", "fixNormalization");
        String errors = waitFor(() -> NormalizationPanel.overrideA);
        errors += waitFor(() -> {
            for (File light : lights) {
                int row = indexIn(light);
                if (row < 0 || !((String) MainWindow.frameTable[row][1]).contains(MainWindow.normalisedMark)) return false;
            }
            return true;
        });
        waitForList();
        return errors;
    }

    /** Clicks the button of the given action command on the tab of the given title, as the user does. */
    public static void click(String tab, String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < AstroPixelProcessor.mainTabbedPane.getTabCount(); i++) {
                if (AstroPixelProcessor.mainTabbedPane.getTitleAt(i).equals(tab)) AstroPixelProcessor.mainTabbedPane.setSelectedIndex(i);
            }
            find(AstroPixelProcessor.mainTabbedPane.getSelectedComponent(), command).doClick();
        });
    }

    /** The button of the action command, or with no command the OK button. */
    private static AbstractButton find(Component component, String command) {
        if (component instanceof AbstractButton button
                && (command == null ? "OK".equals(button.getText()) : command.equals(button.getActionCommand()))) return button;
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                AbstractButton found = find(child, command);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Waits up to a minute for the step to finish, accepting the save settings it asks for; the text of any error
     * dialog it shows (closed as the user would) is returned.
     */
    public static String waitFor(java.util.function.BooleanSupplier finished) throws Exception {
        StringBuilder errors = new StringBuilder();
        long end = System.currentTimeMillis() + 60_000;
        while (!finished.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog dialog && dialog.isShowing() && dialog.getTitle() != null && dialog.getTitle().contains("error")) {
                        text(dialog, errors);
                        dialog.dispose();
                    } else if (window instanceof JDialog dialog && dialog.isShowing() && "save image".equals(dialog.getTitle())) {
                        find(dialog, null).doClick();   // the save settings as offered
                    }
                }
            });
        }
        return errors.toString();
    }

    private static void text(Container container, StringBuilder out) {
        for (Component c : container.getComponents()) {
            if (c instanceof javax.swing.JTextArea area) out.append(area.getText());
            else if (c instanceof Container child) text(child, out);
        }
    }

    /** Closes the dialogs a finished step leaves open. */
    public static void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) if (window instanceof JDialog && window.isShowing()) window.dispose();
        });
    }
}
