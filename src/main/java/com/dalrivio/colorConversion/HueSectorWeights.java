/*
 * Turns a hue/chroma pair from HclColorSpace.toHcl into weights for six hue sectors plus a neutral
 * sector, returned as alternating sector-index and weight entries closed by an end marker. Each
 * 60-degree hue band takes its own sector and both neighbours, weighting each by 1 minus the
 * angular distance over 90. Chroma below a threshold scales those weights down and moves the rest
 * to two neutral entries. The limit is shared static state: while it is -1, hueWeights returns
 * null, so setSaturationLimit must be called first.
 */
package com.dalrivio.colorConversion;

public class HueSectorWeights {

/**
 * Sector indices placed in the even entries of the result; 7 only marks the end.
 */
private static int redSector = 0;
private static int yellowSector = 1;
private static int greenSector = 2;
private static int cyanSector = 3;
private static int blueSector = 4;
private static int magentaSector = 5;
private static int neutralSector = 6;
private static int endMarker = 7;
/**
 * Sector centres in degrees, on the hue scale of HclColorSpace.toHcl, where pure red is 0 and pure
 * green 120.
 */
private static double redHue = 0;
private static double yellowHue = 60;
private static double greenHue = 120;
private static double cyanHue = 180;
private static double blueHue = 240;
private static double magentaHue = 300;
/**
 * -1 is the sentinel for no limit set, which makes hueWeights return null.
 */
private static double saturationLimit = -1;
private static double saturationThreshold = -1;

public static void setSaturationLimit(double sLimit){
    saturationLimit = sLimit;
    // Chroma at or above twice the limit counts as fully saturated; e.g. a limit of 0.1 gives a
    // threshold of 0.2.
    saturationThreshold = 2 * saturationLimit;
}

/**
 * Restores the sentinel, so later calls to hueWeights return null.
 */
public static void resetSaturationLimit(){
    saturationLimit = -1;
    saturationThreshold = -1;

}

/**
 * HCL[0] is the hue in degrees or -1 for grey, and HCL[1] the chroma compared with the threshold.
 * Entries 0-5 hold three hue sectors, 6-9 two neutral halves and 10-11 the end marker with weight
 * 1.0, as boxed Integer and Double values.
 */
public static Object[] hueWeights(double[] HCL){
    // Only the exact sentinel disables weighting; a limit of 0 gives threshold 0, so every
    // non-negative chroma takes the fully saturated branch.
    if(saturationLimit == -1){
        return null;
    }
    
    Object[] ret = new Object[12];
    
    // Each band is 60 degrees wide around one sector centre and lists that sector with both
    // neighbours; red's band is split into 0..30 here and 330..360 at the end.
    if(0 <= HCL[0] && HCL[0] < 30 ){
        // Fully saturated colours give the neutral entries zero weight.
        if(HCL[1] >= saturationThreshold){
            ret[0] = redSector;
            // Weight is 1 minus distance over 90, e.g. hue 20 gives red 0.778 and yellow 0.556.
            ret[1] = (1 - Math.abs((HCL[0] - redHue) / 90));
            ret[2] = yellowSector;
            ret[3] = (1 - Math.abs((HCL[0] - yellowHue) / 90));
            ret[4] = magentaSector;
            // Magenta's distance is taken across 0 degrees by measuring from -60, so hue 20 gives
            // distance 80 and weight 0.111.
            ret[5] = (1 - Math.abs((-HCL[0] - (360 - magentaHue)) / 90));
            ret[6] = neutralSector;
            ret[7] = 0.0;
            ret[8] = neutralSector;
            ret[9] = 0.0;
        }
        else{
            // Below the threshold the hue weights are scaled by chroma/threshold and the remainder
            // is split over two neutral entries; e.g. threshold 0.2 and chroma 0.05 give ratio
            // 0.25 and 0.375 on each neutral entry.
            double ratio = (HCL[1] / saturationThreshold);
            ret[0] = redSector;
            ret[1] = (1 - Math.abs((HCL[0] - redHue) / 90)) * ratio;
            ret[2] = yellowSector;
            ret[3] = (1 - Math.abs((HCL[0] - yellowHue) / 90)) * ratio;
            ret[4] = magentaSector;
            ret[5] = (1 - Math.abs((-HCL[0] - (360 - magentaHue)) / 90)) * ratio;
            ret[6] = neutralSector;
            ret[7] = (1 - ratio) * 0.5;
            ret[8] = neutralSector;
            ret[9] = (1 - ratio) * 0.5;

        }
    }

    else if(30 <= HCL[0] && HCL[0] < 90 ){
        if(HCL[1] >= saturationThreshold){
            ret[0] = redSector;
            // Hue 45 gives red 0.5, yellow 0.833 and green 0.167, summing to 1.5, while hue 0 sums
            // to 1.667, so the weights are not normalised.
            ret[1] = (1 - Math.abs((HCL[0] - redHue) / 90));
            ret[2] = yellowSector;
            ret[3] = (1 - Math.abs((HCL[0] - yellowHue) / 90));
            ret[4] = greenSector;
            ret[5] = (1 - Math.abs((HCL[0] - greenHue) / 90));
            ret[6] = neutralSector;
            ret[7] = 0.0;
            ret[8] = neutralSector;
            ret[9] = 0.0;
        }
         else{
            double ratio = (HCL[1] / saturationThreshold);
            ret[0] = redSector;
            ret[1] = (1 - Math.abs((HCL[0] - redHue) / 90)) * ratio;
            ret[2] = yellowSector;
            ret[3] = (1 - Math.abs((HCL[0] - yellowHue) / 90)) * ratio;
            ret[4] = greenSector;
            ret[5] = (1 - Math.abs((HCL[0] - greenHue) / 90)) * ratio;
            ret[6] = neutralSector;
            ret[7] = (1 - ratio) * 0.5;
            ret[8] = neutralSector;
            ret[9] = (1 - ratio) * 0.5;

        }
    }
    else if(90 <= HCL[0] && HCL[0] < 150 ){
        if(HCL[1] >= saturationThreshold){
            ret[0] = yellowSector;
            ret[1] = (1 - Math.abs((HCL[0] - yellowHue) / 90));
            ret[2] = greenSector;
            ret[3] = (1 - Math.abs((HCL[0] - greenHue) / 90));
            ret[4] = cyanSector;
            ret[5] = (1 - Math.abs((HCL[0] - cyanHue) / 90));
            ret[6] = neutralSector;
            ret[7] = 0.0;
            ret[8] = neutralSector;
            ret[9] = 0.0;
        }
         else{
            double ratio = (HCL[1] / saturationThreshold);
            ret[0] = yellowSector;
            ret[1] = (1 - Math.abs((HCL[0] - yellowHue) / 90)) * ratio;
            ret[2] = greenSector;
            ret[3] = (1 - Math.abs((HCL[0] - greenHue) / 90)) * ratio;
            ret[4] = cyanSector;
            ret[5] = (1 - Math.abs((HCL[0] - cyanHue) / 90)) * ratio;
            ret[6] = neutralSector;
            ret[7] = (1 - ratio) * 0.5;
            ret[8] = neutralSector;
            ret[9] = (1 - ratio) * 0.5;

        }
    }

    else if(150 <= HCL[0] && HCL[0] < 210 ){
        if(HCL[1] >= saturationThreshold){
            ret[0] = greenSector;
            ret[1] = (1 - Math.abs((HCL[0] - greenHue) / 90));
            ret[2] = cyanSector;
            ret[3] = (1 - Math.abs((HCL[0] - cyanHue) / 90));
            ret[4] = blueSector;
            ret[5] = (1 - Math.abs((HCL[0] - blueHue) / 90));
            ret[6] = neutralSector;
            ret[7] = 0.0;
            ret[8] = neutralSector;
            ret[9] = 0.0;
        }
         else{
            double ratio = (HCL[1] / saturationThreshold);
            ret[0] = greenSector;
            ret[1] = (1 - Math.abs((HCL[0] - greenHue) / 90)) * ratio;
            ret[2] = cyanSector;
            ret[3] = (1 - Math.abs((HCL[0] - cyanHue) / 90)) * ratio;
            ret[4] = blueSector;
            ret[5] = (1 - Math.abs((HCL[0] - blueHue) / 90)) * ratio;
            ret[6] = neutralSector;
            ret[7] = (1 - ratio) * 0.5;
            ret[8] = neutralSector;
            ret[9] = (1 - ratio) * 0.5;

        }
    }

    else if(210 <= HCL[0] && HCL[0] < 270 ){
        if(HCL[1] >= saturationThreshold){
            ret[0] = cyanSector;
            ret[1] = (1 - Math.abs((HCL[0] - cyanHue) / 90));
            ret[2] = blueSector;
            ret[3] = (1 - Math.abs((HCL[0] - blueHue) / 90));
            ret[4] = magentaSector;
            ret[5] = (1 - Math.abs((HCL[0] - magentaHue) / 90));
            ret[6] = neutralSector;
            ret[7] = 0.0;
            ret[8] = neutralSector;
            ret[9] = 0.0;
        }
         else{
            double ratio = (HCL[1] / saturationThreshold);
            ret[0] = cyanSector;
            ret[1] = (1 - Math.abs((HCL[0] - cyanHue) / 90)) * ratio;
            ret[2] = blueSector;
            ret[3] = (1 - Math.abs((HCL[0] - blueHue) / 90)) * ratio;
            ret[4] = magentaSector;
            ret[5] = (1 - Math.abs((HCL[0] - magentaHue) / 90)) * ratio;
            ret[6] = neutralSector;
            ret[7] = (1 - ratio) * 0.5;
            ret[8] = neutralSector;
            ret[9] = (1 - ratio) * 0.5;

        }
    }

    else if(270 <= HCL[0] && HCL[0] < 330 ){
        if(HCL[1] >= saturationThreshold){
            ret[0] = blueSector;
            ret[1] = (1 - Math.abs((HCL[0] - blueHue) / 90));
            ret[2] = magentaSector;
            ret[3] = (1 - Math.abs((HCL[0] - magentaHue) / 90));
            ret[4] = redSector;
            // Red is measured from 360 in the upper bands so the distance does not wrap; hue 300
            // gives red 1 - 60/90 = 0.333.
            ret[5] = (1 - Math.abs((HCL[0] - (360 + redHue)) / 90));
            ret[6] = neutralSector;
            ret[7] = 0.0;
            ret[8] = neutralSector;
            ret[9] = 0.0;
        }
         else{
            double ratio = (HCL[1] / saturationThreshold);
            ret[0] = blueSector;
            ret[1] = (1 - Math.abs((HCL[0] - blueHue) / 90)) * ratio;
            ret[2] = magentaSector;
            ret[3] = (1 - Math.abs((HCL[0] - magentaHue) / 90)) * ratio;
            ret[4] = redSector;
            ret[5] = (1 - Math.abs((HCL[0] - (360 + redHue)) / 90)) * ratio;
            ret[6] = neutralSector;
            ret[7] = (1 - ratio) * 0.5;
            ret[8] = neutralSector;
            ret[9] = (1 - ratio) * 0.5;

        }
    }

    else if(330 <= HCL[0] && HCL[0] <= 360 ){
        // The upper bound is inclusive, so hue 360 lands here and gets red weight 1.
        if(HCL[1] >= saturationThreshold){
            ret[0] = magentaSector;
            ret[1] = (1 - Math.abs((HCL[0] - magentaHue) / 90));
            ret[2] = redSector;
            ret[3] = (1 - Math.abs((HCL[0] - (360 + redHue)) / 90));
            ret[4] = yellowSector;
            // Yellow is likewise measured from 420; hue 345 gives distance 75 and weight 0.167.
            ret[5] = (1 - Math.abs((HCL[0] - (360 + yellowHue)) / 90));
            ret[6] = neutralSector;
            ret[7] = 0.0;
            ret[8] = neutralSector;
            ret[9] = 0.0;
        }
         else{
            double ratio = (HCL[1] / saturationThreshold);
            ret[0] = magentaSector;
            ret[1] = (1 - Math.abs((HCL[0] - magentaHue) / 90)) * ratio;
            ret[2] = redSector;
            ret[3] = (1 - Math.abs((HCL[0] - (360 + redHue)) / 90)) * ratio;
            ret[4] = yellowSector;
            ret[5] = (1 - Math.abs((HCL[0] - (360 + yellowHue)) / 90)) * ratio;
            ret[6] = neutralSector;
            ret[7] = (1 - ratio) * 0.5;
            ret[8] = neutralSector;
            ret[9] = (1 - ratio) * 0.5;

        }
    }

    else if(HCL[0] == -1){
        ret[0] = neutralSector;
        ret[1] = 0.0;
        ret[2] = neutralSector;
        ret[3] = 0.0;
        ret[4] = neutralSector;
        ret[5] = 0.0;
        ret[6] = neutralSector;
        ret[7] = 0.5;
        ret[8] = neutralSector;
        ret[9] = 0.5;
    }

    // Written for every non-null result; a hue outside 0..360 other than -1 matches no band and
    // leaves entries 0-9 null.
    ret[10] = endMarker;
    ret[11] = 1.0;

    return ret;

   }

}
