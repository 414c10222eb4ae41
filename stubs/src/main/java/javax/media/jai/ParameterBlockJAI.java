// Stand-in for the Java Advanced Imaging class javax.media.jai.ParameterBlockJAI, written for this
// project (not the library). It knows the named parameters of the "scale" and "SubsampleBinaryToGray"
// operations.
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A parameter block whose parameters are set by name and start at the operation's defaults.
 */
public class ParameterBlockJAI extends ParameterBlock
{
  private final List<String> _names;

  /** Creates the block of an operation, with its default parameters. */
  public ParameterBlockJAI(String opName)
  {
    switch (opName.toLowerCase(Locale.ROOT))
    {
      case "scale":
        _names = Arrays.asList("xScale", "yScale", "xTrans", "yTrans", "interpolation");
        add(1.0F).add(1.0F).add(0.0F).add(0.0F).add(Interpolation.getInstance(0));
        break;
      case "subsamplebinarytogray":
        _names = Arrays.asList("xScale", "yScale");
        add(1.0F).add(1.0F);
        break;
      default:
        throw new IllegalArgumentException("Unknown operation: " + opName);
    }
  }

  /** Sets a float parameter by name. */
  public ParameterBlockJAI setParameter(String name, float value)
  {
    return setParameter(name, (Object) Float.valueOf(value));
  }

  /** Sets a parameter by name; an unknown name throws IllegalArgumentException. */
  public ParameterBlockJAI setParameter(String name, Object value)
  {
    int index = _names.indexOf(name);
    if (index < 0)
      throw new IllegalArgumentException("Unknown parameter: " + name);
    set(value, index);
    return this;
  }
}
