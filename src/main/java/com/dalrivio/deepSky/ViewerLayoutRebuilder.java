/*
 * When constructed with false, rebuilds the button panel and clears the viewer's image; with true,
 * run does nothing. The rebuild stacks the toolbar above the status panel in one GridBag column
 * and adds the button panel to the display panel. It then either has the active OpenGL canvas
 * reload its preview or empties the CPU panel's images, and finally drops PreviewFilter's cached
 * file and data.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

class ViewerLayoutRebuilder implements Runnable
	{

	final boolean visible;

	ViewerLayoutRebuilder(boolean visibleFlag)
		{
		visible = visibleFlag;
		}

	@Override
    public void run()
		{
		if (!visible)
			{
			// The panel is emptied and given a fresh GridBagLayout, so only the two components
			// added below are in it.
			MainWindow.buttonPanel.removeAll();
			GridBagLayout layout = new GridBagLayout();
			MainWindow.buttonPanel.setLayout(layout);
			GridBagConstraints toolbarConstraints = new GridBagConstraints();
			// The component stretches across its cell's width.
			toolbarConstraints.fill = GridBagConstraints.HORIZONTAL;
			toolbarConstraints.gridx = 0;
			toolbarConstraints.gridy = 0;
	
			MainWindow.buttonPanel.add(MainWindow.toolbarPanel, toolbarConstraints);
			toolbarConstraints = null;
	
			GridBagConstraints statusConstraints = new GridBagConstraints();
			statusConstraints.fill = GridBagConstraints.HORIZONTAL;
			// Row 1 of column 0 places the status panel directly under the toolbar in row 0.
			statusConstraints.gridx = 0;
			statusConstraints.gridy = 1;
	
			MainWindow.buttonPanel.add(AstroPixelProcessor.statusPanel, statusConstraints);
			statusConstraints = null;
	
			AstroPixelProcessor.displayPanel.add(MainWindow.buttonPanel);
			AstroPixelProcessor.displayPanel.updateUI();
			if (AstroPixelProcessor.openGlViewerActive)
				{
				if (AstroPixelProcessor.imageViewerDetached)
					{
					if (MainWindow.imageViewerCanvas != null)
						{
						MainWindow.imageViewerCanvas.loadPreview();
						}
					}
				else
					{
					if (MainWindow.imageCanvas != null)
						{
						MainWindow.imageCanvas.loadPreview();
						}
					}
				}
			else
				{
				// refreshing stays true while the panel's images are nulled and a repaint is
				// requested, and is reset straight after.
				MainWindow.refreshing = true;
				if (MainWindow.imagePanel != null)
					{
					MainWindow.imagePanel.displayImage = null;
					MainWindow.imagePanel.processedImage = null;
					MainWindow.imagePanel.repaint();
					}
				MainWindow.refreshing = false;
				}
				// This cleanup runs in every viewer mode, not only the CPU branch; the null checks
				// let it run when no image data is held.
				PreviewFilter.imageFile = null;
				if(PreviewFilter.imageData != null)
					{
					PreviewFilter.imageData[1] = null;
					PreviewFilter.imageData = null;
					} /* end if(image not null) */
				if(PreviewFilter.workingData != null)
					{
					PreviewFilter.workingData[1] = null;
					PreviewFilter.workingData = null;
					} /* end if(image not null) */
				} /* end if(.visible... */
		} /* run */

	} /* ViewerLayoutRebuilder implements Runnable */
