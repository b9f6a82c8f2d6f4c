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

    /**
     * Restores the frame list column order. The application field, this class's field and
     * defaultFrameListColumnOrder all end up referring to the same array. The table is then
     * refreshed and the order saved.
     */
    public static void resetImageData() {
        AstroPixelProcessor.frameListColumnOrder = frameListColumnOrder = defaultFrameListColumnOrder;
        com.dalrivio.deepSky.MainWindow.frameListTable.refresh();
        saveFrameListColumnOrder();
    }

    /**
     * Recomputes the window layout for the requested visibility of the list frame and image
     * viewer. The two previous* arguments are compared with the new ones, so a frame is switched
     * only when its own visibility changed.
     */
    public static void applySettingsWithModes(boolean listFrameVisible, boolean imageViewerVisible, boolean previousListFrameVisible, boolean previousImageViewerVisible) {
        // screenBounds is cleared right before computeLayout runs, so the bounds from an earlier
        // layout are not carried into this one.
        WindowLayout.screenBounds = null;
        WindowLayout.computeLayout(listFrameVisible, imageViewerVisible);
        // The same read-back and write-back as in applySettings, with every screen id set to 0.
        appMainFrameScreenIDValue = 0;
        appMainFrameLocationXValue = WindowLayout.mainFrameX;
        appMainFrameLocationYValue = WindowLayout.mainFrameY;
        appMainFrameWidthValue = WindowLayout.mainFrameWidth;
        appMainFrameHeightValue = WindowLayout.mainFrameHeight;
        defaultFrameListScreenId = 0;
        defaultFrameListX = WindowLayout.listFrameX;
        defaultFrameListY = WindowLayout.listFrameY;
        defaultFrameListWidth = WindowLayout.listFrameWidth ;
        defaultFrameListHeight = WindowLayout.listFrameHeight ;
        defaultImageViewerScreenId = 0;
        defaultImageViewerX = WindowLayout.viewerX ;
        defaultImageViewerY = WindowLayout.viewerY ;
        defaultImageViewerWidth = WindowLayout.viewerWidth ;
        defaultImageViewerHeight = WindowLayout.viewerHeight ;
        consoleFrameScreenIDValue = 0;
        consoleFrameLocationXValue = WindowLayout.frameX;
        consoleFrameLocationYValue = WindowLayout.frameY;
        consoleFrameWidthValue = WindowLayout.frameWidth ;
        consoleFrameHeightValue = WindowLayout.frameHeight ;
        WindowLayout.mainFrameScreen = appMainFrameScreenIDDefault = appMainFrameScreenIDValue;
        WindowLayout.mainFrameX = appMainFrameLocationXDefault = appMainFrameLocationXValue;
        WindowLayout.mainFrameY = appMainFrameLocationYDefault = appMainFrameLocationYValue;
        WindowLayout.mainFrameWidth = appMainFrameWidthDefault = appMainFrameWidthValue;
        WindowLayout.mainFrameHeight = appMainFrameHeightDefault = appMainFrameHeightValue;
        WindowLayout.listFrameScreen = frameListFrameScreenIDDefault = defaultFrameListScreenId;
        WindowLayout.listFrameX = frameListFrameLocationXDefault = defaultFrameListX;
        WindowLayout.listFrameY = frameListFrameLocationYDefault = defaultFrameListY;
        WindowLayout.listFrameWidth = frameListFrameWidthDefault = defaultFrameListWidth;
        WindowLayout.listFrameHeight = frameListFrameHeightDefault = defaultFrameListHeight;
        WindowLayout.viewerScreen = imageViewerFrameScreenIDDefault = defaultImageViewerScreenId;
        WindowLayout.viewerX = imageViewerFrameLocationXDefault = defaultImageViewerX;
        WindowLayout.viewerY = imageViewerFrameLocationYDefault = defaultImageViewerY;
        WindowLayout.viewerWidth = imageViewerFrameWidthDefault = defaultImageViewerWidth;
        WindowLayout.viewerHeight = imageViewerFrameHeightDefault = defaultImageViewerHeight;
        WindowLayout.frameScreen = consoleFrameScreenIDDefault = consoleFrameScreenIDValue;
        WindowLayout.frameX = consoleFrameLocationXDefault = consoleFrameLocationXValue;
        WindowLayout.frameY = consoleFrameLocationYDefault = consoleFrameLocationYValue;
        WindowLayout.frameWidth = consoleFrameWidthDefault = consoleFrameWidthValue;
        WindowLayout.frameHeight = consoleFrameHeightDefault = consoleFrameHeightValue;
        // The toggle runs only on a change. Calling it again with an unchanged value is avoided.
        if (listFrameVisible != previousListFrameVisible) { // the Image List Frame mode has changed
            WindowLayout.toggleListFrame(listFrameVisible);
        }
        if (imageViewerVisible != previousImageViewerVisible) { // the Image Viewer mode has changed
            WindowLayout.switchImageViewer(imageViewerVisible);
        }
        // Runs whether or not either frame was toggled, so the positions just computed are applied
        // in both cases.
        WindowLayout.applyLayout(listFrameVisible, imageViewerVisible);
        com.dalrivio.imageViewer.ImageViewerUtil.refreshViewer();
        // Stored preferences are loaded again as the last step, after the layout has been applied
        // and the viewer refreshed.
        loadPreferences();
    }


}
