/*
 * Closes a crop session on the event thread. It takes the crop handler off the active viewer and
 * restores the viewer's own mouse listeners. It converts the drawn rectangle,
 * MainWindow.cellStartX/EndX/StartY/EndY, into MainWindow.cropLeft/Right/Top/Bottom, mapping the
 * corners through the viewer's orientation transform when the orientation code is not 1. It then
 * records the reference image size, reattaches the frame selection listener that
 * CropSelectionWorker removed, and switches the tabs and the viewer scroll pane back.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Objects;

class ViewportRefreshTask implements Runnable 
 {
    /**
     * The worker is only checked for null and is not stored.
     */
    ViewportRefreshTask(final CompositionSelectorWorker host)
        { Objects.requireNonNull(host); }
    
    @Override
    public void run() 
        {
            // The same three viewer cases as in CropSelectionWorker, with the same handler swap in
            // each, done in reverse.
            if (AstroPixelProcessor.openGlViewerActive)
                {
                    if (AstroPixelProcessor.imageViewerDetached)
                        {
                            MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                            MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                            MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
                            // The handler is disabled before it is removed, so nothing it receives
                            // meanwhile is acted on.
                            ImageMouseHandler.disable();
                            MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageMouseHandler);
                            MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageMouseHandler);
                            
                            // Removing first and then adding the canvas back as its own listener
                            // leaves exactly one registration.
                            MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
                            MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
                            MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
                            
                            // Orientation code 1 takes the copy branch below, where the corners
                            // are used unchanged.
                            if (MainWindow.imageViewerCanvas.currentOrientation != 1)
                                {
                                    AffineTransform at = ImageViewerCanvas.orientationTransform(
                                        ImageViewerCanvas.transformCode,  
                                        ImageViewerCanvas.imageWidth,       
                                        ImageViewerCanvas.imageHeight,      
                                        true                 
                                    );

                                    // 2. Extract matrix
                                    double[] m = new double[6];
                                    // getMatrix fills {m00, m10, m01, m11, m02, m12}, so x' =
                                    // m[0]x + m[2]y + m[4] and y' = m[1]x + m[3]y + m[5].
                                    at.getMatrix(m);

                                    // The two opposite corners of the drawn rectangle, in the
                                    // viewer's coordinates.
                                    double xa = MainWindow.cellStartX;
                                    double xb = MainWindow.cellEndX;
                                    double ya = MainWindow.cellStartY;
                                    double yb = MainWindow.cellEndY;

                                    // 3. Transform rectangle corners
                                    double txa = m[0] * xa + m[2] * ya + m[4];
                                    // Only two opposite corners are mapped. That gives the whole
                                    // box for flips and quarter turns, where an axis-aligned
                                    // rectangle stays axis-aligned.
                                    double tya = m[1] * xa + m[3] * ya + m[5];
                                    double txb = m[0] * xb + m[2] * yb + m[4];
                                    double tyb = m[1] * xb + m[3] * yb + m[5];

                                    // 4. Normalize (transform may flip axes)
                                    double left   = Math.min(txa, txb);
                                    // Example with m = {-1,0,0,1,100,0}, a horizontal flip of a
                                    // 100-wide image: corners (10,5) and (30,20) become (90,5) and
                                    // (70,20), so left 70, right 90, top 5, bottom 20.
                                    double right  = Math.max(txa, txb);
                                    double top    = Math.min(tya, tyb);
                                    double bottom = Math.max(tya, tyb);

                                    // 5. Store results
                                    MainWindow.cropLeft = (int) Math.round(left);
                                    // Math.round rounds halves up, so 12.5 becomes 13, and the
                                    // long it returns is narrowed to int.
                                    MainWindow.cropRight   = (int) Math.round(right);
                                    MainWindow.cropTop    = (int) Math.round(top);
                                    MainWindow.cropBottom = (int) Math.round(bottom);
                                }
                            else
                                {
                                    // With code 1 the drawn coordinates are stored as they are.
                                    MainWindow.cropLeft = MainWindow.cellStartX;
                                    MainWindow.cropRight = MainWindow.cellEndX;
                                    MainWindow.cropTop = MainWindow.cellStartY;
                                    MainWindow.cropBottom = MainWindow.cellEndY;
                                }
                        }
                    else
                        {
                            // Embedded GL canvas: the same handler swap and conversion, using its
                            // orientation field and the ImageCanvas transform built from
                            // imageWidth2 and imageHeight2.
                            MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                            MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                            MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
                            ImageMouseHandler.disable();
                            MainWindow.imageCanvas.removeMouseListener(MainWindow.imageMouseHandler);
                            MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageMouseHandler);
                            
                            MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
                            MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
                            MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
                            
                            if (MainWindow.imageCanvas.orientation != 1)
                                {
                                    AffineTransform at = ImageCanvas.buildOrientationTransform(
                                        ImageCanvas.transformCode,  
                                        ImageCanvas.imageWidth2,       
                                        ImageCanvas.imageHeight2,      
                                        true                 
                                    );

                                    // 2. Extract matrix
                                    double[] m = new double[6];
                                    // The same matrix layout and corner mapping as in the detached
                                    // case.
                                    at.getMatrix(m);

                                    double xa = MainWindow.cellStartX;
                                    double xb = MainWindow.cellEndX;
                                    double ya = MainWindow.cellStartY;
                                    double yb = MainWindow.cellEndY;

                                    // 3. Transform rectangle corners
                                    double txa = m[0] * xa + m[2] * ya + m[4];
                                    double tya = m[1] * xa + m[3] * ya + m[5];
                                    double txb = m[0] * xb + m[2] * yb + m[4];
                                    double tyb = m[1] * xb + m[3] * yb + m[5];

                                    // 4. Normalize (transform may flip axes)
                                    double left   = Math.min(txa, txb);
                                    double right  = Math.max(txa, txb);
                                    double top    = Math.min(tya, tyb);
                                    double bottom = Math.max(tya, tyb);

                                    // 5. Store results
                                    MainWindow.cropLeft = (int) Math.round(left);
                                    MainWindow.cropRight   = (int) Math.round(right);
                                    MainWindow.cropTop    = (int) Math.round(top);
                                    MainWindow.cropBottom = (int) Math.round(bottom);
                                }
                            else
                                {
                                    // Unrotated canvas: the drawn coordinates are copied
                                    // unchanged.
                                    MainWindow.cropLeft = MainWindow.cellStartX;
                                    MainWindow.cropRight = MainWindow.cellEndX;
                                    MainWindow.cropTop = MainWindow.cellStartY;
                                    MainWindow.cropBottom = MainWindow.cellEndY;
                                }
                        }
                }
            else
                {
                    // Non-OpenGL panel: the same handler swap, with its transformCode and its
                    // rotateWidth and rotateHeight picking the transform.
                    MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
                    ImageMouseHandler.disable();
                    MainWindow.imagePanel.removeMouseListener(MainWindow.imageMouseHandler);
                    MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imageMouseHandler);
                    
                    MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
                    
                    if (MainWindow.imagePanel.transformCode != 1)
                        {
                            // 1. Create transform
                            AffineTransform at = ImagePanel.createTransform(
                                ImagePanel.transformCode,
                                ImagePanel.rotateWidth,
                                ImagePanel.rotateHeight,
                                true
                            );

                            // 2. Extract matrix
                            double[] m = new double[6];
                            // The same matrix layout and two-corner mapping as in the GL cases.
                            at.getMatrix(m);

                            double xa = MainWindow.cellStartX;
                            double xb = MainWindow.cellEndX;
                            double ya = MainWindow.cellStartY;
                            double yb = MainWindow.cellEndY;

                            // 3. Transform rectangle corners
                            double txa = m[0] * xa + m[2] * ya + m[4];
                            double tya = m[1] * xa + m[3] * ya + m[5];
                            double txb = m[0] * xb + m[2] * yb + m[4];
                            double tyb = m[1] * xb + m[3] * yb + m[5];

                            // 4. Normalize (transform may flip axes)
                            double left   = Math.min(txa, txb);
                            double right  = Math.max(txa, txb);
                            double top    = Math.min(tya, tyb);
                            double bottom = Math.max(tya, tyb);

                            // 5. Store results
                            MainWindow.cropLeft = (int) Math.round(left);
                            MainWindow.cropRight   = (int) Math.round(right);
                            MainWindow.cropTop    = (int) Math.round(top);
                            MainWindow.cropBottom = (int) Math.round(bottom);
                        }
                    else
                        {
                            // Code 1 on the panel: the drawn coordinates are copied unchanged.
                            MainWindow.cropLeft = MainWindow.cellStartX;
                            MainWindow.cropRight = MainWindow.cellEndX;
                            MainWindow.cropTop = MainWindow.cellStartY;
                            MainWindow.cropBottom = MainWindow.cellEndY;
                        }
                }
           
            // Element 1 of the preview data must be a BufferedImage, and its size becomes the crop
            // reference size. Without image data the size is 0 by 0, the same value
            // CompositionSelectorWorker sets when the crop mode is left.
            if (PreviewFilter.imageData != null)
                {
                        MainWindow.cropReferenceWidth = ((BufferedImage) PreviewFilter.imageData[1]).getWidth();
                        MainWindow.cropReferenceHeight = ((BufferedImage) PreviewFilter.imageData[1]).getHeight();
                }
            else
                {
                    MainWindow.cropReferenceWidth = 0;
                    MainWindow.cropReferenceHeight = 0;
                }
            
            // Pairs with the removal in CropSelectionWorker's constructor. Listener lists accept
            // duplicates, so each add must follow one removal.
            MainWindow.frameSelectionModel.addListSelectionListener(MainWindow.frameSelectionListener);

            // Switches the main tabbed pane to index 3 and puts the workflow panel back in the
            // viewer scroll pane. After setViewportView, revalidate and repaint update the layout
            // and the painting.
            AstroPixelProcessor.mainTabbedPane.setSelectedIndex(3);
            AstroPixelProcessor.viewerScrollPane.setViewportView(AstroPixelProcessor.workflowPanel);
            AstroPixelProcessor.viewerScrollPane.revalidate();
            AstroPixelProcessor.viewerScrollPane.repaint();
        }
 }
