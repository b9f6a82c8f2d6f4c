package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.centerPanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.clearConfirmEnabled;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.clearFont;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.clearingMemory;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consoleArea;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.detailPanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.fovLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageViewerActive;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.listCheckBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.pixelFormat;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.useGlViewer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.dalrivio.backgroundAnalysis.BackgroundAnalysisData;
import com.dalrivio.dataCalibration.CalibrationMasters;
import com.dalrivio.deepSky.DeepSkyState;
import com.dalrivio.deepSky.ProcessedFrames;
import com.dalrivio.fitsConvertors.ObjectNameReader;
import com.dalrivio.frameDetails.FrameDetailsDisplay;
import com.dalrivio.imageViewer.ImageViewerState;
import com.dalrivio.integration.IntegrationBuffers;
import com.dalrivio.previewFilter.PreviewImageState;

/**
* this class handles a click on the "Clear Memory" button
* 
*/
class ClearMemoryListener implements ActionListener {

	/**
	 * The argument is only checked for null; nothing is kept from it.
	 */
	@SuppressWarnings("unused")
	ClearMemoryListener(AstroPixelProcessor astroPixelProcessor) {
		Objects.requireNonNull(astroPixelProcessor);
	}


	/**
	 * Clears all processing state after Yes in the confirmation dialog, or at once when the prompt
	 * is disabled. At the end the prompt is always re-enabled, so skipping it lasts for a single
	 * clear only.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// -1 stands for no answer. Only 0 (YES_OPTION) clears; No returns 1 and closing the dialog
		// returns -1 (CLOSED_OPTION), and both leave memory untouched.
		int clearConfirm=-1;

		/* show prompt for confirmation to clear the memory */
		if(clearConfirmEnabled) {
			JTextArea clearArea = new JTextArea();

			clearArea.setFont(clearFont);
			clearArea.setBackground(Color.DARK_GRAY);
			clearArea.setForeground(new Color(204, 255, 255));

			// Two leading line breaks pad the message away from the top of the dialog.
			clearArea.append(System.lineSeparator()+System.lineSeparator());
			clearArea.append("Do you really want to clear the memory of Astro Pixel Processor?"+System.lineSeparator()+System.lineSeparator());
			clearArea.append("This will remove all processing data."+System.lineSeparator()+System.lineSeparator());

			/* Show dialog */
			clearConfirm = JOptionPane.showConfirmDialog(mainFrame, clearArea , "Clearing memory of Astro Pixel Processor ...", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);

			clearArea = null;
		} else {
			/* no prompt, clear right away */
			clearConfirm = 0;
		}

