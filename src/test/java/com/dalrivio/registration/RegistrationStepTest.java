/*
 * Drives the registration tab of the running program through two scenarios. In the first, star
 * analysis is run directly on synthetic star fields and the results are placed straight into the
 * main window's tables. The test then fires the start button's listeners and polls until the
 * registration worker finishes. It then checks the homography, the reference's RMS text, the frame
 * label and how the FOV label responds to the tab's sliders. In the second, comet mode is run end
 * to end on written files, with a simulated click near the comet in each frame the program shows.
 */
package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;
import com.dalrivio.starAnalysis.StarAnalysisTask2;
import com.dalrivio.starAnalysis.StarAnalysisTest;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 4) REGISTER from the program's start: two analysed lights, the second shifted by (12, -7). */
class RegistrationStepTest {

    /**
     * Runs one synthetic field through star analysis and returns the single result row. The field
     * image goes in slot 1 of a 50-slot frame array. The seed comes from the name's hash, so the
     * same name always gives the same image. The task is submitted to the program's primary
     * executor, and get() blocks until its Object[][] result is ready.
     */
    static Object[] analyse(double[][] stars, String name) throws Exception {
        Object[] frameData = new Object[50];
        frameData[1] = StarAnalysisTest.starField(stars, name.hashCode());
        StarAnalysisTask2 task = new StarAnalysisTask2(frameData, false, name, false, 1000, false, 4);
        AstroPixelProcessor.primaryExecutor.submit(task);
        return ((Object[][]) task.get())[0];
    }

    /**
     * Builds a minimal frame-table row that marks the file as a star-analysed light of the first
     * frame type. Columns 13 and 14 start empty; after registration the test expects column 14 to
     * hold text.
     */
    static Object[] lightRow(String name) {
        Object[] row = new Object[AstroPixelProcessor.frameListColumns.length];
        row[0] = true;
        row[1] = AstroPixelProcessor.frameTypes[0] + " STAR";
        row[2] = new File(name);
        row[13] = "";
        row[14] = "";
        return row;
    }

