/*
 * Fits two-dimensional Gaussian models to star profiles, with one input row per star, and spreads
 * the per-star work over a thread pool. analyse cuts the rows into contiguous half-open ranges and
 * submits one StarFitTask per range to AstroPixelProcessor.secondaryExecutor. It then stitches the
 * returned rows back in order and may pass the whole result to a single OutlierRemovalTask; any
 * interruption or task failure makes it return null. The static helpers give a squared-intensity
 * centroid with optional edge-normalised smoothing and three trust-region dogleg least-squares
 * fitters: rotated elliptical with six parameters, axis-aligned with five, and round with four.
 * All three build central-difference Jacobians and the Gauss-Newton matrix J'J, and return the
 * same four-slot Object array holding a six-parameter column vector.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.kernels.Kernels;
import com.dalrivio.registrationDistortionModelling.VectorMath;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Uses gaussian fits to analyse stars in an image.
 * This involves centroiding followed by an iterative least squares fit.
 */
public class GeneralGaussianStarAnalyser implements Callable {
    
     /**
      * Per-star rows, copied to doubles by the constructor; analyse treats the row count as the
      * number of stars and hands row ranges to worker tasks, which receive this instance.
      */
     double[][] data;
     /**
      * Stored by reference, unlike data, so later changes to the caller's array are visible
      * through this field.
      */
     final float[] localNoise;
     /**
      * Kept as given; the constructor does not check them against the shape of data.
      */
     final int width, height, threshold;
     /**
      * analyse sets this to false when there are fewer than 128 rows, and the change sticks, so a
      * later call on the same instance also skips outlier removal.
      */
     private boolean removeOutliers;
     
     /**
      * Radius handed to Kernels.gaussianKernel; in applyKernel, pixels closer than the radius to
      * any border take the edge path with a renormalised partial kernel.
      */
     private static final int IWCFilterRadius = 1;
     /**
      * Built once when the class loads and shared by every instance and thread, so it must only be
      * read.
      */
     final static double[][] gaussianKernel = Kernels.gaussianKernel(IWCFilterRadius);
     /**
      * Taken from the kernel's real length rather than derived from the radius, so loops over it
      * match whatever Kernels returns.
      */
     final static int IWCFIlterKernelSize = gaussianKernel.length;
     
     /**
      * Ratio of full width at half maximum to sigma for a Gaussian, 2*sqrt(2 ln 2); the fitters
      * turn a FWHM into a variance as (FWHM/sigmaToFWHM)^2, so a FWHM of 4.7 gives sigma about
      * 1.996 and variance about 3.984.
      */
     public static final double sigmaToFWHM = 2.35482;
     public static final double detectAboveLocalNoiseKappa = 3;
     public static final double clipStarProfileFraction = 0.02;             // 1D fractional peak height for boundary between star and background
     

     
     /**
      * Constructs a new GeneralGaussianStarAnalyser object
      */
    public GeneralGaussianStarAnalyser(float[][] data, float[] localNoise, int width, int height, int threshold, boolean removeOutliers) {
                          
            // Fill the image data array
            int yLength = data.length;
            // The width of the first row is used for every row, so data must be non-empty and no
            // row may be shorter than the first, or an index exception follows.
            int xLength = data[0].length;

            // Fresh double copy, so the fits work in double precision and later edits to the
            // caller's float array do not reach the workers.
            this.data = new double[yLength][xLength];
            for(int i = 0; i < yLength; i++)
                for(int j = 0; j < xLength; j++)
                    this.data[i][j] = data[i][j];

            this.width = width;
            this.height = height;
            this.localNoise = localNoise;
            this.threshold = threshold;
            this.removeOutliers = removeOutliers;                         
    }
    
    public Object[][] analyse() {
      
        // Row count sets both the work split and the outlier-removal cut-off below.
        int L = data.length;
         
        if(L < 128) removeOutliers = false;   // too few stars for outlier removal
        
        // Do fit for each star:
        Object S[][] = new Object[data.length][];
        
          // Number of threads to split the work over
          int threads = AstroPixelProcessor.threadCount; if(threads < 1) threads = 1;

          // Calculate job length for each thread
          int residue = L % threads;
          // Rows per thread before the remainder is spread over the first ranges; with L=10 and 4
          // threads this is 2 with residue 2, giving ranges [0,3), [3,6), [6,8), [8,10).
          int jobLength = L / threads;
          int[][] t_loads = new int[threads][2];

          // LOADS ARRAY SETUP
          // first column of each row contains the lowLoad, the second contains the highLoad.
          // Each thread computes the rows low <= r < high; spare rows go to the first loads.
          for (int tl = 0; tl < threads; tl++) {
           // Each range starts where the previous one ended, so the ranges are contiguous and
           // cover 0..L without overlap.
           if(tl == 0) t_loads[tl][0] = 0;
           else t_loads[tl][0] = t_loads[tl-1][1];
           if(residue > 0) {          
            t_loads[tl][1] = t_loads[tl][0] + jobLength + 1;
            residue--;
           } else t_loads[tl][1] = t_loads[tl][0] + jobLength;
           // Stops once L is reached; when L is smaller than threads the remaining rows of t_loads
           // stay {0,0}, e.g. L=2 over 4 threads gives [0,1), [1,2) and two empty ranges [0,0).
           if(t_loads[tl][1] == L) break;
          }

          // All tasks are submitted before any result is awaited, so the ranges run concurrently;
          // each task gets this analyser and its half-open range, including empty ones.
          Future at[] = new Future[threads];
          for(int t = 0; t < threads; t++) {
       at[t] = AstroPixelProcessor.secondaryExecutor.submit(new StarFitTask(this, t_loads[t][0], t_loads[t][1]));
          }

          for(int t = 0; t < threads; t++) {
           try {
             // Results are awaited in submission order; each task's array is indexed from the
             // start of its own range.
             Object[][] R_t = (Object[][])at[t].get();
             // Copies rows back to their global position: for range [3,6), R_t[0..2] become
             // S[3..5].
             for(int r = t_loads[t][0]; r < t_loads[t][1]; r++) S[r] = R_t[r-t_loads[t][0]];
             // Drops this method's references to the finished result array and its future before
             // waiting on the next task.
             R_t = null; at[t] = null;
           } catch (InterruptedException | CancellationException ex) {
            // Setting the interrupt flag here is what routes an interrupted wait or a cancelled
            // task into the abort path below.
            Thread.currentThread().interrupt();
           } catch(ExecutionException ex) {
            // A failed task also sets the flag, then the error dialog is shown, and the same abort
            // path cancels the other tasks.
            Thread.currentThread().interrupt();
            ModuleErrorDialog.showModuleError(ex, "GeneralGaussianStarAnalyser");
           }
           // if the thread pool was terminated cancel all jobs and return null
           if(Thread.currentThread().isInterrupted()) {
           // Abort path: every task not yet done is cancelled with interruption and null is
           // returned, leaving the interrupt flag set for the caller.
           for(int t0 = 0; t0 < threads; t0++) {
            if(at[t0] != null) {
             if(!at[t0].isDone()) at[t0].cancel(true);
             at[t0] = null;
            }
           }
           at = null; t_loads = null;
           return null;
          }
          else at[t] = null;
         }
     // Reached only when every range returned normally, so S holds a row for every index from 0 to
     // L-1.
     at = null; t_loads = null;
       
       
       // Outlier removal runs as one task on the same executor over the full S and its row count,
       // and this thread blocks until it completes.
       if(removeOutliers) {
        Object[][] Sf = null;
        Future _at = AstroPixelProcessor.secondaryExecutor.submit(new OutlierRemovalTask(this, S, L));
        try {
           Sf = (Object[][])_at.get();
        } catch (InterruptedException | CancellationException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
           // As in the fit stage, a failure shows the dialog and sets the interrupt flag, so the
           // check below returns null.
           ModuleErrorDialog.showModuleError(ex, new String("OutlierRemoval"));
           Thread.currentThread().interrupt();
        } finally {
           _at = null;
        }
        
        // Null signals interruption or failure; otherwise the outlier task's array is returned as
        // it came back.
        if(Thread.currentThread().isInterrupted()) return null;
        else return Sf;
       } else return S; 
    }
    
