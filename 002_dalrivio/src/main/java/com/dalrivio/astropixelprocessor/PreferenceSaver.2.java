package com.dalrivio.astropixelprocessor;

import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ItemNotFoundException;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.tools.ComboBoxTools;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * <p>
 * Preference Saver saves the application and program settings in the users Java preferences, allowing settings to be
 * preserved between application runs.</p>
 *
 *
 */
public class PreferenceSaver {

    /**
     * Assigns built-in values to every default field; nothing in this method reads from the
     * preference nodes. It must run after the combo boxes it searches are filled and after
     * AstroPixelProcessor.noProcAvailable is set. The thread default is noProcAvailable - 1, so 8
     * processors give 7 and a single processor gives 0.
     */
    public static void loadSavedDefaults() {

        // The working directory defaults to the JVM's user.home system property.
        defaultWorkingDir = System.getProperty("user.home");

        // Both detach flags are passed to WindowLayout.computeLayout below, so they must be
        // assigned before that call.
        defaultDetachFrameList = false;
        defaultDetachImageViewer = false;
        // Auto load starts enabled, while both detach options start disabled.
        defaultAutoLoad = true;

        // Lay out the default window geometry for the chosen detach settings
        WindowLayout.computeLayout(defaultDetachFrameList, defaultDetachImageViewer);

        // APPLICATION MAIN FRAME

        appMainFrameScreenIDValue = 0;
        // The window geometry below is read from WindowLayout after computeLayout has run. Moving
        // these reads above that call would copy whatever WindowLayout held before.
        appMainFrameLocationXValue = WindowLayout.mainFrameX;
        appMainFrameLocationYValue = WindowLayout.mainFrameY;
        appMainFrameWidthValue = WindowLayout.mainFrameWidth;
        appMainFrameHeightValue = WindowLayout.mainFrameHeight;

        // WORKER FRAME
        defaultFrameListScreenId = 0;
        defaultFrameListX = WindowLayout.listFrameX;
        defaultFrameListY = WindowLayout.listFrameY;
        defaultFrameListWidth = WindowLayout.listFrameWidth;
        defaultFrameListHeight = WindowLayout.listFrameHeight;

        // IMAGE VIEWER FRAME
        defaultImageViewerMode = 0;
        defaultImageViewerScreenId = 0;

        defaultImageViewerX = WindowLayout.viewerX;
        defaultImageViewerY = WindowLayout.viewerY;
        defaultImageViewerWidth = WindowLayout.viewerWidth;
        defaultImageViewerHeight = WindowLayout.viewerHeight;

        // CONSOLE FRAME
        consoleFrameScreenIDValue = 0;
        consoleFrameLocationXValue = WindowLayout.frameX;
        consoleFrameLocationYValue = WindowLayout.frameY;
        consoleFrameWidthValue = WindowLayout.frameWidth;
        consoleFrameHeightValue = WindowLayout.frameHeight;
        defaultTooltips = true;
        continueOnErrorsModeValue = false;

        // GLOBAL PREFERENCES
        defaultCpuThreads = AstroPixelProcessor.noProcAvailable - 1;

        // Console mode starts enabled, and continue-on-errors starts disabled (set above).
        consoleModeValue = true;
        // Uses the main frame height set above, so this line must stay after it. The cast drops
        // the fraction: a height of 1000 gives 800, and 1001 gives 800 as well (800.8 truncated).
        defaultTopBottomSplitLocation = (int) (0.8 * appMainFrameHeightValue);
        // The image viewer split starts at 0.33 of the available space, as a ratio rather than a
        // pixel position.
        defaultImageViewerSplitRatio = 0.33;

        defaultSoundOnCompletion = true;
        // The completion sound is chosen by the name "Gong". The sound plays on completion by
        // default.
        defaultSoundName = "Gong";

        // LOAD IMAGE TAB
        // FRAME LIST COLUMN DISPLAY ORDER
        defaultFrameListColumnOrder = new byte[]{1, 2, 3, 4, 5, 6, 11, 12, 0, 13, 14, 7, 8, 9, 10, 15, 16, 17, 18, 19, 20};

        // The chart type default is always the first entry of ResultsGraphDialog.CHART_TYPES.
        analyticalChartTypeValue = ResultsGraphDialog.CHART_TYPES[0];

        // Both defaults take fixed positions in DemosaicWorker's arrays: index 0 here and index 3
        // on the next line. Those arrays must hold at least that many entries.
        cfaPatternValue = DemosaicWorker.cfaPatternsWithSupported[0];
        defaultDemosaicAlgorithm = DemosaicWorker.demosaicModes[3];
        defaultForceCfaPattern = false;
        defaultUseCameraWhiteBalance = false;
        defaultUseCameraColorMatrix = false;
        // All three multipliers start equal at 1000, so no channel is weighted over another by
        // default.
        defaultRedMultiplier = 1000;
        defaultGreenMultiplier = 1000;
        defaultBlueMultiplier = 1000;
        defaultMultiChannel = true;
        defaultMultiSession = true;
        autoDetectMastersIsActiveValue = true;
        defaultSortFrames = false;
        // Each default is looked up by its value, not by a fixed position, so reordering combo
        // items does not shift it. Only ItemNotFoundException is caught. Any other exception from
        // the lookup leaves this method unfinished, with later defaults unassigned.
        try {
            // The lookup value is taken from sortOptions at index 5, so that array needs at least
            // six entries. An index out of range is not caught here.
            defaultSortComboIndex = ComboBoxTools.findIndex(AstroPixelProcessor.sort, AstroPixelProcessor.sortOptions[5]);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the sort combobox, using index 4.");
            defaultSortComboIndex = 4;
        }

        // MASTER BIAS
        try {
            // The lookup searches the combo's current items. The hard-coded fallback index in the
            // catch is used only when "automatic" is not among them, and it must still be a valid
            // position in that combo.
            defaultMasterBiasIntegrate = ComboBoxTools.findIndex(AstroPixelProcessor.biasIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Integrate combobox, using index 3.");
            defaultMasterBiasIntegrate = 3;
        }
        try {
            defaultMasterBiasOutlier = ComboBoxTools.findIndex(AstroPixelProcessor.biasRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Outlier Rejection combobox, using index 0.");
            defaultMasterBiasOutlier = 0;
        }
        try {
            // The kappa lookups pass float literals here, while the bad pixel map and column
            // lookups pass doubles and the cold pixel lookup passes an int. Changing a literal's
            // type changes the boxed object handed to findIndex.
            defaultMasterBiasKappaLow = ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Kappa Low combobox, using index 50.");
            // The fallback index 50 stands for the same item as the 6.0f lookup above. If the
            // combo's items change, the two must be updated together.
            defaultMasterBiasKappaLow = 50;
        }
        try {
            defaultMasterBiasKappaHigh = ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Kappa High combobox, using index 20.");
            defaultMasterBiasKappaHigh = 20;
        }

        // Every master type (bias, darkflat, dark and flat) starts without a rejection map.
        defaultMasterBiasRejectionMap = false;

        // MASTER DARKFLAT
        try {
            darkFlatIntegrateIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat integrate combobox, using index 3.");
            darkFlatIntegrateIndex = 3;
        }
        try {
            darkFlatOutlierIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat outlier rejection combobox, using index 0.");
            darkFlatOutlierIndex = 0;
        }
        try {
            darkFlatKappaLowIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat kappa low combobox, using index 50.");
            darkFlatKappaLowIndex = 50;
        }
        try {
            darkFlatKappaHighIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat kappa high combobox, using index 20.");
            darkFlatKappaHighIndex = 20;
        }

        defaultMasterDarkFlatRejectionMap = false;

        // MASTER DARK
        try {
            defaultMasterDarkIntegrate = ComboBoxTools.findIndex(AstroPixelProcessor.darkIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark integrate combobox, using index 3.");
            defaultMasterDarkIntegrate = 3;
        }
        try {
            defaultMasterDarkOutlier = ComboBoxTools.findIndex(AstroPixelProcessor.darkRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark outlier rejection combobox, using index 0.");
            defaultMasterDarkOutlier = 0;
        }

        try {
            defaultMasterDarkKappaLow = ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark kappa low combobox, using index 50.");
            defaultMasterDarkKappaLow = 50;
        }
        try {
            defaultMasterDarkKappaHigh = ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark kappa high combobox, using index 20.");
            defaultMasterDarkKappaHigh = 20;
        }
        defaultMasterDarkRejectionMap = false;

        // MASTER FLAT
        try {
            defaultMasterFlatIntegrate = ComboBoxTools.findIndex(AstroPixelProcessor.flatIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat integrate combobox, using index 3.");
            defaultMasterFlatIntegrate = 3;
        }
        try {
            defaultMasterFlatOutlier = ComboBoxTools.findIndex(AstroPixelProcessor.flatRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat outlier rejection combobox, using index 0.");
            defaultMasterFlatOutlier = 0;
        }
        try {
            defaultMasterFlatKappaLow = ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat kappa low combobox, using index 50.");
            defaultMasterFlatKappaLow = 50;
        }
        try {
            defaultMasterFlatKappaHigh = ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat kappa high combobox, using index 20.");
            defaultMasterFlatKappaHigh = 20;
        }
        defaultMasterFlatRejectionMap = false;
        try {
            defaultMasterFlatNormalize = ComboBoxTools.findIndex(AstroPixelProcessor.flatNormalizationMethodComboBox, "multiply-scale");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat normalize combobox, using index 4.");
            defaultMasterFlatNormalize = 4;
        }
        try {
            defaultMasterFlatBlur = ComboBoxTools.findIndex(AstroPixelProcessor.flatBlurComboBox, "no blur");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat blur combobox, using index 0.");
            defaultMasterFlatBlur = 0;
        }

        // BAD PIXEL MAP
        badPixelMapCreateBpmIndexValue = 2;
        try {
            // Looked up with a double, 3.0. The fallback 29 must point at that item if the lookup
            // fails.
            badPixelMapHotPixKappaIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.hotPixelKappaComboBox, 3.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the BPM hotpixel Kappa combobox, using index 29.");
            badPixelMapHotPixKappaIndexValue = 29;
        }
        try {
            // Looked up with an int, 10. The fallback is index 9.
            badPixelMapColdPixPercIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.coldPixelPercentComboBox, 10);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the BPM cold pixel % combobox, using index 9.");
            badPixelMapColdPixPercIndexValue = 9;
        }
        // The hot pixel and column removal options all start disabled. Their kappa indices are
        // still resolved so the combos hold a default.
        removeHotPixelsActiveValue = false;
        try {
            cosmeticCorrectionHotPixKappaIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.hotPixelCorrectionKappaComboBox, 3.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the hot pixel kappa combobox, using index 29.");
            cosmeticCorrectionHotPixKappaIndexValue = 29;
        }

        removeColdColumnsActiveValue = false;
        try {
            // The cold and hot column lookups both use 8.0 with fallback 79, so their combos are
            // expected to list items in the same order.
            coldColumnKappaIndex = ComboBoxTools.findIndex(AstroPixelProcessor.coldColumnKappaComboBox, 8.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the cold column kappa combobox, using index 79.");
            coldColumnKappaIndex = 79;
        }

        removeHotColumnsActiveValue = false;
        try {
            cosmeticCorrectionHotColKappaIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.hotColumnKappaComboBox, 8.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the hot column kappa combobox, using index 79.");
            cosmeticCorrectionHotColKappaIndexValue = 79;
        }

        // Masters are created as 32-bit and the master creation option starts enabled.
        create32BitMastersActiveValue = true;
        masterCreationOptionActiveValue = true;

        createMasterBdfActiveValue = true;

        // The calibration option groups start disabled, except the adaptive pedestal and the
        // calibration warnings.
        calibrationOptionActiveValue = false;

        frameCorrectionOptionActiveValue = false;
        adaptivePedestalActiveValue = true;
        calibrationWarningsActiveValue = true;
        calibrationExtraOptionActiveValue = false;
        calibrationOutputOptionActiveValue = false;
        calibrationFinalOptionActiveValue = false;

        // PREPROCESS TAB
        demosaicBayerXTransCfaActiveValue = false;
        // Star analysis, registration and normalization all start enabled, since each "disable"
        // flag begins false.
        disableStarAnalysisActiveValue = false;
        cosmicRayNoiseReducerActiveValue = false;
        lowerLimitAreaSizeIndexValue = 0;

        automaticStarsTargetActiveValue = true;
        // Set as a fixed index, not found by value, so reordering that combo changes the default.
        automaticStarNumberIndexValue = 27;
        disableRegistrationActiveValue = false;

        registrationOptionActiveValue = false;
        registrationDefaultOptionActiveValue = true;

        try {
            patternRecognitionIndex = ComboBoxTools.findIndex(AstroPixelProcessor.descriptorComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the pattern recognition descriptors combobox, using index 0.");
            patternRecognitionIndex = 0;
        }
        try {
            registrationModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModeComboBox, "normal");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the registration mode combobox, using index 0.");
            registrationModeIndex = 0;
        }
        try {
            registrationModelIndex = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModelComboBox, "projective");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the registration model combobox, using index 0.");
            registrationModelIndex = 0;
        }
        try {
            // The scale lookups for registered frames, normalization and integration all search
            // for 1.0f, with fallback 9.
            registeredFramesScaleIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.registeredScaleComboBox, 1.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the save registered frame scale combobox, using index 9.");
            registeredFramesScaleIndexValue = 9;
        }
        try {
            interpolationMethodIndex = ComboBoxTools.findIndex(AstroPixelProcessor.registeredInterpolationComboBox, "lanczos-3");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the interpolation method combobox, using index 5.");
            interpolationMethodIndex = 5;
        }

        disableNormalizationActiveValue = false;
        normalizationOptionActiveValue = true;
        normalizationDefaultOptionActiveValue = true;
        // Applying registration starts enabled together with the normalization options.
        applyRegistrationActiveValue = true;
        try {
            // Lookup values for normalization mode and method come from AstroPixelProcessor's
            // arrays by position (index 0 and index 4). Those arrays need enough entries for these
            // positions to exist.
            normalizationModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationModeComboBox, AstroPixelProcessor.normalizationModes[0]);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization mode combobox, using index 0.");
            normalizationModeIndex = 0;
        }
        try {
            normalizationMethodIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationMethodComboBox, AstroPixelProcessor.normalizationMethods[4]);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization method combobox, using index 4.");
            normalizationMethodIndex = 2;
        }
        try {
            normalizationScaleIndex = ComboBoxTools.findIndex(AstroPixelProcessor.scaleMethodComboBox, "BWMV");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization scale combobox, using index 1.");
            normalizationScaleIndex = 1;
        }
        try {
            saveNormalizationScaleIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizedScaleComboBox, 1.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the save normalization scale combobox, using index 9.");
            saveNormalizationScaleIndex = 9;
        }
        try {
            normalizationInterpolationIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizedInterpolationComboBox, "lanczos-3");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization interpolation method combobox, using index 5.");
            normalizationInterpolationIndex = 5;
        }
        // The integration option starts disabled, while the integration default option starts
        // enabled.
        integrationOptionActiveValue = false;

        // INTEGRATION TAB
        enableMbbActiveValue = false;
        createDrizzleMapActiveValue = false;
        createOutlierMapActiveValue = false;
        createNormalizationMapActiveValue = false;

        integrationDefaultOptionActiveValue = true;
        // Plain index with no lookup. It is kept apart from integrateMultiChannelIndexValue, which
        // is resolved by value below.
        defaultMultichannelIndex = 5;

        try {
            integrateMultiChannelIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.channelIntegrationComboBox, "integrate per channel");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the multichannel options combobox, using index 0.");
            integrateMultiChannelIndexValue = 0;
        }

        try {
            integrateMultiSessionIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.sessionIntegrationComboBox, "integrate all");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the multisession options combobox, using index 1.");
            integrateMultiSessionIndexValue = 1;
        }

        try {
            integrateMethodIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lightIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate method combobox, using index 3.");
            integrateMethodIndex = 3;
        }

        try {
            integrateWeightsIndex = ComboBoxTools.findIndex(AstroPixelProcessor.weightsComboBox, "quality");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate weights combobox, using index 2.");
            integrateWeightsIndex = 2;
        }
        try {
            outlierRejectionFilterIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.lightRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the outlier rejection combobox, using index 0.");
            outlierRejectionFilterIndexValue = 0;
        }
        try {
            outlierKappaLowIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the outlier rejection kappa low combobox, using index 50.");
            outlierKappaLowIndex = 50;
        }
        try {
            outlierKappaHighIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the outlier rejection kappa high combobox, using index 20.");
            outlierKappaHighIndex = 20;
        }
        try {
            diffractionProtectionIndex = ComboBoxTools.findIndex(AstroPixelProcessor.diffractionProtectionComboBox, "none");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the diffraction protection combobox, using index 2.");
            diffractionProtectionIndex = 2;
        }
        try {
            compositionModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.compositionComboBox, "full");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the composition mode combobox, using index 0.");
            compositionModeIndex = 0;
        }
        try {
            lncDegreeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lncDegreeComboBox, "no LNC");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the LNC degree combobox, using index 0.");
            lncDegreeIndex = 0;
        }
        try {
            // Looked up with an int, 3. The fallback is index 2.
            lncIterationsIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lncIterationsComboBox, 3);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the LNC iterations combobox, using index 2.");
            lncIterationsIndex = 2;
        }
        try {
            pixelInterpolationFilterIndex = ComboBoxTools.findIndex(AstroPixelProcessor.pixelInterpolationFilterCombo, "lanczos-3");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the pixel interpolation filter combobox, using index 5.");
            pixelInterpolationFilterIndex = 5;
        }
        try {
            drizzleKernelIndex = ComboBoxTools.findIndex(AstroPixelProcessor.drizzleKernelComboBox, "gauss");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the drizzle kernel combobox, using index 2.");
            drizzleKernelIndex = 2;
        }
        try {
            // Looked up with a double, 1.0, unlike the float 1.0f used for the scale combos. The
            // fallback is index 90.
            drizzleDropSizeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.dropSizeComboBox, 1.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the drizzle drople size combobox, using index 90.");
            drizzleDropSizeIndex = 90;
        }
        try {
            integrateModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.integrationModeComboBox, "interpolation");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate mode combobox, using index 0.");
            integrateModeIndex = 0;
        }
        try {
            integrateScaleIndex = ComboBoxTools.findIndex(AstroPixelProcessor.integrationScaleComboBox, 1.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate scale combobox, using index 9.");
            integrateScaleIndex = 9;
        }

    }
 // end loadSavedDefaults
}
