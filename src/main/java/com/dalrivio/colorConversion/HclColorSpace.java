/*
 * Converts RGB triples into a hue/chroma/luma description through a fixed 3x3 matrix whose row 0
 * forms luma and whose rows 1 and 2 project onto two chroma axes. initialize() must run first,
 * since it builds both matrices and HclToRgb reads the inverse. Each toHcl call fills six entries:
 * hue in degrees (or -1 for grey), inner radius, luma, the two chroma coordinates and outer
 * radius.
 */
package com.dalrivio.colorConversion;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.algebra.VectorMath;

public class HclColorSpace {
    
    public static double[][] forwardMatrix;
    public static double[][] inverseMatrix;
    
    
public static void initialize(){
        forwardMatrix = new double[3][3];

        forwardMatrix[0][0] = 0.2125; // weight for R
        forwardMatrix[0][1] = 0.7154;// weight for G 
        forwardMatrix[0][2] = 0.0721; // weight for B 
        forwardMatrix[1][0] = 1;
        forwardMatrix[1][1] = -0.5;
        forwardMatrix[1][2] = -0.5;
        forwardMatrix[2][0] = 0;
        forwardMatrix[2][1] = -Math.sqrt(3) / 2;
        forwardMatrix[2][2] = Math.sqrt(3) / 2;
        
        inverseMatrix = MatrixUtils2.invert(forwardMatrix);
    
    
    }

/**
 * alpha is caller-owned scratch that receives the matrix product; hcl needs at least six entries.
 */
public static void toHcl(double[] rgb, double[] alpha, double[] hcl){
        
        VectorMath.multiply(forwardMatrix, rgb, alpha);
        
        double outerRadius = Math.sqrt(alpha[1] * alpha[1] + alpha[2] * alpha[2]);
        
        if(outerRadius == 0){  //jasny odcien szarosci
            
            hcl[0] = -1;
            hcl[1] = 0;
            hcl[2] = alpha[0];
            hcl[3] = alpha[1];
            hcl[4] = alpha[2];
            hcl[5] = outerRadius;
            return;
        }
               
        // acos yields 0..180 degrees, so a positive second chroma coordinate mirrors the angle
        // into 180..360; pure green (0,1,0) gives chroma (-0.5, -0.866) and hue 120.
        double deg = Math.acos(alpha[1] / outerRadius) / Math.PI * 180;
        if(alpha[2] > 0) deg = 360 - deg;
        
        // Rescales the outer radius by the hue's offset inside its 60-degree sector; pure red has
        // outer radius 1 and offset 0, giving 2*sin(120)/sqrt(3) = 1.
        double innerRadius = (2 * outerRadius * Math.sin((120 - (deg - (60.0 * (int) Math.floor(deg / 60)))) / 180 * Math.PI))
                / Math.sqrt(3);
        hcl[0] = deg;
        hcl[1] = innerRadius;
        hcl[2] = alpha[0]; 
        hcl[3] = alpha[1];
        hcl[4] = alpha[2];
        hcl[5] = outerRadius;
   }
   
   
}
