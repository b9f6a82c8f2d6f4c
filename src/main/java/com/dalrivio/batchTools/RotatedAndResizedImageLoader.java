/*
 * alignImage does all the work on the SwingWorker thread, and every heavy step is submitted to
 * AstroPixelProcessor.primaryExecutor. Each such step is then awaited, so this worker runs one
 * step at a time. The worker shares state with its tool. tool.messageArea holds the loader's
 * message text, tool.currentFrames caches a downscaled base image for previews, and
 * tool.progressValue holds that base image's scale. While currentFrames stays non-null, each later
 * preview skips loading and only resamples from the cache. The final transform combines rotation
 * and mirroring into one 3x3 matrix and its inverse, and AlignmentTask resamples the image with it
 * at the chosen scale.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Background worker that rotates, mirrors and rescales one image. The image comes from sourceFile,
 * from sourceImages, or, for a preview, from the base image cached in tool.currentFrames. It
 * returns the result, or hands it to the display when saveOutput is set.
 */
class RotatedAndResizedImageLoader   extends      SwingWorker <Object[], Void>
{
    private File sourceFile;
    private Object [] sourceImages;
    private boolean saveOutput;
    private int rotationDegrees;
    private String rotationDirection;
    private float scale;
    private String outputName;
    private boolean mirrorX;
    private boolean mirrorY;
    private boolean isPreview;
    final BatchRotateResizeTool tool;
    

    /**
     * Only stores the parameters and hides the preview. Loading and resampling wait until execute
     * runs doInBackground. rotationDirection must be non-null, because alignImage calls equals on
     * it.
     */
    RotatedAndResizedImageLoader(BatchRotateResizeTool tool, File sourceFile, Object [] sourceImages, boolean saveOutput, int rotationDegrees, String rotationDirection, float scale, String outputName, boolean mirrorX, boolean mirrorY, boolean isPreview)
    {
        super();

        Objects.requireNonNull(tool);
        this.tool = tool;

        if(!isPreview || tool.currentFrames == null)
        {
            if(saveOutput && sourceFile != null)
            {
                String fileName = sourceFile.getName();
                fileName = null;
            }
        }

        // This runs on the thread that constructs the worker, before any background work starts.
        com.dalrivio.previewFilter.PreviewFilter.setPreviewVisible(false);

        this.sourceFile = sourceFile;
        this.sourceImages = sourceImages;
        this.saveOutput = saveOutput;
        this.rotationDegrees = rotationDegrees;
        this.rotationDirection = rotationDirection;
        this.scale = scale;
        this.outputName = outputName;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        this.isPreview = isPreview;
    }

