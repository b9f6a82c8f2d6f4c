package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;
import com.dalrivio.starAnalysis.StarAnalysisTest;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 4) REGISTER, save registered frames from the program's start: analysed and registered lights are aligned onto the reference and saved. */
class SaveRegisteredStepTest {

    @Test
    void savesShiftedLightAlignedOntoReference(@TempDir Path dir) throws Exception {
        double[][] reference = StarAnalysisTest.randomStars(60, 11);
        double[][] shifted = new double[reference.length][];
        for (int i = 0; i < reference.length; i++) shifted[i] = new double[] {reference[i][0] + 12, reference[i][1] - 7, reference[i][2]};
        File a = StarAnalysisStepTest.writeLight(dir, "a.fits", reference, 1);
        File b = StarAnalysisStepTest.writeLight(dir, "b.fits", shifted, 2);
        StarAnalysisStepTest.addLights(dir, a, b);
        StarAnalysisStepTest.press("startStarAnalysis");
        long end = System.currentTimeMillis() + 60_000;
        while (MainWindow.starResults == null && System.currentTimeMillis() < end) Thread.sleep(200);
        StarAnalysisStepTest.press("startAlignment");
        end = System.currentTimeMillis() + 60_000;
        while (!Arrays.stream(MainWindow.frameTable).allMatch(row -> ((String) row[1]).contains(" REG")) && System.currentTimeMillis() < end) Thread.sleep(200);
        StarAnalysisStepTest.closeDialogs();
        for (Object[] row : MainWindow.frameTable) System.err.println("DEBUG row " + row[1] + " " + row[6]);
        System.err.println("DEBUG reg " + (MainWindow.registrationTarget == null ? null : java.util.Arrays.deepToString(MainWindow.registrationTarget)).substring(0, 300));

        File out = dir.resolve("registered").toFile();
        out.mkdirs();
        SaveRegisteredPanel.saveDirectory = out;   // as the directory button's chooser leaves it
        SaveRegisteredPanel.saveDirIsDefault = false;
        StarAnalysisStepTest.press("saveRegisteredLights");
        end = System.currentTimeMillis() + 60_000;
        while ((out.list().length < 2) && System.currentTimeMillis() < end) { Thread.sleep(200); StarAnalysisStepTest.closeErrors(); StarAnalysisStepTest.accept("save image"); }
        Thread.sleep(1000);
        java.lang.reflect.Field f = SaveRegisteredPanel.class.getDeclaredField("mt"); f.setAccessible(true);
        javax.swing.SwingWorker<?, ?> w = (javax.swing.SwingWorker<?, ?>) f.get(MainWindow.saveRegisteredPanel);
        System.err.println("DEBUG worker " + w + " " + (w == null ? "" : w.isDone() + " " + w.isCancelled()));
        try { System.err.println("DEBUG got " + w.get()); } catch (Exception e) { e.printStackTrace(); }
        StarAnalysisStepTest.closeDialogs();
        String[] saved = out.list();
        Arrays.sort(saved);
        assertEquals(2, saved.length, Arrays.toString(saved));
        assertTrue(saved[1].startsWith("b-reg"), saved[1]);
    }
}
