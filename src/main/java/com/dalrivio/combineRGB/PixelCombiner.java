/*
 * Computes RGB output pixels for rows fr (inclusive) to lr (exclusive) from eight single-band
 * input images, as a Runnable, so instances given separate row ranges write separate parts of the
 * output. The constructor takes each input image from element 1 of its Object[], caches sample
 * models and data buffers, maps the mode string to a code and stores 64 per-channel constants. run
 * derives per-channel factors once. Then, for each pixel with a non-zero sample in any input, it
 * passes the samples through ColorMath, sums the colour terms with a background, optionally calls
 * adjustChroma and writes clamped values to output bands 0 to 2.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/*
 * Combines eight single-channel images into the RGB output image for a band of rows.
 * 
 * Each channel has eight constants: a weight, a background level, a divisor, its red,
 * green and blue contributions, a scaling parameter and a luminance weight.  Every
 * channel's scaled sample contributes to red, green and blue; the background level is
 * added and the result is clamped before it is written.
 */ 
public class PixelCombiner implements Runnable {
	
    /*
     * Common variables.
     */
	private final int fr, lr, ws;
    /**
     * Codes 0 to 3 match combineModes entries 0 to 3, and 4 covers every other string; code 0
     * selects the averaged background, and codes 2 to 4 set the ColorMath flags in run.
     */
    private final int fm;
    /**
     * When true, run passes each combined pixel and its weighted luminance sum to
     * ColorMath.adjustChroma.
     */
    private final boolean appN_;
    
    /*
     * Common variables
     */ 
    private final SampleModel imageSM0;
    private final SampleModel imageSM1;
    private final SampleModel imageSM2;
    private final SampleModel imageSM3;
    private final SampleModel imageSM4;
    private final SampleModel imageSM5;
    private final SampleModel imageSM6;
    private final SampleModel imageSM7;
    /**
     * run writes bands 0, 1 and 2, so the output image needs at least three bands.
     */
    private final SampleModel outputSM;
    private final DataBuffer buff0;
    private final DataBuffer buff1;
    private final DataBuffer buff2;
    private final DataBuffer buff3;
    private final DataBuffer buff4;
    private final DataBuffer buff5;
    private final DataBuffer buff6;
    private final DataBuffer buff7;
    private final DataBuffer buffO;
    /**
     * Holds the constructor's KB; it is the background A in every mode except code 0.
     */
    private final float _K1;
    /**
     * Numerator of each channel's _KD factor and the step in the lD1 floor; also passed to
     * adjustChroma.
     */
    private final float _KS;
    private final float _K2;
    /**
     * Holds M1, the upper bound every output sample is clamped to.
     */
    private final float _K0;
    
    /*
     * Color mapping constants for channels 1 through 8.
     */ 
    final float cm_1RR;
    final float cm_2RG;
    final float cm_3RB;
    final float cm_4GR;
    final float cm_5GG;
    final float cm_6GB;
    final float cm_7BR;
    final float cm_8BG;
    final float cm_9BB;
    final float cmWeA;
    final float cmWeB;
    final float cmWeC;
    final float cmWeD;
    final float cmWeE;
    final float cmWeF;
    final float cmWeG;
    final float cmWeH;
    final float cmWeI;
    final float cmWeJ;
    final float cmWeK;
    final float cmWeL;
    final float cmWeM;
    final float cmWeN;
    final float cmWeO;
    final float cmWeP;
    final float cmWeQ;
    final float cmWeR;
    final float cmWeS;
    final float cmWeT;
    final float cmWeU;
    final float cmWeV;
    final float cmWeW;
    final float cmWeX;
    final float cmWeY;
    final float cmWeZ;
    final float cmWeCA;
    final float cmWeCB;
    final float cmWeCC;
    final float cmWeCD;
    final float cmWeCE;
    final float cmWeCF;
    final float cmWeCG;
    final float cmWeCH;
    final float cmWeCI;
    final float cmWeCJ;
    final float cmWeCK;
    final float cmWeCL;
    final float cmWeCM;
    final float cmWeCN;
    final float cmWeCO;
    final float cmWeCP;
    final float cmWeCQ;
    final float cmWeCR;
    final float cmWeCS;
    final float cmWeCT;
    final float cmWeCU;
    final float cmWeCV;
    final float cmWeCW;
    final float cmWeCX;
    final float cmWeCY;
    final float cmWeCZ;
    final float cmWeAA;
    final float cmWeAB;
    final float cmWeAC;
    
