/*
 * Replaces NaN or infinite header values with 0.0, and warns the user with a modal dialog the
 * first time this happens while the program runs.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.tools.TextAreaFactory;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class FitsValueSanitizer {

	/**
	 * Static, so it is shared by every caller; only the first non-finite value raises a dialog and
	 * later ones are zeroed silently.
	 */
	private static boolean warningShown = false;

	/**
	 * Finite values pass through unchanged; NaN or either infinity returns 0.0 after the warning
	 * check.
	 */
	protected static double sanitize(double val, String tag) {

		double ret = val;

		if (Double.isNaN(ret) || Double.isInfinite(ret)) {

			showNonFiniteWarning(ret, tag);
			ret = 0.0;

		}
		return ret;
	}

	private static void showNonFiniteWarning(double val, String tag) {

		if (!warningShown) {
			String dlgTitle = "!!! WARNING FITS header tag : " + tag + " = " + val
					+ " !!! ";
			String message = dlgTitle + System.lineSeparator() + System.lineSeparator()
					+ "This is not to be expected and it would be caused by a data issue."
					+ System.lineSeparator() + System.lineSeparator()
					+ "Please report the issue to support at "
					+ "support@imaging-vendor.example";

			JTextArea msgText = TextAreaFactory.createTextArea(message);
			JOptionPane.showMessageDialog(AstroPixelProcessor.mainWindow, msgText, dlgTitle,
					JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.warningIcon);
			dlgTitle = null;
			msgText = null;
			message = null;
			warningShown = true;

		}
	}
}
