package com.dalrivio.deepSky;

import com.dalrivio.algebra.MatrixUtils2;

import java.io.File;

/**
 * Holds a snapshot of MainWindow's frame tables and file lists. The three methods synchronize on
 * the class, so store, publish and clear never interleave. Direct reads or writes of the public
 * fields take no lock.
 */
public class FrameDataStore {

    public static Object[][] frameRows;
    public static Object[][] secondaryRows;
    public static Object[] auxData;
    public static Object[][] flagRows;
    public static Object[][][] frameMatrices;
    public static Object[][] summaryRows;

    public static File[] frameFiles;
    public static File[] altFiles;
    public static File[] calibrationFiles;
    public static File[] dataFiles;
    public static File[] masterFiles;
    public static File[] darkFiles;
    public static File[] flatFiles;
    public static File[] biasFiles;
    public static File[] lightFiles;
    public static File[] stackFiles;
    public static File[] outputFiles;


    /**
     * Each field is replaced by MatrixUtils2.copy of the matching argument. There are seventeen
     * positional parameters, many of the same array type, so swapped arguments still compile.
     * Their order also differs from the field declarations, with masterFiles coming before
     * calibrationFiles.
     */
    public static synchronized void storeFrameData(final Object[][] frameRows,
                                    final Object[][] secondaryRows,
                                    final Object[][] flagRows,
                                    final Object[][][] frameMatrices,
                                    final Object[] auxData,
                                    final Object[][] summaryRows,
                                    final File[] frameFiles,
                                    final File[] altFiles,
                                    final File[] masterFiles,
                                    final File[] darkFiles,
                                    final File[] flatFiles,
                                    final File[] biasFiles,
                                    final File[] calibrationFiles,
                                    final File[] dataFiles,
                                    final File[] lightFiles,
                                    final File[] stackFiles,
                                    final File[] outputFiles,
                                    final String callingmethod) {
        FrameDataStore.frameRows = MatrixUtils2.copy(frameRows);
        FrameDataStore.secondaryRows = MatrixUtils2.copy(secondaryRows);
        FrameDataStore.flagRows = MatrixUtils2.copy(flagRows);
        FrameDataStore.frameMatrices = MatrixUtils2.copy(frameMatrices);
        FrameDataStore.auxData = MatrixUtils2.copy(auxData);
        FrameDataStore.summaryRows = MatrixUtils2.copy(summaryRows);
        FrameDataStore.frameFiles = MatrixUtils2.copy(frameFiles);
        FrameDataStore.altFiles = MatrixUtils2.copy(altFiles);
        FrameDataStore.masterFiles = MatrixUtils2.copy(masterFiles);
        FrameDataStore.darkFiles = MatrixUtils2.copy(darkFiles);
        FrameDataStore.flatFiles = MatrixUtils2.copy(flatFiles);
        FrameDataStore.biasFiles = MatrixUtils2.copy(biasFiles);
        FrameDataStore.calibrationFiles = MatrixUtils2.copy(calibrationFiles);
        FrameDataStore.dataFiles = MatrixUtils2.copy(dataFiles);
        FrameDataStore.lightFiles = MatrixUtils2.copy(lightFiles);
        FrameDataStore.stackFiles = MatrixUtils2.copy(stackFiles);
        FrameDataStore.outputFiles = MatrixUtils2.copy(outputFiles);
    }

    /**
     * Writes MatrixUtils2.copy of every stored field into the same-named MainWindow field. The
     * snapshot itself is left unchanged, so it can be published again.
     */
    public static synchronized void publishFrameData(final String callingmethod) {
        MainWindow.frameRows = MatrixUtils2.copy(frameRows);
        MainWindow.secondaryRows = MatrixUtils2.copy(secondaryRows);
        MainWindow.flagRows = MatrixUtils2.copy(flagRows);
        MainWindow.frameMatrices = MatrixUtils2.copy(frameMatrices);
        MainWindow.auxData = MatrixUtils2.copy(auxData);
        MainWindow.summaryRows = MatrixUtils2.copy(summaryRows);
        MainWindow.frameFiles = MatrixUtils2.copy(frameFiles);
        MainWindow.altFiles = MatrixUtils2.copy(altFiles);
        MainWindow.masterFiles = MatrixUtils2.copy(masterFiles);
        MainWindow.darkFiles = MatrixUtils2.copy(darkFiles);
        MainWindow.flatFiles = MatrixUtils2.copy(flatFiles);
        MainWindow.biasFiles = MatrixUtils2.copy(biasFiles);
        MainWindow.calibrationFiles = MatrixUtils2.copy(calibrationFiles);
        MainWindow.dataFiles = MatrixUtils2.copy(dataFiles);
        MainWindow.lightFiles = MatrixUtils2.copy(lightFiles);
        MainWindow.stackFiles = MatrixUtils2.copy(stackFiles);
        MainWindow.outputFiles = MatrixUtils2.copy(outputFiles);
    }

    /**
     * Nulls only the stored snapshot; MainWindow's fields keep their current values.
     */
    public static synchronized void clearFrameData(final String callingmethod) {
        frameRows = null;
        secondaryRows = null;
        flagRows = null;
        frameMatrices = null;
        auxData = null;
        summaryRows = null;
        frameFiles = null;
        altFiles = null;
        calibrationFiles = null;
        dataFiles = null;
        masterFiles = null;
        darkFiles = null;
        flatFiles = null;
        biasFiles = null;
        lightFiles = null;
        stackFiles = null;
        outputFiles = null;
    }
}
