/*
 * Rebuilds the auxiliary area beside the image viewer, then refreshes the viewer. When
 * PreviewFilter.components has entries at indexes 34 and 35, those two ChartPanels are stored in
 * ViewerCharts and stacked under auxContent in a GroupLayout on chartContainer, which becomes
 * auxContainer's only child. Otherwise auxContainer gets a single component. Both paths validate
 * and repaint the containers, then refresh either the OpenGL canvas or the Swing image panel,
 * docked or detached. In docked mode it finally records the split pane's width, divider location
 * and ratio, the values DividerRestoreTask reads back.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.BorderLayout;

import javax.swing.GroupLayout;

import org.jfree.chart.ChartPanel;

class ChartLayoutTask implements Runnable {
    ChartLayoutTask() { }
    @Override public void run() {
        // The chart layout needs the array and both slots to be non-null; if any is null, the
        // fallback branch runs. The casts throw ClassCastException if a slot holds anything other
        // than a ChartPanel.
        if ((PreviewFilter.components != null) && (PreviewFilter.components[34] != null) && (PreviewFilter.components[35] != null)) {
            ViewerCharts.upperChart = (ChartPanel)PreviewFilter.components[34];
            ViewerCharts.lowerChart = (ChartPanel)PreviewFilter.components[35];

            // Cleared before the new GroupLayout is attached, so components from an earlier run
            // are not left behind in the container.
            AstroPixelProcessor.chartContainer.removeAll();
            int totalHeight = AstroPixelProcessor.auxPanel.getHeight();
            // Heights are split from auxPanel's current height by float division, then truncated.
            // For 500 pixels: 500 / 2.5 = 200, so the upper chart gets 230, the lower chart 170
            // and auxContent the remaining 100.
            int westHeight = (int)((totalHeight / 2.500f) + 30f);
            int eastHeight = (int)((totalHeight / 2.500f) - 30f);
            // Taking auxContent's height as the remainder makes the three preferred heights add up
            // to exactly totalHeight, even after truncation.
            int centerHeight = totalHeight - westHeight - eastHeight;

            ViewerCharts.layout = new GroupLayout(AstroPixelProcessor.chartContainer);

            // One parallel group puts all three components in a single column. Each prefers
            // auxPanel's width and may grow to Short.MAX_VALUE.
            ViewerCharts.layout.setHorizontalGroup(ViewerCharts.layout.createSequentialGroup()
                         .addGroup(ViewerCharts.layout.createParallelGroup()
                                   .addComponent(AstroPixelProcessor.auxContent,
                                                                     GroupLayout.DEFAULT_SIZE,
                                                                     AstroPixelProcessor.auxPanel.getWidth(),
                                                                     Short.MAX_VALUE)
                                   .addComponent(ViewerCharts.upperChart, GroupLayout.DEFAULT_SIZE,
                                                                    AstroPixelProcessor.auxPanel.getWidth(),
                                                                    Short.MAX_VALUE)
                                   .addComponent(ViewerCharts.lowerChart, GroupLayout.DEFAULT_SIZE,
                                                                    AstroPixelProcessor.auxPanel.getWidth(),
                                                                    Short.MAX_VALUE)));
            // From top to bottom: auxContent, upper chart, lower chart. Each gets its computed
            // preferred height and may grow.
            ViewerCharts.layout.setVerticalGroup(ViewerCharts.layout.createSequentialGroup()
                       .addComponent(AstroPixelProcessor.auxContent,
                                                         GroupLayout.DEFAULT_SIZE,
                                                         centerHeight, Short.MAX_VALUE)
                       .addComponent(ViewerCharts.upperChart, GroupLayout.DEFAULT_SIZE,
                                                         westHeight, Short.MAX_VALUE)
                       .addComponent(ViewerCharts.lowerChart,
                                                         GroupLayout.DEFAULT_SIZE, eastHeight,
                                                         Short.MAX_VALUE));
            AstroPixelProcessor.chartContainer.setLayout(ViewerCharts.layout);
            AstroPixelProcessor.auxContainer.removeAll();
            AstroPixelProcessor.auxContainer.add(AstroPixelProcessor.chartContainer, BorderLayout.CENTER);
            // Each container is validated before it is repainted, so the repaint uses the new
            // layout.
            AstroPixelProcessor.chartContainer.validate();
            AstroPixelProcessor.chartContainer.repaint();
            AstroPixelProcessor.mainPanel.validate();
            AstroPixelProcessor.mainPanel.repaint();
            // A GL refresh needs the OpenGL viewer; otherwise the Swing
            // imagePanel is relaid out. With the viewer in its own window, that window's canvas or
            // panel is refreshed instead of imageCanvas.
            if (AstroPixelProcessor.imageViewerDetached) {
                if (AstroPixelProcessor.openGlViewerActive) {
                    AstroPixelProcessor.alternateGlPanel.validate();
                    AstroPixelProcessor.alternateGlPanel.repaint();
                    MainWindow.imageViewerCanvas.updateLayout();
                    MainWindow.imageViewerCanvas.display();
                } else {
                    AstroPixelProcessor.alternatePanel.validate();
                    AstroPixelProcessor.alternatePanel.repaint();
                    MainWindow.imagePanel.updateLayout(true);
                }
            } else {
                if (AstroPixelProcessor.openGlViewerActive) {
                    MainWindow.imageCanvas.updateViewport();
                    MainWindow.imageCanvas.display();
                } else {
                    MainWindow.imagePanel.updateLayout(true);
                }
            }
        } else {
            // With no charts, auxContainer shows auxContent when showAuxContent is set. Otherwise
            // it shows customAuxComponent if there is one, else defaultAuxComponent.
            if (AstroPixelProcessor.showAuxContent) {
                AstroPixelProcessor.auxContainer.removeAll();
                AstroPixelProcessor.auxContainer.add(AstroPixelProcessor.auxContent, BorderLayout.CENTER);
            } else {
                AstroPixelProcessor.auxContainer.removeAll();
                if (AstroPixelProcessor.customAuxComponent != null) {
                    AstroPixelProcessor.auxContainer.add(AstroPixelProcessor.customAuxComponent, BorderLayout.CENTER);
                } else {
                    AstroPixelProcessor.auxContainer.add(AstroPixelProcessor.defaultAuxComponent, BorderLayout.CENTER);
                }
            }
            AstroPixelProcessor.chartContainer.validate();
            AstroPixelProcessor.chartContainer.repaint();
            AstroPixelProcessor.mainPanel.validate();
            AstroPixelProcessor.mainPanel.repaint();
            // This is the same viewer refresh as in the chart branch, chosen by the detached and
            // OpenGL flags.
            if (AstroPixelProcessor.imageViewerDetached) {
                if (AstroPixelProcessor.openGlViewerActive) {
                    AstroPixelProcessor.alternateGlPanel.validate();
                    AstroPixelProcessor.alternateGlPanel.repaint();
                    MainWindow.imageViewerCanvas.updateLayout();
                    MainWindow.imageViewerCanvas.display();
                } else {
                    AstroPixelProcessor.alternatePanel.validate();
                    AstroPixelProcessor.alternatePanel.repaint();
                    MainWindow.imagePanel.updateLayout(true);
                }
            } else {
                if (AstroPixelProcessor.openGlViewerActive) {
                    MainWindow.imageCanvas.updateViewport();
                    MainWindow.imageCanvas.display();
                } else {
                    MainWindow.imagePanel.updateLayout(true);
                }
            }
        }
        // In detached mode the divider values are left as they are; there, DividerRestoreTask
        // hides the divider and pins it to the far end.
        if (AstroPixelProcessor.imageViewerDetached) {
            return;
        }
        // store current divider parameters
        AstroPixelProcessor.imageSplitPaneWidth = AstroPixelProcessor.imageSplitPane.getWidth();
        AstroPixelProcessor.imageSplitDividerPosition = AstroPixelProcessor.imageSplitPane.getDividerLocation();
        // The ratio leaves out the divider's own width. For example, width 1024, divider size 24
        // and location 600 give 600 / 1000 = 0.6. If the width equals the divider size, the result
        // is NaN or Infinity, which DividerRestoreTask's 0 to 1 range check will not apply.
        AstroPixelProcessor.imageViewerSplitRatio = ((double)AstroPixelProcessor.imageSplitDividerPosition)
                / ((double)(AstroPixelProcessor.imageSplitPaneWidth - AstroPixelProcessor.imageSplitPane.getDividerSize()));
    }
}
