package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

// This excerpt is one part of the preferences class. It holds the stored working directory,
// the saved window layout values, and the routines that copy those values to the
// application and save them. Members used here but declared in other excerpts:
//   private static String savedDirectoryPath
//   private static Boolean alignChannelsActiveValue
//   private static Boolean alignChannelsActiveDefault
//   private static Boolean splitChannelsActiveValue
//   private static Boolean splitChannelsActiveDefault
//   private static Boolean removeLightPollutionActiveValue
//   private static Boolean removeLightPollutionActiveDefault
//   private static Boolean demosaicBayerXTransCfaActiveValue
//   private static Boolean demosaicBayerXTransCfaActiveDefault
//   private static Boolean disableStarAnalysisActiveValue
//   private static Boolean disableStarAnalysisActiveDefault
//   private static Boolean cosmicRayNoiseReducerActiveValue
//   private static Boolean cosmicRayNoiseReducerActiveDefault
//   protected static int lowerLimitAreaSizeIndexValue
//   private static Boolean automaticStarsTargetActiveValue
//   private static Boolean automaticStarsTargetActiveDefault
//   protected static int automaticStarNumberIndexValue
//   public static int automaticStarNumberIndexDefault
//   private static Boolean disableRegistrationActiveValue
//   private static Boolean disableRegistrationActiveDefault
//   protected static int patternRecognitionIndex
//   private static int patternRecognitionsDescrIndexDefault
//   private static Boolean useDynamicDistortionActiveValue
//   private static Boolean useDynamicDistortionActiveDefault
//   protected static int registrationModeIndex
//   private static int registrationModeIndexDefault
//   protected static int registrationModelIndex
//   private static int registrationModelIndexDefault
//   protected static int projectionMethodIndexValue
//   private static int projectionMethodIndexDefault
//   protected static int registeredFramesScaleIndexValue
//   private static int registeredFramesScaleIndexDefault
//   protected static int interpolationMethodIndex
//   private static int interpolationMethodIndexDefault
//   private static Boolean noUnderOvershootActiveValue
//   private static Boolean noUnderOvershootActiveDefault
//   private static Boolean disableNormalizationActiveValue
//   private static Boolean disableNormalizationActiveDefault
//   protected static int normalizationModeIndex
//   private static int normalizationModeIndexDefault
//   protected static int normalizationMethodIndex
//   private static int normalizationMethodIndexDefault
//   protected static int normalizationScaleIndex
//   private static int normalizationScaleIndexDefault
//   private static Boolean neutralizeBackgroundActiveValue
//   private static Boolean neutralizeBackgroundActiveDefault
//   protected static int saveNormalizationScaleIndex
//   private static int saveNormalizedFramesScaleIndexDefault
//   protected static int normalizationInterpolationIndex
//   private static int saveNormalizedInterpolationIndexDefault
//   private static Boolean normalizationUnderOvershootActiveValue
//   private static Boolean normalizationUnderOvershootActiveDefault
//   private static Boolean applyRegistrationActiveValue
//   private static Boolean applyRegistrationActiveDefault
//   protected static int integrateMultiChannelIndexValue
//   private static int integrateMultiChannelIndexDefault
//   protected static int integrateMultiSessionIndexValue
//   private static int integrateMultiSessionIndexDefault
//   protected static int integrateMethodIndex
//   private static int integrateMethodIndexDefault
//   protected static int integrateWeightsIndex
//   private static int integrateWeightsIndexDefault
//   private static Boolean integrateLocalNormActiveValue
//   private static Boolean integrateLocalNormActiveDefault
//   protected static int outlierRejectionFilterIndexValue
//   private static int outlierRejectionFilterIndexDefault
//   protected static int outlierKappaLowIndex
//   private static int outlierRejKappaLowIndexDefault
//   protected static int outlierKappaHighIndex
//   private static int outlierRejKappaHighIndexDefault
//   protected static int diffractionProtectionIndex
//   private static int outlierDiffractionIndexDefault
//   protected static int compositionModeIndex
//   private static int compositionModeIndexDefault
//   protected static int lncDegreeIndex
//   private static int lncDegreeIndexDefault
//   protected static int lncIterationsIndex
//   private static int lncIterationsIndexDefault
//   private static Boolean enableMbbActiveValue
//   private static Boolean enableMbbActiveDefault
//   private static int defaultMultichannelIndex
//   private static int mbbPercentageDefault
//   private static Boolean createDrizzleMapActiveValue
//   private static Boolean createDrizzleMapActiveDefault
//   private static Boolean createOutlierMapActiveValue
//   private static Boolean createOutlierMapActiveDefault
//   private static Boolean createNormalizationMapActiveValue
//   private static Boolean createNormalizationMapActiveDefault
//   private static Boolean integrateNoUnderOvershootActiveValue
//   private static Boolean integrateNoUnderOvershootActiveDefault
//   protected static int pixelInterpolationFilterIndex
//   private static int pixelInterpolationIndexDefault
//   protected static int drizzleKernelIndex
//   private static int drizzleKernelIndexDefault
//   protected static int drizzleDropSizeIndex
//   private static int drizzleDropletSizeIndexDefault
//   protected static int integrateModeIndex
//   private static int integrateModeIndexDefault
//   protected static int integrateScaleIndex
//   private static int integrateScaleIndexDefault
//   public static void loadPreferences()
//   public static void saveFrameListColumnOrder()
//   public static void saveAnalyticalChartType()
public class PreferenceSaver {

    // The rest of resetImageData and applySettingsWithModes stands in PreferenceSaver.java; these
    // lines join them once the frame list table and the image viewer helper are in the build.
    public static void resetImageData() {
        com.dalrivio.deepSky.MainWindow.frameListTable.refresh();
    }

    public static void applySettingsWithModes(boolean listFrameVisible, boolean imageViewerVisible, boolean previousListFrameVisible, boolean previousImageViewerVisible) {
        com.dalrivio.imageViewer.ImageViewerUtil.refreshViewer();
    }

}
