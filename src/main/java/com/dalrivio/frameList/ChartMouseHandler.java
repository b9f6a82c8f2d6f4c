/*
 * Handles clicks and mouse movement on the per-frame analysis chart. chartMouseMoved snaps the
 * shared x and y crosshairs of owner.analysis to the nearest frame position and the closest ticked
 * series value. When the pointer leaves the axes it sets both to NaN instead, and
 * chartMouseClicked reads those crosshairs afterwards. While the analysis is not ready, a click
 * restarts the chart worker and opens a context menu for the frame under the crosshair. Once it is
 * ready, a click makes that frame the viewed frame across the frame table, the list, its scroll
 * position and the chart shading. Both handlers read and write static state in MainWindow and
 * AstroPixelProcessor.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.tools.StringUtils;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Mouse listener for the per-frame analysis chart. The chart's x axis is 1-based: the n-th light
 * frame sits at x = n. owner.chartRow gives that frame's 0-based row of frameTable and the grid.
 */
class ChartMouseHandler implements ChartMouseListener {
	
	/**
	 * Renderer that receives the shaded band and mark label a click adds; chartMouseMoved puts its
	 * hover label on the plot's renderer instead.
	 */
	final XYLineAndShapeRenderer chart;
	final ResultsChartWorker owner;
	
	ChartMouseHandler(ResultsChartWorker worker, XYLineAndShapeRenderer chart) { this.chart = chart; this.owner = Objects.requireNonNull(worker); }
	
