package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.RegistrationPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * The CPU (Java2D) image viewer: the same job as the OpenGL canvases, drawn with Java2D inside a
 * scroll pane. The image handed in is turned to the orientation asked for, scaled by the fit
 * scale times MainWindow.zoomLevel, and drawn centred when it is smaller than the view. Clicks and
 * the wheel zoom, dragging pans. A loop (started by the constructor when asked) runs the
 * histogram of the visible area a moment after the view last changed.
 */
public class ImagePanel extends javax.swing.JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, Runnable {
    private static final long serialVersionUID = 1L;

    /** The image as shown (after the orientation transform), at its own resolution. */
    public static BufferedImage displayImage;
    /** EXIF-style orientation code 1..8 of the image shown. */
    public static int transformCode = 1;
    public static String statusText = "";
    public static int displayMode;
    public static String filterName = "";
    /** Width and height of the image as drawn (zoom applied). */
    public static int imageWidth;
    public static int imageHeight;
    /** Width and height of the visible area. */
    public static int viewWidth;
    public static int viewHeight;
    /** Width and height of displayImage. */
    public static int sourceWidth;
    public static int sourceHeight;
    /** Width and height of the image before the orientation transform. */
    public static int rotateWidth;
    public static int rotateHeight;
    /** Scale that fits the image in the view; MainWindow.zoomLevel multiplies it. */
    public static double fitScale = 1;

    /** The image as handed in by openImage. */
    public BufferedImage image;
    /** The scaled image that paintComponent draws. */
    public BufferedImage processedImage;
    public volatile boolean running;
    public volatile boolean stopped = true;
    public volatile boolean rendering;
    public Dimension viewportSize = new Dimension();
    private int orientationOfImage = 1;
    private volatile int frameCounter;
    private volatile boolean updatePending;
    private Future<?> repaintFuture;
    private Point dragStart;

    public ImagePanel(boolean startLoop) {
        setBackground(Color.BLACK);
        setOpaque(true);
        setFocusable(false);
        if (startLoop) {
            running = true;
            stopped = false;
            AstroPixelProcessor.viewerExecutor.execute(this);
        }
    }

    /**
     * Shows an image. The orientation is applied at once when the keep-orientation box is ticked,
     * as the OpenGL viewers do; otherwise the image is shown as it is until the orientation is
     * toggled.
     */
    public void openImage(BufferedImage newImage, int orientation, String text, int mode, String filter) {
        orientationOfImage = orientation;
        statusText = text;
        displayMode = mode;
        filterName = filter;
        image = newImage;
        transformCode = AstroPixelProcessor.keepOrientationCheckBox.isSelected() ? orientation : 1;
        if (newImage == null) {
            displayImage = null;
            processedImage = null;
            repaint();
            return;
        }
        loadPreview();
        scaleToFit();
        SwingUtilities.invokeLater(new StatusTextTask(this));
    }

    /** Switches between orientation 1 and the image's own orientation. */
    public void toggleOrientation() {
        transformCode = transformCode == 1 ? orientationOfImage : 1;
        loadPreview();
        updateLayout(true);
    }

