// Stand-in for the Java Advanced Imaging class com.sun.media.jai.codec.SeekableStream, written for this
// project (not the library).
package com.sun.media.jai.codec;

import java.io.InputStream;

/**
 * An input stream that the imaging operations read images from.
 */
public abstract class SeekableStream extends InputStream
{
}
