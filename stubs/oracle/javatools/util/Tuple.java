/*
 * Stand-in for JDeveloper's oracle.javatools.util.Tuple, which no registry
 * serves: an immutable pair of two objects.
 */
package oracle.javatools.util;

/**
 * An immutable pair of two objects.
 */
public class Tuple<A, B>
{
  public Tuple(A object1, B object2)
  {
    _object1 = object1;
    _object2 = object2;
  }

  public A object1()
  {
    return _object1;
  }

  public B object2()
  {
    return _object2;
  }

  private final A _object1;
  private final B _object2;
}