    /** Builds displayImage from image with the current orientation. */
    public void loadPreview() {
        if (image == null) {
            return;
        }
        rotateWidth = image.getWidth();
        rotateHeight = image.getHeight();
        if (transformCode == 1) {
            displayImage = image;
        } else {
            AffineTransform transform = createTransform(transformCode, rotateWidth, rotateHeight, false);
            boolean swapped = transformCode >= 5;
            BufferedImage target = new BufferedImage(image.getColorModel(),
                    image.getRaster().createCompatibleWritableRaster(swapped ? rotateHeight : rotateWidth,
                            swapped ? rotateWidth : rotateHeight), image.isAlphaPremultiplied(), null);
            displayImage = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, target);
        }
        sourceWidth = displayImage.getWidth();
        sourceHeight = displayImage.getHeight();
    }

    /** Drops any selection drawn over the image, so a new one can be drawn. */
    public void prepareForSelection() {
        MainWindow.cellStartX = 0;
        MainWindow.cellStartY = 0;
        MainWindow.cellEndX = 0;
        MainWindow.cellEndY = 0;
        repaint();
    }

    /** Zoom 1: the whole image fits the visible area. */
    public void scaleToFit() {
        MainWindow.zoomLevel = 1;
        updateLayout(true);
    }

    /**
     * Computes the fit scale and the drawn size for the current zoom, sizes the panel to it and
     * renders the scaled image.
     */
    public void updateLayout(boolean render) {
        Rectangle visible = getParent() instanceof JViewport ? ((JViewport) getParent()).getViewRect() : getVisibleRect();
        viewWidth = Math.max(1, visible.width);
        viewHeight = Math.max(1, visible.height);
        if (displayImage == null) {
            return;
        }
        if (MainWindow.zoomLevel <= 0) {
            MainWindow.zoomLevel = 1;
        }
        fitScale = Math.min(viewWidth / (double) sourceWidth, viewHeight / (double) sourceHeight);
        double scale = fitScale * MainWindow.zoomLevel;
        imageWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
        imageHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
        SwingUtilities.invokeLater(new PanelSizeTask(this));
        if (render) {
            redraw(0);
        }
    }

    /** Renders the scaled image and repaints, after the given delay in milliseconds. */
    public void redraw(int delay) {
        scheduleRepaint(delay);
    }

    public synchronized void scheduleRepaint(int delay) {
        cancelRepaint();
        repaintFuture = AstroPixelProcessor.secondaryExecutor.submit(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            try {
                render();
            } catch (RuntimeException | OutOfMemoryError e) {
                // a drawn size past what memory or an image can hold (a high zoom on a large view)
                rendering = false;
                ModuleErrorDialog.showModuleError(new ExecutionException(e), "ImagePanel");
            }
        });
    }

    public synchronized void cancelRepaint() {
        if (repaintFuture != null && !repaintFuture.isDone()) {
            repaintFuture.cancel(true);
        }
        repaintFuture = null;
    }

    private void render() {
        BufferedImage source = displayImage;
        if (source == null) {
            return;
        }
        rendering = true;
        BufferedImage scaled = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, MainWindow.zoomLevel > 1
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, imageWidth, imageHeight, null);
        g.dispose();
        processedImage = scaled;
        rendering = false;
        updatePending = true;
        frameCounter = 0;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        BufferedImage shown = processedImage;
        if (shown != null) {
            int x = Math.max(0, (getWidth() - shown.getWidth()) / 2);
            int y = Math.max(0, (getHeight() - shown.getHeight()) / 2);
            g.drawImage(shown, x, y, null);
            // the selection ImageMouseHandler keeps in image cells, while it is drawn and once it is valid
            if (MainWindow.dragPoint != null || MainWindow.rectValid) {
                double scale = fitScale * MainWindow.zoomLevel;
                g.setColor(Color.GREEN);
                g.drawRect(x + (int) (MainWindow.cellStartX * scale), y + (int) (MainWindow.cellStartY * scale),
                        (int) ((MainWindow.cellEndX - MainWindow.cellStartX) * scale),
                        (int) ((MainWindow.cellEndY - MainWindow.cellStartY) * scale));
            }
        }
    }

    /**
     * Orientation transform for an image of the given size (EXIF codes 1..8), or its inverse.
     */
    public static AffineTransform createTransform(int code, int width, int height, boolean inverse) {
        AffineTransform transform = new AffineTransform();
        switch (code) {
            case 2: transform.scale(-1, 1); transform.translate(-width, 0); break;
            case 3: transform.translate(width, height); transform.rotate(Math.PI); break;
            case 4: transform.scale(1, -1); transform.translate(0, -height); break;
            case 5: transform.rotate(-Math.PI / 2); transform.scale(-1, 1); break;
            case 6: transform.translate(height, 0); transform.rotate(Math.PI / 2); break;
            case 7: transform.scale(-1, 1); transform.translate(-height, 0); transform.translate(0, width);
                transform.rotate(3 * Math.PI / 2); break;
            case 8: transform.translate(0, width); transform.rotate(3 * Math.PI / 2); break;
            default: break;
        }
        if (inverse) {
            try {
                transform = transform.createInverse();
            } catch (NoninvertibleTransformException ignored) {
            }
        }
        return transform;
    }

    /** Zooms by the factor, keeping the image point under (x, y) under the mouse. */
    private void zoom(double factor, int x, int y) {
        if (displayImage == null) {
            return;
        }
        double oldWidth = imageWidth, oldHeight = imageHeight;
        // the point in the drawn image, without the margin that centres an image smaller than the view
        double imageX = x - Math.max(0, (getWidth() - imageWidth) / 2), imageY = y - Math.max(0, (getHeight() - imageHeight) / 2);
        MainWindow.zoomLevel = Math.max(1, Math.min(64, MainWindow.zoomLevel * factor));
        updateLayout(true);
        if (getParent() instanceof JViewport) {
            JViewport viewport = (JViewport) getParent();
            Point view = viewport.getViewPosition();
            SwingUtilities.invokeLater(() -> {
                // after PanelSizeTask: the scroll pane takes the new size first, so the position is not clamped to the old one
                viewport.getParent().validate();
                int newX = (int) Math.round(Math.max(0, (getWidth() - imageWidth) / 2) + imageX * imageWidth / oldWidth) - (x - view.x);
                int newY = (int) Math.round(Math.max(0, (getHeight() - imageHeight) / 2) + imageY * imageHeight / oldHeight) - (y - view.y);
                viewport.setViewPosition(new Point(Math.max(0, Math.min(newX, getWidth() - viewport.getWidth())),
                        Math.max(0, Math.min(newY, getHeight() - viewport.getHeight()))));
            });
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (MainWindow.cometMode && displayImage != null) {
            // in comet mode a click gives the box round the comet nucleus, as in the OpenGL viewers
            double scale = fitScale * MainWindow.zoomLevel;
            Point2D click = createTransform(transformCode, rotateWidth, rotateHeight, true).transform(new Point2D.Double(
                    (e.getX() - Math.max(0, (getWidth() - imageWidth) / 2)) / scale,
                    (e.getY() - Math.max(0, (getHeight() - imageHeight) / 2)) / scale), null);
            int clickX = (int) click.getX(), clickY = (int) click.getY();
            MainWindow.cometFixed = false;
            MainWindow.cometMinX = clickX - RegistrationPanel.cropBoxSize;
            MainWindow.cometMaxX = clickX + RegistrationPanel.cropBoxSize;
            MainWindow.cometMinY = clickY - RegistrationPanel.cropBoxSize;
            MainWindow.cometMaxY = clickY + RegistrationPanel.cropBoxSize;
            MainWindow.cometSelected = true;
            RegistrationPanel.resetSearchRadius();
            RegistrationPanel.cometStatusText = String.format("%-70s", "COMET: X:" + AstroPixelProcessor.coordinateFormat.format(clickX)
                    + " Y: " + AstroPixelProcessor.coordinateFormat.format(clickY));
            AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
            AstroPixelProcessor.statusLabel.setText(RegistrationPanel.cometStatusText);
            return;
        }
        zoom(SwingUtilities.isRightMouseButton(e) ? 0.5 : 2, e.getX(), e.getY());
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        zoom(e.getWheelRotation() < 0 ? 1.25 : 0.8, e.getX(), e.getY());
    }

    @Override
    public void mousePressed(MouseEvent e) {
        dragStart = e.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragStart != null && getParent() instanceof JViewport && !MainWindow.toolActive) {
            JViewport viewport = (JViewport) getParent();
            Point view = viewport.getViewPosition();
            int x = Math.max(0, Math.min(view.x - (e.getX() - dragStart.x), getWidth() - viewport.getWidth()));
            int y = Math.max(0, Math.min(view.y - (e.getY() - dragStart.y), getHeight() - viewport.getHeight()));
            viewport.setViewPosition(new Point(x, y));
            updatePending = true;
            frameCounter = 0;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragStart = null;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Runs the histogram of the visible area about 400 ms after the view last changed, as the
     * OpenGL viewers' loops do; ends when running is cleared.
     */
    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                running = false;
                break;
            }
            if (displayImage != null && updatePending && frameCounter++ > 3
                    && !MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[4])) {
                updatePending = false;
                if (MainWindow.previewFuture != null && !MainWindow.previewFuture.isDone()) {
                    MainWindow.previewFuture.cancel(true);
                }
                MainWindow.previewFuture = AstroPixelProcessor.secondaryExecutor.submit(new com.dalrivio.previewFilter.HistogramTask());
            }
        }
        stopped = true;
    }
}
