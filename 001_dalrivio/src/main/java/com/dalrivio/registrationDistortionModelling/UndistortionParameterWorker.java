/*
 * Computes undistortion parameters off the Swing thread and returns them joined to the input
 * parameters. doInBackground runs computeParameters. For the no-model case that method returns
 * identity coefficients. For the radial model it distorts a grid of image points with the input
 * parameters and fits a radial model to map them back, falling back to a center-based default when
 * the fit yields nothing. Cancellation is checked between stages, and a cancel makes the method
 * return null. done reports execution failures in a dialog and then drops the input array.
 */
package com.dalrivio.registrationDistortionModelling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialModelFitter;
import com.dalrivio.transformations.TransformationNames;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class UndistortionParameterWorker extends SwingWorker {
    
    private double[] inputPoints;
    private int imageWidth;
    private int imageHeight;
    private String modelType;
    
    public UndistortionParameterWorker(double[] inputPoints, int imageWidth, int imageHeight,
            String modelType) {
        this.inputPoints = inputPoints;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.modelType = modelType;
    }
    
    /**
     * For the radial path the result has length 2 times inputPoints.length, input parameters first
     * and then as many fitted values; the no-model branch instead returns the identity
     * coefficients twice, without the inputs.
     */
    protected double[] computeParameters() {
        
        if (this.isCancelled()) {
            
            return null;
        }
        
        if (modelType.equals("noUndistortionModel")) {
            
            double[] outputParameters = null;
            
            outputParameters = new double[2
                    * RadialDistortionMath.identityCoefficients.length];
            
            for (int k = 0; k < RadialDistortionMath.identityCoefficients.length; k++) {
                
                outputParameters[k] = RadialDistortionMath.identityCoefficients[k];
                
                outputParameters[k +
                        RadialDistortionMath.identityCoefficients.length] = 
                        RadialDistortionMath.identityCoefficients[k];
            }
            
            return outputParameters;
        }
        
        // Sample positions across the image, used as the undistorted side of the fit.
        double[][] undistortedPoints = TransformationNames.
                gridPoints(10000, imageWidth, imageHeight);
        
        if (this.isCancelled()) {
            
            return null;
        }
        
        double[][] distortedPoints = null;
        
        distortedPoints = new double[undistortedPoints.length][2];
        
        // distortedPoints is filled only for the radial model type; otherwise it stays all zeros.
        if (modelType.equals("radialUndistortion")) {
            
            RadialDistortionMath.distortPoints(inputPoints,
                    undistortedPoints, distortedPoints);
        }
        
        if (this.isCancelled()) {
            
            return null;
        }
        
        double[] outputParameters = null;
        
        if (this.isCancelled()) {
            
            return null;
        }
        
        if (modelType.equals("radialUndistortion")) {
            
            RadialModelFitter radialModelFitter = new RadialModelFitter(
                    distortedPoints, undistortedPoints, inputPoints);
            
            // The fitter runs on the shared executor while this worker thread blocks on its
            // result.
            AstroPixelProcessor.primaryExecutor.execute(radialModelFitter);
            
            try {
                
                outputParameters = (double[]) radialModelFitter.get();
            }
            catch (InterruptedException |  CancellationException x) {
                
                // Interruption or cancellation of the fitter cancels this worker, so the next
                // check returns null.
                this.cancel(true);
            }
            catch (ExecutionException x) {
                
                // A failure inside the fitter is shown to the user and also cancels this worker.
                ModuleErrorDialog.showModuleError(x,
                        new String("RadialModelInverse"));
                this.cancel(true);
            }
            
            undistortedPoints = null;
            distortedPoints = null;
            
            if (this.isCancelled()) {
                
                return null;
            }
            
            // Default when the fitter returns null: the image center, the center distance and 1.0
            // go in the first four slots and any further slots stay zero, so the identity
            // coefficients must have at least four entries.
            if (outputParameters == null) {
                
                outputParameters = new double[RadialDistortionMath.identityCoefficients.length];
                
                double[] imageCenter = TransformationNames.imageCenter(imageWidth, imageHeight);
                
                outputParameters[0] = imageCenter[0];
                
                outputParameters[1] = imageCenter[1];
                
                outputParameters[2] = TransformationNames.centerDistance(imageWidth, imageHeight);
                
                outputParameters[3] = 1.0;
                
                imageCenter = null;
            }
        }
        
        undistortedPoints = null;
        distortedPoints = null;
        
        if (this.isCancelled()) {
            
            return null;
        }
        
        double[] computedParameters = new double[2 * inputPoints.length];
        
        // Needs outputParameters to have at least inputPoints.length entries; for inputs a, b and
        // fitted values c, d the result is a, b, c, d.
        for (int k = 0; k < inputPoints.length; k++) {
            
            computedParameters[k] = inputPoints[k];
            
            computedParameters[k + inputPoints.length] = outputParameters[k];
        }
        outputParameters = null;
        
        return computedParameters;
    }
    
    @Override
    public void done() {
        
        try {
            
            // get rethrows any exception from doInBackground, which is how failures reach the
            // dialog; interruption and cancellation are ignored.
            this.get();
        }
        catch (InterruptedException x) {
            
        }
        catch (ExecutionException x) {
            
            ModuleErrorDialog.showModuleError(x,
                    "ForwardAndInverseUndistortionParameterWorker");
        }
        catch (CancellationException x) {
            
        }
        inputPoints = null;
    }
    
    @Override
    protected Object doInBackground() {
        
        return this.computeParameters();
    }
}
