/*
 * Reacts to a change in the output-format combo box by recording the chosen format on the panel
 * and reshaping the other option controls to suit it. For FITS, TIFF, JPEG and PNG it may refill
 * the bit-depth combo with that format's depths, and it enables or disables the quality,
 * compression and sample combos according to the panel's flags. Any other format string only
 * updates selectedFormat.
 */
package com.dalrivio.imageSavers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class FormatChangeListener implements ActionListener {
	final FrameSaveProcessor panel;
	
	FormatChangeListener(FrameSaveProcessor panel) {
		this.panel = Objects.requireNonNull(panel);
	}
	public void actionPerformed(ActionEvent e) {
		String s = this.panel.formatComboBox.getItemAt(this.panel.formatComboBox.getSelectedIndex());
		// Recorded before the branch, so even a format matching none of the four names below is
		// stored.
		this.panel.selectedFormat = s;
		if (s.equals("FITS")) {
			// The bit-depth list is rebuilt only when bitDepthAlwaysOffered is set or
			// bitDepthOption is not "no Bitdepth Conversion". Otherwise the combo keeps whatever
			// items it already had.
			if (this.panel.bitDepthAlwaysOffered || 
					!this.panel.bitDepthOption.equals("no Bitdepth Conversion")) {
				this.panel.bitDepthComboBox.removeAllItems();
				this.panel.bitDepthComboBox.addItem("8 bits integers");
				this.panel.bitDepthComboBox.addItem("16 bits integers");
				this.panel.bitDepthComboBox.addItem("32 bits integers");
				this.panel.bitDepthComboBox.addItem("32 bits floats");
				
			}
			// For FITS all three secondary combos are disabled, whatever qualityEnabled,
			// compressionEnabled and sampleEnabled hold.
			this.panel.qualityComboBox.setEnabled(false);
			this.panel.compressionComboBox.setEnabled(false);
			this.panel.sampleComboBox.setEnabled(false);
			
		} else if (s.equals("TIFF")) {
			// TIFF lists 8 and 16 bit integers and 32 bit floats, but not the 32 bit integers that
			// FITS offers.
			if (this.panel.bitDepthAlwaysOffered || 
					!this.panel.bitDepthOption.equals("no Bitdepth Conversion")) {
				this.panel.bitDepthComboBox.removeAllItems();
				this.panel.bitDepthComboBox.addItem("8 bits integers");
				this.panel.bitDepthComboBox.addItem("16 bits integers");
				this.panel.bitDepthComboBox.addItem("32 bits floats");
				
			}
			// Quality stays off for TIFF. Compression and sample follow compressionEnabled and
			// sampleEnabled.
			this.panel.qualityComboBox.setEnabled(false);
			if (this.panel.compressionEnabled) {
				this.panel.compressionComboBox.setEnabled(true);
			} else {
				this.panel.compressionComboBox.setEnabled(false);
			}
			if (this.panel.sampleEnabled) {
				this.panel.sampleComboBox.setEnabled(true);
			} else {
				this.panel.sampleComboBox.setEnabled(false);
			}
			
		} else if (s.equals("JPEG")) {
			// JPEG gets a single 8 bit entry. It is also the only branch that can enable the
			// quality combo, and only when qualityEnabled is set.
			if (this.panel.bitDepthAlwaysOffered || 
					!this.panel.bitDepthOption.equals("no Bitdepth Conversion")) {
				this.panel.bitDepthComboBox.removeAllItems();
				this.panel.bitDepthComboBox.addItem("8 bits integers");
				
			}
			if (this.panel.qualityEnabled) {
				this.panel.qualityComboBox.setEnabled(true);
			} else {
				this.panel.qualityComboBox.setEnabled(false);
			}
			if (this.panel.compressionEnabled) {
				this.panel.compressionComboBox.setEnabled(true);
			} else {
				this.panel.compressionComboBox.setEnabled(false);
			}
			if (this.panel.sampleEnabled) {
				this.panel.sampleComboBox.setEnabled(true);
			} else {
				this.panel.sampleComboBox.setEnabled(false);
			}
			
		} else if (s.equals("PNG")) {
			// PNG lists 8 and 16 bit integers only. Quality is always disabled here, while
			// compression and sample follow their panel flags.
			if (this.panel.bitDepthAlwaysOffered || 
					!this.panel.bitDepthOption.equals("no Bitdepth Conversion")) {
				this.panel.bitDepthComboBox.removeAllItems();
				this.panel.bitDepthComboBox.addItem("8 bits integers");
				this.panel.bitDepthComboBox.addItem("16 bits integers");
				
			}
			this.panel.qualityComboBox.setEnabled(false);
			if (this.panel.compressionEnabled) {
				this.panel.compressionComboBox.setEnabled(true);
			} else {
				this.panel.compressionComboBox.setEnabled(false);
			}
			if (this.panel.sampleEnabled) {
				this.panel.sampleComboBox.setEnabled(true);
			} else {
				this.panel.sampleComboBox.setEnabled(false);
			}
			
		}
		s = null;
	}
}