    /**
     * Computes the intensity-squared weighted centroid of the star profile, optionally after
     * filtering it with the given kernel, and stores it in p0[1][0] and p0[2][0].
     */
    static double[][] computeCentroid(double[][] Array, final double[][] p0, int debugID, int FWHM, boolean filter, double[][] _IWCFilter, int IWCFIlterKernelSize, int IWCFilterRadius) {
      // Only the n by n region given by Array's row count is scanned, so Array is expected to be
      // square.
      int n = Array.length; 
      
      // Calculate centroid
      double sumX = 0.0, sumY = 0.0, sumTotal = 0.0, result[][] = p0;
      
      // Apply the kernel
      if(filter) applyKernel(Array, FWHM, _IWCFilter, IWCFIlterKernelSize, IWCFilterRadius);
      
      // When filter is set, Array has already been smoothed in place over its top-left FWHM by
      // FWHM block, so the caller's array is changed and FWHM must not exceed n.
      for(int y = 0; y < n; y++) {
       for(int x = 0; x < n; x++) {
  // Non-positive pixels are skipped; if every pixel is skipped sumTotal stays 0 and both
  // coordinates come out as NaN.
  if(Array[y][x] > 0) {
          
          // Squaring the intensity gives bright core pixels more pull than faint wings.
          double arrayValue = Array[y][x]*Array[y][x];
          sumTotal += arrayValue;
          // Indices are taken one-based here and shifted back by 1 below; sumX accumulates the row
          // index and sumY the column index.
          sumX += (y+1)*arrayValue;
          sumY += (x+1)*arrayValue;
     }
       }
      }
      
      // Example: a 3x3 array whose only positive pixel is Array[1][2]=2 gives weight 4, sumX=8,
      // sumY=12 and sumTotal=4, so centroidY=1-debugID and centroidX=2-debugID.
      double centroidY = (sumX/sumTotal) - 1 - debugID;
      double centroidX = (sumY/sumTotal) - 1 - debugID;

      result[1][0] = centroidY;         // Invert because in code y is column, x is row
      result[2][0] = centroidX;

      
      // The returned array is p0 itself, modified in place; only rows 1 and 2 are written.
      return result;
    }

    /**
     * Convolves the top-left n by n block of array with filter in place; n is the size the caller
     * passes, not read from array.
     */
    private static void applyKernel(double[][] array, int n, double[][] filter, int IWCFIlterKernelSize, int IWCFilterRadius) {
         
        double sum;
        int y, x;        

        // Reads come from this snapshot, so pixels already written in this pass do not feed their
        // neighbours.
        double _Array[][] = MatrixUtils.copy(array);
        
        
       for(int row = 0; row < n; row++) {
           for(int col = 0; col < n; col++) {
               // Pixels within IWCFilterRadius of any border of the n by n block take the edge
               // path; the rest have the whole kernel inside the block.
               if(col < IWCFilterRadius || (col >= (n)-(IWCFilterRadius)) || row < IWCFilterRadius || (row >= (n)-(IWCFilterRadius))) {
                  // near the edge only the part of the kernel inside the array is used, normalised by its weight
                  double arrayAddition = 0.0, kernelAddition = 0.0;
                  for(int i = 0; i < IWCFIlterKernelSize; i++) {
                      for(int j = 0; j < IWCFIlterKernelSize; j++) {
                         // Only kernel taps that land inside the block contribute, both to the
                         // weighted sum and to the weight total used to renormalise.
                         if((col+(j-IWCFilterRadius)) >= 0 && (col+(j-IWCFilterRadius)) < n && (row+(i-IWCFilterRadius)) >= 0 && (row+(i-IWCFilterRadius)) < n ) {
                             arrayAddition += (_Array[row+(i-IWCFilterRadius)][col+(j-IWCFilterRadius)])*filter[i][j];
                             kernelAddition += filter[i][j];
                      }
                   }
                 }
               // Dividing by the weight of the taps used keeps edge values on the same scale as
               // full-kernel values when the kernel sums to 1; a corner pixel under a 3x3 kernel,
               // for example, uses only 4 taps.
               sum = arrayAddition / kernelAddition;
               } else {
                  // Interior pixels use the plain weighted sum with no normalisation.
                  sum = 0.0;
                  for(int i = 0; i < IWCFIlterKernelSize; i++) {
                      for(int j = 0; j < IWCFIlterKernelSize; j++) {
                          y = row+(i-IWCFilterRadius);
                          x = col+(j-IWCFilterRadius);
                          sum += (_Array[y][x])*filter[i][j];
                 }
               }
             }
                   array[row][col] = sum;
           }
       }
       
       _Array = null;
     }

    /**
     * Builds a six-parameter starting guess without any fitting, in the same [amplitude, x, y,
     * angle, first variance, second variance] layout and four-slot return shape as the fitters.
     */
    private static Object[] initialFitParams(double[][] Profile, double[] tempParameters) {
        double N = 6;
        double[][] p0;
        
        p0 = new double[(int)N][1];
        // Amplitude estimate is tempParameters[3] minus tempParameters[6]; the same difference
        // seeds every fitter and is the fallback derivative step base when the amplitude is
        // exactly zero.
        p0[0][0] = tempParameters[3] - tempParameters[6];                           // Quick approximation
        p0[1][0] = 0; p0[2][0] = 0; p0[3][0] = 0;
        // The FWHMs in tempParameters[16] and [17] become variances, e.g. 4.7 gives about 3.984;
        // both are then raised to the larger of the two, which makes the guess round.
        p0[4][0] = (tempParameters[16]/sigmaToFWHM)*(tempParameters[16]/sigmaToFWHM);
        p0[5][0] = (tempParameters[17]/sigmaToFWHM)*(tempParameters[17]/sigmaToFWHM);

        
        // Make both variances equal to the larger one
        if(p0[4][0] > p0[5][0]) p0[5][0] = p0[4][0];
        else if(p0[4][0] < p0[5][0]) p0[4][0] = p0[5][0];
        
        // Return an array of the things requiring returning:
        Object[] Objects = new Object[4];
        Objects[0] = p0;
        // Residual 0.0 and iteration count 1 are fixed values here, not measured; Objects[1] is a
        // Double and Objects[2] an Integer, as in the fitters.
        Objects[1] = 0.0;
        Objects[2] = 1;
        Objects[3] = Profile;
        p0 = null;
        return Objects;
    }

