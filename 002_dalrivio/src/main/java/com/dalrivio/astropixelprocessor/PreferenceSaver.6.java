package com.dalrivio.astropixelprocessor;

import com.dalrivio.exceptionHandlers.ItemNotFoundException;
import com.dalrivio.tools.ComboBoxTools;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Saves the calibration tab's combo box and checkbox state into the "Tab2" preferences node so it
 * can be restored in a later session. Combo boxes are stored as the position of the selected item
 * and checkboxes as booleans. Each setting has its own try block, so a failure skips only that
 * key, is reported on the console, and the remaining settings are still written. The caught
 * exceptions are never rethrown to the caller.
 */
public class PreferenceSaver {

	/**
	 * Prepended to every console line written here. The messages start with their own space, so
	 * output reads "USER PREFERENCES :  the ..." with two spaces.
	 */
	public static String logPrefix = "USER PREFERENCES : ";

	/**
	 * Resolved once when the class is initialised; Preferences.node creates the "Tab2" node if it
	 * does not exist yet. Every key below is relative to this node, so the same key string under
	 * another node is a different setting. If this node is removed while the class is loaded,
	 * every put throws IllegalStateException, which each block catches and logs.
	 */
	private static final Preferences tab2Node = PreferenceSaver.appPrefs.node("Tab2");

	private static int defaultFrameListY;
	private static Boolean stateFlag;

	/**
	 * Keys are matched exactly as written, including the mix of "cosmetic.correction." and
	 * "cosmeticcorrection." prefixes, so renaming one leaves the value saved under the old name in
	 * the node and no longer updated. A key must stay within Preferences.MAX_KEY_LENGTH (80
	 * characters), or the put throws IllegalArgumentException;
	 * "cosmeticcorrection.coldcolkappa.index" is 37 characters.
	 */
	private static String badPixelMapCreateBpmIndex = "badpixelmap.createbpm.index";
	private static String badPixelMapHotPixKappaIndex = "badpixelmap.hotpixkappa.index";
	private static String badPixelMapColdPixPercIndex = "badpixelmap.coldpixperc.index";
	/**
	 * The cosmetic correction settings come in pairs: a "...active" key holding the checkbox
	 * boolean and an ".index" key holding the kappa combo position.
	 */
	private static String hotPixActiveKey = "cosmetic.correction.hotpixactive";
	private static String cosmeticCorrectionHotPixKappaIndex = "cosmeticcorrection.hotpixkappa.index";
	private static String coldColKappaActiveKey = "cosmetic.correction.coldcolkappactive";
	private static String coldColKappaIndexKey = "cosmeticcorrection.coldcolkappa.index";
	private static String cosmeticCorrectionHotColKappaActive = "cosmetic.correction.hotcolkappactive";
	private static String cosmeticCorrectionHotColKappaIndex = "cosmeticcorrection.hotcolkappa.index";

	/**
	 * Each "...active" key below holds a boolean written with putBoolean.
	 */
	private static String create32BitMastersActive = "create.32bit.mastersactive";
	private static String separateDarksActive = "separate.darksactive";

	private static String createMasterBdfActive = "create.masterbdfactive";
	private static String scaleMasterDarkFlatActive = "scale.masterdarkflatactive";
	private static String scaleMasterDarkActive = "scale.masterdarkactive";

	private static String adaptivePedestalActive = "adaptive.pedestalactive";
	private static String calibrationWarningsActive = "calibration.warningsactive";

	private static String alignChannelsActive = "align.channelsactive";
	private static String splitChannelsActive = "split.channelsactive";
	private static String removeLightPollutionActive = "remove.light.pollutionactive";
	private static String demosaicBayerXTransCfaActive = "demosaic.bayerxtrans.cfaactive";

	private static final Logger logger = Logger.getLogger(PreferenceSaver.class.getName());

