package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.registrationMultipleView.DistortionModelFitter;
import com.dalrivio.starAnalysis.StarAnalysisTest;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 4) REGISTER with each model the tab offers, from the program's start: lights turned by 1.5 degrees
 * about their centre and shifted by known amounts; a star of a light and the same star of the reference
 * must land on the same place.
 */
class RegistrationModelsTest {

    static final double angle = Math.toRadians(1.5);

    /** The reference position of a point of light number n (0 is the reference). */
    static double[] toReference(int n, double x, double y) {
        double dx = n == 1 ? 10 : -9, dy = n == 1 ? -6 : 5;
        double cx = x - 200 - dx, cy = y - 150 - dy;
        return new double[] {200 + Math.cos(angle) * cx + Math.sin(angle) * cy, 150 - Math.sin(angle) * cx + Math.cos(angle) * cy};
    }

    static Object[][] register(int mode, int model, int lights, boolean distortionCorrection) throws Exception {
        return register(mode, model, lights, distortionCorrection, 70);
    }

    static Object[][] register(int mode, int model, int lights, boolean distortionCorrection, int starCount) throws Exception {
        StartedProgram.start();
        double[][] reference = StarAnalysisTest.randomStars(starCount, 5);
        Object[][] results = new Object[lights][];
        Object[][] rows = new Object[lights][];
        for (int n = 0; n < lights; n++) {
            double[][] stars = new double[reference.length][];
            for (int i = 0; i < reference.length; i++) {
                // the light's position of a reference star: the inverse of toReference
                double dx = n == 0 ? 0 : n == 1 ? 10 : -9, dy = n == 0 ? 0 : n == 1 ? -6 : 5, a = n == 0 ? 0 : angle;
                double cx = reference[i][0] - 200, cy = reference[i][1] - 150;
                stars[i] = new double[] {200 + dx + Math.cos(a) * cx - Math.sin(a) * cy, 150 + dy + Math.sin(a) * cx + Math.cos(a) * cy, reference[i][2]};
            }
            results[n] = RegistrationStepTest.analyse(stars, "l" + n + ".fits");
            rows[n] = RegistrationStepTest.lightRow("l" + n + ".fits");
        }
        results[0][1] = 1e6f;
        MainWindow.starResults = results;
        MainWindow.frameTable = rows;
        start(mode, model, distortionCorrection, "No");
        Object[][] transformations = new Object[lights][];
        for (int n = 0; n < lights; n++) {
            assertTrue((Boolean) MainWindow.registrationTarget[n][0][4], "light " + n);
            transformations[n] = (Object[]) MainWindow.registrationTarget[n][0][8];
        }
        // points of each light go where the same points of the reference go
        for (int n = 1; n < lights; n++) {
            for (double[] point : new double[][] {{200, 150}, {60, 40}, {330, 250}}) {
                double[] onReference = toReference(n, point[0], point[1]);
                double[] a = map(transformations[n], point), b = map(transformations[0], onReference);
                assertEquals(b[0], a[0], 0.5, "light " + n + " x");
                assertEquals(b[1], a[1], 0.5, "light " + n + " y");
            }
        }
        return transformations;
    }