    /**
     * Fits a rotated elliptical Gaussian A*exp(-(a*dx^2 + b*dx*dy + c*dy^2)) to Profile rows [x,
     * y, intensity] by a trust-region dogleg method. Each outer pass builds residuals and a
     * central-difference Jacobian at p0, then the inner loop tries steps within radius lambda
     * until one earns enough of its predicted reduction. Returns {parameters, rms residual, last
     * outer index, Profile}, or null when pass 251 ends without convergence.
     */
    private static Object[] fitEllipticalGaussian(double[][] Profile, double[] tempParameters) {
       
        // NumberOfModelParameters is 6 for a full elliptical gaussian
        double N = 6;
        
        double[][] p0;
        
        p0 = new double[(int)N][1];
        // With centre and angle at 0.01 their relative derivative steps below start at 1e-5
        // instead of taking the zero fallback.
        p0[0][0] = tempParameters[3] - tempParameters[6];                           // Quick approximation
        p0[1][0] = 0.01; p0[2][0] = 0.01; p0[3][0] = 0.01;
        p0[4][0] = (tempParameters[16]/sigmaToFWHM)*(tempParameters[16]/sigmaToFWHM);
        p0[5][0] = (tempParameters[17]/sigmaToFWHM)*(tempParameters[17]/sigmaToFWHM);
        
        // error0 is the rms error before the current pass and error1 the best accepted so far; the
        // trust radius lambda starts at 0.1.
        double error0 = rmsResidual(Profile, p0), lambda = 0.1, improvementRatio;
        // improvementRatio is the ratio of the actual improvement in the error to what we would expect from a quadratic model
        // lambda is the trust region radius
        
        int Ny = Profile.length;
        // Records the outer pass index of the last tried step, returned in slot 2.
        int lastIteration = -1;
        // J holds d(model)/d(parameter), one row per profile point and one column per parameter;
        // its transpose is filled in the same statements, so no separate transpose is needed.
        double[][] modelGradient = new double[Ny][6];
        double[][] modelGradientTransposed = new double[6][Ny];
        // The check at the end of each outer pass returns null once i exceeds 250, so at most 252
        // passes run and this bound is never reached.
        final int maxAttempts = 10000;
        int i;

        double error1 = error0;
        double [][] residualVector = new double[Ny][1];
        fit:
        for(i = 0; i < maxAttempts; i++) {

            // Updated error from previous step
            error0 = error1;

            // Coefficients of the rotated quadratic form with angle theta and variances vx, vy: a
            // = cos^2/(2vx) + sin^2/(2vy), b = 2(-sin2theta/(4vx) + sin2theta/(4vy)), c =
            // sin^2/(2vx) + cos^2/(2vy); at theta = 0 these reduce to 1/(2vx), 0 and 1/(2vy).
            double omega0 = Math.cos(p0[3][0])*Math.cos(p0[3][0]); 
            double omega1 = Math.sin(p0[3][0])*Math.sin(p0[3][0]);
            double omega2 = Math.sin(2*p0[3][0]);
            double Ae = omega0 /(2*p0[4][0]) + omega1 /(2*p0[5][0]);
            double Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*p0[5][0]));
            double Ce = omega1 /(2*p0[4][0]) + omega0 /(2*p0[5][0]);
                
            for(int j = 0; j < Ny; j++) {
                double t0 = p0[0][0] * Math.exp( -(Ae*(Profile[j][0]-p0[1][0])*(Profile[j][0]-p0[1][0]) + Be*(Profile[j][0]-p0[1][0])*(Profile[j][1]-p0[2][0]) + Ce*(Profile[j][1]-p0[2][0])*(Profile[j][1]-p0[2][0]) ));
                // Residuals are data minus model, so they are positive where the star is brighter
                // than the fit.
                residualVector[j][0] = Profile[j][2] - t0;
            }
                
