/*
 * Finds a center of projection for the calibrated projective projection by projecting the border
 * pixels of every enabled frame and stepping the center one degree per axis toward the middle of
 * their combined extent. The constructor disables the centralize button before the work starts.
 * doInBackground runs computeCenter off the event thread, and done applies the result to the two
 * center-of-projection sliders and re-enables the button. The search writes MainWindow.centerX and
 * centerY after every step, so they hold the latest step even when the loop stops without
 * settling.
 */
package com.dalrivio.registration;

import com.dalrivio.algebra.MatrixInverter;
import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.alignment.AlignmentBounds;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.projections.ProjectionMatrix;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;

import javax.swing.SwingWorker;

/**
 * Iteratively moves the center of projection of the calibrated projective projection,
 * one degree per step, until the projected frames are centred around it.
 */
public class CentralizeCalibratedProjectiveProjection extends SwingWorker<int[], Object[]> {
	/**
	 * Frame table indexed [group][frame][field]: field 4 is read as the enabled flag, 6 and 7 as
	 * width and height, and 8 as the shot parameter array. It is released in done().
	 */
	private Object[][][] data;

	public CentralizeCalibratedProjectiveProjection(Object [][][] data){
		this.data = data;
		// The button stays disabled until done() re-enables it, whatever the outcome.
		AstroPixelProcessor.centralizeButton.setEnabled(false);
		AstroPixelProcessor.centralizeAllowed = false;
	}

	@Override
	protected int[] doInBackground(){
		return computeCenter();
	}

	@Override
	public void done(){
		try{
			// When computeCenter finds no enabled calibrated projective frame, it cancels the
			// worker, so get() throws CancellationException and the cancelled message below is
			// printed instead of a center.
			int[] center = get();
			if (null != center){
				String message = System.lineSeparator() + "4) REGISTER: Centralize calibrated projective projection found the center." + System.lineSeparator() +
				                 "4) REGISTER: setting the Center Of Projection to: " + System.lineSeparator() +
				                 "4) REGISTER: Center Of Projection horizontal : " + center[0] + " degrees" + System.lineSeparator() +
				                 "4) REGISTER: Center Of Projection vertical   : " + center[1] + " degrees";
				AstroPixelProcessor.copHorizontalSlider.setValue(center[0]);
				AstroPixelProcessor.copVerticalSlider.setValue(center[1]);
				ConsolePanel.writeLine(message);
			}
		}catch(InterruptedException | java.util.concurrent.CancellationException e){
			ConsolePanel.writeLine( "Centralize calibrated projective projection was cancelled!" );
		}catch(java.util.concurrent.ExecutionException e){
			ModuleErrorDialog.showModuleError(e,"CentralizeCalibratedProjectiveProjection");
			ConsolePanel.writeLine( "Centralize calibrated projective projection experienced an execution exception!" );
		}
		data = null;
		AstroPixelProcessor.centralizeButton.setEnabled(true);
	}