    /*
     * Constructor.
     */
    public PixelCombiner(
    		
    		/* 0 */ final int fr, 
    		/* 1 */ final int lr, 
    		/* 2 */ final int ws, 
    		/* 3 */ final String mode, 
    		/* 4 */ final boolean appN_,
    		/* 5 */ final Object[] arrX10,
    		/* 6 */ final Object[] arrX11,
    		/* 7 */ final Object[] arrX12,
    		/* 8 */ final Object[] arrX13,
    		/* 9 */ final Object[] arrX14,
    		/*10 */ final Object[] arrX15,
    		/*11 */ final Object[] arrX16,
    		/*12 */ final Object[] arrX17,
    		/*13 */ final BufferedImage output,
    		/*14 */ final float KB,
    		/*15 */ final float KS,
    		/*16 */ final float K2,
    		/*17 */ final float M1,
    		/*18 */ final float cm_1RR,
    		/*19 */ final float cm_2RG,
    		/*20 */ final float cm_3RB,
    		/*21 */ final float cm_4GR,
    		/*22 */ final float cm_5GG,
    		/*23 */ final float cm_6GB,
    		/*24 */ final float cm_7BR,
    		/*25 */ final float cm_8BG,
    		/*26 */ final float cm_9BB,
    		/*27 */ final float cmWeA,
    		/*28 */ final float cmWeB,
    		/*29 */ final float cmWeC,
    		/*30 */ final float cmWeD,
    		/*31 */ final float cmWeE,
    		/*32 */ final float cmWeF,
    		/*33 */ final float cmWeG,
    		/*34 */ final float cmWeH,
    		/*35 */ final float cmWeI,
    		/*36 */ final float cmWeJ,
    		/*37 */ final float cmWeK,
    		/*38 */ final float cmWeL,
    		/*39 */ final float cmWeM,
    		/*40 */ final float cmWeN,
    		/*41 */ final float cmWeO,
    		/*42 */ final float cmWeP,
    		/*43 */ final float cmWeQ,
    		/*44 */ final float cmWeR,
    		/*45 */ final float cmWeS,
    		/*46 */ final float cmWeT,
    		/*47 */ final float cmWeU,
    		/*48 */ final float cmWeV,
    		/*49 */ final float cmWeW,
    		/*50 */ final float cmWeX,
    		/*51 */ final float cmWeY,
    		/*52 */ final float cmWeZ,
    		/*53 */ final float cmWeCA,
    		/*54 */ final float cmWeCB,
    		/*55 */ final float cmWeCC,
    		/*56 */ final float cmWeCD,
    		/*57 */ final float cmWeCE,
    		/*58 */ final float cmWeCF,
    		/*59 */ final float cmWeCG,
    		/*60 */ final float cmWeCH,
    		/*61 */ final float cmWeCI,
    		/*62 */ final float cmWeCJ,
    		/*63 */ final float cmWeCK,
    		/*64 */ final float cmWeCL,
    		/*65 */ final float cmWeCM,
    		/*66 */ final float cmWeCN,
    		/*67 */ final float cmWeCO,
    		/*68 */ final float cmWeCP,
    		/*69 */ final float cmWeCQ,
    		/*70 */ final float cmWeCR,
    		/*71 */ final float cmWeCS,
    		/*72 */ final float cmWeCT,
    		/*73 */ final float cmWeCU,
    		/*74 */ final float cmWeCV,
    		/*75 */ final float cmWeCW,
    		/*76 */ final float cmWeCX,
    		/*77 */ final float cmWeCY,
    		/*78 */ final float cmWeCZ,
    		/*79 */ final float cmWeAA,
    		/*80 */ final float cmWeAB,
    		/*81 */ final float cmWeAC
    		) {
        super();
        this.fr = fr;
        this.lr = lr;
        this.ws = ws;
        // Compared in order against combineModes entries 0 to 3; mode must be non-null, since
        // equals is called on it.
        if (mode.equals(AstroPixelProcessor.combineModes[0])) { this.fm = 0; }
        else if (mode.equals(AstroPixelProcessor.combineModes[1])) { this.fm = 1; }
        else if (mode.equals(AstroPixelProcessor.combineModes[2])) { this.fm = 2; }
        else if (mode.equals(AstroPixelProcessor.combineModes[3])) { this.fm = 3; }
        else { this.fm = 4; }
        this.appN_ = appN_;
        
        /*
         * Seed the feed variables.
         */
        this.imageSM0 = ((BufferedImage)arrX10[1]).getSampleModel();
        // Caching each sample model with its data buffer lets run read pixels without going
        // through the image.
        this.buff0    = ((BufferedImage)arrX10[1]).getRaster().getDataBuffer();
        this.imageSM1 = ((BufferedImage)arrX11[1]).getSampleModel();
        this.buff1    = ((BufferedImage)arrX11[1]).getRaster().getDataBuffer();
        this.imageSM2 = ((BufferedImage)arrX12[1]).getSampleModel();
        this.buff2    = ((BufferedImage)arrX12[1]).getRaster().getDataBuffer();
        this.imageSM3 = ((BufferedImage)arrX13[1]).getSampleModel();
        this.buff3    = ((BufferedImage)arrX13[1]).getRaster().getDataBuffer();
        this.imageSM4 = ((BufferedImage)arrX14[1]).getSampleModel();
        this.buff4    = ((BufferedImage)arrX14[1]).getRaster().getDataBuffer();
        this.imageSM5 = ((BufferedImage)arrX15[1]).getSampleModel();
        this.buff5    = ((BufferedImage)arrX15[1]).getRaster().getDataBuffer();
        this.imageSM6 = ((BufferedImage)arrX16[1]).getSampleModel();
        this.buff6    = ((BufferedImage)arrX16[1]).getRaster().getDataBuffer();
        this.imageSM7 = ((BufferedImage)arrX17[1]).getSampleModel();
        this.buff7    = ((BufferedImage)arrX17[1]).getRaster().getDataBuffer();
        this.outputSM = output.getSampleModel();
        // This is the buffer behind the output image's raster, so writes in run land directly in
        // that image.
        this.buffO    = output.getRaster().getDataBuffer();
        // Parameter KB is stored as _K1 and M1 as _K0.
        this._K1 = KB;
        this._KS = KS;
        this._K2 = K2;
        this._K0 = M1;
        
        /*
         * Seed the color mapping constants.
         */ 
        this.cm_1RR = cm_1RR;
        // run reads these in eight groups of eight, one per input in arrX10 to arrX17 order:
        // cm_1RR to cm_8BG, cm_9BB to cmWeG, cmWeH to cmWeO, cmWeP to cmWeW, cmWeX to cmWeCE,
        // cmWeCF to cmWeCM, cmWeCN to cmWeCU, and cmWeCV to cmWeAC.
        this.cm_2RG = cm_2RG;
        this.cm_3RB = cm_3RB;
        this.cm_4GR = cm_4GR;
        this.cm_5GG = cm_5GG;
        this.cm_6GB = cm_6GB;
        this.cm_7BR = cm_7BR;
        this.cm_8BG = cm_8BG;
        this.cm_9BB = cm_9BB;
        this.cmWeA = cmWeA;
        this.cmWeB = cmWeB;
        this.cmWeC = cmWeC;
        this.cmWeD = cmWeD;
        this.cmWeE = cmWeE;
        this.cmWeF = cmWeF;
        this.cmWeG = cmWeG;
        this.cmWeH = cmWeH;
        this.cmWeI = cmWeI;
        this.cmWeJ = cmWeJ;
        this.cmWeK = cmWeK;
        this.cmWeL = cmWeL;
        this.cmWeM = cmWeM;
        this.cmWeN = cmWeN;
        this.cmWeO = cmWeO;
        this.cmWeP = cmWeP;
        this.cmWeQ = cmWeQ;
        this.cmWeR = cmWeR;
        this.cmWeS = cmWeS;
        this.cmWeT = cmWeT;
        this.cmWeU = cmWeU;
        this.cmWeV = cmWeV;
        this.cmWeW = cmWeW;
        this.cmWeX = cmWeX;
        this.cmWeY = cmWeY;
        this.cmWeZ = cmWeZ;
        this.cmWeCA = cmWeCA;
        this.cmWeCB = cmWeCB;
        this.cmWeCC = cmWeCC;
        this.cmWeCD = cmWeCD;
        this.cmWeCE = cmWeCE;
        this.cmWeCF = cmWeCF;
        this.cmWeCG = cmWeCG;
        this.cmWeCH = cmWeCH;
        this.cmWeCI = cmWeCI;
        this.cmWeCJ = cmWeCJ;
        this.cmWeCK = cmWeCK;
        this.cmWeCL = cmWeCL;
        this.cmWeCM = cmWeCM;
        this.cmWeCN = cmWeCN;
        this.cmWeCO = cmWeCO;
        this.cmWeCP = cmWeCP;
        this.cmWeCQ = cmWeCQ;
        this.cmWeCR = cmWeCR;
        this.cmWeCS = cmWeCS;
        this.cmWeCT = cmWeCT;
        this.cmWeCU = cmWeCU;
        this.cmWeCV = cmWeCV;
        this.cmWeCW = cmWeCW;
        this.cmWeCX = cmWeCX;
        this.cmWeCY = cmWeCY;
        this.cmWeCZ = cmWeCZ;
        this.cmWeAA = cmWeAA;
        this.cmWeAB = cmWeAB;
        this.cmWeAC = cmWeAC;
    }