            for(int j = 0; j < Ny; j++) {
                omega0 = Math.cos(p0[3][0])*Math.cos(p0[3][0]); 
                omega1 = Math.sin(p0[3][0])*Math.sin(p0[3][0]);
                omega2 = Math.sin(2*p0[3][0]);
                Ae = omega0 /(2*p0[4][0]) + omega1 /(2*p0[5][0]);
                Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*p0[5][0]));
                Ce = omega1 /(2*p0[4][0]) + omega0 /(2*p0[5][0]); 
                double posx = Profile[j][0];
                double posy = Profile[j][1];
                double exp = -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0]));
                
                // Partial derivatives calculated numerically
                
                // A
                double A_dH = p0[0][0]*0.001;
                // Central differences use a step of 0.1% of the parameter; when the parameter is
                // exactly zero a fixed fallback keeps the division finite. The amplitude
                // derivative comes out as the plain exponential factor because the model is linear
                // in A.
                if(A_dH == 0) A_dH = (tempParameters[3] - tempParameters[6])*0.001;
                double A_FW = (p0[0][0] + A_dH )    *  Math.exp(exp) ;
                double A_BW = (p0[0][0] - A_dH )    *  Math.exp(exp) ;
                modelGradientTransposed[0][j] = modelGradient[j][0] = (A_FW - A_BW)/(2*A_dH);
                
                
                // X
                A_dH = p0[1][0]*0.001;
                // Centre and angle fall back to a step of 1e-5.
                if(A_dH == 0) A_dH = 0.001*0.01;
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-(p0[1][0]+A_dH))*(posx-(p0[1][0]+A_dH)) + Be*(posx-(p0[1][0]+A_dH))*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-(p0[1][0]-A_dH))*(posx-(p0[1][0]-A_dH)) + Be*(posx-(p0[1][0]-A_dH))*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                modelGradientTransposed[1][j] = modelGradient[j][1] = (A_FW - A_BW)/(2*A_dH);

                
                // Y
                A_dH = p0[2][0]*0.001;
                if(A_dH == 0) A_dH = 0.001*0.01;
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-(p0[2][0]+A_dH)) + Ce*(posy-(p0[2][0]+A_dH))*(posy-(p0[2][0]+A_dH))) );
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-(p0[2][0]-A_dH)) + Ce*(posy-(p0[2][0]-A_dH))*(posy-(p0[2][0]-A_dH))) );
                modelGradientTransposed[2][j] = modelGradient[j][2] = (A_FW - A_BW)/(2*A_dH);
                
                
                // Omega
                A_dH = p0[3][0]*0.001;
                // The angle derivative recomputes a, b and c at theta+h and theta-h with centre
                // and variances held fixed.
                if(A_dH == 0) A_dH = 0.001*0.01;
                omega0 = Math.cos(p0[3][0]+A_dH)*Math.cos(p0[3][0]+A_dH); 
                omega1 = Math.sin(p0[3][0]+A_dH)*Math.sin(p0[3][0]+A_dH) ;
                omega2 = Math.sin(2*(p0[3][0]+A_dH));
                Ae = omega0 /(2*p0[4][0]) + omega1 /(2*p0[5][0]);
                Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*p0[5][0]));
                Ce = omega1 /(2*p0[4][0]) + omega0 /(2*p0[5][0]);
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                omega0 = Math.cos(p0[3][0]-A_dH)*Math.cos(p0[3][0]-A_dH); 
                omega1 = Math.sin(p0[3][0]-A_dH)*Math.sin(p0[3][0]-A_dH) ;
                omega2 = Math.sin(2*(p0[3][0]-A_dH));
                Ae = omega0 /(2*p0[4][0]) + omega1 /(2*p0[5][0]);
                Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*p0[5][0]));
                Ce = omega1 /(2*p0[4][0]) + omega0 /(2*p0[5][0]);
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-(p0[2][0])) + Ce*(posy-(p0[2][0]))*(posy-(p0[2][0]))) );
                modelGradientTransposed[3][j] = modelGradient[j][3] = (A_FW - A_BW)/(2*A_dH);
                
                
                // B
                A_dH = p0[4][0]*0.001;
                // Variance steps fall back to 0.1% of the starting variance computed from
                // tempParameters.
                if(A_dH == 0) A_dH = (tempParameters[16]/sigmaToFWHM)*(tempParameters[16]/sigmaToFWHM)*0.001;
                omega0 = Math.cos(p0[3][0])*Math.cos(p0[3][0]); 
                omega1 = Math.sin(p0[3][0])*Math.sin(p0[3][0]) ;
                omega2 = Math.sin(2*p0[3][0]);
                Ae = omega0 /(2*(p0[4][0]+A_dH)) + omega1 /(2*p0[5][0]);
                Be = 2*(-omega2 / (4*(p0[4][0]+A_dH)) + omega2 / (4*p0[5][0]));
                Ce = omega1 /(2*(p0[4][0]+A_dH)) + omega0 /(2*p0[5][0]);
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                Ae = omega0 /(2*(p0[4][0]-A_dH)) + omega1 /(2*p0[5][0]);
                Be = 2*(-omega2 / (4*(p0[4][0]-A_dH)) + omega2 / (4*p0[5][0]));
                Ce = omega1 /(2*(p0[4][0]-A_dH)) + omega0 /(2*p0[5][0]);
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                modelGradientTransposed[4][j] = modelGradient[j][4] = (A_FW - A_BW)/(2*A_dH);
                
                
                // C
                A_dH = p0[5][0]*0.001;
                if(A_dH == 0) A_dH = (tempParameters[17]/sigmaToFWHM)*(tempParameters[17]/sigmaToFWHM)*0.001;
                omega0 = Math.cos(p0[3][0])*Math.cos(p0[3][0]); 
                omega1 = Math.sin(p0[3][0])*Math.sin(p0[3][0]) ;
                omega2 = Math.sin(2*p0[3][0]);
                Ae = omega0 /(2*p0[4][0]) + omega1 /(2*(p0[5][0]+A_dH));
                Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*(p0[5][0]+A_dH)));
                Ce = omega1 /(2*p0[4][0]) + omega0 /(2*(p0[5][0]+A_dH));
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                Ae = omega0 /(2*p0[4][0]) + omega1 /(2*(p0[5][0]-A_dH));
                Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*(p0[5][0]-A_dH)));
                Ce = omega1 /(2*p0[4][0]) + omega0 /(2*(p0[5][0]-A_dH));
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Be*(posx-p0[1][0])*(posy-p0[2][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                modelGradientTransposed[5][j] = modelGradient[j][5] = (A_FW - A_BW)/(2*A_dH);
            }

            
            // Calculate gradient of summed squared errors
            double[][] G0 = multiply(modelGradientTransposed, residualVector);
            // G0 from the line above is J'r. The objective 0.5*sum r^2 has gradient -J'r, so steps
            // built from G0 are subtracted from p0 further down, which moves downhill.
            double[][] G0T = MatrixUtils.transpose(G0);
            // g'g as a 1x1 matrix, the numerator of the Cauchy step length.
            double[][] H000 = multiply(G0T, G0);
            
            // Approximate hessian J'J
            double[][] FJ = multiplyReversed(modelGradient, modelGradientTransposed);
            // FJ is J'J, the Gauss-Newton approximation of the Hessian, from multiplyReversed(J,
            // J'); D0 = g'(J'J)g is the curvature along g.
            double[][] D0 = multiply(G0T, multiply(FJ, G0));
            
            // Cauchy step along the gradient
            double[][] p00 = new double[p0.length][1]; 
            for(int j = 0; j < p0.length; j++) {
                // Cauchy point p00 = -(g'g / g'Hg) g, the minimiser of the quadratic model along
                // g; when D0 is zero the division is not finite, so the step is forced to zero.
                p00[j][0] = -(H000[0][0]/D0[0][0]) * G0[j][0];
                if(D0[0][0] == 0) p00[j][0] = 0.0;
            }
            // lambda0 is the Cauchy step length, compared against the trust radius below.
            double lambda0 = VectorMath.norm(p00);

            // Invert the hessian matrix:
            boolean invertible = true;
            // A null from invert is taken as a singular J'J, leaving only the Cauchy direction.
            double[][] InvFJ = MatrixUtils.invert(FJ);
            if(InvFJ == null) invertible = false;

            double[][] p = new double[p0.length][1];
            improvementRatio = 0.0;
            do {
                 
                  // Dogleg step limited to the trust region radius lambda
                  if(invertible) {
                      // GH = -(J'J)^-1 g, the Gauss-Newton point, in the same sign convention as
                      // p00.
                      double[][] GH = multiply(InvFJ,G0);
                      for(int j = 0; j < p0.length; j++) GH[j][0] = -GH[j][0];
                      // If the Cauchy point already reaches the radius, it is scaled back to
                      // length lambda.
                      if(lambda0 >= lambda) for(int j = 0; j < p0.length; j++) p[j][0] = (lambda/lambda0)*p00[j][0];
                      else {
                         double[][] sdirDminusStep = new double[p0.length][1];
                         for(int j = 0; j < p0.length; j++) sdirDminusStep[j][0] = GH[j][0] - p00[j][0];
                         // Otherwise the step moves from the Cauchy point toward the Gauss-Newton
                         // point by (lambda - lambda0)/|GH - p00|, capped so that t = 2 lands
                         // exactly on GH; lambda0 = 0.05, lambda = 0.1 and |GH - p00| = 0.2 give t
                         // = 1.25, a quarter of the way.
                         double t = (lambda-lambda0)/VectorMath.norm(sdirDminusStep) + 1;
                         if(t > 2) t = 2;
                         for(int j = 0; j < p0.length; j++) p[j][0] = p00[j][0] + (t-1)*sdirDminusStep[j][0];
                        }
                  }
                  else {
                      // Without an inverse the step is the Cauchy point, scaled down to lambda
                      // when longer.
                      if(lambda0 >= lambda) for(int j = 0; j < p0.length; j++) p[j][0] = (lambda/lambda0)*p00[j][0];
                      else  for(int j = 0; j < p0.length; j++) p[j][0] = 1.0*p00[j][0];
                  }

                 double[][] pT = MatrixUtils.transpose(p);
                 double[][] FJXp = multiply(pT,G0);
                 double[][] FJXiFJXp = multiply(pT, multiply(FJ, p));
                 // Predicted reduction of 0.5*sum r^2 under the quadratic model for the trial
                 // point p0 - p: -p'g - 0.5 p'(J'J)p.
                 double Pred = -FJXp[0][0] - 0.5*FJXiFJXp[0][0];
                 double[][] p0TminusP = new double[p0.length][p0[0].length];
                 for(int j = 0; j < p.length; j++) p0TminusP[j][0] = p0[j][0] - p[j][0];
                 // Actual reduction for the same trial point; the ratio of actual to predicted
                 // judges the step.
                 double f1 = halfSumSquaredResidual(Profile, p0) - halfSumSquaredResidual(Profile, p0TminusP);
                 improvementRatio = f1 / Pred;
                 double error = rmsResidual(Profile, p0TminusP);
                 lastIteration = i;
                 // A step is accepted only if it earns at least 25% of its predicted reduction,
                 // lowers the rms error below the best so far and is a number. A NaN ratio passes
                 // the first clause and also ends the inner loop, since NaN < 0.25 is false.
                 if(!(improvementRatio < 0.25) && !(error >= error1) && !Double.isNaN(error)) {
                      error1 = error;
                      // The radius doubles after a step earning over 75% of its prediction, but
                      // only while below 50, so from 0.1 it tops out at 51.2.
                      if(improvementRatio > 0.75 && lambda < 50) lambda = 2.0*lambda;
                      // The accepted trial becomes the current point; the fit then stops if the
                      // rms changed by under 0.1% relative to the new error.
                      p0 = p0TminusP;
                      // Quit if current normalised change is less than 0.1%
                      if(Math.abs((error1 - error0)/error1) < 0.001) break fit;
                 }
                 else {
                      // Did not improve enough; shrink the trust region
                      lambda /= 2.0;
                      // Halving from 0.1, the seventh rejection in a row drops lambda to about
                      // 0.00078 and ends the fit with the current p0. A step rejected only for not
                      // lowering the error still has ratio >= 0.25, so the inner loop exits and
                      // the next pass rebuilds J at the same p0 with the smaller radius.
                      if(lambda < 0.001) break fit;
                 }
            } while(improvementRatio < 0.25);

            // Something went wrong :
            if(i > 250) return null;
        }

        // Slot 1 is the rms residual recomputed at the final p0, not taken from error1.
        Object[] Objects = new Object[4];
        Objects[0] = p0;
        Objects[1] = rmsResidual(Profile, p0);
        Objects[2] = lastIteration;
        Objects[3] = Profile;

        return Objects;

    }

    /**
     * Root mean square of data minus the rotated model over all Profile rows; an empty Profile
     * gives 0/0, which is NaN.
     */
    private static double rmsResidual(double[][] Profile, double[][] p0) {
       int N, i;
       double error, sum, Ae, Be, Ce, t, product, omega0, omega1, omega2;
       
       N = Profile.length;
       sum = 0.0;
       
            omega0 = Math.cos(p0[3][0])*Math.cos(p0[3][0]); 
            omega1 = Math.sin(p0[3][0])*Math.sin(p0[3][0]) ;
            omega2 = Math.sin(2*p0[3][0]);
            Ae = omega0 /(2*p0[4][0]) + omega1 /(2*p0[5][0]);
            Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*p0[5][0]));
            Ce = omega1 /(2*p0[4][0]) + omega0 /(2*p0[5][0]); 
       for(i = 0; i < N; i++) {
            t = p0[0][0] * Math.exp( -(Ae*(Profile[i][0]-p0[1][0])*(Profile[i][0]-p0[1][0]) + Be*(Profile[i][0]-p0[1][0])*(Profile[i][1]-p0[2][0]) + Ce*(Profile[i][1]-p0[2][0])*(Profile[i][1]-p0[2][0]) ));
            product = Profile[i][2] - t;
            sum = product*product + sum;
       }
       
       error = Math.sqrt((double)sum / (double)N);
       return error;
    }

    /**
     * Half the sum of squared residuals for the rotated model, the objective whose actual drop is
     * compared with the prediction in the fit loop; it differs from rmsResidual only in the final
     * scaling.
     */
    private static double halfSumSquaredResidual(double[][] Profile, double[][] p0) {
        int N, i;
       double error, sum, Ae, Be, Ce, t, product, omega0, omega1, omega2;
       
       N = Profile.length;
       sum = 0.0;
       
            omega0 = Math.cos(p0[3][0])*Math.cos(p0[3][0]); 
            omega1 = Math.sin(p0[3][0])*Math.sin(p0[3][0]) ;
            omega2 = Math.sin(2*p0[3][0]);
            Ae = omega0 /(2*p0[4][0]) + omega1 /(2*p0[5][0]);
            Be = 2*(-omega2 / (4*p0[4][0]) + omega2 / (4*p0[5][0]));
            Ce = omega1 /(2*p0[4][0]) + omega0 /(2*p0[5][0]); 
       for(i = 0; i < N; i++) {
            t = p0[0][0] * Math.exp( -(Ae*(Profile[i][0]-p0[1][0])*(Profile[i][0]-p0[1][0]) + Be*(Profile[i][0]-p0[1][0])*(Profile[i][1]-p0[2][0]) + Ce*(Profile[i][1]-p0[2][0])*(Profile[i][1]-p0[2][0]) ));
            product = Profile[i][2] - t;
            sum = product*product + sum;
       }
       
       error = 0.5*sum;
       return error;
    }

    /**
     * Same trust-region dogleg fit as fitEllipticalGaussian but with five parameters [A, x, y, vx,
     * vy] and no rotation, so the quadratic form has no cross term. The result is widened to the
     * six-slot layout with angle 0.
     */
    private static Object[] fitAnisotropicGaussian(double[][] Profile, double[] tempParameters) {

        int N, i;
        double N0 = 5;
        double[][] p0;
        
        p0 = new double[(int)N0][1];
        p0[0][0] = tempParameters[3] - tempParameters[6];                           // Quick approximation
        p0[1][0] = 0.01; p0[2][0] = 0.01;
        // Variance seeds come straight from each FWHM without being equalised, unlike
        // initialFitParams.
        p0[3][0] = (tempParameters[16]/sigmaToFWHM)*(tempParameters[16]/sigmaToFWHM);
        p0[4][0] = (tempParameters[17]/sigmaToFWHM)*(tempParameters[17]/sigmaToFWHM);
        
        double error0, error1, lambda, ratio;
        // ratio is the ratio of the actual improvement in the error to what we would expect from a quadratic model
        error0 = rmsResidualCircular(Profile, p0);
        lambda = 0.1;
        error1 = error0;
        int lastIteration = -1;
        
        N = Profile.length;
        double[][] modelGradient = new double[N][(int)N0];
        double[][] modelGradientTransposed = new double[(int)N0][N];
        double[][] errors = new double[N][1];
        final int maxAttempts = 10000;
        fit:
        for(i = 0; i < maxAttempts; i++) {
            
            // Updated error from previous step
            error0 = error1;
            
            // Calculate model gradient:
            double A_dH, A_FW, A_BW, Ae, Ce;
            double t0, posx, posy;
            
            // Without rotation a = 1/(2vx) and c = 1/(2vy); e.g. vx = 2 gives a = 0.25.
            Ae = 1 / (2*p0[3][0]);
            Ce = 1 / (2*p0[4][0]);
            for(int j = 0; j < N; j++) {
                posx = Profile[j][0];
                posy = Profile[j][1];
                t0 = p0[0][0] * Math.exp( -(Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0]) ));
                errors[j][0] = Profile[j][2] - t0;
            }
            
            for(int j = 0; j < N; j++) {
                
                Ae = 1 / (2*p0[3][0]);
                Ce = 1 / (2*p0[4][0]);
                posx = Profile[j][0];
                posy = Profile[j][1];
                double exp = -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0]));
                
                
                // Partial derivatives calculated numerically
                
                // A
                A_dH = p0[0][0]*0.001;
                if(A_dH == 0) A_dH = (tempParameters[3] - tempParameters[6])*0.001;
                A_FW = (p0[0][0] + A_dH )    *  Math.exp(exp) ;
                A_BW = (p0[0][0] - A_dH )    *  Math.exp(exp) ;
                modelGradientTransposed[0][j] = modelGradient[j][0] = (A_FW - A_BW)/(2*A_dH);
                
                
                // X
                A_dH = p0[1][0]*0.001;
                if(A_dH == 0) A_dH = 0.001*0.01;
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-(p0[1][0]+A_dH))*(posx-(p0[1][0]+A_dH)) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-(p0[1][0]-A_dH))*(posx-(p0[1][0]-A_dH)) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                modelGradientTransposed[1][j] = modelGradient[j][1] = (A_FW - A_BW)/(2*A_dH);

                
                // Y
                A_dH = p0[2][0]*0.001;
                if(A_dH == 0) A_dH = 0.001*0.01;
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-(p0[2][0]+A_dH))*(posy-(p0[2][0]+A_dH))) );
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-(p0[2][0]-A_dH))*(posy-(p0[2][0]-A_dH))) );
                modelGradientTransposed[2][j] = modelGradient[j][2] = (A_FW - A_BW)/(2*A_dH);
                
                
                // B
                A_dH = p0[3][0]*0.001;
                if(A_dH == 0) A_dH = (tempParameters[16]/sigmaToFWHM)*(tempParameters[16]/sigmaToFWHM)*0.001;
                Ae = 1 / (2*(p0[3][0]+A_dH));
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                Ae = 1 / (2*(p0[3][0]-A_dH));
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                modelGradientTransposed[3][j] = modelGradient[j][3] = (A_FW - A_BW)/(2*A_dH);
                
                
                // C
                A_dH = p0[4][0]*0.001;
                if(A_dH == 0) A_dH = (tempParameters[17]/sigmaToFWHM)*(tempParameters[17]/sigmaToFWHM)*0.001;
                Ae = 1 / (2*p0[3][0]);
                Ce = 1 / (2*(p0[4][0]+A_dH));
                A_FW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                Ce = 1 / (2*(p0[4][0]-A_dH));
                A_BW = p0[0][0]    *  Math.exp( -( Ae*(posx-p0[1][0])*(posx-p0[1][0]) + Ce*(posy-p0[2][0])*(posy-p0[2][0])) );
                modelGradientTransposed[4][j] = modelGradient[j][4] = (A_FW - A_BW)/(2*A_dH);
            }

            
            // Calculate gradient of summed squared errors
            double[][] G0 = multiply(modelGradientTransposed, errors);
            // From here the step logic matches fitEllipticalGaussian, on 5x5 matrices.
            double[][] G0T = MatrixUtils.transpose(G0);
            double[][] H000 = multiply(G0T, G0);
            
            // Approximate hessian J'J
            double[][] FJ = multiplyReversed(modelGradient, modelGradientTransposed);
            double[][] D0 = multiply(G0T, multiply(FJ, G0));
            
            // Cauchy step along the gradient
            double lambda0;
            double[][] p00 = new double[p0.length][1]; 
            for(int j = 0; j < p0.length; j++) {
                p00[j][0] = -(H000[0][0]/D0[0][0]) * G0[j][0];
                if(D0[0][0] == 0) p00[j][0] = 0.0;
            }
            lambda0 = VectorMath.norm(p00);

            // Invert the hessian matrix:
            boolean invertible = true;
            double[][] InvFJ = MatrixUtils.invert(FJ);
            if(InvFJ == null) invertible = false;

            double[][] p = new double[p0.length][1];
            ratio = 0.0;
            do {
                 
                  // Dogleg step limited to the trust region radius lambda
                  if(invertible) {
                      double[][] GH = multiply(InvFJ,G0);
                      for(int j = 0; j < p0.length; j++) GH[j][0] = -GH[j][0];
                      if(lambda0 >= lambda) for(int j = 0; j < p0.length; j++) p[j][0] = (lambda/lambda0)*p00[j][0];
                      else {
                         double[][] sdirDminusStep = new double[p0.length][1];
                         for(int j = 0; j < p0.length; j++) sdirDminusStep[j][0] = GH[j][0] - p00[j][0];
                         double t = (lambda-lambda0)/VectorMath.norm(sdirDminusStep) + 1;
                         if(t > 2) t = 2;
                         for(int j = 0; j < p0.length; j++) p[j][0] = p00[j][0] + (t-1)*sdirDminusStep[j][0];
                        }
                  }
                  else {
                      if(lambda0 >= lambda) for(int j = 0; j < p0.length; j++) p[j][0] = (lambda/lambda0)*p00[j][0];
                      else  for(int j = 0; j < p0.length; j++) p[j][0] = 1.0*p00[j][0];
                  }
                  
                 double[][] pT = MatrixUtils.transpose(p);
                 double[][] FJXp = multiply(pT, G0);
                 double[][] FJXiFJXp = multiply(pT, multiply(FJ, p));
                 double Pred = -FJXp[0][0] - 0.5*FJXiFJXp[0][0];
                 double[][] p0TminusP = new double[p0.length][p0[0].length];
                 for(int j = 0; j < p.length; j++) p0TminusP[j][0] = p0[j][0] - p[j][0];
                 // Uses the axis-aligned objective that matches this model.
                 double f1 = halfSumSquaredResidualCircular(Profile, p0) - halfSumSquaredResidualCircular(Profile, p0TminusP);
                 ratio = f1 / Pred;
                 double error = rmsResidualCircular(Profile, p0TminusP);
                 lastIteration = i;
                 if(!(ratio < 0.25) && !(error >= error1) && !Double.isNaN(error)) {
                      error1 = error;
                      if(ratio > 0.75 && lambda < 50) lambda = 2.0*lambda;
                      p0 = p0TminusP;
                      // Quit if current normalised change is less than 0.1%
                      if(Math.abs((error1 - error0)/error1) < 0.001) break fit;
                 }
                 else {
                      // Did not improve enough; shrink the trust region
                      lambda /= 2.0;
                      if(lambda < 0.001) break fit;
                 }
            } while(ratio < 0.25);

            // Something went wrong :
            if(i > 250) return null;
        }

        double error = rmsResidualCircular(Profile, p0);
        
        // Widens to the six-parameter layout: angle set to 0 at index 3 and the two variances
        // moved to indices 4 and 5.
        double[][] p1 = new double[6][1];
        p1[0][0] = p0[0][0];
        p1[1][0] = p0[1][0];
        p1[2][0] = p0[2][0];
        p1[3][0] = 0;
        p1[4][0] = p0[3][0];
        p1[5][0] = p0[4][0];
        
        Object[] Objects = new Object[4];
        Objects[0] = p1;
        Objects[1] = error;
        Objects[2] = lastIteration;
        Objects[3] = Profile;
        
        return Objects;

    }

    /**
     * Rms residual for the axis-aligned model with variances p0[3] and p0[4]; NaN for an empty
     * Profile.
     */
    private static double rmsResidualCircular(double[][] Profile, double[][] p0) {
       int N, i;
       double error, sum, t, product, omega0, omega1;
       
       N = Profile.length;
       sum = 0.0;
       
            omega0 = 1 / (2*p0[3][0]); 
            omega1 = 1 / (2*p0[4][0]);
            double Ae = omega0;
            double Ce = omega1; 
       for(i = 0; i < N; i++) {
            t = p0[0][0] * Math.exp( -(Ae*(Profile[i][0]-p0[1][0])*(Profile[i][0]-p0[1][0]) + Ce*(Profile[i][1]-p0[2][0])*(Profile[i][1]-p0[2][0]) ));
            product = Profile[i][2] - t;
            sum = product*product + sum;
       }
       
       error = Math.sqrt((double)sum / (double)N);
       return error;
    }

    /**
     * Half sum of squared residuals for the same axis-aligned model, used for the actual-reduction
     * test.
     */
    private static double halfSumSquaredResidualCircular(double[][] Profile, double[][] p0) {
    
       int N, i;
       double error, sum, t, product, omega0, omega1;
       
       N = Profile.length;
       sum = 0.0;
       
            omega0 = 1 / (2*p0[3][0]); 
            omega1 = 1 / (2*p0[4][0]);
            double Ae = omega0;
            double Ce = omega1; 
       for(i = 0; i < N; i++) {
            t = p0[0][0] * Math.exp( -(Ae*(Profile[i][0]-p0[1][0])*(Profile[i][0]-p0[1][0]) + Ce*(Profile[i][1]-p0[2][0])*(Profile[i][1]-p0[2][0]) ));
            product = Profile[i][2] - t;
            sum = product*product + sum;
       }
       
       error = 0.5*sum;
       return error;
    
    }

    /**
     * Four-parameter version [A, x, y, v] with one variance shared by both axes; otherwise the
     * same fit loop, widened at the end to the six-slot layout with equal variances.
     */
    private static Object[] fitRoundGaussian(double[][] Profile, double[] tempParameters) {
        int N, i;
        double N0 = 4;
        double[][] p0;
        
        p0 = new double[(int)N0][1];
        p0[0][0] = tempParameters[3] - tempParameters[6];                           // Quick approximation
        p0[1][0] = 0.01; p0[2][0] = 0.01;
        // Seed variance is the mean of the two FWHM variances: FWHM 4 and 6 give about 2.885 and
        // 6.492, with mean about 4.689.
        p0[3][0] = ((tempParameters[16]/sigmaToFWHM)*(tempParameters[16]/sigmaToFWHM) +
                       (tempParameters[17]/sigmaToFWHM)*(tempParameters[17]/sigmaToFWHM))/2.0;
      
        double error0, error1, lambda, ratio;
        // ratio is the ratio of the actual improvement in the error to what we would expect from a quadratic model
        error0 = rmsResidualRound(Profile, p0);
        lambda = 0.1;
        error1 = error0;
        int lastIteration = -1;
        
        N = Profile.length;
        double[][] modelGradient = new double[N][(int)N0];
        double[][] modelGradientTransposed = new double[(int)N0][N];
        // Profile[i][0] is x, Profile[i][1] is y, Profile[i][2] is the intensity
        double[][] errors = new double[N][1];
        final int maxAttempts = 10000;
        fit:
        for(i = 0; i < maxAttempts; i++) {
            
            // Updated error from previous step
            error0 = error1;
            
            // Calculate model gradient:
            double A_dH, A_FW, A_BW, Ae_Ce;
            double t0, posx, posy;
            
            // The shared coefficient 1/(2v) multiplies the squared radial distance from the
            // centre.
            Ae_Ce = 1 / (2*p0[3][0]);
            for(int j = 0; j < N; j++) {
                posx = Profile[j][0];
                posy = Profile[j][1];
                t0 = p0[0][0]    *  Math.exp( -Ae_Ce * ( (posx-p0[1][0])*(posx-p0[1][0]) + (posy-p0[2][0])*(posy-p0[2][0]) ) );
                errors[j][0] = Profile[j][2] - t0;
            }
            
            for(int j = 0; j < N; j++) {
                
                Ae_Ce = 1 / (2*p0[3][0]);
                posx = Profile[j][0];
                posy = Profile[j][1];
                double exp = -Ae_Ce * ( (posx-p0[1][0])*(posx-p0[1][0]) + (posy-p0[2][0])*(posy-p0[2][0]) );
                
                
                // Partial derivatives calculated numerically
                
                // A
                A_dH = p0[0][0]*0.001;
                if(A_dH == 0) A_dH = (tempParameters[3] - tempParameters[6])*0.001;
                A_FW = (p0[0][0] + A_dH )    *  Math.exp(exp) ;
                A_BW = (p0[0][0] - A_dH )    *  Math.exp(exp) ;
                modelGradientTransposed[0][j] = modelGradient[j][0] = (A_FW - A_BW)/(2*A_dH);
                
                
                // X
                A_dH = p0[1][0]*0.001;
                if(A_dH == 0) A_dH = 0.001*0.01;
                A_FW = p0[0][0]    *  Math.exp( -Ae_Ce * ( (posx-(p0[1][0]+A_dH))*(posx-(p0[1][0]+A_dH)) + (posy-p0[2][0])*(posy-p0[2][0]) ) );
                A_BW = p0[0][0]    *  Math.exp( -Ae_Ce * ( (posx-(p0[1][0]-A_dH))*(posx-(p0[1][0]-A_dH)) + (posy-p0[2][0])*(posy-p0[2][0]) ) );
                modelGradientTransposed[1][j] = modelGradient[j][1] = (A_FW - A_BW)/(2*A_dH);

                
                // Y
                A_dH = p0[2][0]*0.001;
                if(A_dH == 0) A_dH = 0.001*0.01;
                A_FW = p0[0][0]    *  Math.exp( -Ae_Ce * ( (posx-p0[1][0])*(posx-p0[1][0]) + (posy-(p0[2][0]+A_dH))*(posy-(p0[2][0]+A_dH)) ) );
                A_BW = p0[0][0]    *  Math.exp( -Ae_Ce * ( (posx-p0[1][0])*(posx-p0[1][0]) + (posy-(p0[2][0]-A_dH))*(posy-(p0[2][0]-A_dH)) ) );
                modelGradientTransposed[2][j] = modelGradient[j][2] = (A_FW - A_BW)/(2*A_dH);
                
                
                // C
                A_dH = p0[3][0]*0.001;
                // The fallback step is 0.1% of the same averaged seed variance.
                if(A_dH == 0) A_dH = (((tempParameters[16]/sigmaToFWHM)*(tempParameters[16]/sigmaToFWHM) +
                       (tempParameters[17]/sigmaToFWHM)*(tempParameters[17]/sigmaToFWHM))/2.0)*0.001;
                Ae_Ce = 1 / (2*(p0[3][0]+A_dH));
                A_FW = p0[0][0]    *  Math.exp( -Ae_Ce * ( (posx-p0[1][0])*(posx-p0[1][0]) + (posy-p0[2][0])*(posy-p0[2][0]) ) );
                Ae_Ce = 1 / (2*(p0[3][0]-A_dH));
                A_BW = p0[0][0]    *  Math.exp( -Ae_Ce * ( (posx-p0[1][0])*(posx-p0[1][0]) + (posy-p0[2][0])*(posy-p0[2][0]) ) );
                modelGradientTransposed[3][j] = modelGradient[j][3] = (A_FW - A_BW)/(2*A_dH);
            }

            
            // Calculate gradient of summed squared errors
            double[][] G0 = multiply(modelGradientTransposed, errors);
            double[][] G0T = MatrixUtils.transpose(G0);
            double[][] H000 = multiply(G0T, G0);
            
            // Approximate hessian J'J
            double[][] FJ = multiplyReversed(modelGradient, modelGradientTransposed);
            double[][] D0 = multiply(G0T, multiply(FJ, G0));
            
            // Cauchy step along the gradient
            double lambda0;
            double[][] p00 = new double[p0.length][1]; 
            for(int j = 0; j < p0.length; j++) {
                p00[j][0] = -(H000[0][0]/D0[0][0]) * G0[j][0];
                if(D0[0][0] == 0) p00[j][0] = 0.0;
            }
            lambda0 = VectorMath.norm(p00);

            // Invert the hessian matrix:
            boolean invertible = true;
            double[][] InvFJ = MatrixUtils.invert(FJ);
            if(InvFJ == null) invertible = false;

            double[][] p = new double[p0.length][1];
            ratio = 0.0;
            do {
                 
                  // Dogleg step limited to the trust region radius lambda
                  if(invertible) {
                      double[][] GH = multiply(InvFJ,G0);
                      for(int j = 0; j < p0.length; j++) GH[j][0] = -GH[j][0];
                      if(lambda0 >= lambda) for(int j = 0; j < p0.length; j++) p[j][0] = (lambda/lambda0)*p00[j][0];
                      else {
                         double[][] sdirDminusStep = new double[p0.length][1];
                         for(int j = 0; j < p0.length; j++) sdirDminusStep[j][0] = GH[j][0] - p00[j][0];
                         double t = (lambda-lambda0)/VectorMath.norm(sdirDminusStep) + 1;
                         if(t > 2) t = 2;
                         for(int j = 0; j < p0.length; j++) p[j][0] = p00[j][0] + (t-1)*sdirDminusStep[j][0];
                        }
                  }
                  else {
                      if(lambda0 >= lambda) for(int j = 0; j < p0.length; j++) p[j][0] = (lambda/lambda0)*p00[j][0];
                      else  for(int j = 0; j < p0.length; j++) p[j][0] = 1.0*p00[j][0];
                  }
                  
                 double[][] pT = MatrixUtils.transpose(p);
                 double[][] FJXp = multiply(pT, G0);
                 double[][] FJXiFJXp = multiply(pT, multiply(FJ, p));
                 double Pred = -FJXp[0][0] - 0.5*FJXiFJXp[0][0];
                 double[][] p0TminusP = new double[p0.length][p0[0].length];
                 for(int j = 0; j < p.length; j++) p0TminusP[j][0] = p0[j][0] - p[j][0];
                 double f1 = halfSumSquaredResidualRound(Profile, p0) - halfSumSquaredResidualRound(Profile, p0TminusP);
                 ratio = f1 / Pred;
                 double error = rmsResidualRound(Profile, p0TminusP);
                 lastIteration = i;
                 if(!(ratio < 0.25) && !(error >= error1) && !Double.isNaN(error)) {
                      error1 = error;
                      if(ratio > 0.75 && lambda < 50) lambda = 2.0*lambda;
                      p0 = p0TminusP;
                      // Quit if current normalised change is less than 0.1%
                      if(Math.abs((error1 - error0)/error1) < 0.001) break fit;
                 }
                 else {
                      // Did not improve enough; shrink the trust region
                      lambda /= 2.0;
                      if(lambda < 0.001) break fit;
                 }
            } while(ratio < 0.25);

            // Something went wrong :
            if(i > 250) return null;
        }

        double error = rmsResidualRound(Profile, p0);
        
        // Variance copied into both 4 and 5 with angle 0, so the output reads as a circular
        // Gaussian in the common layout.
        double[][] p1 = new double[6][1];
        p1[0][0] = p0[0][0];
        p1[1][0] = p0[1][0];
        p1[2][0] = p0[2][0];
        p1[3][0] = 0;
        p1[4][0] = p0[3][0];
        p1[5][0] = p0[3][0];
        
        Object[] Objects = new Object[4];
        Objects[0] = p1;
        Objects[1] = error;
        Objects[2] = lastIteration;
        Objects[3] = Profile;
        
        return Objects;

    }

    /**
     * Rms residual for the round model with variance p0[3]; NaN for an empty Profile.
     */
    private static double rmsResidualRound(double[][] Profile, double[][] p0) {
       int N, i;
       double error, sum, t, product;
       
       N = Profile.length;
       sum = 0.0;
       
       double Ae_Ce = 1 / (2*p0[3][0]);
       for(i = 0; i < N; i++) {
            t = p0[0][0] * Math.exp( -Ae_Ce*( (Profile[i][0]-p0[1][0])*(Profile[i][0]-p0[1][0]) + (Profile[i][1]-p0[2][0])*(Profile[i][1]-p0[2][0]) ));
            product = Profile[i][2] - t;
            sum = product*product + sum;
       }
       
       error = Math.sqrt((double)sum / (double)N);
       return error;
    }

    /**
     * Half sum of squared residuals for the round model, used for the actual-reduction test.
     */
    private static double halfSumSquaredResidualRound(double[][] Profile, double[][] p0) {
       int N, i;
       double error, sum, t, product;
       
       N = Profile.length;
       sum = 0.0;
       
            double Ae_Ce = 1 / (2*p0[3][0]);
       for(i = 0; i < N; i++) {
            t = p0[0][0] * Math.exp( -Ae_Ce*( (Profile[i][0]-p0[1][0])*(Profile[i][0]-p0[1][0]) + (Profile[i][1]-p0[2][0])*(Profile[i][1]-p0[2][0]) ));
            product = Profile[i][2] - t;
            sum = product*product + sum;
       }
       
       error = 0.5*sum;
       return error;
    
    }
 
    /**
     * Returns m times n for m of size M by j and n of size j by d, into a fresh array; the shared
     * dimension comes from m[0].length and is not checked against n.length.
     */
    private static double[][] multiply(double[][] m, double[][] n) {
     int i, j, k, r;
     int M, d;
     M = m.length; d = n[0].length;
     double[][] multiple = new double[M][d];
     j = m[0].length;
     // k runs outermost and each partial product adds into multiple, which starts at zero from
     // array creation.
     for(k = 0; k < j; ++k) {
      for(i = 0; i < M; ++i) {
       for(r = 0; r < d; ++r) {
        multiple[i][r] += m[i][k]*n[k][r];
       }
      }
     }
     return multiple;
    }
    
    /**
     * Returns n times m, operands reversed, for n of size M by j and m of size j by d; with m = J
     * and n = J' it yields J'J.
     */
    private static double[][] multiplyReversed(double[][] m, double[][] n) {
     int i, j, k, r;
     int M, d;
     M = n.length; d = m[0].length;
     double[][] multiple = new double[M][d];
     j = n[0].length;
     for(k = 0; k < j; ++k) {
      for(i = 0; i < M; ++i) {
       for(r = 0; r < d; ++r) {
        multiple[i][r] += n[i][k]*m[k][r];
       }
      }
     }
     return multiple;
    }

    /**
     * Callable entry point for executors; its value is analyse's, so null means interrupted or
     * failed, and the interrupt flag may be left set.
     */
    @Override
    public Object call() {
        return this.analyse();
    }
       
}
