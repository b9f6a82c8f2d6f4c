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
     * Each field is replaced by a MatrixUtils2 copy of the matching argument. There are seventeen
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
        FrameDataStore.frameRows = MatrixUtils2.copyObjectArray2D(frameRows);
        FrameDataStore.secondaryRows = MatrixUtils2.copyObjectArray2D(secondaryRows);
        FrameDataStore.flagRows = MatrixUtils2.copyObjectArray2D(flagRows);
        FrameDataStore.frameMatrices = MatrixUtils2.copyObjectArray3D(frameMatrices);
        FrameDataStore.auxData = MatrixUtils2.copyObjectArray(auxData);
        FrameDataStore.summaryRows = MatrixUtils2.copyObjectArray2D(summaryRows);
        FrameDataStore.frameFiles = MatrixUtils2.copyFileArray(frameFiles);
        FrameDataStore.altFiles = MatrixUtils2.copyFileArray(altFiles);
        FrameDataStore.masterFiles = MatrixUtils2.copyFileArray(masterFiles);
        FrameDataStore.darkFiles = MatrixUtils2.copyFileArray(darkFiles);
        FrameDataStore.flatFiles = MatrixUtils2.copyFileArray(flatFiles);
        FrameDataStore.biasFiles = MatrixUtils2.copyFileArray(biasFiles);
        FrameDataStore.calibrationFiles = MatrixUtils2.copyFileArray(calibrationFiles);
        FrameDataStore.dataFiles = MatrixUtils2.copyFileArray(dataFiles);
        FrameDataStore.lightFiles = MatrixUtils2.copyFileArray(lightFiles);
        FrameDataStore.stackFiles = MatrixUtils2.copyFileArray(stackFiles);
        FrameDataStore.outputFiles = MatrixUtils2.copyFileArray(outputFiles);
    }

    /**
     * Writes a MatrixUtils2 copy of every stored field into the MainWindow field that
     * MainWindow.storeFrames passes in its place. The snapshot itself is left unchanged, so it can
     * be published again.
     */
    public static synchronized void publishFrameData(final String callingmethod) {
        MainWindow.frameTable = MatrixUtils2.copyObjectArray2D(frameRows);
        MainWindow.secondaryRows = MatrixUtils2.copyObjectArray2D(secondaryRows);
        MainWindow.starResults = MatrixUtils2.copyObjectArray2D(flagRows);
        MainWindow.registrationTarget = MatrixUtils2.copyObjectArray3D(frameMatrices);
        MainWindow.normalizationResults = MatrixUtils2.copyObjectArray(auxData);
        MainWindow.summaryRows = MatrixUtils2.copyObjectArray2D(summaryRows);
        MainWindow.lightFiles = MatrixUtils2.copyFileArray(frameFiles);
        MainWindow.auxFiles = MatrixUtils2.copyFileArray(altFiles);
        MainWindow.flatFiles = MatrixUtils2.copyFileArray(masterFiles);
        MainWindow.masterFlatFiles = MatrixUtils2.copyFileArray(darkFiles);
        MainWindow.darkFlatFiles = MatrixUtils2.copyFileArray(flatFiles);
        MainWindow.masterDarkFlatFiles = MatrixUtils2.copyFileArray(biasFiles);
        MainWindow.darkFiles = MatrixUtils2.copyFileArray(calibrationFiles);
        MainWindow.masterDarkFiles = MatrixUtils2.copyFileArray(dataFiles);
        MainWindow.biasFiles = MatrixUtils2.copyFileArray(lightFiles);
        MainWindow.masterBiasFiles = MatrixUtils2.copyFileArray(stackFiles);
        MainWindow.badPixelMapFiles = MatrixUtils2.copyFileArray(outputFiles);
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
