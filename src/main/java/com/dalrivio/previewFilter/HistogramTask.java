package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.statistics.Statistics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Builds a histogram of the part of the image now in view and hands the chart to the event thread.
 * The bins and the sample buffer are static, so two runs at the same time would mix their counts.
 */
public class HistogramTask implements Runnable
	{
	public static final int histogramWidth = 276;
	public static final int histogramHeight = 190;
	
	private static final String allSeries = "AllChannels";
	private static final String graySeries = "GRAY";
	private static final String redSeries = "Red";
	private static final String greenSeries = "Green";
	private static final String blueSeries = "Blue";
	/**
	 * With 100 bins: upperRangeValue is 99, lowerRangeValue 1, start 2 and stop 98. Only indices
	 * 2..97 count towards the y-axis maximum.
	 */
	private static final int noBins = 100;
	private static final int upperRangeValue = noBins - 1;
	private static final int lowerRangeValue = 1;
	private static final int start = lowerRangeValue + 1;
	private static final int stop = upperRangeValue - 1;
	/**
	 * Kept across runs and only reallocated when the crop width changes.
	 */
	private static float[] sampleBuffer; //For efficient buffer instantiation (do only once)
	private static final int[] histogramBins = new int[noBins]; //This does allow for boundary data, the count of which is displayed as low bins for initial and final bins
	
	
	@Override
	public void run()
		{
		//Reset histogram bins
		Arrays.fill(histogramBins, 0);
		// Corners of the crop in image pixels. x2 - x1 is both the subimage width and the row
		// length read per band.
		int x1,x2,y1,y2;

		// Bins are already cleared, so an early return leaves them at zero.
		if (PreviewFilter.imageData == null)
			{
			return;
			}
					
		BufferedImage currentImage = null;
		
		//Calculate new cropping rectangle directly based on viewport origin, size, and base zoom level.
		//Need to calculate row and columns directly from x and y values: start_x, start_y, stop_x, stop_y
		if (AstroPixelProcessor.openGlViewerActive)
			{
			if (AstroPixelProcessor.imageViewerDetached)
				{
				//Are we initialized?
				if (!ImageViewerCanvas.exportEnabled)
					{
					return;
					}
				
				//Instantiate shorter variables
				double canvasWidth = ImageViewerCanvas.imageWidth - 1; //Canvas is 0-based
				double canvasHeight = ImageViewerCanvas.imageHeight - 1; //Canvas is 0-based
				int maxWidth = MainWindow.viewerCanvasPanel.getWidth();
				int maxHeight = MainWindow.viewerCanvasPanel.getHeight();
				
				//Ratio = divide
				//Internal size = original image size
				double internalWidth;
				double internalHeight;
				
				//Pixel range to scan
				int start_x = 0;
				int stop_x = (int) canvasWidth;
				int start_y = 0;
				int stop_y = (int) canvasHeight;
				
				// Orientations 1-4 keep the axes; 5-8 transpose them, so the displayed width is
				// the image height and the pixel counts swap.
				if (MainWindow.imageViewerCanvas.currentOrientation <= 4)
					{
					internalWidth = canvasWidth + 1.0; //Raster width range in pixels is inclusive (want pixel count) 
					internalHeight = canvasHeight + 1.0; //Raster width range in pixels is inclusive (want pixel count)
					}
				else
					{
					internalWidth = canvasHeight + 1.0; //Raster width range in pixels is inclusive (want pixel count)
					internalHeight = canvasWidth + 1.0; //Raster width range in pixels is inclusive (want pixel count)
					stop_x = (int) canvasHeight;
					stop_y = (int) canvasWidth;
					}

				//Only part of the image is visible: map the scroll position to image pixels
				if (ImageViewerCanvas.canvasWidth > maxWidth)
					{
					// Scroll offset times image pixels per displayed pixel. Example: internalWidth
					// 4000 shown 2000 wide, scroll 500 and panel 800 gives start_x 1000 and stop_x
					// 2600.
					start_x = (int) (AstroPixelProcessor.viewerHorizontalScrollBar.getValue() * (internalWidth / ImageViewerCanvas.canvasWidth));
					stop_x = (int) (start_x + (maxWidth * (internalWidth / ImageViewerCanvas.canvasWidth)));
					}
				if (ImageViewerCanvas.baseScale > maxHeight)
					{
					start_y = (int) (AstroPixelProcessor.viewerVerticalScrollBar.getValue() * (internalHeight / ImageViewerCanvas.baseScale));
					stop_y = (int) (start_y + (maxHeight * (internalHeight / ImageViewerCanvas.baseScale)));
					}

				//Find proper coordinates for the current orientation
				if (MainWindow.imageViewerCanvas.currentOrientation != 1)
					{
					//Flip x
					if (MainWindow.imageViewerCanvas.currentOrientation == 2)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						
						// Mirror both ends and swap them so start stays below stop. Example:
						// 1000..2600 with canvasWidth 3999 becomes 1399..2999.
						start_x = (int) canvasWidth - stop_x;
						stop_x = (int) canvasWidth - temp_x1;
						}
					//Flip x and y
					else if (MainWindow.imageViewerCanvas.currentOrientation == 3)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						int temp_y1 = start_y;
						
						start_x = (int) canvasWidth - stop_x;
						stop_x = (int) canvasWidth - temp_x1;
						start_y = (int) canvasHeight - stop_y;
						stop_y = (int) canvasHeight - temp_y1;
						}
					//Flip y
					else if (MainWindow.imageViewerCanvas.currentOrientation == 4)
						{
						//Get original location before overwriting
						int temp_y1 = start_y;
						
						start_y = (int) canvasHeight - stop_y;
						stop_y = (int) canvasHeight - temp_y1;
						}
					//Swap x and y
					else if (MainWindow.imageViewerCanvas.currentOrientation == 5)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						// The transposed cases map the displayed x range onto image y. Every
						// original bound must be saved before any is overwritten, because the new
						// values are built from the old ones.
						int flipped_x1 = (int) canvasHeight - stop_x;
						int flipped_x2 = (int) canvasHeight - temp_x1;

						start_x = start_y;
						stop_x = stop_y;
						start_y = (int) canvasHeight - flipped_x2;
						stop_y = (int) canvasHeight - flipped_x1;
						}
					//Swap x and y, flipping the new y
					else if (MainWindow.imageViewerCanvas.currentOrientation == 6)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						int temp_x2 = stop_x;

						start_x = start_y;
						stop_x = stop_y;
						start_y = (int) canvasHeight - temp_x2;
						stop_y = (int) canvasHeight - temp_x1;
						}
					//Swap x and y, flipping both
					else if (MainWindow.imageViewerCanvas.currentOrientation == 7)
						{
						//Get original location before overwriting
						int temp_y1 = start_y;
						int temp_y2 = stop_y;
						int temp_x1 = start_x;
						int temp_x2 = stop_x;
						
						start_x = (int) canvasWidth - temp_y2;
						stop_x = (int) canvasWidth - temp_y1;
						start_y = (int) canvasHeight - temp_x2;
						stop_y = (int) canvasHeight - temp_x1;
						}
					//Swap x and y, flipping the new x
					else if (MainWindow.imageViewerCanvas.currentOrientation == 8)
						{
						//Get original location before overwriting
						int temp_y1 = start_y;
						int temp_y2 = stop_y;
						
						start_y = start_x;
						stop_y = stop_x;
						start_x = (int) canvasWidth - temp_y2;
						stop_x = (int) canvasWidth - temp_y1;
						}
					}

				//Keep in bounds
				if (start_x < 0)
					{
					start_x = 0;
					}
				if (start_y < 0)
					{
					start_y = 0;
					}
				if (stop_x > canvasWidth)
					{
					stop_x = (int) canvasWidth;
					}
				if (stop_y > canvasHeight)
					{
					stop_y = (int) canvasHeight;
					}

				//Crop to the visible area
				x1 = start_x;
				y1 = start_y;
				x2 = stop_x;
				y2 = stop_y;
				// getSubimage shares the source raster and throws RasterFormatException if the
				// width or height is not positive or the rectangle leaves the image.
				currentImage = ImageViewerCanvas.image.getSubimage(x1, 
					y1, 
					x2 - x1, 
					y2 - y1);
				}
			else	
				{	
				//Are we initialized?
				if (!ImageCanvas.fitEnabled)
					{
					return;
					}
				//Instantiate shorter variables
				double canvasWidth = ImageCanvas.imageWidth2 - 1; //Canvas is 0-based
				double canvasHeight = ImageCanvas.imageHeight2 - 1; //Canvas is 0-based
				int maxWidth = MainWindow.imageCanvas.getWidth();
				int maxHeight = MainWindow.imageCanvas.getHeight();
				
				//Ratio = divide
				//Internal size = original image size
				double internalWidth;
				double internalHeight;
				
				//Pixel range to scan
				int start_x = 0;
				int stop_x = (int) canvasWidth;
				int start_y = 0;
				int stop_y = (int) canvasHeight;
				
				if (MainWindow.imageCanvas.orientation <= 4)
					{
					internalWidth = canvasWidth + 1.0; //Raster width range in pixels is inclusive (want pixel count) 
					internalHeight = canvasHeight + 1.0; //Raster width range in pixels is inclusive (want pixel count)
					}
				else
					{
					internalWidth = canvasHeight + 1.0; //Raster width range in pixels is inclusive (want pixel count)
					internalHeight = canvasWidth + 1.0; //Raster width range in pixels is inclusive (want pixel count)
					stop_x = (int) canvasHeight;
					stop_y = (int) canvasWidth;
					}

				//Only part of the image is visible: map the scroll position to image pixels
				if (ImageCanvas.imageWidth > maxWidth)
					{
					// internalWidth / ImageCanvas.imageWidth converts panel pixels to image
					// pixels.
					start_x = (int) (AstroPixelProcessor.horizontalScrollBar.getValue() * (internalWidth / ImageCanvas.imageWidth));
					stop_x = (int) (start_x + (maxWidth * (internalWidth / ImageCanvas.imageWidth)));
					}
				if (ImageCanvas.imageHeight > maxHeight)
					{
					start_y = (int) (AstroPixelProcessor.verticalScrollBar.getValue() * (internalHeight / ImageCanvas.imageHeight));
					stop_y = (int) (start_y + (maxHeight * (internalHeight / ImageCanvas.imageHeight)));
					}

				//Find proper coordinates for the current orientation
				if (MainWindow.imageCanvas.orientation != 1)
					{
					//Flip x
					if (MainWindow.imageCanvas.orientation == 2)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						
						start_x = (int) canvasWidth - stop_x;
						stop_x = (int) canvasWidth - temp_x1;
						}
					//Flip x and y
					else if (MainWindow.imageCanvas.orientation == 3)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						int temp_y1 = start_y;
						
						start_x = (int) canvasWidth - stop_x;
						stop_x = (int) canvasWidth - temp_x1;
						start_y = (int) canvasHeight - stop_y;
						stop_y = (int) canvasHeight - temp_y1;
						}
					//Flip y
					else if (MainWindow.imageCanvas.orientation == 4)
						{
						//Get original location before overwriting
						int temp_y1 = start_y;
						
						start_y = (int) canvasHeight - stop_y;
						stop_y = (int) canvasHeight - temp_y1;
						}
					//Swap x and y
					else if (MainWindow.imageCanvas.orientation == 5)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						int flipped_x1 = (int) canvasHeight - stop_x;
						int flipped_x2 = (int) canvasHeight - temp_x1;

						start_x = start_y;
						stop_x = stop_y;
						start_y = (int) canvasHeight - flipped_x2;
						stop_y = (int) canvasHeight - flipped_x1;
						}
					//Swap x and y, flipping the new y
					else if (MainWindow.imageCanvas.orientation == 6)
						{
						//Get original location before overwriting
						int temp_x1 = start_x;
						int temp_x2 = stop_x;

						start_x = start_y;
						stop_x = stop_y;
						start_y = (int) canvasHeight - temp_x2;
						stop_y = (int) canvasHeight - temp_x1;
						}
					//Swap x and y, flipping both
					else if (MainWindow.imageCanvas.orientation == 7)
						{
						//Get original location before overwriting
						int temp_y1 = start_y;
						int temp_y2 = stop_y;
						int temp_x1 = start_x;
						int temp_x2 = stop_x;
						
						start_x = (int) canvasWidth - temp_y2;
						stop_x = (int) canvasWidth - temp_y1;
						start_y = (int) canvasHeight - temp_x2;
						stop_y = (int) canvasHeight - temp_x1;
						}
					//Swap x and y, flipping the new x
					else if (MainWindow.imageCanvas.orientation == 8)
						{
						//Get original location before overwriting
						int temp_y1 = start_y;
						int temp_y2 = stop_y;
						
						start_y = start_x;
						stop_y = stop_x;
						start_x = (int) canvasWidth - temp_y2;
						stop_x = (int) canvasWidth - temp_y1;
						}
					}

				//Keep in bounds
				if (start_x < 0)
					{
					start_x = 0;
					}
				if (start_y < 0)
					{
					start_y = 0;
					}
				if (stop_x > canvasWidth)
					{
					stop_x = (int) canvasWidth;
					}
				if (stop_y > canvasHeight)
					{
					stop_y = (int) canvasHeight;
					}

				//Crop to the visible area
				x1 = start_x;
				y1 = start_y;
				x2 = stop_x;
				y2 = stop_y;
				currentImage = ImageCanvas.image.getSubimage(x1, 
					y1, 
					x2 - x1, 
					y2 - y1);
				}

			}
		else
			{
			if (ImagePanel.displayImage == null)
				{
				return;
				}
		
			//Get original image dimensions
			int displayWidth = ImagePanel.displayImage.getWidth();
			int displayHeight = ImagePanel.displayImage.getHeight();
			
			//Calculate the visible rectangle directly based on viewport origin, size, and base zoom level.
			//Need to calculate row and columns directly from x and y values: start_x, start_y, stop_x, stop_y
	
			int visibleWidth = (int) Math.round(AstroPixelProcessor.imageScrollPane.getViewport().getSize().getWidth());
			int visibleHeight = (int) Math.round(AstroPixelProcessor.imageScrollPane.getViewport().getSize().getHeight());
			
			//Find pixel range of displayed area (in case only part is shown)
			//Ratio = divide !
			//Ratio of external size (displayed image size) / internal size (original image size) 
			double xRatio = displayWidth / (double) ImagePanel.imageWidth;
			double yRatio = displayHeight / (double) ImagePanel.imageHeight;
			
			
			int start_x = 0;
			int stop_x = displayWidth;
			int start_y = 0;
			int stop_y = displayHeight;
			
			if (ImagePanel.imageWidth > visibleWidth)
				{
				start_x = (int) (AstroPixelProcessor.horizontalScrollBar.getValue() * xRatio);
				stop_x = (int) (start_x + (visibleWidth * xRatio));
				}
			if (ImagePanel.imageHeight > visibleHeight)
				{
				start_y = (int) (AstroPixelProcessor.verticalScrollBar.getValue() * yRatio);
				stop_y = (int) (start_y + (visibleHeight * yRatio));
				}
	
			//Keep in bounds
			if (stop_x > displayWidth)
				{
				stop_x = displayWidth;
				}
			if (stop_y > displayHeight)
				{
				stop_y = displayHeight;
				}
				
			//Crop to the visible area
			x1 = start_x;
			y1 = start_y;
			x2 = stop_x;
			y2 = stop_y;
			currentImage = ImagePanel.displayImage.getSubimage(x1, 
				y1, 
				x2 - x1, 
				y2 - y1);
			}
	
		//Did we get an image to build a histogram from?
		if (currentImage == null || Thread.currentThread().isInterrupted())
			{
			return;
			}
		
		//Extract source image information
		ColorModel cm = currentImage.getColorModel();
		WritableRaster raster = currentImage.getRaster();
		int pixelSize = cm.getPixelSize();
		int noBands = cm.getNumColorComponents();
		//Assume sample size is the same for all bands
		int bitDepth = pixelSize/noBands;
	  
	    //Determine number of input image histogram bins
	    double noInputBins;
	    //Integer data types
		if (raster.getDataBuffer().getDataType() <= 3)
			{
			noInputBins = Math.pow(2, bitDepth) - 1;
			}
		//TYPE_FLOAT or TYPE_DOUBLE
		else
			{
			// For float data the scale is the largest sample of imageData, as the stretch controls
			// take it; it is cached in imageData[23], so the image is read only once.
			noInputBins = Statistics.maxImageValue(PreviewFilter.imageData);
			}
		
		//Set default maximum (if no points in either running datasets) bin value variable to get yAxis range
	    double maxBin = 0; 
	
		//All formats will be scaled down by same amount to fit this fixed number of bins
		float bin_width = (float) noInputBins / noBins;
	
		//Number of bands in the raster
		int noBands2 = raster.getNumBands();
		
		//Get image width and height in pixels
		int width = currentImage.getWidth();
		int height = currentImage.getHeight();
		
		//Reuse the sample buffer while the width stays the same
		if (sampleBuffer == null || sampleBuffer.length != width)
			{
			sampleBuffer = new float[width];
			}
	
		//Initialize dataset
		DefaultTableXYDataset dataset = new DefaultTableXYDataset();
	
		//Are we splitting out bands or not (currently by this index value not by name)
		if (MainWindow.colorsCheckBox.isSelected() == true)
			{
			//Loop per band (0=R, 1=G, 2=B, for 3 bands)
			for (int bandID=0;bandID<noBands2;bandID++)
				{
				//Instantiate series
				String seriesName = null;
				// One band is named gray, three bands R/G/B, and any other count uses the band
				// index. The chart colours are chosen by these names.
				if (noBands2 == 1)
					{
					seriesName = graySeries;
					}
				else if (noBands2 == 3 & bandID == 0)
					{
					seriesName = redSeries;
					}
				else if (noBands2 == 3 & bandID == 1)
					{
					seriesName = greenSeries;
					}
				else if (noBands2 == 3 & bandID == 2)
					{
					seriesName = blueSeries;
					}
				//Index (if different color model) or higher noBands
				else
					{
					seriesName = Integer.toString(bandID);
					}
	
				//Add field first
				XYSeries serieS = new XYSeries(seriesName, false, false);
				
				//Loop to find pixel counts for each bin in the histogram, one row at a time
				for (int bandY = 0;bandY<height;bandY++)
					{
					// Checked once per row so cancelling takes effect quickly on large crops.
					if (Thread.currentThread().isInterrupted())
						{
						return;
						}
					
					//Read one row of this band into the reused buffer
					raster.getSamples(0, bandY, x2-x1, 1, bandID, sampleBuffer);
					
					//Fill bins
					for (int bandX = 0;bandX<width;bandX++)
						{
						//Find bin number
						int bin = (int)(sampleBuffer[bandX]/bin_width);
						//Add 1 to bin
						if (bin >= noBins)
							{
							histogramBins[noBins - 1]++;								
							}
						else
							{
							histogramBins[bin]++;
							}
						}
					}
	
				//Find highest bin value and add values to data series
				//First and last 2 bins = low and high boundary data = not counted in distribution (they just ensure nothing is lost)
				if (!MainWindow.logCheckBox.isSelected()) //Lin
					{
					double binX = 1.0;
					serieS.add(binX, histogramBins[(int)binX - 1]);
					serieS.add(binX + 1, histogramBins[(int)binX - 1 + 1]);

					//Last 2 bins
					binX = upperRangeValue;
					serieS.add(binX, histogramBins[(int)binX - 1]);
					serieS.add(binX + 1, histogramBins[(int)binX]);
	
					//All middle values
					for (int jj = start; jj < stop; jj++)
						{
						int binValue = histogramBins[jj];
						serieS.add(jj + 1, binValue);
						if (binValue > maxBin)
							{
							maxBin = binValue;
							}
						}
					}
				else //Log
					{
					double binX = 1.0;
					// Math.log of an empty bin is negative infinity.
					serieS.add(binX, Math.log(histogramBins[(int)binX - 1]));
					serieS.add(binX + 1, Math.log(histogramBins[(int)binX - 1 + 1])); 

					//Last 2 bins
					binX = upperRangeValue;
					serieS.add(binX, Math.log(histogramBins[(int)binX - 1]));
					serieS.add(binX + 1, Math.log(histogramBins[(int)binX])); 
	
					//All middle values
					for (int jj = start; jj < stop; jj++)
						{
						double binValue = Math.log(histogramBins[jj]);
						serieS.add(jj + 1, binValue);
						if (binValue > maxBin)
							{
							maxBin = binValue;
							}
						}
					}

				//Add to original dataset
				dataset.addSeries(serieS);
				}
			}
		else
			{
			//Instantiate series
			String seriesName = allSeries;
			
			//Add field first
			XYSeries serieS = new XYSeries(seriesName, false, false);
			
			//Loop to find pixel counts for each bin in the histogram, all bands into the same bins
			for (int bandID = 0;bandID<noBands2;bandID++)
				{
				for (int bandY = 0;bandY<height;bandY++)
					{
					if (Thread.currentThread().isInterrupted())
						{
						return;
						}
					
					//Read one row of this band into the reused buffer
					raster.getSamples(0, bandY, x2-x1, 1, bandID, sampleBuffer);

					//Fill bins
					for (int bandX = 0;bandX<width;bandX++)
						{
						//Find bin number
						int bin = (int)(sampleBuffer[bandX]/bin_width);
						//Add 1 to bin
						if (bin >= noBins)
							{
							histogramBins[noBins - 1]++;								
							}
						else
							{
							histogramBins[bin]++;
							}
						}
					}
				}
	
			//Find highest bin number and add values to data series
			//First and last 2 bins = low and high boundary data = not counted in distribution (they just ensure nothing is lost)
			if (!MainWindow.logCheckBox.isSelected()) //Lin
				{
				double binX = 1.0;
				serieS.add(binX, histogramBins[(int)binX - 1]);
				serieS.add(binX + 1, histogramBins[(int)binX - 1 + 1]); 

				//Last 2 bins
				binX = upperRangeValue;
				serieS.add(binX, histogramBins[(int)binX - 1]);
				serieS.add(binX + 1, histogramBins[(int)binX]); 
	
				//All middle values
				for (int jj = start; jj < stop; jj++)
					{
					int binValue = histogramBins[jj];
					serieS.add(jj + 1, binValue); 
					if (binValue > maxBin)
						{
						maxBin = binValue;
						}
					}
				}
			else //Log
				{
				double binX = 1.0;
				serieS.add(binX, Math.log(histogramBins[(int)binX - 1]));
				serieS.add(binX + 1, Math.log(histogramBins[(int)binX - 1 + 1])); 

				//Last 2 bins
				binX = upperRangeValue;
				serieS.add(binX, Math.log(histogramBins[(int)binX - 1]));
				serieS.add(binX + 1, Math.log(histogramBins[(int)binX])); 
	
				//All middle values
				for (int jj = start; jj < stop; jj++)
					{
					double binValue = Math.log(histogramBins[jj]);
					serieS.add(jj + 1, binValue); 
					if (binValue > maxBin)
						{
						maxBin = binValue;
						}
					}
				}
	
	
			//Add to original dataset
			dataset.addSeries(serieS);
			}
	
			
		//Make histogram chart
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
						
		//Reset for new image
		JFreeChart chart = ChartFactory.createXYBarChart(null, null, false, null, dataset, 
			PlotOrientation.VERTICAL, false, false, false);

		XYPlot thePlot = chart.getXYPlot();

		//Make bars look like bars
		((XYBarRenderer)thePlot.getRenderer()).setShadowVisible(false);

		int noSeries = thePlot.getSeriesCount();
		for (int ii = 0; ii < noSeries; ii++)
			{
			//Set color per series
			String keyStr = thePlot.getDataset().getSeriesKey(ii).toString();
			if (keyStr.equals(graySeries))
				{
					thePlot.getRenderer().setSeriesPaint(ii, new Color(200, 200, 200));
				}
			else if (keyStr.equals(redSeries))
				{
					thePlot.getRenderer().setSeriesPaint(ii, new Color(255, 0, 0, 90));
				}
			else if (keyStr.equals(greenSeries))
				{
					thePlot.getRenderer().setSeriesPaint(ii, new Color(0, 255, 0, 120));
				}
			else if (keyStr.equals(blueSeries))
				{
					thePlot.getRenderer().setSeriesPaint(ii, new Color(0, 0, 255, 255));
				}
			else if (keyStr.equals(allSeries))
				{
					thePlot.getRenderer().setSeriesPaint(ii, new Color(200, 200, 200));
				}
			}
					thePlot.setBackgroundPaint(new Color(125, 125, 125, 50));
					thePlot.setDomainGridlinesVisible(true);
					thePlot.setRangeGridlinesVisible(true);

					ValueAxis yAxis = null;
					ValueAxis xAxis = null;

					chart.setBackgroundPaint(Color.BLACK);
					yAxis = thePlot.getRangeAxis();
					//Set max to the highest middle bin, kept above zero
					yAxis.setRange(0.0, Math.max(maxBin, 1.0));
					yAxis.setVisible(true);
					yAxis.setAxisLinePaint(Color.WHITE);
					yAxis.setTickLabelsVisible(false);
					yAxis.setTickMarksVisible(true);

					xAxis = thePlot.getDomainAxis();
					// Fits the plotted x positions 1..100.
					xAxis.setRange(0.0, 100);
					xAxis.setVisible(true);
					xAxis.setAxisLinePaint(Color.WHITE);
					xAxis.setTickLabelsVisible(false);
					xAxis.setTickMarksVisible(true);
	
					//Plot it on the event thread
					final JFreeChart chart2 = chart;
					// Swing components must be touched only on the event thread; the chart itself
					// was built on this worker thread.
					SwingUtilities.invokeLater((new Runnable() {
						@Override
						public void run()
							{
							// Checked when the result arrives, so a histogram finished after being
							// disabled is dropped.
							if (!MainWindow.histogramDisabled)
								{
								ChartPanel chartPanel2 = new ChartPanel(chart2);
								chartPanel2.getPopupMenu().removeAll(); //Remove properties option
								chartPanel2.setDomainZoomable(false);
								chartPanel2.setRangeZoomable(false);
	
								//Fixed size
								chartPanel2.setPreferredSize(new Dimension(HistogramTask.histogramWidth, HistogramTask.histogramHeight));	

								// The panel is rebuilt on each update, with the controls in row 0
								// and the new chart in row 1.
								MainWindow.histogramPanel.removeAll();
								GridBagLayout gblColorTab = new GridBagLayout();
								MainWindow.histogramPanel.setLayout(gblColorTab);
								GridBagConstraints currentCellColorTab = new GridBagConstraints();
								
								//Row 1
								currentCellColorTab.fill = GridBagConstraints.HORIZONTAL;
								currentCellColorTab.gridx = 0;
								currentCellColorTab.gridy = 0;
								MainWindow.histogramPanel.add(MainWindow.histogramOptionsPanel, currentCellColorTab);
								GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
								
								//Row 2 = histogram
								gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
								gridBagConstraints1.gridx = 0;
								gridBagConstraints1.gridy = 1;
								MainWindow.histogramPanel.add(chartPanel2, gridBagConstraints1);
	
								//First histogram: put the panel in place
								if (!MainWindow.histogramShown)
									{
									MainWindow.histogramShown = true;
									MainWindow.histogramUpdating = false;
	
									MainWindow.statusPanel.removeAll();
									
									GridBagConstraints currentCell3 = new GridBagConstraints();
									currentCell3.gridx = 0;
									currentCell3.gridy = 0;
									MainWindow.statusPanel.add(MainWindow.statusContent, currentCell3);
									
									AstroPixelProcessor.histogramContainer.removeAll();
									AstroPixelProcessor.histogramContainer.add(MainWindow.histogramPanel);
									}
								else
									{
									MainWindow.histogramUpdating = false;
									}
								}
							}
						}));
		}
	
}