	public void chartMouseClicked(ChartMouseEvent e) {
		// Not ready: a left, middle or right click restarts the chart worker and may open a
		// context menu, and the selection code below runs only once the analysis is ready.
		if (!owner.analysis.ready) {
			if ((SwingUtilities.isRightMouseButton(e.getTrigger()) ||
				SwingUtilities.isLeftMouseButton(e.getTrigger()) ||
				SwingUtilities.isMiddleMouseButton(e.getTrigger()))) {
				if (owner.analysis.chartData != null) {
					// A running worker is cancelled before it is replaced, so only the newest
					// chart worker is left running.
					if (!owner.analysis.chartData.isDone()) owner.analysis.chartData.cancel(true);
					owner.analysis.chartData = null;
				}
				owner.analysis.chartData = new ResultsChartWorker(owner.analysis);
				owner.analysis.chartData.execute();
				// The menu opens only when the crosshair sits on a frame position from 1 to
				// chartMode and that position maps to a frameTable row; a NaN crosshair fails
				// every comparison and skips it.
				if (owner.analysis.xCrosshair.getValue() >= 1 &&
					owner.analysis.xCrosshair.getValue() <= owner.analysis.chartMode &&
					owner.chartRow(owner.analysis.xCrosshair.getValue()) >= 0 &&
					owner.chartRow(owner.analysis.xCrosshair.getValue()) < MainWindow.frameTable.length) {
					final int index = owner.chartRow(owner.analysis.xCrosshair.getValue());
					// Single entry mapping the row index to the row's current flag from column 0,
					// which the menu's select and deselect items overwrite.
					final Map map = new LinkedHashMap<>();
					map.put(index, ((Boolean)MainWindow.frameTable[index][0]).booleanValue());
					final Rectangle2D rect = AstroPixelProcessor.chartPanel.getScreenDataArea();
					final XYPlot plot = (XYPlot)AstroPixelProcessor.chartPanel.getChart().getPlot();
					final ValueAxis yAxis = plot.getRangeAxis();
					// Converts the snapped crosshair point back to screen pixels so the menu opens
					// 10 pixels right of and below the highlighted point rather than where the
					// click landed.
					final int x = (int)plot.getDomainAxis().valueToJava2D(owner.analysis.xCrosshair.getValue(), rect, RectangleEdge.BOTTOM);
					final int y = (int)yAxis.valueToJava2D(owner.analysis.yCrosshair.getValue(), rect, RectangleEdge.LEFT);
					// FrameContextMenu takes the 1-based frame number and subtracts 1 itself.
					final FrameContextMenu menu = new FrameContextMenu(index + 1, map);
					menu.show(e.getTrigger().getComponent(), x + 10, y + 10);
				}
			}
			return;
		}
		// A crosshair outside 1 to chartMode, including NaN after the pointer left the axes, makes
		// the click do nothing.
		if (!(owner.analysis.xCrosshair.getValue() >= 1 &&
			owner.analysis.xCrosshair.getValue() <= owner.analysis.chartMode)) return;
		MainWindow.selectedRow = owner.chartRow(owner.analysis.xCrosshair.getValue());
		// chartRow can give a row outside frameTable, in which case the viewer, table and chart
		// are left untouched.
		if (MainWindow.selectedRow < 0 || MainWindow.selectedRow >= MainWindow.frameTable.length) return;
		MainWindow.resetViewer();
		MainWindow.selectedFrameIndex = MainWindow.selectedRow;
		MainWindow.selectedFile = (File)MainWindow.frameTable[MainWindow.selectedRow][2];
		MainWindow.selectedFile = (File)MainWindow.frameTable[MainWindow.selectedRow][2];
		MainWindow.previewDirty = true;
		MainWindow.frameList.clearSelection();
		// Clears the flag in column 1 of every selectionState row, then sets it for the selected
		// row, so exactly one row ends up flagged; selectionState is indexed by the same row index
		// as frameTable.
		if (MainWindow.selectionState != null) {
			for (Object[] obj : MainWindow.selectionState) if ((Boolean)obj[1]) obj[1] = false;
			MainWindow.selectionState[MainWindow.selectedFrameIndex][1] = true;
		}
		MainWindow.frameList.setRowSelectionInterval(MainWindow.selectedFrameIndex, MainWindow.selectedFrameIndex);
		// Strips the " VIEW" marker from the first row that carries it, keeping the text before
		// it, so "M31 VIEW" becomes "M31"; the loop stops at that row.
		for (int i = 0; i < MainWindow.frameTable.length; i++) {
			if (((String)MainWindow.frameTable[i][13]).contains(" VIEW")) {
				final int idx = ((String)MainWindow.frameTable[i][13]).indexOf(" VIEW");
				final String s = ((String)MainWindow.frameTable[i][13]).substring(0, idx);
				MainWindow.frameTable[i][13] = s;
				break;
			}
		}
		// Marks every row whose file is the same object as selectedFile; the comparison is by
		// reference, and the selected row always matches because selectedFile was taken from it.
		for (int i = 0; i < MainWindow.frameTable.length; i++) {
			if (MainWindow.selectedFile == (File)MainWindow.frameTable[i][2]) {
				MainWindow.frameTable[i][13] = MainWindow.frameTable[i][13] + " VIEW";
			}
		}
		MainWindow.frameList.refreshTable();
		// scroll the frame list so that the selected row comes into view
		final int rowCount = MainWindow.frameTable.length;
		// Moves the bar in proportion to the row, plus a small extra share of row/rowCount. For
		// example, maximum 1000, extent 200, 10 rows and row 5 give 800 * (5 + 0.5) / 10 = 440.
		// rowCount is at least 1 here because selectedRow passed the bounds check.
		final int barValue = Math.round((AstroPixelProcessor.scrollPane.getVerticalScrollBar().getModel().getMaximum()
				- AstroPixelProcessor.scrollPane.getVerticalScrollBar().getModel().getExtent()) *
				(MainWindow.selectedRow + (float)MainWindow.selectedRow/rowCount)/rowCount);
		AstroPixelProcessor.scrollPane.getVerticalScrollBar().setValue(barValue);
		if (MainWindow.selectedFrameIndex < 0 || MainWindow.selectedFrameIndex >= MainWindow.frameTable.length) return;
		// Shades a band one unit wide centred on the frame's chart position. For example, position 5
		// gives x 4.5 to 5.5, with the label at x 5.
		final int idx = (int)Math.round(owner.analysis.xCrosshair.getValue());
		final double idx1 = idx - 0.50;
		final double idx2 = idx + 0.50;
		final double val = (idx1 + idx2)/2;
		// The previous band and label are removed first, so only the most recently clicked frame
		// is shaded.
		if (owner.analysis.boxAnnotation != null) {
			chart.removeAnnotation(owner.analysis.boxAnnotation);
			owner.analysis.boxAnnotation = null;
		}
		// The band runs from y 0 to 1.5 in data units behind the series, and the mark text sits at
		// its centre x and y 0.45.
		owner.analysis.boxAnnotation = new XYBoxAnnotation(idx1, 0.0, idx2, 1.5, null, null, ResultsGraphDialog.SHADE_DARK_ALPHA);
		chart.addAnnotation(owner.analysis.boxAnnotation, Layer.BACKGROUND);
		if (owner.analysis.secondaryLabel != null) {
			chart.removeAnnotation(owner.analysis.secondaryLabel);
			owner.analysis.secondaryLabel = null;
		}
		owner.analysis.secondaryLabel = new XYTextAnnotation(MainWindow.imageViewerMarkShort, val, 0.45);
		owner.analysis.secondaryLabel.setFont(AstroPixelProcessor.labelFont);
		owner.analysis.secondaryLabel.setPaint(ResultsGraphDialog.WHITE_TWO);
		chart.addAnnotation(owner.analysis.secondaryLabel);
	}
	
