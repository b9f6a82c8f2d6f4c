/*
 * Computes, off the event dispatch thread, how large a mosaic of the enabled frame chunks becomes
 * once projected, and shows the result in the field-of-view label. The constructor captures the
 * frame array, the projection chosen in the combo box and the slider scale. doInBackground runs
 * computeFieldOfView, and done reads its result with get() and formats it. computeFieldOfView maps
 * only the border pixels of each enabled chunk through a forward mapping and keeps running minima
 * and maxima. With no calibrated chunk it makes one rectilinear pass that gives a size in pixels;
 * otherwise it makes an equirectangular pass for degrees and a second pass in the chosen
 * projection for pixels, and it sets the calibrated flag that done uses to pick the label format.
 */
package com.dalrivio.registration;

import com.dalrivio.alignment.AlignmentBounds;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.integration.IntegrationPanel;
import com.dalrivio.projections.ProjectionMatrix;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes the field of view of the enabled frames on a worker thread. done() then writes it to
 * AstroPixelProcessor.fovLabel on the event dispatch thread. Like any SwingWorker, an
 * instance runs only once.
 */
public class FieldOfViewWorker extends SwingWorker<int[], Void>
{
    /**
     * Reads the selected projection from the shared combo box at construction and stores it, so
     * the background pass uses the choice made when the worker was created even if the selection
     * changes while it runs; sliderScale multiplies projected extents into canvas pixels.
     */
    public FieldOfViewWorker(Object[][][] frames, float sliderScale)
    {
        // The array is kept by reference. computeFieldOfView reads each chunk as [4] the enabled
        // flag, [6] and [7] the frame width and height (taken from chunk 0 only), and [8] the
        // transformation array.
        this.frames = frames;
        this.projectionName =
                AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
        this.scale = sliderScale;
    }

    @Override
    protected int[] doInBackground()
    {
        // Runs on the worker thread; any exception thrown here reaches done() as an
        // ExecutionException from get().
        return computeFieldOfView();
    }

    @Override
    public void done()
    {
        try
        {
            // get() may throw an InterruptedException, a CancellationException or an ExecutionException
            int []fieldOfView = get();
            // A null result means computeFieldOfView had no frame array, and the label then shows
            // a zero-by-zero pixel size, the same as the failure paths below.
            if(fieldOfView != null)
            {
                // calibrated was set by computeFieldOfView before it returned, and it fixes the
                // array length: two entries (canvas width and height in pixels) when false, four
                // (total field of view and center of projection in degrees) when true, so each
                // branch reads only entries that exist.
                if(!calibrated)
                    AstroPixelProcessor.fovLabel.setText("FOV [" + AstroPixelProcessor.pixelCountFormat.format(fieldOfView[0]) + "," + AstroPixelProcessor.pixelCountFormat.format(fieldOfView[1]) + "] pixels");
                else
                    AstroPixelProcessor.fovLabel.setText("FOV [" + AstroPixelProcessor.degreesFormat.format(fieldOfView[0]) + "," + AstroPixelProcessor.degreesFormat.format(fieldOfView[1]) + "] COP [" + AstroPixelProcessor.degreesFormat.format(fieldOfView[2]) + "," + AstroPixelProcessor.degreesFormat.format(fieldOfView[3]) + "] deg");
            }
            else
                AstroPixelProcessor.fovLabel.setText("FOV [" + AstroPixelProcessor.pixelCountFormat.format(0) + "," + AstroPixelProcessor.pixelCountFormat.format(0) + "] pixels");
        }
        catch(InterruptedException | CancellationException cancelError)
        {
            // A cancelled or interrupted worker leaves no result, so the label is reset to zero
            // pixels instead of keeping a value from an earlier run.
            ConsolePanel.writeLine("Get Field Of View was cancelled!");
            AstroPixelProcessor.fovLabel.setText("FOV [" + AstroPixelProcessor.pixelCountFormat.format(0) + "," + AstroPixelProcessor.pixelCountFormat.format(0) + "] pixels");
        }
        catch(ExecutionException exeError)
        {
            // get() wraps whatever computeFieldOfView threw; the label is zeroed first, then the
            // wrapped error goes to the module error dialog under this module name, and a line
            // goes to the console.
            AstroPixelProcessor.fovLabel.setText("FOV [" + AstroPixelProcessor.pixelCountFormat.format(0) + "," + AstroPixelProcessor.pixelCountFormat.format(0) + "] pixels");
            ModuleErrorDialog.showModuleError(exeError,"GetFieldOfViewInDegrees");
            ConsolePanel.writeLine("Get Field Of View experienced an execution exception!");
        }
        // Reached after the success branch and after either catch, dropping the references to the
        // frame array and the projection name once the label is set; another computation needs a
        // new worker.
        this.frames = null;
        this.projectionName = null;
    }

