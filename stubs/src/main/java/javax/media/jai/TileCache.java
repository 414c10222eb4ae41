// Stand-in for the Java Advanced Imaging type javax.media.jai.TileCache, written for this project (not
// the library). The stand-in operations compute whole images at once, so no tiles are ever cached.
package javax.media.jai;

/**
 * Tile cache of a JAI instance.
 */
public class TileCache
{
  private long _memoryCapacity = 16L * 1024 * 1024;

  TileCache()
  {
  }

  /** Drops the cached tiles; the stand-in holds none. */
  public void flush()
  {
  }

  /** Sets the memory the cache may use, in bytes. */
  public void setMemoryCapacity(long memoryCapacity)
  {
    if (memoryCapacity < 0)
      throw new IllegalArgumentException("memoryCapacity < 0");
    _memoryCapacity = memoryCapacity;
  }
}