	/**
	 * Reads the current selection of every calibration combo box and checkbox, writes each to the
	 * "Tab2" node, then flushes the node. Failures are reported only as console lines, or as a
	 * logger warning for the flush, and never returned or thrown.
	 */
	public static void saveSettings() {
		Object o;
		// All combo selections are read once here, before any write, so the value named in each
		// console line is the same object whose index was looked up and stored.
		Object oGenerateBiasMaster = AstroPixelProcessor.masterBiasIntegrateCombo.getSelectedItem();
		Object oBiasPixelRejection = AstroPixelProcessor.biasPixelRejectionCombo.getSelectedItem();
		Object oBiasKappaLow = AstroPixelProcessor.biasKappaLowCombo.getSelectedItem();
		Object oBiasKappaHigh = AstroPixelProcessor.biasKappaHighCombo.getSelectedItem();
		Object oGenerateDarkFlatMaster = AstroPixelProcessor.masterDarkFlatIntegrateCombo.getSelectedItem();
		Object oDarkFlatPixelRejection = AstroPixelProcessor.darkFlatPixelRejectionCombo.getSelectedItem();
		Object oDarkFlatKappaLow = AstroPixelProcessor.darkFlatKappaLowCombo.getSelectedItem();
		Object oDarkFlatKappaHigh = AstroPixelProcessor.darkFlatKappaHighCombo.getSelectedItem();
		Object oGenerateDarkMaster = AstroPixelProcessor.masterDarkIntegrateCombo.getSelectedItem();
		Object oDarkPixelRejection = AstroPixelProcessor.darkPixelRejectionCombo.getSelectedItem();
		Object oDarkKappaLow = AstroPixelProcessor.darkKappaLowCombo.getSelectedItem();
		Object oDarkKappaHigh = AstroPixelProcessor.darkKappaHighCombo.getSelectedItem();
		Object oGenerateFlatMaster = AstroPixelProcessor.masterFlatIntegrateCombo.getSelectedItem();
		Object oFlatPixelRejection = AstroPixelProcessor.flatPixelRejectionCombo.getSelectedItem();
		Object oFlatKappaLow = AstroPixelProcessor.flatKappaLowCombo.getSelectedItem();
		Object oFlatKappaHigh = AstroPixelProcessor.flatKappaHighCombo.getSelectedItem();
		Object oFlatNormalize = AstroPixelProcessor.flatNormalizeCombo.getSelectedItem();
		Object oCreateFlatBPM = AstroPixelProcessor.createBpmCombo.getSelectedItem();
		Object oGenerateFlatBlur = AstroPixelProcessor.flatBlurCombo.getSelectedItem();

		Object oCosmeticCorrectionBadPixelMapHotPixelKappa = AstroPixelProcessor.bpmHotPixelKappaCombo.getSelectedItem();
		Object oCosmeticCorrectionBadPixelMapColdPixelPercentage = AstroPixelProcessor.bpmColdPixelPercentageCombo.getSelectedItem();
		Object oCosmeticCorrectionHotPixelKappa = AstroPixelProcessor.cosmeticHotPixelKappaCombo.getSelectedItem();
		Object oCosmeticCorrectionColdColumnKappa = AstroPixelProcessor.cosmeticColdColumnKappaCombo.getSelectedItem();
		Object oCosmeticCorrectionHotColumnKappa = AstroPixelProcessor.cosmeticHotColumnKappaCombo.getSelectedItem();

		// generateBiasMaster
		if (oGenerateBiasMaster instanceof String) {
			o = oGenerateBiasMaster;
			try {
				// The stored int is the item's position in the combo list, not its text.
				// Reordering or inserting items changes what an already stored index points to: a
				// stored 2 names the third item, and after one item is inserted at the front, 2
				// names what used to be the second.
				tab2Node.putInt("masterbias.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.masterBiasIntegrateCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the masterbias integrate method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the masterbias integrate method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// biasPixelRejection
		if (oBiasPixelRejection instanceof String) {
			o = oBiasPixelRejection;
			try {
				tab2Node.putInt("masterbias.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.biasPixelRejectionCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the bias pixel rejection value: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the bias pixel rejection value: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// biasKappaLow
		if (oBiasKappaLow instanceof Float) {
			o = oBiasKappaLow;
			try {
				tab2Node.putInt("masterbias.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaLowCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the bias sigma clip kappa low value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the bias sigma clip kappa low value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}

		// biasKappaHigh
		if (oBiasKappaHigh instanceof Float) {
			o = oBiasKappaHigh;
			try {
				tab2Node.putInt("masterbias.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaHighCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the bias sigma clip kappa high value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the bias sigma clip kappa high value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}

		// generateDarkFlatMaster
		if (oGenerateDarkFlatMaster instanceof String) {
			o = oGenerateDarkFlatMaster;
			try {
				tab2Node.putInt("masterdarkflat.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.masterDarkFlatIntegrateCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the master dark flat method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the master dark flat method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkFlatPixelRejection
		if (oDarkFlatPixelRejection instanceof String) {
			o = oDarkFlatPixelRejection;
			try {
				tab2Node.putInt("masterdarkflat.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatPixelRejectionCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the dark flat pixel rejection method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark flat pixel rejection method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkFlatKappaLow
		if (oDarkFlatKappaLow instanceof Float) {
			o = oDarkFlatKappaLow;
			try {
				tab2Node.putInt("masterdarkflat.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaLowCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the dark flat sigma clip kappa low value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark flat sigma clip kappa low value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkFlatKappaHigh
		if (oDarkFlatKappaHigh instanceof Float) {
			o = oDarkFlatKappaHigh;
			try {
				tab2Node.putInt("masterdarkflat.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaHighCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the dark flat sigma clip kappa high value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark flat sigma clip kappa high value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}
		// generateDarkMaster
		if (oGenerateDarkMaster instanceof String) {
			o = oGenerateDarkMaster;
			try {
				tab2Node.putInt("masterdark.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.masterDarkIntegrateCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the master dark method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the master dark method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkPixelRejection
		if (oDarkPixelRejection instanceof String) {
			o = oDarkPixelRejection;
			try {
				tab2Node.putInt("masterdark.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkPixelRejectionCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the dark pixel rejection method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark pixel rejection method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkKappaLow
		if (oDarkKappaLow instanceof Float) {
			o = oDarkKappaLow;
			try {
				tab2Node.putInt("masterdark.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaLowCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the dark sigmaclip kappaLow value: " + oDarkKappaLow + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark sigmaclip kappaLow value: " + oDarkKappaLow + " for a next Astro Pixel Processor session.");
			}
		}

		// darkKappaHigh
		if (oDarkKappaHigh instanceof Float) {
			o = oDarkKappaHigh;
			try {
				tab2Node.putInt("masterdark.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaHighCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the dark sigmaclip kappa high value: " + oDarkKappaHigh + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save dark sigmaclip kappa high value: " + oDarkKappaHigh + " for a next Astro Pixel Processor session.");
			}
		}

		// generateFlatMaster
		if (oGenerateFlatMaster instanceof String) {
			o = oGenerateFlatMaster;
			try {
				tab2Node.putInt("masterflat.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.masterFlatIntegrateCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the masterFlatMethod: " + oGenerateFlatMaster + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the masterFlatMethod: " + oGenerateFlatMaster + " for a next Astro Pixel Processor session.");
			}
		}

		// flatPixelRejection
		if (oFlatPixelRejection instanceof String) {
			o = oFlatPixelRejection;
			try {
				tab2Node.putInt("masterflat.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatPixelRejectionCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the flatPixelRejection: " + oFlatPixelRejection + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the flatPixelRejection: " + oFlatPixelRejection + " for a next Astro Pixel Processor session.");
			}
		}
		// flatKappaLow
		if (oFlatKappaLow instanceof Float) {
			o = oFlatKappaLow;
			try {
				tab2Node.putInt("masterflat.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaLowCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the flatSigmaClipKappaLow: " + oFlatKappaLow + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the flatSigmaClipKappaLow: " + oFlatKappaLow + " for a next Astro Pixel Processor session.");
			}
		}

		// flatKappaHigh
		if (oFlatKappaHigh instanceof Float) {
			o = oFlatKappaHigh;
			try {
				tab2Node.putInt("masterflat.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaHighCombo, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the flatSigmaClipKappaHigh: " + oFlatKappaHigh + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the flatSigmaClipKappaHigh: " + oFlatKappaHigh + " for a next Astro Pixel Processor session.");
			}
		}

		// flatNormalize
		if (oFlatNormalize instanceof String) {
			o = oFlatNormalize;
			try {
				tab2Node.putInt("masterflat.normalize.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatNormalizeCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the normalizeFlats: " + oFlatNormalize + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the normalizeFlats: " + oFlatNormalize + " for a next Astro Pixel Processor session.");
			}
		}

		// createFlatBPM
		if (oCreateFlatBPM instanceof String) {
			o = oCreateFlatBPM;
			try {
				// This key comes from a field rather than a literal, so changing that field
				// changes the stored name.
				tab2Node.putInt(badPixelMapCreateBpmIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.createBpmCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the createBPM: " + oCreateFlatBPM + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the createBPM: " + oCreateFlatBPM + " for a next Astro Pixel Processor session.");
			}
		}

		// generateFlatBlur
		if (oGenerateFlatBlur instanceof String) {
			o = oGenerateFlatBlur;
			try {
				tab2Node.putInt("masterflat.blur.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatBlurCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the blurFlat: " + oGenerateFlatBlur + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the blurFlat: " + oGenerateFlatBlur + " for a next Astro Pixel Processor session.");
			}
		}

		// bad pixel map - hot pixel kappa and cold pixel percentage
		if (oCosmeticCorrectionBadPixelMapHotPixelKappa instanceof Double) {
			o = oCosmeticCorrectionBadPixelMapHotPixelKappa;
			try {
				tab2Node.putInt(badPixelMapHotPixKappaIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.bpmHotPixelKappaCombo, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the hotPixelKappa: " + oCosmeticCorrectionBadPixelMapHotPixelKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the hotPixelKappa: " + oCosmeticCorrectionBadPixelMapHotPixelKappa + " for a next Astro Pixel Processor session.");
			}
		}
		// The cold pixel percentage combo is matched as Integer, so its items must be boxed ints
		// for this setting to be saved.
		if (oCosmeticCorrectionBadPixelMapColdPixelPercentage instanceof Integer) {
			o = oCosmeticCorrectionBadPixelMapColdPixelPercentage;
			try {
				tab2Node.putInt(badPixelMapColdPixPercIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.bpmColdPixelPercentageCombo, (Integer) o));
				ConsolePanel.writeLine(logPrefix + " the coldPixelPercentage: " + oCosmeticCorrectionBadPixelMapColdPixelPercentage + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the coldPixelPercentage: " + oCosmeticCorrectionBadPixelMapColdPixelPercentage + " for a next Astro Pixel Processor session.");
			}
		}

		// Cosmetic Correction
		if (oCosmeticCorrectionHotPixelKappa instanceof Double) {
			o = oCosmeticCorrectionHotPixelKappa;
			try {
				tab2Node.putInt(cosmeticCorrectionHotPixKappaIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.cosmeticHotPixelKappaCombo, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the cosmeticCorrectionHotPixelKappa: " + oCosmeticCorrectionHotPixelKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmeticCorrectionHotPixelKappa: " + oCosmeticCorrectionHotPixelKappa + " for a next Astro Pixel Processor session.");
			}
		}

		if (oCosmeticCorrectionColdColumnKappa instanceof Double) {
			o = oCosmeticCorrectionColdColumnKappa;
			try {
				tab2Node.putInt(coldColKappaIndexKey,
						ComboBoxTools.findIndex(AstroPixelProcessor.cosmeticColdColumnKappaCombo, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the cosmeticCorrectionColdColumnKappa: " + oCosmeticCorrectionColdColumnKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmeticCorrectionColdColumnKappa: " + oCosmeticCorrectionColdColumnKappa + " for a next Astro Pixel Processor session.");
			}
		}

		if (oCosmeticCorrectionHotColumnKappa instanceof Double) {
			o = oCosmeticCorrectionHotColumnKappa;
			try {
				tab2Node.putInt(cosmeticCorrectionHotColKappaIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.cosmeticHotColumnKappaCombo, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the cosmeticCorrectionHotColumnKappa: " + oCosmeticCorrectionHotColumnKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmeticCorrectionHotColumnKappa: " + oCosmeticCorrectionHotColumnKappa + " for a next Astro Pixel Processor session.");
			}
		}

		// save the checkboxes
		try {
			// A checkbox always has a state, so the checkbox blocks have no type test and no item
			// lookup, and ItemNotFoundException is not caught. putBoolean stores the value as the
			// text "true" or "false".
			tab2Node.putBoolean("master.bias.rejectionmapactive", AstroPixelProcessor.biasRejectionMapCheckBox.isSelected());
			// isSelected is read again for the log line rather than reused from the put, so it is
			// the state at the time of logging.
			ConsolePanel.writeLine(logPrefix + " the bias rejection checkbox value: " + AstroPixelProcessor.biasRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the bias rejection checkbox value: " + AstroPixelProcessor.biasRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean("master.darkflat.rejectionmapactive", AstroPixelProcessor.darkFlatRejectionMapCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the darkflat rejection checkbox value: " + AstroPixelProcessor.darkFlatRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the darkflat rejection checkbox value: " + AstroPixelProcessor.darkFlatRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean("master.dark.rejectionmapactive", AstroPixelProcessor.darkRejectionMapCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the dark rejection checkbox value: " + AstroPixelProcessor.darkRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the dark rejection checkbox value: " + AstroPixelProcessor.darkRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean("master.flat.rejectionmapactive", AstroPixelProcessor.flatRejectionMapCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the flat rejection checkbox value: " + AstroPixelProcessor.flatRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the flat rejection checkbox value: " + AstroPixelProcessor.flatRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			// Uses the same field that names this flag elsewhere in the class; the kappa value
			// itself is saved separately under cosmeticCorrectionHotPixKappaIndex.
			tab2Node.putBoolean(hotPixActiveKey, AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the cosmetic correction hotpixel kappa checkbox value: " + AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmetic correction hotpixel kappa checkbox value: " + AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			// Pairs with coldColKappaIndexKey, which holds the cold column kappa index written
			// earlier in this method.
			tab2Node.putBoolean(coldColKappaActiveKey, AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the cosmetic correction coldcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmetic correction coldcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(cosmeticCorrectionHotColKappaActive, AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the cosmetic correction hotcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmetic correction hotcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(create32BitMastersActive, AstroPixelProcessor.create32BitMastersCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the create 32 bits masters checkbox value: " + AstroPixelProcessor.create32BitMastersCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the create 32 bits masters checkbox value: " + AstroPixelProcessor.create32BitMastersCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(separateDarksActive, AstroPixelProcessor.separateDarksCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(separateDarksActive, AstroPixelProcessor.separateDarksCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(createMasterBdfActive, AstroPixelProcessor.createMasterBdfCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the create M, D, F checkbox value: " + AstroPixelProcessor.createMasterBdfCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the create M, D, F checkbox value: " + AstroPixelProcessor.createMasterBdfCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			// The key scaleMasterDarkActive is paired with scaleDarkCheckBox here, and
			// scaleMasterDarkFlatActive with scaleDarkFlatCheckBox in the next block; the field
			// names and the checkbox names do not match word for word.
			tab2Node.putBoolean(scaleMasterDarkActive, AstroPixelProcessor.scaleDarkCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the scale dark checkbox value: " + AstroPixelProcessor.scaleDarkCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the scale dark checkbox value: " + AstroPixelProcessor.scaleDarkCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(scaleMasterDarkFlatActive, AstroPixelProcessor.scaleDarkFlatCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the scale darkflat checkbox value: " + AstroPixelProcessor.scaleDarkFlatCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the scale darkflat checkbox value: " + AstroPixelProcessor.scaleDarkFlatCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(adaptivePedestalActive, AstroPixelProcessor.adaptivePedestalCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the adaptive pedestal checkbox value: " + AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the adaptive pedestal checkbox value: " + AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(alignChannelsActive, AstroPixelProcessor.alignChannelsCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the align channels checkbox value: " + AstroPixelProcessor.alignChannelsCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the align channels checkbox value: " + AstroPixelProcessor.alignChannelsCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(splitChannelsActive, AstroPixelProcessor.splitChannelsCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the split channels checkbox value: " + AstroPixelProcessor.splitChannelsCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the split channels checkbox value: " + AstroPixelProcessor.splitChannelsCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(removeLightPollutionActive, AstroPixelProcessor.removeLightPollutionCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the remove lightpollution checkbox value: " + AstroPixelProcessor.removeLightPollutionCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the remove lightpollution checkbox value: " + AstroPixelProcessor.removeLightPollutionCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(demosaicBayerXTransCfaActive, AstroPixelProcessor.demosaicCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the demosaic checkbox value: " + AstroPixelProcessor.demosaicCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the demosaic checkbox value: " + AstroPixelProcessor.demosaicCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(calibrationWarningsActive, AstroPixelProcessor.calibrationWarningsCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the calibration warning checkbox value: " + AstroPixelProcessor.calibrationWarningsCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the calibration warning checkbox value: " + AstroPixelProcessor.calibrationWarningsCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		// write to disk
		try {
			// This must stay after every put. Preferences changes may reach the backing store
			// asynchronously, and flush forces everything written to this node so far to be
			// stored. A put placed after this call is not forced by it.
			tab2Node.flush();
		} catch (BackingStoreException e) {
			// A flush failure goes only to the java.util.logging logger, not the console, so the
			// console may already show every setting as saved even though nothing reached disk.
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabTwo" + e);
		}
	}
}