    /**
     * Gets source data in one of three ways: it loads sourceFile, takes sourceImages, or clones
     * the cached preview base. It then applies the rotation, mirroring and scale. It returns null
     * on interrupt, cancel or loader failure, and after handing a saveOutput result to the
     * display. Otherwise it returns the resampled image-data array. As used here, that array holds
     * message text at index 0 and a BufferedImage at index 1.
     */
    protected Object [] alignImage() 
    {
        Object[] loadedImageData = null;
        
        // Same as !isPreview || tool.currentFrames == null, that is, every non-preview run plus
        // the first preview. Each such run replaces tool.messageArea.
        if((isPreview && tool.currentFrames == null) || !isPreview)
        {
            tool.messageArea = new JTextArea();
            tool.messageArea.setFont(AstroPixelProcessor.consoleFont);
            tool.messageArea.setBackground(Color.DARK_GRAY);
            tool.messageArea.setForeground(Color.WHITE);
            tool.messageArea.setEditable(false);
        
            // Exactly one of sourceFile and sourceImages is expected to be non-null. If both or
            // neither are, loadedImageData stays null and the getWidth cast further down fails.
            if(sourceFile != null && sourceImages == null)
            {
                // Slider values are divided by 1000. For example, a slider at 1000 gives weight
                // 1.0, and one at 250 gives 0.25.
                double [] globalRGBWeights = new double [3];
                globalRGBWeights[0] = ((double) com.dalrivio.deepSky.MainWindow.rgbSliderPanel.redSlider.getValue()) / 1000.0;
                globalRGBWeights[1] = ((double) com.dalrivio.deepSky.MainWindow.rgbSliderPanel.greenSlider.getValue()) / 1000.0;
                globalRGBWeights[2] = ((double) com.dalrivio.deepSky.MainWindow.rgbSliderPanel.blueSlider.getValue()) / 1000.0;

                // Loader options are read from the main window's controls when the worker runs, so
                // changes made later do not affect this load.
                boolean asymmetricBayer = AstroPixelProcessor.linearCheckBox.isSelected();
                boolean hasFITSUnmosaicedData = AstroPixelProcessor.debayerCheckBox.isSelected();
                boolean hasBias = AstroPixelProcessor.biasCheckBox.isSelected();
                String sensorName = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                String filterName = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

                String type = com.dalrivio.frameDetails.ImageFileUtils.detectImageType(sourceFile);
                
                com.dalrivio.imageLoaders.FrameLoader imageLoader = new com.dalrivio.imageLoaders.FrameLoader(type, "linearImage", false, sourceFile, globalRGBWeights[0], globalRGBWeights[1], globalRGBWeights[2], asymmetricBayer, sensorName, filterName, hasBias, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.normalizationMethods[0], null, false, false, false, 1.0, 1.0, null, false, com.dalrivio.deepSky.MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, null, false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, false, 1.0, false, 1.0, false, 1.0, hasFITSUnmosaicedData);
                
                // Rather than blocking in get, this thread polls every millisecond. An interrupt,
                // such as from cancel(true), then lands in sleep, where it cancels the load and
                // returns null.
                Future<Object[]> finalFuture = AstroPixelProcessor.primaryExecutor.submit(imageLoader);
                
                while(!finalFuture.isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex)
                    {
                        finalFuture.cancel(true);
                        finalFuture = null;
                        type = null;
                        return null;
                    }
                }
                
                try
                {
                    loadedImageData = finalFuture.get();
                    // The loader's message text at index 0 becomes the content of the message
                    // area.
                    tool.messageArea.setText((String) loadedImageData[0]);
                    
                    // For a calibrated frame, the calibration values at index 42 are written to
                    // column 10 of the frameCache row whose column-0 path matches the loader's
                    // file. That value may be null. Only the first match is updated, and with no
                    // match nothing is stored.
                    if(imageLoader.isCalibrated())
                    {
                        double [] calibrationValues = null;
                        
                        if(loadedImageData[42] != null)
                        {
                            calibrationValues = (double []) loadedImageData[42];
                        }
                    
                        File calibratedFile = imageLoader.getImageFile();
                    
                        int len = com.dalrivio.deepSky.MainWindow.frameCache.length;
                    
                        // store the calibration values on the matching cached frame
                        for(int i = 0; i < len; i++)
                        {
                            File imageFile = (File) com.dalrivio.deepSky.MainWindow.frameCache[i][0];

                            if(calibratedFile.toString().equals(imageFile.toString()))
                            {
                                com.dalrivio.deepSky.MainWindow.frameCache[i][10] = calibrationValues;
                                calibrationValues = null;
                                imageFile = null;
                                break;
                            }

                            imageFile = null;
                        }
                    
                        calibratedFile = null;
                    }

                }
                catch(InterruptedException ex)
                {
                    finalFuture = null;
                    return null;
                }
                catch(ExecutionException ex)
                {
                    com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                    finalFuture = null;
                    return null;
                }
                catch(CancellationException ex)
                {
                    finalFuture = null;
                    return null;
                }
                
                finalFuture = null;
                finalFuture = null;
            }
            else if(sourceFile == null && sourceImages != null)
            {
                loadedImageData = com.dalrivio.tools.ImageDataCloner.cloneAndCrop(sourceImages, false);
                // For directly supplied images, the message text at index 0 of the caller's array
                // is shown.
                tool.messageArea.setText((String)sourceImages[0]);
            }
            
            // First preview only: build a downscaled base image and cache it in tool.currentFrames
            // so later previews skip loading and resampling.
            if(isPreview && tool.currentFrames == null)
            {
                boolean distortionFlag = false;
                String outputDirectory = null;
                double initialShiftOffset = 1.0;
                double cropThreshold = 1.0;
                boolean isCalibratedImage = false;
                String referenceFrameString = AstroPixelProcessor.compositionModes[0];
                Object [][][] inputData = new Object [1][1][12];

                int x = ((BufferedImage) loadedImageData[1]).getWidth();
                int y = ((BufferedImage) loadedImageData[1]).getHeight();

                int [] size = new int [2];
                size[0] = x;
                size[1] = y;

                Object [] forwardProjectiveTransform = new Object [16];
                Object [] inverseProjectiveTransform = new Object [16];
                double [][] forward = null;
                double [][] inverse = null;

                int maxWidth = AstroPixelProcessor.mainFrame.getWidth();
                int maxHeight = AstroPixelProcessor.mainFrame.getHeight();

                // Each factor fits the image into half the main frame in one dimension, and the
                // larger factor wins. For example, with a 1600x1000 frame and a 4000x3000 image,
                // scaleX = 1600/8000 = 0.2 and scaleY = 1000/6000 ≈ 0.167, so maxScale is 0.2.
                double scaleX = ((double) maxWidth) / (((double) size[0]) * 2.0);
                double scaleY = ((double) maxHeight) / (((double) size[1]) * 2.0);
                double maxScale = scaleX;

                Future <Object[]> future = null;

                if(scaleY > maxScale)
                {
                    maxScale = scaleY;
                }

                // the preview is only downscaled, never enlarged
                if(maxScale > 1.0)
                {
                    // An image that already fits is cached at its own size, with progressValue 1.0.
                    maxScale = 1.0;
                    tool.currentFrames = com.dalrivio.tools.ImageDataCloner.cloneAndCrop(loadedImageData, true);
                    tool.progressValue = maxScale;
                }
                else
                {
                    // progressValue keeps the base image's scale. Later previews divide the
                    // requested scale by it, so that they scale relative to the original image.
                    double scaleToChange = maxScale;
                    tool.progressValue = maxScale;

                    // Identity matrix: here AlignmentTask only rescales by scaleToChange, with no
                    // rotation or mirroring.
                    forward = new double [3][3];

                    forward[0][0] = 1.0;       
                    forward[0][1] = 0.0; 
                    forward[0][2] = 0.0;   
                    forward[1][0] = 0.0;       
                    forward[1][1] = 1.0;    
                    forward[1][2] = 0.0;   
                    forward[2][0] = 0.0;      
                    forward[2][1] = 0.0;      
                    forward[2][2] = 1.0;

                    inverse = com.dalrivio.algebra.MatrixUtils2.invert(forward);

  
                    forwardProjectiveTransform[0] = "projective";
                    forwardProjectiveTransform[1] = size[0];
                    forwardProjectiveTransform[2] = size[1];
                    forwardProjectiveTransform[3] = null;
                    forwardProjectiveTransform[4] = forward;
                    forwardProjectiveTransform[5] = null;
                    forward = null;

                    inverseProjectiveTransform[0] = "projective";
                    inverseProjectiveTransform[1] = size[0];
                    inverseProjectiveTransform[2] = size[1];
                    inverseProjectiveTransform[3] = null;
                    inverseProjectiveTransform[4] = inverse;
                    inverseProjectiveTransform[5] = null;
                    inverse = null;

                    inputData[0][0][0] = null;
                    inputData[0][0][1] = null;
                    inputData[0][0][6] = size[0];
                    inputData[0][0][7] = size[1];
                    inputData[0][0][8] = forwardProjectiveTransform;
                    inputData[0][0][9] = inverseProjectiveTransform;
                    inputData[0][0][10] = null;
                    inputData[0][0][11] = null;
                    inputData[0][0][2] = "referenceFrameString";
                    inputData[0][0][3] = null;
                    inputData[0][0][4] = true;
                    inputData[0][0][5] = null;

                    size = null;
                    forwardProjectiveTransform = null;
                    inverseProjectiveTransform = null;
                    forward = null;
                    inverse = null;

                    // This name goes to AlignmentTask in the position that the final pass fills
                    // with outputName.
                    String suffix = AstroPixelProcessor.resamplingFilterNames[4] + "-NUOS";

                    future = AstroPixelProcessor.primaryExecutor.submit(new com.dalrivio.alignment.AlignmentTask(loadedImageData, inputData, 0, referenceFrameString, suffix, distortionFlag, initialShiftOffset, outputDirectory, isCalibratedImage, scaleToChange, false, "Gnomonic/Rectilinear", "getComposition", false, 0.0, false, -1, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting));

                    try
                    {
                        // If get throws, currentFrames keeps its null value, so the next preview
                        // rebuilds the base image.
                        tool.currentFrames = future.get();
                    }
                    catch(InterruptedException | CancellationException ex)
                    {
                        cancel(true);
                    }
                    catch(ExecutionException ex)
                    {
                        com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, "AlignAndResampler");
                        cancel(true);
                    }

                    inputData = null;
                    forward = null;
                    inverse = null;
                    loadedImageData = null;  

                    // cancel(true) in either catch makes isCancelled true, and the worker stops
                    // here before the final transform.
                    if(isCancelled())
                    {
                        return null;
                    }

                    // The final transform below starts from cloneAndCrop of the cache, exactly as
                    // later previews do.
                    loadedImageData = com.dalrivio.tools.ImageDataCloner.cloneAndCrop(tool.currentFrames, true);
                }
            }
        }
        else if(isPreview && tool.currentFrames != null)
        {
            // Later previews reuse the cached base. Setting tool.currentFrames to null forces a
            // rebuild.
            loadedImageData = com.dalrivio.tools.ImageDataCloner.cloneAndCrop(tool.currentFrames, true);
        }
      
        boolean distortionFlag = false;
        String outputDirectory = null;
        double initialShiftOffset = 1.0;
        double cropThreshold = 1.0;
        boolean isCalibratedImage = false;
        String referenceFrameString = AstroPixelProcessor.compositionModes[0];
        Object [][][] inputData = new Object [1][1][12];

        // Width and height of the image about to be transformed, which for a preview is the
        // downscaled base. They set the offsets of the mirror matrices.
        int x = ((BufferedImage) loadedImageData[1]).getWidth();
        int y = ((BufferedImage) loadedImageData[1]).getHeight();

        int [] size = new int [2];
        size[0] = x;
        size[1] = y;

        Object [] forwardProjectiveTransform = new Object [16];
        Object [] inverseProjectiveTransform = new Object [16];
        double [][] forward = null;
        double [][] inverse = null;

        // Degrees become radians, with the sign set by direction. For example, 90 clockwise gives
        // -π/2 and 90 anticlockwise gives +π/2. Any direction other than "clockwise" counts as
        // anticlockwise.
        double angle;
        
        if(rotationDirection.equals("clockwise"))
        {
            angle = -((((float) rotationDegrees) / 180.0F) * Math.PI);
        }
        else
        {
            angle = (((float) rotationDegrees) / 180.0F) * Math.PI;
        }
        
        // Maps x to width - x, which reflects about the vertical centre line while keeping
        // coordinates in range. For example, with width 4000, x = 100 becomes 3900.
        double [][] mirrorX = new double [3][3];
        mirrorX[0][0] = -1.0;       
        mirrorX[0][1] = 0.0; 
        mirrorX[0][2] = (double) size[0];   
        mirrorX[1][0] = 0.0;       
        mirrorX[1][1] = 1.0;    
        mirrorX[1][2] = 0.0;   
        mirrorX[2][0] = 0.0;      
        mirrorX[2][1] = 0.0;      
        mirrorX[2][2] = 1.0;
        
        // Maps y to height - y, which reflects about the horizontal centre line.
        double [][] mirrorY = new double [3][3];
        mirrorY[0][0] = 1.0;       
        mirrorY[0][1] = 0.0; 
        mirrorY[0][2] = 0.0;   
        mirrorY[1][0] = 0.0;       
        mirrorY[1][1] = -1.0;    
        mirrorY[1][2] = (double) size[1];   
        mirrorY[2][0] = 0.0;      
        mirrorY[2][1] = 0.0;      
        mirrorY[2][2] = 1.0;
        
        double scaleToChange;

        // a preview image is already scaled by previewScale
        if(isPreview)
        {
            // For example, with progressValue 0.2 and scale 0.1, scaleToChange is 0.5, so the
            // preview ends at 0.1 of the original. A scale of 0.5 or more gives 1.0, which keeps
            // the preview at the base size instead of enlarging it.
            if(scale < tool.progressValue)
            {
                scaleToChange = scale / tool.progressValue;
            }
            else
            {
                scaleToChange = 1.0;
            }
        }
        else
        {
            scaleToChange = scale;
        }
        
        forward = new double [3][3];

        // Rotation about the origin with no translation. For example, an angle of -π/2 gives rows
        // [0, -1, 0] and [1, 0, 0].
        forward[0][0] = Math.cos(angle);       
        forward[0][1] =  Math.sin(angle); 
        forward[0][2] = 0.0;   
        forward[1][0] = -forward[0][1];       
        forward[1][1] = forward[0][0];    
        forward[1][2] = 0.0;   
        forward[2][0] = 0.0;      
        forward[2][1] = 0.0;      
        forward[2][2] = 1.0;

        // The mirror matrices multiply the rotation from the left, so they act after it. With both
        // set, the product is mirrorX·mirrorY·rotation. With neither set, forward stays a pure
        // rotation.
        if(!this.mirrorX & !this.mirrorY)
        {

        }
        else if(this.mirrorX & !this.mirrorY)
        {
            forward = com.dalrivio.algebra.MatrixOperations.multiplyChecked(mirrorX, forward, null, false, false, false);
        }
        else if(!this.mirrorX & this.mirrorY)
        {
            forward = com.dalrivio.algebra.MatrixOperations.multiplyChecked(mirrorY, forward, null, false, false, false);
        }
        else
        {
            forward = com.dalrivio.algebra.MatrixOperations.multiplyChecked(mirrorX, com.dalrivio.algebra.MatrixOperations.multiplyChecked(mirrorY, forward, null, false, false, false), null, false, false, false);
        }
            
        mirrorX = null;
        mirrorY = null;
            
        // The inverse of the combined matrix goes alongside it, so AlignmentTask receives both
        // directions.
        inverse = com.dalrivio.algebra.MatrixUtils2.invert(forward);

  
        forwardProjectiveTransform[0] = "projective";
        forwardProjectiveTransform[1] = size[0];
        forwardProjectiveTransform[2] = size[1];
        forwardProjectiveTransform[3] = null;
        forwardProjectiveTransform[4] = forward;
        forwardProjectiveTransform[5] = null;
        forward = null;

        inverseProjectiveTransform[0] = "projective";
        inverseProjectiveTransform[1] = size[0];
        inverseProjectiveTransform[2] = size[1];
        inverseProjectiveTransform[3] = null;
        inverseProjectiveTransform[4] = inverse;
        inverseProjectiveTransform[5] = null;
        inverse = null;

        inputData[0][0][0] = null;
        inputData[0][0][1] = null;
        // The index layout matches the preview base pass: slots 6 and 7 hold the size, and slots 8
        // and 9 hold the forward and inverse transforms.
        inputData[0][0][6] = size[0];
        inputData[0][0][7] = size[1];
        inputData[0][0][8] = forwardProjectiveTransform;
        inputData[0][0][9] = inverseProjectiveTransform;
        inputData[0][0][10] = null;
        inputData[0][0][11] = null;
        inputData[0][0][2] = "referenceFrameString";
        inputData[0][0][3] = null;
        inputData[0][0][4] = true;
        inputData[0][0][5] = null;

        size = null;
        forwardProjectiveTransform = null;
        inverseProjectiveTransform = null;
        forward = null;
        inverse = null;
 
        // The final resampling pass uses outputName and the scaleToChange worked out above.
        Future <Object[]> future = AstroPixelProcessor.primaryExecutor.submit(new com.dalrivio.alignment.AlignmentTask(loadedImageData, inputData, 0, referenceFrameString, outputName, distortionFlag, initialShiftOffset, outputDirectory, isCalibratedImage, scaleToChange, false, "Gnomonic/Rectilinear", "getComposition", false, 0.0, false, -1, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting));

        try
        {
            // If get throws, cancel(true) runs, and the isCancelled check below returns null
            // instead of the unresampled input.
            loadedImageData = future.get();
        }
        catch(InterruptedException | CancellationException ex)
        {
            cancel(true);
        }
        catch(ExecutionException ex)
        {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, "AlignAndResampler");
            cancel(true);
        }

        inputData = null;
        forward = null;
        inverse = null;

        if(isCancelled())
        {
            return null;
        }
          
        if(saveOutput)
        {
            // The flag is cleared before the result is submitted. This thread then polls every 10
            // ms until the display code sets it true. An interrupt ends the wait with null.
            com.dalrivio.previewFilter.PreviewFilter.finished = false;
            
            com.dalrivio.imageLoaders.ImageLoadTask2.submitAndShowPanel(loadedImageData);
            loadedImageData = null;
      
            while(!com.dalrivio.previewFilter.PreviewFilter.finished)
            {
                try
                {
                   Thread.sleep(10);
                }
                catch(InterruptedException ex)
                {
                    return null;
                }
            }
            
            // The status area takes the message area filled during loading.
            com.dalrivio.deepSky.MainWindow.statusArea = tool.messageArea;

            // Only the active display is refreshed: the detached OpenGL viewer, the embedded
            // OpenGL canvas, or the plain panel. Each is first removed and then re-added as its
            // own listener. AWT ignores the removal of a listener that is not registered, so
            // afterwards each listener is registered once.
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) 
            {
                if (AstroPixelProcessor.imageViewerDetached) 
                {
                    com.dalrivio.deepSky.MainWindow.imageViewerCanvas.removeMouseListener(com.dalrivio.deepSky.MainWindow.imageViewerCanvas);
                    com.dalrivio.deepSky.MainWindow.imageViewerCanvas.removeMouseMotionListener(com.dalrivio.deepSky.MainWindow.imageViewerCanvas);
                    com.dalrivio.deepSky.MainWindow.imageViewerCanvas.removeMouseWheelListener(com.dalrivio.deepSky.MainWindow.imageViewerCanvas);
                    com.dalrivio.deepSky.MainWindow.imageViewerCanvas.addMouseListener(com.dalrivio.deepSky.MainWindow.imageViewerCanvas);
                    com.dalrivio.deepSky.MainWindow.imageViewerCanvas.addMouseMotionListener(com.dalrivio.deepSky.MainWindow.imageViewerCanvas);
                    com.dalrivio.deepSky.MainWindow.imageViewerCanvas.addMouseWheelListener(com.dalrivio.deepSky.MainWindow.imageViewerCanvas);
                    com.dalrivio.deepSky.MainWindow.imageViewerCanvas.display();
                }
                else 
                {
                    com.dalrivio.deepSky.MainWindow.imageCanvas.removeMouseListener(com.dalrivio.deepSky.MainWindow.imageCanvas);
                    com.dalrivio.deepSky.MainWindow.imageCanvas.removeMouseMotionListener(com.dalrivio.deepSky.MainWindow.imageCanvas);
                    com.dalrivio.deepSky.MainWindow.imageCanvas.removeMouseWheelListener(com.dalrivio.deepSky.MainWindow.imageCanvas);
                    com.dalrivio.deepSky.MainWindow.imageCanvas.addMouseListener(com.dalrivio.deepSky.MainWindow.imageCanvas);
                    com.dalrivio.deepSky.MainWindow.imageCanvas.addMouseMotionListener(com.dalrivio.deepSky.MainWindow.imageCanvas);
                    com.dalrivio.deepSky.MainWindow.imageCanvas.addMouseWheelListener(com.dalrivio.deepSky.MainWindow.imageCanvas);
                    com.dalrivio.deepSky.MainWindow.imageCanvas.display();
                }
            }      
            else 
            {
                com.dalrivio.deepSky.MainWindow.imagePanel.removeMouseListener(com.dalrivio.deepSky.MainWindow.imagePanel);
                com.dalrivio.deepSky.MainWindow.imagePanel.removeMouseMotionListener(com.dalrivio.deepSky.MainWindow.imagePanel);
                com.dalrivio.deepSky.MainWindow.imagePanel.removeMouseWheelListener(com.dalrivio.deepSky.MainWindow.imagePanel);
                com.dalrivio.deepSky.MainWindow.imagePanel.addMouseListener(com.dalrivio.deepSky.MainWindow.imagePanel);
                com.dalrivio.deepSky.MainWindow.imagePanel.addMouseMotionListener(com.dalrivio.deepSky.MainWindow.imagePanel);
                com.dalrivio.deepSky.MainWindow.imagePanel.addMouseWheelListener(com.dalrivio.deepSky.MainWindow.imagePanel);
                com.dalrivio.deepSky.MainWindow.imagePanel.repaint();
            }

            // The result has gone to the display, so the caller gets null.
            return null;
        }
        else
        {
            return loadedImageData;
        }
    }
    
    
    
    
    /**
     * Runs on the SwingWorker thread. Its result, or null, is what get returns.
     */
    @Override
    protected Object [] doInBackground() 
    {
        return alignImage();
    }
        
    /**
     * Runs on the event dispatch thread after alignImage ends. get is called only to surface an
     * exception thrown by alignImage as an error dialog. Interruption and cancellation are
     * ignored, and the result is not used here.
     */
    @Override
    public void done() 
    {
        try 
        {
            get();
        }
        catch (InterruptedException ex) 
        {
        } 
        catch (ExecutionException ex) 
        {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("RotatedAndResizedImageLoader"));
        } 
        catch (CancellationException ex) 
        {
        }
        
        // The parameter references are dropped once the work is over. This worker is not meant to
        // be executed again.
        sourceFile = null;
        sourceImages = null;
        
        if(saveOutput)
        {
        }
        
        rotationDirection = null;
        outputName = null;
    }
}
