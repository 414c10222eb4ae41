// Stand-in for the Java Advanced Imaging interface com.sun.media.jai.codec.ImageDecodeParam, written for
// this project (not the library).
package com.sun.media.jai.codec;

/**
 * Options of an image decoder.
 */
public interface ImageDecodeParam
{
}
