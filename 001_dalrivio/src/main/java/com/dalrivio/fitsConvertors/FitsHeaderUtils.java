/*
 * Helpers around the FITS header and converted pixel arrays. updateObjectName reads the primary
 * header of the current reference frame through readPrimaryHeader and copies its OBJECT value into
 * the object name field once; the static objectNameSet flag keeps later calls from overwriting it.
 * applyFitsTransforms chains eleven FitsArrayTransforms steps and stores the header in the result,
 * and toChannelArrays regroups the first three result entries into one typed three-channel array.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.frameDetails.FrameFileTypes;

import java.io.File;
import java.io.IOException;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;

public class FitsHeaderUtils {
	public static boolean objectNameSet=false;
	
	public static void updateObjectName() {
		if(!FitsHeaderUtils.objectNameSet) {
			Header h = FitsHeaderUtils.readPrimaryHeader();
			String object="";
			if(h!=null&&h.getStringValue("OBJECT")!=null) {
				object=h.getStringValue("OBJECT");
				// An empty OBJECT value leaves the field and the flag unchanged, so a later call
				// can still fill it.
				if(object.length()>0) {
					AstroPixelProcessor.objectNameField.setText(object);
					FitsHeaderUtils.objectNameSet=true;
					
					ConsolePanel.writeLine(
							"FRAME DETAILS UPDATER: automatically set Deep Sky / Comet object name using FITS OBJECT tag from reference light frame");
				}
			}
			h=null;
		}
	}
	
	/**
	 * Returns null unless a reference frame is set, its file exists and is detected as a FITS
	 * image, and the file reads without a FitsException.
	 */
	private static Header readPrimaryHeader() {
		Header hdr=null;
		if(MainPanel.referenceFrame!=null) {
			if(MainPanel.referenceFile!=null&&MainPanel.referenceFile.exists()) {
				File f = MainPanel.referenceFile;
				
				// only if FITS
				if(FrameFileTypes.getType(f).equals("FITS image")) {
					BasicHDU[] blocks;
					Fits fitsFile=null;
					try {
						// work around for files that deviate too much from the standard
						// so nom.tam.fits can still read them.
						FitsFactory.setAllowHeaderRepairs(true);
						FitsFactory.setAllowTerminalJunk(true);
						Header.setParserWarningsEnabled(false);

						fitsFile = new Fits(f);
						blocks=fitsFile.read();
						// Only the first HDU, the primary one, supplies the header.
						if(blocks.length>=1) {
							hdr=blocks[0].getHeader();
						}
						blocks=null;
					} catch (FitsException e) {
						// do nothing, the header is optional here
					} finally {
						if(fitsFile!=null) {
							try {
								fitsFile.close();
							} catch (IOException e) {
								// do nothing, the header is optional here
							}
							fitsFile=null;
						}
					}
				}
			}
		}
		return hdr;
	}
	
	public static Object[] applyFitsTransforms(Object[] pixelData, Header H) {
		Object[] ref=null;
		Object[] pixels;
		Object[] newPixelData;
		
		// Each step takes the previous step's output together with the header, so the order of
		// steps is fixed.
		pixels=FitsArrayTransforms.transformStep1(pixelData, H);
		
		newPixelData=FitsArrayTransforms.transformStep2(pixels, H);
		ref=newPixelData;
		pixels=null;
		
		newPixelData=FitsArrayTransforms.transformStep3(ref, H);
		ref=newPixelData;
		
		newPixelData=FitsArrayTransforms.transformStep4(ref, H);
		ref=newPixelData;
		
		newPixelData=FitsArrayTransforms.transformStep5(ref, H);
		ref=newPixelData;

		newPixelData=FitsArrayTransforms.transformStep6(ref, H);
		ref=newPixelData;
		
		newPixelData=FitsArrayTransforms.transformStep7(ref, H);
		ref=newPixelData;
		
		newPixelData=FitsArrayTransforms.transformStep8(ref, H);
		ref=newPixelData;
		
		newPixelData=FitsArrayTransforms.transformStep9(ref, H);
		ref=newPixelData;
		
		newPixelData=FitsArrayTransforms.transformStep10(ref, H);
		ref=newPixelData;
		
		newPixelData=FitsArrayTransforms.transformStep11(ref, H);
		ref=newPixelData;
		
		// store the header in the result
		newPixelData[51]=H;
		H=null;
		
		H=null;
		return newPixelData;
	}
	
	/**
	 * Entries 0 to 2 of data must be two-dimensional arrays of the element type matching bitPix
	 * (for example short[][] for 16), or the cast fails with ClassCastException; any other bitPix
	 * returns null. The channel arrays are placed in the new outer array, not copied.
	 */
	public static Object toChannelArrays(int bitPix, Object[] data) {
		Object p=null;
		if(bitPix==8) {
			byte[][][] pixels = new byte[3][][];
			pixels[0]=(byte[][])data[0];
			pixels[1]=(byte[][])data[1];
			pixels[2]=(byte[][])data[2];
			p=pixels;
			pixels=null;
		}else if(bitPix==16) {
			short[][][] pixels = new short[3][][];
			pixels[0]=(short[][])data[0];
			pixels[1]=(short[][])data[1];
			pixels[2]=(short[][])data[2];
			p=pixels;
			pixels=null;
		}else if(bitPix==32) {
			int[][][] pixels = new int[3][][];
			pixels[0]=(int[][])data[0];
			pixels[1]=(int[][])data[1];
			pixels[2]=(int[][])data[2];
			p=pixels;
			pixels=null;
		}else if(bitPix==-32) {
			float[][][] pixels = new float[3][][];
			pixels[0]=(float[][])data[0];
			pixels[1]=(float[][])data[1];
			pixels[2]=(float[][])data[2];
			p=pixels;
			pixels=null;
		}else if(bitPix==-64) {
			double[][][] pixels = new double[3][][];
			pixels[0]=(double[][])data[0];
			pixels[1]=(double[][])data[1];
			pixels[2]=(double[][])data[2];
			p=pixels;
			pixels=null;
		}
		return p;
	}
}