		/* work on memory */
		if(clearConfirm == 0) {

			// Stays true for the whole reset and is set back to false only at the end of this
			// block.
			clearingMemory = true;

			/* clear the deep sky data */
			DeepSkyState.clearMemory();

			/* housekeeping */
			FrameDetailsDisplay.enabled = true;
			FrameDetailsDisplay.resetCount();

			BackgroundAnalysisData.clearSingleCore();
			BackgroundAnalysisData.clearMultiCore();
			BackgroundAnalysisData.clearLocationScale();

						
			consoleArea.setText("");

			/* reset objectName-reader flag */
			ObjectNameReader.objectNameSet = false;

			/* reset data arrays */
			DeepSkyState.stackData = null;
			DeepSkyState.calibrationData = null;
			DeepSkyState.registrationData = null;
			DeepSkyState.normalizationData = null;
			DeepSkyState.integrationData = null;
			DeepSkyState.previewData = null;
			DeepSkyState.analysisData = null;
			PreviewImageState.imageData = null;
			PreviewImageState.workingData = null;

			/* release and remove the integration buffers */
			if(IntegrationBuffers.rejectionFileMapper != null) {
				// Each buffer is released before its reference is dropped, and the null checks let
				// a second clear pass over buffers that are already gone.
				IntegrationBuffers.rejectionFileMapper.release();
				IntegrationBuffers.rejectionFileMapper = null;
			}
			if(IntegrationBuffers.sharedBufferB != null) {
				IntegrationBuffers.sharedBufferB.release();
				IntegrationBuffers.sharedBufferB = null;
			}
			if(IntegrationBuffers.normalizationFileMapper != null) {
				IntegrationBuffers.normalizationFileMapper.release();
				IntegrationBuffers.normalizationFileMapper = null;
			}
			if(IntegrationBuffers.integrationFileMapper != null) {
				IntegrationBuffers.integrationFileMapper.release();
				IntegrationBuffers.integrationFileMapper = null;
			}
			if(IntegrationBuffers.sharedBufferE != null) {
				IntegrationBuffers.sharedBufferE.release();
				IntegrationBuffers.sharedBufferE = null;
			}

			/* reset deep sky tables */
			DeepSkyState.frameTable = null;
			DeepSkyState.starTable = null;
			DeepSkyState.summaryTable = null;
			DeepSkyState.flagTable = null;
			DeepSkyState.registrationTable = null;
			DeepSkyState.normTable = null;
			DeepSkyState.integrationTable = null;
			DeepSkyState.auxiliaryTable = null;

			/* reset deep sky arrays */
			DeepSkyState.pixelData = null;
			DeepSkyState.sigmaData = null;
			DeepSkyState.alphaData = null;
			DeepSkyState.chromaData = null;
			DeepSkyState.flagData = null;
			DeepSkyState.maskData = null;
			DeepSkyState.indexData = null;
			DeepSkyState.weightData = null;
			DeepSkyState.offsetData = null;

			/* reset deep sky vars */
			DeepSkyState.starCount = 0;
			DeepSkyState.rejectCount = 0;
			DeepSkyState.processedCount = 0;
			DeepSkyState.pendingCount = 0;
			DeepSkyState.channelIndex = 0;
			DeepSkyState.tileX = 0;
			DeepSkyState.tileY = 0;
			DeepSkyState.gridWidth = 0;
			DeepSkyState.gridHeight = 0;
			DeepSkyState.cropX = 0;
			DeepSkyState.cropWidth = 0;
			DeepSkyState.cropHeight = 0;
			DeepSkyState.scaleIndex = 0;
			DeepSkyState.bitDepth = 0;
			DeepSkyState.flagCount = 0;

			/* reset the processed frames */
			ProcessedFrames.clearFrameData(new String("1) LOAD: Clear"));

			DeepSkyState.lastSelection = null;
			DeepSkyState.selectedFrame = null;
			DeepSkyState.stackPath = null;
			DeepSkyState.analysisTable = null;
			DeepSkyState.selectedPath = null;

			// With no frame selected the label shows a field of view of zero by zero pixels.
			fovLabel.setText("FOV ["+pixelFormat.format(0L)+","+pixelFormat.format(0L)+"] pixels");


			/* reset reference to calibration image arrays */
			CalibrationMasters.lastBiasFile = null;
			CalibrationMasters.masterBiasData = null;
			CalibrationMasters.lastDarkFile = null;
			CalibrationMasters.masterDarkData = null;
			CalibrationMasters.lastFlatFile = null;
			CalibrationMasters.masterFlatData = null;
			CalibrationMasters.lastBadPixelMapFile = null;
			CalibrationMasters.badPixelMapData = null;

			CalibrationMasters.pedestalWarned = false;
			CalibrationMasters.skipCalibration = false;
			CalibrationMasters.eightBitWarned = false;

			/* clear the image viewer */
			if(imageViewerActive) {
				if(useGlViewer) {
					if(DeepSkyState.cpuViewerFrame != null) {
						DeepSkyState.cpuViewerFrame.clearBuffers();
					}
				} else {
					if(DeepSkyState.glViewerFrame != null) {
						DeepSkyState.glViewerFrame.clearBuffers();
					}
				}
			} else {
				// The suppress flag is held while the displayed image is dropped and is cleared
				// only after the explicit repaint.
				DeepSkyState.suppressRepaint = true;
				ImageViewerState.displayImage = null;

				DeepSkyState.imagePanel.processedImage = null;
				DeepSkyState.imagePanel.repaint();
				DeepSkyState.suppressRepaint = false;
			}

			// -1 means no row is selected.
			DeepSkyState.selectedRow = -1;
			DeepSkyState.hoverIndex = 0;
			DeepSkyState.dragIndex = 0;

			DeepSkyState.logArea.setText("");

			// The options panel is rebuilt from nothing: the header goes in row 0 and the detail
			// panel in row 1, both stretched horizontally.
			DeepSkyState.optionsPanel.removeAll();

			GridBagLayout gridBagLayout = new GridBagLayout();
			DeepSkyState.optionsPanel.setLayout(gridBagLayout);

			GridBagConstraints  gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			DeepSkyState.optionsPanel.add(DeepSkyState.headerLabel,gridBagConstraints);
			gridBagConstraints = null;

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			DeepSkyState.optionsPanel.add(detailPanel,gridBagConstraints);
			gridBagConstraints = null;
			
			// Adding a component that already sits in a container moves it there, so re-adding the
			// options panel does not duplicate it.
			centerPanel.add(DeepSkyState.optionsPanel);
						
			centerPanel.updateUI();

			boolean listSelected = listCheckBox.isSelected();
			FrameDetailsDisplay frameDetails = new FrameDetailsDisplay();
			// The display object is registered as its own property change listener before display
			// is called.
			frameDetails.addPropertyChangeListener(frameDetails);
			frameDetails.display(true,true,null,listSelected,false,false);

			/* reset preview image name to indicate no image */
			PreviewImageState.imageName = "no image in image viewer";
			PreviewImageState.imageFile = null;
			// The placeholder text is set on a later pass of the event queue, after this handler
			// has returned.
			SwingUtilities.invokeLater(new NoImageMessageUpdater(ClearMemoryListener.this));

			// Asks for a collection now that the large arrays and tables are unreferenced; the JVM
			// may ignore the request.
			System.gc();


			clearingMemory=false;

			/* re-enable prompt for confirmation */
			clearConfirmEnabled=true;
		}
	}
}
