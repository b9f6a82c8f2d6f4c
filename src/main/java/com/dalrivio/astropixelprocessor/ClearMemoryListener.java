/*
 * Resets the program to an empty session when the clear-memory action fires, after an optional
 * yes/no dialog. On confirmation it drops static references held by MainWindow, IntegrationTask,
 * LightFrameCalibrator and PreviewFilter, closes open integration buffers, and resets counters and
 * text areas. It also clears whichever image view is in use and rebuilds the options panel and
 * frame list. clearingMemory is raised for the reset, and clearConfirmEnabled is set back to true
 * at the end, so skipping the dialog by clearing that flag applies to one clear only.
 */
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
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.sortOrderToggle;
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

import com.dalrivio.backgroundAnalysis.AnalysisBufferPool;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.FrameDataStore;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.integration.IntegrationTask;
import com.dalrivio.previewFilter.PreviewFilter;

/**
* this class handles a click on the "Clear Memory" button
* 
*/
class ClearMemoryListener implements ActionListener {

	/**
	 * The argument is checked for null and then discarded.
	 */
	@SuppressWarnings("unused")
	ClearMemoryListener(AstroPixelProcessor astroPixelProcessor) {
		Objects.requireNonNull(astroPixelProcessor);
	}


	@Override
	public void actionPerformed(ActionEvent e) {

		// Only 0, the value showConfirmDialog returns for Yes, lets the reset run; No returns 1
		// and closing the dialog returns -1, and both leave everything as it was.
		int clearConfirm=-1;

		/* show prompt for confirmation to clear the memory */
		if(clearConfirmEnabled) {
			JTextArea clearArea = new JTextArea();

			clearArea.setFont(clearFont);
			clearArea.setBackground(Color.DARK_GRAY);
			clearArea.setForeground(new Color(204, 255, 255));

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

			// Raised here and lowered only after the whole reset, just before the prompt is
			// re-enabled.
			clearingMemory = true;

			/* clear the deep sky data */
			MainWindow.resetCounters();

			/* housekeeping */
			FrameListPanel.enabled = true;
			FrameListPanel.resetCount();

			AnalysisBufferPool.clearSingleCore();
			AnalysisBufferPool.clearMultiCore();
			AnalysisBufferPool.clearLocationScale();

						
			consoleArea.setText("");

			/* reset objectName-reader flag */
			FitsHelper.objectNameSet = false;

			/* reset data arrays */
			MainWindow.stackData = null;
			// Nulling these static references is what lets the collector reclaim the arrays; the
			// System.gc call near the end then asks for a collection.
			MainWindow.lightCalibrationDetails = null;
			MainWindow.registrationData = null;
			MainWindow.normalizationData = null;
			MainWindow.integrationData = null;
			MainWindow.previewData = null;
			MainWindow.analysisData = null;
			PreviewFilter.imageData = null;
			PreviewFilter.workingData = null;

			/* release and remove the integration buffers */
			if(IntegrationTask.rejectionFileMapper != null) {
				// Each buffer is closed before its reference is dropped, and the null check lets
				// the reset run when that buffer was never created or was already cleared.
				IntegrationTask.rejectionFileMapper.close();
				IntegrationTask.rejectionFileMapper = null;
			}
			if(IntegrationTask.sharedBufferB != null) {
				IntegrationTask.sharedBufferB.close();
				IntegrationTask.sharedBufferB = null;
			}
			if(IntegrationTask.normalizationFileMapper != null) {
				IntegrationTask.normalizationFileMapper.close();
				IntegrationTask.normalizationFileMapper = null;
			}
			if(IntegrationTask.integrationFileMapper != null) {
				IntegrationTask.integrationFileMapper.close();
				IntegrationTask.integrationFileMapper = null;
			}
			if(IntegrationTask.sharedBufferE != null) {
				IntegrationTask.sharedBufferE.close();
				IntegrationTask.sharedBufferE = null;
			}

			/* reset deep sky tables */
			MainWindow.frameTable = null;
			MainWindow.starResults = null;
			MainWindow.summaryRows = null;
			MainWindow.secondaryRows = null;
			MainWindow.registrationTarget = null;
			MainWindow.normalizationResults = null;
			MainWindow.integrationTable = null;
			MainWindow.auxiliaryTable = null;

			/* reset deep sky arrays */
			MainWindow.pixelData = null;
			MainWindow.sigmaData = null;
			MainWindow.alphaData = null;
			MainWindow.chromaData = null;
			MainWindow.flagData = null;
			MainWindow.maskData = null;
			MainWindow.indexData = null;
			MainWindow.weightData = null;
			MainWindow.offsetData = null;

			/* reset deep sky vars */
			MainWindow.starCount = 0;
			// Counts, tile, grid, crop, scale and bit-depth values all return to zero.
			MainWindow.rejectCount = 0;
			MainWindow.processedCount = 0;
			MainWindow.pendingCount = 0;
			MainWindow.channelIndex = 0;
			MainWindow.tileX = 0;
			MainWindow.tileY = 0;
			MainWindow.gridWidth = 0;
			MainWindow.gridHeight = 0;
			MainWindow.cropX = 0;
			MainWindow.cropWidth = 0;
			MainWindow.cropHeight = 0;
			MainWindow.scaleIndex = 0;
			MainWindow.bitDepth = 0;
			MainWindow.flagCount = 0;

			/* reset the processed frames */
			FrameDataStore.clearFrameData(new String("1) LOAD: Clear"));

			MainWindow.lastSelection = null;
			MainWindow.selectedFile = null;
			MainWindow.stackPath = null;
			MainWindow.analysisTable = null;
			MainWindow.selectedPath = null;

			// The FOV label is reset to zero by zero pixels, the same text the star analysis redo
			// writes.
			fovLabel.setText("FOV ["+pixelFormat.format(0L)+","+pixelFormat.format(0L)+"] pixels");


			/* reset reference to calibration image arrays */
			LightFrameCalibrator.lastBiasFile = null;
			LightFrameCalibrator.masterBiasData = null;
			LightFrameCalibrator.lastDarkFile = null;
			LightFrameCalibrator.masterDarkData = null;
			LightFrameCalibrator.lastFlatFile = null;
			LightFrameCalibrator.masterFlatData = null;
			LightFrameCalibrator.lastBadPixelMapFile = null;
			LightFrameCalibrator.badPixelMapData = null;

			LightFrameCalibrator.pedestalWarned = false;
			LightFrameCalibrator.skipCalibration = false;
			LightFrameCalibrator.eightBitWarned = false;

			/* clear the image viewer */
			if(imageViewerActive) {
				// There are three cases. An active GL viewer clears imageViewerCanvas, and an
				// active non-GL viewer clears imageCanvas. An inactive viewer has imagePanel
				// emptied and repainted. Every case first checks its target for null.
				if(useGlViewer) {
					if(MainWindow.imageViewerCanvas != null) {
						MainWindow.imageViewerCanvas.clearImages();
					}
				} else {
					if(MainWindow.imageCanvas != null) {
						MainWindow.imageCanvas.clearImage();
					}
				}
			} else if(MainWindow.imagePanel != null) {
				// suppressRepaint is true only while the two images are dropped and repaint is
				// requested, and goes back to false right after.
				MainWindow.suppressRepaint = true;
				MainWindow.imagePanel.displayImage = null;

				MainWindow.imagePanel.processedImage = null;
				MainWindow.imagePanel.repaint();
				MainWindow.suppressRepaint = false;
			}

			MainWindow.selectedRow = -1;
			MainWindow.hoverIndex = 0;
			MainWindow.dragIndex = 0;

			MainWindow.logArea.setText("");

			// The options panel is emptied and rebuilt from scratch: a fresh GridBagLayout with
			// headerLabel in row 0 and detailPanel in row 1, both filling horizontally.
			MainWindow.optionsPanel.removeAll();

			GridBagLayout gridBagLayout = new GridBagLayout();
			MainWindow.optionsPanel.setLayout(gridBagLayout);

			GridBagConstraints  gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			MainWindow.optionsPanel.add(MainWindow.headerLabel,gridBagConstraints);
			gridBagConstraints = null;

			// A new constraints object is made per component, so row 1 does not inherit any
			// setting from row 0.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			MainWindow.optionsPanel.add(detailPanel,gridBagConstraints);
			gridBagConstraints = null;
			
			// The rebuilt panel is added back to centerPanel, and updateUI is called so the change
			// is shown.
			centerPanel.add(MainWindow.optionsPanel);
						
			centerPanel.updateUI();

			// A fresh frame list is built and registered as its own property change listener; the
			// current sortOrderToggle state goes in as the fourth display argument.
			boolean listSelected = sortOrderToggle.isSelected();
			FrameListPanel frameDetails = new FrameListPanel();
			frameDetails.addPropertyChangeListener(frameDetails);
			frameDetails.display(true,true,null,listSelected,false,false);

			/* reset preview image name to indicate no image */
			PreviewFilter.imageName = "no image in image viewer";
			PreviewFilter.imageFile = null;
			// invokeLater queues NoImageMessageUpdater, so the placeholder label changes later on
			// the event dispatch thread rather than inside this handler.
			SwingUtilities.invokeLater(new NoImageMessageUpdater(ClearMemoryListener.this));

			System.gc();


			// The prompt flag goes back to true, so the next clear asks again even if this one ran
			// without asking.
			clearingMemory=false;

			/* re-enable prompt for confirmation */
			clearConfirmEnabled=true;
		}
	}
}
