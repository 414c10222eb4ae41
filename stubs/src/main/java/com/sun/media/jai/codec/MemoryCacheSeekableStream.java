// Stand-in for the Java Advanced Imaging class com.sun.media.jai.codec.MemoryCacheSeekableStream,
// written for this project (not the library). It reads through to the wrapped stream.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SeekableStream over an InputStream.
 */
public final class MemoryCacheSeekableStream extends SeekableStream
{
  private final InputStream _in;

  /** Wraps the stream. */
  public MemoryCacheSeekableStream(InputStream in)
  {
    _in = in;
  }

  @Override
  public int read() throws IOException
  {
    return _in.read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    return _in.read(b, off, len);
  }

  @Override
  public void close() throws IOException
  {
    _in.close();
  }
}
