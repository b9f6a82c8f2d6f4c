/*
 * Replaces NaN or infinite values meant for FITS header tags with zero. The first such value also
 * produces a warning dialog naming the tag and value; after that, static state keeps replacements
 * silent for as long as the class stays loaded.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.tools.TextAreaFactory;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class FitsHeaderChecker
{
    /**
     * Set after the first dialog, so later non-finite values are replaced without a warning.
     */
    private static boolean warned = false;
    
    /**
     * Returns a finite value unchanged; otherwise it warns and returns 0, so
     * checkFinite(Double.POSITIVE_INFINITY, tag) gives 0.0.
     */
    protected static double checkFinite(double value, String tag)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            warnNonFinite(value, tag);
            value = 0;
        }

        return value;
    }
    
    // Warn the user once that a FITS tag holds a NaN or infinite value
    private static void warnNonFinite(double value, String tag)
    {
        if (!warned)
        {
            String title = new String("!!! WARNING FITS header tag : " + tag + " = " + value + " !!! ");
            JTextArea area = TextAreaFactory.createTextArea(new String(title + System.lineSeparator() + System.lineSeparator() + "This is not to be expected and it would be caused by a data issue." + System.lineSeparator()
                    + System.lineSeparator() + "Please report the issue to support at support@help-desk.example"));
            // Message type 2 is JOptionPane.WARNING_MESSAGE. The dialog is modal on the main
            // frame, so this call returns only after the user closes it.
            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, area, title, 2, AstroPixelProcessor.dialogIcon);
            title = null;
            area = null;
            tag = null;
            warned = true;
        }
    }
}