    /**
     * Computes the field of view of the enabled frames; called from the background thread.
     * <p>
     * When none of the frames is calibrated, the result is the canvas size in pixels [width, height].
     * Otherwise the result is [total width, total height, center of projection x, center of projection y] in degrees.
     */
    protected int[] computeFieldOfView()
    {
        // if there are no frame to align
        if(this.frames == null)
            return null;

        //find the reference frame
        int SelectedFrameIndex = 0;
        // Searches the shared frame table for the row whose column 2 is the same File object as
        // the reference file (identity, not equals); if none matches, frame 0 stays the reference.
        // The index is then compared with positions in frames, so the table and the frame array
        // are read as being in the same order.
        for(int frameIndex = 0; frameIndex < MainWindow.frameTable.length; frameIndex++)
        {
            if(MainWindow.referenceFile == (File) MainWindow.frameTable[frameIndex][2])
            {
                SelectedFrameIndex = frameIndex;
                break;
            }
        }

        // Reset on every call. It becomes true when any enabled chunk carries a transformation
        // array whose tag at [0] is the calibrated projective string; the break leaves only the
        // chunk loop, so later frames are still scanned, but nothing can clear the flag again.
        calibrated = false;
        for(int frameIndex = 0; frameIndex < frames.length; frameIndex++)
            // for each frame
            for(int chunkIndex = 0; chunkIndex < frames[frameIndex].length; chunkIndex++)
            {
                // whenever we find an undistortion structure
                if(((boolean) frames[frameIndex][chunkIndex][4]) && ((((String) ((Object[]) frames[frameIndex][chunkIndex][8])[0]).equals("calibratedProjective radialUndistortion undistortionTransformation"))))
                {
                    calibrated = true;
                    break;
                }
            }

        /* calibrated == true  - means that some or all of the frames are calibrated, this will come into play when trying to estimate the FOV
         * calibrated == false - means that all of the frames are not calibrated. For this case, the FOV must be estimated differently than when
         *                       there is some or all of the frame calibrated
         */
        double roll_degrees = (MainWindow.projectionRotationDegrees == 0) ? 0 : MainWindow.projectionRotationDegrees;
        // Degrees to radians, with the roll sign flipped: 90 degrees becomes -pi/2. Pitch comes
        // from the horizontal center-of-projection offset and yaw from the vertical one, and
        // neither is negated.
        double roll_rad = -roll_degrees / 180. * Math.PI;
        double pitch_degrees = (MainWindow.copHorizontal == 0) ? 0 : MainWindow.copHorizontal;
        double pitch_rad = pitch_degrees / 180. * Math.PI;
        double yaw_degrees = (MainWindow.copVertical == 0) ? 0 : MainWindow.copVertical;
        double yaw_rad = yaw_degrees / 180. * Math.PI;

        // Starts as three zeros and is the same array for every forward mapping built below.
        double[] global_filled_pixel_omit = new double[3];

        // Shared by every apply call below: src_point holds the pixel column and row, and
        // dst_point receives the mapped x and y.
        double []src_point = new double[2];
        double []dst_point = new double[2];

        // for N frames, keep the following information:
        int reference_width_pixels = 0;
        int reference_height_pixels = 0;
        ForwardMapping totalTransformation; // total transformation for current frame

        // Start at opposite infinities so the first finite mapped coordinate replaces both the
        // minimum and the maximum; a bound that no sample reached stays infinite.
        double min_longitude = Double.POSITIVE_INFINITY;
        double min_latitude = Double.POSITIVE_INFINITY;
        double max_longitude = Double.NEGATIVE_INFINITY;
        double max_latitude = Double.NEGATIVE_INFINITY;
        // none of the frames is calibrated: estimate the FOV in pixels with a rectilinear projection
        if(!calibrated)
        {
            // Only the roll enters the matrix here; the yaw and pitch slots are 0, so the
            // center-of-projection settings have no effect on the uncalibrated size.
            double[][] linearRotationMatrix = ProjectionMatrix.createRotationMatrix(new double[]{0, 0, roll_rad});

            // iterate over all frames
            for(int frame_index = 0; frame_index < frames.length; frame_index++)
            {
                // for each frame, save its original width and its original height
                int original_frame_width = (int) frames[frame_index][0][6];
                int original_frame_height = (int) frames[frame_index][0][7];
                // Provisional reference size, the scaled frame size rounded up (1001 x 667 at
                // scale 0.5 gives 501 x 334); it is always overwritten below with the projected
                // extent once the chunks of this frame have been scanned.
                if(frame_index == SelectedFrameIndex)
                {
                    reference_width_pixels = (int) Math.ceil(original_frame_width*scale);
                    reference_height_pixels = (int) Math.ceil(original_frame_height*scale);
                }

                // In this branch the frame bounds are reset once per frame, not per chunk, so they
                // enclose all enabled chunks of the frame together.
                double frame_min_longitude = Double.POSITIVE_INFINITY;
                double frame_min_latitude = Double.POSITIVE_INFINITY;
                double frame_max_longitude = Double.NEGATIVE_INFINITY;
                double frame_max_latitude = Double.NEGATIVE_INFINITY;
                // for each chunk in the given frame
                for(int chunkIndex = 0; chunkIndex < frames[frame_index].length; chunkIndex++)
                {
                    // if we do not need to process this frame, ignore it
                    if(!((boolean) frames[frame_index][chunkIndex][4]))
                        continue;

                    // Rectilinear projection with the roll-only matrix; the two true flags and the
                    // 1.0, 0.0, 0.0 arguments are the same in all three builder calls of this
                    // method.
                    totalTransformation = TransformationBuilder.buildForwardMapping(
                            (Object[]) frames[frame_index][chunkIndex][8],
                            "Gnomonic/Rectilinear",
                            linearRotationMatrix,
                            global_filled_pixel_omit,
                            true,
                            true,
                            1.0,
                            0.0,
                            0.0);

                    // iterate over the border pixels of the frame

                    for(int i = 0 ; i < original_frame_width; i++)
                    {
                        // top edge
                        src_point[0] = i;
                        src_point[1] = 0;
                        // Only the outline is sampled, 2*width + 2*height points per chunk with
                        // the four corners hit twice, so the bounds take the extreme projected
                        // points to lie on the frame's edge.
                        totalTransformation.apply(src_point, dst_point);

                        // A coordinate equal to negative infinity is left out of the bounds, and
                        // each axis is tested on its own, so one point may widen the vertical
                        // bounds while its horizontal value is skipped.
                        if(dst_point[0] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[0] > frame_max_longitude)
                                frame_max_longitude = dst_point[0];
                            if (dst_point[0] < frame_min_longitude)
                                frame_min_longitude = dst_point[0];
                        }
                        if(dst_point[1] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[1] > frame_max_latitude)
                                frame_max_latitude = dst_point[1];
                            if (dst_point[1] < frame_min_latitude)
                                frame_min_latitude = dst_point[1];
                        }
                    }

                    for(int i = 0 ; i < original_frame_width; i++)
                    {
                        // bottom edge
                        src_point[0] = i;
                        // Row height-1 is the last row; a frame one pixel high samples the same
                        // row here as on the top edge.
                        src_point[1] = original_frame_height-1;
                        totalTransformation.apply(src_point, dst_point);

                        if(dst_point[0] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[0] > frame_max_longitude)
                                frame_max_longitude = dst_point[0];
                            if (dst_point[0] < frame_min_longitude)
                                frame_min_longitude = dst_point[0];
                        }
                        if(dst_point[1] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[1] > frame_max_latitude)
                                frame_max_latitude = dst_point[1];
                            if (dst_point[1] < frame_min_latitude)
                                frame_min_latitude = dst_point[1];
                        }
                    }

