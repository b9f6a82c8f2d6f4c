/*
 * Fits a 3×3 colour-mixing matrix to per-star red, green and blue values on a Swing background
 * thread. Each matrix element is a sine of one of nine angles, so diagonal entries stay in [1, 2]
 * and off-diagonal entries in [-0.5, 0.5]. fit searches over those angles with a trust-region loop
 * that blends a steepest-descent step with a Gauss-Newton step. For each star the mixed channels
 * become three 2.5·log10 ratios, and four residuals measure how far two ratios miss the lines set
 * by coefficients A–D and how far one ratio sits from both ends of a brightness-shifted range.
 * rmsError and halfSumSquares score a parameter set with the same residuals, and progress is
 * posted to the event thread through runnables handed this object.
 */
package com.dalrivio.starColorCalibration;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.registrationDistortionModelling.DistortionMath;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

/**
 * The raw SwingWorker type makes doInBackground return Object, so callers receive the double[3][3]
 * matrix from get() and must cast it.
 */
public class ColorCalibrationFitter extends SwingWorker
{
	/**
	 * Coefficients of the two fixed lines the residuals are measured against: A and B for the
	 * first ratio, C and D for the second. fit copies them from the initial values, and the loop
	 * only reads them; only the nine angles move.
	 */
	private double coefficientA, 
						coefficientB,
						coefficientC,
						coefficientD,
						
						//Target range for the B-R index, shifted by the brightness:
						aLowerBound,
						aUpperBound;
	
	/**
	 * Shape of every matrix element: diagonal = 1.5 + 0.5·sin(angle), which ranges over [1.0,
	 * 2.0]; off-diagonal = 0.5·sin(angle), which ranges over [-0.5, 0.5]. Changing these constants
	 * changes both the reachable matrices and the starting matrix, because the start angles are
	 * chosen for these values.
	 */
	public static final double identityAddition = 1.5,
									identityMultiplier = 0.5,
									nonIdentityMultiplier = 0.5;
	
	/**
	 * One row per star with at least three entries, read as red [0], green [1], blue [2]. The
	 * array is held by reference, so the caller must not change it while the worker runs.
	 */
	private double[][] rgbMagArray;

	private double initialIa,
					initialIb,
					initialIc,
					initialId;
	
	/**
	 * Shifts the target range: each unit of brightness moves both bounds up by 6.5.
	 */
	private double brightness;

	/**
	 * These fields are shared between the worker thread and code posted to the event thread;
	 * volatile makes a write on one thread visible to the other.
	 */
	volatile int line1Index, iteration, line2Offset, lastStep;
	/**
	 * Handshake flag: fit sets it before posting CalculationStarter and sleeps until it reads
	 * false again.
	 */
	volatile boolean waiting = false;
	double initialError, rmsError;
	
	/**
	 * Only stores the arguments. Nothing is computed until doInBackground calls fit, so the
	 * coefficients and bounds stay unset until then.
	 */
	public ColorCalibrationFitter(double[][] rgbMagArray, double initialA, double initialB, double initialC, double initialD, double overallBrightness)
	{
		this.rgbMagArray = rgbMagArray;
		initialIa = initialA;
		initialIb = initialB;
		this.initialIc = initialC;
		this.initialId = initialD;
		this.brightness = overallBrightness;
	}

