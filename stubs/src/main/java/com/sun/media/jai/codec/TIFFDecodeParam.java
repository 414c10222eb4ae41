// Stand-in for the Java Advanced Imaging class com.sun.media.jai.codec.TIFFDecodeParam, written for this
// project (not the library). Only the default options exist.
package com.sun.media.jai.codec;

/**
 * Options of the TIFF decoder.
 */
public class TIFFDecodeParam implements ImageDecodeParam
{
}
