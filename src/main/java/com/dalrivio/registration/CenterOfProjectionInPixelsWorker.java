/*
 * Works out, on a background thread, where the reference frame's projection centre lands in the
 * output image's pixel grid, and in one branch also a cross of 72 guide points around it along
 * rotated axes. The constructor fixes the reference frame and projection name from UI state, and
 * the background run reads the rotation, tilt and roll angles from MainWindow when it starts. A
 * specific marker in an enabled entry's table chooses the path. Each path traces the borders of
 * every enabled frame through a forward mapping to find the overall extent, derives a scaled
 * origin from it, then places the reference centre relative to that origin. When the run ends,
 * done reports a cancellation or failure and then drops its references to the input.
 */
package com.dalrivio.registration;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.alignment.AlignmentBounds;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.projections.ProjectionMatrix;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * As a SwingWorker, doInBackground runs on a worker thread and done runs afterwards on the Swing
 * event thread, so the result is only valid once done has been reached.
 */
public class CenterOfProjectionInPixelsWorker extends SwingWorker
{
    /**
     * Indexed as frames[group][entry][column]: column 4 holds a Boolean enable flag, columns 6 and
     * 7 the integer width and height, column 8 an Object[] table and column 9 a second table.
     * Width and height are read only from entry 0 of each group.
     */
    private Object[][][] frames;
    /**
     * Captured once at construction, so changing the combo box during a run does not affect it.
     */
    private String projectionName;
    /**
     * Output scale that multiplies every offset from the origin; at 0.5 a projected distance of
     * 100 becomes 50 pixels.
     */
    private float scale;
    /**
     * Index of the frame group treated as the reference; only that group's entries supply the
     * centre point and the axis vectors.
     */
    private int referenceIndex;

    /**
     * frames may be null; the run then cancels itself instead of throwing.
     */
    public CenterOfProjectionInPixelsWorker(Object[][][] frames, float scale)
    {
        this.frames = frames;

        int refIndex = 0;
        // The match uses ==, so it finds the row only when the frame table holds the very same
        // File instance as selectedFile, not just an equal path.
        for(int i = 0; i < MainWindow.frameTable.length; i++)
        {
            if(MainWindow.selectedFile == (File)MainWindow.frameTable[i][2])
            {
                refIndex = i;
                break;
            }
        }

        // Falls back to row 0 when no row matches or the table is empty, so the first group acts
        // as the reference.
        this.referenceIndex = refIndex;

        // Reads the item at the currently selected index, which makes the constructor depend on
        // the combo box having a selection when the worker is created.
        this.projectionName = AstroPixelProcessor.projectionBox.getItemAt(AstroPixelProcessor.projectionBox.getSelectedIndex());

        this.scale = scale;
    }

