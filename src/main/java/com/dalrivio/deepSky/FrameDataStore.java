/*
 * Keeps one static snapshot of the frame table, the analysis results and the per-kind frame file
 * lists. storeFrameData replaces every snapshot field with what the matching MatrixUtils2 helper
 * returns for its argument. publishFrameData pushes the snapshot into the same-named MainWindow
 * fields through the same helpers, and clearFrameData nulls the snapshot. All three methods are
 * static synchronized, so they share the class lock and never interleave with one another. Before
 * the first store, and again after a clear, every field is null, and a publish hands those nulls
 * to the helpers.
 */
package com.dalrivio.deepSky;

import com.dalrivio.algebra.MatrixUtils2;

import java.io.File;

public class FrameDataStore {

    /**
     * Published into MainWindow.frameTable, whose rows ReferenceFrameSelectionListener indexes by
     * frame. Column 1 is a String checked for " STAR" and column 2 is the frame's File. Columns 7
     * to 10 and 14 are reset to "-" when a new reference is accepted.
     */
    public static Object[][] frameTable;
    public static Object[][] secondaryRows;
    /**
     * The only one-dimensional table, so it goes through copyObjectArray instead of a 2D helper.
     */
    public static Object[] normalizationResults;
    /**
     * Published into MainWindow.starResults, where each frame index holds a Boolean in column 6
     * that decides whether that frame may become the reference.
     */
    public static Object[][] starResults;
    /**
     * The only three-dimensional table; store and publish both pass it through the 3D helper.
     */
    public static Object[][][] registrationTarget;
    public static Object[][] summaryRows;

    /**
     * One File array per frame kind. Each goes through copyFileArray on store and publish, and all
     * eleven are nulled together on clear.
     */
    public static File[] lightFiles;
    public static File[] auxFiles;
    public static File[] darkFiles;
    public static File[] masterDarkFiles;
    public static File[] flatFiles;
    public static File[] masterFlatFiles;
    public static File[] darkFlatFiles;
    public static File[] masterDarkFlatFiles;
    public static File[] biasFiles;
    public static File[] masterBiasFiles;
    public static File[] badPixelMapFiles;


    /**
     * Each field is replaced by a MatrixUtils2 copy of the matching argument. There are seventeen
     * positional parameters, many of the same array type, so swapped arguments still compile.
     * Their order also differs from the field declarations, with flatFiles coming before
     * darkFiles.
     */
    public static synchronized void storeFrameData(final Object[][] frameTable,
                                    final Object[][] secondaryRows,
                                    final Object[][] starResults,
                                    final Object[][][] registrationTarget,
                                    final Object[] normalizationResults,
                                    final Object[][] summaryRows,
                                    final File[] lightFiles,
                                    final File[] auxFiles,
                                    final File[] flatFiles,
                                    final File[] masterFlatFiles,
                                    final File[] darkFlatFiles,
                                    final File[] masterDarkFlatFiles,
                                    final File[] darkFiles,
                                    final File[] masterDarkFiles,
                                    final File[] biasFiles,
                                    final File[] masterBiasFiles,
                                    final File[] badPixelMapFiles,
                                    final String callingmethod) {
        // Because this method holds the class lock, publishFrameData and clearFrameData run either
        // before or after this whole set of assignments, never between two of them.
        FrameDataStore.frameTable = MatrixUtils2.copyObjectArray2D(frameTable);
        FrameDataStore.secondaryRows = MatrixUtils2.copyObjectArray2D(secondaryRows);
        FrameDataStore.starResults = MatrixUtils2.copyObjectArray2D(starResults);
        FrameDataStore.registrationTarget = MatrixUtils2.copyObjectArray3D(registrationTarget);
        FrameDataStore.normalizationResults = MatrixUtils2.copyObjectArray(normalizationResults);
        FrameDataStore.summaryRows = MatrixUtils2.copyObjectArray2D(summaryRows);
        FrameDataStore.lightFiles = MatrixUtils2.copyFileArray(lightFiles);
        FrameDataStore.auxFiles = MatrixUtils2.copyFileArray(auxFiles);
        FrameDataStore.flatFiles = MatrixUtils2.copyFileArray(flatFiles);
        FrameDataStore.masterFlatFiles = MatrixUtils2.copyFileArray(masterFlatFiles);
        FrameDataStore.darkFlatFiles = MatrixUtils2.copyFileArray(darkFlatFiles);
        FrameDataStore.masterDarkFlatFiles = MatrixUtils2.copyFileArray(masterDarkFlatFiles);
        FrameDataStore.darkFiles = MatrixUtils2.copyFileArray(darkFiles);
        FrameDataStore.masterDarkFiles = MatrixUtils2.copyFileArray(masterDarkFiles);
        FrameDataStore.biasFiles = MatrixUtils2.copyFileArray(biasFiles);
        FrameDataStore.masterBiasFiles = MatrixUtils2.copyFileArray(masterBiasFiles);
        FrameDataStore.badPixelMapFiles = MatrixUtils2.copyFileArray(badPixelMapFiles);
    }

