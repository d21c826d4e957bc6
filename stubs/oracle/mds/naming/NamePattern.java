/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.naming;

import java.util.regex.Pattern;

/**
 * A pattern of names, in which '*' stands for any characters.
 */
public class NamePattern
{
  public static NamePattern create(String pattern)
  {
    return new NamePattern(pattern);
  }

  public boolean matches(String name)
  {
    return _regex.matcher(name).matches();
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof NamePattern) && _pattern.equals(((NamePattern) o)._pattern);
  }

  @Override
  public int hashCode()
  {
    return _pattern.hashCode();
  }

  private NamePattern(String pattern)
  {
    _pattern = pattern;
    _regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
  }

  private final String _pattern;
  private final Pattern _regex;
}