    /**
     * Presses the tab's start with that mode, model and distortion correction, answers the prompt that a start without
     * distortion correction shows and waits for the worker and the frame list it reloads; the text of an error dialog that showed, or null.
     */
    static String start(int mode, int model, boolean distortionCorrection, String answer) throws Exception {
        MainWindow.registrationPanel.registrationWorker = null;
        SwingUtilities.invokeLater(() -> {
            AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(mode);
            AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(model);
            AstroPixelProcessor.distortionCorrectionBox.setSelected(distortionCorrection);
            for (java.awt.event.ActionListener listener : RegistrationStepTest.findButton(AstroPixelProcessor.mainTabbedPane, "startAlignment").getActionListeners()) {
                listener.actionPerformed(new java.awt.event.ActionEvent(AstroPixelProcessor.mainFrame, 0, "startAlignment"));
            }
        });
        if (!distortionCorrection) {
            // the mosaic mode asks for dynamic distortion correction first, the calibrated projective model says it needs it
            JDialog prompt = Gui.waitFor(() -> Gui.inWindows(JDialog.class, d -> d.getTitle().startsWith("enable") || d.getTitle().startsWith("Calibrated")));
            SwingUtilities.invokeAndWait(() -> Gui.find(prompt, JButton.class, b -> answer.equals(b.getText())).doClick());
        }
        long end = System.currentTimeMillis() + 60_000;
        while ((MainWindow.registrationPanel.registrationWorker == null || !MainWindow.registrationPanel.registrationWorker.isDone())
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        Thread.sleep(500);
        while (FrameListUpdater.isRunning) Thread.sleep(100);
        JTextArea[] error = Gui.waitFor(() -> new JTextArea[] {Gui.inWindows(JTextArea.class, area -> area.getText().contains("Encountered error"))});
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) if (window instanceof JDialog && window.isShowing()) window.dispose();
        });
        return error[0] == null ? null : error[0].getText();
    }

    /**
     * Calibrated projective on five lights of one camera, 540 x 405 pixels, shifted and turned by up to 1.4 degrees about their
     * centre: the corners of each light go where the same points of the reference go, within a few tenths of a pixel.
     */
    @Test
    void calibratedProjectiveMapsLightsOfOneCameraThroughOneCamera() throws Exception {
        StartedProgram.start();
        int width = 540, height = 405, lights = 5;
        java.util.Random random = new java.util.Random(3);
        double[][] sky = new double[120][];
        for (int i = 0; i < sky.length; i++) sky[i] = new double[] {30 + random.nextDouble() * (width - 60), 30 + random.nextDouble() * (height - 60), 3000 + random.nextDouble() * 30000};
        double[][] motion = new double[lights][];
        Object[][] results = new Object[lights][], rows = new Object[lights][];
        for (int n = 0; n < lights; n++) {
            motion[n] = n == 0 ? new double[3] : new double[] {13.3 * n - 20, 9.7 * n - 15, Math.toRadians(0.6 * n - 1)};
            java.util.List<float[]> stars = new java.util.ArrayList<>();
            for (double[] star : sky) {
                double[] p = turn(motion[n], width, height, star[0], star[1], 1);
                if (p[0] < 5 || p[1] < 5 || p[0] > width - 5 || p[1] > height - 5) continue;
                float[] details = new float[20];   // x, y, flux and the two star sizes, as star analysis leaves them
                details[1] = (float) (p[0] + 0.1 * random.nextGaussian());
                details[2] = (float) (p[1] + 0.1 * random.nextGaussian());
                details[5] = (float) star[2];
                details[18] = details[19] = 2.5f;
                stars.add(details);
            }
            stars.sort((a, b) -> Float.compare(b[5], a[5]));
            rows[n] = RegistrationStepTest.lightRow("one" + n + ".fits");
            results[n] = new Object[] {stars.size(), n == 0 ? 1e6f : 10f - n, new float[] {2.5f, 2.5f, 0f}, stars.toArray(new float[0][]), width, height, true, rows[n][2], false};
        }
        MainWindow.starResults = results;
        MainWindow.frameTable = rows;
        MainWindow.registrationPanel.registrationWorker = null;
        SwingUtilities.invokeLater(() -> {
            AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(1);
            AstroPixelProcessor.distortionCorrectionBox.setSelected(true);
            for (java.awt.event.ActionListener listener : RegistrationStepTest.findButton(AstroPixelProcessor.mainTabbedPane, "startAlignment").getActionListeners()) {
                listener.actionPerformed(new java.awt.event.ActionEvent(AstroPixelProcessor.mainFrame, 0, "startAlignment"));
            }
        });
        Gui.waitFor(() -> MainWindow.registrationPanel.registrationWorker != null && MainWindow.registrationPanel.registrationWorker.isDone() ? true : null);
        Object[] reference = (Object[]) MainWindow.registrationTarget[0][0][8];
        for (int n = 1; n < lights; n++) {
            for (double[] corner : new double[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
                double[] a = map((Object[]) MainWindow.registrationTarget[n][0][8], corner);
                double[] b = map(reference, turn(motion[n], width, height, corner[0], corner[1], -1));
                assertTrue(Math.hypot(a[0] - b[0], a[1] - b[1]) < 0.75, "light " + n + " corner " + corner[0] + "," + corner[1] + ": " + Math.hypot(a[0] - b[0], a[1] - b[1]));
            }
        }
    }

    /** A reference point into the light (sign 1) or a light's point into the reference (sign -1). */
    static double[] turn(double[] motion, int width, int height, double x, double y, int sign) {
        double a = sign * motion[2], cx = x - width / 2.0 - (sign < 0 ? motion[0] : 0), cy = y - height / 2.0 - (sign < 0 ? motion[1] : 0);
        double shiftX = sign > 0 ? motion[0] : 0, shiftY = sign > 0 ? motion[1] : 0;
        return new double[] {width / 2.0 + shiftX + Math.cos(a) * cx - Math.sin(a) * cy, height / 2.0 + shiftY + Math.sin(a) * cx + Math.cos(a) * cy};
    }

    static double[] map(Object[] transformation, double[] point) {
        ForwardMapping mapping = TransformationBuilder.buildForwardMapping(transformation, TransformationUtils.rectilinearProjection,
                TransformationUtils.identityMatrix3, new double[3], false, false, 1.0, 0.0, 0.0);
        double[] out = new double[2];
        mapping.apply(point, out);
        return out;
    }

    /** A work directory, as the start asks for one: the frame list that each registration reloads, and that the next one waits for, shows its files in it. */
    @BeforeEach
    void workDirectory(@TempDir java.nio.file.Path dir) throws Exception {
        StartedProgram.start();
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
    }

    /** Back to the tab's defaults, which are saved with the settings at exit. */
    @AfterEach
    void resetModel() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(0);
            AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);
            AstroPixelProcessor.distortionCorrectionBox.setSelected(false);
        });
    }

    @Test
    void projectiveWithDistortionCorrection() throws Exception {
        Object[][] transformations = register(0, 0, 2, true);
        assertEquals(TransformationUtils.projectiveTransformationWithRadialUndistortion, transformations[1][0]);
    }

    @Test
    void projectiveMosaic() throws Exception {
        Object[][] transformations = register(1, 0, 3, true);
        assertEquals(TransformationUtils.projectiveTransformationWithRadialUndistortion, transformations[2][0]);
    }

    @Test
    void projectiveMosaicWithoutDistortionCorrection() throws Exception {
        Object[][] transformations = register(1, 0, 3, false);
        assertEquals(TransformationUtils.projectiveTransformation, transformations[2][0]);
        assertTrue(!AstroPixelProcessor.distortionCorrectionBox.isSelected());
    }

    @Test
    void calibratedProjective() throws Exception {
        Object[][] transformations = register(0, 1, 2, true);
        assertEquals(TransformationUtils.calibratedProjectiveTransformationWithRadialUndistortion, transformations[1][0]);
    }

    /** The complex distortion fit of a light gives back its radial terms, which stay small for stars that a shift maps. */
    @Test
    void complexDistortionFitGivesRadialTerms() throws Exception {
        double[][] stars = StarAnalysisTest.randomStars(40, 7), shifted = new double[stars.length][];
        for (int i = 0; i < stars.length; i++) shifted[i] = new double[] {stars[i][0] + 12, stars[i][1] - 7};
        DistortionModelFitter fitter = new DistortionModelFitter(stars, shifted, 400, 300, 400, 300, 1);
        fitter.run();
        double[] coefficients = ((double[][]) fitter.get())[0];
        assertEquals(0, coefficients[5], 0.01);
        assertEquals(0, coefficients[7], 0.01);
    }

    /** Too few stars for the distortion fit: the calibrated projective model goes on without distortion correction. */
    @Test
    void calibratedProjectiveWithTooFewStarsForTheDistortionFit() throws Exception {
        Object[][] transformations = register(0, 1, 2, true, 14);
        assertEquals(TransformationUtils.calibratedProjectiveTransformationWithRadialUndistortion, transformations[1][0]);
    }
}
