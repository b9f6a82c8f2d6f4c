package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The save dialog of ImageSaverWorker: the file name and directory, the file type, the bit depth,
 * the JPEG quality, the ICC profile and the resolution (dots per inch). It starts with the
 * settings the caller handed to the worker; getResult shows it and the getters give the choice.
 * The format listener enables only the options that the chosen file type uses.
 */
public class FrameSaveProcessor extends JPanel {
    private static final long serialVersionUID = 1L;
    static final String[] formats = {ImageSaverWorker.fitsFileType, ImageSaverWorker.TiffFileType,
            ImageSaverWorker.jpegFileTYpe, ImageSaverWorker.pngFileType};
    static final String[] colorProfiles = {IccColorProfiles.noICCProfile, IccColorProfiles.sRGBV2ICCProfileLegacy,
            IccColorProfiles.sRGBV2ICCProfile2014, IccColorProfiles.sRGBV4ICCProfilePreference,
            IccColorProfiles.sRGBV4ICCProfileAppearance, IccColorProfiles.ColorMatchRGBICCProfile,
            IccColorProfiles.AppleRGBICCProfile, IccColorProfiles.adobeRGB1998ICCProfile,
            IccColorProfiles.wideGamutRGBICCProfile, IccColorProfiles.proPhotoRGBICCProfile};
    static final Integer[] qualities = {100, 95, 90, 85, 80, 75, 70, 60, 50};
    static final Integer[] resolutions = {72, 96, 150, 240, 300, 600};

    final JComboBox<String> formatComboBox = new JComboBox<>(formats);
    final JComboBox<String> bitDepthComboBox = new JComboBox<>();
    final JComboBox<Integer> qualityComboBox = new JComboBox<>(qualities);
    final JComboBox<String> compressionComboBox = new JComboBox<>(colorProfiles);
    final JComboBox<Integer> sampleComboBox = new JComboBox<>(resolutions);
    private final JTextField nameField = new JTextField(30);
    private final JTextField directoryField = new JTextField(30);

    String selectedFormat;
    String selectedBitDepth;
    String selectedCompression;
    Integer selectedSample;
    /** The caller allows a bit depth conversion, so every format offers its bit depths. */
    final boolean bitDepthAlwaysOffered;
    /** The bit depth the caller asked for, or "no Bitdepth Conversion". */
    final String bitDepthOption;
    final boolean qualityEnabled = true;
    /** An ICC profile is offered only for colour data that may embed one. */
    final boolean compressionEnabled;
    final boolean sampleEnabled = true;

    public FrameSaveProcessor(boolean useDefaultDirectory, File directory, boolean createSubfolder, String baseFileName,
            boolean fileTypeDefaulted, String requestedFileType, boolean convertBitDepth, String bitDepthName,
            boolean embedIccProfile, String colorProfileName, boolean askCompression, int jpegQuality,
            boolean askResolution, int resolution, boolean batchMode, boolean singleChannel, boolean logEnabled) {
        bitDepthAlwaysOffered = convertBitDepth;
        bitDepthOption = bitDepthName;
        compressionEnabled = embedIccProfile && !singleChannel;
        bitDepthComboBox.addItem(bitDepthOption);
        selectedBitDepth = bitDepthOption;
        selectedCompression = colorProfileName;
        compressionComboBox.setSelectedItem(colorProfileName);
        qualityComboBox.setSelectedItem(jpegQuality);
        if (!Integer.valueOf(jpegQuality).equals(qualityComboBox.getSelectedItem())) {
            qualityComboBox.insertItemAt(jpegQuality, 0);
            qualityComboBox.setSelectedIndex(0);
        }
        sampleComboBox.setSelectedItem(resolution);
        if (!Integer.valueOf(resolution).equals(sampleComboBox.getSelectedItem())) {
            sampleComboBox.insertItemAt(resolution, 0);
            sampleComboBox.setSelectedIndex(0);
        }
        selectedSample = resolution;
        nameField.setText(baseFileName);
        directoryField.setText(directory != null ? directory.getPath() : "");

        formatComboBox.addActionListener(new FormatChangeListener(this));
        bitDepthComboBox.addActionListener(new BitDepthChangeListener(this));
        compressionComboBox.addActionListener(new SecondaryOptionChangeListener(this));
        sampleComboBox.addActionListener(new IntegerOptionChangeListener(this));
        selectedFormat = requestedFileType;
        formatComboBox.setSelectedItem(requestedFileType);
        // the format listener has refilled the bit depths; keep the one the caller asked for
        bitDepthComboBox.setSelectedItem(bitDepthOption);

        setLayout(new GridLayout(0, 2, 5, 5));
        add(new JLabel("file name"));
        add(nameField);
        add(new JLabel("directory"));
        add(directoryField);
        add(new JLabel("file type"));
        add(formatComboBox);
        add(new JLabel("bit depth"));
        add(bitDepthComboBox);
        add(new JLabel("JPEG quality"));
        add(qualityComboBox);
        add(new JLabel("ICC profile"));
        add(compressionComboBox);
        add(new JLabel("resolution (dpi)"));
        add(sampleComboBox);
    }

    /** Shows the dialog; 0 when the user accepts the settings. */
    public int getResult() {
        return JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, this, "save image",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    }

    /** The file name without extension, or null when none was given. */
    public String getBaseFileName() {
        String name = nameField.getText();
        return name == null || name.isBlank() ? null : name.trim();
    }

    public File getSaveDirectory() {
        return new File(directoryField.getText());
    }

    public String getFileType() {
        return selectedFormat;
    }

    public String getBitDepthConversion() {
        return selectedBitDepth;
    }

    /** The resolution in dots per inch. */
    public int getResolution() {
        return selectedSample;
    }

    public String getColorProfile() {
        return selectedCompression;
    }

    /** The JPEG quality, 0 to 100. */
    public int getCompressionLevel() {
        return (Integer) qualityComboBox.getSelectedItem();
    }

    public void dispose() {
        removeAll();
    }
}