                    for(int i = 0 ; i < original_frame_height; i++)
                    {
                        // left edge
                        src_point[0] = 0;
                        src_point[1] = i;
                        totalTransformation.apply(src_point, dst_point);

                        if(dst_point[0] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[0] > frame_max_longitude)
                                frame_max_longitude = dst_point[0];
                            if (dst_point[0] < frame_min_longitude)
                                frame_min_longitude = dst_point[0];
                        }
                        if(dst_point[1] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[1] > frame_max_latitude)
                                frame_max_latitude = dst_point[1];
                            if (dst_point[1] < frame_min_latitude)
                                frame_min_latitude = dst_point[1];
                        }
                    }

                    for(int i = 0 ; i < original_frame_height; i++)
                    {
                        // right edge
                        src_point[0] = original_frame_width-1;
                        src_point[1] = i;
                        totalTransformation.apply(src_point, dst_point);

                        if(dst_point[0] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[0] > frame_max_longitude)
                                frame_max_longitude = dst_point[0];
                            if (dst_point[0] < frame_min_longitude)
                                frame_min_longitude = dst_point[0];
                        }
                        if(dst_point[1] != Double.NEGATIVE_INFINITY)
                        {
                            if (dst_point[1] > frame_max_latitude)
                                frame_max_latitude = dst_point[1];
                            if (dst_point[1] < frame_min_latitude)
                                frame_min_latitude = dst_point[1];
                        }
                    }
                }

                // if this frame has already minimum boundaries smaller than the global minimum ones, set them to be the global minimum boundaries
                if(frame_min_longitude < min_longitude)
                    min_longitude = frame_min_longitude;
                // A frame whose chunks were all disabled keeps infinite bounds, which never pass
                // these strict comparisons, so it leaves the global bounds unchanged.
                if(frame_min_latitude < min_latitude)
                    min_latitude = frame_min_latitude;

                // if this frame has already maximum boundaries bigger than the global maximum ones, set them to be the global maximum boundaries
                if(frame_max_longitude > max_longitude)
                    max_longitude = frame_max_longitude;
                if(frame_max_latitude > max_latitude)
                    max_latitude = frame_max_latitude;

                // calculate width and height in pixels for the reference frame
                if(frame_index == SelectedFrameIndex)
                {
                    // Final reference size: the projected extent times scale, truncated, so a
                    // frame spanning 1000.8 units at scale 0.5 reports 500.
                    reference_width_pixels = (int) ((frame_max_longitude - frame_min_longitude)*scale);
                    reference_height_pixels = (int) ((frame_max_latitude - frame_min_latitude)*scale);
                }
            }

            // the entries 2 and 3 are the canvas dimensions
            double []defringed_boundaries = AlignmentBounds.computeCanvasBounds(min_longitude, min_latitude, max_longitude, max_latitude, scale);
            // Only the canvas width and height from computeCanvasBounds are used here, truncated
            // to int; entries 0 and 1 are not needed for a pixel-only result.
            int canvasWidthPixel = (int) defringed_boundaries[2];
            int canvasHeightPixel = (int) defringed_boundaries[3];

            // The report replaces the shared IntegrationPanel.statusText and is also written to
            // the console; its first line carries only the prefix.
            IntegrationPanel.statusText =
                    "4) REGISTER: projective: projection: " + System.lineSeparator() +
                            "4) REGISTER: projective: projection: " + projectionName + System.lineSeparator() +
                            "4) REGISTER: projective: projection: scale " + scale + System.lineSeparator() +
                            "4) REGISTER: projective: projection: reference frame Field Of View in pixels  [width, height] = [" + reference_width_pixels + ", " + reference_height_pixels + "]" + System.lineSeparator() +
                            "4) REGISTER: projective: projection: Full composition Field Of View in pixels [width, height] = [" + canvasWidthPixel + ", " + canvasHeightPixel + "]" + System.lineSeparator() +
                            "4) REGISTER: projective: projection: rotating projection with angle : " + AstroPixelProcessor.angleFormat.format(roll_degrees) + " degrees clockwise";

            ConsolePanel.writeLine(IntegrationPanel.statusText);
            // Two entries only; done() reads just these because calibrated is false on this path.
            return new int[]{canvasWidthPixel, canvasHeightPixel};
        }

        // The calibrated passes use the full rotation built from yaw, pitch and roll in that array
        // order, so the center-of-projection offsets do move the composition here.
        double[][] rotationSphericalMatrix = ProjectionMatrix.createRotationMatrix(new double[]{yaw_rad, pitch_rad, roll_rad});
        // The first pass measures in this projection, and its extents are divided by
        // frame_pixel_scale to report degrees; the user's projection is used only in the second
        // pass.
        String linear_matrix_type = "Equirectangular";
        // Ends up holding the value from the last enabled chunk seen, read from index 12 of its
        // transformation array; the totals, the center of projection and the degrees-per-pixel
        // figure after this loop all use that one value, and it stays 0 if no chunk is enabled.
        double frame_pixel_scale = 0;
        int reference_FOV_x_degrees = 0;
        int reference_FOV_y_degrees = 0;

        // first pass: field of view in degrees with an equirectangular projection
        for(int frame_index = 0; frame_index < frames.length; frame_index++)
        {
            // for each frame, save its original width and its original height
            int original_frame_width = (int) frames[frame_index][0][6];
            int original_frame_height = (int) frames[frame_index][0][7];
            if(frame_index == SelectedFrameIndex)
            {
                // Here the reference size is the unscaled frame size; the second pass overwrites
                // it with the projected extent.
                reference_width_pixels = original_frame_width;
                reference_height_pixels = original_frame_height;
            }

            // for each chunk in the given frame
            for(int chunk_index = 0; chunk_index < frames[frame_index].length; chunk_index++)
            {
                // if we do not need to process this frame, ignore it
                if(!((boolean) frames[frame_index][chunk_index][4]))
                    continue;

                // Unlike the uncalibrated branch, these bounds reset for every chunk, so the
                // reference frame's size in degrees comes from its last enabled chunk only, while
                // the global bounds still cover every chunk.
                double frame_min_longitude = Double.POSITIVE_INFINITY;
                double frame_min_latitude = Double.POSITIVE_INFINITY;
                double frame_max_longitude = Double.NEGATIVE_INFINITY;
                double frame_max_latitude = Double.NEGATIVE_INFINITY;

                Object[] arrayTransformation = (Object[]) frames[frame_index][chunk_index][8];
                // The cast goes through a boxed Double, so element 12 must hold a Double or a
                // ClassCastException is thrown, which done() reports as an execution error.
                frame_pixel_scale = (double) arrayTransformation[12];

                totalTransformation = TransformationBuilder.buildForwardMapping(
                        arrayTransformation,
                        linear_matrix_type,
                        rotationSphericalMatrix,
                        global_filled_pixel_omit,
                        true,
                        true,
                        1.0,
                        0.0,
                        0.0);

                // iterate over the border pixels of the frame

                for(int i = 0 ; i < original_frame_width; i++)
                {
                    // top edge
                    src_point[0] = i;
                    src_point[1] = 0;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                for(int i = 0 ; i < original_frame_width; i++)
                {
                    // bottom edge
                    src_point[0] = i;
                    src_point[1] = original_frame_height-1;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                for(int i = 0 ; i < original_frame_height; i++)
                {
                    // left edge
                    src_point[0] = 0;
                    src_point[1] = i;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                for(int i = 0 ; i < original_frame_height; i++)
                {
                    // right edge
                    src_point[0] = original_frame_width-1;
                    src_point[1] = i;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                // if this frame has already minimum boundaries smaller than the global minimum ones, set them to be the global minimum boundaries
                if(frame_min_longitude < min_longitude)
                    min_longitude = frame_min_longitude;
                if(frame_min_latitude < min_latitude)
                    min_latitude = frame_min_latitude;

                // if this frame has already maximum boundaries bigger than the global maximum ones, set them to be the global maximum boundaries
                if(frame_max_longitude > max_longitude)
                    max_longitude = frame_max_longitude;
                if(frame_max_latitude > max_latitude)
                    max_latitude = frame_max_latitude;

                // calculate width and height in degrees for the selected frame
                if(frame_index == SelectedFrameIndex)
                {
                    // Extent divided by the pixel scale and rounded up: an extent of 3550 with a
                    // pixel scale of 100 gives 35.5, reported as 36.
                    reference_FOV_x_degrees = (int) Math.ceil((frame_max_longitude - frame_min_longitude)/frame_pixel_scale);
                    reference_FOV_y_degrees = (int) Math.ceil((frame_max_latitude - frame_min_latitude)/frame_pixel_scale);
                }
            }
        }

        // the entries 2 and 3 are the total dimensions
        double []defringed_boundaries = AlignmentBounds.defringeBounds(min_longitude, min_latitude, max_longitude, max_latitude);
        defringed_boundaries = AlignmentBounds.computeCanvasBounds(defringed_boundaries[0], defringed_boundaries[1], defringed_boundaries[2], defringed_boundaries[3], 1.0);
        double boundary_left = defringed_boundaries[0];
        double boundary_top = defringed_boundaries[1];
        // Truncated, not rounded up like the reference size: a width of 3599 at pixel scale 100
        // gives 35.
        int total_FOV_x_degrees = (int) (defringed_boundaries[2] / frame_pixel_scale);
        int total_FOV_y_degrees = (int) (defringed_boundaries[3] / frame_pixel_scale);

        // center of projection in degrees, from the left-top corner of the composition
        double center_of_projection_longitude = Math.round((0 - boundary_left + 1) / frame_pixel_scale);
        double center_of_projection_latitude = Math.round((0 - boundary_top + 1) / frame_pixel_scale);

        // Degrees per output pixel as reported: pixel scale 100 at slider scale 0.5 gives 1/50 =
        // 0.02.
        double pixel_degrees = 1./(frame_pixel_scale*scale);

        // second pass: field of view in pixels with the selected projection
        min_longitude = Double.POSITIVE_INFINITY;
        min_latitude = Double.POSITIVE_INFINITY;
        max_longitude = Double.NEGATIVE_INFINITY;
        max_latitude = Double.NEGATIVE_INFINITY;

        for(int frame_index = 0; frame_index < frames.length; frame_index++)
        {
            // for each frame, save its original width and its original height
            int original_frame_width = (int) frames[frame_index][0][6];
            int original_frame_height = (int) frames[frame_index][0][7];
            if(frame_index == SelectedFrameIndex)
            {
                reference_width_pixels = original_frame_width;
                reference_height_pixels = original_frame_height;
            }

            // for each chunk in the given frame
            for(int chunk_index = 0; chunk_index < frames[frame_index].length; chunk_index++)
            {
                // if we do not need to process this frame, ignore it
                if(!((boolean) frames[frame_index][chunk_index][4]))
                    continue;

                double frame_min_longitude = Double.POSITIVE_INFINITY;
                double frame_min_latitude = Double.POSITIVE_INFINITY;
                double frame_max_longitude = Double.NEGATIVE_INFINITY;
                double frame_max_latitude = Double.NEGATIVE_INFINITY;

                Object[] arrayTransformation = (Object[]) frames[frame_index][chunk_index][8];
                // Same arguments as the first pass except the projection name, so the two passes
                // differ only in the projection applied to each chunk.
                totalTransformation = TransformationBuilder.buildForwardMapping(
                        arrayTransformation,
                        projectionName,
                        rotationSphericalMatrix,
                        global_filled_pixel_omit,
                        true,
                        true,
                        1.0,
                        0.0,
                        0.0);

                // iterate over the border pixels of the frame

                for(int i = 0 ; i < original_frame_width; i++)
                {
                    // top edge
                    src_point[0] = i;
                    src_point[1] = 0;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                for(int i = 0 ; i < original_frame_width; i++)
                {
                    // bottom edge
                    src_point[0] = i;
                    src_point[1] = original_frame_height-1;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                for(int i = 0 ; i < original_frame_height; i++)
                {
                    // left edge
                    src_point[0] = 0;
                    src_point[1] = i;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                for(int i = 0 ; i < original_frame_height; i++)
                {
                    // right edge
                    src_point[0] = original_frame_width-1;
                    src_point[1] = i;
                    totalTransformation.apply(src_point, dst_point);

                    if(dst_point[0] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[0] > frame_max_longitude)
                            frame_max_longitude = dst_point[0];
                        if (dst_point[0] < frame_min_longitude)
                            frame_min_longitude = dst_point[0];
                    }
                    if(dst_point[1] != Double.NEGATIVE_INFINITY)
                    {
                        if (dst_point[1] > frame_max_latitude)
                            frame_max_latitude = dst_point[1];
                        if (dst_point[1] < frame_min_latitude)
                            frame_min_latitude = dst_point[1];
                    }
                }

                ((Double) arrayTransformation[12]).doubleValue();

                // if this frame has already minimum boundaries smaller than the global minimum ones, set them to be the global minimum boundaries
                if(frame_min_longitude < min_longitude)
                    min_longitude = frame_min_longitude;
                if(frame_min_latitude < min_latitude)
                    min_latitude = frame_min_latitude;

                // if this frame has already maximum boundaries bigger than the global maximum ones, set them to be the global maximum boundaries
                if(frame_max_longitude > max_longitude)
                    max_longitude = frame_max_longitude;
                if(frame_max_latitude > max_latitude)
                    max_latitude = frame_max_latitude;

                // calculate width and height in pixels for the selected frame
                if(frame_index == SelectedFrameIndex)
                {
                    // The reference frame's pixel size is its last enabled chunk's projected
                    // extent times scale, truncated; it goes into the report but not into the
                    // returned array.
                    reference_width_pixels = (int) ((frame_max_longitude - frame_min_longitude)*scale);
                    reference_height_pixels = (int) ((frame_max_latitude - frame_min_latitude)*scale);
                }
            }
        }

        // the entries 2 and 3 are the canvas dimensions
        defringed_boundaries = AlignmentBounds.defringeBounds(min_longitude, min_latitude, max_longitude, max_latitude);
        // This time the slider scale is passed, so entries 2 and 3 are read directly as the canvas
        // size in pixels.
        defringed_boundaries = AlignmentBounds.computeCanvasBounds(defringed_boundaries[0], defringed_boundaries[1], defringed_boundaries[2], defringed_boundaries[3], scale);

        // The canvas size in pixels only goes into the report; the returned array carries the
        // degree figures.
        int canvasWidthPixel = (int) defringed_boundaries[2];
        int canvasHeightPixel = (int) defringed_boundaries[3];

        // center of projection in pixels, from the left-top corner of the canvas
        double canvasCenterOffsetPixelX = Math.round((0-defringed_boundaries[0]+1)*scale);
        double canvasCenterOffsetPixelY = Math.round((0-defringed_boundaries[1]+1)*scale);

        // The calibrated report lists the sizes in pixels and degrees, the center of projection in
        // both units, the pixel size at the center and the three rotation angles; like the
        // uncalibrated one, it replaces IntegrationPanel.statusText.
        IntegrationPanel.statusText =
                "4) REGISTER: calibrated projective: projection: " + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: " + projectionName + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: scale " + scale + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: reference frame Field Of View in  pixels [    width,   height] = [" + reference_width_pixels + ", " + reference_height_pixels + "]" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: Total Field Of View in pixels            [    width,   height] = [" + canvasWidthPixel + ", " + canvasHeightPixel + "]" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: Center Of Projection in pixels           [    width,   height] = [" + (int) canvasCenterOffsetPixelX + ", " + (int) canvasCenterOffsetPixelY + "]" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: reference frame Field Of View in degrees [longitude, latitude] = [" + AstroPixelProcessor.degreesFormat.format(reference_FOV_x_degrees) + ", " + AstroPixelProcessor.degreesFormat.format(reference_FOV_y_degrees) + "]" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: Total Field Of View in degrees           [longitude, latitude] = [" + AstroPixelProcessor.degreesFormat.format(total_FOV_x_degrees) + ", " + AstroPixelProcessor.degreesFormat.format(total_FOV_y_degrees) + "]" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: Center Of Projection in degrees          [longitude, latitude] = [" + AstroPixelProcessor.degreesFormat.format((int) center_of_projection_longitude) + ", " + AstroPixelProcessor.degreesFormat.format((int) center_of_projection_latitude) + "]" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: at Center Of Projection, we have 1 pixel = " + AstroPixelProcessor.pixelScaleFormat.format(pixel_degrees) + " degrees " + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: rotating projection with angle : " + AstroPixelProcessor.angleFormat.format(roll_degrees) + " degrees clockwise" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: moving Center Of Projection horizontally with : " + AstroPixelProcessor.angleFormat.format(pitch_degrees) + " degrees" + System.lineSeparator() +
                        "4) REGISTER: calibrated projective: projection: moving Center Of Projection   vertically with: " + AstroPixelProcessor.angleFormat.format(yaw_degrees) + " degrees";
        ConsolePanel.writeLine(IntegrationPanel.statusText);
        // Four entries in degrees; the center values were already rounded, so this rounding only
        // converts them to int.
        return new int[]{total_FOV_x_degrees, total_FOV_y_degrees, (int) Math.round(center_of_projection_longitude), (int) Math.round(center_of_projection_latitude)};
    }

    /**
     * Set by the constructor and cleared in done(); when null, computeFieldOfView returns null.
     */
    private Object [][][]frames;
    /**
     * Captured from the combo box; used by the calibrated second pass and by both reports.
     */
    private String projectionName;
    /**
     * Multiplies projected extents into pixels and divides the degrees-per-pixel figure.
     */
    private float scale;
    /**
     * Same text as the prefix of every line in the calibrated report.
     */
    public static final String calibratedProjectiveString = "4) REGISTER: calibrated projective: projection: ";
    /**
     * Same text as the prefix of every line in the uncalibrated report.
     */
    public static final String projectiveString = "4) REGISTER: projective: projection: ";
    /**
     * Written by computeFieldOfView on the worker thread and read by done() on the event dispatch
     * thread after get() returns, and the Future contract orders that write before the read.
     */
    private boolean calibrated;
}