	/**
	 * Returns the fitted matrix, where row i gives mixed channel i (red, green, blue) as a
	 * weighted sum of the input red, green and blue. The loop stops after 5000 passes, when an
	 * accepted step changes the RMS by less than 1e-4 relative, or when rejections shrink the
	 * radius below 1e-6.
	 */
	protected double [][] fit() throws InterruptedException, BadLocationException 
	{
		// These assignments come before any scoring because rmsError and halfSumSquares read these
		// fields and the bounds directly.
		coefficientA = this.initialIa;
		coefficientB = this.initialIb;
		coefficientC = this.initialIc;
		coefficientD = this.initialId;

		// Each star adds four residual rows, so J has 4·arrayLength rows and 9 columns.
		int arrayLength = rgbMagArray.length;

		// The range width is always 6.5. Example: brightness 0.2 gives bounds -0.2 and 6.3. The
		// two bound residuals are smallest together at the midpoint 1.75 + 6.5·brightness, where
		// each has size 3.25, so they never both reach zero.
		aLowerBound = -1.5 + 6.5 * brightness;
		aUpperBound = 5.0 + 6.5 * brightness;

		//Nine angle parameters, one per matrix element. sin(3*pi/2) = -1 starts the diagonal at 1.0,
		//the small negative angles start the off-diagonal elements near zero.
		int paramsOrder = 9;
		// Scratch buffer for the three mixed channels, overwritten for each star and for each
		// perturbation.
		double[] rgbMagInput = new double[3];
		// Stored as a 9×1 column so it can be passed to the matrix helpers. Indices run row by row
		// over the matrix: [0..2] red row, [3..5] green row, [6..8] blue row.
		double [][] params = new double[paramsOrder][1];
		params[0][0] = 4.71238898038469;
		// Each off-diagonal element starts at 0.5·sin(-0.01), about -0.005.
		params[1][0] = -0.01;
		params[2][0] = -0.01;
		params[3][0] = -0.01;
		params[4][0] = 4.71238898038469;
		params[5][0] = -0.01;
		params[6][0] = -0.01;
		params[7][0] = -0.01;
		params[8][0] = 4.71238898038469;

		// The flag is set before posting. If it were set after, the runnable could clear it first
		// and the wait below would never end.
		waiting = true;

		SwingUtilities.invokeLater(new CalculationStarter(this));

		// Polls once per millisecond. Thread.sleep throws InterruptedException if the worker is
		// cancelled with interruption, and fit passes that exception up.
		while(waiting)
		    Thread.sleep(1); //Wait until CalculationStarter has run on the event thread.

		// Runs after the wait, so anything the event thread wrote before clearing waiting is
		// visible here.
		line2Offset =  AstroPixelProcessor.consoleArea.getLineStartOffset(line1Index - 1);

		// Score at the start angles; it also serves as the first pass's priorError.
		initialError = rmsError(rgbMagArray, params, arrayLength);
		double tolerance = 1e-3; //Trust region radius

		rmsError = initialError;
		//Trust region iteration, combining the steepest descent step with the Gauss-Newton step:
		for(int iter = 0; iter < 5000; iter++)
		{
			// Score at the start of this pass. It changes only on an accepted step, so after a
			// rejection the next pass compares against the same value.
			double priorError = rmsError;
			// Star k owns rows 4k to 4k+3 of this vector.
			double[][] Az = new double[arrayLength * 4][1];
			//Residuals, four per star:
			for(int index = 0; index < arrayLength; index ++)
			{
				double red = rgbMagArray[index][0],
						green = rgbMagArray[index][1],
						blue = rgbMagArray[index][2];
				// The same mixing as the returned matrix: each mixed channel is one matrix row
				// dotted with (red, green, blue).
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0]) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0]) * blue;//R
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0]) * blue;//G
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0]) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * blue; //B

				// magnitudeDifference(x, y) is 2.5·log10(y / x), so these are the log ratios
				// green/blue, red/blue and red/green of the mixed channels. A non-positive mixed
				// channel turns its ratios into 0.
				double
		BgxR = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]),
		RzxG = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]),
		BzxR = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]),

		Z = BgxR - (coefficientA * BzxR + coefficientB),
		W = RzxG - (coefficientC * BzxR + coefficientD),

		oobbx = aLowerBound - RzxG,
		ooblz = aUpperBound - RzxG;

				// Z and W are stored negated, and the bound rows are stored as bound minus value,
				// so every row equals minus the function whose slopes J holds. A = Jᵀ·Az is then
				// minus the gradient of half the sum of squares, which is why steps are later
				// subtracted from params.
				Az[index * 4] [0] = 0 - Z;
				Az[index * 4 + 1] [0] = 0 - W;
				Az[index * 4 + 2] [0] = oobbx;
				Az[index * 4 + 3] [0] = ooblz;
			}

			//Jacobian by central differences. The bound rows use the B-R index itself,
			//which gives them the same sign convention as the other rows.
			double[][] J = new double[arrayLength * 4][paramsOrder];
			// Each star fills its four rows of J with one column per angle. Every column is a
			// central difference: value at p+h minus value at p−h, divided by 2h.
			for(int xIndArrayIndex = 0; xIndArrayIndex < arrayLength; xIndArrayIndex ++)
			{
				double red = rgbMagArray[xIndArrayIndex][0],
						green = rgbMagArray[xIndArrayIndex][1],
						blue = rgbMagArray[xIndArrayIndex][2];
				// Base mixed channels. Each block below perturbs only the channel its angle
				// belongs to and reuses the other two from here.
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0]) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0]) * blue;//R
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0]) * blue;//G
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0]) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * blue; //B

				double BgR = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]),
						RzG = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]),
						BzR = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);

				double BgR0, RzG0, BzR0, Z0, W0, oobbx0, ooblz0,
						BgR1, RzG1, BzR1, Z1, W1, oobbx1, ooblz1;

				// Example: the start angle 4.712… gives h ≈ 4.7e-5, and an off-diagonal start of
				// -0.01 gives h = -1e-7. A negative h still gives the right slope, because the
				// numerator and the denominator both flip sign.
				double xParam0 = params[0][0] * 1e-5;  //Relative step, with a fallback when the parameter is zero:
				if(xParam0 == 0) xParam0 = 1e-5;
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0] + xParam0)) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0]) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0]) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				// Both bound rows differentiate the same ratio, so their two Jacobian rows are
				// equal for every star.
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0] - xParam0)) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0]) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0]) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][0] = (Z0 - Z1) / (2 * xParam0);
				J[xIndArrayIndex * 4 + 1][0] = (W0 - W1) / (2 * xParam0);
				J[xIndArrayIndex * 4 + 2][0] = (oobbx0 - oobbx1) / (2 * xParam0);
				J[xIndArrayIndex * 4 + 3][0] = (ooblz0 - ooblz1) / (2 * xParam0);

				double bParam0 = params[1][0] * 1e-5;
				if(bParam0 == 0) bParam0 = 1e-5;
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0] + bParam0) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0]) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0] - bParam0) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0]) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][1] = (Z0 - Z1) / (2 * bParam0);
				J[xIndArrayIndex * 4 + 1][1] = (W0 - W1) / (2 * bParam0);
				J[xIndArrayIndex * 4 + 2][1] = (oobbx0 - oobbx1) / (2 * bParam0);
				J[xIndArrayIndex * 4 + 3][1] = (ooblz0 - ooblz1) / (2 * bParam0);

				double cParam0 = params[2][0] * 1e-5;
				if(cParam0 == 0) cParam0 = 1e-5;
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0]) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0] + cParam0) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0]) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0] - cParam0) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][2] = (Z0 - Z1) / (2 * cParam0);
				J[xIndArrayIndex * 4 + 1][2] = (W0 - W1) / (2 * cParam0);
				J[xIndArrayIndex * 4 + 2][2] = (oobbx0 - oobbx1) / (2 * cParam0);
				J[xIndArrayIndex * 4 + 3][2] = (ooblz0 - ooblz1) / (2 * cParam0);

				double dParam0 = params[3][0] * 1e-5;
				if(dParam0 == 0) dParam0 = 1e-5;
				// Restores the red channel, which the previous block left at angle 2 minus its
				// step, before the green row is perturbed. Without this line a stale red value
				// would enter every green-row slope.
				rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * red
								+ nonIdentityMultiplier * Math.sin(params[1][0]) * green
								+ nonIdentityMultiplier * Math.sin(params[2][0]) * blue;
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0] + dParam0) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0]) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0] - dParam0) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0]) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][3] = (Z0 - Z1) / (2 * dParam0);
				J[xIndArrayIndex * 4 + 1][3] = (W0 - W1) / (2 * dParam0);
				J[xIndArrayIndex * 4 + 2][3] = (oobbx0 - oobbx1) / (2 * dParam0);
				J[xIndArrayIndex * 4 + 3][3] = (ooblz0 - ooblz1) / (2 * dParam0);

				double eParam0 = params[4][0] * 1e-5;
				if(eParam0 == 0) eParam0 = 1e-5;
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0] + eParam0)) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0]) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0] - eParam0)) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0]) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][4] = (Z0 - Z1) / (2 * eParam0);
				J[xIndArrayIndex * 4 + 1][4] = (W0 - W1) / (2 * eParam0);
				J[xIndArrayIndex * 4 + 2][4] = (oobbx0 - oobbx1) / (2 * eParam0);
				J[xIndArrayIndex * 4 + 3][4] = (ooblz0 - ooblz1) / (2 * eParam0);

				double fParam0 = params[5][0] * 1e-5;
				if(fParam0 == 0) fParam0 = 1e-5;
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0] + fParam0) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0] - fParam0) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][5] = (Z0 - Z1) / (2 * fParam0);
				J[xIndArrayIndex * 4 + 1][5] = (W0 - W1) / (2 * fParam0);
				J[xIndArrayIndex * 4 + 2][5] = (oobbx0 - oobbx1) / (2 * fParam0);
				J[xIndArrayIndex * 4 + 3][5] = (ooblz0 - ooblz1) / (2 * fParam0);

				double gParam0 = params[6][0] * 1e-5;
				if(gParam0 == 0) gParam0 = 1e-5;
				// Restores the green channel, which the previous block left at angle 5 minus its
				// step, before the blue row is perturbed.
				rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * red
								+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * green
								+ nonIdentityMultiplier * Math.sin(params[5][0]) * blue;
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0] + gParam0) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0]) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0] - gParam0) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0]) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][6] = (Z0 - Z1) / (2 * gParam0);
				J[xIndArrayIndex * 4 + 1][6] = (W0 - W1) / (2 * gParam0);
				J[xIndArrayIndex * 4 + 2][6] = (oobbx0 - oobbx1) / (2 * gParam0);
				J[xIndArrayIndex * 4 + 3][6] = (ooblz0 - ooblz1) / (2 * gParam0);

				double hParam0 = params[7][0] * 1e-5;
				if(hParam0 == 0) hParam0 = 1e-5;
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0] + hParam0) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0] - hParam0) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][7] = (Z0 - Z1) / (2 * hParam0);
				J[xIndArrayIndex * 4 + 1][7] = (W0 - W1) / (2 * hParam0);
				J[xIndArrayIndex * 4 + 2][7] = (oobbx0 - oobbx1) / (2 * hParam0);
				J[xIndArrayIndex * 4 + 3][7] = (ooblz0 - ooblz1) / (2 * hParam0);

				double iParam0 = params[8][0] * 1e-5;
				if(iParam0 == 0) iParam0 = 1e-5;
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0]) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0] + iParam0)) * blue;
				BgR0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG0 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR0 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z0 = BgR0 - (coefficientA * BzR0 + coefficientB);
				W0 = RzG0 - (coefficientC * BzR0 + coefficientD);
				oobbx0 = RzG0;
				ooblz0 = RzG0;
				rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * red
								+ nonIdentityMultiplier * Math.sin(params[7][0]) * green
								+ (identityAddition + identityMultiplier * Math.sin(params[8][0] - iParam0)) * blue;
				BgR1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
				RzG1 = magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
				BzR1 = magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
				Z1 = BgR1 - (coefficientA * BzR1 + coefficientB);
				W1 = RzG1 - (coefficientC * BzR1 + coefficientD);
				oobbx1 = RzG1;
				ooblz1 = RzG1;
				J[xIndArrayIndex * 4][8] = (Z0 - Z1) / (2 * iParam0);
				J[xIndArrayIndex * 4 + 1][8] = (W0 - W1) / (2 * iParam0);
				J[xIndArrayIndex * 4 + 2][8] = (oobbx0 - oobbx1) / (2 * iParam0);
				J[xIndArrayIndex * 4 + 3][8] = (ooblz0 - ooblz1) / (2 * iParam0);
			}//end for(xIndArrayIndex...)

			// A is Jᵀ·Az and ATAz is JᵀJ. The two 1×1 products AᵀA and Aᵀ(JᵀJ)A give the length of
			// the steepest descent step.
			double[][] J_transpose = MatrixUtils2.transpose(J);
			double[][] A = MatrixOperations.multiplyChecked(J_transpose, Az, null, false, false, true); //jT * residuals
			double[][] A_transpose = MatrixUtils2.transpose(A);
			double[][] transposeADaz = MatrixOperations.multiplyChecked(A_transpose, A, null, false, false, true);
			double[][] ATAz = MatrixOperations.multiplyChecked(J, null, J_transpose, true, false, true); //jT * j, transpose passed in
			double[][] innerCat = MatrixOperations.multiplyChecked(A_transpose,
					MatrixOperations.multiplyChecked(ATAz, A, null, false, false, true), null, false, false, true);

			//Steepest descent step:
			double[][] alpha_vector = new double[params.length][1];
			
			// The step length is AᵀA / Aᵀ(JᵀJ)A, which minimises the quadratic model along A. The
			// step is stored with the sign opposite to A, so subtracting it from params later
			// moves downhill.
			for(int par_index = 0; par_index < params.length; par_index ++)
				alpha_vector[par_index][0] = - (transposeADaz[0][0] /  innerCat[0][0]) * A[par_index][0];

			// Length of the steepest descent step, compared with the radius to choose a branch
			// below.
			double grad_norm = DistortionMath.norm2D(alpha_vector);

			boolean isMatrixInvertible = true;
			// The code treats a null result from invert as a singular JᵀJ and then uses the
			// steepest descent step alone.
			double [][]jTJ_inverse =  MatrixUtils2.invert(ATAz);

			if(jTJ_inverse == null)
				isMatrixInvertible = false;

			// Exactly one of the four branches below fills this array.
			double[][] delta_params = new double[params.length][1];

			if(isMatrixInvertible)
			{
				//Gauss-Newton step:
				double[][] quasi_newton_vector = MatrixOperations.multiplyChecked(jTJ_inverse, A, null, false, false, true);
				// Negated to match the sign convention of alpha_vector, so both steps are
				// subtracted from params the same way.
				for(int par_index = 0; par_index < params.length; par_index ++)
					quasi_newton_vector[par_index][0] = - quasi_newton_vector[par_index][0];

				// The descent step already reaches the radius, so it is cut to the radius.
				// Example: length 0.004 with radius 0.001 gives scale 0.25.
				if (grad_norm >= tolerance)
				{
					double scale = tolerance / grad_norm;
					for(int par_index = 0; par_index < params.length; par_index ++)
						delta_params[par_index][0] = scale * alpha_vector[par_index][0];
				}
				else
				{
					// Dogleg: move from the descent step toward the Gauss-Newton step by the
					// fraction (radius − descent length) / |GN − descent|.
					double[][] quasi_newton_adjust = new double[params.length][1];
					for(int par_index = 0; par_index < params.length; par_index ++)
						quasi_newton_adjust[par_index][0] = quasi_newton_vector[par_index][0] - alpha_vector[par_index][0];

					// Example: descent length 0.0004, radius 0.001 and |GN − descent| = 0.003 give
					// scale 1.2, which is 20% of the way to the Gauss-Newton step. With |GN −
					// descent| = 0.0003 the scale is 3, and the cap turns it into the full
					// Gauss-Newton step. If the two steps coincide the division gives +Infinity,
					// and the cap also turns that into 2.
					double scale = ((tolerance - grad_norm) / DistortionMath.norm2D(quasi_newton_adjust)) + 1;
					if(scale > 2)
						scale = 2;
					for(int par_index = 0; par_index < params.length; par_index ++)
						delta_params[par_index][0] = alpha_vector[par_index][0] + ((scale - 1) * quasi_newton_adjust[par_index][0]);
				}
			}
			else //jTJ is not invertible
			{
				if(grad_norm >= tolerance)
				{
					double scale = tolerance / grad_norm;
					for(int par_index = 0; par_index < params.length; par_index ++)
						delta_params[par_index][0] = scale * alpha_vector[par_index][0];
				}
				else
				{
				    // Inside the radius, with no Gauss-Newton step available, the full descent
				    // step is used unscaled.
				    for(int par_index = 0; par_index < params.length; par_index ++)
				    	delta_params[par_index][0] = 1 * alpha_vector[par_index][0];
				}
			}

			//Reduction predicted by the quadratic model:
			double[][] dT = MatrixUtils2.transpose(delta_params);
			double[][] dTA = MatrixOperations.multiplyChecked(dT, A, null, false, false, true);
			double[][] dTjTJd = MatrixOperations.multiplyChecked(dT,
					MatrixOperations.multiplyChecked(ATAz, delta_params, null, false, false, true), null, false, false, true);

			// Reduction predicted by the quadratic model for this step: gradient·d − ½·dᵀ(JᵀJ)d,
			// written here with A = −gradient.
			double rhs_expected_step = - dTA[0][0] - 0.5 * dTjTJd[0][0];

			// Trial angles go in a fresh array, so a rejected step leaves params untouched.
			double[][] tempParams = new double[params.length][params[0].length];
			for(int param_index = 0; param_index < delta_params.length; param_index ++)
				tempParams[param_index][0] = params[param_index][0] - delta_params[param_index][0];

			// Both scores use half the sum of squares, so their difference is on the same scale as
			// the predicted reduction; the rmsError value is on a different scale.
			double currentError = halfSumSquares(rgbMagArray, params, arrayLength);
			double tempError = halfSumSquares(rgbMagArray, tempParams, arrayLength);
			double Ao = currentError - tempError; //Actual reduction

			//Ratio of actual to predicted reduction:
			double percRhs = Ao/rhs_expected_step;

			// A step is accepted when the real drop is positive and at least a quarter of the
			// predicted drop. The Ao > 0 test is needed because a negative prediction combined
			// with a rise in error also gives a positive ratio.
			if(percRhs > 0.25 & Ao > 0)//Step accepted
			{
				rmsError = rmsError(rgbMagArray, tempParams, arrayLength);
				// A ratio above 0.75 means the model was accurate, so the radius doubles; the code
				// sets no upper limit on the radius.
				if(percRhs > 0.75)
					tolerance *= 2; // increase by a factor of 2 since quad fit was accurate.

				// From here params refers to the trial array. The next pass allocates a new
				// tempParams, so the two arrays never share storage.
				params = tempParams;

				// Relative change of the RMS since the start of this pass. Example: going from
				// 0.5000 to 0.49996 gives about 8e-5, which is below 1e-4, so the fit stops.
				if(Math.abs((rmsError - priorError)/rmsError) < 1e-4)
					break;
			}
			else //Step rejected, shrink the trust region.
			{
				// A rejected step leaves params and rmsError unchanged, and the next pass retries
				// with half the radius.
				tolerance /= 2;

				// Example from the start radius: 1e-3 halved ten times in a row is about 9.8e-7,
				// which ends the fit.
				if(tolerance < 1e-6)
				{
					break;
				}
			}


			// Reached on every pass that does not break, whether its step was accepted or
			// rejected. A pass that breaks posts no update.
			iteration = iter;

			SwingUtilities.invokeLater(new IterationLabelReplacer(this));
		}
			
			
		double[][] correctionMatrix;
		
		// Posted after the loop ends for any of its three stop reasons, when rmsError holds the
		// last accepted score.
		SwingUtilities.invokeLater(new FinalRmsLogger(this));
		correctionMatrix = new double[3][3];
		// Rebuilds the matrix from the final angles using the same formulas as the residuals. At
		// the start angles the result is the identity with about -0.005 in each off-diagonal
		// element.
		correctionMatrix[0][0] = identityAddition + identityMultiplier * Math.sin(params[0][0]);
		correctionMatrix[0][1] = nonIdentityMultiplier * Math.sin(params[1][0]);
		correctionMatrix[0][2] = nonIdentityMultiplier * Math.sin(params[2][0]);
		correctionMatrix[1][0] = nonIdentityMultiplier * Math.sin(params[3][0]);
		correctionMatrix[1][1] = identityAddition + identityMultiplier * Math.sin(params[4][0]);
		correctionMatrix[1][2] = nonIdentityMultiplier * Math.sin(params[5][0]);
		correctionMatrix[2][0] = nonIdentityMultiplier * Math.sin(params[6][0]);
		correctionMatrix[2][1] = nonIdentityMultiplier * Math.sin(params[7][0]);
		correctionMatrix[2][2] = identityAddition + identityMultiplier * Math.sin(params[8][0]); 
		
		return correctionMatrix;
	}
	
	/**
	 * Square root of the summed squared residuals divided by the number of stars, not by the four
	 * residuals per star. Example: one star whose squared residuals sum to 4 scores 2. With no
	 * stars the result is NaN, from 0/0.
	 */
	private double rmsError(double[][] rgbMagnitudes, double[][] params, int arrayLength)
	{
		double RMS = 0;
			   
		// bl and ul copy the bounds that fit sets, so this method must run after fit has assigned
		// them.
		double	 Mx,//G against R
				My,//B against G
				z,//B against R
				w,
				
				bl = aLowerBound,
				ul = aUpperBound;
		
		double[] rgbMagInput = new double[3];

		for(int starIndex = 0; starIndex < arrayLength; starIndex ++)
		{
			rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * rgbMagnitudes[starIndex][0]
							+ nonIdentityMultiplier * Math.sin(params[1][0]) * rgbMagnitudes[starIndex][1]
							+ nonIdentityMultiplier * Math.sin(params[2][0]) * rgbMagnitudes[starIndex][2];//R
			rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * rgbMagnitudes[starIndex][0]
							+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * rgbMagnitudes[starIndex][1]
							+ nonIdentityMultiplier * Math.sin(params[5][0]) * rgbMagnitudes[starIndex][2];//G
			rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * rgbMagnitudes[starIndex][0]
							+ nonIdentityMultiplier * Math.sin(params[7][0]) * rgbMagnitudes[starIndex][1]
							+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * rgbMagnitudes[starIndex][2]; //B
			
			My =  magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
			z =  magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
			w =  magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
			Mx = w; 

			// The same four residuals as the Az rows in fit, in the same order, each squared.
			RMS = RMS + ((My - (coefficientA * Mx + coefficientB)) * (My - (coefficientA * Mx + coefficientB)))
					+ ((z - (coefficientC * Mx + coefficientD)) * (z - (coefficientC * Mx + coefficientD)))
					+ ((bl - z) * (bl - z)) 
					+ ((ul - z) * (ul - z));
		}


		RMS = Math.sqrt(RMS / arrayLength);

		return RMS;
	}

	/**
	 * Half the sum of the squared residuals over all stars, the quantity whose gradient is −Jᵀ·Az.
	 * Unlike rmsError it is not divided by the star count, so it grows with the number of stars.
	 */
	private double halfSumSquares(double[][] rgbMagnitudes, double[][] params, int arrayLength)
	{
		double RMS = 0;
			   
		double	 Mx,//G against R
				My,//B against G
				z,//B against R
				w,
				
				bl = this.aLowerBound,
				ul = this.aUpperBound;
		double[] rgbMagInput = new double[3];
		
		for(int index = 0; index < arrayLength; index ++)
		{
			rgbMagInput[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * rgbMagnitudes[index][0]
							+ nonIdentityMultiplier * Math.sin(params[1][0]) * rgbMagnitudes[index][1]
							+ nonIdentityMultiplier * Math.sin(params[2][0]) * rgbMagnitudes[index][2];//R
			rgbMagInput[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * rgbMagnitudes[index][0]
							+ (identityAddition + identityMultiplier * Math.sin(params[4][0])) * rgbMagnitudes[index][1]
							+ nonIdentityMultiplier * Math.sin(params[5][0]) * rgbMagnitudes[index][2];//G
			rgbMagInput[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * rgbMagnitudes[index][0]
							+ nonIdentityMultiplier * Math.sin(params[7][0]) * rgbMagnitudes[index][1]
							+ (identityAddition + identityMultiplier * Math.sin(params[8][0])) * rgbMagnitudes[index][2]; //B
			
			My =  magnitudeDifference(rgbMagInput[2], rgbMagInput[1]);
			z =  magnitudeDifference(rgbMagInput[2], rgbMagInput[0]);
			w =  magnitudeDifference(rgbMagInput[1], rgbMagInput[0]);
			Mx = w; 

			RMS = RMS + ((My - (coefficientA * Mx + coefficientB)) * (My - (coefficientA * Mx + coefficientB)))
					+ ((z - (coefficientC * Mx + coefficientD)) * (z - (coefficientC * Mx + coefficientD)))
					+ ((bl - z) * (bl - z)) 
					+ ((ul - z) * (ul - z));
		}


		RMS =  0.5 * RMS;

		return RMS;
	}

	//2.5 * log10(second / first), or 0 when either value is not positive.
	private static double magnitudeDifference(double first, double second)
	{
		// Both values must be positive for the logarithm; otherwise the method returns 0, so a
		// star whose mixed channel stays non-positive adds zero slope for that ratio. Example:
		// first 100 and second 1000 give 2.5.
		if (first > 0.0 && second > 0.0)
		{
			return 2.5 * Math.log10(second / first);
		}
		return 0.0;
	}

	/**
	 * Runs on the SwingWorker background thread, which keeps fit's sleeps and its loop of up to
	 * 5000 passes off the event thread. Exceptions thrown by fit reach the caller wrapped in an
	 * ExecutionException from get().
	 */
	@Override
    protected Object doInBackground() throws InterruptedException, BadLocationException
    {
        return fit();
    }
}