	protected int[] computeCenter(){
		if (null == data) cancel(true);
		if (isCancelled()) return null;
		///Check that we can do centralization:
		boolean calibratedPresent = false;
		// Centralization needs at least one enabled frame whose first shot parameter names the
		// calibrated projective undistortion chain. This also means the measuring loop below meets
		// an enabled frame and sets scalingFactor.
		for (int k=0; k<data.length; k++){
			for (int fr=0; fr<data[k].length; fr++){
				if ((boolean)data[k][fr][4] && ((String)((Object[])data[k][fr][8])[0]).equals("calibratedProjective radialUndistortion undistortionTransformation")){
					calibratedPresent = true;break;
				}
			}
		}
		if (calibratedPresent){
			double projectionAngleRad;
			projectionAngleRad = MainWindow.projectionAngle;
			if (MainWindow.projectionAngle == 0) projectionAngleRad = 0;
			// Degrees become radians with the sign flipped, e.g. 90 becomes -π/2.
			projectionAngleRad = -projectionAngleRad / 180 * Math.PI;
			double [][] projectionMatrix = null;
			double latitude, longitude;
			double [][] centeredProjectionMatrix = null,partialMatrix = null;
			double [] in = new double[2], out = new double[2];
			double [] zeroInp = new double[3];
			double [] argument = new double[3];
			double xProjectionPadRight,yProjectionPadRight,xProjectionPadLeft,yProjectionPadLeft;
			xProjectionPadRight = yProjectionPadRight = Double.POSITIVE_INFINITY;
			xProjectionPadLeft = yProjectionPadLeft = Double.NEGATIVE_INFINITY;
			double xProjectionRight, yProjectionRight, xProjectionLeft, yProjectionLeft;
			xProjectionRight = yProjectionRight = Double.POSITIVE_INFINITY;
			xProjectionLeft = yProjectionLeft = Double.NEGATIVE_INFINITY;
			int m = 0, ci = 0;
			double scalingFactor=0;
			int [] output = new int[2];
			double [] calibratedCenter = new double[2];
			boolean centered;
			///Start centralization from the origin.
			MainWindow.centerX = 0;
			MainWindow.centerY = 0;
			// The loop runs at most 180 steps, and each step moves the center by at most one
			// degree per axis.
			for (ci = 0; ci < 180; ci++){
				///Initialize settings based on centering point
				double centerXDegrees = MainWindow.centerX;
				if (MainWindow.centerX == 0) centerXDegrees = 0;
				double centerHorizontal = centerXDegrees / 180 * Math.PI;
				double centerYDegrees = MainWindow.centerY;
				if (MainWindow.centerY == 0) centerYDegrees = 0;
				double centerVertical = centerYDegrees / 180 * Math.PI;
				// Left bounds start at +infinity and right bounds at -infinity so the first
				// measured frame replaces them. They are reset every step because the extent
				// changes with the center.
				xProjectionPadLeft = yProjectionPadLeft = Double.POSITIVE_INFINITY;
				xProjectionPadRight = yProjectionPadRight = Double.NEGATIVE_INFINITY;
				argument[0] = centerVertical;argument[1] = centerHorizontal;
				argument[2] = projectionAngleRad;
				// Frames are projected with the matrix for the current center, while the matrix
				// built at the origin is used, once inverted, only to transform the offsets below.
				centeredProjectionMatrix = ProjectionMatrix.create( argument );
				///Projection matrix at the origin, inverted in place below
				argument[0] = 0;
				argument[1] = 0;argument[2] = projectionAngleRad;
				projectionMatrix = ProjectionMatrix.create( argument );
				m = projectionMatrix.length;
				partialMatrix = new double[m][2*m];
				MatrixInverter.invertInPlace(projectionMatrix, partialMatrix);
				ForwardMapping forwardMapping = null;
				for (int k=0; k<data.length; k++){
					// Width and height come from the group's first frame and are used for every
					// frame in the group.
					int widthIt = (int)data[k][0][6];
					int heightIt = (int)data[k][0][7];
					for (int fr=0; fr<data[k].length; fr++){
						if ((boolean)data[k][fr][4]){
							//Search for minima/maxima of the projected shot.
							xProjectionLeft = yProjectionLeft = Double.POSITIVE_INFINITY;
							xProjectionRight = yProjectionRight = Double.NEGATIVE_INFINITY;
							Object [] shotParameters = (Object[])data[k][fr][8];
							// This is overwritten for each enabled frame, so the pixel conversion
							// after the loops uses the value from the last enabled frame.
							scalingFactor = (double)shotParameters[12];
							////////Search along exterior parts of image for min/max and ignore inner pixels:
							forwardMapping = TransformationBuilder.buildForwardMapping(shotParameters, "Equirectangular", centeredProjectionMatrix, zeroInp, true, true, 1, 0, 0);
							// Only the four image edges are mapped: top row, bottom row, left
							// column and right column. A coordinate returned as negative infinity
							// is skipped for its axis and does not widen the extent.
							for (m=0; m<widthIt; m++){
								in[0] = m;in[1] = 0;
								forwardMapping.apply(in, out);
								if (out[0] != Double.NEGATIVE_INFINITY){
									if (out[0] > xProjectionRight) xProjectionRight = out[0];
									if (out[0] < xProjectionLeft) xProjectionLeft = out[0];
								}
								if (out[1] != Double.NEGATIVE_INFINITY){
									if (out[1] > yProjectionRight) yProjectionRight = out[1];
									if (out[1] < yProjectionLeft) yProjectionLeft = out[1];
								}
							}
							for (m=0; m<widthIt; m++){
								in[0] = m;in[1] = heightIt - 1;
								forwardMapping.apply(in, out);
								if (out[0] != Double.NEGATIVE_INFINITY){
									if (out[0] > xProjectionRight) xProjectionRight = out[0];
									if (out[0] < xProjectionLeft) xProjectionLeft = out[0];
								}
								if (out[1] != Double.NEGATIVE_INFINITY){
									if (out[1] > yProjectionRight) yProjectionRight = out[1];
									if (out[1] < yProjectionLeft) yProjectionLeft = out[1];
								}
							}
							for (m=0; m<heightIt; m++){
								in[0] = 0;in[1] = m;
								forwardMapping.apply(in, out);
								if (out[0] != Double.NEGATIVE_INFINITY){
									if (out[0] > xProjectionRight) xProjectionRight = out[0];
									if (out[0] < xProjectionLeft) xProjectionLeft = out[0];
								}
								if (out[1] != Double.NEGATIVE_INFINITY){
									if (out[1] > yProjectionRight) yProjectionRight = out[1];
									if (out[1] < yProjectionLeft) yProjectionLeft = out[1];
								}
							}
							for (m=0; m<heightIt; m++){
								in[0] = widthIt - 1;in[1] = m;
								forwardMapping.apply(in, out);
								if (out[0] != Double.NEGATIVE_INFINITY){
									if (out[0] > xProjectionRight) xProjectionRight = out[0];
									if (out[0] < xProjectionLeft) xProjectionLeft = out[0];
								}
								if (out[1] != Double.NEGATIVE_INFINITY){
									if (out[1] > yProjectionRight) yProjectionRight = out[1];
									if (out[1] < yProjectionLeft) yProjectionLeft = out[1];
								}
							}
							// Folds this frame's extent into the union over all enabled frames.
							if (xProjectionLeft < xProjectionPadLeft) xProjectionPadLeft = xProjectionLeft;
							if (yProjectionLeft < yProjectionPadLeft) yProjectionPadLeft = yProjectionLeft;
							if (xProjectionRight > xProjectionPadRight) xProjectionPadRight = xProjectionRight;
							if (yProjectionRight > yProjectionPadRight) yProjectionPadRight = yProjectionRight;
						}
					}
				}
				///Padded coordinates:
				double [] coordinateBoard = AlignmentBounds.padBounds(xProjectionPadLeft,yProjectionPadLeft,xProjectionPadRight,yProjectionPadRight);
					coordinateBoard = AlignmentBounds.scaleBounds(coordinateBoard[0],coordinateBoard[1],
																		 coordinateBoard[2],coordinateBoard[3],1);
				///Size of the projected area in pixels:
				double f1 = 0;
				// Bounds entries 2 and 3 are divided by the scale, e.g. 4.0 over a scale of 0.002
				// gives 2000 pixels.
				f1 = coordinateBoard[3] / scalingFactor;
				double x = coordinateBoard[2] / scalingFactor;
				double y = f1;
				////Now find location of (0,0) in pixels:
				in[0] = 0; in[1] = 0; 
				double xrand = coordinateBoard[0];
				double yrand = coordinateBoard[1];
				// Pixel position of projected point (0,0) measured from the left and top bounds,
				// e.g. a left bound of -1.0 with a scale of 0.002 gives 500.
				out[0] = (in[0] - xrand) / scalingFactor;
				out[1] = (in[1] - yrand) / scalingFactor;
				// A position more than half a pixel off the middle moves one pixel toward it, e.g.
				// with x of 2000, 500 is below 999.5 and becomes 501.
				if (out[0] < x / 2-0.5) out[0] += 1;
				else if (out[0] > x / 2+0.5) out[0] -= 1;
				if (out[1] < y / 2-0.5) out[1] += 1;
				else if (out[1] > y / 2+0.5) out[1] -= 1;
				///Shift center of projection one degree towards the middle of the projected area:
				double [] offset = new double[3];
				offset[0] = out[0];offset[1] = out[1];offset[2] = 0;
				// Both the position and the full size go through the inverted origin matrix, so
				// the comparison below is made in the same transformed units.
				offset = MatrixOperations.multiplyVector(projectionMatrix, offset);
				double [] originOfProjection = new double[3];
				originOfProjection[0] = x; originOfProjection[1] = y; originOfProjection[2] = 0;
				originOfProjection = MatrixOperations.multiplyVector(projectionMatrix, originOfProjection);
				// This stays true only when neither axis had to move.
				centered = true;
				// Inside a half-unit band around the middle the horizontal center stays put;
				// outside it, the center moves one degree, up when the offset is low, e.g. 3
				// becomes 4.
				if (offset[0] < originOfProjection[0] / 2 - 0.5){
					offset[0] = centerXDegrees + 1; centered = false;
				}else if (offset[0] > originOfProjection[0] / 2 + 0.5){
					offset[0] = centerXDegrees - 1; centered = false;
				}else{
					offset[0] = centerXDegrees;
				}
				// Vertical steps have the opposite sign to horizontal ones: a low offset lowers
				// the center by one degree.
				if (offset[1] < originOfProjection[1] / 2 - 0.5){
					offset[1] = centerYDegrees - 1; centered = false;
				}else if (offset[1] > originOfProjection[1] / 2 + 0.5){
					offset[1] = centerYDegrees + 1; centered = false;
				}else{
					offset[1] = centerYDegrees;
				}
				// The center is rounded to whole degrees and written back to MainWindow, so the
				// next step starts from the new center.
				output[0] = (int)Math.round(offset[0]);
				output[1] = (int)Math.round(offset[1]);
				MainWindow.centerX = output[0];
				MainWindow.centerY = output[1];
				if (centered) break;
			}
			// After 180 steps without settling, the last stepped center is returned anyway.
			return output;
		}else{
			// Without an enabled calibrated projective frame, the worker cancels itself and yields
			// null.
			cancel(true);
			if (isCancelled()) return null;
		}
		return null;
	}
}