    /**
     * Writes a MatrixUtils2 copy of every stored field into the MainWindow field that
     * MainWindow.storeFrames passes in its place. The snapshot itself is left unchanged, so it can
     * be published again.
     */
    public static synchronized void publishFrameData(final String callingmethod) {
        // A field that is still null here, before any store or after clearFrameData, is passed to
        // its helper as null, and the MainWindow field receives whatever the helper returns for
        // it.
        MainWindow.frameTable = MatrixUtils2.copyObjectArray2D(frameTable);
        MainWindow.secondaryRows = MatrixUtils2.copyObjectArray2D(secondaryRows);
        MainWindow.starResults = MatrixUtils2.copyObjectArray2D(starResults);
        MainWindow.registrationTarget = MatrixUtils2.copyObjectArray3D(registrationTarget);
        MainWindow.normalizationResults = MatrixUtils2.copyObjectArray(normalizationResults);
        MainWindow.summaryRows = MatrixUtils2.copyObjectArray2D(summaryRows);
        MainWindow.lightFiles = MatrixUtils2.copyFileArray(lightFiles);
        MainWindow.auxFiles = MatrixUtils2.copyFileArray(auxFiles);
        MainWindow.flatFiles = MatrixUtils2.copyFileArray(flatFiles);
        MainWindow.masterFlatFiles = MatrixUtils2.copyFileArray(masterFlatFiles);
        MainWindow.darkFlatFiles = MatrixUtils2.copyFileArray(darkFlatFiles);
        MainWindow.masterDarkFlatFiles = MatrixUtils2.copyFileArray(masterDarkFlatFiles);
        MainWindow.darkFiles = MatrixUtils2.copyFileArray(darkFiles);
        MainWindow.masterDarkFiles = MatrixUtils2.copyFileArray(masterDarkFiles);
        MainWindow.biasFiles = MatrixUtils2.copyFileArray(biasFiles);
        MainWindow.masterBiasFiles = MatrixUtils2.copyFileArray(masterBiasFiles);
        MainWindow.badPixelMapFiles = MatrixUtils2.copyFileArray(badPixelMapFiles);
    }

    /**
     * Only the snapshot is emptied. MainWindow's fields keep whatever was last published, and a
     * publish after this call passes nulls to the helpers.
     */
    public static synchronized void clearFrameData(final String callingmethod) {
        frameTable = null;
        secondaryRows = null;
        starResults = null;
        registrationTarget = null;
        normalizationResults = null;
        summaryRows = null;
        lightFiles = null;
        auxFiles = null;
        darkFiles = null;
        masterDarkFiles = null;
        flatFiles = null;
        masterFlatFiles = null;
        darkFlatFiles = null;
        masterDarkFlatFiles = null;
        biasFiles = null;
        masterBiasFiles = null;
        badPixelMapFiles = null;
    }
}