    /**
     * Returns 73 rows of integer (x, y) pixel positions, row 0 being the centre, or null when the
     * worker is cancelled or has no frames.
     */
    protected int[][] computeCenterPixels()
    {
        // Cancelling here, rather than returning at once, lets the isCancelled check below handle
        // both a null input and an outside cancellation the same way.
        if(frames == null)
        {
            cancel(true);
        }

        if(isCancelled())
        {
            return null;
        }

        // The flag becomes true if any enabled entry's table starts with the exact marker string;
        // break leaves only the inner loop, but the flag then stays set.
        boolean undistortionTransformExists = false;
        for(int i = 0; i < frames.length; i++)
        {
            for(int j = 0; j < frames[i].length; j++)
            {
                // Both casts expect boxed values: column 4 must hold a Boolean and element 0 of
                // the column 8 table a String, or a ClassCastException ends the run as an
                // execution failure.
                if(((boolean)frames[i][j][4]) && ((String)(((Object[])frames[i][j][8])[0])).equals("calibratedProjective radialUndistortion undistortionTransformation"))
                {
                    undistortionTransformExists = true;
                    break;
                }
            }
        }

        // 18 points on each of four lines plus the centre gives 1 + 18 * 4 = 73 rows, each line's
        // points 10 spacing units apart.
        int pointsPerLine = 18;
        int spacingPixels = 10;

        // centre point followed by four lines of points along the +x, -x, +y and -y reference axes
        float[][] centerOfProjectionInPoints = new float[1+(pointsPerLine*4)][2];

        // This path uses rotation only and a fixed Gnomonic/Rectilinear mapping, ignoring the
        // selected projection name.
        if(!undistortionTransformExists)
        {
            double[] angles = new double[3];

            double rot = MainWindow.rotation;
            if(MainWindow.rotation == 0)
            {
                rot = 0;
            }

            // Degrees become radians with the sign flipped, e.g. a rotation of 90 gives -90 / 180
            // * π ≈ -1.5708.
            double rotation = -rot/180.0*Math.PI;

            // Only angles[2] carries a value here; the other two slots stay 0, so no tilt or roll
            // enters this matrix.
            angles[2] = rotation;
            angles[0] = 0;
            angles[1] = 0;

            double[][] rotationMatrix = ProjectionMatrix.rotationMatrix(angles);

            // These buffers are shared across every apply call; apply writes into
            // outputCoordinate, so each result must be read before the next call.
            double[] scratch = new double[3];
            double[] inputCoordinate = new double[2];
            double[] outputCoordinate = new double[2];

            // Starting at opposite infinities lets the first finite coordinate replace each bound.
            // If no entry is enabled they stay infinite and are passed on that way.
            double maxXRotated = Double.NEGATIVE_INFINITY;
            double minXRotated = Double.POSITIVE_INFINITY;
            double maxYRotated = Double.NEGATIVE_INFINITY;
            double minYRotated = Double.POSITIVE_INFINITY;

            for(int i = 0; i < frames.length; i++)
            {
                // Width and height come from entry 0 and are used for every entry of the group, so
                // all entries of a group are traced over the same border.
                int w = (int)frames[i][0][6];
                int h = (int)frames[i][0][7];

                Object[][] tables = new Object[frames[i].length][];
                for(int j = 0; j < tables.length; j++)
                {
                    tables[j] = (Object[])frames[i][j][8];
                }

                for(int j = 0; j < frames[i].length; j++)
                {
                    // Disabled entries add nothing to the extent.
                    if((boolean)frames[i][j][4])
                    {
                        double curMinX = Double.POSITIVE_INFINITY;
                        double curMinY = Double.POSITIVE_INFINITY;
                        double curMaxX = Double.NEGATIVE_INFINITY;
                        double curMaxY = Double.NEGATIVE_INFINITY;

                        // Built at scale 1.0 with origin (0, 0), so the traced bounds are in
                        // unscaled projected units; the origin derived from them applies the scale
                        // later.
                        ForwardMapping forwardTransformation = TransformationBuilder.buildForwardMapping(tables[j], 
                                "Gnomonic/Rectilinear", rotationMatrix, scratch, true, true, 1.0, 0, 0);

                        // trace the four image borders to find the projected extent
                        for(int x = 0; x < w; x++)
                        {
                            // Top row: y = 0 for every x from 0 to w-1.
                            inputCoordinate[0] = x;
                            inputCoordinate[1] = 0;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            // A component equal to NEGATIVE_INFINITY is treated as having no
                            // projection and is left out; x and y are checked separately, so one
                            // can count while the other is skipped.
                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        // Bottom row at y = h-1; the corners shared with the side columns are
                        // simply visited twice.
                        for(int x = 0; x < w; x++)
                        {
                            inputCoordinate[0] = x;
                            inputCoordinate[1] = h-1;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        // Left column at x = 0.
                        for(int y = 0; y < h; y++)
                        {
                            inputCoordinate[0] = 0;
                            inputCoordinate[1] = y;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        // Right column at x = w-1.
                        for(int y = 0; y < h; y++)
                        {
                            inputCoordinate[0] = w-1;
                            inputCoordinate[1] = y;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        // Folds this entry's extent into the extent over all groups.
                        if(curMinX < minXRotated)
                        {
                            minXRotated = curMinX;
                        }

                        if(curMinY < minYRotated)
                        {
                            minYRotated = curMinY;
                        }

                        if(curMaxX > maxXRotated)
                        {
                            maxXRotated = curMaxX;
                        }

                        if(curMaxY > maxYRotated)
                        {
                            maxYRotated = curMaxY;
                        }
                    }
                }
            }

            // For a 1000 by 600 extent the origin depends on the scale passed in, so the bounds
            // and the centre mapping below must use the same scale.
            double[] midXAndMidY = AlignmentBounds.computeOrigin(minXRotated,minYRotated,maxXRotated,maxYRotated,scale);
            double midX = midXAndMidY[0];
            double midY = midXAndMidY[1];

            // Second pass: only the reference group is mapped, now with the scale and the origin
            // just computed.
            for(int i = 0; i < frames.length; i++)
            {
                int w = (int)frames[i][0][6];
                int h = (int)frames[i][0][7];

                Object[][] tables = new Object[frames[i].length][];
                Object[][] projectTables = new Object[frames[i].length][];
                for(int j = 0; j < tables.length; j++)
                {
                    tables[j] = (Object[])frames[i][j][8];
                    projectTables[j] = (Object[])frames[i][j][9];
                }

                for(int j = 0; j < frames[i].length; j++)
                {
                    // With several enabled entries in the reference group, each overwrites point 0
                    // and the last one wins.
                    if((boolean)frames[i][j][4] && i == referenceIndex)
                    {
                        // Unlike the bounds pass, this mapping takes the real scale and the
                        // origin, so its output is already in output pixels.
                        ForwardMapping inverseTransformation = TransformationBuilder.buildForwardMapping(tables[j], 
                                "Gnomonic/Rectilinear", rotationMatrix, scratch, false, true, scale, 
                                midX, midY);

                        // The centre uses exact halves, e.g. a 4001 by 3000 frame gives (2000.5,
                        // 1500.0) rather than a pixel index.
                        inputCoordinate[0] = w/2.0;
                        inputCoordinate[1] = h/2.0;
                        inverseTransformation.apply(inputCoordinate, outputCoordinate);
                        // Only row 0 is set on this path; rows 1 to 72 keep their default 0 and
                        // round to (0, 0).
                        centerOfProjectionInPoints[0][0] = (float)outputCoordinate[0];
                        centerOfProjectionInPoints[0][1] = (float)outputCoordinate[1];
                    }
                }
            }

        }
        else
        {
            // Marker path: rotation, tilt and roll all feed the mapping, and the projection
            // selected in the UI is used.
            double[] angles = new double[3];

            double rot = MainWindow.rotation;
            if(MainWindow.rotation == 0)
            {
                rot = 0;
            }

            double rotation = -rot/180.0*Math.PI;

            double tl = MainWindow.tilt;
            if(MainWindow.tilt == 0)
            {
                tl = 0;
            }

            // Tilt and roll keep their sign, while rotation is negated, e.g. tilt 10 gives about
            // +0.1745 radians.
            double tilt = tl/180.0*Math.PI;

            double rl = MainWindow.roll;
            if(MainWindow.roll == 0)
            {
                rl = 0;
            }

            double roll = rl/180.0*Math.PI;

            // Slot order used throughout: [0] roll, [1] tilt, [2] rotation.
            angles[2] = rotation;
            angles[0] = roll;
            angles[1] = tilt;

            double[][] rotationMatrix = ProjectionMatrix.rotationMatrix(angles);
            // The same array is reused only after the full matrix has been built; rotationOnly
            // drops tilt and roll so the guide axes turn with rotation alone.
            angles[2] = rotation;
            angles[0] = 0;
            angles[1] = 0;
            double[][] rotationOnly = ProjectionMatrix.rotationMatrix(angles);

            double[] scratch = new double[3];
            double[] rotatedRefVector;
            double[] referenceXVector = new double[2];
            double[] referenceYVector = new double[2];
            double[] inputCoordinate = new double[2];
            double[] outputCoordinate = new double[2];

            double flenp;

            for(int i = 0; i < frames.length; i++)
            {
                int n = frames[i].length;

                Object[][] tables = new Object[n][];
                Object[][] projectTables = new Object[n][];
                for(int j = 0; j < n; j++)
                {
                    tables[j] = (Object[])frames[i][j][8];
                    projectTables[j] = (Object[])frames[i][j][9];
                }

                for(int j = 0; j < frames[i].length; j++)
                {
                    if((boolean)frames[i][j][4])
                    {
                        // The cast unboxes table element 12, so it must hold a Double; an Integer
                        // there throws a ClassCastException.
                        flenp = (double)tables[j][12];

                        // The last enabled entry of the reference group sets both vectors; if none
                        // is enabled they stay (0, 0) and every guide point falls on the centre.
                        if(i == referenceIndex)
                        {
                            // rotated unit x and -y axes, scaled by the focal length
                            rotatedRefVector = MatrixOperations.multiplyVector(rotationOnly, new double[]{1,0,0});
                            inputCoordinate[0] = rotatedRefVector[0]*flenp;
                            inputCoordinate[1] = rotatedRefVector[1]*flenp;

                            // Only the x and y parts of the rotated vector are kept; its third
                            // component is dropped.
                            referenceXVector[0] = inputCoordinate[0];
                            referenceXVector[1] = inputCoordinate[1];

                            rotatedRefVector = MatrixOperations.multiplyVector(rotationOnly, new double[]{0,-1,0});
                            inputCoordinate[0] = rotatedRefVector[0]*flenp;
                            inputCoordinate[1] = rotatedRefVector[1]*flenp;

                            referenceYVector[0] = inputCoordinate[0];
                            referenceYVector[1] = inputCoordinate[1];
                        }
                    }
                }
            }

            // The extent is traced again with the full rotation and selected projection, since the
            // first branch's bounds do not apply here.
            double maxXRotated = Double.NEGATIVE_INFINITY;
            double minXRotated = Double.POSITIVE_INFINITY;
            double maxYRotated = Double.NEGATIVE_INFINITY;
            double minYRotated = Double.POSITIVE_INFINITY;

            for(int i = 0; i < frames.length; i++)
            {
                int w = (int)frames[i][0][6];
                int h = (int)frames[i][0][7];

                Object[][] tables = new Object[frames[i].length][];
                for(int j = 0; j < tables.length; j++)
                {
                    tables[j] = (Object[])frames[i][j][8];
                }

                for(int j = 0; j < frames[i].length; j++)
                {
                    if((boolean)frames[i][j][4])
                    {
                        double curMinX = Double.POSITIVE_INFINITY;
                        double curMinY = Double.POSITIVE_INFINITY;
                        double curMaxX = Double.NEGATIVE_INFINITY;
                        double curMaxY = Double.NEGATIVE_INFINITY;

                        // Scale 1.0 and origin (0, 0) again keep the bounds unscaled; the fifth
                        // argument is false here, unlike the first branch's bounds pass.
                        ForwardMapping forwardTransformation = TransformationBuilder.buildForwardMapping(tables[j], 
                                projectionName, rotationMatrix, scratch, false, true, 1.0, 0, 0);

                        // trace the four image borders to find the projected extent
                        for(int x = 0; x < w; x++)
                        {
                            inputCoordinate[0] = x;
                            inputCoordinate[1] = 0;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        for(int x = 0; x < w; x++)
                        {
                            inputCoordinate[0] = x;
                            inputCoordinate[1] = h-1;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        for(int y = 0; y < h; y++)
                        {
                            inputCoordinate[0] = 0;
                            inputCoordinate[1] = y;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        for(int y = 0; y < h; y++)
                        {
                            inputCoordinate[0] = w-1;
                            inputCoordinate[1] = y;

                            forwardTransformation.apply(inputCoordinate, outputCoordinate);

                            if(outputCoordinate[0] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[0] > curMaxX)
                                {
                                    curMaxX = outputCoordinate[0];
                                }

                                if(outputCoordinate[0] < curMinX)
                                {
                                    curMinX = outputCoordinate[0];
                                }
                            }

                            if(outputCoordinate[1] != Double.NEGATIVE_INFINITY)
                            {
                                if(outputCoordinate[1] > curMaxY)
                                {
                                    curMaxY = outputCoordinate[1];
                                }

                                if(outputCoordinate[1] < curMinY)
                                {
                                    curMinY = outputCoordinate[1];
                                }
                            }
                        }

                        if(curMinX < minXRotated)
                        {
                            minXRotated = curMinX;
                        }

                        if(curMinY < minYRotated)
                        {
                            minYRotated = curMinY;
                        }

                        if(curMaxX > maxXRotated)
                        {
                            maxXRotated = curMaxX;
                        }

                        if(curMaxY > maxYRotated)
                        {
                            maxYRotated = curMaxY;
                        }
                    }
                }
            }

            // computeBounds reshapes the raw extent into four values, which computeOrigin then
            // turns into the scaled origin at indices 0 and 1.
            double[] midXAndMidY = AlignmentBounds.computeBounds(minXRotated,minYRotated,maxXRotated,maxYRotated);
            double[] scaledMidXAndScaledMidY = AlignmentBounds.computeOrigin(midXAndMidY[0],midXAndMidY[1],midXAndMidY[2],midXAndMidY[3],scale);

            double midX = scaledMidXAndScaledMidY[0];
            double midY = scaledMidXAndScaledMidY[1];

            // Final pass over the reference group: places the centre and lays out the guide lines.
            for(int i = 0; i < frames.length; i++)
            {
                Object[][] tables = new Object[frames[i].length][];
                Object[][] projectTables = new Object[frames[i].length][];
                for(int j = 0; j < tables.length; j++)
                {
                    tables[j] = (Object[])frames[i][j][8];
                    projectTables[j] = (Object[])frames[i][j][9];
                }

                for(int j = 0; j < frames[i].length; j++)
                {
                    if((boolean)frames[i][j][4])
                    {
                        flenp = (double)tables[j][12];

                        if(i == referenceIndex)
                        {
                            // Exact string comparison; any other projection name takes the branch
                            // that puts the centre at the projected origin.
                            if(projectionName.equals("Gnomonic/Rectilinear"))
                            {
                                // Entries [0][2] and [1][2] of the table's element 11 matrix give
                                // the projected position of the centre; the table must hold a
                                // double[][] there.
                                double[][] projectionAndScaleMatrix = (double[][])(tables[j][11]);

                                // Worked case: a matrix value of 300 with midX = -200 and scale
                                // 0.5 gives (300 + 200) * 0.5 = 250 pixels.
                                inputCoordinate[0] = (projectionAndScaleMatrix[0][2] - midX)*scale;
                                inputCoordinate[1] = (projectionAndScaleMatrix[1][2] - midY)*scale;

                                centerOfProjectionInPoints[0][0] = (float)inputCoordinate[0];
                                centerOfProjectionInPoints[0][1] = (float)inputCoordinate[1];
                            }
                            else
                            {
                                // Projected point (0, 0) is taken as the centre, e.g. midX =
                                // -1200, midY = -800 and scale 0.5 give (600, 400).
                                inputCoordinate[0] = (0.0 - midX)*scale;
                                inputCoordinate[1] = (0.0 - midY)*scale;

                                centerOfProjectionInPoints[0][0] = (float)inputCoordinate[0];
                                centerOfProjectionInPoints[0][1] = (float)inputCoordinate[1];
                            }

                            // Rows 1-18 step along +X, 19-36 along -X, 37-54 along the rotated -y
                            // axis and 55-72 opposite it.
                            for(int k = 0; k < pointsPerLine; k++)
                            {
                                // Offset = (k+1) * vector * scale * 10, e.g. a vector x of 2 at
                                // scale 0.5 puts k = 0 at centre + 10 and k = 17 at centre + 180.
                                centerOfProjectionInPoints[k+1][0] = (float)(centerOfProjectionInPoints[0][0]+((k+1)*referenceXVector[0]*scale*spacingPixels));
                                centerOfProjectionInPoints[k+1][1] = (float)(centerOfProjectionInPoints[0][1]+((k+1)*referenceXVector[1]*scale*spacingPixels));
                                centerOfProjectionInPoints[k+1+pointsPerLine][0] = (float)(centerOfProjectionInPoints[0][0]-((k+1)*referenceXVector[0]*scale*spacingPixels));
                                centerOfProjectionInPoints[k+1+pointsPerLine][1] = (float)(centerOfProjectionInPoints[0][1]-((k+1)*referenceXVector[1]*scale*spacingPixels));
                                centerOfProjectionInPoints[k+1+(pointsPerLine*2)][0] = (float)(centerOfProjectionInPoints[0][0]+((k+1)*referenceYVector[0]*scale*spacingPixels));
                                centerOfProjectionInPoints[k+1+(pointsPerLine*2)][1] = (float)(centerOfProjectionInPoints[0][1]+((k+1)*referenceYVector[1]*scale*spacingPixels));
                                centerOfProjectionInPoints[k+1+(pointsPerLine*3)][0] = (float)(centerOfProjectionInPoints[0][0]-((k+1)*referenceYVector[0]*scale*spacingPixels));
                                centerOfProjectionInPoints[k+1+(pointsPerLine*3)][1] = (float)(centerOfProjectionInPoints[0][1]-((k+1)*referenceYVector[1]*scale*spacingPixels));
                            }
                        }
                    }
                }
            }
        }

        // Row count and the two columns are copied from the float array, so the shape stays 73 by
        // 2.
        int[][] intCenterOfProjectionInPoints = new int[centerOfProjectionInPoints.length][centerOfProjectionInPoints[0].length];

        for(int i = 0; i < centerOfProjectionInPoints.length; i++)
        {
            for(int j = 0; j < centerOfProjectionInPoints[0].length; j++)
            {
                // Math.round on a float returns an int and rounds halves upwards, e.g. 2.5 gives 3
                // and -2.5 gives -2.
                intCenterOfProjectionInPoints[i][j] = Math.round(centerOfProjectionInPoints[i][j]);
            }
        }

        // Rows left unset on the non-marker path are returned as (0, 0).
        return intCenterOfProjectionInPoints;
    }

    @Override
    public void done()
    {
        // get is called only to surface a cancellation or a failure from the background run; its
        // value is not kept here.
        try
        {
            get();
        }
        catch(InterruptedException | CancellationException e)
        {
            // A CancellationException arrives here both when cancel was called from outside and
            // when the run cancelled itself because frames was null.
            ConsolePanel.writeLine("GetCenterOfProjectionInPixels was cancelled!");
        }
        catch (ExecutionException e)
        {
            // ExecutionException wraps whatever doInBackground threw, such as a ClassCastException
            // from a table cell, and the dialog receives that wrapper.
            ModuleErrorDialog.showModuleError(e, "GetCenterOfProjectionInPixels");
            ConsolePanel.writeLine("GetCenterOfProjectionInPixels experienced an execution exception!");
        }

        // Clearing these releases the frame data. Another computeCenterPixels call on this
        // instance would then find frames null and return null.
        frames = null;
        projectionName = null;
    }

    @Override
    protected Object doInBackground()
    {
        // Runs on the worker thread, so the MainWindow angles are read at that moment rather than
        // when the worker was built.
        return computeCenterPixels();
    }
}