    /*
     * Run the combination for this "row band."
     */
    @Override
    public void run() {
        
    	/*
         * Setup done outside of the main loop to reduce overhead.
         * In mode 0 the background is the mean of all eight channel backgrounds.
         */
    	float A;
    	// Code 0 averages the second constant of each group, e.g. 0.1, 0.1, 0.2, 0.2, 0.1, 0.1,
    	// 0.2, 0.2 give A = 1.2 / 8 = 0.15; A is then added once to each colour sum and passed to
    	// every ColorMath call.
    	if (fm == 0) { 
    		A = ((this.cm_2RG + this.cmWeA + this.cmWeI + this.cmWeQ + this.cmWeY + this.cmWeCG + this.cmWeCO + this.cmWeCW) / 8f);
    	} else {
    		A = this._K1;
    	}
    	// Each _KW is a group's first constant times its second, e.g. 2.0 and 0.1 give 0.2; it
    	// goes to scaleAboveOffset with the group's seventh constant.
    	float _KW1 = this.cm_1RR * this.cm_2RG;
    	float _KW2 = this.cm_9BB * this.cmWeA;
    	float _KW3 = this.cmWeH * this.cmWeI;
    	float _KW4 = this.cmWeP * this.cmWeQ;
    	float _KW5 = this.cmWeX * this.cmWeY;
    	float _KW6 = this.cmWeCF * this.cmWeCG;
    	float _KW7 = this.cmWeCN * this.cmWeCO;
    	float _KW8 = this.cmWeCV * this.cmWeCW;
    	// _KS over each group's third constant, in float division, so a zero constant yields
    	// Infinity (NaN if _KS is also zero) rather than throwing.
    	float _KD1 = this._KS / this.cm_3RB;
    	float _KD2 = this._KS / this.cmWeB;
    	float _KD3 = this._KS / this.cmWeJ;
    	float _KD4 = this._KS / this.cmWeR;
    	float _KD5 = this._KS / this.cmWeZ;
    	float _KD6 = this._KS / this.cmWeCH;
    	float _KD7 = this._KS / this.cmWeCP;
    	float _KD8 = this._KS / this.cmWeCX;
    	// A over each group's second constant, with the same float-division behaviour on zero.
    	float _KA1 = A / this.cm_2RG;
    	float _KA2 = A / this.cmWeA;
    	float _KA3 = A / this.cmWeI;
    	float _KA4 = A / this.cmWeQ;
    	float _KA5 = A / this.cmWeY;
    	float _KA6 = A / this.cmWeCG;
    	float _KA7 = A / this.cmWeCO;
    	float _KA8 = A / this.cmWeCW;
        // Allocated once and reused for every pixel of the band.
        float [] vA = new float[3];
        // The first check happens at row fr + 50, so a band's first 50 rows are never checked.
        int _rc = this.fr + 50;
    	boolean _pA, _pB;
    	// Code 3 sets only _pA, code 2 only _pB, code 4 both, and codes 0 and 1 neither.
    	if (fm == 3 || fm == 4) { _pA = true; } else { _pA = false; }
    	if (fm == 2 || fm == 4) { _pB = true; } else { _pB = false; }
    	// lD0 is A floored at zero and lD1 is A minus eight times _KS, floored at zero; e.g. A =
    	// 0.1 with _KS = 0.01 gives lD0 = 0.1 and lD1 = 0.02, while _KS = 0.02 gives lD1 = 0.
    	float lD0;
    	if (A < 0.0F) { lD0 = 0.0F;} 
    	else { lD0 = A; }
    	float lD1;
    	if (A - (this._KS * 8f) < 0.0F) { lD1 = 0.0F;} 
    	else { lD1 = A - (this._KS * 8f); }
        
        /*
         * Iterate over the rows of the image bands.
         */ 
        for (int _r = this.fr; _r < this.lr; ++_r) {
            // Coordinates are not range-checked, so every input and the output must be at least ws
            // wide and lr tall.
            for (int _c = 0; _c < this.ws; ++_c) {
                
                /*
                 * Check for interruption only once every 50 rows.
                 */ 
                if (_r >= _rc) {
                	// The check fires at the first column of a row once _r reaches _rc, e.g. fr =
                	// 100 checks at rows 150, 200 and so on. Thread.interrupted clears the flag,
                	// and returning leaves the rest of the band unwritten.
                	if (Thread.interrupted()) {return;}
                	// Advancing by 50 keeps the test false for that row's remaining columns and
                	// the next 49 rows.
                	_rc += 50;
                }
                
                /*
                 * Sample and then combine; pixels that are zero in every channel are left untouched.
                 */
                float m1 = this.imageSM0.getSampleFloat(_c, _r, 0, this.buff0);
                // Only band 0 of each input is read, returned as float whatever the buffer's data
                // type.
                float m2 = this.imageSM1.getSampleFloat(_c, _r, 0, this.buff1);
                float m3 = this.imageSM2.getSampleFloat(_c, _r, 0, this.buff2);
                float m4 = this.imageSM3.getSampleFloat(_c, _r, 0, this.buff3);
                float m5 = this.imageSM4.getSampleFloat(_c, _r, 0, this.buff4);
                float m6 = this.imageSM5.getSampleFloat(_c, _r, 0, this.buff5);
                float m7 = this.imageSM6.getSampleFloat(_c, _r, 0, this.buff6);
                float m8 = this.imageSM7.getSampleFloat(_c, _r, 0, this.buff7);
                // If all eight samples are zero, the output pixel is not written and keeps
                // whatever the output already held.
                if (m1 != 0 || m2 != 0 || m3 != 0 || m4!=0 || m5!=0 || m6!=0 || m7!=0 || m8!=0) {
	                // The results replace the raw samples for the colour calls below.
	                m1 = ColorMath.scaleAboveOffset(m1, _KW1, this.cm_7BR);
	                m2 = ColorMath.scaleAboveOffset(m2, _KW2, this.cmWeF);
	                m3 = ColorMath.scaleAboveOffset(m3, _KW3, this.cmWeN);
	                m4 = ColorMath.scaleAboveOffset(m4, _KW4, this.cmWeV);
	                m5 = ColorMath.scaleAboveOffset(m5, _KW5, this.cmWeCD);
	                m6 = ColorMath.scaleAboveOffset(m6, _KW6, this.cmWeCL);
	                m7 = ColorMath.scaleAboveOffset(m7, _KW7, this.cmWeCT);
	                m8 = ColorMath.scaleAboveOffset(m8, _KW8, this.cmWeAB);
	                // Each channel's three colour calls differ only in the group's fourth, fifth
	                // and sixth constants; the Short call gives its luminance term from the same
	                // arguments without one.
	                float red1 = ColorMath.applyScaleAndOffset(m1, this.cm_4GR, _pA, _KD1, _pB, _KA1, this.cm_2RG, A);
	                float green1 = ColorMath.applyScaleAndOffset(m1, this.cm_5GG, _pA, _KD1, _pB, _KA1, this.cm_2RG, A);
	                float blue1 = ColorMath.applyScaleAndOffset(m1, this.cm_6GB, _pA, _KD1, _pB, _KA1, this.cm_2RG, A);
	                float lum1 = ColorMath.applyScaleAndOffsetShort(m1, _pA, _KD1, _pB, _KA1, this.cm_2RG, A);
	                float red2 = ColorMath.applyScaleAndOffset(m2, this.cmWeC, _pA, _KD2, _pB, _KA2, this.cmWeA, A);
	                float green2 = ColorMath.applyScaleAndOffset(m2, this.cmWeD, _pA, _KD2, _pB, _KA2, this.cmWeA, A);
	                float blue2 = ColorMath.applyScaleAndOffset(m2, this.cmWeE, _pA, _KD2, _pB, _KA2, this.cmWeA, A);
	                float lum2 = ColorMath.applyScaleAndOffsetShort(m2, _pA, _KD2, _pB, _KA2, this.cmWeA, A);
	                float red3 = ColorMath.applyScaleAndOffset(m3, this.cmWeK, _pA, _KD3, _pB, _KA3, this.cmWeI, A);
	                float green3 = ColorMath.applyScaleAndOffset(m3, this.cmWeL, _pA, _KD3, _pB, _KA3, this.cmWeI, A);
	                float blue3 = ColorMath.applyScaleAndOffset(m3, this.cmWeM, _pA, _KD3, _pB, _KA3, this.cmWeI, A);
	                float lum3 = ColorMath.applyScaleAndOffsetShort(m3, _pA, _KD3, _pB, _KA3, this.cmWeI, A);
	                float red4 = ColorMath.applyScaleAndOffset(m4, this.cmWeS, _pA, _KD4, _pB, _KA4, this.cmWeQ, A);
	                float green4 = ColorMath.applyScaleAndOffset(m4, this.cmWeT, _pA, _KD4, _pB, _KA4, this.cmWeQ, A);
	                float blue4 = ColorMath.applyScaleAndOffset(m4, this.cmWeU, _pA, _KD4, _pB, _KA4, this.cmWeQ, A);
	                float lum4 = ColorMath.applyScaleAndOffsetShort(m4, _pA, _KD4, _pB, _KA4, this.cmWeQ, A);
	                float red5 = ColorMath.applyScaleAndOffset(m5, this.cmWeCA, _pA, _KD5, _pB, _KA5, this.cmWeY, A);
	                float green5 = ColorMath.applyScaleAndOffset(m5, this.cmWeCB, _pA, _KD5, _pB, _KA5, this.cmWeY, A);
	                float blue5 = ColorMath.applyScaleAndOffset(m5, this.cmWeCC, _pA, _KD5, _pB, _KA5, this.cmWeY, A);
	                float lum5 = ColorMath.applyScaleAndOffsetShort(m5, _pA, _KD5, _pB, _KA5, this.cmWeY, A);
	                float red6 = ColorMath.applyScaleAndOffset(m6, this.cmWeCI, _pA, _KD6, _pB, _KA6, this.cmWeCG, A);
	                float green6 = ColorMath.applyScaleAndOffset(m6, this.cmWeCJ, _pA, _KD6, _pB, _KA6, this.cmWeCG, A);
	                float blue6 = ColorMath.applyScaleAndOffset(m6, this.cmWeCK, _pA, _KD6, _pB, _KA6, this.cmWeCG, A);
	                float lum6 = ColorMath.applyScaleAndOffsetShort(m6, _pA, _KD6, _pB, _KA6, this.cmWeCG, A);
	                float red7 = ColorMath.applyScaleAndOffset(m7, this.cmWeCQ, _pA, _KD7, _pB, _KA7, this.cmWeCO, A);
	                float green7 = ColorMath.applyScaleAndOffset(m7, this.cmWeCR, _pA, _KD7, _pB, _KA7, this.cmWeCO, A);
	                float blue7 = ColorMath.applyScaleAndOffset(m7, this.cmWeCS, _pA, _KD7, _pB, _KA7, this.cmWeCO, A);
	                float lum7 = ColorMath.applyScaleAndOffsetShort(m7, _pA, _KD7, _pB, _KA7, this.cmWeCO, A);
	                float red8 = ColorMath.applyScaleAndOffset(m8, this.cmWeCY, _pA, _KD8, _pB, _KA8, this.cmWeCW, A);
	                float green8 = ColorMath.applyScaleAndOffset(m8, this.cmWeCZ, _pA, _KD8, _pB, _KA8, this.cmWeCW, A);
	                float blue8 = ColorMath.applyScaleAndOffset(m8, this.cmWeAA, _pA, _KD8, _pB, _KA8, this.cmWeCW, A);
	                float lum8 = ColorMath.applyScaleAndOffsetShort(m8, _pA, _KD8, _pB, _KA8, this.cmWeCW, A);
	                // A is added once per colour, not per channel; e.g. red terms summing to 0.3
	                // with A = 0.15 give 0.45 before the clamp.
	                vA[0] = red1 + red2 + red3 + red4 + red5 + red6 + red7 + red8 + A;
	                vA[1] = green1 + green2 + green3 + green4 + green5 + green6 + green7 + green8 + A;
	                vA[2] = blue1 + blue2 + blue3 + blue4 + blue5 + blue6 + blue7 + blue8 + A;
	            
		            /*
		             * Optionally adjust the combined colour using the weighted luminance of all channels.
		             */
			    	if (this.appN_) {
			        	// The luminance is the sum over channels of (lumN + A) times each group's
			        	// eighth constant. The call's return value is unused; output is taken from
			        	// vA afterwards.
			        	ColorMath.adjustChroma(vA, 
			        	    	(lum1 + A) * this.cm_8BG  + 
			        	    	(lum2 + A) * this.cmWeG  + 
			        	    	(lum3 + A) * this.cmWeO  + 
			        	    	(lum4 + A) * this.cmWeW  + 
			        	    	(lum5 + A) * this.cmWeCE  + 
			        	    	(lum6 + A) * this.cmWeCM  + 
			        	    	(lum7 + A) * this.cmWeCU  + 
			        	    	(lum8 + A) * this.cmWeAC,
			        			this._K2, lD0, lD1, this._KS);
			    	}
	            
			    	/*
			    	 * Write the result into the output buffer.
			    	 */ 
		    	    this.outputSM.setSample(_c, _r, 0, clamp(vA[0], this._K0), this.buffO);
		    	    this.outputSM.setSample(_c, _r, 1, clamp(vA[1], this._K0), this.buffO);
		    	    this.outputSM.setSample(_c, _r, 2, clamp(vA[2], this._K0), this.buffO);
                }
            }
        }
    }

    /*
     * Limit a value to the range [0, max].
     */
    private float clamp(float value, float max) {
        // The upper bound is applied first, so a negative max yields 0; NaN fails both tests and
        // is returned unchanged. E.g. with max 1.0, 1.3 gives 1.0 and -0.2 gives 0.0.
        if (value > max) { value = max; }
        if (value < 0.0F) { value = 0.0F; }
        return value;
    }
}
