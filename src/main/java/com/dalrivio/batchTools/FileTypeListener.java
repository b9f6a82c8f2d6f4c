/*
 * Reacts to a new choice in the save panel's file-type box by refilling its bit-depth box and
 * turning the quality slider, ICC box and DPI box on or off for that format. It also stores the
 * chosen type in the panel's fileType field.
 */
package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class FileTypeListener implements ActionListener
{
	final SaveOptionsPanel panel;
	
	FileTypeListener(SaveOptionsPanel panel)
	{
		Objects.requireNonNull(panel);
		this.panel = panel;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		String fileType = (String)panel.fileTypeBox.getItemAt(panel.fileTypeBox.getSelectedIndex());
		panel.fileType = fileType;
		if (fileType.equals("FITS"))
		{
			// Refilling the emptied box selects the first entry added, so any switch resets bit
			// depth to 8 bits integers; e.g. TIFF after FITS with 32 bits floats chosen ends on 8
			// bits.
			panel.bitDepthBox.removeAllItems();
			panel.bitDepthBox.addItem("8 bits integers");
			panel.bitDepthBox.addItem("16 bits integers");
			panel.bitDepthBox.addItem("32 bits integers");
			panel.bitDepthBox.addItem("32 bits floats");
			// FITS disables the slider and the ICC and DPI boxes, TIFF and PNG enable ICC and DPI,
			// and only JPEG enables the quality slider.
			panel.qualitySlider.setEnabled(false);
			panel.iccProfileBox.setEnabled(false);
			panel.dpiBox.setEnabled(false);
		}
		else if (fileType.equals("TIFF"))
		{
			panel.bitDepthBox.removeAllItems();
			panel.bitDepthBox.addItem("8 bits integers");
			panel.bitDepthBox.addItem("16 bits integers");
			panel.bitDepthBox.addItem("32 bits floats");
			panel.qualitySlider.setEnabled(false);
			panel.iccProfileBox.setEnabled(true);
			panel.dpiBox.setEnabled(true);
		}
		else if (fileType.equals("PNG"))
		{
			panel.bitDepthBox.removeAllItems();
			panel.bitDepthBox.addItem("8 bits integers");
			panel.bitDepthBox.addItem("16 bits integers");
			panel.qualitySlider.setEnabled(false);
			panel.iccProfileBox.setEnabled(true);
			panel.dpiBox.setEnabled(true);
		}
		else if (fileType.equals("JPEG"))
		{
			panel.bitDepthBox.removeAllItems();
			panel.bitDepthBox.addItem("8 bits integers");
			panel.qualitySlider.setEnabled(true);
			panel.iccProfileBox.setEnabled(true);
			panel.dpiBox.setEnabled(true);
		}
		fileType = null;
	}
}
