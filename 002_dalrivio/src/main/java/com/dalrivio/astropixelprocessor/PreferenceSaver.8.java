package com.dalrivio.astropixelprocessor;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.dalrivio.exceptionHandlers.ItemNotFoundException;
import com.dalrivio.tools.ComboBoxTools;

/** 
* Saves the preferences and settings that the user has chosen in the AstroPixelProcessor GUI,
* so they can be used again in a next session.
**/
public class PreferenceSaver
{   
    /**
     * This field is public and not final, so another class can change the prefix for every later
     * console line written here.
     */
    public static String logPrefix = "USER PREFERENCES : ";
    /**
     * The node is created once, when the class loads, and every Tab6 setting below is written
     * under it, so keys only have to be unique within this node.
     */
    private static final Preferences tab6Prefs = PreferenceSaver.userPrefs.node("Tab6");
    private static int defaultFrameListY;

    private static Boolean cachedFlag1;
    private static Boolean cachedFlag2;
    private static Boolean cachedFlag3;
    private static Boolean cachedFlag4;
    private static Boolean cachedFlag5;
    private static Boolean cachedFlag6;
    
    // Preference keys for the Tab6 settings
    private static String integrateMultiChannelIndex = "integrate.multichannel.index";
    private static String integrateMultiSessionIndex = "integrate.multisession.index";
    private static String integrateMethodIndex = "integrate.method.index";
    private static String integrateWeightsIndex = "integrate.weights.index";
    private static String integrateLocalNormActive = "integrate.localnorm.active";
    private static String outlierRejectionFilterIndex = "outlier.rejectionfilter.index";
    private static String outlierRejKappaLowIndex = "outlier.rejkappalow.index";
    private static String outlierRejKappaHighIndex = "outlier.rejkappahigh.index";
    private static String outlierDiffractionIndex = "outlier.diffraction.index";
    private static String compositionModeIndex = "composition.mode.index";
    private static String lncDegreeIndex = "lnc.degree.index";
    /**
     * This exact string is the key that earlier sessions wrote to the store. Changing its spelling
     * would make the saved value unreachable, so the combo would fall back to whatever the loader
     * uses as a default.
     */
    private static String lncIterationsIndex = "lnc.interations.index";
    private static String enableMbbActive = "enable.mbb.active";
    private static String mbbPercentage = "mbb.percentage";
    private static String createDrizzleMapActive = "create.drizzlemap.active";
    private static String createOutlierMapActive = "create.outliermap.active";
    private static String createNormalizationMapActive = "create.normalizationmap.active";
    private static String pixelInterpolationIndex = "pixel.interpolation.index";
    private static String integrateNoUnderOvershootActive = "integrate.nounderovershoot.active";
    private static String drizzleKernelIndex = "drizzle.kernel.index";
    private static String drizzleDropletSizeIndex = "drizzle.dropletsize.index";
    /**
     * These two keys hold the drizzle integrate mode combo and the integrate scale combo. Like
     * every key here, they are persistent names and must stay the same across versions.
     */
    private static String integrateModeIndex = "integrate.mode.index" ;
    private static String integrateScaleIndex = "integrate.scale.index";

    private static final Logger logger = Logger.getLogger(PreferenceSaver.class.getName());

