/*
 * Builds a new record array from an existing one while transforming the image held at index 1, so
 * later steps can change the copy without touching the source arrays. Every public method takes
 * the same path: each slot is visited in order, slot 1 goes to an ImageTransforms call,
 * one-dimensional numeric and String arrays are copied into fresh arrays, nulls stay null, and any
 * other object is shared by reference. After the loop the int[] at index 15, read as left, right,
 * top and bottom borders, is either used to cut the image down or replaced by zeros, depending on
 * the method and its flag. Every method reads or writes index 15, so input arrays need at least 16
 * slots, and five of the six cast index 1 to BufferedImage.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;

/**
 * Has only static methods and no fields; all state lives in the arrays passed in and the arrays
 * returned.
 */
public class ImageArrayCloner {
    
    /**
     * When _cropImage is true the clone's image loses the borders listed in _arr[15]; when false
     * the clone gets all-zero borders instead. The image first passes through
     * ImageTransforms.cropAndCopy, and the border cut then works on that result.
     */
    public static Object[] cloneAndCrop(Object[] _arr, boolean _cropImage) {
        Object[] buff = new Object[_arr.length];
        
        // The clone has the same length as the input and each value keeps its index; index 15 is
        // copied here like any other slot and then handled again after the loop.
        for (int i = 0; i < _arr.length; i++) {
            // Slot 1 is tested before the null check, so the image slot always goes to the
            // transform, even when it holds null.
            if (i == 1) {
                // The same flag reaches both this call and the border step below, so the two
                // always agree on whether to crop.
                buff[i] = ImageTransforms.cropAndCopy((BufferedImage) _arr[1], _cropImage);
            } else if (_arr[i] == null) {
            } else if (_arr[i].getClass() == double[].class) {
                // Matching uses exact class equality, so only these one-dimensional array types
                // are copied; a double[][] or an Integer[], for example, falls through to the last
                // branch and is shared.
                double[] tmpD = (double[]) _arr[i];
                double[] tmpB = new double[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    // Element-wise copy: the new array has the same length and values, so writes
                    // to the clone leave the source array unchanged.
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == float[].class) {
                float[] tmpD = (float[]) _arr[i];
                float[] tmpB = new float[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == int[].class) {
                int[] tmpD = (int[]) _arr[i];
                int[] tmpB = new int[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == short[].class) {
                short[] tmpD = (short[]) _arr[i];
                short[] tmpB = new short[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == byte[].class) {
                byte[] tmpD = (byte[]) _arr[i];
                byte[] tmpB = new byte[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == String[].class) {
                String[] tmpD = (String[]) _arr[i];
                String[] tmpB = new String[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    // Only references are copied: the String[] itself is new, but each element is
                    // the same String object as in the source.
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else {
                // Any other object, such as a boxed number or a nested array, is placed in the
                // clone by reference, so both records point at the same object.
                buff[i] = _arr[i];
            }
        }
        
        // Fix image borders to the new shape.
        if (!_cropImage) {
            // Java zero-fills a new int[4], so the clone records borders of 0, 0, 0, 0, and a
            // later border cut on it keeps the full image size.
            buff[15] = new int[4];
        } else {
            // Borders are read from the source, in the order left, right, top, bottom; the slot
            // must hold an int[] of length four or more, or the cast or an index throws.
            int[] borders = (int[]) _arr[15];
            int l = borders[0];
            int r = borders[1];
            int t = borders[2];
            int b = borders[3];
            // Each size shrinks by both opposite borders; e.g. a 1000 by 800 image with l=10,
            // r=20, t=5, b=15 gives 970 by 780, starting at x=10, y=5.
            int newWidth = ((BufferedImage) buff[1]).getWidth() - l - r;
            int newHeight = ((BufferedImage) buff[1]).getHeight() - t - b;
            
            // getSubimage shares pixel data with the image it is cut from, and it throws
            // RasterFormatException if the region does not lie inside that image, for instance
            // when two opposite borders add up to more than its size. Index 15 of the clone keeps
            // the copied border values in this branch.
            buff[1] = ((BufferedImage) buff[1]).getSubimage(l, t, newWidth, newHeight);
        }
        
        return buff;
    }
    
    /**
     * Same flow as cloneAndCrop, except that slot 1 goes through ImageTransforms.cropChannel with
     * _channel and the flag, and the border cut is applied to that call's result.
     */
    public static Object[] cloneChannelAndCrop(Object[] _arr, int _channel, boolean _cropImage) {
        Object[] buff = new Object[_arr.length];
        
        for (int i = 0; i < _arr.length; i++) {
            if (i == 1) {
                buff[i] = ImageTransforms.cropChannel((BufferedImage) _arr[1], _channel, _cropImage);
            } else if (_arr[i] == null) {
            } else if (_arr[i].getClass() == double[].class) {
                double[] tmpD = (double[]) _arr[i];
                double[] tmpB = new double[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == float[].class) {
                float[] tmpD = (float[]) _arr[i];
                float[] tmpB = new float[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == int[].class) {
                int[] tmpD = (int[]) _arr[i];
                int[] tmpB = new int[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == short[].class) {
                short[] tmpD = (short[]) _arr[i];
                short[] tmpB = new short[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == byte[].class) {
                byte[] tmpD = (byte[]) _arr[i];
                byte[] tmpB = new byte[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == String[].class) {
                String[] tmpD = (String[]) _arr[i];
                String[] tmpB = new String[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else {
                buff[i] = _arr[i];
            }
        }
        
        // Fix image borders to the new shape.
        if (!_cropImage) {
            // A zero-filled int[4], so later steps see no borders on this clone.
            buff[15] = new int[4];
        } else {
            int[] borders = (int[]) _arr[15];
            int l = borders[0];
            int r = borders[1];
            int t = borders[2];
            int b = borders[3];
            // Sizes are read from the image returned by cropChannel, not from the source image,
            // before the borders are subtracted.
            int newWidth = ((BufferedImage) buff[1]).getWidth() - l - r;
            int newHeight = ((BufferedImage) buff[1]).getHeight() - t - b;
            
            buff[1] = ((BufferedImage) buff[1]).getSubimage(l, t, newWidth, newHeight);
        }
        
        return buff;
    }    
    
    
    /**
     * The clone's image comes from ImageTransforms.toMonochrome, which receives the whole source
     * record and its maximum value. Afterwards the borders at index 15 are always cut, because
     * this method has no flag to skip that step.
     */
    public static Object[] cloneAsMonochrome(Object[] _arr) {
        Object[] buff = new Object[_arr.length];
        // Computed once from the unchanged source record before any copying, then handed to
        // toMonochrome inside the loop.
        double max = Statistics.maxImageValue(_arr);
        
        for (int i = 0; i < _arr.length; i++) {
            if (i == 1) {
                buff[i] = ImageTransforms.toMonochrome(_arr, max);
                // Writes this line to the console panel on every call.
                ConsolePanel.writeLine("IMAGE CLONER: created 3-channel monochrome clone from 3-channel image using a single thread");
            } else if (_arr[i] == null) {
            } else if (_arr[i].getClass() == double[].class) {
                double[] tmpD = (double[]) _arr[i];
                double[] tmpB = new double[tmpD.length];
                
                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == float[].class) {
                float[] tmpD = (float[]) _arr[i];
                float[] tmpB = new float[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == int[].class) {
                int[] tmpD = (int[]) _arr[i];
                int[] tmpB = new int[tmpD.length];
                
                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == short[].class) {
                short[] tmpD = (short[]) _arr[i];
                short[] tmpB = new short[tmpD.length];
                
                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == byte[].class) {
                byte[] tmpD = (byte[]) _arr[i];
                byte[] tmpB = new byte[tmpD.length];
                
                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == String[].class) {
                String[] tmpD = (String[]) _arr[i];
                String[] tmpB = new String[tmpD.length];
                
                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else {
                buff[i] = _arr[i];
            }
        }
        
        // Fix image borders to the new shape.
        int[] borders = (int[]) _arr[15];
        // The source must carry an int[] at index 15 here, since no path in this method replaces
        // it with zeros; an all-zero array leaves the size unchanged.
        int l = borders[0];
        int r = borders[1];
        int t = borders[2];
        int b = borders[3];
        int newWidth = ((BufferedImage) buff[1]).getWidth() - l - r;
        int newHeight = ((BufferedImage) buff[1]).getHeight() - t - b;
        
        // The cut region shares pixel data with the toMonochrome result, and index 15 of the clone
        // keeps the copied border values.
        buff[1] = ((BufferedImage) buff[1]).getSubimage(l, t, newWidth, newHeight);
        
        return buff;
    }
    
    
    /**
     * Same flow as cloneAndCrop, except that slot 1 goes through ImageTransforms.cropImage with
     * the _cropImage flag.
     */
    public static Object[] cloneAndCropImage(Object[] _arr, boolean _cropImage) {
        Object[] buff = new Object[_arr.length];
        
        for (int i = 0; i < _arr.length; i++) {
            if (i == 1) {
                buff[i] = ImageTransforms.cropImage((BufferedImage) _arr[1], _cropImage);
            } else if (_arr[i] == null) {
            } else if (_arr[i].getClass() == double[].class) {
                double[] tmpD = (double[]) _arr[i];
                double[] tmpB = new double[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == float[].class) {
                float[] tmpD = (float[]) _arr[i];
                float[] tmpB = new float[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == int[].class) {
                int[] tmpD = (int[]) _arr[i];
                int[] tmpB = new int[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == short[].class) {
                short[] tmpD = (short[]) _arr[i];
                short[] tmpB = new short[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == byte[].class) {
                byte[] tmpD = (byte[]) _arr[i];
                byte[] tmpB = new byte[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == String[].class) {
                String[] tmpD = (String[]) _arr[i];
                String[] tmpB = new String[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else {
                buff[i] = _arr[i];
            }
        }
        
        // Fix image borders to the new shape.
        if (!_cropImage) {
            // Without cropping, the clone gets zeroed borders, just as in cloneAndCrop.
            buff[15] = new int[4];
        } else {
            int[] borders = (int[]) _arr[15];
            int l = borders[0];
            int r = borders[1];
            int t = borders[2];
            int b = borders[3];
            // With the example borders l=10, r=20, a 640-pixel-wide result becomes 610 wide.
            int newWidth = ((BufferedImage) buff[1]).getWidth() - l - r;
            int newHeight = ((BufferedImage) buff[1]).getHeight() - t - b;
            
            buff[1] = ((BufferedImage) buff[1]).getSubimage(l, t, newWidth, newHeight);
        }
        
        return buff;
    }
    
    
    /**
     * The image passes to ImageTransforms.resizeImage with _h and _w in that order. No border cut
     * follows; after the loop, index 15 becomes a zero-filled int[4] whatever borders the source
     * had.
     */
    public static Object[] cloneResized(Object[] _arr, int _h, int _w) {
        Object[] buff = new Object[_arr.length];
        
        for (int i = 0; i < _arr.length; i++) {
            if (i == 1) {                
                buff[i] = ImageTransforms.resizeImage((BufferedImage) _arr[1], _h, _w);
            } else if (_arr[i] == null) {
            } else if (_arr[i].getClass() == double[].class) {
                double[] tmpD = (double[]) _arr[i];
                double[] tmpB = new double[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == float[].class) {
                float[] tmpD = (float[]) _arr[i];
                float[] tmpB = new float[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == int[].class) {
                int[] tmpD = (int[]) _arr[i];
                int[] tmpB = new int[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == short[].class) {
                short[] tmpD = (short[]) _arr[i];
                short[] tmpB = new short[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == byte[].class) {
                byte[] tmpD = (byte[]) _arr[i];
                byte[] tmpB = new byte[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == String[].class) {
                String[] tmpD = (String[]) _arr[i];
                String[] tmpB = new String[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else {
                buff[i] = _arr[i];
            }
        }
        
        // Fix image borders to the new shape.
        buff[15] = new int[4];
        
        // The returned record pairs the resized image with zero borders.
        return buff;
    }

    
    /**
     * The image is reduced by ImageTransforms.cropRegion to the area that starts at _x, _y with
     * width _w and height _h. As in cloneResized, index 15 is then reset to zeros and no border
     * cut is made.
     */
    public static Object[] cloneRegion (Object[] _arr, int _x, int _y, int _w, int _h) {
        Object[] buff = new Object[_arr.length];
        
        for (int i = 0; i < _arr.length; i++) {
            if (i == 1) {                
                buff[i] = ImageTransforms.cropRegion((BufferedImage) _arr[1], _x, _y, _w, _h);
            } else if (_arr[i] == null) {
            } else if (_arr[i].getClass() == double[].class) {
                double[] tmpD = (double[]) _arr[i];
                double[] tmpB = new double[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == float[].class) {
                float[] tmpD = (float[]) _arr[i];
                float[] tmpB = new float[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == int[].class) {
                int[] tmpD = (int[]) _arr[i];
                int[] tmpB = new int[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == short[].class) {
                short[] tmpD = (short[]) _arr[i];
                short[] tmpB = new short[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else if (_arr[i].getClass() == byte[].class) {
                byte[] tmpD = (byte[]) _arr[i];
                byte[] tmpB = new byte[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;                
            } else if (_arr[i].getClass() == String[].class) {
                String[] tmpD = (String[]) _arr[i];
                String[] tmpB = new String[tmpD.length];

                for (int k = 0; k < tmpD.length; k++) {
                    tmpB[k] = tmpD[k];
                }
                buff[i] = (Object) tmpB;
                tmpB = null;
                tmpD = null;
            } else {
                buff[i] = _arr[i];
            }
        }
        
        // Fix image borders
        buff[15] = new int[4];
        
        return buff;
    }

}
