package com.dalrivio.transformations;

/**
 * The strings accepted for each constant are those in TransformationFactory.parseProjectionType,
 * and they must match exactly.
 */
public enum ProjectionType {
    RECTILINEAR,        // gnomonic/rectilinear
    EQUIRECTANGULAR,    // equirectangular
    MERCATOR,           // Mercator
    HAMMER_AITOFF,      // Hammer-Aitoff
    SINUSOIDAL,         // sinusoidal
    MILLER_CYLINDRICAL, // Miller cylindrical
    CYLINDRICAL,        // cylindrical
    STEREOGRAPHIC,      // stereographic
    ORTHOGRAPHIC,       // orthographic
    GALL_STEREOGRAPHIC, // Gall stereographic
    BRAUN_STEREOGRAPHIC // Braun stereographic
}
