/*
 * Copies an Object array and replaces entry 1 with a cropped single-band rendering of its
 * three-band image. Entry 1 comes from a ThreeChannelMonochromeWorker submitted to the primary
 * executor and polled every millisecond until it is done. The other entries are copied by type:
 * primitive and String arrays are duplicated into new arrays, and any other object is shared by
 * reference. The array-wide maximum from Statistics goes to the worker as its clamp ceiling, and
 * the result is then cut down by four margins stored in entry 15.
 */
package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ThreeChannelMonochromeCloner extends SwingWorker<Object[], Void> {
    
    /**
     * Entry 1 must be a BufferedImage and entry 15 an int[] of left, right, top and bottom
     * margins. The array is released in done.
     */
    private Object[] sourceImages;
    /**
     * Clamp ceiling used by the worker.
     */
    private double maxValue;
    
    public ThreeChannelMonochromeCloner(Object[] sourceImages) {
        super();
        this.sourceImages=sourceImages;
    }
    
     protected Object[] cloneImages() {
         // A cancel before start returns null without copying anything.
         if(isCancelled())return null;
         
         Object[] clones = new Object[sourceImages.length];
         
         this.maxValue=Statistics.maxImageValue(sourceImages);
         
         for(int k=0; k<sourceImages.length; k++) {
             if(k==1) {//the cloned image
                 // The worker takes the whole array because it reads entry 1 itself.
                 ThreeChannelMonochromeWorker worker = new ThreeChannelMonochromeWorker(this.sourceImages, this.maxValue);
                 AstroPixelProcessor.primaryExecutor.submit(worker);
                 // An interrupt cancels the worker, which makes isDone true, so the poll ends at
                 // its next check instead of waiting for the rows.
                 while(!worker.isDone()) {
                    //wait for the clone task to finish
                    try{
                        Thread.sleep(1);
                    }
                    catch(InterruptedException interruptedException){
                        //we were cancelled
                        worker.cancel(true);
                    }
                }
                // get throws if the worker was cancelled or failed, and the whole call then
                // returns null rather than a partly filled array. A worker that finds a band count
                // other than three returns null instead of throwing.
                try {
                    //all threads are finished ahead of this line or are in the process of finishing, which is ok                     
                    clones[k] = worker.get();
                }
                catch (InterruptedException | ExecutionException | java.util.concurrent.CancellationException ex) {
                    return null;
                }
                ConsolePanel.writeLine("IMAGE CLONER: created 3-channel monochrome clone from 3-channel image using multiple threads");
            }
            else {
                // A null entry stays null, because the new array starts null-filled.
                if(sourceImages[k]==null) {

                }
                else if(sourceImages[k].getClass()==double[].class) {
                    double[] data=(double[])sourceImages[k];
                    double[] clone = new double[data.length];
                    // Each entry gets a fresh array, so later edits to the copy never reach the
                    // source.
                    for(int j=0; j<data.length; j++)clone[j]=data[j];
                    clones[k]=clone;
                    data=null;
                    clone=null;
                }
                else if(sourceImages[k].getClass()==float[].class) {
                    float[] data=(float[])sourceImages[k];
                    float[] clone = new float[data.length];
                    for(int j=0; j<data.length; j++)clone[j]=data[j];
                    clones[k]=clone;
                    data=null;
                    clone=null;
                }
                else if(sourceImages[k].getClass()==int[].class) {
                    int[] data=(int[])sourceImages[k];
                    int[] clone = new int[data.length];
                    for(int j=0; j<data.length; j++)clone[j]=data[j];
                    clones[k]=clone;
                    data=null;
                    clone=null;
                }
                else if(sourceImages[k].getClass()==short[].class) {
                    short[] data=(short[])sourceImages[k];
                    short[] clone = new short[data.length];
                    for(int j=0; j<data.length; j++)clone[j]=data[j];
                    clones[k]=clone;
                    data=null;
                    clone=null;
                }
                else if(sourceImages[k].getClass()==byte[].class) {
                    byte[] data=(byte[])sourceImages[k];
                    byte[] clone = new byte[data.length];
                    for(int j=0; j<data.length; j++)clone[j]=data[j];
                    clones[k]=clone;
                    data=null;
                    clone=null;
                }
                else if(sourceImages[k].getClass()==String[].class) {
                    String[] data=(String[])sourceImages[k];
                    String[] clone = new String[data.length];
                    for(int j=0; j<data.length; j++)clone[j]=data[j];
                    clones[k]=clone;
                    data=null;
                    clone=null;
                }
                else clones[k]=sourceImages[k];//works for any other sort of object including those without .clone methods
            }
        }
        
        //crop it
        int[] roi=(int[])sourceImages[15];
        int left=roi[0];
        int right=roi[1];
        int top=roi[2];
        int bottom=roi[3];
        
        // The margins shrink the size. For example, a 1000x800 image with roi {10, 20, 5, 15}
        // becomes 970x780, starting at (10, 5).
        int newWidth=((BufferedImage)clones[1]).getWidth()-left-right;
        int newHeight=((BufferedImage)clones[1]).getHeight()-top-bottom;

        // getSubimage shares the pixel data of the worker's image rather than copying it.
        clones[1]=((BufferedImage)clones[1]).getSubimage(left, top, newWidth, newHeight);
        
        return clones;
    }
    
    @Override
    public void done() {
        // Runs on the event thread. Only a failure inside the background work is reported;
        // cancellation and interruption pass silently.
        try {
            get();
        } 
        catch (InterruptedException | java.util.concurrent.CancellationException ignore) {
            
        } 
        catch (java.util.concurrent.ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("MonochromeCloneHeaderAndImageObjectOfThreeChannelOfBufferedImage"));
        }
        
        // Releases the input array; the result stays reachable through get.
        sourceImages=null;
    }
    
    @Override
    protected Object[] doInBackground() {
        return cloneImages();
    }    
}
