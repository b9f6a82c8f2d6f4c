package com.dalrivio.starAnalysis;

public class PairMath {

  public static float mean(float[] data) { // mean of the two values
    return((data[0] + data[1])/2.0f);
  }

  public static float mean(double[] data) { // mean of the two values
    return((float)((data[0] + data[1])/2.0));
  }

  /**
   * Both overloads read only indices 0 and 1. Example: {2, 4} gives (2/4)*(3/3) = 0.5.
   */
  public static float ratio(float[] data) {
    return(((data[0]/data[1])*(3f/((data[0] + data[1])/2f))));//(data[0]/data[1])*(3/mean)
  }

  public static float ratio(double[] data) {
    return((float)((data[0]/data[1])*(3.0/((data[0] + data[1])/2.0))));//(data[0]/data[1])*(3/mean)
  }
}