	public void chartMouseMoved(ChartMouseEvent e) {
		final Rectangle2D rect = AstroPixelProcessor.chartPanel.getScreenDataArea();
		final XYPlot plot = (XYPlot)e.getChart().getPlot();
		final ValueAxis yAxis = plot.getRangeAxis();
		// Pixel to data conversion against the screen data area; a pointer above or below the y
		// range, or left or right of the x range, clears both crosshairs to NaN and removes the
		// hover label.
		final double yMouse = yAxis.java2DToValue(e.getTrigger().getY(), rect, RectangleEdge.LEFT);
		if (!yAxis.getRange().contains(yMouse)) {
			owner.analysis.xCrosshair.setValue(Double.NaN);
			owner.analysis.yCrosshair.setValue(Double.NaN);
			if (owner.analysis.labelAnnotation != null) {
				plot.getRenderer().removeAnnotation(owner.analysis.labelAnnotation);
				owner.analysis.labelAnnotation = null;
			}
		} else {
			final ValueAxis xAxis = plot.getDomainAxis();
			final double xMouse = xAxis.java2DToValue(e.getTrigger().getX(), rect, RectangleEdge.BOTTOM);
			if (!xAxis.getRange().contains(xMouse)) {
				owner.analysis.xCrosshair.setValue(Double.NaN);
				owner.analysis.yCrosshair.setValue(Double.NaN);
				if (owner.analysis.labelAnnotation != null) {
					plot.getRenderer().removeAnnotation(owner.analysis.labelAnnotation);
					owner.analysis.labelAnnotation = null;
				}
			} else {
				// delta starts at the largest double so the first ticked series always replaces
				// the mouse y; a later series wins only if strictly closer, and with no box ticked
				// the crosshair keeps the mouse y.
				double delta = Double.MAX_VALUE;
				// Rounds to the nearest frame position and converts it to a 0-based item index, so
				// xMouse 4.6 rounds to 5, gives index 4, and the crosshair later goes to x 5.
				// Outside 0 to chartMode - 1 the method returns and leaves the crosshairs as they
				// were.
				final int index = (int)(Math.round(xMouse) - 1);
				if (index < 0 || index >= owner.analysis.chartMode) return;
				// snap the crosshair to the nearest visible series value
				double yValue = yMouse;
				if (owner.analysis.meanBox.isSelected()) {
					// Each ticked box reads one series' value at this index, finding that series'
					// position in the collection by its key.
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.primarySeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.sigmaBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.meanSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.skewBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.sigmaSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.kurtosisBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.skewSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.medianBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.kurtosisSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.minBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.medianSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.maxBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.minSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.residualBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.maxSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				if (owner.analysis.fitBox.isSelected()) {
					final double value = plot.getDataset().getYValue(owner.analysis.seriesCollection.getSeriesIndex(owner.analysis.residualSeries.getKey()), index);
					if (Math.abs(value - yMouse) < delta) {
						delta = Math.abs(value - yMouse);
						yValue = value;
					}
				}
				owner.analysis.xCrosshair.setValue(index + 1);
				owner.analysis.yCrosshair.setValue(yValue);
				// Only one hover label exists at a time.
				if (owner.analysis.labelAnnotation != null) {
					plot.getRenderer().removeAnnotation(owner.analysis.labelAnnotation);
					owner.analysis.labelAnnotation = null;
				}
				final double textX = index + 1;
				final double textY = yValue;
				final String s = index + 1 + " - " + AstroPixelProcessor.valueFormat.format(textY);
				// Padding derived from the label length; because the text is centred on the point,
				// padding on one side pushes the visible text to the other.
				final String spaceFill = StringUtils.padLeft("", s.length() + 4);
				String annotationLabel;
				// Positions in the left half pad on the left, so the text lies right of the point,
				// and the rest pad on the right. With chartMode 9 the midpoint is 5, so positions
				// 1 to 4 read rightwards and 5 to 9 leftwards.
				if (textX < (((double)owner.analysis.chartMode + 1)/2)) {
					annotationLabel = spaceFill + s;
				} else {
					annotationLabel = s + spaceFill;
				}
				// Fixed at y 1.05, above the series, at the snapped frame position.
				owner.analysis.labelAnnotation = new XYTextAnnotation(annotationLabel, textX, 1.05);
				owner.analysis.labelAnnotation.setFont(AstroPixelProcessor.annotationFont);
				// Alpha 0 makes the label background transparent.
				owner.analysis.labelAnnotation.setBackgroundPaint(new Color(100, 100, 100, 0));
				owner.analysis.labelAnnotation.setPaint(new Color(240, 240, 240));
				owner.analysis.labelAnnotation.setOutlineVisible(false);
				owner.analysis.labelAnnotation.setTextAnchor(TextAnchor.CENTER);
				plot.getRenderer().addAnnotation(owner.analysis.labelAnnotation);
			}
		}
	}
	
}