    @Test
    void registersShiftedLightOntoReference() throws Exception {
        StartedProgram.start();
        double[][] reference = StarAnalysisTest.randomStars(60, 11);
        double[][] shifted = new double[reference.length][];
        for (int i = 0; i < reference.length; i++) shifted[i] = new double[] {reference[i][0] + 12, reference[i][1] - 7, reference[i][2]};
        MainWindow.starResults = new Object[][] {analyse(reference, "a.fits"), analyse(shifted, "b.fits")};
        MainWindow.frameTable = new Object[][] {lightRow("a.fits"), lightRow("b.fits")};
        // Setting column 1 of the first result row forces that row to be picked as reference.
        MainWindow.starResults[0][1] = 1e6f; // the first light is the best, so the reference

        // Invoking the listeners directly on the event thread starts alignment without needing a
        // visible, clickable button.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < AstroPixelProcessor.mainTabbedPane.getTabCount(); i++) {
                if (AstroPixelProcessor.mainTabbedPane.getTitleAt(i).equals("4) REGISTER")) AstroPixelProcessor.mainTabbedPane.setSelectedIndex(i);
            }
            for (java.awt.event.ActionListener listener : findButton(AstroPixelProcessor.mainTabbedPane, "startAlignment").getActionListeners()) {
                listener.actionPerformed(new java.awt.event.ActionEvent(this, 0, "startAlignment"));
            }
        });
        // The worker field may still be null when polling begins, so the loop waits both for it to
        // appear and for it to finish, giving up after 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while ((MainWindow.registrationPanel.registrationWorker == null || !MainWindow.registrationPanel.registrationWorker.isDone())
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // the worker's done() runs on the event thread after isDone(): let it finish first
        Thread.sleep(500);
        // An empty invokeAndWait runs only after every event already queued, including the
        // worker's done() work.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> {
            // Any dialog left open by the registration is disposed so it cannot block later
            // event-thread calls.
            for (Window window : Window.getWindows()) if (window instanceof JDialog && window.isShowing()) window.dispose();
        });
        // Row 1 is the shifted light "b.fits". Column 4 holds its registered flag, and column 8
        // holds an array whose element 4 is the 3×3 homography.
        Object[] registered = MainWindow.registrationTarget[1][0];
        assertTrue((Boolean) registered[4]);
        double[][] homography = (double[][]) ((Object[]) registered[8])[4];
        // frame to reference: subtract the shift
        assertEquals(-12, homography[0][2], 0.3);
        // The light was moved by (+12, −7), so the translation back is (−12, +7), within 0.3
        // pixels.
        assertEquals(7, homography[1][2], 0.3);
        assertEquals(RegistrationPanel.refRMSString, MainWindow.registrationTarget[0][0][5]);
        assertTrue(((String) MainWindow.frameTable[1][14]).length() > 0);
        // the field of view of the registered set follows in the label
        end = System.currentTimeMillis() + 60_000;
        while (AstroPixelProcessor.fovLabel.getText().matches("FOV \\[0(\\.0+)?,0(\\.0+)?\\].*") && System.currentTimeMillis() < end) Thread.sleep(100);
        // 400 x 300 frames 12 and 7 pixels apart, a canvas pixel more where the fit's sub-pixel rest rounds up
        String fov = AstroPixelProcessor.fovLabel.getText(), width = fov.substring(5, 11), height = fov.substring(12, 18);
        // The width and height were cut from fixed positions. "FOV [" is five characters, so
        // characters 5–10 read e.g. "412.00" (400 + 12) and characters 12–17 read "307.00" (300 +
        // 7).
        assertTrue(fov.matches("FOV \\[41[23]\\.00,30[78]\\.00\\] pixels"), fov);
        // the tab's FOV limit and centre-of-projection sliders compute the field of view again
        for (javax.swing.JSlider slider : new javax.swing.JSlider[] {AstroPixelProcessor.fovWidthSlider, AstroPixelProcessor.copHorizontalSlider}) {
            // Resetting the label to a zero field lets the following wait detect that the slider
            // change produced a fresh value.
            SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.fovLabel.setText("FOV [0,0] pixels"));
            SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getValue() - 10));
            end = System.currentTimeMillis() + 60_000;
            while (AstroPixelProcessor.fovLabel.getText().startsWith("FOV [0,") && System.currentTimeMillis() < end) Thread.sleep(100);
            // After each slider change the width is unchanged from before, so the recomputation
            // gives the same field.
            assertTrue(AstroPixelProcessor.fovLabel.getText().startsWith("FOV [" + width), AstroPixelProcessor.fovLabel.getText());
        }
        // Both sliders were lowered by 10 and the width-limit label now reads 90.
        assertTrue(AstroPixelProcessor.fovWidthLabel.getText().startsWith("FOV width limit:  90"), AstroPixelProcessor.fovWidthLabel.getText());
        // the rotate FOV slider turns the field: a quarter turn swaps its width and height
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.fovLabel.setText("FOV [0,0] pixels"));
        // Turning the field by 90 degrees; the following wait again relies on the label having
        // been zeroed first.
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.fovRotationSlider.setValue(90));
        end = System.currentTimeMillis() + 60_000;
        while (AstroPixelProcessor.fovLabel.getText().startsWith("FOV [0,") && System.currentTimeMillis() < end) Thread.sleep(100);
        // After a quarter turn the old height is now first in the label and the old width second.
        assertTrue(AstroPixelProcessor.fovLabel.getText().startsWith("FOV [" + height + "," + width), AstroPixelProcessor.fovLabel.getText());
        assertEquals("rotate FOV:  90.00 degrees", AstroPixelProcessor.fovRotationLabel.getText());
    }

    /**
     * Comet mode: three lights shifted by known amounts with a comet that moves (4, 2) pixels a light; the user
     * clicks near the comet in each light the registration shows.
     */
    @Test
    void cometModeFindsTheCometWhereTheUserClicks(@TempDir Path dir) throws Exception {
        // The comet job is shared with other callers through the static method.
        registerComet(dir);
    }

    /** The comet mode job on the viewer the program started with. */
    static void registerComet(Path dir) throws Exception {
        // The same seeded 60-star field is used for all three lights, and one comet source is
        // appended to each.
        double[][] stars = StarAnalysisTest.randomStars(60, 11);
        int[][] comet = new int[3][];
        File[] lights = new File[3];
        for (int n = 0; n < 3; n++) {
            double[][] light = new double[stars.length + 1][];
            // The three lights are shifted by (0,0), (12,−7) and (−9,5).
            int dx = n == 0 ? 0 : n == 1 ? 12 : -9, dy = n == 0 ? 0 : n == 1 ? -7 : 5;
            for (int i = 0; i < stars.length; i++) light[i] = new double[] {stars[i][0] + dx, stars[i][1] + dy, stars[i][2]};
            // Each comet position is the base point (200,150) plus the frame's shift plus n times
            // (4,2). For n = 2 this gives (200−9+8, 150+5+4) = (199,159).
            comet[n] = new int[] {200 + dx + 4 * n, 150 + dy + 2 * n};
            // The comet gets a flux of 60000, so it stands out as a bright source.
            light[stars.length] = new double[] {comet[n][0], comet[n][1], 60000};
            lights[n] = StarAnalysisStepTest.writeLight(dir, "comet" + n + ".fits", light, n);
        }
        StarAnalysisStepTest.addLights(dir, lights);
        StarAnalysisStepTest.press("startStarAnalysis");
        // The lambda yields null until star results exist.
        Gui.waitFor(() -> MainWindow.starResults != null ? true : null);
        RegisteredLights.waitForList();
        StarAnalysisStepTest.closeDialogs();
        // Pinning the first light as reference makes comet offsets relative to light 0.
        MainWindow.referenceFile = lights[0];
        SwingUtilities.invokeAndWait(() -> {
            // Selects entry 2 of the registration mode box, the comet mode this test drives,
            // before alignment starts.
            AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(2);
            for (java.awt.event.ActionListener listener : findButton(AstroPixelProcessor.mainTabbedPane, "startAlignment").getActionListeners()) {
                listener.actionPerformed(new java.awt.event.ActionEvent(AstroPixelProcessor.mainFrame, 0, "startAlignment"));
            }
        });
        ImagePanel panel = MainWindow.imagePanel;
        // Maps each light to the frame-table index it had when the program showed it, since the
        // display order is up to the program.
        int[] shown = new int[3];
        for (int k = 1; k <= 3; k++) {
            String prompt = "frame " + k + " of 3 : " + RegistrationPanel.questionCometString;
            // Waits for the k-th prompt, which begins "frame k of 3 : ", while comet mode is on.
            Gui.waitFor(() -> MainWindow.cometMode && AstroPixelProcessor.statusLabel.getText().startsWith(prompt) ? true : null);
            // Identifies which light is on screen by comparing the File in column 2 of the
            // selected row.
            int n = java.util.Arrays.asList(lights).indexOf(MainWindow.frameTable[MainWindow.selectedFrameIndex][2]);
            shown[n] = MainWindow.selectedFrameIndex;
            // a few pixels beside the nucleus of the light shown
            int[] click = {comet[n][0] + 3, comet[n][1] - 2};
            SwingUtilities.invokeAndWait(() -> {
                if (AstroPixelProcessor.openGlViewerActive) {
                    // the OpenGL viewer: the pointer moves onto the spot, then clicks
                    ImageCanvas canvas = MainWindow.imageCanvas;
                    // Converts image pixel to canvas pixel. The offset centres the fitted image
                    // when the canvas is larger. The +0.5 aims at the pixel's centre, and the
                    // fit-to-image ratio scales it.
                    int x = Math.max(0, (canvas.panelWidth - ImageCanvas.fitWidth) / 2) + (int) ((click[0] + 0.5) * ImageCanvas.fitWidth / ImageCanvas.imageWidth2);
                    int y = Math.max(0, (canvas.panelHeight - ImageCanvas.fitHeight) / 2) + (int) ((click[1] + 0.5) * ImageCanvas.fitHeight / ImageCanvas.imageHeight2);
                    // The OpenGL canvas receives a move before the click, so the pointer position
                    // is set before the click arrives.
                    canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false, MouseEvent.NOBUTTON));
                    canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
                    return;
                }
                // On the Swing panel the display scale is the fit scale times the zoom level, and
                // a single click event is enough.
                double scale = ImagePanel.fitScale * MainWindow.zoomLevel;
                int x = Math.max(0, (panel.getWidth() - ImagePanel.imageWidth) / 2) + (int) ((click[0] + 0.5) * scale);
                int y = Math.max(0, (panel.getHeight() - ImagePanel.imageHeight) / 2) + (int) ((click[1] + 0.5) * scale);
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            });
        }
        // Registration is complete only when the worker is done and the panel's in-progress flag
        // has cleared.
        Gui.waitFor(() -> MainWindow.registrationPanel.registrationWorker.isDone() && !RegistrationPanel.registrationInProgress ? true : null);
        RegisteredLights.waitForList();
        StarAnalysisStepTest.closeDialogs();
        // Comet mode is switched off so the tab is back at its first mode afterwards.
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(0));
        for (int n = 1; n < 3; n++) {
            // the comet's offset from the reference's comet, in the reference: its movement, negated (by frame as registered)
            Object[] offset = ((Object[][]) ((Object[]) MainWindow.registrationTarget[RegisteredLights.indexIn(lights[n])][0][8])[15])[shown[n]];
            assertTrue((Boolean) offset[2]);
            // For n = 2 the comet moved (8,4), so the offset expected in the reference is (−8,−4),
            // within 0.6 pixels.
            assertEquals(-4 * n, (Double) offset[0], 0.6);
            assertEquals(-2 * n, (Double) offset[1], 0.6);
            String label = (String) MainWindow.frameTable[RegisteredLights.indexIn(lights[n])][14];
            // The label shows the movement as positive values with leading zeros allowed, e.g.
            // "Comet dX: +8.xx dY: +4.xx".
            assertTrue(label.matches("Comet dX: \\+0*" + 4 * n + "\\.\\d+ dY: \\+0*" + 2 * n + "\\.\\d+.*"), label);
        }
    }

    /**
     * Depth-first search of the component tree that returns the first JButton with the given
     * action command, or null if none matches.
     */
    static JButton findButton(java.awt.Container container, String command) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JButton button && command.equals(button.getActionCommand())) return button;
            // A JButton is itself a Container, so a button that does not match is still searched
            // for children.
            if (component instanceof java.awt.Container child) {
                JButton found = findButton(child, command);
                if (found != null) return found;
            }
        }
        return null;
    }
}
