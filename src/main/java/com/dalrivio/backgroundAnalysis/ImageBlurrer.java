/*
 * Runs repeated multi-threaded filter passes over a raster, using this object's fields as the
 * state its workers share. Each pass splits the rows into one band per thread; workers read
 * samples and write blurredSamples, and the next pass starts from a copy of that output. The
 * result is written back into the same image. blurCfa works on a single band and hands
 * MedianFilterWorker the Bayer offsets, while blur handles every band with BlurWorker. Because
 * these fields belong to the instance, one object can run only one blur at a time.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ImageBlurrer {

    int width;
    private int height;
    private int pixelCount;
    /**
     * Input of the current pass, read by workers. blurredSamples is the pass output and starts as
     * a copy, so pixels that no worker writes keep their values.
     */
    double[] samples;
    double[] blurredSamples;
    /**
     * Offsets from a 2x2 cell's top-left pixel to its red sample, the green beside red, the green
     * below red, and the blue sample, set from the Bayer pattern.
     */
    int verticalOffset = 0;
    int firstOffset = 0;
    int secondOffset = 0;
    int diagonalOffset = 0;

    public BufferedImage blurCfa(BufferedImage img, String bayerPattern, int nbIterations) {
        int nbWorkers = AstroPixelProcessor.threadCount;
        width = img.getWidth();
        height = img.getHeight();
        pixelCount = width * height;
        // Band height is made even so every band starts on an even row, which keeps the Bayer
        // phase; with height 1000 and 8 threads, 996/8+1 = 125 becomes 126.
        int step_y = (height-4)/ nbWorkers +1;
        if((step_y&1) !=0) step_y++; // ensure to catch only red or blue
        int[][] bounds = new int[nbWorkers][2];
        for(int i=0; i<nbWorkers; i++) {
            bounds[i][0]=2+i*step_y; // keep 2 pixels from the border
            bounds[i][1]=(2+i*step_y)+step_y;
            // Band ends stop at height-2 for even heights and height-3 for odd ones, so the last
            // 2x2 cell and its two-row neighbourhood stay inside the image. A band that starts
            // past that end does no work.
            if(height%2==1) {
                if(bounds[i][1]> height -3)
                    bounds[i][1]= height -3;
            } else {
                if (bounds[i][1] > height - 2) {
                    bounds[i][1] = height - 2;
                }
            }
        }
        samples = new double[pixelCount];
        img.getRaster().getSamples(0,0,width,height,0,samples);
        blurredSamples = MatrixUtils2.copyDoubleArray(samples);

        // Whatever the pattern, firstOffset points to red and diagonalOffset to blue, so the
        // worker's neighbour layout stays the same.
        if(bayerPattern.equals("RGGB")) {
            firstOffset=0;              // RED
            secondOffset=1;             // GREEN
            verticalOffset=width;       // GREEN
            diagonalOffset=width+1;     // BLUE
        } else if(bayerPattern.equals("GBRG")) {
            firstOffset=width;
            secondOffset=width+1;
            verticalOffset=0;
            diagonalOffset=1;
        } else if(bayerPattern.equals("BGGR")) {
            firstOffset=width+1;
            secondOffset=width;
            verticalOffset=1;
            diagonalOffset=0;
        } else if(bayerPattern.equals("GRBG")) {
            firstOffset=1;
            secondOffset=0;
            verticalOffset=width+1;
            diagonalOffset=width;
        }

        for(int p=0; p<nbIterations; p++) {
            // Later passes copy the last result in, so pass p filters the output of pass p-1 and
            // the workers never read what they write.
            if(p!=0) samples = blurredSamples.clone(); // The result of previous loop is used as the input of this loop
            MedianFilterWorker[] workers = new MedianFilterWorker[nbWorkers];
            for(int i=0; i<nbWorkers; i++) {
                workers[i] = new MedianFilterWorker(this, bounds[i][0], bounds[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(workers[i]);
            }
            // Waits for every band to finish before the next pass or the write-back.
            for(int i=0; i<nbWorkers; i++) {
                try {
                    workers[i].get();
                    workers[i]=null;
                } catch (InterruptedException ex) {
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex,new String("BlurCFABufferedImageWorker"));
                } catch(CancellationException ce) {
                }
            }
        }
        samples = null;
        bounds = null;
        img.getRaster().setSamples(0,0,width,height,0,blurredSamples);
        blurredSamples = null;
        return img;
    }

    public BufferedImage blur(BufferedImage img, int nbIterations) {
        int nbWorkers = AstroPixelProcessor.threadCount;
        width = img.getWidth();
        height = img.getHeight();
        pixelCount = width * height;
        int bands = img.getRaster().getNumBands();
        // Same banding as blurCfa, but starting at row 1 and ending at height-1, which leaves a
        // one-pixel border.
        int step_y = (height-2)/ nbWorkers +1;
        if((step_y&1) !=0) step_y++; // ensure to catch only red or blue
        int[][] bounds = new int[nbWorkers][2];
        for(int i=0; i<nbWorkers; i++) {
            bounds[i][0]=1+i*step_y; // keep 1 pixel from the border
            bounds[i][1]=(1+i*step_y)+step_y;
            if(bounds[i][1]>height-1) bounds[i][1]=height-1;
        }
        samples = new double[pixelCount];
        // Bands are processed one at a time. samples is reused for each band, while blurredSamples
        // is recopied so each band starts from its own values.
        for(int b=0; b<bands; b++) {
            img.getRaster().getSamples(0, 0, width, height, b, samples);
            blurredSamples = MatrixUtils2.copyDoubleArray(samples);
            for (int p = 0; p < nbIterations; p++) { // NB OF ITERATIONS
                if(p!=0) samples = blurredSamples.clone(); // The result of previous loop is the input for this loop
                BlurWorker[] workers = new BlurWorker[nbWorkers];
                for (int i = 0; i < nbWorkers; i++) {
                    workers[i] = new BlurWorker(this, bounds[i][0], bounds[i][1]);
                    AstroPixelProcessor.primaryExecutor.submit(workers[i]);
                }
                for (int i = 0; i < nbWorkers; i++) {
                    try {
                        workers[i].get();
                        workers[i]=null;
                    } catch (InterruptedException ex) {
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex,new String("BlurBufferedImageWorker"));
                    } catch(CancellationException ce) {
                    }
                }
            }
            img.getRaster().setSamples(0,0,width,height,b,blurredSamples);
        }
        samples = null;
        bounds = null;
        blurredSamples = null;
        return img;
    }
}
