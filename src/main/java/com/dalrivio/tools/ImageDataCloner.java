/*
 * Builds copies of an image container, an Object array whose slot 1 holds a BufferedImage and
 * whose slot 15 holds int margins {left, right, top, bottom}. Every method walks the array once.
 * Slot 1 is rebuilt through an ImageOps helper chosen by the method. Primitive and String arrays
 * are copied into new arrays, and other non-null objects are shared by reference. Afterwards each
 * method either crops the new image by the margins in ref[15] or puts a fresh int[4] in slot 15,
 * so the array needs at least 16 slots.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;

/**
 * Deep-clones image containers. Index 1 of a container holds the image,
 * index 15 holds the crop region {left, right, top, bottom}.
 */
public class ImageDataCloner {
	
	/**
	 * Slot 1 is copied with ImageOps.copyRaster, and the crop flag is passed on to it. When crop
	 * is true, the copy is then cut by the margins in ref[15] and slot 15 keeps a copy of those
	 * margins; otherwise slot 15 is cleared. ref[1] must be a BufferedImage or the cast throws
	 * ClassCastException.
	 */
	public static Object [] cloneAndCropConverted(Object [] ref, boolean crop){
		Object [] clone = new Object[ref.length];
		
		for(int i=0; i<ref.length; i++){
			// Slot 1 never goes through the generic copy below; the ImageOps helper alone decides
			// how the image is duplicated.
			if(i==1){
				clone[i] = ImageOps.copyRaster((BufferedImage)ref[1], crop);
			}else{
				// Null slots are skipped and stay null in the clone.
				if(ref[i] != null){
					// The exact class is compared, so only these six array types get a new array;
					// any other type, such as long[], falls to the last branch and is shared. The
					// same chain is repeated in all six methods, so a type added to one must be
					// added to each to be copied everywhere.
					if(ref[i].getClass() == double[].class){
						double [] arrRef = ((double [])ref[i]), arrClone = new double[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == float[].class){
						float [] arrRef = ((float [])ref[i]), arrClone = new float[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == int[].class){
						int [] arrRef = ((int [])ref[i]), arrClone = new int[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == short[].class){
						short [] arrRef = ((short [])ref[i]), arrClone = new short[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == byte[].class){
						byte [] arrRef = ((byte [])ref[i]), arrClone = new byte[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == String[].class){
						// The String array is new but holds the same String objects, which is
						// enough because Strings are immutable.
						String [] arrRef = ((String [])ref[i]), arrClone = new String[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else{//enum, String, Integer
						clone[i]= ref[i];
					}
				}
			}
		}
		
		if(crop){
			//cropping is done after deep-cloning
			int [] bounds = ((int [])ref[15]);
			
			// Margins are read from ref[15]; the loop has already put an equal int[] copy in
			// clone[15].
			int left = bounds[0];
			int right = bounds[1];
			int top = bounds[2];
			int bottom = bounds[3];
			
			// Both margins on an axis are subtracted. For example, a 100 x 80 image with bounds
			// {10, 5, 4, 6} gives an 85 x 70 subimage starting at x 10, y 4. getSubimage throws
			// RasterFormatException if that area does not fit inside the image, and its result
			// shares the pixel data of the uncropped copy.
			int width = ((BufferedImage)clone[1]).getWidth()- left- right;
			int height = ((BufferedImage)clone[1]).getHeight()- top- bottom;
			
			//execute cropping of the image
			clone[1] = ((BufferedImage)clone[1]).getSubimage(left, top, width, height);
		}else{
			//with no cropping we set region to default
			clone[15] = new int[4];
		}
		
		return clone;
	}
	
	/**
	 * Slot 1 comes from ImageOps.createSizedImage with the requested image type and write-mode
	 * flag. There is no crop step, and slot 15 is cleared after the loop even though the loop
	 * copied ref[15] first, so any margins in ref are dropped.
	 */
	public static Object [] cloneWithConverter(Object [] ref, int convertImageType, boolean sameWriteMode){
		Object [] clone = new Object[ref.length];
		
		for(int i=0; i<ref.length; i++){
			if(i==1){
				clone[i] = ImageOps.createSizedImage((BufferedImage)ref[1], convertImageType, sameWriteMode);
			}else{
				if(ref[i] != null){
					// Each branch makes a new array of the same length and copies it element by
					// element, so later writes to either array do not reach the other.
					if(ref[i].getClass() == double[].class){
						double [] arrRef = ((double [])ref[i]), arrClone = new double[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == float[].class){
						float [] arrRef = ((float [])ref[i]), arrClone = new float[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == int[].class){
						int [] arrRef = ((int [])ref[i]), arrClone = new int[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == short[].class){
						short [] arrRef = ((short [])ref[i]), arrClone = new short[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == byte[].class){
						byte [] arrRef = ((byte [])ref[i]), arrClone = new byte[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == String[].class){
						String [] arrRef = ((String [])ref[i]), arrClone = new String[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else{//enum, String, Integer
						clone[i]= ref[i];
					}
				}
			}
		}
		
		//with no cropping we set region to default
		clone[15] = new int[4];
		
		return clone;
	}
	
	/**
	 * Slot 1 is built by passing the whole container and its peak value to ImageOps.toGrayscale.
	 * Unlike the flag-based croppers, this method always crops, so ref[15] must be an int[] with
	 * four margins. Slot 15 of the clone keeps the loop's copy of them.
	 */
	public static Object [] cloneMonochrome(Object [] ref){
		Object [] clone = new Object[ref.length];
		
		// The peak is taken from ref, the source container, before any slot is copied.
		double maxImageValue = Statistics.maxImageValue(ref);
		
		for(int i=0; i<ref.length; i++){
			if(i==1){
				clone[i] = ImageOps.toGrayscale(ref, maxImageValue);
				ConsolePanel.writeLine("IMAGE CLONER: created 3-channel monochrome clone from 3-channel image using a single thread");
			}else{
				if(ref[i] != null){
					// Same per-type copy rules as in the other methods.
					if(ref[i].getClass() == double[].class){
						double [] arrRef = ((double [])ref[i]), arrClone = new double[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == float[].class){
						float [] arrRef = ((float [])ref[i]), arrClone = new float[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == int[].class){
						int [] arrRef = ((int [])ref[i]), arrClone = new int[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == short[].class){
						short [] arrRef = ((short [])ref[i]), arrClone = new short[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == byte[].class){
						byte [] arrRef = ((byte [])ref[i]), arrClone = new byte[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == String[].class){
						String [] arrRef = ((String [])ref[i]), arrClone = new String[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else{//enum, String, Integer
						clone[i]= ref[i];
					}
				}
			}
		}
		
		//the monochrome clone is always cropped to the region of the source
		
		int [] bounds = ((int [])ref[15]);
		
		int left = bounds[0];
		int right = bounds[1];
		int top = bounds[2];
		int bottom = bounds[3];
		
		// For example, a 200 x 100 grayscale image with bounds {20, 20, 10, 10} becomes a 160 x 80
		// subimage at x 20, y 10; margins that leave no area make getSubimage throw.
		int width = ((BufferedImage)clone[1]).getWidth()- left- right;
		int height = ((BufferedImage)clone[1]).getHeight()- top- bottom;
		
		//execute cropping of the image
		clone[1] = ((BufferedImage)clone[1]).getSubimage(left, top, width, height);
		
		return clone;
	}
	
	/**
	 * Same flow as cloneAndCropConverted, except that slot 1 is copied with ImageOps.copyImage.
	 * The crop flag goes both to that helper and to the margin cut that follows.
	 */
	public static Object [] cloneAndCrop(Object [] ref, boolean crop){
		Object [] clone = new Object[ref.length];
		
		for(int i=0; i<ref.length; i++){
			if(i==1){
				clone[i] = ImageOps.copyImage((BufferedImage)ref[1], crop);
			}else{
				if(ref[i] != null){
					// Arrays get new storage here, so the returned container can be changed
					// without touching ref's arrays.
					if(ref[i].getClass() == double[].class){
						double [] arrRef = ((double [])ref[i]), arrClone = new double[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == float[].class){
						float [] arrRef = ((float [])ref[i]), arrClone = new float[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == int[].class){
						int [] arrRef = ((int [])ref[i]), arrClone = new int[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == short[].class){
						short [] arrRef = ((short [])ref[i]), arrClone = new short[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == byte[].class){
						byte [] arrRef = ((byte [])ref[i]), arrClone = new byte[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == String[].class){
						String [] arrRef = ((String [])ref[i]), arrClone = new String[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else{//enum, String, Integer
						clone[i]= ref[i];
					}
				}
			}
		}
		
		// When crop is set, clone[15] keeps the copied margins that were just applied instead of
		// being cleared.
		if(crop){
			//cropping is done after deep-cloning
			int [] bounds = ((int [])ref[15]);
			
			int left = bounds[0];
			int right = bounds[1];
			int top = bounds[2];
			int bottom = bounds[3];
			
			int width = ((BufferedImage)clone[1]).getWidth()- left- right;
			int height = ((BufferedImage)clone[1]).getHeight()- top- bottom;
			
			//execute cropping of the image
			clone[1] = ((BufferedImage)clone[1]).getSubimage(left, top, width, height);
		}else{
			//with no cropping we set region to default
			clone[15] = new int[4];
		}
		
		return clone;
	}
	
	/**
	 * The image comes from ImageOps.createImage with the given width and height; index
	 * 15 is reset to zero margins.
	 */
	public static Object [] cloneWithConversion(Object [] ref, int width, int height){
		// Slot 1 is produced by ImageOps.createImage from the source image and the requested size.
		// The other slots follow the same copy rules as every method in this class.
		Object [] clone = new Object[ref.length];
		
		for(int i=0; i<ref.length; i++){
			if(i==1){
				clone[i] = ImageOps.createImage((BufferedImage)ref[1], width, height);
			}else{
				if(ref[i] != null){
					// A new array of the same length is filled from the source, as in the other
					// methods.
					if(ref[i].getClass() == double[].class){
						double [] arrRef = ((double [])ref[i]), arrClone = new double[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == float[].class){
						float [] arrRef = ((float [])ref[i]), arrClone = new float[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == int[].class){
						int [] arrRef = ((int [])ref[i]), arrClone = new int[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == short[].class){
						short [] arrRef = ((short [])ref[i]), arrClone = new short[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == byte[].class){
						byte [] arrRef = ((byte [])ref[i]), arrClone = new byte[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == String[].class){
						String [] arrRef = ((String [])ref[i]), arrClone = new String[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else{//enum, String, Integer
						clone[i]= ref[i];
					}
				}
			}
		}
		
		//with no cropping we set region to default
		clone[15] = new int[4];
		
		return clone;
	}
	
	/**
	 * The crop bounds go to ImageOps.crop and are not stored. Index 15 is reset, so the clone
	 * carries no region whatever ref[15] held.
	 */
	public static Object [] cloneWithRegion(Object [] ref, int startX, int startY, int endX, int endY){
		// The start and end coordinates are used only for slot 1. All other slots are copied as
		// elsewhere, including ref[15], which the reset below then replaces.
		Object [] clone = new Object[ref.length];
		
		for(int i=0; i<ref.length; i++){
			if(i==1){
				// The cut is done by ImageOps.crop on the source image, not by getSubimage as in
				// the margin-based methods.
				clone[i] = ImageOps.crop((BufferedImage)ref[1], startX, startY, endX, endY);
			}else{
				if(ref[i] != null){
					if(ref[i].getClass() == double[].class){
						double [] arrRef = ((double [])ref[i]), arrClone = new double[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == float[].class){
						float [] arrRef = ((float [])ref[i]), arrClone = new float[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == int[].class){
						int [] arrRef = ((int [])ref[i]), arrClone = new int[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == short[].class){
						short [] arrRef = ((short [])ref[i]), arrClone = new short[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == byte[].class){
						byte [] arrRef = ((byte [])ref[i]), arrClone = new byte[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else if(ref[i].getClass() == String[].class){
						String [] arrRef = ((String [])ref[i]), arrClone = new String[arrRef.length];
						for(int j=0; j< arrRef.length; j++){
							arrClone[j] = arrRef[j];
						}
						
						clone[i]= arrClone;
						arrRef = arrClone = null;
					}else{//enum, String, Integer
						clone[i]= ref[i];
					}
				}
			}
		}
		
		//the image is already cropped, so the region is reset to default
		clone[15] = new int[4];
		
		return clone;
	}
}