    /**
     * Save the current Tab6 settings. For the combo boxes the index of the selected item is stored,
     * for the checkboxes their selected state and for the slider its value.
    */
    public static void savePreferences() 
    {
        // Read the selected items first, so their types can be checked before their indexes are stored
        Object multiChannelCopy = AstroPixelProcessor.multiChannelCombo.getSelectedItem();
        Object multiSessionCopy = AstroPixelProcessor.multiSessionCombo.getSelectedItem();
        Object integrateMethodCopy = AstroPixelProcessor.lightIntegrationComboBox.getSelectedItem();
        Object integrateWeightsCopy = AstroPixelProcessor.integrateWeightsCombo.getSelectedItem();
        Object outlierFilterCopy = AstroPixelProcessor.outlierFilterCombo.getSelectedItem();
        Object outlierKappaLowCopy = AstroPixelProcessor.outlierKappaLowCombo.getSelectedItem();
        Object outlierKappaHighCopy = AstroPixelProcessor.outlierKappaHighCombo.getSelectedItem();
        Object outlierDiffractionCopy = AstroPixelProcessor.diffractionCombo.getSelectedItem();
        Object compositionModeCopy = AstroPixelProcessor.compositionModeCombo.getSelectedItem();
        Object lncDegreeCopy = AstroPixelProcessor.lncDegreeCombo.getSelectedItem();
        Object lncIterationsCopy = AstroPixelProcessor.lncIterationsCombo.getSelectedItem();
        Object pixelInterpolationCopy = AstroPixelProcessor.pixelInterpolationCombo.getSelectedItem();
        Object drizzleKernelCopy = AstroPixelProcessor.drizzleKernelCombo.getSelectedItem();
        Object drizzleDropletSizeCopy = AstroPixelProcessor.drizzleDropletCombo.getSelectedItem();
        Object drizzleIntegrateModeCopy = AstroPixelProcessor.drizzleIntegrateModeCombo.getSelectedItem();
        Object drizzleScaleCopy = AstroPixelProcessor.integrateScaleCombo.getSelectedItem();

        // A combo with no selection returns null, which fails the instanceof test, so nothing is
        // written and the value stored by an earlier session stays in place. Each setting has its
        // own try block, so one failing setting does not stop the ones after it.
        if (multiChannelCopy instanceof String)
        {
            try
            {
                // The stored value is the item's position as found by findIndex, not its text. If
                // the combo's items are reordered or renamed later, a restored position will point
                // at a different entry or fall outside the list. putInt throws
                // IllegalArgumentException for a key longer than Preferences.MAX_KEY_LENGTH (80
                // characters), and IllegalStateException if the node has been removed.
                tab6Prefs.putInt(integrateMultiChannelIndex, ComboBoxTools.findIndex(AstroPixelProcessor.multiChannelCombo, (String)multiChannelCopy)); 
                ConsoleTextArea.writeLine(logPrefix + " the multichannel options index: " + multiChannelCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                // A failure is only written to the console, and the value from an earlier session,
                // if any, remains stored under this key.
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the multichannel options index: " + multiChannelCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (multiSessionCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(integrateMultiSessionIndex, ComboBoxTools.findIndex(AstroPixelProcessor.multiSessionCombo, (String)multiSessionCopy));  
                ConsoleTextArea.writeLine(logPrefix + " the multisession options index: " + multiSessionCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the multisession options index: " + multiSessionCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (integrateMethodCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(integrateMethodIndex, ComboBoxTools.findIndex(AstroPixelProcessor.lightIntegrationComboBox, (String)integrateMethodCopy));
                ConsoleTextArea.writeLine(logPrefix + " the integrate method index: " + integrateMethodCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the integrate method index: " + integrateMethodCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (integrateWeightsCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(integrateWeightsIndex, ComboBoxTools.findIndex(AstroPixelProcessor.integrateWeightsCombo, (String)integrateWeightsCopy));
                ConsoleTextArea.writeLine(logPrefix + " the integrate weights index: " + integrateWeightsCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the integrate weights index: " + integrateWeightsCopy + " for a next Astro Pixel Processor session.");
            }
        }

        // A checkbox is always in one of two states, so no type check or lookup is needed. That is
        // also why ItemNotFoundException is not part of this catch.
        try
        {
            tab6Prefs.putBoolean(integrateLocalNormActive, AstroPixelProcessor.localNormCheckBox.isSelected());
            ConsoleTextArea.writeLine(logPrefix + " the local normalization rejection checkbox value: " + AstroPixelProcessor.localNormCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            // isSelected is read again for the message, so the logged value comes from a second
            // read of the checkbox.
            ConsoleTextArea.writeLine(logPrefix + " we could NOT save the local normalization rejection checkbox value: " + AstroPixelProcessor.localNormCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        if (outlierFilterCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(outlierRejectionFilterIndex, ComboBoxTools.findIndex(AstroPixelProcessor.outlierFilterCombo, (String)outlierFilterCopy)); 
                ConsoleTextArea.writeLine(logPrefix + " the outlier rejection filter index: " + outlierFilterCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the outlier rejection filter index: " + outlierFilterCopy + " for a next Astro Pixel Processor session.");
            }
        }

        // The kappa combos hold Float items. The cast selects the Float overload of findIndex, so
        // this instanceof type must match the combo's item type. If the item type changes, the
        // setting is skipped without any console message.
        if (outlierKappaLowCopy instanceof Float)
        {
            try
            {
                // If the Float value is not among the combo's items, findIndex ends in
                // ItemNotFoundException and no index is stored.
                tab6Prefs.putInt(outlierRejKappaLowIndex, ComboBoxTools.findIndex(AstroPixelProcessor.outlierKappaLowCombo, (Float)outlierKappaLowCopy));  
                ConsoleTextArea.writeLine(logPrefix + " the outlier rejection kappa low index: " + outlierKappaLowCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the outlier rejection kappa low index: " + outlierKappaLowCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (outlierKappaHighCopy instanceof Float)
        {
            try
            {
                tab6Prefs.putInt(outlierRejKappaHighIndex, ComboBoxTools.findIndex(AstroPixelProcessor.outlierKappaHighCombo, (Float)outlierKappaHighCopy));
                ConsoleTextArea.writeLine(logPrefix + " the outlier rejection kappa high index: " + outlierKappaHighCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the outlier rejection kappa high index: " + outlierKappaHighCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (outlierDiffractionCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(outlierDiffractionIndex, ComboBoxTools.findIndex(AstroPixelProcessor.diffractionCombo, (String)outlierDiffractionCopy));  
                ConsoleTextArea.writeLine(logPrefix + " the diffraction protection index: " + outlierDiffractionCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the diffraction protection index: " + outlierDiffractionCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (compositionModeCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(compositionModeIndex, ComboBoxTools.findIndex(AstroPixelProcessor.compositionModeCombo, (String)compositionModeCopy)); 
                ConsoleTextArea.writeLine(logPrefix + " the composition mode index: " + compositionModeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the composition mode index: " + compositionModeCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (lncDegreeCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(lncDegreeIndex, ComboBoxTools.findIndex(AstroPixelProcessor.lncDegreeCombo, (String)lncDegreeCopy));  
                ConsoleTextArea.writeLine(logPrefix + " the LNC degree index: " + lncDegreeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the LNC degree index: " + lncDegreeCopy + " for a next Astro Pixel Processor session.");
            }
        }

        // The LNC iterations combo holds Integer items, so the Integer overload of findIndex is
        // used.
        if (lncIterationsCopy instanceof Integer)
        {
            try
            {
                tab6Prefs.putInt(lncIterationsIndex, ComboBoxTools.findIndex(AstroPixelProcessor.lncIterationsCombo, (Integer)lncIterationsCopy));
                ConsoleTextArea.writeLine(logPrefix + " the LNC iterations index: " + lncIterationsCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the LNC iterations index: " + lncIterationsCopy + " for a next Astro Pixel Processor session.");
            }
        }

        try
        {
            tab6Prefs.putBoolean(enableMbbActive, AstroPixelProcessor.enableMbbCheckBox.isSelected());
            ConsoleTextArea.writeLine(logPrefix + " the enable MBB checkbox value: " + AstroPixelProcessor.enableMbbCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsoleTextArea.writeLine(logPrefix + " we could NOT save the enable MBB checkbox value: " + AstroPixelProcessor.enableMbbCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            // The slider's value is stored as is, not as a position, so it stays meaningful even
            // if the slider's range changes. It does then have to fall inside the new range when
            // it is read back.
            tab6Prefs.putInt(mbbPercentage, AstroPixelProcessor.mbbPercentageSlider.getValue());
            ConsoleTextArea.writeLine(logPrefix + " the MBB percentage value: " + AstroPixelProcessor.mbbPercentageSlider.getValue() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsoleTextArea.writeLine(logPrefix + " we could NOT save the MBB percentage value: " + AstroPixelProcessor.mbbPercentageSlider.getValue() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            tab6Prefs.putBoolean(createDrizzleMapActive, AstroPixelProcessor.createDrizzleMapCheckBox.isSelected());
            ConsoleTextArea.writeLine(logPrefix + " the create drizzle weight map checkbox value: " + AstroPixelProcessor.createDrizzleMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsoleTextArea.writeLine(logPrefix + " we could NOT save the create drizzle weight map checkbox value: " + AstroPixelProcessor.createDrizzleMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            tab6Prefs.putBoolean(createOutlierMapActive, AstroPixelProcessor.createOutlierMapCheckBox.isSelected());
            ConsoleTextArea.writeLine(logPrefix + " the create outlier rejection map checkbox value: " + AstroPixelProcessor.createOutlierMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsoleTextArea.writeLine(logPrefix + " we could NOT save the create outlier rejection map checkbox value: " + AstroPixelProcessor.createOutlierMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            tab6Prefs.putBoolean(createNormalizationMapActive, AstroPixelProcessor.createNormalizationMapCheckBox.isSelected());
            ConsoleTextArea.writeLine(logPrefix + " the create normalization map checkbox value: " + AstroPixelProcessor.createNormalizationMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsoleTextArea.writeLine(logPrefix + " we could NOT save the create normalization map checkbox value: " + AstroPixelProcessor.createNormalizationMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        // Only String selections are saved. Any other item type leaves the stored index unchanged.
        if (pixelInterpolationCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(pixelInterpolationIndex, ComboBoxTools.findIndex(AstroPixelProcessor.pixelInterpolationCombo, (String)pixelInterpolationCopy));  
                ConsoleTextArea.writeLine(logPrefix + " the pixel interpolation filter index: " + pixelInterpolationCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the pixel interpolation filter index: " + pixelInterpolationCopy + " for a next Astro Pixel Processor session.");
            }
        }

        try
        {
            tab6Prefs.putBoolean(integrateNoUnderOvershootActive, AstroPixelProcessor.pixelNoUnderOvershootCheckBox.isSelected());
            ConsoleTextArea.writeLine(logPrefix + " the pixel interpolation no under/overshoot checkbox value: " + AstroPixelProcessor.pixelNoUnderOvershootCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException exc)
        {
            ConsoleTextArea.writeLine(logPrefix + " we could NOT save the pixel interpolation no under/overshoot checkbox value: " + AstroPixelProcessor.pixelNoUnderOvershootCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        if (drizzleKernelCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(drizzleKernelIndex, ComboBoxTools.findIndex(AstroPixelProcessor.drizzleKernelCombo, (String)drizzleKernelCopy));  
                ConsoleTextArea.writeLine(logPrefix + " the drizzle kernel index: " + drizzleKernelCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the drizzle kernel index: " + drizzleKernelCopy + " for a next Astro Pixel Processor session.");
            }
        }

        // The droplet size combo holds Double items, unlike the Float items of the kappa and scale
        // combos, so the Double overload of findIndex is used.
        if (drizzleDropletSizeCopy instanceof Double)
        {
            try
            {
                tab6Prefs.putInt(drizzleDropletSizeIndex, ComboBoxTools.findIndex(AstroPixelProcessor.drizzleDropletCombo, (Double)drizzleDropletSizeCopy));  
                ConsoleTextArea.writeLine(logPrefix + " the drizzle droplet size index: " + drizzleDropletSizeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the drizzle droplet size index: " + drizzleDropletSizeCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (drizzleIntegrateModeCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(integrateModeIndex, ComboBoxTools.findIndex(AstroPixelProcessor.drizzleIntegrateModeCombo, (String)drizzleIntegrateModeCopy));
                ConsoleTextArea.writeLine(logPrefix + " the drizzle integrate mode index: " + drizzleIntegrateModeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the drizzle integrate mode index: " + drizzleIntegrateModeCopy + " for a next Astro Pixel Processor session.");
            }
        }

         // The scale combo holds Float items, and its index is stored under integrateScaleIndex.
         if (drizzleScaleCopy instanceof Float)
        {
            try
            {
                tab6Prefs.putInt(integrateScaleIndex, ComboBoxTools.findIndex(AstroPixelProcessor.integrateScaleCombo, (Float)drizzleScaleCopy));    
                ConsoleTextArea.writeLine(logPrefix + " the integrate scale index: " + drizzleScaleCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsoleTextArea.writeLine(logPrefix + " we could NOT save the integrate scale index: " + drizzleScaleCopy + " for a next Astro Pixel Processor session.");
            }
        }

        // Flush the Tab6 preferences to the backing store
        try
        {
            // All put calls are done before this single flush, so the whole set goes to the
            // backing store in one step. Without the flush, the writes could reach the store
            // later, or not at all if the program ends abruptly.
            tab6Prefs.flush();
        }
        catch (BackingStoreException exc)
        {
            // A failed flush is only logged as a warning and not rethrown. The caller cannot tell
            // whether the settings reached the store.
            logger.warning("There was an issue with saving the preferences to disk, flush() method for TabSix" + exc);
        }
    }

    /**
     * Saves the states of the main window, the frame list, the image viewer and the console.
    */
    public static void loadPreferences()
    {
        // The four window-state saves run one after another in this order. None of them is wrapped
        // in a try, so an unchecked exception in one skips the ones after it.
        saveMainWindowState();
        saveFrameListWindowState();
        saveImageViewerWindowState();
        saveConsoleWindowState();
    } // end loadPreferences()
        
} // end PreferenceSaver class definition
